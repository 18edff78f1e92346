/*
 * Carries entitlement requests from native code to scheme-specific delegates on one background
 * thread, while the calling thread blocks and gets back an integer error code.
 * transportEntitlement registers the caller in activeThreads, submits a
 * TransportEntitlementCallable to a lazily created single-thread executor and waits on its Future.
 * shutdown sets a flag, interrupts registered callers and stops the executor; reset clears the
 * flag so later transports run on a fresh executor. Each callable gets the delegate references
 * present at submit time, so the setters must run before the transports that need them.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.AES128EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.PlayReadyEntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.WidevineEntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NativeEntitlementHandoffDelegate {

    private static final String TAG = "NativeEntitlementHandoffDelegate";

    private final Custodian.CustodianComponent _custodianComponent;

    private ExecutorService _executorService;
    private AES128EntitlementHandoffDelegate _aes128EntitlementHandoffDelegate;
    private PlayReadyEntitlementHandoffDelegate _playReadyEntitlementHandoffDelegate;
    private WidevineEntitlementHandoffDelegate _widevineEntitlementHandoffDelegate;
    /**
     * Read and written only while _shutdownLock is held, so no transport can submit after shutdown
     * has set it.
     */
    private boolean _shutdown;
    private Lock _shutdownLock = new ReentrantLock();

    /**
     * Maps thread id to each thread currently inside transportEntitlement so shutdown can
     * interrupt it. The weak references keep the map from holding a thread alive.
     */
    private Map<Long, WeakReference<Thread>> activeThreads = new ConcurrentHashMap<Long, WeakReference<Thread>>();

    public NativeEntitlementHandoffDelegate(final Custodian.CustodianComponent custodianComponent) {
        _custodianComponent = custodianComponent;
    }

    public PlayReadyEntitlementHandoffDelegate getPlayReadyEntitlementHandoffDelegate() {
        return _playReadyEntitlementHandoffDelegate;
    }

    public void setAes128EntitlementHandoffDelegate(AES128EntitlementHandoffDelegate aes128EntitlementHandoffDelegate) {
        _aes128EntitlementHandoffDelegate = aes128EntitlementHandoffDelegate;
    }

    public void setPlayReadyEntitlementHandoffDelegate(PlayReadyEntitlementHandoffDelegate playReadyEntitlementHandoffDelegate) {
        _playReadyEntitlementHandoffDelegate = playReadyEntitlementHandoffDelegate;
    }

    public void setWidevineEntitlementHandoffDelegate(WidevineEntitlementHandoffDelegate widevineEntitlementHandoffDelegate) {
        _widevineEntitlementHandoffDelegate = widevineEntitlementHandoffDelegate;
    }

    /**
     * Sets the flag and interrupts callers under the lock, so a caller that has not yet submitted
     * sees the flag and returns OPERATION_CANCELLED. The executor is then stopped with
     * shutdownNow, which also interrupts the running task, and it is dropped so getExecutorService
     * can build a new one after reset.
     */
    public void shutdown() {

        _shutdownLock.lock();
        try {

            _shutdown = true;

            for (WeakReference<Thread> entry : activeThreads.values()) {
                Thread it = entry.get();

                if (it != null) {
                    it.interrupt();
                }
            }

        } finally {
            _shutdownLock.unlock();
        }

        if (_executorService != null) {
            _executorService.shutdownNow();
            _executorService = null;
        }
    }

    /**
     * Returns OPERATION_CANCELLED if shutdown came before the submit, if scheduling was rejected
     * after shutdown, or if the wait was interrupted. Returns GENERAL_DRM_ERROR on any other
     * rejection or on a non-CustodianException failure. A CustodianException yields its own error;
     * otherwise the callable's result is returned.
     */
    public int transportEntitlement(NativeEntitlementHandoffRequest request, NativeEntitlementHandoffResponse response) {

        long startTime = System.currentTimeMillis();
        CustodianError result;

        try {
            new StringBuilder("Transporting entitlement request: ").append(request.getEntitlementRequestType()).append("/").append(request.getKeyType());

            long curThreadId = Thread.currentThread().getId();
            // Registered before the lock is taken so a concurrent shutdown can interrupt this
            // caller. The finally block removes it on every exit path, including the early
            // returns.
            activeThreads.put(curThreadId, new WeakReference<Thread>(Thread.currentThread()));

            Future<CustodianError> future;
            _shutdownLock.lock();
            try {
                if (_shutdown) {
                    return CustodianError.OPERATION_CANCELLED.getErrorCode();
                }

                // Submitting while still holding the lock keeps shutdown from setting the flag
                // between the check and the submit.
                future = getExecutorService().submit(new TransportEntitlementCallable(
                        request,
                        response,
                        startTime,
                        _custodianComponent,
                        _widevineEntitlementHandoffDelegate,
                        _playReadyEntitlementHandoffDelegate,
                        _aes128EntitlementHandoffDelegate));

            } catch (RejectedExecutionException e) {
                result = _shutdown ? CustodianError.OPERATION_CANCELLED : CustodianError.GENERAL_DRM_ERROR;

                new StringBuilder("Unable to schedule transport of entitlement: ").append(_shutdown ? "shutdown" : "not shutdown");

                return result.getErrorCode();
            } finally {
                _shutdownLock.unlock();
            }

            // wait for the result without holding the shutdown lock
            result = future.get();
        } catch (InterruptedException e) {
            result = CustodianError.OPERATION_CANCELLED;

            // Interruption, as sent by shutdown, abandons only the wait and not the submitted
            // task. For that reason the matching scheme delegate is asked to cancel its request.
            signalOperationCancelled(request);

        } catch (ExecutionException e) {
            // error occured
            Throwable ct = e.getCause();
            result = CustodianError.GENERAL_DRM_ERROR;
            if (ct instanceof CustodianException) {
                result = ((CustodianException) ct).getCustodianError();
            }

            new StringBuilder("Error while transporting entitlement: ").append(result).append(" : ").append(ct.getMessage()).append(" (").append(System.currentTimeMillis() - startTime).append(" ms)");
        } finally {
            activeThreads.remove(Thread.currentThread().getId());
        }

        return result.getErrorCode();
    }

    /**
     * Cancels through the delegate matching the request's key type and skips delegates that are
     * unset. For PlayReady, only license and root-license acquisitions are cancelled; any other
     * key type does nothing.
     */
    private void signalOperationCancelled(NativeEntitlementHandoffRequest request) {
        // make sure the entitlement delegate for the key type is cancelled
        switch (request.getKeyType()) {
            case WIDEVINE:
                if (_widevineEntitlementHandoffDelegate != null) {
                    _widevineEntitlementHandoffDelegate.cancelEntitlementRequest(_custodianComponent);
                }
                break;

            case AES_128_KEY_URL:
                if (_aes128EntitlementHandoffDelegate != null) {
                    _aes128EntitlementHandoffDelegate.cancelEntitlementRequest(_custodianComponent);
                }
                break;

            case PLAYREADY:
                if (_playReadyEntitlementHandoffDelegate != null) {
                    if (callRequiresEntitlementHandoffDelegate(request)) {
                        _playReadyEntitlementHandoffDelegate.cancelEntitlementRequest(_custodianComponent);
                    }
                }
                break;
        }
    }

    /**
     * Lazily creates the single-thread executor, which runs submitted requests one at a time in
     * submission order. It is only called while _shutdownLock is held.
     */
    private ExecutorService getExecutorService() {
        if (_executorService == null) {
            _executorService = Executors.newSingleThreadExecutor();
        }
        return _executorService;
    }

    /**
     * True only for PLAYREADY_ACQUIRE_LICENSE and PLAYREADY_ACQUIRE_ROOT_LICENSE. Every other
     * type, including the other PlayReady operations, gives false.
     */
    public static boolean callRequiresEntitlementHandoffDelegate(NativeEntitlementHandoffRequest request) {
        boolean result = false;
        switch (request.getEntitlementRequestType()) {
            case PLAYREADY_ACQUIRE_LICENSE:
            case PLAYREADY_ACQUIRE_ROOT_LICENSE:
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Clears the shutdown flag so transports are accepted again; the executor itself is recreated
     * on the next submit.
     */
    public void reset() {
        _shutdownLock.lock();
        try {
            _shutdown = false;
        } finally {
            _shutdownLock.unlock();
        }
    }
}
