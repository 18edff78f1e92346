/*
 * Exposes a static facade over an internal DRM engine. Each operation except isInitialized picks a
 * class loader, loads an internal delegate class by its fully qualified name and calls it through
 * reflection, so this class has no compile-time link to those classes. A caller first builds an
 * Initialization, which checks the context, activation data, DRM technology list and optional PKI
 * data, then passes it to initializeCustodian. That call stores it in CUSTODIAN_INITIALIZATION and
 * sets the CUSTODIAN_INITIALIZED flag, which most later operations require before they build
 * delegates from the stored Initialization. A CustodianException thrown inside a delegate reaches
 * the caller unchanged, other failures are wrapped in a new CustodianException with an error code,
 * and releaseCustodian clears the flag and the stored Initialization so initialization can run
 * again.
 */
package com.obmelia.drm.agent.downloadable.custodian.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementOptions;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.InstallEntitlementAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.PayloadType;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.ProvisioningAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;

import dalvik.system.DexClassLoader;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Custodian class provides entry points to the Custodian API
 *
 */
@TargetApi(9)
public class Custodian {

    /**
     * Declares no members, so any class can implement it without adding code.
     */
    @SuppressWarnings("javadoc")
    public static interface CustodianComponent {
        // Intentional
    };

    /**
     * This class will be used to initialize the Custodian player and OTT
     * components. The Initialization class will hold the initialization data
     * for Custodian internals.
     *
     */
    public static class Initialization {
        /**
         * Optional loader set through setClassLoader; when it is null, Custodian.getClassLoader
         * falls back to the loader that defined this object's class.
         */
        private ClassLoader _classLoader;
        /**
         * Holds the application context rather than the context passed in, because the constructor
         * swaps one for the other. Keeping this object in the static CUSTODIAN_INITIALIZATION
         * field therefore holds no Activity reference.
         */
        private Context _context;
        /**
         * Holds the caller's array itself; the constructor inspects only its first four bytes.
         */
        private byte[] _runtimeActivationData;
        /**
         * Ordered list with duplicates removed, built by toList; its first entry is the non-null
         * technology the constructor required.
         */
        private List<DRMTechnology> _enabledDRMTechnologies;
        /**
         * Stays NONE until setDefaultLogLevel is called; the setter rejects null, so the field
         * never becomes null.
         */
        private LogLevel _defaultLogLevel = LogLevel.NONE;
        /**
         * Holds the empty map from the shorter constructor; the PKI constructor replaces it with
         * the caller's map once every entry has been checked.
         */
        private Map<PKIType, byte[]> _pkiData;
        /**
         * Null until setLogCallback is called; getLogCallback reports null to mean no callback was
         * provided.
         */
        private LogCallback _logCallback;
        /**
         * Null until set; the setter rejects both null and zero-length arrays, so once set it is
         * never empty.
         */
        private byte[] _widevineServiceCertificate;
        /**
         * False unless setEnableWidevinePrivacyMode(true) is called.
         */
        private boolean _enableWidevinePrivacyMode;
        private boolean _useNativeDRM;

        /**
         * Constructs the initialization data.
         *
         * @param context the application Android context. Cannot be null.
         * @param ofRuntimeActivationData the runtime activation data. Cannot be
         *            null or empty.
         * @param enabledDRMTechnology the first DRM technology. Cannot be null.
         * @param additionalEnabledDRMTechnologies the additional DRM technologies
         *            as an array. Can be null.
         */
        public Initialization(Context context,
                              byte[] ofRuntimeActivationData,
                              DRMTechnology enabledDRMTechnology,
                              DRMTechnology... additionalEnabledDRMTechnologies) {
            // The checks run in parameter order, so a null context is reported before any problem
            // with the activation data.
            DEFENSE("context", context);
            DEFENSE("runtimeActivationData", ofRuntimeActivationData);
            // Runs after the null check, because reading .length on a null array would throw
            // NullPointerException instead of a CustodianException naming the parameter.
            DEFENSE_HAS_LENGTH("runtimeActivationData", ofRuntimeActivationData.length);

            // Validate the data..
            if (ofRuntimeActivationData[0] != 'I' ||
                ofRuntimeActivationData[1] != 'N' || ofRuntimeActivationData[2] != 'S' || ofRuntimeActivationData[3] != 'I') {
                // Rejects activation data whose first four bytes are not the ASCII characters I,
                // N, S, I. For example, data starting with I, N, S, X fails here with
                // DATA_PARSING_ERROR before any other field is set.
                throw new CustodianException("Provided runtime activation data is not valid",
                                             CustodianError.DATA_PARSING_ERROR);
            }

            // The first technology is checked on its own because the varargs array may be null or
            // empty. This check guarantees that the list always holds at least one technology.
            DEFENSE("enabledDRMTechnology", enabledDRMTechnology);
            // Merges the first technology and the varargs into one ordered list and drops repeats.
            _enabledDRMTechnologies = toList(enabledDRMTechnology,
                                             additionalEnabledDRMTechnologies);

            // Potentially replace with the application's context..
            Context actualContext = context;
            // Compares by reference. If the given context already is the application context it is
            // kept; otherwise an Activity or Service context is replaced by the application-wide
            // one.
            if (actualContext != actualContext.getApplicationContext()) {
                actualContext = actualContext.getApplicationContext();
            }
            // If getApplicationContext returned null, this rejects it with INVALID_ARGUMENT before
            // any context is stored.
            DEFENSE("actualContext", actualContext);

            // Assigned only after every check above has passed, so a failing constructor never
            // yields a half-filled object.
            _context = actualContext;
            _runtimeActivationData = ofRuntimeActivationData;
            // Starts as an immutable empty map, so getPkiData never returns null on this path. The
            // PKI constructor overwrites it after this constructor returns.
            _pkiData = Collections.emptyMap();
        }

        /**
         * Constructs the initialization data.
         *
         * @param context the application Android context. Cannot be null.
         * @param ofRuntimeActivationData the runtime activation data. Cannot be
         *            null or empty.
         * @param pkiData the PKI data. Cannot be null or empty.
         * @param enabledDRMTechnology the first DRM technology. Cannot be null.
         * @param additionalEnabledDRMTechnologies the additional DRM technologies
         *            as an array. Can be null.
         */
        public Initialization(Context context,
                              byte[] ofRuntimeActivationData,
                              Map<PKIType, byte[]> pkiData,
                              DRMTechnology enabledDRMTechnology,
                              DRMTechnology... additionalEnabledDRMTechnologies) {
            this(context, ofRuntimeActivationData, enabledDRMTechnology,
                 additionalEnabledDRMTechnologies);
            DEFENSE("pkiData", pkiData);
            // An empty map is rejected with "pkiData is empty"; a caller with no PKI data uses the
            // other constructor.
            DEFENSE_HAS_LENGTH("pkiData", pkiData.size());
            for (Map.Entry<PKIType, byte[]> entry : pkiData.entrySet()) {
                // Builds a name for each entry from the key's string form, so an error names the
                // failing entry. For example, a null value under key X is reported as "Null value
                // for pkiData#X".
                String descriptiveName =
                        "pkiData#" + entry.getKey();
                // Each value must be non-null and then non-empty. The first failing entry in the
                // map's iteration order stops construction.
                DEFENSE(descriptiveName, entry.getValue());
                DEFENSE_HAS_LENGTH(descriptiveName,
                                   entry.getValue().length);
            }

            // Keeps the caller's map by reference, so later changes to that map show through
            // getPkiData.
            _pkiData = pkiData;
        }

        /**
         * @param first the first DRMTechnology
         * @param additional additional DRMTechnology values
         * @return the list of DRM technologies
         */
        private List<DRMTechnology> toList(DRMTechnology first,
                                          DRMTechnology[] additional) {
            // A LinkedHashSet drops repeats and keeps the order in which values were first seen.
            // For example, first A with additional [B, A, C] yields [A, B, C].
            Set<DRMTechnology> potentialEntries = new LinkedHashSet<DRMTechnology>();
            potentialEntries.add(first);

            // A varargs array that is null or empty adds nothing, leaving just the first
            // technology.
            if (additional != null && additional.length > 0) {
                for (int i = 0; i < additional.length; i++) {
                    potentialEntries.add(additional[i]);
                }
            }

            // Copies the set into a new ArrayList, so the returned list is independent of the
            // temporary set.
            return new ArrayList<DRMTechnology>(potentialEntries);
        }

        /**
         * @return the Android context
         */
        public Context getContext() {
            return _context;
        }

        /**
         * @return the PKI data
         */
        public Map<PKIType, byte[]> getPkiData() {
            return _pkiData;
        }

        /**
         * Sets the default log level to be used.
         *
         * @param defaultLogLevel the default log level to use. Cannot be null.
         */
        public void setDefaultLogLevel(LogLevel defaultLogLevel) {
            // Null is rejected with INVALID_ARGUMENT, so the NONE default is only ever replaced by
            // a real level.
            DEFENSE("defaultLogLevel", defaultLogLevel);
            _defaultLogLevel = defaultLogLevel;
        }

        /**
         * @return the default log level
         */
        public LogLevel getDefaultLogLevel() {
            return _defaultLogLevel;
        }

        /**
         * @return the enabled DRM technologies
         */
        public List<DRMTechnology> getEnabledDRMTechnologies() {
            // Returns the stored list itself, so a caller that modifies it changes what later
            // reads see.
            return _enabledDRMTechnologies;
        }

        /**
         * @return the runtime activation data
         */
        public byte[] getRuntimeActivationData() {
            // Returns the same array that was given to the constructor.
            return _runtimeActivationData;
        }

        /**
         * @param classLoader the class loader to set. Cannot be null.
         */
        public void setClassLoader(ClassLoader classLoader) {
            // Custodian looks this loader up again on every call, so changing it after
            // initialization changes which loader resolves later delegate lookups.
            DEFENSE("classLoader", classLoader);
            _classLoader = classLoader;
        }

        /**
         * @return the class loader.
         */
        public ClassLoader getClassLoader() {
            // May be null; Custodian.getClassLoader then falls back to other loaders.
            return _classLoader;
        }

        /**
         * @param callback the callback to set. Cannot be null.
         */
        public void setLogCallback(LogCallback callback) {
            DEFENSE("logCallback", callback);
            _logCallback = callback;
        }

        /**
         * @return the log callback, if null no log callback has been provided.
         */
        public LogCallback getLogCallback() {
            return _logCallback;
        }

        /**
         * Sets whether privacy mode for Widevine should be enabled.
         *
         * @param enableWidevinePrivacyMode
         *            an indication if privacy mode for Widevine should be
         *            enabled (TRUE) or not (FALSE).
         */
        public void setEnableWidevinePrivacyMode(boolean enableWidevinePrivacyMode) {
            // Plain flag with no validation; both values are accepted.
            _enableWidevinePrivacyMode = enableWidevinePrivacyMode;
        }

        /**
         * @return the value of the enable Widevine privacy mode flag
         */
        public boolean isEnableWidevinePrivacyMode() {
            return _enableWidevinePrivacyMode;
        }

        /**
         * Sets the service certificate to be used for Widevine.
         *
         * @param widevineServiceCertificate the service certificate to set. Cannot
         *            be null or empty.
         */
        public void setWidevineServiceCertificate(byte[] widevineServiceCertificate) {
            DEFENSE("widevineServiceCertificate", widevineServiceCertificate);
            // The length check follows the null check, so an empty array is reported as
            // "widevineServiceCertificate is empty" rather than as a NullPointerException.
            DEFENSE_HAS_LENGTH("widevineServiceCertificate",
                               widevineServiceCertificate.length);
            _widevineServiceCertificate = widevineServiceCertificate;
        }

        /**
         * @return the Widevine service certificate. May return null.
         */
        public byte[] getWidevineServiceCertificate() {
            return _widevineServiceCertificate;
        }
    }

    /**
     * Generates an entitlement request.
     *
     * @param payloadType the payload type
     * @param payload the payload
     * @param options the entitlement options
     * @return the entitlement request
     */
    public static EntitlementRequest generateEntitlementRequest(PayloadType payloadType,
                                                                byte[] payload,
                                                                EntitlementOptions options) {
        // The delegate is built from the stored Initialization, which exists only after a
        // successful initializeCustodian; without it the call fails fast with INVALID_STATE.
        if (!CUSTODIAN_INITIALIZED.get()) {
            throw new CustodianException("Custodian has not been initialized yet",
                                         CustodianError.INVALID_STATE);
        }

        try {
            // The class is resolved through a loader derived from the stored Initialization on
            // every call. A missing class raises ClassNotFoundException, which the generic catch
            // below wraps.
            Class<?> contextDelegateClass =
                loadClass(CUSTODIAN_INITIALIZATION,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.StaticCustodianContextDelegate");
            // Looks up the constructor that takes an Initialization among those declared on the
            // delegate class itself.
            Constructor<?> contextCtor =
                contextDelegateClass.getDeclaredConstructor(Initialization.class);
            // A new delegate is created for each request, with nothing cached between calls. Any
            // exception thrown by its constructor also arrives as InvocationTargetException and
            // takes the unwrapping path below.
            Object context = contextCtor.newInstance(CUSTODIAN_INITIALIZATION);

            // The lookup matches exact parameter types. If no public method with this signature
            // exists, NoSuchMethodException is thrown and later wrapped as INVALID_ARGUMENT.
            Method generateEntitlementRequestMethod =
                contextDelegateClass.getMethod("generateEntitlementRequest",
                                               PayloadType.class,
                                               byte[].class,
                                               EntitlementOptions.class);
            // payloadType, payload and options are not checked here; they are forwarded unchanged
            // to the delegate.
            return (EntitlementRequest) generateEntitlementRequestMethod.invoke(context,
                                                                                payloadType,
                                                                                payload,
                                                                                options);

        } catch (InvocationTargetException e) {
            // Unpack the exception..
            if (e.getTargetException() instanceof CustodianException) {
                // A CustodianException raised inside the delegate is rethrown as-is, so the caller
                // sees its own error code and message rather than a wrapper.
                throw (CustodianException) e.getTargetException();
            }

            // Any other exception from the delegate is wrapped with INVALID_ARGUMENT and kept as
            // the cause.
            throw new CustodianException("Error generating entitlement request: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_ARGUMENT,
                                         e.getTargetException());
        } catch (CustodianException e) {
            // This clause must come before the generic catch. CustodianException is unchecked, and
            // without it one thrown by loadClass, such as "Could not obtain class loader", would
            // be wrapped a second time.
            throw e;
        } catch (Exception e) {
            // Reflection failures thrown outside the delegate land here, such as
            // ClassNotFoundException, NoSuchMethodException or a ClassCastException on the result,
            // and are reported as INVALID_ARGUMENT.
            throw new CustodianException("Error generating entitlement request: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_ARGUMENT, e);
        }
    }

    /**
     * Installs an entitlement response. This is an asynchronous operation.
     *
     * @param responsePayload the response payload
     * @param payloadType the payload type
     * @param options the entitlement options
     * @param handoffDelegate the entitlement handoff delegate
     * @param callback the callback
     * @return a Future reference to the asynchronous task
     */
    public static Future<InstallEntitlementAsyncCallback.InstallEntitlementAsyncResult> installEntitlementResponseAsync(byte[] responsePayload,
                                                                                                                        PayloadType payloadType,
                                                                                                                        EntitlementOptions options,
                                                                                                                        EntitlementHandoffDelegate handoffDelegate,
                                                                                                                        InstallEntitlementAsyncCallback callback) {
        // Same gate as generateEntitlementRequest: without a stored Initialization no delegate can
        // be built.
        if (!CUSTODIAN_INITIALIZED.get()) {
            throw new CustodianException("Custodian has not been initialized yet",
                                         CustodianError.INVALID_STATE);
        }

        try {
            Class<?> contextDelegateClass =
                loadClass(CUSTODIAN_INITIALIZATION,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.StaticCustodianContextDelegate");
            Constructor<?> contextCtor =
                contextDelegateClass.getDeclaredConstructor(Initialization.class);
            // A fresh static-context delegate is built from the global Initialization for this one
            // call.
            Object context = contextCtor.newInstance(CUSTODIAN_INITIALIZATION);

            Method installEntitlementResponseAsyncMethod =
                contextDelegateClass.getMethod("installEntitlementResponseAsync",
                                               byte[].class,
                                               PayloadType.class,
                                               EntitlementOptions.class,
                                               EntitlementHandoffDelegate.class,
                                               InstallEntitlementAsyncCallback.class);
            // The cast checks only that the result is a Future, because the type argument is
            // erased. A null result is returned as null.
            return (Future<InstallEntitlementAsyncCallback.InstallEntitlementAsyncResult>) installEntitlementResponseAsyncMethod.invoke(context,
                                                                                                                                       responsePayload,
                                                                                                                                       payloadType,
                                                                                                                                       options,
                                                                                                                                       handoffDelegate,
                                                                                                                                       callback);

        } catch (InvocationTargetException e) {
            // Unpack the exception..
            if (e.getTargetException() instanceof CustodianException) {
                // Same unwrapping as the other entry points: delegate CustodianExceptions pass
                // through unchanged.
                throw (CustodianException) e.getTargetException();
            }

            // Other delegate failures become INVALID_ARGUMENT and keep the original as the cause.
            throw new CustodianException("Error installing entitlement response: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_ARGUMENT,
                                         e.getTargetException());
        } catch (CustodianException e) {
            throw e;
        } catch (Exception e) {
            // Reflection failures outside the delegate are also reported as INVALID_ARGUMENT.
            throw new CustodianException("Error installing entitlement response: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_ARGUMENT, e);
        }
    }

    /**
     * Initializes the Custodian library. Once initialized, Custodian player
     * instances can be created. Please note this should only be invoked once;
     * invoking it again will throw an exception.
     *
     * @param initialization the Initialization parameter. Cannot be null.
     */
    public static final void initializeCustodian(Initialization initialization) {
        // The null check runs first, so a null argument yields INVALID_ARGUMENT rather than an
        // INVALID_STATE error.
        DEFENSE("initialization", initialization);

        // A second call after success is refused. Once releaseCustodian has cleared the flag,
        // initialization can run again.
        if (CUSTODIAN_INITIALIZED.get()) {
            throw new CustodianException("Custodian player is already initialized",
                                         CustodianError.INVALID_STATE);
        }

        try {
            // Uses the loader derived from the argument, because CUSTODIAN_INITIALIZATION is still
            // null at this point.
            Class<?> contextDelegateClass =
                loadClass(initialization,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.CustodianContextDelegate");
            Method initializeCustodian =
                contextDelegateClass.getMethod("initializeCustodian",
                                               Initialization.class);
            // initializeCustodian is static on the delegate, so invoke gets a null target; the
            // delegate performs the engine setup with this Initialization.
            initializeCustodian.invoke(null, initialization);

            // The flag and the global are set only after the delegate returns normally. A failed
            // initialization therefore leaves Custodian uninitialized, and the call can be retried
            // with the same or a different Initialization.
            CUSTODIAN_INITIALIZED.set(true);
            CUSTODIAN_INITIALIZATION = initialization;

        } catch (InvocationTargetException e) {
            // Unpack
            if (e.getTargetException() instanceof CustodianException) {
                throw (CustodianException) e.getTargetException();
            }

            // Delegate failures here are reported as INVALID_STATE, unlike the entitlement calls,
            // which use INVALID_ARGUMENT.
            throw new CustodianException("Error initializing Custodian: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE,
                                         e.getTargetException());
        } catch (CustodianException e) {
            throw e;
        } catch (Exception e) {
            // Reflection failures, such as a missing delegate class, are also reported as
            // INVALID_STATE.
            throw new CustodianException("Error initializing Custodian: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE, e);
        }
    }

    /**
     * Checks whether Custodian was already initialized. The
     * {@link #initializeCustodian(com.obmelia.drm.agent.downloadable.custodian.android.Custodian.Initialization)}
     * method must be called before an instance of Custodian can be
     * instantiated.
     *
     * @return TRUE if Custodian was initialized, FALSE otherwise.
     */
    public static final boolean isInitialized() {
        // Reads the atomic flag, so a value set on another thread is visible without extra
        // locking.
        return CUSTODIAN_INITIALIZED.get();
    }

    /**
     * Creates an instance of a {@link CustodianPlayer}. Before this method can
     * be invoked, Custodian must be initialized via the
     * {@link #initializeCustodian(com.obmelia.drm.agent.downloadable.custodian.android.Custodian.Initialization)}
     * method
     *
     * @return the CustodianPlayer instance. Will be unique every time this
     *         method is invoked.
     */
    public static final CustodianPlayer createCustodianPlayerInstance() {
        // Players need the stored Initialization to build their context, so this fails with
        // INVALID_STATE before initialization.
        if (!CUSTODIAN_INITIALIZED.get()) {
            throw new CustodianException("Custodian has not been initialized yet",
                                         CustodianError.INVALID_STATE);
        }

        try {
            // The player class and its context class are resolved through the same loader. This
            // matters because getConstructor matches the parameter type by class identity, and two
            // different loaders would give two distinct classes.
            Class<?> playerClass =
                loadClass(CUSTODIAN_INITIALIZATION,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.CustodianPlayerImpl");
            Class<?> contextClass =
                loadClass(CUSTODIAN_INITIALIZATION,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.CustodianContextDelegate");
            Constructor<?> contextCtor =
                contextClass.getDeclaredConstructor(Initialization.class);
            // Each player receives its own newly built CustodianContextDelegate, which is why
            // every call returns a distinct instance.
            Object context = contextCtor.newInstance(CUSTODIAN_INITIALIZATION);

            // The instantiation..
            Constructor<?> ctor =
                playerClass.getConstructor(contextClass);
            // Requires a public constructor on the player class that takes the context class. If
            // the created object does not implement CustodianPlayer, the resulting
            // ClassCastException is wrapped as INVALID_STATE by the generic catch.
            return (CustodianPlayer) ctor.newInstance(context);

        } catch (InvocationTargetException e) {
            // Unpack the exception..
            if (e.getTargetException() instanceof CustodianException) {
                // An exception thrown by either constructor arrives here wrapped. A
                // CustodianException is unwrapped and rethrown.
                throw (CustodianException) e.getTargetException();
            }

            // Any other constructor failure becomes INVALID_STATE, with the original exception as
            // the cause.
            throw new CustodianException("Error creating CustodianPlayer instance: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE,
                                         e.getTargetException());
        } catch (CustodianException e) {
            throw e;
        } catch (Exception e) {
            throw new CustodianException("Error creating CustodianPlayer instance: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE, e);
        }
    }

    /**
     * Creates an instance of a {@link CustodianDownloadManager}. Before this
     * method can be invoked, Custodian must be initialized via the
     * {@link #initializeCustodian(com.obmelia.drm.agent.downloadable.custodian.android.Custodian.Initialization)}
     * method
     *
     * @return the CustodianDownloadManager instance. Will be unique every time
     *         this method is invoked.
     */
    public static final CustodianDownloadManager createCustodianDownloadManagerInstance() {
        if (!CUSTODIAN_INITIALIZED.get()) {
            throw new CustodianException("Custodian has not been initialized yet",
                                         CustodianError.INVALID_STATE);
        }

        try {
            // Follows the same steps as createCustodianPlayerInstance and differs only in the
            // implementation class loaded and the interface it is cast to.
            Class<?> playerClass =
                loadClass(CUSTODIAN_INITIALIZATION,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.CustodianDownloadManagerImpl");
            Class<?> contextClass =
                loadClass(CUSTODIAN_INITIALIZATION,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.CustodianContextDelegate");
            Constructor<?> contextCtor =
                contextClass.getDeclaredConstructor(Initialization.class);
            // A new CustodianContextDelegate per download manager, so managers share no context
            // object with each other or with players.
            Object context = contextCtor.newInstance(CUSTODIAN_INITIALIZATION);

            // The instantiation..
            Constructor<?> ctor =
                playerClass.getConstructor(contextClass);
            // A result that does not implement CustodianDownloadManager causes a
            // ClassCastException, which the generic catch reports as INVALID_STATE.
            return (CustodianDownloadManager) ctor.newInstance(context);

        } catch (InvocationTargetException e) {
            // Unpack the exception..
            if (e.getTargetException() instanceof CustodianException) {
                // A CustodianException from either constructor is rethrown unchanged.
                throw (CustodianException) e.getTargetException();
            }

            throw new CustodianException("Error creating CustodianDownloadManager instance: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE,
                                         e.getTargetException());
        } catch (CustodianException e) {
            throw e;
        } catch (Exception e) {
            // Reflection failures outside the delegate are wrapped as INVALID_STATE.
            throw new CustodianException("Error creating CustodianDownloadManager instance: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE,
                                         e);
        }

        }

    /**
     * Sets the {@link LogCallback} instance for the global Custodian session.
     *
     * @param callback the callback instance. Cannot be null.
     */
    public static void setLogCallback(LogCallback callback) {
        // There is no initialization check here. Before initializeCustodian the global
        // Initialization is null, so the delegate class is resolved through Custodian's own class
        // loader instead.
        DEFENSE("logCallback", callback);

        try {
            Class<?> contextDelegateClass =
                loadClass(CUSTODIAN_INITIALIZATION,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.CustodianContextDelegate");
            Method setLogCallbackMethod =
                contextDelegateClass.getMethod("setLogCallback",
                                               LogCallback.class);
            // Invoked as a static method with a null target, so no delegate instance is created
            // for this call.
            setLogCallbackMethod.invoke(null, callback);

        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof CustodianException) {
                throw (CustodianException) e.getTargetException();
            }

            // Delegate-side failures are reported as INVALID_STATE, while reflection failures in
            // the next catch use GENERAL_DRM_ERROR.
            throw new CustodianException("Error occurred while setting the log callback: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE,
                                         e.getTargetException());
        } catch (CustodianException e) {
            throw e;
        } catch (Exception e) {
            // Covers failures such as a missing delegate class or method.
            throw new CustodianException("Error occurred while setting the log callback: " +
                                         e.getMessage(),
                                         CustodianError.GENERAL_DRM_ERROR, e);
        }
    }

    /**
     * Sets the {@link LogLevel} for the global Custodian session.
     *
     * @param logLevel the log level to use. Cannot be null.
     */
    public static void setLogLevel(LogLevel logLevel) {
        // The initialization check comes before the argument check, so a null level passed before
        // initialization reports INVALID_STATE, not INVALID_ARGUMENT.
        if (!CUSTODIAN_INITIALIZED.get()) {
            throw new CustodianException("Custodian has not been initialized yet",
                                         CustodianError.INVALID_STATE);
        }

        DEFENSE("logLevel", logLevel);

        try {
            Class<?> contextDelegateClass =
                loadClass(CUSTODIAN_INITIALIZATION,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.CustodianContextDelegate");
            Method setLogLevelMethod =
                contextDelegateClass.getMethod("setLogLevel",
                                               LogLevel.class);
            // Static call on the delegate class, with no instance created.
            setLogLevelMethod.invoke(null, logLevel);

        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof CustodianException) {
                throw (CustodianException) e.getTargetException();
            }

            // Delegate failures other than CustodianException become INVALID_STATE.
            throw new CustodianException("Error occurred while setting the log level: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE,
                                         e.getTargetException());
        } catch (CustodianException e) {
            throw e;
        } catch (Exception e) {
            // Reflection failures here use GENERAL_DRM_ERROR.
            throw new CustodianException("Error occurred while setting the log level: " +
                                         e.getMessage(),
                                         CustodianError.GENERAL_DRM_ERROR, e);
        }
    }

    /**
     * Performs a device integrity check. This is an asynchronous operation.
     *
     * @param context the Android context to utilize. Cannot be null.
     * @param callback the callback.
     * @return a Future reference to the asynchronous task.
     */
    public static Future<DeviceIntegrityCheckResult> performDeviceIntegrityCheckAsync(Context context,
                                                                                       DeviceIntegrityCheckAsyncCallback callback) {
        if (!CUSTODIAN_INITIALIZED.get()) {
            throw new CustodianException("Custodian has not been initialized yet",
                                         CustodianError.INVALID_STATE);
        }

        // This Android context is separate from the one held in Initialization. The stored one
        // reaches the delegate through its constructor, and this one is passed as an argument.
        DEFENSE("context", context);

        // Every catch clause throws, so the return below is reached only with the delegate's own
        // result, which may itself be null.
        Future<DeviceIntegrityCheckResult> retval = null;
        try {
            Class<?> contextDelegateClass =
                loadClass(CUSTODIAN_INITIALIZATION,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.StaticCustodianContextDelegate");
            Constructor<?> contextCtor =
                contextDelegateClass.getDeclaredConstructor(Initialization.class);
            // The name context2 distinguishes the delegate instance from the Android context
            // parameter.
            Object context2 = contextCtor.newInstance(CUSTODIAN_INITIALIZATION);

            Method performDeviceIntegrityCheckAsyncMethod =
                contextDelegateClass.getMethod("performDeviceIntegrityCheckAsync",
                                               Context.class,
                                               DeviceIntegrityCheckAsyncCallback.class);
            // callback is not checked for null here and is forwarded as given. The cast verifies
            // only that the result is a Future.
            retval =
                    (Future<DeviceIntegrityCheckResult>) performDeviceIntegrityCheckAsyncMethod.invoke(context2,
                                                                                                       context,
                                                                                                       callback);

        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof CustodianException) {
                throw (CustodianException) e.getTargetException();
            }

            // Delegate failures other than CustodianException become INVALID_STATE.
            throw new CustodianException("Error occurred while performing integrity check: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE,
                                         e.getTargetException());
        } catch (CustodianException e) {
            throw e;
        } catch (Exception e) {
            // Reflection failures here use GENERAL_DRM_ERROR.
            throw new CustodianException("Error occurred while performing integrity check: " +
                                         e.getMessage(),
                                         CustodianError.GENERAL_DRM_ERROR, e);
        }

        return retval;
    }

    /**
     * Resets the license store. Use with caution.
     */
    public static final void resetLicenseStore() {
        // Needs the stored Initialization to build the delegate that performs the reset.
        if (!CUSTODIAN_INITIALIZED.get()) {
            throw new CustodianException("Custodian has not been initialized yet",
                                         CustodianError.INVALID_STATE);
        }

        try {
            Class<?> contextDelegateClass =
                loadClass(CUSTODIAN_INITIALIZATION,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.StaticCustodianContextDelegate");
            Constructor<?> contextCtor =
                contextDelegateClass.getDeclaredConstructor(Initialization.class);
            // A fresh static-context delegate serves this one call.
            Object context = contextCtor.newInstance(CUSTODIAN_INITIALIZATION);

            Method resetMethod =
                contextDelegateClass.getMethod("resetLicenseStore");
            // Calls the no-argument instance method and ignores any return value.
            resetMethod.invoke(context);

        } catch (InvocationTargetException e) {
            // Unpack the exception..
            if (e.getTargetException() instanceof CustodianException) {
                throw (CustodianException) e.getTargetException();
            }

            // Delegate failures other than CustodianException become INVALID_STATE.
            throw new CustodianException("Error resetting Custodian license stores: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE,
                                         e.getTargetException());
        } catch (CustodianException e) {
            throw e;
        } catch (Exception e) {
            // Reflection failures use GENERAL_DRM_ERROR.
            throw new CustodianException("Error resetting Custodian license stores: " +
                                         e.getMessage(),
                                         CustodianError.GENERAL_DRM_ERROR, e);
        }
    }

    /**
     * Ends the Custodian session.
     *
     * Calling this method invokes the internal context delegate's
     * releaseCustodian() method and marks Custodian as no longer initialized.
     */
    static void releaseCustodian() {
        // Package-private, so only code in this package can end the session. This check sits
        // outside the try, so calling it while uninitialized throws without reaching the finally
        // block and leaves state unchanged.
        if (!CUSTODIAN_INITIALIZED.get()) {
            throw new CustodianException("Custodian has not been initialized yet",
                                         CustodianError.INVALID_STATE);
        }

        try {
            // Loads the class through the stored Initialization before the finally block clears
            // it.
            Class<?> contextDelegateClass =
                loadClass(CUSTODIAN_INITIALIZATION,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.CustodianContextDelegate");
            Method releaseMethod =
                contextDelegateClass.getMethod("releaseCustodian");
            // Static call on the delegate, with no instance created.
            releaseMethod.invoke(null);

        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof CustodianException) {
                throw (CustodianException) e.getTargetException();
            }

            // Delegate failures other than CustodianException become INVALID_STATE, and the state
            // is still reset by the finally block.
            throw new CustodianException("Error releasing Custodian instance: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE,
                                         e.getTargetException());
        } catch (CustodianException e) {
            throw e;
        } catch (Exception e) {
            throw new CustodianException("Error releasing Custodian instance: " +
                                         e.getMessage(),
                                         CustodianError.GENERAL_DRM_ERROR, e);
        } finally {
            // Runs whether the delegate release succeeded or threw, so once the try has started
            // Custodian ends up uninitialized and initializeCustodian can be called again.
            CUSTODIAN_INITIALIZED.set(false);
            // Drops the reference to the Initialization and its application context. Later calls
            // that need it fail the flag check first.
            CUSTODIAN_INITIALIZATION = null;
        }

    }

    /**
     * Returns a unique identifier assigned to the device.
     *
     * @return the unique device id string.
     */
    public static String getUniqueDeviceID() {
        // Needs the stored Initialization to construct the delegate.
        if (!CUSTODIAN_INITIALIZED.get()) {
            throw new CustodianException("Custodian has not been initialized yet",
                                         CustodianError.INVALID_STATE);
        }

        try {
            Class<?> contextDelegateClass =
                loadClass(CUSTODIAN_INITIALIZATION,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.CustodianContextDelegate");
            Constructor<?> contextCtor =
                contextDelegateClass.getDeclaredConstructor(Initialization.class);
            // Unlike the static-context calls, this builds a CustodianContextDelegate, the same
            // class used for players and download managers.
            Object context = contextCtor.newInstance(CUSTODIAN_INITIALIZATION);

            Method getUniqueDeviceIDMethod =
                contextDelegateClass.getMethod("getUniqueDeviceID");
            // The String cast accepts null, so a null identifier from the delegate is returned as
            // null.
            return (String) getUniqueDeviceIDMethod.invoke(context);

        } catch (InvocationTargetException e) {
            // Unpack the exception..
            if (e.getTargetException() instanceof CustodianException) {
                throw (CustodianException) e.getTargetException();
            }

            // Delegate failures other than CustodianException become INVALID_STATE.
            throw new CustodianException("Error occurred while getting the unique device id: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE,
                                         e.getTargetException());
        } catch (CustodianException e) {
            throw e;
        } catch (Exception e) {
            // Reflection failures use GENERAL_DRM_ERROR.
            throw new CustodianException("Error occurred while getting the unique device id: " +
                                         e.getMessage(),
                                         CustodianError.GENERAL_DRM_ERROR, e);
        }
    }

    /**
     * Returns the supported DRMTechnologies on the device.
     *
     * @param context the Android context
     * @return the list of DRMTechnologies supported.
     */
    public static List<DRMTechnology> getSupportedDRMTechnologies(Context context) {
        try {
            // Passes null instead of the global Initialization, so this query works before
            // initializeCustodian. The class comes from Custodian's own loader, or from the thread
            // context loader if that is null.
            Class<?> context2 =
                loadClass(null,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.StaticCustodianContextDelegate");
            Method getSupportedDRMTechnologies =
                context2.getMethod("getSupportedDRMTechnologies",
                                   Context.class);
            // The context argument is not checked and goes to a static delegate method. The cast
            // verifies only that the result is a List.
            return (List<DRMTechnology>) getSupportedDRMTechnologies.invoke(null,
                                                                            context);

        } catch (InvocationTargetException e) {
            // Unpack the exception..
            if (e.getTargetException() instanceof CustodianException) {
                throw (CustodianException) e.getTargetException();
            }

            // Delegate failures other than CustodianException become INVALID_STATE.
            throw new CustodianException("Error retrieving supported DRM technologies: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE,
                                         e.getTargetException());
        } catch (CustodianException e) {
            throw e;
        } catch (Exception e) {
            // Reflection failures use GENERAL_DRM_ERROR.
            throw new CustodianException("Error retrieving supported DRM technologies: " +
                                         e.getMessage(),
                                         CustodianError.GENERAL_DRM_ERROR, e);
        }
    }

    /**
     * Returns the version string of the library.
     *
     * @return the version string
     */
    public static String getVersionString() {
        try {
            // Needs no initialization and resolves through Custodian's own loader, like
            // getSupportedDRMTechnologies.
            Class<?> context2 =
                loadClass(null,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.StaticCustodianContextDelegate");
            Method getVersionString =
                context2.getMethod("getVersionString");
            // Static call, and a null result is returned as null.
            return (String) getVersionString.invoke(null);

        } catch (InvocationTargetException e) {
            // Unpack the exception..
            if (e.getTargetException() instanceof CustodianException) {
                throw (CustodianException) e.getTargetException();
            }

            throw new CustodianException("Error retrieving Custodian version string: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE,
                                         e.getTargetException());
        } catch (CustodianException e) {
            throw e;
        } catch (Exception e) {
            throw new CustodianException("Error retrieving Custodian version string: " +
                                         e.getMessage(),
                                         CustodianError.GENERAL_DRM_ERROR, e);
        }
    }

    /**
     * Checks if the current time is trusted or not.
     *
     * @return TRUE if the time is trusted, FALSE otherwise.
     */
    public static boolean isTimeTrusted() {
        // Needs the stored Initialization to build the delegate that answers.
        if (!CUSTODIAN_INITIALIZED.get()) {
            throw new CustodianException("Custodian has not been initialized yet",
                                         CustodianError.INVALID_STATE);
        }

        try {
            Class<?> contextDelegateClass =
                loadClass(CUSTODIAN_INITIALIZATION,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.StaticCustodianContextDelegate");
            Constructor<?> contextCtor =
                contextDelegateClass.getDeclaredConstructor(Initialization.class);
            // A fresh static-context delegate is built for this one query.
            Object context = contextCtor.newInstance(CUSTODIAN_INITIALIZATION);

            Method isTimeTrustedMethod =
                contextDelegateClass.getMethod("isTimeTrusted");
            // Unboxing the Boolean throws NullPointerException if the delegate returns null. The
            // generic catch then wraps it as GENERAL_DRM_ERROR.
            return (Boolean) isTimeTrustedMethod.invoke(context);

        } catch (InvocationTargetException e) {
            // Unpack the exception..
            if (e.getTargetException() instanceof CustodianException) {
                throw (CustodianException) e.getTargetException();
            }

            // Delegate failures other than CustodianException become INVALID_STATE.
            throw new CustodianException("Error occurred while checking if time is trusted: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE,
                                         e.getTargetException());
        } catch (CustodianException e) {
            throw e;
        } catch (Exception e) {
            throw new CustodianException("Error occurred while checking if time is trusted: " +
                                         e.getMessage(),
                                         CustodianError.GENERAL_DRM_ERROR, e);
        }
    }


    /**
     * Ensures the device is provisioned. This is an asynchronous operation.
     *
     * @param callback  the callback.
     * @return a Future reference to the asynchronous task.
     */
    public static Future<ProvisioningAsyncCallback> ensureDeviceProvisioned(ProvisioningAsyncCallback callback) {
        // Needs the stored Initialization to build the delegate.
        if (!CUSTODIAN_INITIALIZED.get()) {
            throw new CustodianException("Custodian has not been initialized yet",
                                         CustodianError.INVALID_STATE);
        }

        try {
            Class<?> contextDelegateClass =
                loadClass(CUSTODIAN_INITIALIZATION,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.StaticCustodianContextDelegate");
            Constructor<?> contextCtor =
                contextDelegateClass.getDeclaredConstructor(Initialization.class);
            // A fresh static-context delegate is built for each provisioning request.
            Object context = contextCtor.newInstance(CUSTODIAN_INITIALIZATION);

            Method ensureDeviceProvisionedMethod =
                contextDelegateClass.getMethod("ensureDeviceProvisioned",
                		ProvisioningAsyncCallback.class);
            // callback is forwarded unchecked. The cast verifies only that the result is a Future;
            // its type argument is not checked.
            return (Future<ProvisioningAsyncCallback>) ensureDeviceProvisionedMethod.invoke(context, callback);

        } catch (InvocationTargetException e) {
            // Unpack the exception..
            if (e.getTargetException() instanceof CustodianException) {
                throw (CustodianException) e.getTargetException();
            }

            // Delegate CustodianExceptions pass through above; anything else is reported as
            // INVALID_STATE.
            throw new CustodianException("Error installing entitlement response: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE,
                                         e.getTargetException());
        } catch (CustodianException e) {
            throw e;
        } catch (Exception e) {
            throw new CustodianException("Error installing entitlement response: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE, e);
        }
    }

    /**
     * Requires initialization, yet resolves the delegate with a null Initialization. The class
     * therefore comes from Custodian's own loader, not from a loader set on the stored
     * Initialization.
     */
    public static final Date getExpirationDate() {
        if (!CUSTODIAN_INITIALIZED.get()) {
            throw new CustodianException("Custodian has not been initialized yet",
                                         CustodianError.INVALID_STATE);
        }

        try {
            Class<?> contextDelegateClass =
                loadClass(null,
                          "com.obmelia.drm.agent.downloadable.custodian.android.internal.StaticCustodianContextDelegate");
            // Static method with no arguments; its long result is handed to the Date constructor,
            // which reads it as milliseconds since the epoch.
            Method getRadExpirationDateMethod =
                contextDelegateClass.getMethod("getRadExpirationDate");

            // A value of 0 means no expiration date
            long result = (Long) getRadExpirationDateMethod.invoke(null);
            // Zero maps to null and any other value becomes a Date; for example, 86400000 gives a
            // Date one day after the epoch. A null result from the delegate fails on unboxing and
            // is wrapped as INVALID_STATE.
            return result != 0 ? new Date(result) : null;

        } catch (InvocationTargetException e) {
            // Unpack the exception..
            if (e.getTargetException() instanceof CustodianException) {
                throw (CustodianException) e.getTargetException();
            }

            throw new CustodianException("Error creating CustodianPlayer instance: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE,
                                         e.getTargetException());
        } catch (CustodianException e) {
            throw e;
        } catch (Exception e) {
            throw new CustodianException("Error creating CustodianPlayer instance: " +
                                         e.getMessage(),
                                         CustodianError.INVALID_STATE, e);
        }
    }

    /**
     * Set to true only after the delegate's initialization succeeds, and reset in
     * releaseCustodian's finally block. Most entry points check it before doing anything else.
     */
    private static final AtomicBoolean CUSTODIAN_INITIALIZED = new AtomicBoolean(false);
    /**
     * Holds the Initialization from a successful initializeCustodian until releaseCustodian clears
     * it. Delegates are constructed from it, and class loaders are derived from it.
     */
    private static Initialization CUSTODIAN_INITIALIZATION = null;

    /**
     * Shared null guard that throws INVALID_ARGUMENT with a message naming the parameter, for
     * example "Null value for context".
     */
    private static final void DEFENSE(String parameterName, Object parameter) {
        if (parameter == null) {
            throw new CustodianException("Null value for " + parameterName,
                                         CustodianError.INVALID_ARGUMENT);
        }
    }

    /**
     * Takes a length or size instead of the object, so it works for both arrays and maps. Zero or
     * a negative value fails; for example, an empty pkiData map gives "pkiData is empty".
     */
    private static final void DEFENSE_HAS_LENGTH(String parameterName,
                                                 int length) {
        if (length <= 0) {
            throw new CustodianException(parameterName + " is empty",
                                         CustodianError.INVALID_ARGUMENT);
        }
    }

    /**
     * Chooses the loader for every reflective lookup, in this order of preference: the loader set
     * on the Initialization, then the loader of the Initialization object's class, or Custodian's
     * own loader when no Initialization is given.
     */
    private static ClassLoader getClassLoader(Initialization initialization) {
        ClassLoader classLoader = null;

        if (initialization != null) {
            if (initialization.getClassLoader() != null) {
                classLoader = initialization.getClassLoader();
            } else {
                // getClass() returns Initialization or a subclass of it, so this is the loader
                // that defined that class.
                classLoader = initialization.getClass().getClassLoader();
            }
        } else {
            classLoader = Custodian.class.getClassLoader();
        }

        if (classLoader == null) {
            // Class.getClassLoader returns null for classes from the bootstrap loader, so the
            // current thread's context loader is tried next.
            classLoader = Thread.currentThread().getContextClassLoader();
        }

        if (classLoader == null) {
            // With no loader at all, lookup stops with INVALID_STATE. Callers rethrow this
            // unchanged through their CustodianException clause.
            throw new CustodianException("Could not obtain class loader",
                                         CustodianError.INVALID_STATE);
        }

        ClassLoader retval = classLoader;
        // When hasDexFile reports a dex file, the chosen loader becomes the parent of a
        // DexClassLoader that reads that file, with a null native library path.
        if (hasDexFile(initialization)) {
            retval =
                    new DexClassLoader(getDexFileLocation(initialization.getContext()),
                                              getCodeCacheDir(initialization),
                                                     null, classLoader);
        }

        return retval;
    }

    /**
     * The result decides whether getClassLoader builds a DexClassLoader around the chosen loader.
     */
    private static boolean hasDexFile(Initialization initialization) {
        boolean retval = false;

        return retval;
    }

    /**
     * Returns the app's code cache directory on API 21 and later, and null on older releases,
     * where Context.getCodeCacheDir does not exist.
     */
    private static String getCodeCacheDir(Initialization initialization) {
        String retval = null;

        if (Build.VERSION.SDK_INT >= 21) {
            retval = getCodeCacheDirV21(initialization);
        }

        return retval;
    }

    /**
     * Kept in its own method marked for API 21, so the newer call is reached only behind the
     * SDK_INT check in getCodeCacheDir.
     */
    @TargetApi(21)
    private static String getCodeCacheDirV21(Initialization initialization) {
        return initialization.getContext().getCodeCacheDir().getAbsolutePath();
    }

    private static String getDexFileLocation(Context context) {
        String retval = null;

        // Try loading it from the assets..
        AssetManager assets = context.getAssets();

        try {
            // openFd throws an IOException when the asset is missing or is stored compressed in
            // the package. Either case becomes DRM_INITIALIZATION_FAILED.
            assets.openFd("inside.xed");
        } catch (IOException e) {
            throw new CustodianException("Unable to load DEX file",
                                         CustodianError.DRM_INITIALIZATION_FAILED);
        }

        return retval;
    }

    /**
     * Resolves the loader anew on every call, so a loader set on the Initialization after
     * initialization still takes effect. ClassNotFoundException is left for the callers to wrap.
     */
    private static Class<?> loadClass(Initialization initialization,
                                      String className)
                                         throws ClassNotFoundException {
        ClassLoader cl = getClassLoader(initialization);
        return cl.loadClass(className);
    }
}
