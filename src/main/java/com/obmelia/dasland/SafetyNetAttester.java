/*
 * Runs one SafetyNet attestation synchronously. The constructor refuses to build an instance
 * unless Play Services reports SUCCESS. attest2 gets a nonce from native code, sends the request,
 * and blocks on a latch until AttestCallback records a level or an exception. The callback
 * combines JwsVerifier with the native compatibility check to choose SECURE or INSECURE.
 */
package com.obmelia.dasland;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.obmelia.dasland.DeviceSecurityFlags.AttestationLevel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

final class SafetyNetAttester
{
    private Context context;

    SafetyNetAttester(Context context) throws PlayServicesException
    {
        int playServicesCheck;

        try
        {
            // Check if Play Services is available and updated.
            playServicesCheck = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        }
        catch (Exception ex)
        {
            // Any exception from the availability check is reported as code -1, kept apart from
            // the ConnectionResult codes thrown below.
            throw new PlayServicesException(-1);
        }

        if (playServicesCheck != ConnectionResult.SUCCESS)
        {
            throw new PlayServicesException(playServicesCheck);
        }

        this.context = context;
    }


    /**
     * Order a device attestation to the SafetyNet API.
     * If successful, returns the device attestation level. If not, throws.
     * @param apiKey SafetyNet API key
     * @return the attestation level
     * @throws Exception
     */
    final AttestationLevel attest2(String apiKey) throws Exception {

        byte[] requestNonce = SafetyNetAttestResult.generateNonce();

        new AtomicReference<>(AttestationLevel.UNKNOWN);
        CountDownLatch remoteAttestationLock = new CountDownLatch(1);
        AttestCallback callback = new AttestCallback(remoteAttestationLock, requestNonce);
        // The listener is added without an executor, so Tasks delivers it on the main thread;
        // calling attest2 from the main thread would wait forever.
        SafetyNet.getClient(this.context).attest(requestNonce, apiKey).addOnCompleteListener(callback);

        // An interrupt is swallowed and the wait resumes; the loop exits only once the latch
        // reaches zero, that is after onComplete has run.
        while (true) {
            try {
                remoteAttestationLock.await();
            } catch (InterruptedException e) {
            }

            if (remoteAttestationLock.getCount() <= 0L) {
                if (callback.failure != null) {
                    // Exceptions captured in the callback, such as a ParseException from
                    // JwsVerifier or the task's own exception, are rethrown on the caller's
                    // thread.
                    throw callback.failure;
                }
                return callback.attestationResult;
            }
        }
    }

    final class PlayServicesException extends DaslandException
    {
        private final int errorCode;

        PlayServicesException(int code)
        {
            super("Google Play Services not available: " + code);
            this.errorCode = code;
        }
    }

    final class AttestCallback implements OnCompleteListener<SafetyNetApi.AttestationResponse>
    {
        private CountDownLatch latch;
        private byte[] nonce;
        /**
         * Written by onComplete before countDown, which makes them visible to the thread returning
         * from await.
         */
        public AttestationLevel attestationResult;
        public Exception failure;

        public AttestCallback(CountDownLatch latch, byte[] nonce)
        {
            this.latch = latch;
            this.nonce = nonce;
        }

        @Override
        public final void onComplete(Task<SafetyNetApi.AttestationResponse> task)
        {
            if (task.isSuccessful())
            {
                try
                {
                    String jwsResult = task.getResult().getJwsResult();
                    byte[] requestNonce = this.nonce;

                    SafetyNetAttestResult attestResult = new SafetyNetAttestResult();
                    JwsVerifier verifier = new JwsVerifier();
                    verifier.setRequestNonce(requestNonce);
                    // Short-circuits, so the native check runs only when signature, nonce and
                    // ctsProfileMatch have all passed.
                    boolean secure = verifier.verifyJws(jwsResult) && attestResult.isCompatible(jwsResult);

                    this.attestationResult = secure ? AttestationLevel.SECURE : AttestationLevel.INSECURE;
                }
                catch (Exception e)
                {
                    this.failure = e;
                }
            }
            else
            {
                this.failure = task.getException();
            }

            // Reached whether the task succeeded or failed, so the thread waiting in attest2 is
            // released in both cases.
            this.latch.countDown();
        }
    }
}
