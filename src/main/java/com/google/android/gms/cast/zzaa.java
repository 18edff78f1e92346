/*
 * Handles the completion of a Task<Void> for a CastRemoteDisplayLocalService. On failure it passes
 * a failure message to access$6500 and, if zzbq holds a Callbacks object, reports a Status with
 * code 2202 through onRemoteDisplaySessionError. On success it passes a stop message instead.
 */
package com.google.android.gms.cast;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
    private final CastRemoteDisplayLocalService zzcg;

    zzaa(CastRemoteDisplayLocalService service) {
        this.zzcg = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (!task.isSuccessful()) {
            CastRemoteDisplayLocalService.access$6500(this.zzcg, "Unable to stop the remote display, result unsuccessful");
            if (this.zzcg.zzbq.get() != null) {
                CastRemoteDisplayLocalService.Callbacks callbacks = (CastRemoteDisplayLocalService.Callbacks)this.zzcg.zzbq.get();
                Status status = new Status(2202);
                callbacks.onRemoteDisplaySessionError(status);
            }
        } else {
            CastRemoteDisplayLocalService.access$6500(this.zzcg, "remote display stopped");
        }

        // Runs whether or not the task succeeded, so access$6800 receives null on both paths.
        CastRemoteDisplayLocalService.access$6800(this.zzcg, null);
    }
}
