/*
 * Runnable that captures a service and a NotificationSettings. When run, it passes the settings to
 * access$6400 on that service, on whatever thread executes it.
 */
package com.google.android.gms.cast;

final class zzy implements Runnable {
    private final CastRemoteDisplayLocalService zzcg;
    private final CastRemoteDisplayLocalService.NotificationSettings zzcj;

    zzy(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
        this.zzcg = service;
        this.zzcj = settings;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$6400(this.zzcg, this.zzcj);
    }
}
