/*
 * Connects Java callers to a native DRM library through a per-instance native context handle held
 * in contextPointer. The static initializeCustodian checks the activation data and PKI, loads the
 * native libraries and initializes the native layer for the process. Each instance then opens a
 * context with open(), which wires the entitlement handoff, notification and MediaDrm session
 * delegates into it, and close() releases it. The expected call order is setCustodianComponent,
 * optional configuration, open, then start, content queries or async rights operations, then close
 * and finally destroy. Async rights operations run one at a time on a lazily created single-thread
 * executor, are counted in pendingOperations, and report back on the main looper. Every guarded
 * method here takes the read side of contextLock.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;

import com.obmelia.dasland.Dasland;
import com.obmelia.dasland.DeviceSecurityFlags;
import com.obmelia.drm.agent.downloadable.custodian.android.ContentInfo;
import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.Custodian.Initialization;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.DRMTechnology;
import com.obmelia.drm.agent.downloadable.custodian.android.DeviceIntegrityCheckResult;
import com.obmelia.drm.agent.downloadable.custodian.android.DeviceIntegrityCheckResult.SafetyNetCheckResult;
import com.obmelia.drm.agent.downloadable.custodian.android.LogCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.LogLevel;
import com.obmelia.drm.agent.downloadable.custodian.android.PKIType;
import com.obmelia.drm.agent.downloadable.custodian.android.RightsStatus;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.AES128EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.AcquireRightsAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.AcquireRightsAsyncCallback.AcquireRightsAsyncResult;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.DeleteRightsAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.DeleteRightsAsyncCallback.DeleteRightsAsyncResult;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementOptions;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.PlayReadyEntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.UpdateRevocationDataAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.UpdateRevocationDataAsyncCallback.UpdateRevocationDataAsyncResult;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.WidevineEntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.defaults.DefaultAES128EntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.defaults.DefaultPlayReadyEntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.defaults.DefaultWidevineEntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.license.EntitlementRequestHandler;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.license.MediaDrmSessionManager;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.Checks;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.DRMCapabilities;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.DRMCapabilities.CapabilityFilter;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.DeviceIdentifier;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.LogConfig;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.LogDispatcher;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.PkiValidator;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.SystemInfo;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeContentInfo;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeCustodianKey;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeDeviceIntegrityCheckDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeDeviceResult;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeEntitlementHandoffDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeLogCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeMediaDRMSessionDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeNotificationDelegate;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeVersionInfo;
import com.obmelia.drm.agent.downloadable.custodian.android.notifications.NotificationDelegate;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Also acts as the MediaDrm session listener: key-loaded events become acquire-rights
 * notifications for the registered NotificationDelegate.
 */
public class CustodianContextDelegate implements MediaDrmSessionManager.SessionListener {

  /**
   * Passed to the native delegates, stamped into every async result and notification, and set to
   * null by destroy.
   */
  private Custodian.CustodianComponent custodianComponent;

  /**
   * Static, so one loader serves initializeCustodian, loadLibrary and every instance's
   * openContext.
   */
  private static NativeLibraryLoader nativeLibraryLoader = new NativeLibraryLoader();

  /**
   * A UUID that represents this instance of Custodian
   */
  private static final UUID instanceId = UUID.randomUUID();

  /**
   * Exists only while a context with a native capability is open; its looper drives
   * NativeMediaDRMSessionDelegate, and close quits it.
   */
  private HandlerThread handlerThread;

  /**
   * Context creation capability filter
   */
  protected CapabilityFilter capabilityFilter;

  /**
   * Keys are the technologies that passed capabilityFilter. Their ordinals are what the native
   * context receives, both when it is created and again in open. setDRMTechnologies replaces the
   * whole map.
   */
  protected Map<DRMTechnology,DRMCapabilities> capabilities;

  /**
   * Bound to the main looper; used to post async completion callbacks and handed to the
   * notification and session delegates.
   */
  protected Handler mainHandler;

  /**
   * Log dispatcher instance
   */
  private static LogDispatcher logDispatcher;

  /**
   * Alias to the native context object handle
   */
  protected long contextPointer;

  /**
   * Persistent sessions on/off
   */
  private boolean persistentSessions;

  /**
   * Entitlement options
   */
  private EntitlementOptions entitlementOptions;

  /**
   * Created in open only when a native capability exists, and released and set to null in close.
   * Setters push persistence and option changes into it only while it is non-null.
   */
  private NativeMediaDRMSessionDelegate nativeMediaDrmSessionDelegate;

  /**
   * Built in setCustodianComponent with default delegates for Widevine, PlayReady and AES-128.
   * addEntitlementHandoffDelegate replaces them one technology at a time. Being null, after
   * destroy or before setCustodianComponent, makes ensureEntitlementDelegate throw.
   */
  private NativeEntitlementHandoffDelegate nativeEntitlementHandoffDelegate;
  /**
   * Set to true only by addEntitlementHandoffDelegate on an existing handle; close and destroy
   * clear it. open registers the delegate whenever this is false but does not set it, so a later
   * add on an open context resets and registers the delegate once more.
   */
  private boolean nativeHandoffSet = false;

  /**
   * Created in open together with the session delegate; setEntitlementOptions keeps its options in
   * step afterwards.
   */
  private EntitlementRequestHandler entitlementRequestHandler;

  /**
   * Created in setCustodianComponent and registered with the native context in open;
   * setNotificationDelegate forwards the user delegate to it.
   */
  private NativeNotificationDelegate nativeNotificationDelegate;

  /**
   * Read by onDrmKeysLoaded to report completed key loads.
   */
  private NotificationDelegate notificationDelegate;

  private final Initialization initialization;

  /**
   * Android context from the Initialization, used for the target SDK and by the session delegate.
   */
  private Context context;

  /**
   * Becomes true only at the very end of open, after every registration has succeeded, and false
   * at the end of close; ensureOpen depends on it.
   */
  private boolean contextOpen = false;

  /**
   * Fair lock: waiting threads acquire it roughly in arrival order.
   */
  private ReadWriteLock contextLock = new ReentrantReadWriteLock( true );

  /**
   * Created on first submit and set to null only after a shutdown completes, so the next submit
   * builds a fresh executor.
   */
  private ThreadPoolExecutor executorService;

  /**
   * Incremented before each task is scheduled and decremented when the wrapped task finishes. It
   * is forced back to 0 by shutdownExecutorService, and hasPendingAsyncOperation reports it.
   */
  AtomicInteger pendingOperations = new AtomicInteger( 0 );

  /**
   * Filters the enabled technologies at construction. When the filter meets a non-native
   * capability it calls a native method, so the native library must already be loaded by then
   * (initializeCustodian does this).
   */
  public CustodianContextDelegate( Initialization init ) {
    Checks.checkArgument( init != null );
    initialization = init;
    capabilityFilter = new EnabledTechnologyChecker( init );
    capabilities = DRMCapabilities.filterCapabilities( init.getEnabledDRMTechnologies(), capabilityFilter );
    mainHandler = new Handler( Looper.getMainLooper() );
    context = initialization.getContext();
  }

  /**
   * Each call builds a new handoff delegate holding only the three default delegates, so custom
   * delegates must be added after this call. It must run before open or any async operation.
   */
  public void setCustodianComponent( Custodian.CustodianComponent custodianComponent ) {
    this.custodianComponent = custodianComponent;
    nativeEntitlementHandoffDelegate = new NativeEntitlementHandoffDelegate( this.custodianComponent );
    nativeEntitlementHandoffDelegate.setWidevineEntitlementHandoffDelegate( new DefaultWidevineEntitlementHandoffDelegate() );
    nativeEntitlementHandoffDelegate.setPlayReadyEntitlementHandoffDelegate( new DefaultPlayReadyEntitlementHandoffDelegate() );
    nativeEntitlementHandoffDelegate.setAes128EntitlementHandoffDelegate( new DefaultAES128EntitlementHandoffDelegate() );
    nativeNotificationDelegate = new NativeNotificationDelegate( mainHandler, this.custodianComponent );
  }

  /**
   * The flag is always stored. It reaches the native context at once only when open; otherwise
   * openContext applies it when the handle is created. The session delegate receives the OR with
   * the Widevine option, e.g. forced false with getWidevineUsePersistentSession true still gives
   * true.
   */
  public void setForcePersistentSessions( boolean persistentSessions ) {
    contextLock.readLock().lock();
    try {
      Object[] logArgs = { persistentSessions ? "Yes" : "No" };
      this.persistentSessions = persistentSessions;
      if ( contextOpen ) {
        nSetForcePersistentSessions( contextPointer, persistentSessions );
        if ( nativeMediaDrmSessionDelegate != null ) {
          // also apply this setting on the media drm session delegate
          nativeMediaDrmSessionDelegate.setUsePersistentSessions( persistentSessions
                                                                  || ( entitlementOptions != null
                                                                       && entitlementOptions.getWidevineUsePersistentSession() ) );
        }
      }
    } finally {
      contextLock.readLock().unlock();
    }
  }


  /**
   * Exposes the read side of contextLock to callers; every call must be paired with unlock on the
   * same thread.
   */
  public void lock() {
    contextLock.readLock().lock();
  }

  public void unlock() {
    contextLock.readLock().unlock();
  }

  /**
   * A null opts is stored and forwarded as is. The native push tests contextPointer rather than
   * contextOpen, so options also reach a handle created early by configureView or setView.
   */
  public void setEntitlementOptions( EntitlementOptions opts ) {
    contextLock.readLock().lock();

    try {

      if ( opts != null && LogConfig.isLoggingEnabled() ) {
        new StringBuilder( "Setting entitlement options: " ).append( opts );
      }

      entitlementOptions = opts;

      // The session delegate exists only for a native capability after open, hence the nested null
      // check.
      if ( DRMCapabilities.hasNativeCapability( capabilities ) ) {

        if ( nativeMediaDrmSessionDelegate != null ) {
          nativeMediaDrmSessionDelegate.setEntitlementOptions( opts );
          nativeMediaDrmSessionDelegate.setUsePersistentSessions( persistentSessions
                                                                  || ( entitlementOptions != null
                                                                       && entitlementOptions.getWidevineUsePersistentSession() ) );
        }

      }

      // apply the entitlement options immediately
      if ( contextPointer != 0 ) {
        nSetEntitlementOptions( contextPointer, opts );
      }

      if ( entitlementRequestHandler != null ) {
        entitlementRequestHandler.setOptions( opts );
      }

    } catch ( CustodianException ce ) {
      // Same pattern throughout: CustodianException passes through unchanged, and any other
      // Exception is wrapped with GENERAL_DRM_ERROR and kept as the cause.
      throw ce;
    } catch ( Exception e ) {
      throw new CustodianException( "Unhandled exception: " + e.getMessage(),
          CustodianError.GENERAL_DRM_ERROR, e );
    } finally {
      contextLock.readLock().unlock();
    }

  }

  /**
   * Dispatches on the delegate's interface, testing PlayReady first. An object implementing
   * several of these interfaces is therefore registered only in the first matching slot.
   */
  public void addEntitlementHandoffDelegate( EntitlementHandoffDelegate delegate ) {

    Checks.checkArgument( delegate != null );

    contextLock.readLock().lock();
    try {

      // Fails when setCustodianComponent was never called or destroy has cleared the delegate.
      Checks.checkState( nativeEntitlementHandoffDelegate != null );

      if ( delegate instanceof PlayReadyEntitlementHandoffDelegate ) {
        nativeEntitlementHandoffDelegate
            .setPlayReadyEntitlementHandoffDelegate( (PlayReadyEntitlementHandoffDelegate) delegate );
      } else if ( delegate instanceof WidevineEntitlementHandoffDelegate ) {
        nativeEntitlementHandoffDelegate
            .setWidevineEntitlementHandoffDelegate( (WidevineEntitlementHandoffDelegate) delegate );
      } else if ( delegate instanceof AES128EntitlementHandoffDelegate ) {
        nativeEntitlementHandoffDelegate
            .setAes128EntitlementHandoffDelegate( (AES128EntitlementHandoffDelegate) delegate );
      } else {
        throw new CustodianException( "Unsupported entitlement handoff delegate: "
                                      + delegate.getClass(), CustodianError.NOT_IMPLEMENTED );
      }


      // if context was created then we need to set this pointer
      if ( contextPointer != 0 && !nativeHandoffSet ) {
        nativeEntitlementHandoffDelegate.reset();
        nSetEntitlementHandoffDelegate( contextPointer, nativeEntitlementHandoffDelegate );
        nativeHandoffSet = true;
      }

    } catch ( CustodianException ce ) {
      throw ce;
    } catch ( Exception e ) {
      throw new CustodianException( "Unhandled exception: " + e.getMessage(),
          CustodianError.GENERAL_DRM_ERROR, e );
    } finally {
      contextLock.readLock().unlock();
    }

  }

  /**
   * The new map replaces the old one only when it is non-empty; otherwise an exception is thrown
   * and the previous capabilities stay. Example: asking for WIDEVINE and PLAYREADY where only
   * WIDEVINE passes the filter returns [WIDEVINE], in the map's key order. An open native context
   * sees the change only at the next open.
   */
  public List<DRMTechnology> setDRMTechnologies( List<DRMTechnology> technologies ) {

    // A null or empty list is rejected before any filtering.
    Checks.checkArgument( technologies != null && technologies.size() > 0 );

    Map<DRMTechnology,DRMCapabilities> capabilities =
        DRMCapabilities.filterCapabilities( technologies, capabilityFilter );

    if ( capabilities.isEmpty() ) {
      throw new CustodianException( "No DRM technologies available after checking capabilities, can not continue",
          CustodianError.INVALID_STATE );
    }

    this.capabilities = capabilities;

    return new ArrayList<>( this.capabilities.keySet() );
  }


  /**
   * The order matters: openContext creates or reuses the handle, and then the handoff delegate,
   * options, notification delegate, technology list and, for native capabilities, the session
   * delegate are attached. If any step throws, contextOpen stays false while an already created
   * handle stays in contextPointer, and the next open reuses it.
   */
  public void open() {

    contextLock.readLock().lock();
    try {

      if ( contextOpen ) {
        throw new CustodianException( "Already open, release first", CustodianError.INVALID_STATE );
      }

      // open needs the handoff delegate, so setCustodianComponent must come first and destroy must
      // not have run.
      ensureEntitlementDelegate();

      SystemInfo.logSystemInfo();

      try {

        // now create the context
        openContext();

        boolean nativeSupport = DRMCapabilities.hasNativeCapability( capabilities );

        if ( !nativeHandoffSet ) {
          nativeEntitlementHandoffDelegate.reset();
          nSetEntitlementHandoffDelegate( contextPointer, nativeEntitlementHandoffDelegate );
        }

        if ( entitlementOptions != null ) {
          nSetEntitlementOptions( contextPointer, entitlementOptions );
        }

        if ( nativeNotificationDelegate != null ) {
          nSetNotificationDelegate( contextPointer, nativeNotificationDelegate );
        }

        // Sends the current capability ordinals again, so a setDRMTechnologies call made after
        // configureView or setView created the handle still reaches the native side.
        if ( capabilities != null ) {
          int[] capTypes = new int[capabilities.size()];
          int index = 0;
          for ( DRMTechnology technology : capabilities.keySet() ) {
            capTypes[index] = technology.ordinal();
            ++index;
          }
          nSetDRMTechnologies( contextPointer, capTypes );
        }

        // Only native-capable setups get the handler thread and session delegate, which is why
        // close checks the same condition before tearing them down.
        if ( nativeSupport ) {

          // create the handler thread, which is required for MediaDRMSessionDelegate
          handlerThread = new HandlerThread( "Examplesoft/Custodian" );
          handlerThread.start();

          entitlementRequestHandler = new EntitlementRequestHandler( nativeEntitlementHandoffDelegate, entitlementOptions );
          nativeMediaDrmSessionDelegate = new NativeMediaDRMSessionDelegate( this, mainHandler, handlerThread.getLooper(),
              entitlementRequestHandler, capabilities, entitlementOptions, context );
          // Same OR rule as in setForcePersistentSessions, so either source can turn persistent
          // sessions on.
          nativeMediaDrmSessionDelegate.setUsePersistentSessions( persistentSessions
                                                                  || ( entitlementOptions != null
                                                                       && entitlementOptions.getWidevineUsePersistentSession() ) );
          nSetMediaDRMSessionDelegate( contextPointer, nativeMediaDrmSessionDelegate );

        }

        contextOpen = true;

      } catch ( CustodianException ce ) {
        throw ce;
      } catch ( Exception e ) {
        throw new CustodianException( "Unhandled exception: " + e.getMessage(),
            CustodianError.GENERAL_DRM_ERROR, e );
      }

    } finally {
      contextLock.readLock().unlock();
    }

  }

  /**
   * Guards handle creation: nOpenContext is never called with an empty capability list.
   */
  private void ensureAtLeastOneDRM() {
    if ( capabilities.isEmpty() ) {
      throw new CustodianException( "No available DRM", CustodianError.INVALID_STATE );
    }
  }

  /**
   * Opens a Custodian Context
   * 
   * @throws CustodianException
   */
  protected void openContext() throws CustodianException {

    // Returns early when a handle already exists, so open, configureView and setView all share one
    // native context.
    if ( contextPointer != 0 ) {
      // already have it
      return;
    }

    ensureAtLeastOneDRM();

    try {

      boolean nativeSupport = DRMCapabilities.hasNativeCapability( capabilities );

      int[] capTypes = DRMCapabilities.toOrdinals( capabilities.keySet() );

      if ( contextPointer == 0 ) {

        // Passes the app's target SDK, the device SDK level, the loader's native library directory
        // (queried with a null Context) and the capability ordinals. A returned 0 means the native
        // side failed.
        contextPointer = nOpenContext( SystemInfo.getTargetSdkVersion( this.context ),
            Build.VERSION.SDK_INT,
            nativeLibraryLoader.getNativeLibraryDirectory( null ),
            capTypes );
        if ( contextPointer == 0 ) {
          throw new CustodianException( "Error opening context", CustodianError.GENERAL_DRM_ERROR );
        }
      }

      // Pushes the stored flag onto the new handle, so a value set before the handle existed is
      // not lost.
      nSetForcePersistentSessions( contextPointer, persistentSessions );

    } catch ( CustodianException ce ) {
      throw ce;
    } catch ( Exception e ) {
      throw new CustodianException( "Unhandled exception: " + e.getMessage(),
          CustodianError.GENERAL_DRM_ERROR, e );
    }

  }

  /**
   * Takes no lock; it only checks contextOpen before signalling playback start to the native
   * context.
   */
  public void start() {
    ensureOpen();
    nSignalStartPlayback( contextPointer );
  }

  /**
   * Does nothing when not open. The executor is drained before nRelease so that no async task
   * still uses the handle when the native context is released.
   */
  public void close() {
    contextLock.readLock().lock();
    try {

      if ( !contextOpen ) {
        return;
      }

      try {

        shutdownExecutorService();

        nRelease( contextPointer );
        // Zeroing the handle makes the next openContext create a new one, and makes
        // getCustodianContextPointer throw until then.
        contextPointer = 0;

        nativeHandoffSet = false;

        if ( DRMCapabilities.hasNativeCapability( capabilities ) ) {

          // quitSafely, available from API 18, lets messages that are already due run before the
          // looper stops, while quit drops every pending message.
          if ( SystemInfo.sdkInt >= 18 ) {
            quitSafelyV18( handlerThread );
          } else {
            handlerThread.quit();
          }

          nativeMediaDrmSessionDelegate.release();
          nativeMediaDrmSessionDelegate = null;

        }

        contextOpen = false;

      } catch ( CustodianException ce ) {
        throw ce;
      } catch ( Exception e ) {
        throw new CustodianException( "Unhandled exception: " + e.getMessage(),
            CustodianError.GENERAL_DRM_ERROR, e );
      }
    } finally {
      contextLock.readLock().unlock();
    }

  }

  /**
   * Does not touch the native context, so close must come before it. Afterwards open, the async
   * operations and addEntitlementHandoffDelegate fail until setCustodianComponent is called again.
   */
  public void destroy() {
    contextLock.readLock().lock();
    try {
      // clear everything
      nativeHandoffSet = false;
      nativeEntitlementHandoffDelegate = null;
      nativeNotificationDelegate = null;
      this.custodianComponent = null;
    } finally {
      contextLock.readLock().unlock();
    }
  }

  /**
   * Called by close only when SystemInfo.sdkInt is 18 or higher, where HandlerThread.quitSafely
   * exists.
   */
  private void quitSafelyV18( HandlerThread handlerThread2 ) {
    handlerThread.quitSafely();
  }

  /**
   * Set log callback. If not null, a LogDispatcher instance will be created and shared to all the other
   * contexts.
   */
  public static void setLogCallback( LogCallback logCallback ) {

    try {

      // A null callback detaches the native callback before the dispatcher is stopped; when no
      // dispatcher exists the call does nothing.
      if ( logCallback == null ) {
        if ( logDispatcher != null ) {
          nSetLogCallback( null );
          logDispatcher.stop();
          logDispatcher = null;
        }
      } else {
        // Only the first non-null callback creates a dispatcher and registers it with the native
        // layer and LogConfig. Later ones just swap the callback inside the existing dispatcher.
        if ( logDispatcher == null ) {
          logDispatcher = new LogDispatcher( logCallback );
          nSetLogCallback( new NativeLogCallback( logDispatcher ) );
          LogConfig.setLogger( logDispatcher );
        } else {
          logDispatcher.setCallback( logCallback );
        }
      }

    } catch ( CustodianException ce ) {
      throw ce;
    } catch ( Exception e ) {
      throw new CustodianException( "Unhandled exception: " + e.getMessage(),
          CustodianError.GENERAL_DRM_ERROR,
          e );
    }

  }

  /**
   * Sets the level in both the Java LogConfig and the native layer by ordinal, so it needs the
   * native library to be loaded.
   */
  public static void setLogLevel( LogLevel logLevel ) {
    try {
      LogConfig.setLevel( logLevel );
      nSetLogLevel( logLevel.ordinal() );
    } catch ( CustodianException ce ) {
      throw ce;
    } catch ( Exception e ) {
      throw new CustodianException( "Unhandled exception: " + e.getMessage(),
          CustodianError.GENERAL_DRM_ERROR, e );

    }

  }

  /**
   * Stops the Java dispatcher and then releases the process-wide native state set up by
   * initializeCustodian.
   */
  public static void releaseCustodian() {
    if ( logDispatcher != null ) {
      logDispatcher.stop();
      logDispatcher = null;
    }
    nReleaseCustodian();
  }

  /**
   * Must run once before any context is constructed. It validates inputs, loads the libraries,
   * fills SystemInfo, checks capabilities and calls nInitialize, and device identifier settings
   * are saved only if nInitialize reports SUCCESS.
   */
  public static void initializeCustodian( Initialization init ) throws CustodianException {

    try {

      Context context = init.getContext();
      Map<PKIType,byte[]> pki = init.getPkiData();

      // set log level before doing anything!
      LogConfig.setLevel( init.getDefaultLogLevel() );

      // The first four bytes must be 'I','N','S','I'. An array shorter than four bytes throws an
      // index exception, which the outer handler turns into GENERAL_DRM_ERROR rather than
      // DATA_PARSING_ERROR.
      byte[] runtimeActivationData = init.getRuntimeActivationData();

      // check header in runtime activation data
      if ( ( runtimeActivationData[0] != 'I' ) || ( runtimeActivationData[1] != 'N' )
          || ( runtimeActivationData[2] != 'S' )
          || ( runtimeActivationData[3] != 'I' ) ) {
        throw new CustodianException( "Provided runtime activation data is not valid",
            CustodianError.DATA_PARSING_ERROR );
      }

      // check the known DRM technologies
      for ( DRMTechnology drm : init.getEnabledDRMTechnologies() ) {
        if ( drm == DRMTechnology.PLAYREADY_NATIVE ) {
          throw new CustodianException( "PlayReady native/on-device DRM is not supported: " + drm,
              CustodianError.NOT_IMPLEMENTED );
        } else {
          if ( !PkiValidator.hasRequiredPki( drm, init.getPkiData() ) ) {
            new StringBuilder( "Insufficient PKI information specified for " ).append( drm );
            throw new CustodianException( "Insufficient PKI information specified for " + drm,
                CustodianError.INVALID_ARGUMENT );
          }
        }
      }

      // verify the PKI
      PkiValidator.validatePkiAgainstDrms( init.getEnabledDRMTechnologies(), init.getPkiData() );

      // load native libs
      loadLibrary( init.getContext() );

      // set log levels
      setLogLevel( init.getDefaultLogLevel() );

      // set log callback if provided
      if ( init.getLogCallback() != null ) {
        setLogCallback( init.getLogCallback() );
      }

      // gather system memory information
      MemoryInfo mi = new MemoryInfo();
      ActivityManager activityManager = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
      activityManager.getMemoryInfo( mi );
      NativeVersionInfo nativeVersionInfo = new NativeVersionInfo();
      nGetVersionInfo( nativeVersionInfo );

      // initialize SystemInfo
      SystemInfo.init( mi, nativeVersionInfo );

      // check capabilities
      DRMCapabilities.requireCapabilities( init.getEnabledDRMTechnologies(),
          new EnabledTechnologyChecker( init ) );

      // If the loader cannot report a native library directory, the "/system/lib/" default is
      // passed on instead.
      String dataDir = nativeLibraryLoader.getDataDirectory( context );
      String nativeDir = "/system/lib/";
      try {
        nativeDir = nativeLibraryLoader.getNativeLibraryDirectory( context );
      } catch ( Exception e ) {
        // keep the default directory
      }

      // Get the device identifier
      DeviceIdentifier.Settings settings = DeviceIdentifier.loadSettings( context, dataDir );
      String ids = DeviceIdentifier.selectIdentifier( settings );

      int[] pkiTypes = null;
      byte[][] pkiData = null;
      // An empty PKI map sends null arrays to native. Otherwise the two arrays run in parallel: a
      // two-entry map gives pkiTypes [ordinal of the first key, ordinal of the second key] and
      // pkiData [value of the first, value of the second], in the map's iteration order.
      if ( !pki.isEmpty() ) {

        Object[] pkiLogArgs = { pki.size() };

        pkiTypes = new int[pki.size()];
        pkiData = new byte[pki.size()][];

        int i = 0;
        Iterator<Map.Entry<PKIType,byte[]>> itor = pki.entrySet().iterator();
        while ( itor.hasNext() ) {
          Map.Entry<PKIType,byte[]> entry = itor.next();
          pkiTypes[i] = entry.getKey().ordinal();
          pkiData[i] = entry.getValue();
          ++i;
        }

      }

      CustodianError error;

      Object[] techLogArgs = { init.getEnabledDRMTechnologies().size(),
          init.getEnabledDRMTechnologies() };

      // Technology ordinals keep the order of the enabled list.
      int[] drmTechs = new int[init.getEnabledDRMTechnologies().size()];

      for ( int index = 0; index < drmTechs.length; ++index ) {
        drmTechs[index] = init.getEnabledDRMTechnologies().get( index ).ordinal();
      }

      int errCode = nInitialize( dataDir, nativeDir, ids, drmTechs, runtimeActivationData,
          pkiTypes, pkiData,
          context.getPackageName(),
          init.isEnableWidevinePrivacyMode(),
          init.getWidevineServiceCertificate(),
          new NativeDeviceIntegrityCheckDelegate( context ), instanceId.toString() );
      // The native int status is mapped to a CustodianError; anything other than SUCCESS aborts
      // with that error.
      error = SystemInfo.errorFromCode( errCode );

      if ( error != CustodianError.SUCCESS ) {
        throw new CustodianException( "Error while initializing Custodian: " + error, error );
      } else {
        DeviceIdentifier.saveSettings( context, settings );
      }

    } catch ( CustodianException ce ) {
      throw ce;
    } catch ( Exception e ) {
      throw new CustodianException( "Unhandled exception: " + e.getMessage(),
          CustodianError.GENERAL_DRM_ERROR, e );
    }

  }

  /**
   * Blocking call that must not run on the main thread. It takes no lock; deleteRightsAsync runs
   * it on the executor thread.
   */
  public void deleteRights() {
    Checks.checkNotOnMainThread();
    ensureEntitlementDelegate();
    ensureOpen();
    try {
      int errCode = nDeleteRights( contextPointer );
      CustodianError error = SystemInfo.errorFromCode( errCode );
      if ( error != CustodianError.SUCCESS ) {
        throw new CustodianException( "Error while deleting rights: " + error, error );
      }
    } catch ( CustodianException ce ) {
      throw ce;
    } catch ( Exception e ) {
      throw new CustodianException( "Unhandled exception: " + e.getMessage(),
          CustodianError.GENERAL_DRM_ERROR, e );
    }
  }

  private void ensureOpen() {
    if ( !contextOpen ) {
      throw new CustodianException( "Not open, can not perform operation",
          CustodianError.INVALID_STATE );
    }
  }

  /**
   * A null native result yields an empty ContentInfo. _rightsStatus is used as an index into
   * RightsStatus.values(), so an out-of-range value throws and is wrapped as GENERAL_DRM_ERROR.
   */
  public ContentInfo getContentInfo() {
    ensureOpen();
    try {
      NativeContentInfo nci = nGetContentInfo( contextPointer );
      ContentInfo info = new ContentInfo();
      if ( nci != null ) {
        info.mLicenseAcquisitionURL = nci._licenseAcquisitionURL;
        info.mRightsStatus = RightsStatus.values()[nci._rightsStatus];
        // Native times are seconds, and a value of 0 or less leaves the date null. The L suffix
        // makes the product long, e.g. 2000000000 seconds becomes 2000000000000 ms without
        // overflowing int.
        if ( nci._rightsStartTime > 0 ) {
          info.mRightsStartTime = new Date( nci._rightsStartTime * 1000L );
        }
        if ( nci._rightsEndTime > 0 ) {
          info.mRightsEndTime = new Date( nci._rightsEndTime * 1000L );
        }
        info.mExpirationInterval = nci._expirationInterval;
        info.mRightsExpireAfterFirstUse = nci._rightsExpireAfterFirstUse;
      }
      return info;
    } catch ( CustodianException ce ) {
      throw ce;
    } catch ( Exception e ) {
      throw new CustodianException( "Unhandled exception: " + e.getMessage(),
          CustodianError.GENERAL_DRM_ERROR, e );
    }
  }

  /**
   * The state check tests the handoff delegate, which setCustodianComponent creates and destroy
   * clears in step with nativeNotificationDelegate.
   */
  public void setNotificationDelegate( NotificationDelegate delegate ) {
    try {
      Checks.checkState( nativeEntitlementHandoffDelegate != null );
      nativeNotificationDelegate.setNotificationDelegate( delegate );
      this.notificationDelegate = delegate;

    } catch ( CustodianException ce ) {
      throw ce;
    } catch ( Exception e ) {
      throw new CustodianException( "Unhandled exception: " + e.getMessage(),
          CustodianError.GENERAL_DRM_ERROR, e );
    }
  }

  /**
   * Needs an existing handle (open, configureView or setView). It returns whatever pointer the
   * native layer derives from contextPointer.
   */
  public long getCustodianContextPointer() {
    if ( contextPointer == 0 ) {
      throw new CustodianException( "No context to use", CustodianError.INVALID_STATE );
    }
    long pointer = nGetCustodianContextPointer( contextPointer );
    Object[] logArgs = { pointer, pointer };
    return pointer;
  }

  private static native int nReleaseCustodian();

  private native static int nInitialize( String dataDir, String nativeLibPath,
      String components,
      int[] technology, byte[] rad, int[] pkiTypes, byte[][] pkiData, String packageName,
      boolean enablePrivacyMode,
      byte[] widevineServiceCertificate,
      NativeDeviceIntegrityCheckDelegate deviceIntegrityCheckDelegate,
      String instanceUUID );

  private static native void nSetLogCallback( NativeLogCallback logCallback );

  private static native void nSetLogLevel( int ordinal );

  private native void nStopAsyncTasks( long contextPointer );

  private native void nSetForcePersistentSessions( long contextPointer, boolean persistentSessions );

  /**
   * Returns 0 on failure, which openContext turns into a GENERAL_DRM_ERROR exception.
   */
  private native long nOpenContext( int targetSdk, int sdkInt, String nativeLibraryDir, int[] capabilities );

  private native void nConfigureView( long contextPointer, SurfaceView view );

  private native void nRelease( long contextPointer );

  /**
   * Status codes from this and nAcquireRights go through SystemInfo.errorFromCode.
   */
  private native int nDeleteRights( long contextPointer );

  private native void nSetDRMTechnologies( long contextPointer, int[] capabilities );

  private native int nAcquireRights( long contextPointer );

  private native void nSetEntitlementOptions( long contextPointer, EntitlementOptions options );

  private native NativeCustodianKey[] nRetrieveCustodianKeys( long contextPointer );

  private native void nSetMediaDRMSessionDelegate( long contextPointer,
      NativeMediaDRMSessionDelegate delegate );

  private native void nSetNotificationDelegate( long contextPointer,
      NativeNotificationDelegate delegate );

  private native NativeContentInfo nGetContentInfo( long contextPointer );

  private native int nGetDeviceStatus( long contextPointer, NativeDeviceResult result );

  private static native String nGetUniqueDeviceID();

  private static native String nGetGoogleSafetyNetApiKey();

  private native VO_OSMP_RETURN_CODE nSetView( long contextPointer, CustodianPlayerImpl player,
      View view );

  private static native boolean nIsDRMTechnologyEnabled( int techOrdinal );

  private native static void nSignalStartPlayback( long contextPointer );

  private static native void nGetVersionInfo( NativeVersionInfo nativeVersionInfo );

  private native long nGetCustodianContextPointer( long contextPointer );

  /**
   * Returns the expiration date of the current RAD if specified.
   */
  protected static native long nGetRadExpirationDate();

  /**
   * Provides the possibility to inject an entitlement handoff delegate into the context
   * 
   * @param customEntitlementHandoffDelegate
   */
  protected native void nSetEntitlementHandoffDelegate( long contextPointer,
      NativeEntitlementHandoffDelegate customEntitlementHandoffDelegate );


  /**
   * Forwards SurfaceHolder events to native code. The handle is copied once at construction, so
   * the callback keeps that value even after the context is closed or reopened.
   */
  public static class NativeSurfaceCallback implements Callback {

    private long contextPointer = 0;

    public NativeSurfaceCallback( long contextPointer ) {
      this.contextPointer = contextPointer;
    }

    @Override
    public void surfaceCreated( SurfaceHolder holder ) {
      surfaceCreated( contextPointer, holder );
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
      surfaceChanged( contextPointer, holder, format, width, height );
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
      surfaceDestroyed( contextPointer, holder );
    }

    public native void surfaceChanged( long contextPointer, SurfaceHolder holder, int format,
        int width,
        int height );

    public native void surfaceCreated( long contextPointer, SurfaceHolder holder );

    public native void surfaceDestroyed( long contextPointer, SurfaceHolder holder );

  }

  /**
   * Accepts a capability only if its technology is in the enabled list (this test is skipped when
   * init is null). A software, non-native capability is further accepted only when the native
   * layer reports that technology enabled. Example: WIDEVINE enabled but absent from the native
   * layer is rejected for software and accepted for native.
   */
  public static final class EnabledTechnologyChecker implements CapabilityFilter {

    private Initialization init;

    public EnabledTechnologyChecker( Initialization init ) {
      this.init = init;
    }

    @Override
    public final boolean accept( DRMCapabilities drmCapabilities ) {

      if ( init != null ) {
        if ( !init.getEnabledDRMTechnologies().contains( drmCapabilities.technology ) ) {
          Object[] logArgs = { drmCapabilities.technology, init.getEnabledDRMTechnologies() };
          return false;
        }
      }

      if ( !drmCapabilities.usingNative ) {
        // check if software is found in native layer
        boolean swSupportedInNativeLayer = nIsDRMTechnologyEnabled( drmCapabilities.technology.ordinal() );
        new StringBuilder( "Native layer supports " ).append( drmCapabilities.technology )
            .append( " in software: " ).append( swSupportedInNativeLayer ? "Yes" : "No" );
        return swSupportedInNativeLayer;
      }

      return true;
    }

  }

  @Override
  public void onDrmSessionManagerError( Exception e ) {
    new StringBuilder( "Error received in MediaDRM session: " ).append( e.getMessage() );
  }

  /**
   * The field is copied to a local so a concurrent setNotificationDelegate cannot change it
   * between the null check and the call. Each key load is reported as a successful acquire-rights
   * finish, and delegate exceptions go no further.
   */
  @Override
  public void onDrmKeysLoaded() {
    NotificationDelegate delegate = notificationDelegate;
    if ( delegate == null ) {
      // no notification delegate, nothing to do
      return;
    }
    try {
      delegate.finishedAcquireRightsOperation( custodianComponent, CustodianError.SUCCESS );
      return;
    } catch ( Exception e ) {
      new StringBuilder( "Error occurred while dispatching notification: " ).append( e.getMessage() );
    }
  }

  public final Future<UpdateRevocationDataAsyncResult> updateRevocationData(
      final DRMTechnology technology,
      final UpdateRevocationDataAsyncCallback callback ) {
    return null;
  }

  /**
   * Joins the capability names into one "DRM_TYPE" value, renaming three of them. Example:
   * PLAYREADY and HLS_AES_128_CBC give "PLAYREADY_SW,AES_128", and no capabilities give an empty
   * string. The count test keeps a trailing comma off the last name.
   */
  public HashMap setupDRMTypes() {
    HashMap<String,String> result = new HashMap<>();
    StringBuilder value = new StringBuilder();
    int len = capabilities.size();
    int count = 0;
    for ( DRMTechnology tech : capabilities.keySet() ) {
      String drmName = "";
      switch( tech ) {
        case PLAYREADY:
          drmName = "PLAYREADY_SW";
          break;
        case WIDEVINE:
          drmName = "WIDEVINE_SW";
          break;
        case HLS_AES_128_CBC:
          drmName = "AES_128";
          break;
        default:
          drmName = tech.name();
      }
      value.append( drmName );
      if ( (count + 1 ) < len )
        value.append( "," );
      count++;
    }

    result.put( "DRM_TYPE", value.toString() );
    return result;
  }

  /**
   * Stops work but keeps the native context, so close is still needed to release it. Does nothing
   * when not open.
   */
  public void shutdown() {
    if ( contextOpen ) {
      // always shutdown the task executor service
      shutdownExecutorService();
      // shut the entitlement delegate
      nativeEntitlementHandoffDelegate.shutdown();
      // shut native layer
      nStopAsyncTasks( contextPointer );
    }
  }

  /**
   * executorService is set to null only after it has terminated. pendingOperations is reset even
   * when no executor exists. An interrupted wait ends quietly and leaves both fields as they were.
   */
  private void shutdownExecutorService() {
    try {
      if ( executorService != null ) {
        Object[] logArgs = { pendingOperations.get(), executorService.isShutdown() };
        long begin = System.currentTimeMillis();
        // From here the executor rejects new tasks, so async calls made before it is set to null
        // fail with INVALID_STATE.
        executorService.shutdown();
        new StringBuilder( "Executor service shutdown, will await termination: " ).append( executorService.isShutdown() );
        // Waits 10 seconds for queued tasks. On timeout the native async tasks are stopped and the
        // wait continues until the executor has terminated, so no task still runs when the native
        // context is released.
        boolean success = executorService.awaitTermination( 10, TimeUnit.SECONDS );
        if ( !success ) {
          // The handle is still valid here because close calls this method before nRelease.
          nStopAsyncTasks( contextPointer );
          while ( !executorService.awaitTermination( 10, TimeUnit.SECONDS ) ) {
            // keep waiting for the running task to return
          }
        }
        new StringBuilder( "Executor service status: " ).append( success ? "terminated" : "timeout" );
        executorService = null;
      }
      // finally always reset pending operations as we are shutting down
      pendingOperations.set( 0 );
    } catch ( InterruptedException ie ) {
      // do not propagate or we can't proceed with shutdown
    }
  }

  /**
   * State checks run under the read lock, and the work runs on the executor thread, which
   * satisfies deleteRights' off-main-thread check. A CustodianException from deleteRights,
   * including INVALID_STATE if the context was closed meanwhile, becomes the result's error. Other
   * throwables fail the Future, and then no callback is posted.
   */
  public Future<DeleteRightsAsyncResult> deleteRightsAsync( final DeleteRightsAsyncCallback callback ) {

    contextLock.readLock().lock();
    try {

      ensureOpen();
      ensureEntitlementDelegate();

      try {

        return submit( new Callable<DeleteRightsAsyncResult>() {

          @Override
          public final DeleteRightsAsyncResult call() throws Exception {

            final DeleteRightsAsyncResult result = new DeleteRightsAsyncResult();
            result.mCustodianError = CustodianError.GENERAL_DRM_ERROR;
            result.mCustodianComponent = custodianComponent;

            CustodianError error = CustodianError.SUCCESS;
            try {
              deleteRights();
            } catch ( CustodianException ce ) {
              new StringBuilder( "Error occurred during rights deletion: " ).append( ce.getMessage() );
              error = ce.getCustodianError();
            }

            result.mCustodianError = error;

            // The callback is optional; without it the result is available only through the
            // returned Future.
            if ( callback != null ) {

              // notify back the caller on main thread
              mainHandler.post( new Runnable() {
                @Override
                public final void run() {
                  try {
                    // Throwables from user code are swallowed so they cannot stop the main looper.
                    callback.deleteRightsCompleted( result );
                  } catch ( Throwable t ) {
                    new StringBuilder( "Error occurred during rights deletion callback: " ).append( t.getMessage() );
                  }
                }
              } );


            }

            return result;
          }
        } );

      } catch ( RejectedExecutionException iee ) {
        throw new CustodianException( "Could not schedule async task",
            CustodianError.INVALID_STATE );
      }
    } finally {
      contextLock.readLock().unlock();
    }

  }

  /**
   * The counter goes up before scheduling. The wrapper decrements it in finally, so a task that
   * throws still counts as finished.
   */
  protected <T> Future<T> submit( final Callable<T> task ) {
    ExecutorService executor = getExecutorService( true );
    pendingOperations.incrementAndGet();
    return executor.submit( new Callable<T>() {
      @Override
      public final T call() throws Exception {
        try {
          return task.call();
        } finally {
          pendingOperations.decrementAndGet();
        }
      }
    } );
  }

  /**
   * A pool of one thread runs async operations one at a time in submission order. With create
   * false it returns the current executor, which may be null.
   */
  protected ThreadPoolExecutor getExecutorService( boolean create ) {

    if ( create ) {
      if ( executorService == null ) {
        executorService = (ThreadPoolExecutor) Executors.newFixedThreadPool( 1 );
      }
    }

    return executorService;
  }

  /**
   * Same flow as deleteRightsAsync, except that any Exception raised while scheduling, not only a
   * rejection, is reported as INVALID_STATE.
   */
  public Future<AcquireRightsAsyncResult> acquireRightsAsync( final AcquireRightsAsyncCallback callback ) {

    contextLock.readLock().lock();

    try {

      ensureOpen();
      ensureEntitlementDelegate();

      try {

        return submit( new Callable<AcquireRightsAsyncResult>() {

          @Override
          public final AcquireRightsAsyncResult call() throws Exception {

            final AcquireRightsAsyncResult result = new AcquireRightsAsyncResult();
            result.mCustodianError = CustodianError.GENERAL_DRM_ERROR;
            result.mCustodianComponent = custodianComponent;

            CustodianError error = CustodianError.SUCCESS;
            try {
              acquireRights();
            } catch ( CustodianException ce ) {
              new StringBuilder( "Error occurred during license acquisition: " ).append( ce.getMessage() );
              error = ce.getCustodianError();
            }

            result.mCustodianError = error;

            if ( callback != null ) {

              // notify back the caller on main thread
              mainHandler.post( new Runnable() {
                @Override
                public final void run() {
                  try {
                    callback.acquireRightsCompleted( result );
                  } catch ( Throwable t ) {
                    new StringBuilder( "Error occurred during rights acquisition callback: " )
                        .append( t.getMessage() );
                  }
                }
              } );

            }

            return result;

          }

        } );

      } catch ( Exception e ) {
        throw new CustodianException( "Could not schedule async task",
            CustodianError.INVALID_STATE );
      }
    } finally {
      contextLock.readLock().unlock();
    }

  }

  /**
   * Shared guard for open and both rights paths: the handoff delegate is required before either
   * can proceed.
   */
  private void ensureEntitlementDelegate() {
    if ( nativeEntitlementHandoffDelegate == null ) {
      throw new CustodianException( "No entitlement handoff delegate set, can not proceed",
          CustodianError.INVALID_STATE );
    }
  }

  /**
   * Options are sent again before each acquisition, so changes made after open are in force for
   * this request.
   */
  private void acquireRights() {

    Checks.checkNotOnMainThread();
    ensureEntitlementDelegate();
    ensureOpen();

    try {
      // set entitlement options in case they changed
      if ( entitlementOptions != null ) {
        nSetEntitlementOptions( contextPointer, entitlementOptions );
      }

      int errCode = nAcquireRights( contextPointer );
      CustodianError error = SystemInfo.errorFromCode( errCode );
      if ( error != CustodianError.SUCCESS ) {
        throw new CustodianException( "Error while acquiring rights", error );
      }
    } catch ( CustodianException ce ) {
      throw ce;
    } catch ( Exception e ) {
      throw new CustodianException( "Unhandled exception: " + e.getMessage(),
          CustodianError.GENERAL_DRM_ERROR, e );
    }

  }

  private int getDeviceStatus( long pointer ) {
    NativeDeviceResult result = new NativeDeviceResult();
    int errCode = nGetDeviceStatus( contextPointer, result );
    CustodianError error = SystemInfo.errorFromCode( errCode );
    return 0;
  }

  /**
   * A static native call that needs the loaded library but no open context.
   */
  public String getUniqueDeviceID()
  {
    return nGetUniqueDeviceID();
  }

  /**
   * Copies the six local check flags from Dasland. Attestation runs only when the native layer
   * returns a key. Levels other than SECURE and INSECURE leave the SafetyNet status at its
   * default. Any Throwable becomes GENERAL_DRM_ERROR without the cause attached.
   */
  public static DeviceIntegrityCheckResult performDeviceIntegrityCheckInternal( Context context ) {
    DeviceIntegrityCheckResult result = new DeviceIntegrityCheckResult();
    try {
      Dasland dasland = new Dasland( context );
      DeviceSecurityFlags flags = dasland.getDeviceSecurity();
      result.mPropertyCheckFailed = flags.propertyCheckFailed;
      result.mFileSystemCheckFailed = flags.fileSystemCheckFailed;
      result.mExecutableCheckFailed = flags.executableCheckFailed;
      result.mDirectoryPermissionCheckFailed = flags.directoryPermissionCheckFailed;
      result.mPackagesAndApksCheckFailed = flags.packagesAndApksCheckFailed;
      result.mMemoryCheckFailed = flags.memoryCheckFailed;

      // attestation
      String key = nGetGoogleSafetyNetApiKey();
      if ( key != null ) {
        // perform attestation
        DeviceSecurityFlags.AttestationLevel attestationResult = dasland.attest( key );
        if ( attestationResult == DeviceSecurityFlags.AttestationLevel.SECURE ) {
          result.mSafetyNetCheckStatus = SafetyNetCheckResult.SECURE;
        } else if ( attestationResult == DeviceSecurityFlags.AttestationLevel.INSECURE ) {
          result.mSafetyNetCheckStatus = SafetyNetCheckResult.INSECURE;
        }
      }

    } catch ( Throwable e ) {
      throw new CustodianException( "Unexpected error: " + e.getMessage(),
          CustodianError.GENERAL_DRM_ERROR );
    }
    return result;
  }

  /**
   * A null view is ignored. Otherwise a handle is created if needed, without setting contextOpen,
   * so open can still follow and will reuse it. CustodianException from openContext propagates
   * unchanged.
   */
  public void configureView( SurfaceView view ) {
    if ( view != null ) {
      contextLock.readLock().lock();
      try {
        openContext();
        try {
          nConfigureView( contextPointer, view );
        } catch ( NoSuchMethodError nsme ) {
          // the loaded native library may not provide this method; ignore
        } catch ( Exception e ) {
          throw new CustodianException( "Unhandled exception: " + e.getMessage(),
              CustodianError.GENERAL_DRM_ERROR,
              e );
        }
      } finally {
        contextLock.readLock().unlock();
      }
    }
  }

  /**
   * Like configureView, this may create the handle before open. The native return code is passed
   * back unchanged.
   */
  public VO_OSMP_RETURN_CODE setView( CustodianPlayerImpl player, View view ) {

    contextLock.readLock().lock();

    try {

      openContext();

      // ok
      return nSetView( contextPointer, player, view );

    } catch ( CustodianException ce ) {
      throw ce;
    } catch ( Exception e ) {
      throw new CustodianException( "Unhandled exception: " + e.getMessage(),
          CustodianError.GENERAL_DRM_ERROR,
          e );
    } finally {
      contextLock.readLock().unlock();
    }

  }

  public boolean hasPendingAsyncOperation() {
    return pendingOperations.get() != 0;
  }

  /**
   * Below API 23 the shared C++ runtime is loaded first. Only an Exception from the primary load
   * switches to the single fallback library; Error subclasses propagate.
   */
  protected final static void loadLibrary( Context context ) {

    try {

      if ( android.os.Build.VERSION.SDK_INT < 23 ) {
        nativeLibraryLoader.loadLibraries( context, false, "libc++_shared.so" );
      }

      nativeLibraryLoader.loadLibraries( context, true, "libcustodian-player-android-metafortress.so",
          "libcustodian-player-android-debug.so" );

    } catch ( Exception e ) {
      nativeLibraryLoader.loadLibraries( context, false, "libcustodian-player-android.so" );
    }
  }


}
