/*
 * Holds a MediaDRM session id in a package-private byte array.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

public class NativeMediaDRMRetrieveSessionResponse {
    byte[] _mediaDRMSessionId;
}
