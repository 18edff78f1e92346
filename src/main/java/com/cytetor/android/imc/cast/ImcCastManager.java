package com.cytetor.android.imc.cast;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.cytetor.android.imc.IMCConf;
import com.cytetor.android.imc.ImcManager;
import com.ericsson.MediaFirstUC.core.R;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImcCastManager implements CastStateListener {
    private final static String TAG = "ImcCastManager";

    private static ImcCastManager instance = null;

    private ArrayList<ImcCastDevice> mCastDeviceList;

    // the Cast context
    private CastContext mCastContext;

    private MediaRouter mMediaRouter;
    private MediaRouteSelector mRouteSelector;
    private Context mContext;   // the application context
    private ImcManager mgr;     // the main handle to the central Cast Manager for Android (ImcManager)

    private static final String namespace = "urn:x-cast:com.mediakind.cast.media";          // Cast Socket namespace used to communicate with the UMC iReceiver

    // Event listeners
    private ImcCastManagerCbListener castCbListener;                // Used to send Cast CB Events to the Application (see ImcCastManagerCbListener.java)
    private ImcCastManagerListener castListener;                     // Used to send Cast Events to ImcManager (Not to the application, only used internally)

    private UMCCastSenderChannel mUMCCastSenderChannel;       // the UMC Message bus as implemented in this module

    // properties forwarded to the receiver with the init command
    private final Map<String, Object> allProperties = new HashMap<String, Object>();

    /** Should the player display subtitles? */
    private boolean ccEnabled = false;

    private enum CastingState { STARTING, STARTED, STARTFAILED, ENDING, ENDED, SUSPENDED, RESUMING, RESUMED, RESUMEFAILED};
    private CastingState mCastState = CastingState.ENDED;
    private CastSession mCastSession;

    private boolean playStarted = false;        // will be set to true if receive onStateChanged message

    private int videoDuration;
    private int videoPosition;

    private String[] audioTracks;
    private String currentAudioTrack;
    private Integer[] bandwidthList;
    private String[] subtitleTracks;
    private String currentSubtitle;
    private boolean timeshiftEnabled;

    // Handler thread used to deliver device list updates to the application
    private final HandlerThread castHandlerThread = new HandlerThread("ImcManager Handler Thread");
    private final Handler castHandler;

    private int logLevel;

    public void setProperty(String propName, int value) {
        allProperties.put(propName, value);
    }

    public void setProperty(String propName, float value) {
        allProperties.put(propName, value);
    }

    public void setProperty(String propName, boolean value) {
        allProperties.put(propName, value);
    }

    public void setLogLevel(int level) {
        this.logLevel = level;
    }

    /**
     * The handler thread starts at construction and is never stopped, as the singleton lives for
     * the process.
     */
    private ImcCastManager() {
        //Create the thread and handler and do not wait for it
        castHandlerThread.start();
        this.castHandler = new Handler(castHandlerThread.getLooper());
        mCastDeviceList = new ArrayList<>();
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized ImcCastManager getInstance() {
        if (instance == null) {
            instance = new ImcCastManager();
        }

        return instance;
    }

    private SessionManagerListener<CastSession> getSessionManagerListener() {
        return mSessionManagerListener;
    }

    private void postToCastHandler(Runnable r) {
        if (castHandler != null) {
            castHandler.post(r);
        } else {
            Log.e(TAG, "ImcCastManager Handler was null!", null);
        }
    }

    /**
     * MediaRouter callback object used to refresh the device list sent to the application whenever the list
     * of available cast routes changes.
     */
    private MediaRouter.Callback routerCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRouteAdded");
            refreshAndSendCastRoutes();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRouteChanged");
            refreshAndSendCastRoutes();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRouteRemoved");
            refreshAndSendCastRoutes();

        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            Log.d(TAG, "Route Selected. Stop discovery");
            // Discovery stops as soon as a route is chosen; startCastDiscovery must be called
            // again to resume scanning.
            stopCastDiscovery();
        }

    };

    /* Whether a specific MediaRouter.RouteInfo can cast our content. */
    private boolean canCastOnRoute(MediaRouter.RouteInfo routeInfo) {
        // The default route is the phone itself, so it is never offered as a cast target.
        return !routeInfo.isDefault()
                && routeInfo.isEnabled()
                && routeInfo.matchesSelector(mRouteSelector);
    }

    /**
     * Updates the list of currently available cast devices and notifies the application through the event listener.
     */
    private void refreshAndSendCastRoutes() {

        // With no application listener the device list is not rebuilt at all.
        if (castCbListener != null) {
            mCastDeviceList.clear();
            List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();
            for (MediaRouter.RouteInfo info : routes) {
                if (canCastOnRoute(info)) {
                    CastDevice device = CastDevice.getFromBundle(info.getExtras());
                    if (device != null) {
                        ImcCastDevice newDevice = new ImcCastDevice(device.getFriendlyName(), device.getModelName(), device.getDeviceId());
                        mCastDeviceList.add(newDevice);
                    }
                }
            }

            // A copy of the list is handed to the application, so the next refresh does not
            // change it after this post.
            final ArrayList<ImcCastDevice> deviceList = new ArrayList<>(mCastDeviceList);
            postToCastHandler(new Runnable() {
                            @Override
                            public void run() {
                                // Send the updated device list to the application listener.
                                castCbListener.onCastDeviceListRefresh(deviceList);
                            }
                        });
        }
    }

    /**
     * The SessionManagerListener and associated events.
     * These are used by the Cast Manager to internally manage the Cast session between the Application and display on a Chromecast device
     * This is needed to setup the sender and control video streaming and playing functionality
     */
    private SessionManagerListener<CastSession> mSessionManagerListener = new SessionManagerListener<CastSession>() {

        @Override
        public void onSessionStarting(CastSession castSession) {
            Log.d(TAG, "Cast Session starting, previous mCastState="+mCastState.name()+", new mCastState="+CastingState.STARTING);
            mCastState = CastingState.STARTING;
            if (castListener != null) {
                castListener.onStarting();
            }
        }

        @Override
        public void onSessionStarted(CastSession castSession, String s) {
            Log.d(TAG, "Cast Session started, previous mCastState="+mCastState.name()+", new mCastState="+ CastingState.STARTED);
            mCastState = CastingState.STARTED;
            mCastSession = castSession;
            // The channel is opened after mCastSession is set because startCustomMessageChannel
            // does nothing while the session is null.
            startCustomMessageChannel();
            if (castListener != null) {
                castListener.onStarted();
            }
        }

        @Override
        public void onSessionStartFailed(CastSession castSession, int i) {
            Log.e(TAG, "Cast Session start failed, previous mCastState="+mCastState.name()+", new mCastState="+ CastingState.STARTFAILED);
            mCastState = CastingState.STARTFAILED;
            if (castListener != null) {
                castListener.onStartFailed(i);
            }
        }

        @Override
        public void onSessionEnding(CastSession castSession) {
            Log.d(TAG, "Cast Session ending, previous mCastState="+mCastState.name()+", new mCastState="+ CastingState.ENDING);
            mCastState = CastingState.ENDING;
            if (castListener != null) {
                castListener.onSessionEnding();
            }
        }

        @Override
        public void onSessionEnded(CastSession castSession, int i) {
            Log.d(TAG, "Cast Session ended, previous mCastState="+mCastState.name()+", new mCastState="+ CastingState.ENDED);
            mCastState = CastingState.ENDED;
            // Only the session this manager holds tears down the channel, so an end event for
            // another session leaves the current channel open.
            if (mCastSession == castSession) {
                closeCustomMessageChannel();
                mCastSession = null;
            }
            if (castListener != null) {
                castListener.onSessionEnded(i);
            }
        }

        @Override
        public void onSessionSuspended(CastSession castSession, int i) {
            Log.d(TAG, "Cast Session suspended, previous mCastState="+mCastState.name()+", new mCastState="+ CastingState.SUSPENDED);
            mCastState = CastingState.SUSPENDED;
            if (castListener != null) {
                castListener.onSessionSuspended(i);
            }
        }

        @Override
        public void onSessionResuming(CastSession castSession, String s) {
            Log.d(TAG, "Cast Session resuming, previous mCastState="+mCastState.name()+", new mCastState="+ CastingState.RESUMING);
            mCastState = CastingState.RESUMING;
            if (castListener != null) {
                castListener.onSessionResuming(s);
            }
        }

        @Override
        public void onSessionResumed(CastSession castSession, boolean b) {
            Log.d(TAG, "Cast Session resumed, previous mCastState="+mCastState.name()+", new mCastState="+ CastingState.RESUMED);
            mCastState = CastingState.RESUMED;
            mCastSession = castSession;
            startCustomMessageChannel();
            if (castListener != null) {
                castListener.onSessionResumed(b);
            }
        }

        @Override
        public void onSessionResumeFailed(CastSession castSession, int i) {
            Log.e(TAG, "Cast Session resume failed, previous mCastState="+mCastState.name()+", new mCastState="+ CastingState.RESUMEFAILED);
            mCastState = CastingState.RESUMEFAILED;
            if (castListener != null) {
                castListener.onSessionResumeFailed(i);
            }
        }
    };

    /**
     * Initialize method of the Manager. It should be called only once to init and register all internal components for the UMC Sender Cast bus.
     * This should be run either from your activity onCreate or onResume. Make sure to run uninitialize to clean up cast manager.
     */
    public ImcCastManager initialize(Context context) {
        Log.i(TAG, "Initialize Cast Manager");

        mContext = context;
        // Both session and state listeners depend on this context. Without Play services' cast
        // module there is none: cast sessions are off and the app goes on.
        try {
            mCastContext = CastContext.getSharedInstance(mContext);
            if (mCastContext == null) {
                throw new IllegalStateException("Couldn't get CastContext from supplied Context");
            }

            mCastContext.getSessionManager().addSessionManagerListener(
                    getSessionManagerListener(), CastSession.class);
        } catch (RuntimeException e) {
            Log.e(TAG, "Cast sessions are not available: " + e.getMessage());
        }

        mMediaRouter = MediaRouter.getInstance(mContext);
        mRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(
                        CastMediaControlIntent.categoryForCast(mContext.getResources()
                                .getString(R.string.cast_app_id)))
                .build();

        // Returns the singleton, so chained calls work only on the shared instance.
        return instance;
    }

    /**
     * Uninitialize method of the Manager. It should be called after initialize, and should clean up cast manager.
     * This should be run either from your activity onPause or onDestroy.
     */
    public void uninitialize() {
        // Only the session listener is removed; the cast state listener and router callback stay
        // registered.
        if (mCastContext != null) {
            mCastContext.getSessionManager().removeSessionManagerListener(
                    getSessionManagerListener(), CastSession.class);
        }
    }

    /**
     * Called from ImcManager to attach this cast manager.
     */
    public void attach(ImcManager mgr) {
        this.mgr = mgr;
        this.castListener = this.mgr;
    }

    /**
     * Called from ImcManager to detach this cast manager.
     */
    public void detatch() {
        this.mgr = null;
        this.castListener = null;
    }

    /**
     * Called when the Cast state changes, this method is used to notify
     * the application about it with the help of the internal ImcCastManagerCbListener
     * @param newState the Current Chromecast session state
     */
    @Override
    public void onCastStateChanged(final int newState) {
        Log.d(TAG, "onCastStateChanged called with newState "+newState+" CB listener is "+castCbListener);
        if (castCbListener != null) {
            castCbListener.onCastConnectionStateChanged(newState);
        }
    }

    /**
     * Method used to set the ImcManager
     * @param mgr
     */
    public synchronized void setImcManager(ImcManager mgr) {
        if (mgr == null) {
            Log.e(TAG, "Failed to set manager, the mgr is null");
        } else {
            this.mgr = mgr;
        }
    }

    public void setCastListener(ImcCastManagerListener castListener) {
        if (castListener == null) {
            Log.e(TAG, "Failed to set cast listener, the listener is null");
        } else {
            this.castListener = castListener;
        }
    }

    /**
     * Sets the internal CB (Callback) listener
     * @param listener Public Callback interface
     */
    public void setCastCbListener(ImcCastManagerCbListener listener) {
        if (listener == null) {
            Log.e(TAG, "Failed to set cast state listener, listener is null");
        } else {
            this.castCbListener = listener;
            if (mCastContext != null) {
                mCastContext.addCastStateListener(this);
            }
        }
    }

    /**
     * Start device discovery via the MediaRouter. This would trigger Cast devices present in the environment
     * and register to the onCastDeviceListRefresh listener.
     */
    public void startCastDiscovery()
    {
        if (mMediaRouter != null && mRouteSelector != null && routerCallback != null) {
            Log.d(TAG, "Starting discovery");
            // The active scan keeps running until stopCastDiscovery or a route is selected; the
            // first refresh is sent at once so the application sees known routes without waiting
            // for a callback.
            mMediaRouter.addCallback(mRouteSelector, routerCallback,
                    MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            refreshAndSendCastRoutes();
        } else {
            Log.e(TAG, "Error! Could not start discovery");
        }
    }

    /**
     * Stop the ongoing device discovery process. This can be used when the application exits the Cast Icon.
     */
    public void stopCastDiscovery()
    {
        if (mMediaRouter != null && routerCallback != null) {
            Log.d(TAG, "Stopping discovery");
            mMediaRouter.removeCallback(routerCallback);
        } else {
            Log.e(TAG, "Error! Could not stop discovery");
        }
    }

    /**
     * Select the cast route of the Chromecast device given in the parameters.
     */
    public void startCastingOnDevice(ImcCastDevice castDevice)
    {
        if (mMediaRouter != null) {
            boolean routeExists = false;
            Log.d(TAG, "Casting on device " + castDevice.getFriendlyName() );
            List<MediaRouter.RouteInfo> list = mMediaRouter.getRoutes();
            for (MediaRouter.RouteInfo route : list) {
                CastDevice device = CastDevice.getFromBundle(route.getExtras());

                if (device != null) {
                    // A device matches only when both friendly name and device id are equal; a
                    // disabled matching route is skipped and the search goes on.
                    if (device.getFriendlyName().equals(castDevice.getFriendlyName()) &&
                            device.getDeviceId().equals(castDevice.getDeviceId())) {
                        if (route.isEnabled()) {
                            Log.d(TAG, "Selecting the route for device");
                            routeExists = true;
                            route.select();
                            break;
                        }
                    }
                }
            }
            if (routeExists) {
                Log.d(TAG, "cast route selected successfully.");
            }
            else {
                Log.e(TAG, "Failed to start casting. Device not found");
            }
        }
        else {
            Log.e(TAG, "Failed to start casting");
        }
    }

    /** Stop casting to the current route. Does not disconnect from the route.*/
    public void stopCasting() {
        if (mMediaRouter != null) {
            Log.d(TAG, "Stopping casting");
            mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
    }

    /** Disconnect Cast session correctly.*/
    public void disconnectCast() {
        if (mMediaRouter != null) {
            Log.d(TAG, "Disconnecting cast");
            mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
        }
    }

    public int getCastConnectionState() {
        if (mCastContext != null) {
            return mCastContext.getCastState();
        }
        else {
            return CastState.NO_DEVICES_AVAILABLE;
        }
    }

    /** Return the current volume controlType of the Cast connection */
    public int getCastDeviceVolumeHandling() {
        if (mMediaRouter != null) {
            MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
            if (route != null) {
                return route.getVolumeHandling(); // 0 = VOLUME_HANDLING_FIXED, 1 = VOLUME_HANDLING_VARIABLE
            }
        }
        // Returned when nothing is selected, same as a fixed-volume route.
        return 0; // VOLUME_HANDLING_FIXED
    }

    /** Return the maximum volume of the Cast connection */
    public int getCastDeviceMaxVolume() {
        if (mMediaRouter != null) {
            MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
            if (route != null) {
                return route.getVolumeMax();
            }
        }
        // -1 means no route is selected or the router is not initialised.
        return -1;
    }

    /**
     * Request volume on a cast device.
     * @param level The new volume level between 0 and getCastDeviceVolumeMax.
     */
    public void requestSetCastDeviceVolume(int level) {
        boolean levelChanged = false;
        if (mMediaRouter != null) {
            MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
            if (route != null) {
                // Levels outside 0 to the route maximum are rejected and only logged.
                if (level >= 0  &&  level <= route.getVolumeMax()) {
                    Log.d(TAG, "Setting cast volume to " + level);
                    route.requestSetVolume(level);
                    levelChanged = true;
                }
            }
        }

        if (! levelChanged) {
            Log.e(TAG, "Failed to set the volume");
        }
    }

    /**
     * Request an incremental volume update.
     * @param delta The (positive or negative) amount by which the current volume level should be changed.
     */
    public void requestUpdateCastDeviceVolume(int delta) {
        boolean levelUpdated = false;
        if (mMediaRouter != null) {
            MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
            if (route != null) {
                Log.d(TAG, "updating volume by level " + delta);
                // No range check here; clamping is left to the route.
                route.requestUpdateVolume(delta);
                levelUpdated = true;
            }
        }

        if (! levelUpdated) {
            Log.e(TAG, "Failed to update the volume");
        }
    }

    /**
     * @return The current volume of a Cast device on the range 0 to getCastDeviceVolumeMax.
     */
    public int getCastDeviceCurrentVolume() {
        if (mMediaRouter != null) {
            MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
            if (route != null) {
                return route.getVolume();
            }
        }
        return -1;
    }

    /**
     * Return the ImcCastDevice representing the currently connected device.
     */
    public ImcCastDevice getConnectedCastDevice() {
        if (mMediaRouter != null) {
            MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
            // check the isDefault flag to avoid using the current (local) device
            if ((route != null) && !route.isDefault()) {
                CastDevice device = CastDevice.getFromBundle(route.getExtras());
                if (device != null) {
                    return new ImcCastDevice(device.getFriendlyName(), device.getModelName(), device.getDeviceId());
                }
            }
        }
        return null;
    }

    /**
     * Used for initializing the UMC Sender internally. This should be called before attempting to cast a stream.
     * It is used to initialize the contents of the Message bus needed for the UMCCastSender and UMCCastReceiver to communicate.
     * @param streamProvider configuration that contains content specific information used for the secure stream and content protection
     * @param biDirectionalCommunication sent to the receiver as the force-register flag.
     */
    public void init(IMCConf streamProvider, final boolean biDirectionalCommunication) {
        // Commands can only go out on an active session, so init before STARTED or RESUMED reports
        // error 60001 instead. mgr must be attached, otherwise this path fails on null.
        if (!isReady()) {
            if (mgr.getListener() != null) {
                mgr.getListener().onError(60001, "Cannot init Cast manager, device is not ready!");
            }
        } else {
            Command cmd = new Command();
            Command.CommandData cmdData = new Command.CommandData();
            Object obj = allProperties.get("IMC_PROPERTY_ANALYTICS");

            if (obj != null) {
                // The casts assume each property was stored with the matching setProperty
                // overload; a wrong type throws ClassCastException.
                cmdData.setAnalyticsEnabled((boolean)obj);
            }

            cmdData.setAppToken(streamProvider.getAppToken());

            obj = allProperties.get("IMC_PROPERTY_BOOKMARK");

            if (obj != null) {
                cmdData.setBookmarkEnabled((boolean)obj);
            }

            cmdData.setCdnProfile(streamProvider.getCdnProfile());
            cmdData.setCdnUrl(streamProvider.getCdnUrl());
            cmdData.setEncSeed(streamProvider.getEncSeed());
            cmdData.setForceRegister(biDirectionalCommunication);
            // The current ccEnabled value is sent even if setCC was called before playback
            // started.
            cmdData.setCCenabled(this.ccEnabled);

            obj = allProperties.get("IMC_PROPERTY_LOCATION_INFO");

            if (obj != null) {
                cmdData.setLocationEnabled((boolean)obj);
            }

            cmdData.setLogLevel(this.logLevel);
            cmdData.setMediaUid(streamProvider.getMediaId());
            cmdData.setMinBandwidth(streamProvider.getMinBandwidth());
            cmdData.setMaxBandwidth(streamProvider.getMaxBandwidth());
            cmdData.setMode(1);
            cmdData.setOwnerUid(streamProvider.getOwnerId());
            cmdData.setPrimary(streamProvider.getPrimary());
            cmdData.setRequestUrl(streamProvider.getRegUrl());

            obj = allProperties.get("IMC_PROPERTY_START_BITRATE");

            if (obj != null) {
                cmdData.setStartBandwidth((int) obj);
            }

            cmdData.setTenantId(streamProvider.getTenantId());
            cmdData.setTranscodeFormat(streamProvider.getTranscodeFormat());
            cmdData.setUserToken(streamProvider.getUserToken());

            cmd.setCommandType("init");
            cmd.setCommandData(cmdData);
            sendCommandMessage(getCommandString(cmd));
        }
    }

    /** Command message: pause
     *  the media to be played. */
    public void pause() {
        // Playback commands are refused until the receiver reports state 1 and again after state
        // 16.
        if (isPlayStarted()) {
            Command cmd = new Command();
            cmd.setCommandType("pause");
            sendCommandMessage(getCommandString(cmd));
        } else {
            Log.e(TAG, "pause requested before IMC_STATE_PLAY_STARTED!");
        }
    }

    /** Command message: Resume */
    public void resume() {
        if (isPlayStarted()) {
            Command cmd = new Command();
            cmd.setCommandType("resume");
            sendCommandMessage(getCommandString(cmd));
        } else {
            Log.e(TAG, "resume requested before IMC_STATE_PLAY_STARTED!");
        }
    }

    /** Command message: Stop
     * the media to be played. */
    public void stop() {
        if (isPlayStarted()) {
            Command cmd = new Command();
            cmd.setCommandType("stop");
            sendCommandMessage(getCommandString(cmd));
        } else {
            Log.e(TAG, "stop requested before IMC_STATE_PLAY_STARTED!");
        }
    }

    public void setCC(boolean enable) {
        // The flag is kept even when the command is refused, so the next init carries it.
        this.ccEnabled = enable;

        if (isPlayStarted()) {
            Command cmd = new Command();
            cmd.setCommandType("enableCC");
            cmd.setCommandData(enable);
            sendCommandMessage(getCommandString(cmd));
        } else {
            Log.e(TAG, "setCC requested before IMC_STATE_PLAY_STARTED!");
        }
    }

    public void setSubtitleState(boolean enable) {
        if (isPlayStarted()) {
            Command cmd = new Command();
            cmd.setCommandType("setSubtitleState");
            cmd.setCommandData(enable);
            sendCommandMessage(getCommandString(cmd));
        } else {
            Log.e(TAG, "setSubtitleState requested before IMC_STATE_PLAY_STARTED!");
        }
    }

    /** Command message: Seek,
     */
    public void seek(int position) {
        if (isPlayStarted()) {
            Command cmd = new Command();
            cmd.setCommandType("seek");
            cmd.setCommandData(position);
            sendCommandMessage(getCommandString(cmd));
        } else {
            Log.e(TAG, "seek requested before IMC_STATE_PLAY_STARTED!");
        }
    }

    /** Command message: liveNow
     * seek to live point*/
    public void liveNow() {
        if (isPlayStarted()) {
            Command cmd = new Command();
            cmd.setCommandType("liveNow");
            sendCommandMessage(getCommandString(cmd));
        } else {
            Log.e(TAG, "liveNow requested before IMC_STATE_PLAY_STARTED!");
        }
    }

    /** Command message: Set bit rate selection
     *
     * @param bitRate : New bit rate selection
     */
    public void setMaxBandWidth(int bitRate) {
        if (isPlayStarted()) {
            Command cmd = new Command();
            cmd.setCommandType("setMaxBandWidth");
            cmd.setCommandData(bitRate);
            sendCommandMessage(getCommandString(cmd));
        } else {
            Log.e(TAG, "setMaxBandWidth requested before IMC_STATE_PLAY_STARTED!");
        }
    }

    /** Command message: Set bit rate selection
     *
     * @param bitRate : New bit rate selection
     */
    public void setMinBandWidth(int bitRate) {
        if (isPlayStarted()) {
            Command cmd = new Command();
            cmd.setCommandType("setMinBandWidth");
            cmd.setCommandData(bitRate);
            sendCommandMessage(getCommandString(cmd));
        } else {
            Log.e(TAG, "setMinBandWidth requested before IMC_STATE_PLAY_STARTED!");
        }
    }

    public void setAudio(String audio) {
        if (isPlayStarted()) {
            Command cmd = new Command();
            cmd.setCommandType("setAudio");
            cmd.setCommandData(audio);
            sendCommandMessage(getCommandString(cmd));
        } else {
            Log.e(TAG, "setAudio requested before IMC_STATE_PLAY_STARTED!");
        }
    }

    public void setSubtitle(String subtitle) {
        if (isPlayStarted()) {
            Command cmd = new Command();
            cmd.setCommandType("setSubtitle");
            cmd.setCommandData(subtitle);
            sendCommandMessage(getCommandString(cmd));
        } else {
            Log.e(TAG, "setSubtitle requested before IMC_STATE_PLAY_STARTED!");
        }
    }

    public boolean isCCEnabled() {
        if (!isPlayStarted()) {
            Log.e(TAG, "isCCEnabled requested before IMC_STATE_PLAY_STARTED!");
        }

        return ccEnabled;
    }

    public int getVideoPosition() {
        return videoPosition;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public String[] getAudioTracks() {
        if (!isPlayStarted()) {
            Log.e(TAG, "getAudioTracks requested before IMC_STATE_PLAY_STARTED!");
        }
        return audioTracks;
    }

    public String getCurrentAudio() {
        if (!isPlayStarted()) {
            Log.e(TAG, "getCurrentAudio requested before IMC_STATE_PLAY_STARTED!");
        }

        return currentAudioTrack;
    }

    public String[] getSubtitles() {
        if (!isPlayStarted()) {
            Log.e(TAG, "getSubtitles requested before IMC_STATE_PLAY_STARTED!");
        }

        return subtitleTracks;
    }

    public String getCurrentSubtitle() {
        if (!isPlayStarted()) {
            Log.e(TAG, "getCurrentSubtitle requested before IMC_STATE_PLAY_STARTED!");
        }

        return currentSubtitle;
    }

    public Integer[] getBandwidthList() {
        return bandwidthList;
    }

    public boolean isTimeshiftEnabled() {
        return timeshiftEnabled;
    }

    /**
     * Return whether the current caster session instance is enabled or not, i.e. the session has not
     * ended and has not failed to start or resume.
     */
    public boolean isEnabled()
    {
        // STARTING, ENDING, SUSPENDED and RESUMING all count as enabled.
        return (mCastState != CastingState.ENDED) && (mCastState != CastingState.STARTFAILED) && (mCastState != CastingState.RESUMEFAILED);
    }

    /**
     * Return whether the current caster session instance has been initialized or not. A Caster is ready to attach with a manager after initialize() has been called and
     * the device are paired in a cast session this can be checked by making sure the device is in casting mCastState.
     */
    public boolean isReady()
    {
        // Only a session that has fully started or resumed accepts commands.
        return (mCastState == CastingState.STARTED) || (mCastState == CastingState.RESUMED);
    }

    private boolean isPlayStarted() {
        return playStarted;
    }

    /**
     * Start the UMC Message bus used to send Command messages from the Caster instance to the receiving ImcReceiver
     * Internal use only
     */
    private synchronized void startCustomMessageChannel() {
        /* Start the message bus only if sender is not already connected */
        if (mCastSession!=null && mUMCCastSenderChannel == null) {
            mUMCCastSenderChannel = new UMCCastSenderChannel(namespace);
            try {
                mCastSession.setMessageReceivedCallbacks(
                        mUMCCastSenderChannel.getNamespace(),
                        mUMCCastSenderChannel);
                Log.d(TAG, "Message channel started");
            } catch (IOException e) {
                Log.d(TAG, "Error starting message channel", e);
                // Clearing the channel on failure makes sendCommandMessage log and drop commands
                // instead of sending on an unregistered namespace.
                mUMCCastSenderChannel = null;
            }
        }
    }

    /**
     * Tear down the UMC Message bus between the ImcCaster and the ImcReceiver
     * Internal use only
     */
    private synchronized void closeCustomMessageChannel() {
        if(mCastSession!=null ) {
            if(mUMCCastSenderChannel != null) {
                try {
                    mCastSession.removeMessageReceivedCallbacks(
                            mUMCCastSenderChannel.getNamespace());
                    Log.d(TAG, "Message channel closed");
                } catch (IOException e) {
                    Log.d(TAG, "Error closing message channel", e);
                } finally {
                    // The channel is dropped even if removal failed, so a later start registers a
                    // fresh one.
                    mUMCCastSenderChannel = null;
                }
            }
        }
    }

    /**
     * Send a message over the UMC Message bus to the receiving ImcReceiver
     * Used by the command methods such as pause, resume and stop
     * @param message: the message to send over the message to the receiving ImcReceiver
     */
    private synchronized void sendCommandMessage(String message) {
        try {
            if(mUMCCastSenderChannel != null)
            {
                Log.d(TAG, "sendCommandMessage: message length:"+message.length());
                // The channel can only be non-null while mCastSession was set when it opened; an
                // IllegalStateException from a disconnected session is caught below.
                mCastSession.sendMessage(mUMCCastSenderChannel.getNamespace(), message);
            }
            else
            {
                Log.e(TAG, "The Cast message bus is unavailable! Message not sent");
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "The Cast message bus is unavailable! Message not sent", e);
        }
    }

    /**
     * Return a Json representation of a Command object send over the UMC Message bus to the receiving ImcReceiver
     * This Json String specifies the receiver command and its associated data
     * @param cmd :  the command to send
     */
    private String getCommandString(Command cmd) {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(cmd);
    }

    /**
     * Cast message bus class that is set up to receive the UMC Messages from the UMCCastReceiver instance over the Cast messaging bus
     */
    class UMCCastSenderChannel implements Cast.MessageReceivedCallback {
        private final String mNamespace;

        /**
         * Initializes the UMC MessageReceivedCallback system that is needed to exchange custom messages
         * @param namespace : the identifier used on both the Caster and the Receiver that allows to bundle outgoing and incoming OMC messages
         */
        UMCCastSenderChannel(String namespace) {
            this.mNamespace = namespace;
        }

        /* Returns the namespace identifier used in the message bus */
        public String getNamespace() {
            return mNamespace;
        }

        /**
         * Method that is responsible for receiving messages from the UMCCastReceiver and update the UMCCastManager listener accordingly
         * This is where messages from the Cast Receiver needs to be handled
         * Communicated state changes and application communication messages are handled here
         * @param castDevice the Cast Device that that the message is being received from
         * @param namespace the current message bus namespace
         * @param jsonMessage the message that is transmitted between the Cast sender and the Cast Receiver
         */
        @Override
        public synchronized void onMessageReceived(CastDevice castDevice, String namespace,
                                                   String jsonMessage) {
            // Only dealing with a single active communication channel using a namespace
            if (namespace.equals(getNamespace())) {
                Message msg = null;
                final Gson gson = new GsonBuilder().create();
                Type msgType = new TypeToken<Message>() {}.getType();

                try {
                    msg = gson.fromJson(jsonMessage, msgType);
                    final String eventType = msg.getEventType();
                    final Message.EventData msgData = msg.getEventData();
                    int amcState = -1;

                    switch(eventType) {
                        case "onStateChanged":
                            final Integer stateCode = msgData.getStateCode();
                            Integer amcStateCode = Message.amcStateMap.get(stateCode);
                            // A state code missing from Message.amcStateMap yields null here and
                            // the unboxing throws; the catch below logs it and no listener is
                            // notified.
                            amcState = amcStateCode.intValue();

                            // 1 = play started, 16 = ended
                            if (amcState == 1) {
                                playStarted = true;
                                // These lists come only from the play-started state; any missing
                                // list makes toArray throw and the rest of the message is dropped
                                // by the catch below.
                                bandwidthList = msgData.getStateData().getBandwidthList().toArray(new Integer[0]);
                                audioTracks = msgData.getStateData().getAudioTracks().toArray(new String[0]);
                                currentAudioTrack = msgData.getStateData().getCurrentAudioTrack();
                                subtitleTracks = msgData.getStateData().getSubtitleList().toArray(new String[0]);
                                currentSubtitle = msgData.getStateData().getCurrentSubTitle();
                                timeshiftEnabled = msgData.getStateData().getTimeshiftEnabled();

                                if (mgr != null  &&  mgr.getListener() != null)
                                    mgr.getListener().onBitrateChanged(msgData.getStateData().getCurrentBandwidth());
                            } else if (amcState == 16) {
                                playStarted = false;
                                // End of playback clears every property set through setProperty,
                                // so they must be set again before the next init.
                                allProperties.clear();
                            }

                            if (mgr != null  &&  mgr.getListener() != null)
                                mgr.getListener().onStateChanged(amcState);
                            break;

                        case "onError":
                            if (mgr != null  &&  mgr.getListener() != null) {
                                mgr.getListener().onError(msgData.getCode(), msgData.getMessage());
                                // An error from the receiver is also reported as state 16, the
                                // same code used for playback end, but playStarted is not reset
                                // here.
                                mgr.getListener().onStateChanged(16);
                            }
                            break;

                        case "onBitRateChanged":
                            if (mgr != null  &&  mgr.getListener() != null)
                                mgr.getListener().onBitrateChanged(msgData.getCurrentBandwidth());
                            break;

                        case "onVideoPositionChanged":
                            // The receiver reports seconds; the getters return milliseconds, e.g.
                            // 42 becomes 42000. Values above about 2147483 seconds stop at the int
                            // maximum.
                            videoPosition = (int) (msgData.getVideoPosition() * 1000);
                            videoDuration = (int) (msgData.getVideoDuration() * 1000);
                            break;

                        case "onTimelineGap":
                            //NOT SUPPORTED
                            break;

                        case "onSubtitleTracksChanged":
                            currentSubtitle = msgData.getCurrentSubtitle();
                            break;

                        case "onProgramChanged":
                            if (mgr != null  &&  mgr.getListener() != null)
                                mgr.getListener().onInfo(4, "Program changed received from ImcCastManager", null);
                            break;

                        case "onAudioTracksChanged":
                            currentAudioTrack = msgData.getCurrentAudioTrack();
                            break;

                        case "onTextTracksAdded":
                            subtitleTracks = msgData.getSubtitleList().toArray(new String[0]);
                            break;

                        case "onInitComplete":
                            if (mgr != null  &&  mgr.getListener() != null)
                                mgr.getListener().onInitCompleted();
                            break;

                        case "onDeviceRegistered":
                            if (mgr != null  &&  mgr.getListener() != null)
                                mgr.getListener().onDeviceRegistered();
                            break;

                        case "onPlayReady":
                            if (mgr != null  &&  mgr.getListener() != null)
                                mgr.getListener().onPlayReady();
                            break;

                        default:
                            break;
                    }

                    Log.d(TAG, "onMessageReceived, message="+jsonMessage);

                } catch (Exception e) {
                    Log.e(TAG, "onMessageReceived, failed to process onMessageReceived for message="+jsonMessage+", Message (obj)="+msg+", e="+e.getMessage(), e);
                }
            }
        }
    }
}
