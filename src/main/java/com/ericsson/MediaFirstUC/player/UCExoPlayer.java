/*
 * Wraps an ExoPlayer SimpleExoPlayer as a BasePlayer backend that plays HLS or DASH streams. It
 * builds the player on a shared worker looper, gives it media sources that carry the app's HTTP
 * headers, the shared bandwidth meter and a DRM session manager, and turns player events into
 * native callbacks. Requests come in through the do-methods, which set playerInternalState before
 * they act on the player. The event handler then calls the handle and onState methods, which read
 * that state to choose which callback to post. Buffering, preload, track selection and error-code
 * mapping share fields across both paths.
 */
package com.ericsson.MediaFirstUC.player;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaRouter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ericsson.MediaFirstUC.core.Assertions;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.NativeHelper;
import com.ericsson.MediaFirstUC.core.ResourceGetter;
import com.ericsson.MediaFirstUC.net.NetworkBroadcastReceiver;
import com.ericsson.MediaFirstUC.playerLayout.IPlayerLayoutHandler;
import com.ericsson.MediaFirstUC.playerLayout.PlayerLayoutManager;
import com.ericsson.MediaFirstUC.views.AspectRatioSurfaceView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashChunkSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.ThroughputMeasurement;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.ericsson.MediaFirstUC.core.C.EUMCPlayerCbType.*;

/**
 * Package-private. workerThread and bandwidthMeter are static, so every instance in the process
 * shares one worker looper and one bandwidth estimate.
 */
class UCExoPlayer extends BasePlayer {
	
	/**
	 * Lets PlayerLayoutManager attach and detach this player's views. initLayout and deinitLayout
	 * only forward to surfaceSetup and surfaceCleanup, which do their work later on the UI thread.
	 */
	private class UCExoLayoutHandler implements IPlayerLayoutHandler {
		
		@Override
		public int getPlayerID() {
			// The ID is the ordinal of the EXOPLAYER entry, so reordering PLAYER_TYPES changes the
			// value this handler reports.
			return PlayerManager.PLAYER_TYPES.UMC_PLAYER_EXOPLAYER.ordinal();
		}
		
		@Override
		public void initLayout(RelativeLayout vfl, Surface surface) {
			surfaceSetup(vfl,  surface);
		}

		@Override
		public void deinitLayout(RelativeLayout vfl) {
			surfaceCleanup(vfl);
		}

		@Override
		public boolean shouldReuseSurface() {
			// Returns true on every call, with no check of player state.
			return true;
		}
	}

	/**
	 * Used as BITS_IN_KILOBIT * BITS_IN_KILOBIT = 1,000,000 to turn Mbps into bits per second in
	 * the throughput debug string.
	 */
	static final int BITS_IN_KILOBIT = 1000;
	/**
	 * Together with the two lines below, these go to DefaultLoadControl. Playback may start once 1
	 * s is buffered, loading aims to keep at least 30 s, and it stops at 50 s.
	 */
	private static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 1000;
	private static final int DEFAULT_MAX_BUFFER_MS = 50000;
	private static final int DEFAULT_MIN_BUFFER_MS = 30000;
	/**
	 * 128 * 1024 = 131072 bytes for each allocator segment.
	 */
	public static final int DEFAULT_BUFFER_SEGMENT_SIZE = 128 * 1024;
	private static final String TAG = "UCExoPlayer";
	/**
	 * Caps how long setupPlayer waits for the worker thread to build the player before it gives
	 * up.
	 */
	private static final long LATCH_TIMEOUT = 3000; /* milliseconds */
	/**
	 * Sentinel for startingPositionOffsetMs. clearState resets the field to the same value, -1.
	 */
	private static final long OFFSET_NOT_SET = -1;
	/**
	 * In doSetAudioTrack, a (group 0, track 0) pair clears the audio override instead of selecting
	 * that track.
	 */
	private static final int DEFAULT_TRACK = 0;
	/**
	 * 16 / 9 ≈ 1.7778, the ratio forced on the surface when stretch is enabled.
	 */
	private static final float VIDEO_SIZE_AR_VALUE_16_9 = 16.0f / 9.0f;
	/**
	 * Created lazily by getWorkerLooper and shared by all instances. Nothing in this class quits
	 * it.
	 */
	private static HandlerThread workerThread = null;

	/**
	 * Shared by the player builder, every data source factory and the start-bitrate estimate set
	 * in preparePlayer.
	 */
	static final UCExoBandwidthMeter bandwidthMeter = new UCExoBandwidthMeter();

	/**
	 * Records what this class last asked the player to do. It is not ExoPlayer's own playback
	 * state. The event callbacks use it to pick which native callback to post.
	 */
	private enum InternalState {
		IDLE,
		PLAY,
		PAUSE,
		SEEK,
		STOP,
		RELEASE,
		UNKNOWN
	}

	/**
	 * Accumulated by doSetHttpHeaders and set as default request properties on every HTTP data
	 * source factory created in createHttpDataSourceFactory. Entries are added or overwritten but
	 * never removed here.
	 */
	private final HashMap<String, String> appHttpHeaders = new HashMap<>();
	/**
	 * Only text tracks with this MIME type or the TTML one below count as subtitles in
	 * doGetSubtitleTracks.
	 */
	private final String SUBTITLE_TYPE_DVB = "application/dvbsubs";
	private final String SUBTITLE_TYPE_SMPTETT = "application/ttml+xml";
	/**
	 * Language of the override set by doSetSubtitleTrack. It is set to "" when subtitles are
	 * disabled. doGetCurrentTrack returns it for type 2.
	 */
	private String currentSubtitleLanguage = new String();
	private int subtitleType = 0;
	/**
	 * Bitrate of the last format reported by handleBitrateChange, whether audio or video.
	 * doGetCurrentBandwidth returns this value.
	 */
	private int mediaBitrate = 0;
	/**
	 * Set only for video formats and reported as BitRate by doGetPlayerDiagnostics.
	 */
	private int mVideoBitrate;

	/**
	 * This field and the counters below feed doGetPlayerDiagnostics only. lastError holds the code
	 * computed by the most recent error callback.
	 */
	private String audioMimeType = "";
	private String videoMimeType = "";
	private int audioUnderrunCount = 0;
	private int droppedFrameCount = 0;
	private int discontinuityCount = 0;
	private int rebufferCount = 0;
	private int lastError = 0;
	/**
	 * Set by buildDrmSessionManager and handed to each media source. It stays null below API 18.
	 */
	DefaultDrmSessionManager mDrmSessionManager = null;

	private AspectRatioSurfaceView arSurfaceView = null;
	private SubtitleView subtitleView = null;
	private SimpleExoPlayer player;
	private Handler workHandler = null;

	/**
	 * Starts as IDLE. onStateReady turns every state except STOP into UNKNOWN, so most callbacks
	 * keyed on it fire once per request.
	 */
	private InternalState playerInternalState = InternalState.IDLE;
	private DefaultTrackSelector trackSelector;
	private ExoTrackSelection.Factory adaptiveTrackSelectionFactory;
	/**
	 * Receives the DRM key requests. doSetDrmResponse passes the app's license response back to
	 * it.
	 */
	private WidevineDrmCallbackHandler widevineDrmHandler;

	private boolean isSubtitleEnabled = false;
	private boolean isCCEnabled = false;
	private boolean videoStretchEnabled = false;
	private float currentAspectRatio = 0.0f;
	private boolean initialCCState = false;
	/**
	 * Audio track ID requested before the first tracks change. handleCCAndAudioInitialValues
	 * applies it then. If no one set it, "unset" is passed on, matches no track, and the current
	 * track stays.
	 */
	private String initialAudioTrack = "unset";
	/**
	 * Read once in the constructor. It decides whether the track selector asks for tunneled
	 * playback.
	 */
	private boolean enableTunneling = false;
	private final AudioManager audioManager;
	/**
	 * Set by the first doStartPlaying and cleared by abandonAudioFocus, so audio focus is checked
	 * only once between a start and the next stop.
	 */
	private boolean skipAudoFocusRequest = false;

	/**
	 * A single object serves as player listener, analytics listener, metadata output, media source
	 * listener, audio focus listener and, for SDK builds, surface holder callback.
	 */
	private final UCExoEventHandler eventHandler;

	/**
	 * Secure decoders first, then the default ones (the default list already is secure when a
	 * secure decoder is required).
	 */
	private static final MediaCodecSelector SECURE_PRIORITY = new MediaCodecSelector() {
		@Override
		public List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
				throws MediaCodecUtil.DecoderQueryException {
			// Secure decoders are always listed first. When the stream does not need a secure
			// decoder, the non-secure ones are appended after them as fallbacks.
			List<MediaCodecInfo> decoderInfos = new ArrayList<>(MediaCodecUtil.getDecoderInfos(mimeType, true, requiresTunnelingDecoder));
			if (!requiresSecureDecoder) {
				decoderInfos.addAll(MediaCodecUtil.getDecoderInfos(mimeType, false, requiresTunnelingDecoder));
			}
			return decoderInfos;
		}
	};

	/**
	 * Volatile because buildMediaSource writes it while the renderers read it through
	 * rendererCodecSelector whenever they set up a codec.
	 */
	private volatile MediaCodecSelector audioCodecSelector = MediaCodecSelector.DEFAULT;

	/**
	 * Given to the renderers factory: audio codecs come from audioCodecSelector, the others from
	 * the default selector.
	 */
	private final MediaCodecSelector rendererCodecSelector = new MediaCodecSelector() {
		@Override
		public List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
				throws MediaCodecUtil.DecoderQueryException {
			// The choice is made by MIME type at query time. An audio track picks up the selector
			// chosen for the current source, and video and text always use the default.
			MediaCodecSelector selector = MimeTypes.isAudio(mimeType) ? audioCodecSelector : MediaCodecSelector.DEFAULT;
			return selector.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
		}
	};
	
	/**
	 * previousPeriodPositionInWindowMs is the baseline from the first timeline change. The next
	 * two fields are read by doGetCurrentPosition to express live positions relative to the start
	 * of playback.
	 */
	private long previousPeriodPositionInWindowMs = 0;
	private long periodPositionInWindowMsDiff = 0;
	private long startingPositionOffsetMs = -1;
	
	/**
	 * firstTimelineChangeHandled is reset by clearState for each new source.
	 * firstTracksChangeHandled is only ever set, so the first tracks change of the instance is the
	 * one that applies the pending audio and caption values.
	 */
	private boolean firstTimelineChangeHandled = false;
	private boolean firstTracksChangeHandled = false;
	private boolean isDashMedia = false;
	private boolean isLive = false;
	private boolean videoEnabled = false;
	/**
	 * Set when a seek arrives while still IDLE. The first timeline change then uses 0 instead of
	 * the current position as the starting offset.
	 */
	private boolean didSeekToBookmark = false;

	/**
	 * Guards preloading and initialBufferDone, so that doPreload and notifyBufferingStop together
	 * post exactly one PRELOAD_COMPLETE, whichever runs first.
	 */
	private final Object preloadLock = new Object();
	private boolean initialBufferDone = false;
	private boolean preloading = false;

	/**
	 * isBufferingExpected is set before prepare, seeks and audio track changes. When it is set,
	 * the buffering that follows is not counted as an underrun. isBuffering keeps BUFFERING_START
	 * and BUFFERING_END paired.
	 */
	private boolean isBufferingExpected = false;
	private boolean isBuffering = false;
	
	UCExoPlayer(PlayerManager playerManager, long nativePlayer) throws Exception {
		super(playerManager, nativePlayer);

		Activity mainActivity = Helper.getMainActivity();

		try {
			//Tunnel mode
			final int defaultEXOPlayerTunnelMode = 19;
			final int defaultEXOPlayerTunnelModeValue = 1;
			// Tunneling is enabled only when the configured value equals 1. Any other value, or a
			// MissingResourceException, leaves it false.
			int tunnelModeEnabledValue = NativeHelper.getConfigurationInteger(defaultEXOPlayerTunnelMode, 20);
			enableTunneling = (tunnelModeEnabledValue == defaultEXOPlayerTunnelModeValue);
		} catch (MissingResourceException e) {
			Log.e(TAG, "Unable to read tunnel mode configuration, defaulting to disabled.", e);
		}

		// No tunneling while audio is routed to a bluetooth device
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			MediaRouter mediaRouter = (MediaRouter) mainActivity.getSystemService(Context.MEDIA_ROUTER_SERVICE);
			MediaRouter.RouteInfo activeRoute = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
			// Only checked on API 24 and above. An active live-audio route of bluetooth type
			// overrides the configuration value.
			if (activeRoute != null && activeRoute.getDeviceType() == MediaRouter.RouteInfo.DEVICE_TYPE_BLUETOOTH) {
				enableTunneling = false;
			}
		}

		adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(); // the player hands it bandwidthMeter
		// The selector is kept in a field because the audio, subtitle and caption methods change
		// its parameters after playback starts.
		trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);

		// The player gives tunneling its fixed audio session id.
		trackSelector.setParameters(trackSelector.buildUponParameters().setTunnelingEnabled(enableTunneling));

		widevineDrmHandler = new WidevineDrmCallbackHandler(this, myManager);
		// The worker handler must exist before setupPlayer, which posts to it and builds the player
		// on its looper.
		workHandler = new Handler(getWorkerLooper());
		// SDK builds use the subclass, which surfaceSetup also registers as the surface holder
		// callback.
		eventHandler = NativeHelper.isSdk() 
				? new UCExoSDKEventHandler(this) 
				: new UCExoEventHandler(this);

		// setupPlayer throws if the player cannot be built, and the constructor then fails.
		// addListeners must come after it because it dereferences player.
		setupPlayer();
		addListeners();
		
		// The previous layout is torn down before this handler is registered and initialized.
		// initLayout then leads to surfaceSetup, which needs the player built above.
		PlayerLayoutManager.getInstance().deinitLayout();
		PlayerLayoutManager.getInstance().registerLayoutHandler(new UCExoLayoutHandler());
		PlayerLayoutManager.getInstance().setCurrentPlayerType(PlayerManager.PLAYER_TYPES.UMC_PLAYER_EXOPLAYER);
		PlayerLayoutManager.getInstance().initLayout();

		// Assigned last, after the layout is initialized. doStartPlaying and abandonAudioFocus
		// depend on it.
		audioManager = (AudioManager)mainActivity.getSystemService(Context.AUDIO_SERVICE);
	}

	private void setupPlayer() throws Exception {
		buildDrmSessionManager(); // the media sources take it (buildMediaSource)

		// The factory keeps rendererCodecSelector, so buildMediaSource can switch the audio codec
		// policy per source without rebuilding the renderers.
		final DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(Helper.getMainActivity().getApplication()).setMediaCodecSelector(rendererCodecSelector);

		// The true argument lets the allocator trim its memory when reset. Segments are
		// DEFAULT_BUFFER_SEGMENT_SIZE bytes.
		final DefaultAllocator defaultAllocator = new DefaultAllocator(true, DEFAULT_BUFFER_SEGMENT_SIZE);
		DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(defaultAllocator).setBufferDurationsMs(DEFAULT_MIN_BUFFER_MS, DEFAULT_MAX_BUFFER_MS, DEFAULT_BUFFER_FOR_PLAYBACK_MS, DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build();

		// The latch and timeoutFlag form a handshake. The first side that moves the flag from 0 to
		// 1 decides the outcome. If the worker wins, the player is kept. If the waiting thread
		// wins, it reports a timeout, and the worker releases the player once it has built it.
		CountDownLatch playerCreationLatch = new CountDownLatch(1);
		AtomicInteger timeoutFlag = new AtomicInteger(0);
		workHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "ctor: creating the player");
				player = new SimpleExoPlayer.Builder(Helper.getMainActivity().getApplication(), renderersFactory).setTrackSelector(trackSelector)
						.setLoadControl(loadControl).setBandwidthMeter(bandwidthMeter).setLooper(workHandler.getLooper()).build();

				// A failed compareAndSet means the waiting thread already timed out and threw. The
				// player built here is then released and dropped, because no one will use it.
				if (!timeoutFlag.compareAndSet(0, 1)) {
					if (player != null) {
						Log.w(TAG, "ExoPlayerFactory returns after timeout; release it and bail out.");
						player.release();
						player = null;
					} else {
						Log.w(TAG, "ExoPlayerFactory failed before timeout.");
					}
				}

				if (player != null) {
					// The player is called from the caller's and the UI thread as well: those calls
					// are logged, not refused.
					player.setThrowsWhenUsingWrongThread(false);
					Log.d(TAG, "ctor: setPlayWhenReady false");// will be updated in
					player.setPlayWhenReady(false); // doStartPlaying()
				}
				// Counted down on every path, including the release branch, so a waiter blocked
				// without a timeout below always wakes.
				playerCreationLatch.countDown();
			}
		});

		// Hack to make exoplayer creation synchronous with LATCH
		try {
			// Waits up to 3000 ms. On timeout, the thread that wins the flag decides: if this
			// thread wins, it releases and throws. If the worker already won, the player exists or
			// is about to, so the thread waits for the countDown with no limit.
			if (!playerCreationLatch.await(LATCH_TIMEOUT, TimeUnit.MILLISECONDS)) {
				if (timeoutFlag.compareAndSet(0, 1)) {
					doRelease();
					throw new Exception("ExoPlayerFactory.newSimpleInstance() timed out after " + LATCH_TIMEOUT + " milliseconds");
				} else {
					playerCreationLatch.await();
				}
			}

			// player is null here only when the worker dropped it.
			if (player == null) {
				throw new Exception("ctor: ExoPlayerFactory.newSimpleInstance() fails");
			}
		} catch (InterruptedException ie) {
			Log.e(TAG, "ctor: playerCreationLatch.await() has been interrupted");
			doRelease();
			throw new Exception("ctor: playerCreationLatch.await() has been interrupted");
		}
	}

	/**
	 * Starts the ExoWorker thread on first use and returns its looper. Later calls and later
	 * instances reuse the same thread. Returns null if creating or starting the thread throws.
	 */
	private synchronized Looper getWorkerLooper() {
		if (workerThread == null) {
			try {
				// Create a playback worker thread
				workerThread = new HandlerThread("ExoWorker");
				workerThread.start();
			} catch (Exception e) {
				Log.e(TAG, "Error creating ExoPlayer worker thread: " + e.getMessage());
				return null;
			}
		}
		return workerThread.getLooper();
	}

	/**
	 * Both views are null until surfaceSetup's UI-thread runnable has run.
	 */
	protected View getSubtitleView() {
		return subtitleView;
	}

	protected View getSurfaceView() {
		return arSurfaceView;
	}

	private DataSource.Factory createDataSourceFactory() {
		DataSource.Factory ext = createHttpDataSourceFactory();
		// DefaultDataSourceFactory uses the HTTP factory for network URIs. The bandwidth meter
		// observes those transfers, which drives adaptive bitrate.
		return new DefaultDataSourceFactory(Helper.getMainActivity().getApplication(), bandwidthMeter, ext);
	}

	private HttpDataSource.Factory createHttpDataSourceFactory() {
		String userAgent = Util.getUserAgent(Helper.getMainActivity(), "UNCL");
		// The user agent is built from the activity and the literal "UNCL". The last argument
		// allows redirects between HTTP and HTTPS.
		HttpDataSource.Factory ext = new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
				DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true /* allowCrossProtocolRedirects */);
		ext.getDefaultRequestProperties().set(appHttpHeaders);
		return ext;
	}

	/**
	 * Returns null below API 18, and the media sources then run without DRM.
	 */
	private DrmSessionManager buildDrmSessionManager() {
		if (Util.SDK_INT < 18) {
			Log.e(TAG, "This version of Android doesn't support MediaDrm extension. Current API level: " + Util.SDK_INT + ", required API level: 18.");
			return null;
		}
		// Widevine support is checked when a session is opened: the default provider then falls
		// back to a MediaDrm that fails every request. A failed key or provisioning request is
		// not retried (no minimum retry count).
		mDrmSessionManager = new DefaultDrmSessionManager.Builder()
				.setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
				.setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(0)).build(widevineDrmHandler);
		// setupPlayer ignores this return value. buildMediaSource reads mDrmSessionManager
		// directly, so below API 18 the sources get null.
		return mDrmSessionManager;
	}

	private void surfaceSetup(final RelativeLayout surfaceLayout, final Surface surface) {
		Log.d(TAG, "surfaceSetup");

		// View work must run on the UI thread, so this method returns before the views exist. Any
		// player call made right afterwards may still find no surface attached.
		Helper.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Under the native test framework, the scroll view is hidden while video
					// shows. surfaceCleanup makes it visible again.
					if (NativeHelper.RunNativeTestFramework()) {
						ScrollView sv = (ScrollView) Helper.getMainActivity().findViewById(ResourceGetter.getInstance().getScrollViewId());
						sv.setVisibility(View.INVISIBLE);
					}

					// The surface view belongs to PlayerLayoutManager. The surface parameter of
					// this method is not read.
					arSurfaceView = (AspectRatioSurfaceView) PlayerLayoutManager.getInstance().getVideoSurfaceView();
					subtitleView = new SubtitleView(Helper.getMainActivity());
					subtitleView.setUserDefaultStyle();
					subtitleView.setUserDefaultTextSize();
					// Only the background's alpha is cleared, so cues are drawn without a backing
					// box.
					if (subtitleView.getBackground() != null) {
						subtitleView.getBackground().setAlpha(0);
					}


					// Non-SDK builds show subtitles in their own view, added only if it has no
					// parent yet. SDK builds instead register for surface changes and push the
					// current surface to native code.
					if (!NativeHelper.isSdk()) {
						if (subtitleView.getParent() == null) {
							surfaceLayout.addView(subtitleView);
						}
					} else {
						// Listen for surface changes and hand the surface to native code
						arSurfaceView.getHolder().addCallback(eventHandler);
						postPushSurface(
								nativePlayer,
								UMC_PLAYER_CB_PLATFORM_DATA.ordinal(),
								"surfaceCreated",
								arSurfaceView);
					}
					
					// Called from the UI thread, which works because setupPlayer turned off
					// ExoPlayer's wrong-thread exception.
					player.setVideoSurfaceView(arSurfaceView);
					player.addTextOutput(subtitleView);
					player.setVideoSurfaceHolder(arSurfaceView.getHolder());
					player.setVideoSurface(arSurfaceView.getHolder().getSurface());
				} catch (Exception e) {
					Log.e(TAG, "surfaceSetup: failed with exception, e=" + e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Undoes only the view changes made by surfaceSetup. The player's video surface is detached in
	 * doStopPlayback, not here.
	 */
	private void surfaceCleanup(final RelativeLayout surfaceLayout) {
		Log.d(TAG, "surfaceCleanup");

		Helper.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (NativeHelper.RunNativeTestFramework()) {
						ScrollView sv = (ScrollView) Helper.getMainActivity().findViewById(ResourceGetter.getInstance().getScrollViewId());
						sv.setVisibility(View.VISIBLE);
					}
					if (!NativeHelper.isSdk()) {
						surfaceLayout.removeView(subtitleView);
					}
				} catch (Exception e) {
					Log.e(TAG, "surfaceCleanup: failed with exception, e=" + e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * The renderers keep the selector they were built with (rendererCodecSelector), which asks
	 * this one for audio codecs, so a change applies from the next codec set-up.
	 */
	private void setAudioCodecSelector(MediaCodecSelector selector) {
		audioCodecSelector = selector;
	}

	private void setAudioCodecSelectorForDash() {
		// set DASH secure audio codecs
		Integer forceSecureAudioCodecsInt = myManager.getIntProperty("UMC_PROPERTY_FORCE_SECURE_AUDIO_CODECS_FOR_DASH");
		// A missing property counts as 0. For example, 1 selects SECURE_PRIORITY, while 0 or a
		// negative value selects the default selector.
		forceSecureAudioCodecsInt = forceSecureAudioCodecsInt == null ? 0 : forceSecureAudioCodecsInt;
		boolean forceSecureAudioCodecs = forceSecureAudioCodecsInt > 0;
		Log.i(TAG, "forceSecureAudioCodecs:" + forceSecureAudioCodecs);
		if (forceSecureAudioCodecs) {
			setAudioCodecSelector(SECURE_PRIORITY);
		} else {
			setAudioCodecSelector(MediaCodecSelector.DEFAULT);
		}
	}

	private MediaSource buildMediaSource(Uri uri) {
		// Util.inferContentType looks at the URI, for example a path ending in .m3u8 gives HLS and
		// one ending in .mpd gives DASH. Runs on the worker looper inside preparePlayer.
		@C.ContentType int type = Util.inferContentType(uri);
		Log.d(TAG, "buildMediaSource contentType=" + getContentTypeString(type));

		DataSource.Factory mediaDataSourceFactory = createDataSourceFactory();

		// Reset for every source so handleLoadError sees the type of the current stream.
		isDashMedia = false;
		switch (type) {
		case C.TYPE_HLS:
			// HLS always returns to the default audio selector, so a secure-first choice made for
			// an earlier DASH source does not carry over.
			setAudioCodecSelector(MediaCodecSelector.DEFAULT);

			MediaSource hlsMediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory).setDrmSessionManager(mDrmSessionManager).createMediaSource(uri);
			// Source events are delivered on the worker looper, the same thread as the player's
			// own events.
			hlsMediaSource.addEventListener(workHandler, eventHandler);
			return hlsMediaSource;
		case C.TYPE_DASH:
			isDashMedia = true;
			setAudioCodecSelectorForDash();

			DashChunkSource.Factory dashDataSourceFactory = new DefaultDashChunkSource.Factory(mediaDataSourceFactory);
			MediaSource dashMediaSource = new DashMediaSource.Factory(dashDataSourceFactory, mediaDataSourceFactory).setDrmSessionManager(mDrmSessionManager).createMediaSource(uri);
			dashMediaSource.addEventListener(workHandler, eventHandler);
			return dashMediaSource;
		case C.TYPE_OTHER:
		case C.TYPE_SS:
		default:
			// SmoothStreaming and other content are rejected. The exception escapes preparePlayer
			// and reaches the caller through the FutureTask's get().
			throw new IllegalStateException("Unsupported content type: " + getContentTypeString(type));
		}
	}

	private void addListeners() {
		Log.d(TAG, "addListeners");
		// The same handler is registered three times, each time as a different listener interface.
		player.addListener(eventHandler);
		player.addAnalyticsListener(eventHandler);
		player.addMetadataOutput(eventHandler);
	}

	void onStateIdle() {
		Log.d(TAG, "onStateIdle");

		// Only a stop requested through doStopPlayback is reported. Idle transitions in any other
		// state are ignored.
		if (playerInternalState == InternalState.STOP) {
			super.onStateChange(PlayerState.STOPPED);
			final long cachedNativePlayer = nativePlayer;
			// Releases any thread blocked in blockIfStopping. clearState then resets the live
			// position offsets for the next source.
			playerStoppedEvent.set();

			postPlayerCallback(cachedNativePlayer, UMC_PLAYER_CB_PLAY_STOPPED.ordinal(), null, null);
			clearState();
		}
	}

	void onStateChange(boolean playWhenReady, int playbackState) {
		Log.d(TAG, "State changed to " + stateToString(playbackState) + ", playWhenReady: " + playWhenReady + ", internalState: " + playerInternalState);

		// Maps the requested state to BasePlayer's state. While PAUSE holds, every state change
		// posts PLAY_PAUSED again, for example once when play is turned off and again if the
		// player later goes from buffering to ready.
		switch (playerInternalState) {
		case PLAY:
			super.onStateChange(PlayerState.PLAYING);
			break;

		case PAUSE:
			super.onStateChange(PlayerState.PAUSED);
			postPlayerCallback(nativePlayer, UMC_PLAYER_CB_PLAY_PAUSED.ordinal(), null, null);
			break;

		case IDLE:
			// In IDLE, PLAYING is reported only when the player is both ready and set to play.
			if (playWhenReady && (playbackState == Player.STATE_READY)) {
				super.onStateChange(PlayerState.PLAYING);
			}
			break;
		default:
			break;
		}
	}

	void onStateBuffering() {
		Log.d(TAG, "onStateBuffering");
		notifyBufferingStart();
	}

	void onStateReady() {
		InternalState newPlayerInternalState = InternalState.UNKNOWN;
		Log.d(TAG, "onStateReady playerInternalState: " + playerInternalState);

		// Every READY ends any buffering period first, which may also complete a pending preload.
		notifyBufferingStop();

		// All outcomes reset the state to UNKNOWN except STOP. For example, after doStartPlaying
		// the first READY posts PLAY_STARTED, and a READY after a later rebuffer finds UNKNOWN and
		// posts nothing. After a seek, READY posts SEEK_COMPLETE once.
		switch (playerInternalState) {
		case IDLE:
			if (player.getPlayWhenReady()) {
				postPlayerCallback(nativePlayer, UMC_PLAYER_CB_PLAY_STARTED.ordinal(), null, null);
			}
			break;
		case UNKNOWN:
			break;
		case PLAY:
			postPlayerCallback(nativePlayer, UMC_PLAYER_CB_PLAY_STARTED.ordinal(), null, null);
			break;
		case SEEK:
			super.onStateChange(PlayerState.SEEK_COMPLETED);
			postPlayerCallback(nativePlayer, UMC_PLAYER_CB_SEEK_COMPLETE.ordinal(), null, null);
			break;
		case STOP:
			/* Ready reported after a stop request: keep the STOP state. */
			Log.d(TAG, "onStateReady: player state changed to STATE_READY after STOP.");
			newPlayerInternalState = InternalState.STOP;
			break;
		case RELEASE:
		case PAUSE:
		default:
			break;
		}
		playerInternalState = newPlayerInternalState;
	}

	void onStateEnded() {
		// Any open buffering period is closed before completion is reported.
		notifyBufferingStop();
		postPlayerCallback(nativePlayer, UMC_PLAYER_CB_PLAY_COMPLETE.ordinal(), null, null);
	}

	void handleVideoEnabledChange(boolean enabled) {
		videoEnabled = enabled;
	}

	/**
	 * Runs its body only once per instance. The flag is set before the calls because
	 * doSetAudioTrack and doSetCC would otherwise store the values again instead of applying them.
	 * doSetCC also returns at once when the stored value equals the current one.
	 */
	void handleCCAndAudioInitialValues() throws Exception {

		if (!firstTracksChangeHandled) {
			firstTracksChangeHandled = true;
			Log.d(TAG, "handleCCAndAudioInitialValues, state: " + stateToString(Player.STATE_READY) + ", calling doSetAudioTrack(" + initialAudioTrack + ")");
			doSetAudioTrack(initialAudioTrack);
			Log.d(TAG, "handleCCAndAudioInitialValues, state: " + stateToString(Player.STATE_READY) + ", calling doSetCC(" + initialCCState + ")");
			doSetCC(initialCCState);
		}
	}

	void handleBitrateChange(int type, Format format) {
		mediaBitrate = format.bitrate;
		// A DEFAULT-type format counts as video when video is enabled, otherwise as audio. For
		// example, a DEFAULT format at 2000000 with video enabled posts VIDEO_BITRATE_CHANGED
		// "2000000". mediaBitrate is updated for every type, including ones that match neither
		// branch.
		if ((type == C.TRACK_TYPE_DEFAULT && videoEnabled) || type == C.TRACK_TYPE_VIDEO) {
			mVideoBitrate = mediaBitrate;
			postPlayerCallback(nativePlayer, UMC_PLAYER_CB_VIDEO_BITRATE_CHANGED.ordinal(), null, Integer.toString(mediaBitrate));
		} else if ((type == C.TRACK_TYPE_DEFAULT && !videoEnabled) || type == C.TRACK_TYPE_AUDIO) {
			postPlayerCallback(nativePlayer, UMC_PLAYER_CB_AUDIO_BITRATE_CHANGED.ordinal(), null, Integer.toString(mediaBitrate));
		}
	}

	void handleTransferEnded(final long samplingIntervalMs, long totalBytes) {
		// Posts the byte count first, then the sampling interval, both as decimal strings.
		postPlayerCallback(nativePlayer, UMC_PLAYER_CB_BYTES_TRANSFERRED.ordinal(), null, Long.toString(totalBytes));
		postPlayerCallback(nativePlayer, UMC_PLAYER_CB_TRANSFER_DURATION.ordinal(), null, Long.toString(samplingIntervalMs));
	}

	void handleLoadError(IOException e) {
		Log.e(TAG, "handleLoadError", e);

		// Only socket timeouts, direct or as the immediate cause, trigger recovery. Other load
		// errors are only logged.
		if (e instanceof SocketTimeoutException || e.getCause() instanceof SocketTimeoutException) {
			/* Recover by seeking: live HLS restarts at the default position,
			otherwise seek to the current position. */
			Log.d(TAG, "Calling seek in " + (isLive ? "live" : "vod") + " mode to recover from SocketTimeoutException");
			// Live HLS, where isLive is true and isDashMedia is false, seeks to C.TIME_UNSET. VOD
			// HLS, VOD DASH and live DASH seek to the current position.
			if (!isLive || isDashMedia) {
				final long position = player.getCurrentPosition();
				Log.d(TAG, "handleLoadError seeking to :" + position);
				player.seekTo(position);
			} else {
				player.seekTo(C.TIME_UNSET);
			}
		}
	}

	void handleAspectRatioChange(final float aspectRatio) {
		synchronized (UCExoPlayer.this) {
			// Format.NO_VALUE keeps the previous ratio. doSetVideoSizeStretch relies on this to
			// reapply the stretch setting to the ratio already known.
			if (aspectRatio != Format.NO_VALUE) {
				currentAspectRatio = aspectRatio;
			}
			
			Helper.getMainActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (arSurfaceView != null) {
						if (videoStretchEnabled) {
							// With stretch on, a 4:3 stream (about 1.333) is forced to 16:9. A
							// stream already exactly 16:9 makes no call, so the view keeps its
							// current ratio. With stretch off, the stream's own ratio is used,
							// which is 0 until a ratio is reported.
							if (Float.compare(currentAspectRatio, VIDEO_SIZE_AR_VALUE_16_9) != 0) {
								arSurfaceView.setAspectRatio(VIDEO_SIZE_AR_VALUE_16_9);
							}
						} else {
							arSurfaceView.setAspectRatio(currentAspectRatio);
						}
					}
				}
			});
		}
	}

	void handleDroppedFrames(int droppedFrames) {
		// Each batch is posted on its own, and the running total goes to the diagnostics.
		postPlayerCallback(nativePlayer, UMC_PLAYER_CB_DROPPED_FRAMES.ordinal(), null, Integer.toString(droppedFrames));
		droppedFrameCount += droppedFrames;
	}

	void handlePlayerError(Exception exception) {
		Log.e(TAG, "handlePlayerError", exception);
		// UNKNOWN keeps a later READY from posting PLAY_STARTED or SEEK_COMPLETE for a session
		// that has failed.
		playerInternalState = InternalState.UNKNOWN;

		try {
			// Wait before checking the HDMI connection state.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			Log.e(TAG, "Unknown sibling out there interrupting sleeping before checking hdmi connection state");
		}

		// Errors are not reported while HDMI is disconnected.
		if (isHDMIConnected()) {
			sendUmcErrorCallback(exception);
		} else {
			Log.d(TAG, "Got player error when HDMI was disconnected. suppressing error");
		}

		// The network status is refreshed after every error, whether or not the error was
		// reported.
		NetworkBroadcastReceiver.refreshNetworkAndInternetStatus(Helper.getMainActivity(), true);
	}

	void handlePositionDiscontinuity() {
		// A pending seek can complete here, in onStateReady or in handleRenderedFirstFrame. The
		// path that first finds SEEK sets UNKNOWN, so SEEK_COMPLETE is posted only once.
		// Discontinuities are counted only outside IDLE.
		if (playerInternalState == InternalState.SEEK) {
			playerInternalState = InternalState.UNKNOWN;
			super.onStateChange(PlayerState.SEEK_COMPLETED);
			postPlayerCallback(nativePlayer, UMC_PLAYER_CB_SEEK_COMPLETE.ordinal(), null, null);
		} else if (playerInternalState != InternalState.IDLE) {
			++discontinuityCount;
		}
	}

	void handleAudioTrackUnderrun() {
		++audioUnderrunCount;

	}

	void handleTimelineChanged(Timeline timeline, Timeline.Period period) {
		// An empty timeline gives no period to measure, so the offsets keep their previous values.
		if (timeline.getPeriodCount() == 0) {
			Log.d(TAG, "handleTimelineChanged: timeline period count is 0");
			return;
		}
		
		// period is a reusable object that getPeriod fills for the current period index.
		Timeline.Period timelinePeriod = timeline.getPeriod(player.getCurrentPeriodIndex(), period);
		
		// On the first change after a new source, the start offset becomes the current position,
		// or 0 after a bookmark seek, and the period's window position becomes the baseline.
		if (!firstTimelineChangeHandled) {
			if (startingPositionOffsetMs == OFFSET_NOT_SET) {
				long currentPosition = didSeekToBookmark ? 0 : player.getCurrentPosition();
				Log.d(TAG, "handleTimelineChanged: setting startingPositionOffsetMs to " + currentPosition + ", didSeekToBookmark: " + didSeekToBookmark);
				startingPositionOffsetMs = currentPosition;
			}
			
			previousPeriodPositionInWindowMs = timelinePeriod.getPositionInWindowMs();
			firstTimelineChangeHandled = true;
		}
		
		long currentPeriodPositionInWindowMs = timelinePeriod.getPositionInWindowMs();
		
		// The baseline is never updated afterwards, so the difference measures how far the period
		// has moved in the window since the first change. For example, a baseline of 0 and a
		// current value of -5000 give a difference of 5000.
		periodPositionInWindowMsDiff = previousPeriodPositionInWindowMs - currentPeriodPositionInWindowMs;
		
		Log.d(TAG, String.format("handleTimelineChanged [%d, %d, %d]", currentPeriodPositionInWindowMs, previousPeriodPositionInWindowMs, periodPositionInWindowMsDiff));
	}
	
	void handleTracksChanged(ArrayList<String> supportedFormats) {
		// The formats are joined with "; " into one callback argument.
		String supportedFormatsString = TextUtils.join("; ", supportedFormats);
		postPlayerCallback(nativePlayer, UMC_PLAYER_CB_TRACKS_CHANGED.ordinal(), null, supportedFormatsString);
	}

	void handleVideoInputFormatChanged(Format format) {
		videoMimeType = format.sampleMimeType;
	}

	void handleAudioInputFormatChanged(Format format) {
		// Once the audio format is known, the next buffering period is no longer treated as
		// expected and counts as an underrun.
		isBufferingExpected = false;
		audioMimeType = format.sampleMimeType;
	}

	public void handleThroughputMeasurement(ThroughputMeasurement throughputMeasurement) {
		if (throughputMeasurement == null) {
			Log.e(TAG, "handleThroughputMeasurement: ThroughputMeasurement object is null.");
			return;
		}

		/* The samples are encoded as a byte array with the following format:
		 *
		 * BYTES       VALUES
		 * TOTAL SIZE       (9 + n * 5) where n is the number of samples
		 * 0 - 7            Long value of the load start timestamp
		 * 8                Byte value of the number of samples (n)
		 * PER SAMPLE (repeats n times)
		 * 0                Byte value of the sample bucket size in 3 ms units
		 * 1 - 4            Int value of the bytes transferred
		 */

		int sampleLength = Math.min(throughputMeasurement.getSampleList().size(), 255); // Cap to 255 for a one byte count
		// With the 255 cap, the buffer is at most 8 + 1 + 255 * 5 = 1284 bytes. For example, 300
		// samples still write a count byte of 255 and only the first 255 samples.
		ByteArrayOutputStream outByteArrayOutputStream = new ByteArrayOutputStream(1+sampleLength*5+8);
		DataOutputStream outDataOutputStream = new DataOutputStream(outByteArrayOutputStream);

		StringBuilder sb = new StringBuilder("");
		try {
			long lastSampleTimestamp = throughputMeasurement.getLoadStartTimeMs();
			outDataOutputStream.writeLong(throughputMeasurement.getLoadStartTimeMs());
			outDataOutputStream.writeByte(sampleLength);

			Iterator<ThroughputMeasurement.Sample> sampleIterator = throughputMeasurement.getSampleList().iterator();
			for (int i = 0; i < sampleLength && sampleIterator.hasNext(); i++) {
				ThroughputMeasurement.Sample sample = sampleIterator.next();

				// Bucket size in 3 ms units, at least 1
				int idle = Math.max(sample.getSampleBucketSizeMs() / 3, 1);
				outDataOutputStream.writeByte(idle);
				outDataOutputStream.writeInt(sample.getBytesTransferred());

				// Debug string with timestamps and bps
				if (sample.getSampleBucketSizeMs() > 0) {
					lastSampleTimestamp += sample.getSampleBucketSizeMs();
					sb.append(lastSampleTimestamp);
					sb.append(" ");
					sb.append(Math.round(sample.getSpeedInMbps()*(BITS_IN_KILOBIT*BITS_IN_KILOBIT)));
					if (i < throughputMeasurement.getSampleList().size() - 1) {
						sb.append(" ");
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "handleThroughputMeasurement: failure during encoding", e);
			return;
		}

		// NO_WRAP keeps the Base64 header on one line. The callback string is the header, a space,
		// then the debug pairs.
		String header64 = new String(Base64.encode(outByteArrayOutputStream.toByteArray(), Base64.NO_WRAP));
		postPlayerCallback(nativePlayer, UMC_PLAYER_CB_THROUGHPUT_SAMPLES.ordinal(), null, header64 + " " + sb.toString());
	}

	public void handleRenderedFirstFrame() {
		Log.d(TAG, "handleRenderedFirstFrame playerInternalState: " + playerInternalState);
		// A pending seek completes here. In PLAY or UNKNOWN the first frame is reported. In PAUSE,
		// IDLE, STOP or RELEASE nothing is posted.
		if (playerInternalState == InternalState.SEEK) {
			playerInternalState = InternalState.UNKNOWN;
			super.onStateChange(PlayerState.SEEK_COMPLETED);
			postPlayerCallback(nativePlayer, UMC_PLAYER_CB_SEEK_COMPLETE.ordinal(), null, null);
		} else if (playerInternalState == InternalState.PLAY || playerInternalState == InternalState.UNKNOWN) {
			postPlayerCallback(nativePlayer, UMC_PLAYER_CB_RENDERED_FIRST_FRAME.ordinal(), null, null);
		}
	}

	private void handlePreloadComplete() {
		postPlayerCallback(nativePlayer, UMC_PLAYER_CB_PRELOAD_COMPLETE.ordinal(), null, null);
		// Cleared so that a later notifyBufferingStop does not post PRELOAD_COMPLETE again.
		preloading = false;
	}

	@Override
	public void blockIfStopping() {
		try {
			// Waits only while a stop is pending, for up to 1500 ms for onStateIdle to set
			// playerStoppedEvent. A timeout is only logged, and the caller continues.
			if (playerInternalState == InternalState.STOP) {
				if (!playerStoppedEvent.waitOne(1500)) {
					Log.e(TAG, "blockIfStopping timed out waiting for player stopped state");
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doPreload() {
		// If the first buffering has already ended, the preload completes at once. Otherwise
		// preloading stays set and notifyBufferingStop completes it later.
		synchronized (preloadLock) {
			preloading = true;

			if (initialBufferDone) {
				handlePreloadComplete();
			}
		}
	}

	@Override
	public void doStartPlaying() {
		Log.d(TAG, "doStartPlaying");

		// Focus is requested only on API 26 and above when at least one playback is active. If the
		// request is granted, the activity's volume keys are bound to the music stream.
		boolean preventRequestAudioFocus = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioManager.getActivePlaybackConfigurations().size() > 0);
		if (!skipAudoFocusRequest) {
			if (preventRequestAudioFocus) {
				if (audioManager.requestAudioFocus(eventHandler, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					Log.e(TAG, "doStartPlaying: could not get audio focus");
				} else {
					Helper.getMainActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
				}
			} else {
				Log.d(TAG, "no active playbacks, skip audio focus request");
			}
			Log.d(TAG, "skip audio focus request check, out of play-stop sequence");
		}
		
		skipAudoFocusRequest = true;

		Log.d(TAG, "doStartPlaying: setting setPlayWhenReady to true");
		// The state is set before play is turned on so the READY and state-change callbacks that
		// follow find PLAY.
		playerInternalState = InternalState.PLAY;
		player.setPlayWhenReady(true);
	}

	void abandonAudioFocus() {
		// Re-arms the audio focus check for the next doStartPlaying.
		skipAudoFocusRequest = false;
		audioManager.abandonAudioFocus(eventHandler);
	}

	@Override
	public void doPause() {
		// If play is already off, setPlayWhenReady(false) would cause no state change and so no
		// callback. The pause is therefore reported here directly. Otherwise onStateChange reports
		// it under PAUSE.
		if (player.getPlayWhenReady() == false) {
			postPlayerCallback(nativePlayer, UMC_PLAYER_CB_PLAY_PAUSED.ordinal(), null, null);
		} else {
			playerInternalState = InternalState.PAUSE;
			player.setPlayWhenReady(false);
		}
	}

	/**
	 * In IDLE the player would emit no further idle transition, so the stop is reported
	 * synchronously. Otherwise the report comes later through onStateIdle when the player
	 * goes idle. A repeated call while stopping does nothing.
	 */
	@Override
	public void doStopPlayback() {
		if (player != null) {
			int exoPlayerState = player.getPlaybackState();

			Log.d(TAG, "doStopPlayback internalState: " + playerInternalState + " playerState: " + stateToString(exoPlayerState));

			if (exoPlayerState == Player.STATE_IDLE) {
				if (playerInternalState == InternalState.STOP) {
					/* A stop is already in progress; nothing to do. */
					Log.d(TAG, "doStopPlayback: player is already stopped or is being stopped, do nothing");
				} else {
					/* The player will not report a state change here, so report the stop directly. */
					Log.d(TAG, "doStopPlayback: player is already stopped or is being stopped, call UMC callback.");
					playerInternalState = InternalState.STOP;
					onStateIdle();
				}
			} else {
				/* Stop the player and detach the surface. */
				playerInternalState = InternalState.STOP;
				player.stop();
				player.setVideoSurface(null);
				player.setVideoSurfaceView(null);
				abandonAudioFocus();
			}
		} else {
			// With no player, the stop is reported at once through onStateIdle.
			playerInternalState = InternalState.STOP;
			this.onStateIdle();
		}
	}

	@Override
	public void doPreReleaseTasks() {
	}

	@Override
	public void doRelease() throws Exception {
		Log.d(TAG, "doRelease");

		// Release runs once. The check also covers the call from setupPlayer after a failed
		// creation, when player may still be null.
		if (playerInternalState == InternalState.RELEASE) {
			Log.d(TAG, "doRelease: release already called, do nothing");
			return;
		}

		if (player != null && player.getPlaybackState() != Player.STATE_IDLE) {
			Log.w(TAG, "doRelease: player is not in IDLE ... ");
		}

		// Drop the native reference
		nativePlayer = 0;
	
		// nativePlayer is zeroed before release, so callbacks triggered during release carry 0,
		// and getTracks returns empty lists from then on.
		playerInternalState = InternalState.RELEASE;

		if (player != null) {
			player.release();
		}

		super.doRelease();
	}

	@Override
	public void doSetDataSource(final String url) throws Exception {
		Log.d(TAG, "doSetDataSource url=" + url);

		// With HDMI blocking on and HDMI connected, the source is not prepared. The player only
		// posts an error callback.
		if (isHDMIBlocked && isHDMIConnected()) {
			postPlayerErrorCallback(nativePlayer, 219, "HDMI blocked. Player Exiting...");
			return;
		}

		// The source is expected to be set once while the player is still IDLE. A repeated call is
		// logged and then carried out anyway.
		Assertions.assertTrue(playerInternalState == InternalState.IDLE, "doSetDataSource was already called, url: " + url);
		if (playerInternalState != InternalState.IDLE) {
			Log.e(TAG, "doSetDataSource was already called, url: " + url);
		}

		// The player is prepared on the worker looper, where it was built and delivers its events:
		// from this thread, its seek could flush their queue while the worker did.
		FutureTask<Void> prepare = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				preparePlayer(url);
			}
		}, null);
		// Blocks until preparePlayer has run on the worker. Exceptions from it come out of get()
		// wrapped, so this must not be called on the ExoWorker thread itself, or get() would wait
		// for a task queued behind the caller.
		workHandler.post(prepare);
		prepare.get();
		// PLAY_READY and the duration request are posted only after preparation succeeded.
		postPlayerCallback(nativePlayer, UMC_PLAYER_CB_PLAY_READY.ordinal(), null, null);
		postPlayerCallback(nativePlayer, UMC_PLAYER_CB_PLATFORM_DATA.ordinal(), "duration", null);
	}

	@Override
	public void doReplaceDataSource(final String url) {
		Log.d(TAG, "doReplaceDataSource url=" + url
				+ ", the player state is: " + stateToString(player.getPlaybackState())
				+ ", isLoading: " + player.isLoading()
				+ ", isCurrentWindowDynamic=" + player.isCurrentWindowDynamic()
				+ ", getPlayWhenReady= " + player.getPlayWhenReady());
		FutureTask<Void> replace = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				// On the worker: the timeline offsets are reset, the old source is stopped and the
				// new one prepared. playerInternalState, firstTracksChangeHandled and
				// didSeekToBookmark are left unchanged, and failures are only logged.
				clearState();
				player.stop();
				preparePlayer(url);
			}
		}, null);
		workHandler.post(replace);
		try {
			replace.get();
		} catch (Exception e) {
			Log.e(TAG, "doReplaceDataSource: failed", e);
		}
	}

	private void preparePlayer(String url) {
		MediaSource mediaSource = buildMediaSource(Uri.parse(url));

		setTargetLoudness();
		setIsLive();

		// VOD starts at 0. Live keeps the player's default position.
		if (!isLive) {
			Log.d(TAG, "preparePlayer: playback is not live - default position to 0");
			player.seekTo(0);
		}

		// The start-bitrate hint is set before prepare so the first track selection uses it.
		bandwidthMeter.setBitrateInitialEstimate(getStartBitrate());

        // Marks the initial buffering as expected so it is not counted as a rebuffer.
        isBufferingExpected = true;
		player.prepare(mediaSource);
	}

	private long getSegmentLengthMs() {
		Integer lengthMs = myManager.getIntProperty("UMC_PROPERTY_MAX_SEGMENT_LENGTH_MS");
		Log.d(TAG, "segment length in ms : " + lengthMs);
		return lengthMs;
	}

	private long getStartBitrate() {
		Integer startBitrateKbps = myManager.getIntProperty("IMC_PROPERTY_START_BITRATE");
		// The property is in kbps. For example, 3000 becomes 3000000 bps, and a missing property
		// becomes -1.
		Integer startBitrateBps = startBitrateKbps == null  ? -1 : startBitrateKbps * 1000;
		Log.d(TAG, "getStartBitrate startBitrate: " + startBitrateBps);
		return startBitrateBps;
	}

	private void setIsLive() {
		Integer isLiveInt = myManager.getIntProperty("UMC_PROPERTY_IS_LIVE");
		// Any non-zero value marks the stream as live.
		isLive = isLiveInt != 0;
	}

	private void setTargetLoudness() {
		Integer loudness = myManager.getIntProperty("UMC_PROPERTY_TARGET_LOUDNESS");
		if (loudness != null) {
			Log.d(TAG, "setTargetLoudness: requested target loudness is " + loudness);
			// ExoPlayer 2.14's audio renderers take no target loudness, so it is not applied.
			Log.w(TAG, "setTargetLoudness: target loudness is not supported by the audio renderers");
		}
	}

	@Override
	public void doSetHttpHeaders(Map<String, String> httpHeaders) throws Exception {
		Log.d(TAG, "doSetHttpHeaders");

		// New headers are merged in, so a later value for the same key replaces the earlier one. A
		// null or empty map is ignored.
		if (httpHeaders != null && !httpHeaders.isEmpty()) {
			appHttpHeaders.putAll(httpHeaders);
		} else {
			Log.w(TAG, "appHttpHeaders is null or no appHttpHeaders to add");
		}
	}

	@Override
	public void doSeekToPosition(long msecPosition) {
		Log.d(TAG, String.format("doSeekToPosition position: %d, isDynamic: %b, isLive: %b, internalState: %s", msecPosition, player.isCurrentWindowDynamic(), isLive, playerInternalState));

		// A seek made before playback has started marks a bookmark start, and the first timeline
		// change then uses offset 0.
		if (playerInternalState == InternalState.IDLE) {
			didSeekToBookmark = true;
		}

		// SEEK is set before seekTo so whichever completion callback comes first finds it. The
		// buffering caused by the seek is not counted as an underrun.
		playerInternalState = InternalState.SEEK;
        isBufferingExpected = true;

        player.seekTo(msecPosition);
	}

	@Override
	public long doGetDuration() {
		long duration = player.getDuration();
		Log.d(TAG, "doGetDuration: " + duration);
		return duration;
	}

	@Override
	public long doGetCurrentPosition() {
		long originalPosition = player.getCurrentPosition();
		long calculatedPosition = originalPosition;
		
		// For dynamic, that is live, windows the position is shifted by the start offset and the
		// window drift. For example, a raw position of 125000, an offset of 100000 and a drift of
		// 5000 return 30000. Static windows return the raw position.
		if (player.isCurrentWindowDynamic()) {
			calculatedPosition = originalPosition - startingPositionOffsetMs + periodPositionInWindowMsDiff;
		}
		
		Log.d(TAG, String.format("doGetCurrentPosition: org: %d, ret: %d, isCurrentWindowDynamic: %b, startingPositionOffsetMs: %d, periodPositionInWindowMsDiff: %d",
								 originalPosition, calculatedPosition, player.isCurrentWindowDynamic(), startingPositionOffsetMs, periodPositionInWindowMsDiff));

		return calculatedPosition;
	}

	@Override
	public void doMute() {
		int lMuted = 1;
		internalMute(lMuted != 0);
		postPlayerCallback(nativePlayer, UMC_PLAYER_CB_AUDIO_MUTED.ordinal(), null, null);
	}
	@Override
	public void doUnmute() {
		int lMuted = 0;
		internalMute(lMuted != 0);
		postPlayerCallback(nativePlayer, UMC_PLAYER_CB_AUDIO_UNMUTED.ordinal(), null, null);
	}

	/**
	 * The player sends the volume to its audio renderers.
	 */
	private void internalMute(boolean mute) {
		// Mute is all or nothing: volume 0 or full volume 1.
		float volume = (mute == true) ? 0f : 1f;
		Log.d(TAG, "internalMute mute:" + mute);
		player.setVolume(volume);
	}

	@Override
	public HashMap<String, Pair<Integer, Integer>> doGetAudioTracks() {
		Log.d(TAG, "doGetAudioTracks");

		return getTracks(C.TRACK_TYPE_AUDIO);
	}

	@Override
	public String doGetCurrentTrack(int type) {
		// Before the first tracks change, the pending audio choice is returned rather than the
		// player's selection.
		if (!firstTracksChangeHandled && (type == C.TRACK_TYPE_AUDIO)) {
			return initialAudioTrack;
		}
		// Index 2 is used for subtitle / text tracks
		if (type == 2) {
			return currentSubtitleLanguage;
		}

		// type is used as the index into the current track selections, and the ID of that
		// selection's selected format is returned.
		String currentTrackId = ((ExoTrackSelection) player.getCurrentTrackSelections().get(type)).getSelectedFormat().id;
		Log.d(TAG, "doGetCurrentTrack: type: " + type + ", current track id is: " + currentTrackId);
		return currentTrackId;
	}

	@Override
	public String doSetAudioTrack(String trackID) throws Exception {
		// Before the first tracks change, the ID is only stored. handleCCAndAudioInitialValues
		// applies it later.
		if (!firstTracksChangeHandled) {
			initialAudioTrack = trackID;
			Log.d(TAG, "doSetAudioTrack on start, setting initialAudioTrack to " + initialAudioTrack);
			return initialAudioTrack;
		}

		String currentTrackID = doGetCurrentTrack(C.TRACK_TYPE_AUDIO);
		HashMap<String, Pair<Integer, Integer>> tracks = doGetAudioTracks();
		Log.d(TAG, String.format("doSetAudioTrack trackID[%s] currentTrackID[%s] trackCnt[%d]", trackID, currentTrackID, tracks.size()));

		// An ID that is already active, or one not in the list, changes nothing. An unknown ID
		// returns the current ID rather than the requested one.
		if (trackID.equals(currentTrackID)) {
			Log.d(TAG, "doSetAudioTrack active track already set to " + trackID);
			return trackID;
		}

		if (tracks.isEmpty() || !tracks.containsKey(trackID)) {
			Log.d(TAG, "doSetAudioTrack trackID " + trackID + " is not available");
			return currentTrackID;
		}

		{
			int groupIndex = tracks.get(trackID).first;
			int index = tracks.get(trackID).second;
			Log.d(TAG, "doSetAudioTrack selecting trackID " + trackID + ", newTrack( " + groupIndex + ", " + index + ")");

			final TrackGroupArray trackGroups = getTrackGroupArray(C.TRACK_TYPE_AUDIO);
			// The pair (0, 0) clears the audio override so the selector's default choice applies.
			// Any other pair becomes an override. If the track groups are missing, only a log is
			// written, yet the requested ID is still returned.
			boolean isDisabled = (groupIndex == DEFAULT_TRACK) && (index == DEFAULT_TRACK);
			if (isDisabled) {
				Log.d(TAG, "doSetAudioTrack calling clearSelectionOverrides");
                isBufferingExpected = true;
                trackSelector.setParameters(trackSelector.buildUponParameters().clearSelectionOverrides(C.TRACK_TYPE_AUDIO));
			} else if (trackGroups == null) {
				Log.e(TAG, "Missing the renderers when tried to call SetAudioTrack");
			} else {
				Log.d(TAG, "doSetAudioTrack creating SelectionOverride index(" + groupIndex + ", " + index + ")");
				DefaultTrackSelector.SelectionOverride selectedOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, index);
                isBufferingExpected = true;
				Log.d(TAG, "doSetAudioTrack calling setSelectionOverride");
				trackSelector.setParameters(trackSelector.buildUponParameters().setSelectionOverride(C.TRACK_TYPE_AUDIO, trackGroups, selectedOverride));
			}
		}
		return trackID;
	}

	private TrackGroupArray getTrackGroupArray(int track_type){
		// trackSelector has no mapping until the player has selected tracks, and null is returned
		// until then. The type is passed as the renderer index.
		MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
		if (mappedTrackInfo == null) {
			Log.e(TAG, "Missing the audio track infos from trackSelector");
			return null;
		}
		TrackGroupArray track_group_array =  mappedTrackInfo.getTrackGroups(track_type);
		if(track_group_array == null)
			Log.e(TAG,"Missing the audiorenderers");

		return track_group_array;
	}

	private HashMap<String, Pair<Integer, Integer>> getTracks(int trackType) {
		Log.d(TAG, "getTracks");

		HashMap<String, Pair<Integer, Integer>> trackList = new HashMap<>();

		if (nativePlayer == 0) {
			Log.e(TAG, "getTracks: Missing the native player");
			return trackList;
		}

		final TrackGroupArray trackGroups = getTrackGroupArray(trackType);

		if (trackGroups == null || trackGroups.length == 0) {
			Log.e(TAG, "getTracks: Missing the renderers");
			return trackList;
		}

		// Maps each format ID to its (group, track) position. Null IDs are skipped, and the first
		// position wins for duplicates. For example, two groups both holding ID "a" keep (0, i).
		for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
			TrackGroup group = trackGroups.get(groupIndex);
			for (int i = 0; group != null && i < group.length; i++) {
				String id = group.getFormat(i).id;
				if ((id != null) && !trackList.containsKey(id)) {
					Log.d(TAG, "getTracks: type: " + trackType + ", id: " + id);
					trackList.put(id, new Pair<>(groupIndex, i));
				}
			}
		}
		Log.d(TAG, trackList.toString());
		return trackList;
	}

	@Override
	public void doSetSubtitleState(Boolean enable) throws Exception {
		Log.d(TAG, "doSetSubtitleState: enabled: " + enable + ", isSubtitleEnabled: " + isSubtitleEnabled);
		isSubtitleEnabled = enable;

		// Disabling clears the text override and the stored language. Enabling only sets the flag,
		// and a track is chosen later by doSetSubtitleTrack.
		if (!isSubtitleEnabled) {
			currentSubtitleLanguage = "";
			trackSelector.setParameters(trackSelector.buildUponParameters().clearSelectionOverrides(2));
		}
	}

	@Override
	public String doSetSubtitleTrack(String language) throws Exception {
		Log.d(TAG, "doSetSubtitleTrack called with language:" + language + ", isSubtitleEnabled: " + isSubtitleEnabled);

		// Returns the language when it is selected or already active, and null when it is unknown,
		// when the text groups are missing, or when subtitles are disabled, in which case the text
		// override is cleared.
		if (isSubtitleEnabled) {
			HashMap<String, Pair<Integer, Integer>> tracks = doGetSubtitleTracks();
			Log.d(TAG, String.format("doSetSubtitleTrack: currentSubtitleLanguage[%s] subtitleTrackCount[%d]", currentSubtitleLanguage, tracks.size()));

			if (language.equals(currentSubtitleLanguage)) {
				Log.d(TAG, "doSetSubtitleTrack: active track is already set to: " + language);
				return language;
			}

			if (tracks.isEmpty() || !tracks.containsKey(language)) {
				Log.d(TAG, "doSetSubtitleTrack: language: " + language + " is not available!");
				return null;
			}

			/* select subtitle track */
			int groupIndex = tracks.get(language).first;
			int index = tracks.get(language).second;
			Log.d(TAG, "doSetSubtitleTrack: selecting track with language: " + language + ", newTrack( " + groupIndex + ", " + index + ")");
			final TrackGroupArray trackGroups = getTrackGroupArray(2);

			if (trackGroups == null) {
				Log.e(TAG, "doSetSubtitleTrack: Missing the text renderers when tried to call doSetSubtitleTrack");
			} else {
				Log.d(TAG, "doSetSubtitleTrack: Creating selection override index(" + groupIndex + ", " + index + ")");
				DefaultTrackSelector.SelectionOverride selectedOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, index);
				trackSelector.setParameters(trackSelector.buildUponParameters().setSelectionOverride(2, trackGroups, selectedOverride));
				currentSubtitleLanguage = language;
				return language;
			}
		} else {
			trackSelector.setParameters(trackSelector.buildUponParameters().clearSelectionOverrides(2));
		}

		return null;
	}

	@Override
	public HashMap<String, Pair<Integer, Integer>> doGetSubtitleTracks() {
		Log.d(TAG, "doGetSubtitleTracks called, isSubtitleEnabled: " + isSubtitleEnabled);

		HashMap<String, Pair<Integer, Integer>> tracks = getTracks(2);
		HashMap<String, Pair<Integer, Integer>> subtitleTracks = new HashMap<>();

		TrackGroupArray trackGroups = getTrackGroupArray(2);

		// Subtitle tracks are keyed by language rather than by ID. Only DVB and TTML formats with
		// a language are kept, and for each language the first track found is kept.
		for (Pair<Integer, Integer> pair : tracks.values()) {
			int groupIndex = pair.first;
			int index = pair.second;
			TrackGroup group = trackGroups.get(groupIndex);

			if (group != null) {
				String subtitleTrackName = group.getFormat(index).language;
				String sampleMimeType = group.getFormat(index).sampleMimeType;

				boolean isSubtitle = sampleMimeType.equals(SUBTITLE_TYPE_DVB) || sampleMimeType.equals(SUBTITLE_TYPE_SMPTETT);

				if (isSubtitle && (subtitleTrackName != null) && !subtitleTracks.containsKey(subtitleTrackName)) {
					subtitleTracks.put(subtitleTrackName, new Pair<>(groupIndex, index));
				}
			}

		}

		Log.d(TAG, "doGetSubtitleTracks: " + subtitleTracks.toString());
		return subtitleTracks;
	}

	@Override
	public void doSetCC(Boolean enable) throws Exception {
		Log.d(TAG, "doSetCC: enable: " + enable + ", isCCEnabled: " + isCCEnabled);

		// An unchanged value does nothing. Before the first tracks change, the value is stored for
		// handleCCAndAudioInitialValues.
		if (isCCEnabled == enable) {
			return;
		}

		if (!firstTracksChangeHandled) {
			initialCCState = enable;
			Log.d(TAG, "doSetCC: player is not ready yet, set initialCCState to " + initialCCState + ", will change when ready");
			return;
		}

		HashMap<String, Pair<Integer, Integer>> tracks = getTracks(2);
		Log.d(TAG, "doSetCC: " + tracks.toString());

		if (enable && !tracks.isEmpty()) {
			// Enabling picks the first entry of a HashMap, whose iteration order is not defined.
			// So with several text tracks, which one is chosen is not fixed.
			Map.Entry<String, Pair<Integer, Integer>> entry = tracks.entrySet().iterator().next();
			int groupIndex = entry.getValue().first;
			int index = entry.getValue().second;
			DefaultTrackSelector.SelectionOverride selectedOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, index);
			final TrackGroupArray trackGroups = getTrackGroupArray(2);

			if (trackGroups != null) {
				Log.d(TAG, "doSetCC: creating override for handling CCs");
				trackSelector.setParameters(trackSelector.buildUponParameters().setSelectionOverride(2, trackGroups, selectedOverride));
			} else {
				Log.e(TAG, "Missing the text renderers when tried to call doSetCC");
			}
		} else {
			trackSelector.setParameters(trackSelector.buildUponParameters().clearSelectionOverrides(2));
		}

		// The flag follows the request even when no text track or no track groups were available.
		isCCEnabled = enable;
	}

	@Override
	public void doSetVideoSizeStretch(Boolean enable) throws Exception {
		videoStretchEnabled = enable;
		// NO_VALUE keeps the known aspect ratio and applies the new stretch setting to it.
		handleAspectRatioChange(Format.NO_VALUE);
	}

	@Override
	public boolean IsCloseCaptionEnabled() {
		return isCCEnabled;
	}

	@Override
	public void doSetDrmResponse(String responseStr, com.ericsson.MediaFirstUC.core.C.EUMCPlayerDrmCbType drmRespStatus) {
		byte[] responseData;
		try {
			// ISO-8859-1 turns each character 0 to 255 into one byte, so a binary license carried
			// in a String keeps its bytes.
			responseData = responseStr.getBytes("ISO-8859-1");
			widevineDrmHandler.setDrmResponse(responseData);
			Log.d(TAG, "doSetDrmResponse: DRM response is set");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "doSetDrmResponse: failure", e);
			sendUmcErrorCallback(e);
		}
	}

	@Override
	public boolean haveTracks(int trackType) {
		Log.d(TAG, "haveTracks type=" + trackType);
		final TrackGroupArray trackGroups = getTrackGroupArray(trackType);

		// False before tracks are mapped and when the renderer at that index has no groups.
		return (trackGroups != null && trackGroups.length != 0);
	}

	@Override
	public long doGetCurrentBandwidth() {
		Log.d(TAG, "doGetCurrentBandwidth mediaBitrate=" + mediaBitrate);
		// This is the last format bitrate, audio or video, not a measured throughput.
		return mediaBitrate;
	}

	@Override
	public String doGetPlayerDiagnostics() {
		// Returns a JSON array holding one object, with every value written as a string.
		return  "[{\"BitRate\":\"" + mVideoBitrate + "\","
				+ "\"VideoDecoder\":\"" + videoMimeType + "\","
				+ "\"AudioDecoder\":\"" + audioMimeType + "\","
				+ "\"Discontinuities\":\"" + discontinuityCount + "\","
				+ "\"Rebuffer\":\"" + rebufferCount + "\","
				+ "\"AudioUnderrun\":\"" + audioUnderrunCount + "\","
				+ "\"FramesDropped\":\"" + droppedFrameCount + "\","
				+ "\"LastError\":\"" + lastError + "\"}]";
	}
	
	private static String ExoPlaybackExceptionDescription(ExoPlaybackException exception) {
		String exceptionType;

		// Types not listed give an empty name. For example, a source error with no message whose
		// cause says "timeout" gives "ExoPlayer Source Exception, timeout".
		switch (exception.type) {
			case ExoPlaybackException.TYPE_SOURCE:
				exceptionType = "Source";
				break;
			case ExoPlaybackException.TYPE_RENDERER:
				exceptionType = "Renderer";
				break;
			case ExoPlaybackException.TYPE_UNEXPECTED:
				exceptionType = "Unexpected";
				break;
			default:
				exceptionType = "";

		}
		String description = "ExoPlayer " + exceptionType + " Exception";
		String message = exception.getMessage();


		// When the exception has no message of its own, the cause's message is used. With no
		// message at all, only the type part remains.
		if (message == null || message.isEmpty()) {
			Throwable cause = exception.getCause();
			if (cause != null) {
				message = cause.getMessage();
			}
		}

		if (message != null && !message.isEmpty()) {
			description = description + ", " + message;
		}

		return description;
	}

	private void sendUmcErrorCallback(Exception exception) {

		final long cachedNativePlayer = nativePlayer;
		String desc;
		if (exception instanceof ExoPlaybackException) {

			desc = ExoPlaybackExceptionDescription((ExoPlaybackException) exception);
		} else {
			desc  = exception != null && exception.getMessage() != null ? exception.getMessage() : "Unknown Error";
		}

		String cause = "";
		if (exception != null && exception.getStackTrace() != null) {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			((Exception)exception).printStackTrace(pw);
			cause = sw.toString(); // stack trace as a string
		}

		StringBuilder errorUri = new StringBuilder();
		// The code is also kept in lastError for the diagnostics. The message is the description,
		// ":" and the full stack trace, followed by the failing URI when getErrorCode found one.
		int errorCode = getErrorCode(exception, errorUri);
		lastError = errorCode;

		if (errorUri.length() > 0) {
			postPlayerErrorCallback(cachedNativePlayer, errorCode, desc + ":" + cause + "\nerrorUri:" + errorUri);
		} else {
			postPlayerErrorCallback(cachedNativePlayer, errorCode, desc + ":" + cause);
		}
	}

	private int getErrorCode(Exception exception, StringBuilder errorUri){
		String nullCheckExceptionMessage = (exception != null && exception.getMessage() != null) ? exception.getMessage() : "";

		// network disconnected (check first and return immediately)
		if (!NetworkBroadcastReceiver.isInternetAvailable()) {
			return 831;
		}
		
		// content seek-related errors
		if (exception.getCause() instanceof BehindLiveWindowException) {
			return 128;
		}

		if (exception.getCause() instanceof MediaCodec.CryptoException) {
			if (((MediaCodec.CryptoException)exception.getCause()).getErrorCode() == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION) {
				return 146;
			}
			return 115;
		}

		// The callback's exceptions arrive wrapped in MediaDrmCallbackException.
		if (exception.getCause() instanceof DrmSession.DrmSessionException
				&& exception.getCause().getCause() instanceof MediaDrmCallbackException
				&& exception.getCause().getCause().getCause() instanceof WidevineDrmKeyRequestTimeoutException) {
			return 147;
		}

		// The exception is unwrapped by one level to reach an HttpDataSourceException.
		// nullCheckExceptionMessage still holds the outer message used for the suffix tests below.
		if (!(exception instanceof HttpDataSource.HttpDataSourceException)) {
			exception = exception.getCause() instanceof Exception ? (Exception)exception.getCause() : null;
		}

		if (exception instanceof HttpDataSource.HttpDataSourceException) {
			HttpDataSource.HttpDataSourceException httpDataSourceException = (HttpDataSource.HttpDataSourceException) exception;
			// error code based on the requested resource
			if (!nullCheckExceptionMessage.endsWith(".ts") && !nullCheckExceptionMessage.endsWith(".mp4")) {
				if (nullCheckExceptionMessage.endsWith(".m3u8") || nullCheckExceptionMessage.endsWith(".mpd")) {
					if (httpDataSourceException.getCause() instanceof SocketTimeoutException) {
						// manifest network timeout
						return 820;
					}
					return 821;// manifest error
				}
				
				if (httpDataSourceException instanceof HttpDataSource.InvalidResponseCodeException || httpDataSourceException.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
					DataSpec uri = httpDataSourceException.dataSpec;
					if (uri != null) {
						errorUri.append(uri.uri);
					}
					return 821;
				}
				
				return 830;
			}

			if (httpDataSourceException.getCause() instanceof SocketTimeoutException) {
				// segment network timeout
				return 800;
			}

			return 801;
		}

		return 115;
	}

	private void notifyBufferingStart() {
		// Repeated buffering reports are ignored until notifyBufferingStop closes the current
		// period.
		if (isBuffering) {
			return;
		}

		super.onStateChange(PlayerState.BUFFERING);
		isBuffering = true;
		postPlayerCallback(nativePlayer, UMC_PLAYER_CB_BUFFERING_START.ordinal(), null, null);

        // Buffering that no prepare, seek or audio change announced counts as a rebuffer and an
        // underrun. The announcement is consumed either way.
        if (!isBufferingExpected) {
			rebufferCount++;
            postPlayerCallback(nativePlayer, UMC_PLAYER_CB_BUFFER_UNDERRUN.ordinal(), null, null);
        }
        isBufferingExpected = false;
	}

	private void notifyBufferingStop() {
		// Runs under preloadLock so it cannot interleave with doPreload. The first completed
		// buffering period marks the initial buffer as done.
		synchronized (preloadLock) {
			if (isBuffering) {
				super.onStateChange(PlayerState.BUFFERING_COMPLETED);
				postPlayerCallback(nativePlayer, UMC_PLAYER_CB_BUFFERING_END.ordinal(), null, null);
				isBuffering = false;

				if (!initialBufferDone) {
					initialBufferDone = true;
				}
			}

            // A pending preload completes on any call, even when no buffering period was open.
            if (preloading) {
				handlePreloadComplete();
			}
		}
	}

	/**
	 * Resets only the timeline offsets. The first-tracks flag, the bookmark flag and the track
	 * choices are left untouched.
	 */
	private void clearState() {
		previousPeriodPositionInWindowMs = 0;
		periodPositionInWindowMsDiff = 0;
		firstTimelineChangeHandled = false;
		startingPositionOffsetMs = -1;
	}

    DefaultTrackSelector getTrackSelector() {
		return trackSelector;
	}

	private static String getContentTypeString(@C.ContentType int type) {
		switch (type) {
		case C.TYPE_DASH:
			return "DASH";
		case C.TYPE_SS:
			return "SS";
		case C.TYPE_HLS:
			return "HLS";
		case C.TYPE_OTHER:
		default:
			// Types not listed are logged as OTHER.
			return "OTHER";
		}
	}
	
	static String stateToString(int state) {
		switch (state) {
		case Player.STATE_IDLE:
			return "Idle";
		case Player.STATE_BUFFERING:
			return "Buffering";
		case Player.STATE_READY:
			return "Ready";
		case Player.STATE_ENDED:
			return "Ended";
		default:
			// Unknown states map to an empty string in the logs.
			return "";
		}
	}
}
