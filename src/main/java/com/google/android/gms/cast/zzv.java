/*
 * Runnable that, when run, passes the service's zzcb value to access$6500 in a message. If zzcb is
 * false, it passes a message to access$6900 and stops the service with stopSelf. Its message text
 * says it runs after a delay following onCreate.
 */
package com.google.android.gms.cast;

final class zzv implements Runnable {
    private final CastRemoteDisplayLocalService zzcg;

    zzv(CastRemoteDisplayLocalService service) {
        this.zzcg = service;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService service = this.zzcg;
        boolean started = this.zzcg.zzcb;
        CastRemoteDisplayLocalService.access$6500(service, (new StringBuilder(59)).append("onCreate after delay. The local service been started: ").append(started).toString());
        if (!this.zzcg.zzcb) {
            CastRemoteDisplayLocalService.access$6900(this.zzcg, "The local service has not been been started, stopping it");
            this.zzcg.stopSelf();
        }

    }
}
