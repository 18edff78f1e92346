/*
 * Runnable that, when run, forwards its stored boolean to access$6600 on the given service, so the
 * call can be executed later.
 */
package com.google.android.gms.cast;

final class zzx implements Runnable {
    private final CastRemoteDisplayLocalService zzcg;
    private final boolean zzcm;

    zzx(CastRemoteDisplayLocalService service, boolean value) {
        this.zzcg = service;
        this.zzcm = value;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.access$6600(this.zzcg, this.zzcm);
    }
}
