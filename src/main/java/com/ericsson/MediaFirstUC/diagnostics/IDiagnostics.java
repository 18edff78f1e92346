/*
 * Contract through which a player hands JSON diagnostics strings to DiagnosticsManager.
 */
package com.ericsson.MediaFirstUC.diagnostics;

public interface IDiagnostics {
    public String doGetPlayerDiagnostics();
    public String doGetPlatformCounters();
}
