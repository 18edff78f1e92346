/*
 * Wraps a VOCommonPlayer as a BasePlayer. It turns PlayerManager requests into player calls and
 * turns player events into callbacks posted to the native side through nativePlayer. The
 * constructor registers a layout handler whose initLayout builds a surface view on the UI thread.
 * handleSurfaceCreated then waits for doSetDataSource to release setDataSourceLatch, picks a plain
 * or Custodian player from the URL suffix, initialises it and opens the media asynchronously.
 * Subtitle style is kept in captionStyle, so setters work before a player exists and
 * setToCaptionStyle can replay them. DRM licence requests go out through acquireRights and come
 * back through doSetDrmResponse, with getResponse blocking on entitlementLatch in between.
 */
package com.ericsson.MediaFirstUC.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.widget.RelativeLayout;

import com.ericsson.MediaFirstUC.core.Assertions;
import com.ericsson.MediaFirstUC.core.C.EUMCPlayerCbType;
import com.ericsson.MediaFirstUC.core.C.EUMCPlayerDrmCbType;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.NativeHelper;
import com.ericsson.MediaFirstUC.player.PlayerManager.PLAYER_TYPES;
import com.ericsson.MediaFirstUC.player.telvinex.AES128EntitlementHandoffDelegateImpl;
import com.ericsson.MediaFirstUC.player.telvinex.NotificationDelegateImpl;
import com.ericsson.MediaFirstUC.player.telvinex.WidevineEntitlementHandoffDelegateImpl;
import com.ericsson.MediaFirstUC.playerLayout.IPlayerLayoutHandler;
import com.ericsson.MediaFirstUC.playerLayout.PlayerLayoutManager;
import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianPlayer;
import com.obmelia.drm.agent.downloadable.custodian.android.DRMTechnology;
import com.obmelia.drm.agent.downloadable.custodian.android.DeviceIntegrityCheckAsyncCallback;
import com.obmelia.drm.agent.downloadable.custodian.android.DeviceIntegrityCheckResult;
import com.obmelia.drm.agent.downloadable.custodian.android.PKIType;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementOptions;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementRequest;
import com.obmelia.drm.agent.downloadable.custodian.android.entitlement.EntitlementResponse;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetIndex;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetProperty;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_DECODER_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ZOOM_MODE;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.telvinex.OSMPUtils.voLog;
import com.telvinex.OSMPUtils.voSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;

public class UCTelviNexPlayer extends BasePlayer {

	/**
	 * Bit flags that setPreloadBufferState ORs together while preloading: video end is 1 and audio
	 * end is 2. AUDIO_VIDEO_BUFFER_END is their OR, 3, and handleBufferState and
	 * handlePlaystateChanged compare the accumulated int against it.
	 */
	protected enum PreloadBufferState {
		NONE(0),
		VIDEO_BUFFER_END(1),
		AUDIO_BUFFER_END( 2 ),
		AUDIO_VIDEO_BUFFER_END( VIDEO_BUFFER_END.getValue() | AUDIO_BUFFER_END.getValue() ),
		;
		private final int value ;
		PreloadBufferState(int value) { this.value = value ; }
		public int getValue() { return value ; }
	} 	
	/**
	 * Layout hooks handed to PlayerLayoutManager in the constructor. They build and remove this
	 * player's own surface view; the Surface passed to initLayout is ignored, and
	 * shouldReuseSurface answers false.
	 */
	private class UCTelviNexLayoutHandler implements IPlayerLayoutHandler
	{

		/**
		 * Identifies the handler by the ordinal of UMC_PLAYER_TELVINEX, the same type the
		 * constructor makes current.
		 */
		public int getPlayerID() {
			return PLAYER_TYPES.UMC_PLAYER_TELVINEX.ordinal();
		}

		public void initLayout(RelativeLayout videoFrameLayout, Surface vidSurface) {	
			surfaceSetup(videoFrameLayout);
		}

		public void deinitLayout(RelativeLayout videoFrameLayout) {
			surfaceCleanup(videoFrameLayout);
		}

		public boolean shouldReuseSurface()
		{
			return false;
		}
	}

	/**
	 * Context from Helper, used for assets, file and library paths, the surface view and player
	 * init.
	 */
	private final Context context;
	/**
	 * The worker handler and eventHandler are created before the layout is touched, because
	 * initLayout runs surfaceSetup, which registers eventHandler as the surface callback. The
	 * layout steps go deinit, register, set type, init, so the current layout is torn down before
	 * this handler is made current and asked to build its view.
	 */
	UCTelviNexPlayer(PlayerManager p, long nativePlayer) {// constructor
		super(p, nativePlayer);
		Log.d(TAG,"UCTelviNexPlayer called");
		context = Helper.getContext();
		workHandler = new Handler(getWorkerLooper());
		eventHandler = new UCTelviNexEventHandler(this);
		PlayerLayoutManager.getInstance().deinitLayout();
		PlayerLayoutManager.getInstance().registerLayoutHandler(new UCTelviNexLayoutHandler());
		PlayerLayoutManager.getInstance().setCurrentPlayerType(PLAYER_TYPES.UMC_PLAYER_TELVINEX);
		PlayerLayoutManager.getInstance().initLayout();
	}

	/**
	 * Lazily starts a HandlerThread kept in the static workerThread, so later instances reuse the
	 * same thread and looper. An exception while creating it is logged and gives null.
	 */
	private synchronized Looper getWorkerLooper() {
		if (workerThread == null) {
			try {
				workerThread = new HandlerThread("VOPlayerWorker");
				workerThread.start();
			} catch (Exception e) {
				Log.e(TAG, "Error creating TelviNexPlayer worker thread: " + e.getMessage() );
				return null;
			}
		}
		return workerThread.getLooper();
	}

	/**
	 * Runs on the UI thread because the view is created and attached there. The new surface view
	 * gets eventHandler as its holder callback, so surface events reach this player. In app mode
	 * the view is added to videoFrameLayout if it has no parent. In SDK mode it is not attached
	 * here; instead it is handed to the native side through postPushSurface under
	 * UMC_PLAYER_CB_PLATFORM_DATA, tagged surfaceCreated.
	 */
	private void surfaceSetup(final RelativeLayout videoFrameLayout) {
		Log.d(TAG, "surfaceSetup");

		Helper.getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "UCTelviNexPlayer creating SurfaceView");
					voSurfaceView = new voSurfaceView(context);
					voSurfaceView.getHolder().addCallback(eventHandler);
					voSurfaceView.setSecure(true);
					if (!NativeHelper.isSdk())
					{
						if (voSurfaceView.getParent() == null) {
							videoFrameLayout.addView(voSurfaceView);
						}
					}
					else
					{
						postPushSurface(nativePlayer, EUMCPlayerCbType.UMC_PLAYER_CB_PLATFORM_DATA.ordinal(), "surfaceCreated", voSurfaceView);
					}
				} catch (Exception e) {
					Log.e(TAG, "UCTelviNexPlayer fails to create the SurfaceView, e=" + e.getMessage());
				}
			}
		});
	}

	/**
	 * Removes the view from the layout on the UI thread in app mode. In SDK mode surfaceSetup
	 * never added it, so nothing is removed. Exceptions are logged, not thrown.
	 */
	private void surfaceCleanup(final RelativeLayout videoFrameLayout) {
		Log.d(TAG, "surfaceCleanup");
		Helper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (!NativeHelper.isSdk())
						videoFrameLayout.removeView(voSurfaceView);
				}
				catch (Exception e){
					Log.e(TAG, "surfaceCleanup: failed with exception, e=" + e.getMessage(), e);
				}
			}
		});
	}
	/**
	 * Zeroes the native handle, so callbacks posted after this point carry 0 instead of the
	 * released native player.
	 */
	@Override
	public void doPreReleaseTasks() {
		Log.d(TAG,"doPreReleaseTasks called");
		nativePlayer = 0;
	}

	/**
	 * Copies the named asset into the directory from getUserPath and returns the new File. On an
	 * IOException it deletes the partial file and returns null, which setupParameters checks. The
	 * asset is read in one read call sized by available(), so the copy holds as many bytes as that
	 * call delivered.
	 */
	private File copyFile(String filename) {
		Log.d(TAG, "copyFile called");
		String userPath = getUserPath(context);
		File file = new File(userPath + "/" + filename );
		Log.d(TAG,"set file location " + file.getPath());
		InputStream is = null;
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(file);
			is = context.getAssets().open(filename);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			out.write(buffer);
			out.close();
		} catch (IOException e) {
			Log.e(TAG,"cannot copy file " + filename + " " + e.toString() );
			Log.d(TAG,"deleting " + file.getName());
			file.delete();
			file =null;
		} finally {
			try {
				if (is!=null) is.close();
				Assertions.assertNotNull(out);
				out.close();
			} catch (Exception ex) {
				Log.e(TAG,"cannot close stream " + ex.toString());
			}
		}
		return file;
	}

	/**
	 * Starts from filesDir plus the package name and replaces it with applicationInfo.dataDir when
	 * the package lookup succeeds. The fallback is used only if the app cannot find its own
	 * package.
	 */
	private String getUserPath(Context context ) {
		Log.d(TAG,"getUserPath called");
		String packageName = context.getPackageName();
		String userPath= context.getFilesDir().getPath() + "/" + packageName ;
		try {
			userPath = context.getPackageManager().getPackageInfo(packageName, 0 ).applicationInfo.dataDir;
		} catch ( PackageManager.NameNotFoundException e){
			Log.d(TAG, "cannot find package name " + e.toString());
		}
		return userPath;
	}

	/**
	 * Rebuilds subtitleLang2Track from scratch on every call, keyed by the part of the track
	 * language before the first hyphen and valued (subtitle index, 0). Tracks with no language, or
	 * of type CC608 or CC708, are left out, and a null player leaves the map empty. A later track
	 * with the same key overwrites an earlier one. Example: language a-b on index 2 stores key a
	 * with (2, 0).
	 */
	private void  populateSubtitleMap() {
		Log.d(TAG, "populateSubtitleMap called");
		subtitleLang2Track = new HashMap<String,Pair<Integer,Integer>>();
		if (mediaPlayer !=null)
		{
			int subtitleCount = mediaPlayer.getSubtitleCount();
			Log.d(TAG, "num of subtitles " + subtitleCount);
			for (int i =0;i<subtitleCount;i++){
				Log.d(TAG, "subtitle " + i);
				VOOSMPAssetProperty prop = mediaPlayer.getSubtitleProperty(i);
				int count = prop.getPropertyCount();
				String language ="";
				String type ="";
				for (int j=0;j<count;j++){
					String key = (String)prop.getKey(j);
					String value =(String)prop.getValue(j);
					Log.d(TAG, key + ": " + value);
					if (TRACK_LANGUAGE.equals(key)){
						if (value.contains(HYPHEN)) {
							language = value.substring(0,value.indexOf(HYPHEN));
						} else {
							language = value;
						}
					}
					if (TRACK_TYPE.equals(key)) {
						type = value;
					}
				}
				if (!language.isEmpty() && !type.equals(CC_TYPE_608) && !type.equals(CC_TYPE_708)) {
					subtitleLang2Track.put(language,new Pair<Integer,Integer>(i,0));
				}
			}
			Log.d(TAG,"populateSubtitleMap: " + subtitleLang2Track.toString());
		}
	}
	private int getPreloadBufferState() {
		return preloadBufferState;
	}
	/**
	 * NONE clears the bits; any other state is ORed in, so arrival order does not matter. Video
	 * (1) then audio (2) gives 3, which equals AUDIO_VIDEO_BUFFER_END, and repeating a state
	 * leaves the value unchanged.
	 */
	protected void setPreloadBufferState(PreloadBufferState state) {
		if( state == PreloadBufferState.NONE) {
			preloadBufferState = PreloadBufferState.NONE.getValue() ;
		} else {
			preloadBufferState |= state.getValue() ;
		}
	}
	/**
	 * Reports STOPPED when no player exists, which lets doStopPlayback treat a missing player as
	 * already stopped.
	 */
	private VOOSMPType.VO_OSMP_STATE getPlayerState(){
		if ( mediaPlayer == null) {
			return VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
		}
		return mediaPlayer.getPlayerState();
	}
	/**
	 * Sets preloading before starting. As a result, handleBufferState pauses the player once both
	 * buffers end, and handlePlaystateChanged swallows state callbacks until handlePreloadComplete
	 * clears the flag.
	 */
	@Override
	public void doPreload() throws Exception{
		preloading = true ;
		doStartPlaying();
	}
	/**
	 * Restores captionStyle to the default typeface, opaque black background, opaque white font
	 * and edge, no underline, edge type 0, size scale 100 and window color 0, which has zero
	 * alpha. The stored style changes even without a player; with a player, a failed reset throws.
	 */
	@Override
	public void doResetSubtitleParameter() throws Exception{
		Log.d(TAG,"doResetSubtitleParameter called");
		captionStyle.setTypeface(CaptionStyleSetting.DEFAULT_TYPEFACE);
		captionStyle.setBackgroundColor(0xff000000);
		captionStyle.setFontColor(0xffffffff);
		captionStyle.setUnderline(false);
		captionStyle.setEdgeColor(0xffffffff);
		captionStyle.setEdgeType(0);
		captionStyle.setFontSizeScale(100);
		captionStyle.setWindowColor(0);

		if (mediaPlayer != null)
		{
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.resetSubtitleParameter();
			if (retCode != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
				throw new Exception("doResetSubtitleParameter failed") ;
			}
		}
	}
	/**
	 * Posts AUDIO_MUTED only after mute succeeds. A failure posts an error through
	 * logAndNotifyError and throws, and with no player the call does nothing.
	 */
	@Override
	public void doMute() throws Exception{
		Log.d(TAG,"doMute called");
		if (mediaPlayer != null)
		{
			Log.d(TAG,"doMute" );
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.mute();
			if (retCode != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
				logAndNotifyError(retCode.getValue(), "doMute") ;
				throw new Exception("VO player doMute failed") ;
			}
			postPlayerCallback(nativePlayer, EUMCPlayerCbType.UMC_PLAYER_CB_AUDIO_MUTED.ordinal(), null, null );
		}
	}
	/**
	 * Mirrors doMute: AUDIO_UNMUTED is posted only after unmute succeeds, and a missing player
	 * makes this a no-op.
	 */
	@Override
	public void doUnmute() throws Exception{
		Log.d(TAG,"doUnmute called");
		if (mediaPlayer != null)
		{
			Log.d(TAG,"doUnmute" );
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.unmute();
			if (retCode != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
				logAndNotifyError(retCode.getValue(), "doUnmute") ;
				throw new Exception("VO player doUnmute failed") ;
			}
			postPlayerCallback(nativePlayer, EUMCPlayerCbType.UMC_PLAYER_CB_AUDIO_UNMUTED.ordinal(), null, null );
		}
	}
	/**
	 * Updates the stored style before talking to the player, so a value set while there is no
	 * player is kept and later applied by setToCaptionStyle. Example: a stored 0x80000000 with
	 * color 0x00ff00 becomes 0x8000ff00. The player receives color as passed, not masked.
	 */
	@Override
	public void doSetSubtitleFontBackgroundColor(int color)throws Exception{
		Log.d(TAG,"doSetSubtitleFontBackgroundColor called");
		// clear the color and use the incoming to set only the RGB bits
		captionStyle.setBackgroundColor(
				(captionStyle.getBackgroundColor() & ~0xffffff) |
				(color & 0xffffff) );


		if (mediaPlayer != null)
		{
			Log.d(TAG,"doSetSubtitleFontBackgroundColor " + color);
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.setSubtitleFontBackgroundColor(color);
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				throw new Exception("VO player doSetSubtitleFontBackgroundColor failed") ;
			}
		}
	}
	/**
	 * Replaces only the alpha byte of the stored background. Because << binds tighter than &,
	 * getAlphaValue(opacity) is shifted left 24 and then masked to the top byte, before being
	 * joined with the stored RGB. The player gets the raw opacity, while setToCaptionStyle later
	 * derives the value it sends from the stored alpha as alpha * 100 / 255.
	 */
	@Override
	public void doSetSubtitleFontBackgroundOpacity(int opacity)throws Exception{
		Log.d(TAG,"doSetSubtitleFontBackgroundOpacity called");
		// clear the A bits and reset the A bits with the find 0-FF value
		captionStyle.setBackgroundColor(
				(getAlphaValue(opacity) << 24 & ~(0xffffff)) |
				(captionStyle.getBackgroundColor() & 0xffffff) );

		if (mediaPlayer != null)
		{
			Log.d(TAG,"doSetSubtitleFontBackgroundOpacity " + opacity);
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.setSubtitleFontBackgroundOpacity(opacity);
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				throw new Exception("VO player doSetSubtitleFontBackgroundOpacity failed") ;
			}
		}
	}
	/**
	 * Recomputes the typeface style while keeping the italic bit. Turning bold on for an italic
	 * face gives BOLD_ITALIC; turning it off gives ITALIC. A face already in the requested state
	 * is left alone, and a new Typeface is created only when the style changes.
	 * captionStyle.getTypeface() must not be null, as its style is read directly.
	 */
	@Override
	public void doSetSubtitleFontBold(boolean isBold)throws Exception{
		Log.d(TAG,"doSetSubtitleFontBold called");
		Typeface tf = captionStyle.getTypeface();
		int style = tf.getStyle();
		if (isBold && !tf.isBold())
		{
			style = (tf.isItalic() ? Typeface.BOLD_ITALIC : Typeface.BOLD);
		}
		else if(!isBold && tf.isBold())
		{
			style = (tf.isItalic() ? Typeface.ITALIC : Typeface.NORMAL);
		}
		if (style!=tf.getStyle()) {			
			captionStyle.setTypeface(Typeface.create(tf, style));
		}
		if (mediaPlayer != null)
		{
			Log.d(TAG,"doSetSubtitleFontBold " + isBold);
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.setSubtitleFontBold(isBold);
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				throw new Exception("VO player doSetSubtitleFontBold failed") ;
			}
		}

	}
	/**
	 * Same RGB-only update as the background color, applied to the font color, so the alpha set by
	 * doSetSubtitleFontOpacity survives.
	 */
	@Override
	public void doSetSubtitleFontColor(int color)throws Exception{
		Log.d(TAG,"doSetSubtitleFontColor called");
		// clear the color and use the incoming to set only the RGB bits
		captionStyle.setFontColor(
				(captionStyle.getFontColor() & ~0xffffff) |
				(color & 0xffffff ) );

		if (mediaPlayer != null)
		{
			Log.d(TAG,"doSetSubtitleFontColor " + color);
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.setSubtitleFontColor(color);
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				throw new Exception("VO player doSetSubtitleFontColor failed") ;
			}
		}
	}
	/**
	 * Keeps the stored edge alpha and replaces its RGB, then forwards color unchanged to the
	 * player.
	 */
	@Override
	public void doSetSubtitleFontEdgeColor(int color)throws Exception{
		Log.d(TAG,"doSetSubtitleFontEdgeColor called");
		// clear the color and use the incoming to set only the RGB bits
		captionStyle.setEdgeColor(
				(captionStyle.getEdgeColor() & ~0xffffff) |
				(color & 0xffffff ) );
		if (mediaPlayer != null)
		{
			Log.d(TAG,"doSetSubtitleFontEdgeColor " + color);
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.setSubtitleFontEdgeColor(color);
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				throw new Exception("VO player doSetSubtitleFontEdgeColor failed") ;
			}
		}
	}
	/**
	 * Writes the alpha byte of the stored edge color and keeps its RGB, as done for the background
	 * opacity.
	 */
	@Override
	public void doSetSubtitleFontEdgeOpacity(int opacity)throws Exception{
		Log.d(TAG,"doSetSubtitleFontEdgeOpacity called");
		// clear the A bits and reset the A bits with the find 0-FF value
		captionStyle.setEdgeColor(
				(getAlphaValue(opacity) << 24 & ~(0xffffff)) |
				(captionStyle.getEdgeColor() & 0xffffff ) );

		if (mediaPlayer != null)
		{
			Log.d(TAG,"doSetSubtitleFontEdgeOpacity " + opacity);
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.setSubtitleFontEdgeOpacity(opacity);
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				throw new Exception("VO player doSetSubtitleFontEdgeOpacity failed") ;
			}
		}
	}
	/**
	 * Stored as given with no range check here. The player decides which values it accepts, and a
	 * rejection throws.
	 */
	@Override
	public void doSetSubtitleFontEdgeType(int edgeType)throws Exception{
		Log.d(TAG,"doSetSubtitleFontEdgeType called");
		captionStyle.setEdgeType(edgeType);
		if (mediaPlayer != null)
		{
			Log.d(TAG,"doSetSubtitleFontEdgeType " + edgeType);
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.setSubtitleFontEdgeType(edgeType);
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				throw new Exception("VO player doSetSubtitleFontEdgeType failed") ;
			}
		}
	}
	/**
	 * Mirror of doSetSubtitleFontBold with the bits swapped: the bold bit is kept while italic is
	 * added or removed. For example, a bold face with italic turned on becomes BOLD_ITALIC.
	 */
	@Override
	public void doSetSubtitleFontItalic(boolean isItalic)throws Exception{
		Log.d(TAG,"doSetSubtitleFontItalic called");
		Typeface tf = captionStyle.getTypeface();
		int style = tf.getStyle();
		if (isItalic && !tf.isItalic())
		{
			style = (tf.isBold() ? Typeface.BOLD_ITALIC : Typeface.ITALIC);
		}
		else if(!isItalic && tf.isItalic())
		{
			style = (tf.isBold() ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (style!=tf.getStyle()) {			
			captionStyle.setTypeface(Typeface.create(tf, style));
		}
		if (mediaPlayer != null)
		{
			Log.d(TAG,"doSetSubtitleFontItalic " + isItalic);
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.setSubtitleFontItalic(isItalic);
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				throw new Exception("VO player doSetSubtitleFontItalic failed") ;
			}
		}
	}
	/**
	 * setToCaptionStyle replays the stored name but skips a null or empty one, so clearing the
	 * name here does not send an empty font name on the next replay.
	 */
	@Override
	public void doSetSubtitleFontName(String name)throws Exception{
		Log.d(TAG,"doSetSubtitleFontName called");
		captionStyle.setName(name);
		if (mediaPlayer != null)
		{
			Log.d(TAG,"doSetSubtitleFontName " + name);
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.setSubtitleFontName(name);
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				throw new Exception("VO player doSetSubtitleFontName failed") ;
			}
		}
	}
	/**
	 * Sets the alpha of the stored font color. Together with doSetSubtitleFontColor this builds
	 * one ARGB value.
	 */
	@Override
	public void doSetSubtitleFontOpacity(int opacity)throws Exception{
		Log.d(TAG,"doSetSubtitleFontOpacity called");
		// clear the A bits and reset the A bits with the find 0-FF value
		captionStyle.setFontColor(
				(getAlphaValue(opacity) << 24 & ~(0xffffff)) |
				(captionStyle.getFontColor() & 0xffffff));

		if (mediaPlayer != null)
		{
			Log.d(TAG,"doSetSubtitleFontOpacity " + opacity);
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.setSubtitleFontOpacity(opacity);
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				throw new Exception("VO player doSetSubtitleFontOpacity failed") ;
			}
		}
	}
	/**
	 * Stored and forwarded unchanged; doResetSubtitleParameter puts it back to 100.
	 */
	@Override
	public void doSetSubtitleFontSizeScale(int sizeScale)throws Exception{
		Log.d(TAG,"doSetSubtitleFontSizeScale called");
		captionStyle.setFontSizeScale(sizeScale);
		if (mediaPlayer != null)
		{
			Log.d(TAG,"doSetSubtitleFontSizeScale " + sizeScale);
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.setSubtitleFontSizeScale(sizeScale);
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				throw new Exception("VO player doSetSubtitleFontSizeScale failed") ;
			}
		}
	}
	/**
	 * The stored flag is what setToCaptionStyle replays through isUnderline.
	 */
	@Override
	public void doSetSubtitleFontUnderline(boolean isUnderline)throws Exception{
		Log.d(TAG,"doSetSubtitleFontUnderline called");
		captionStyle.setUnderline(isUnderline);
		if (mediaPlayer != null)
		{
			Log.d(TAG,"doSetSubtitleFontUnderline " + isUnderline);
			VO_OSMP_RETURN_CODE  retCode = mediaPlayer.setSubtitleFontUnderline(isUnderline);
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				throw new Exception("VO player doSetSubtitleFontUnderline failed") ;
			}
		}
	}
	/**
	 * Keeps the window alpha and takes the new RGB. After doResetSubtitleParameter the stored
	 * value is 0, so an RGB set alone stays at zero alpha until the window opacity is also set.
	 */
	@Override
	public void doSetSubtitleWindowBackgroundColor(int color)throws Exception{
		Log.d(TAG,"doSetSubtitleWindowBackgroundColor called");
		captionStyle.setWindowColor(
				(captionStyle.getWindowColor() & ~0xffffff) |
				(color & 0xffffff ) );
		if (mediaPlayer != null)
		{
			Log.d(TAG,"doSetSubtitleWindowBackgroundColor " + color);
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.setSubtitleWindowBackgroundColor(color);
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				throw new Exception("VO player doSetSubtitleWindowBackgroundColor failed") ;
			}
		}
	}
	/**
	 * Sets the alpha of the stored window color while keeping its RGB.
	 */
	@Override
	public void doSetSubtitleWindowBackgroundOpacity(int opacity)throws Exception{
		Log.d(TAG,"doSetSubtitleWindowBackgroundOpacity called");
		captionStyle.setWindowColor(
				(getAlphaValue(opacity) << 24 & ~(0xffffff)) |
				(captionStyle.getWindowColor() & 0xffffff));
		if (mediaPlayer != null)
		{
			Log.d(TAG,"doSetSubtitleWindowBackgroundOpacity " + opacity);
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.setSubtitleWindowBackgroundOpacity(opacity);
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				throw new Exception("VO player doSetSubtitleWindowBackgroundOpacity failed") ;
			}
		}
	}
	/**
	 * Replays the whole stored style into the player, splitting each ARGB value into RGB and a
	 * 0-100 opacity. Alpha 0xff gives 255*100/255 = 100, and alpha 0x80 gives 128*100/255 = 50
	 * after integer division. Each setter stores into captionStyle again, so the round trip
	 * rewrites the stored alpha through getAlphaValue. A single try covers all the calls, so the
	 * first failure skips the rest and is only logged.
	 */
	private void setToCaptionStyle() {
		Log.d(TAG,"setToCaptionStyle called");
		try {
			doSetSubtitleFontBackgroundColor(captionStyle.getBackgroundColor() & 0xffffff);
			doSetSubtitleFontBackgroundOpacity( (captionStyle.getBackgroundColor() >>24 & 0xff) * 100 / 255 );
			doSetSubtitleFontBold( captionStyle.getTypeface().isBold() );
			doSetSubtitleFontColor(captionStyle.getFontColor() & 0xffffff);
			doSetSubtitleFontEdgeColor(captionStyle.getEdgeColor() & 0xffffff);
			doSetSubtitleFontEdgeOpacity( (captionStyle.getEdgeColor() >>24 & 0xff) * 100 / 255 );
			doSetSubtitleFontEdgeType(captionStyle.getEdgeType());
			doSetSubtitleFontItalic(captionStyle.getTypeface().isItalic());
			String name = captionStyle.getName();
			if ( name!=null && name.length() > 0 ) {
				doSetSubtitleFontName(captionStyle.getName());
			}
			doSetSubtitleFontOpacity( (captionStyle.getFontColor() >>24 & 0xff) * 100 / 255 );
			doSetSubtitleFontSizeScale(captionStyle.getFontSizeScale() );
			doSetSubtitleFontUnderline(captionStyle.isUnderline());
			doSetSubtitleWindowBackgroundColor(captionStyle.getWindowColor() & 0xffffff);
			doSetSubtitleWindowBackgroundOpacity( (captionStyle.getWindowColor() >> 24 & 0xff) * 100 / 255 );
		} catch (Exception e) {
			Log.e(TAG,e.getMessage());
		}		
	}

	/**
	 * Records the URL and a fresh entitlement latch, then releases setDataSourceLatch, which
	 * handleSurfaceCreated waits on. When HDMI is blocked and connected, it posts error 219 and
	 * returns first. The latch then stays closed, and handleSurfaceCreated gives up after
	 * LATCH_TIMEOUT without building a player.
	 */
	@Override
	public synchronized void doSetDataSource(String dataSource) {
		Log.d(TAG,"doSetDataSource called, datasource=" + dataSource);
		url=dataSource;
		entitlementLatch = new CountDownLatch(1);
		if (isHDMIBlocked && isHDMIConnected()) {
			postPlayerErrorCallback(nativePlayer, 219,"HDMI blocked. Player Exiting...");
			return;
		}
		setDataSourceLatch.countDown();
	}

	/**
	 * Switches media on the existing player. Seek state is cleared so doGetCurrentPosition reads
	 * the player again. The player is then stopped, closed and reopened through openMedia with the
	 * new URL, with no init or DRM setup. mediaPlayer must already exist, as it is used without a
	 * null check.
	 */
	@Override
	public void doReplaceDataSource(String dataSource) {
		Log.d(TAG, "doReplaceDataSource called, dataSource=" + dataSource);
		// Reset the seeking flag & time back
		seeking = false ;
		videoPosition = 0 ;
		this.url = dataSource;
		entitlementLatch = new CountDownLatch(1);
		mediaPlayer.stop();
		mediaPlayer.close();
		openMedia();
	}

	/**
	 * Seeks only in OPENED, PLAYING or PAUSED; other states are logged and ignored without a
	 * callback. The target is stored in videoPosition and seeking is set, so doGetCurrentPosition
	 * returns the target until handleSeekComplete clears the flag.
	 */
	@Override
	public void doSeekToPosition(long pos) {
		VO_OSMP_STATE voplayerState = getPlayerState();
		Log.d(TAG,"doSeekToPosition called in state=" + voplayerState + " to position=" + pos);
		if ( mediaPlayer == null ) {
			Log.e(TAG,"doSeekToPosition called failed - player is null");
			postPlayerErrorCallback(nativePlayer, 115,"doSeekToPosition called failed - player is null");
			return;
		}
		if (voplayerState != VO_OSMP_STATE.VO_OSMP_STATE_OPENED &&
				voplayerState != VO_OSMP_STATE.VO_OSMP_STATE_PLAYING &&
				voplayerState != VO_OSMP_STATE.VO_OSMP_STATE_PAUSED )
		{
			Log.e(TAG,"doSeekToPosition called in wrong state=" + voplayerState.name());
			return;
		}
		seeking = true ;
		videoPosition = pos ;
		mediaPlayer.setPosition(pos);		
		Log.d(TAG,"VO player state after seek: " + getPlayerState());
	}

	/**
	 * Returns the player's duration, or 0 with error 115 posted when there is no player.
	 */
	@Override
	public long doGetDuration() {
		Log.d(TAG,"doGetDuration called");
		if (mediaPlayer != null) {
			Log.d(TAG,"duration is " + mediaPlayer.getDuration() ) ;
			return mediaPlayer.getDuration();
		} else {
			Log.e(TAG,"doGetDuration failed - player is null");
			postPlayerErrorCallback(nativePlayer, 115,"doGetDuration failed - player is null");
			return 0;
		}
	}

	@Override
	public long doGetCurrentPosition() {
		// If we are seeking then we cannot query the actual position of the player until
		// the seek complete callback arrives.
		if ( seeking ) {
			return videoPosition ;
		}

		// The runnable stores the player position, or 0 when there is no player, into
		// videoPosition. The value returned is whatever videoPosition holds when postToHandler
		// returns, which is the previously stored position if the runnable has not yet run.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null) {
					videoPosition = mediaPlayer.getPosition();
				} else {
					videoPosition = 0;
				}
			}
		};
		postToHandler(runnable);
		Log.d(TAG, "doGetCurrentPosition called, position is " + videoPosition);
		return videoPosition;
	}
	/**
	 * Returns the last bitrate passed to handleBitrateChange, 0 before the first one.
	 */
	@Override
	public long doGetCurrentBandwidth() {
		Log.d(TAG,"doGetCurrentBandwidth called, currentBirate=" + currentBitrate + " (bps)");
		return currentBitrate;
	}

	/**
	 * Takes one of three paths by state. PLAYING or PAUSED sets sendStopCallback and calls stop,
	 * leaving playerStoppedEvent and the STOPPED callback to handlePlaystateChanged. Other
	 * non-STOPPED states set the event and post STOPPED at once. STOPPED with no player does the
	 * same, while STOPPED with a player posts nothing.
	 */
	@Override
	public void doStopPlayback() throws Exception {
		VO_OSMP_STATE state = getPlayerState();
		Log.d(TAG,"doStopPlayback called in state " + state);
		if (state == VO_OSMP_STATE.VO_OSMP_STATE_STOPPED) {
			Log.e(TAG, "VO player stop called while already is stopped state");
			if (  mediaPlayer == null) {
				Log.e(TAG, "doStopPlayback called when player is null") ;
				playerStoppedEvent.set();
				postPlayerCallback(nativePlayer, EUMCPlayerCbType.UMC_PLAYER_CB_PLAY_STOPPED.ordinal(), null, null);
			}
		} else if (state == VO_OSMP_STATE.VO_OSMP_STATE_PLAYING ||
				state == VO_OSMP_STATE.VO_OSMP_STATE_PAUSED) {
			sendStopCallback = true;
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.stop();
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				logAndNotifyError(retCode.getValue(), "doStopPlayback") ;
				throw new Exception("VO player doStopPlayback failed") ;
			}
		}else { //redundant invocation of stop
			Log.d(TAG,"doStopPlayback called in wrong state=" + state.name() + ", sending UMC_PLAYER_CB_PLAY_STOPPED");
			playerStoppedEvent.set(); 
			postPlayerCallback(nativePlayer, EUMCPlayerCbType.UMC_PLAYER_CB_PLAY_STOPPED.ordinal(), null, null);
		}
	}

	/**
	 * Waits up to 1500 ms for playerStoppedEvent, which doStopPlayback or handlePlaystateChanged
	 * sets. A timeout is only logged, so the caller continues either way.
	 */
	@Override
	public void blockIfStopping() {
		try {
			if ( !playerStoppedEvent.waitOne(1500) ){
					Log.e(TAG,"blockIfStopping timed out waiting for player stopped state");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pauses only from PLAYING; in other states the call is logged and ignored. A null player
	 * posts error 115, and a failed pause posts an error and throws.
	 */
	@Override
	public void doPause() throws Exception {
		VO_OSMP_STATE state = getPlayerState();
		Log.d(TAG,"doPause called in state " + state);
		if ( mediaPlayer == null ) {
			Log.e(TAG,"doPause called failed - player is null");
			postPlayerErrorCallback(nativePlayer, 115,"doPause called failed - player is null");
			return;
		}
		if ( state == VO_OSMP_STATE.VO_OSMP_STATE_PLAYING ) {
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.pause();
			if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE ){
				logAndNotifyError(retCode.getValue(), "doPause") ;
				throw new Exception("VO player doPause failed") ;
			} 
		}else {
			Log.e(TAG,"ignore pause call - not in VO_OSMP_STATE_PLAYING state");
		}
		Log.d(TAG,"VO player state after pause " + getPlayerState());
	}

	/**
	 * Builds the audio map on first use and then returns the same map. Unlike doGetSubtitleTracks
	 * it is not rebuilt on later calls, except by doSetAudioTrack when the map is empty.
	 */
	@Override
	public Map<String, Pair<Integer, Integer>> doGetAudioTracks() {
		if (audioLang2Track == null) {
			populateAudioTrackMap() ;
		}
		return audioLang2Track;
	}

	/**
	 * Type 1 reads the playing audio track, and types 2 and 4 read the playing subtitle. Other
	 * types, a null player or asset, or a negative index all give an empty string.
	 */
	@Override
	public String doGetCurrentTrack(int type) {
		Log.d(TAG, "doGetCurrentTrack called" );
		if (mediaPlayer == null) {
			return "" ;
		}
		VOOSMPAssetProperty prop = null ;
		String ret = null ;
		// get current audio
		switch(type) {
		case 1:
		{
			VOOSMPAssetIndex voosmpAssetIndex = mediaPlayer.getPlayingAsset();
			if (voosmpAssetIndex == null) {
				Log.e(TAG, "mediaPlayer.getPlayingAsset() returned null") ;
				return "" ;
			}
			int trackID = voosmpAssetIndex.getAudioIndex();
			if (trackID < 0) {
				Log.e(TAG, "getAudioIndex() failed track=" + trackID );
				return "";
			}
			prop = mediaPlayer.getAudioProperty(trackID);
		}
		break ;
		case 2:
		case 4:
		{
			// get subtitle property and return to master
			VOOSMPAssetIndex assetIndex = mediaPlayer.getPlayingAsset();
			if (assetIndex == null) {
				return "";
			}
			int subIndex = assetIndex.getSubtitleIndex();
			if (subIndex<0) {
				return "" ;
			}
			prop = mediaPlayer.getSubtitleProperty(subIndex);
		}
		break;
		default:
			Log.e(TAG, "doGetCurrentTrack, type " + type + " not implemented") ;
			return "" ;
		}
		String key = "";
		int count = prop.getPropertyCount();
		for (int j=0;j<count;j++){
			key = (String)prop.getKey(j);
			if (TRACK_LANGUAGE.equals(key)){
				ret = (String)prop.getValue(j);
				// Only a hyphenated value stops the scan, returning the part that names the track
				// in its map: after the hyphen for audio, before it for subtitles. Otherwise the
				// last language value found is returned whole.
				if (ret.contains(HYPHEN)) {
					ret = type == 1 ? ret.substring(ret.indexOf(HYPHEN)+1,ret.length()) : ret.substring(0, ret.indexOf(HYPHEN));
					break ;
				}
			}
		}
		return ret == null ? "" : ret ;
	}

	/**
	 * Returns the language on success and an empty string otherwise. If no tracks are known yet,
	 * the request is kept in audioTrack for handleOpenFinished to replay. For DASH the argument is
	 * a position in the map's sorted key order, not a language: with keys eng and fra, "1" picks
	 * fra's track. The chosen pair, even when null, becomes lastAudioTrackIndex, which
	 * handleProgramChangedOrReset reapplies.
	 */
	@Override
	public String doSetAudioTrack(String language) {
		if (audioLang2Track ==null || audioLang2Track.size() == 0) {
			populateAudioTrackMap() ;
			if (audioLang2Track ==null || audioLang2Track.size() == 0) {
				Log.i(TAG,"audioLang2Track is null or empty, retain language to set later");
				audioTrack=language;
				return "";
			}
		}

		Pair<Integer,Integer> trackIndex = null;

		if (isDashMedia)
		{
			try
			{
				int index = Integer.valueOf(language);
				Log.d(TAG, "selecting audio track index: " + index + " for DASH media");
				trackIndex = audioLang2Track.get(audioLang2Track.keySet().toArray()[index]);
				Log.d(TAG, "corresponding trackIndex for telvinex player, trackIndex=" + trackIndex.second);
			}
			catch (NumberFormatException e)
			{
				Log.e(TAG, "failed to select audio for DASH, language is not an Integer, exception:" + e.getMessage());
				return "";
			}
		}
		else
		{
			trackIndex = audioLang2Track.get(language);
		}
		Log.d(TAG,"Changing audio language to "+language);
		lastAudioTrackIndex = trackIndex;
		if (trackIndex != null)
		{
			if(!doSetAudioTrackByIndex(trackIndex.second))
			{
				language = "";
			}
		}
		else
		{
			language = "";
		}
		return language;
	}

	/**
	 * Receives the second element of the map pair, the audio index. An index that is already
	 * selected returns true with no new selection. After selectAudio succeeds, commitSelection is
	 * posted to the worker thread, so true is returned before the commit runs, and a failed commit
	 * is only logged.
	 */
	private boolean doSetAudioTrackByIndex(Integer trackIndex)
	{
		Log.d(TAG, "Called doSetAudioTrackByIndex with trackIndex:" + trackIndex);
		boolean result = true;
		if (trackIndex!=null) {
			// check to see if the audio track is already set to the requested language
			if(mediaPlayer.getCurrentSelection().getAudioIndex() == trackIndex.intValue())
			{
				Log.d(TAG,"Audio track already set, skipping");
			}
			else
			{
				VO_OSMP_RETURN_CODE ret = mediaPlayer.selectAudio(trackIndex);
				if(ret != VO_OSMP_ERR_NONE)
				{
					Log.e(TAG, "failed to select audio " + ret);
					result = false;
				}
				else
				{
					Log.d(TAG, "successfully selected audio trackIndex=" + trackIndex);
					workHandler.post(new Runnable() {
						@Override
						public void run() {
							VO_OSMP_RETURN_CODE ret = mediaPlayer.commitSelection();
							if(ret != VO_OSMP_ERR_NONE)
							{
								Log.e(TAG, "failed to commit audio selection");
							}
							else
							{
								Log.d(TAG, "successfully committed audio selection");
							}
						}
					});
				}
			}
		}
		else
		{
			Log.e(TAG, "trackIndex is invalid, trackIndex=" + trackIndex);
			result = false;
		}
		return result;
	}

	/**
	 * Rebuilds the subtitle map on each call, so it follows the current stream's tracks.
	 */
	@Override
	public HashMap<String, Pair<Integer,Integer>> doGetSubtitleTracks() {
		Log.d(TAG,"doGetSubtitleTracks called," );
		populateSubtitleMap();
		return subtitleLang2Track;
	}


	/**
	 * Delegates to enableSubtitleOutput, which also records isSubEnabled, the flag
	 * doSetSubtitleTrack checks.
	 */
	@Override
	public void doSetSubtitleState(Boolean enable) throws Exception
	{
		Log.d(TAG,"doSetSubtitleState: enabled: " + enable + ", isSubEnabled: " + isSubEnabled);
		enableSubtitleOutput(enable);
	}
	/**
	 * Acts only while subtitles are enabled and a player exists; otherwise it returns an empty
	 * string. The map is rebuilt and output switched on before the lookup, and the first pair
	 * element is the subtitle index. Unlike audio, the selection is committed here on the calling
	 * thread. The language is returned only when the track is already selected or both
	 * selectSubtitle and commitSelection succeed.
	 */
	@Override
	public String doSetSubtitleTrack(String language) {
		String result = "";

		Log.d(TAG,"doSetSubtitleTrack called with language:"+language);
		if (mediaPlayer != null) {
			if(isSubEnabled)
			{
				populateSubtitleMap() ;
				try {
					enableSubtitleOutput(true);
				} catch(Exception e) {
					Log.e(TAG,e.getMessage());
				}
				Pair<Integer,Integer> trackIndex = subtitleLang2Track.get(language);
				if (trackIndex != null){
					if(mediaPlayer.getCurrentSelection().getSubtitleIndex() == trackIndex.first)
					{
						Log.d(TAG,"Subtitle track already set, skipping");
						result = language;
					}
					else
					{
						VO_OSMP_RETURN_CODE ret = mediaPlayer.selectSubtitle(trackIndex.first);
						if(ret != VO_OSMP_ERR_NONE)
						{
							Log.e(TAG, "failed to select subtitle " + ret);
							result = "";
						}
						else {
							ret = mediaPlayer.commitSelection();
							if(ret != VO_OSMP_ERR_NONE)
							{
								Log.e(TAG, "failed to select subtitle " + ret);
								result = "";
							}
							else
							{
								result = language;
								Log.d(TAG, "successfully committed subtitle=" + language + ", trackIndex=" + trackIndex.first);
							}
						}
					}
				}else {
					Log.e(TAG, "there is no subtitle " + language );
				}
			}
		} else { 
			Log.e(TAG,"cannot set subtitle - player is null");
		}
		return result;
	}
	/**
	 * The flag is kept even without a player; setupParameters and handleSurfaceCreated apply it
	 * once the player is built. Enabling also reapplies the stored caption style, while disabling
	 * only turns subtitle output off.
	 */
	@Override
	public void doSetCC(Boolean enable) throws Exception {
		Log.d(TAG,"doSetCC called, enable="+enable);
		isCCEnabled = enable;

		if (mediaPlayer == null) {
			Log.d(TAG, "set cc later - VO player is null ");
			return;
		}
		enableSubtitleOutput(isCCEnabled);
		if (isCCEnabled) { // do this each time we enable
			setToCaptionStyle() ;
		}
	}
	/*CustodianSDK introduction*/
	@Override
	public void doSetDrmResponse(String responseData, EUMCPlayerDrmCbType type) throws Exception {
		// Completes the exchange started by acquireRights. ISO-8859-1 turns each char from U+0000
		// to U+00FF into the byte of the same value, for example U+00E9 into 0xE9. SUCCESS is set
		// only when a response object is waiting. The finally block releases entitlementLatch in
		// every case, so getResponse wakes with either SUCCESS or the IO_ERROR set earlier.
		Log.d(TAG,"doSetDrmResponse called");
	try {
		byte[] data = responseData.getBytes("ISO-8859-1");
		if (mEntitlementResponse != null) {
			Log.d(TAG,"doSetDrmResponse data length " + data.length);
			mEntitlementResponse.setEntitlementResponseData(data);
			respStatus = CustodianError.SUCCESS;
		}
	} catch(UnsupportedEncodingException e) {  
		Log.e(TAG, "HTTP Exception: " + e.getMessage()); 
		throw new Exception("VO player doSetDrmResponse failed");
	} finally {
			entitlementLatch.countDown();
		}
	}
	@Override
	public boolean IsCloseCaptionEnabled(){
		Log.d(TAG,"IsCloseCaptionEnabled called");
		return isCCEnabled;
	}
	/**
	 * Closes the opened media but keeps the player instance; a missing player posts error 115.
	 */
	@Override
	public void doReset() throws Exception {
		Log.d(TAG,"doReset called");
		if (mediaPlayer == null) { // already released player
			Log.e(TAG,"doReset failed - player is null");
			postPlayerErrorCallback(nativePlayer, 115,"doReset failed - player is null");
			return;
		}
		mediaPlayer.close();
	}

	/**
	 * Under the instance lock, closes, destroys and drops the player, so synchronized methods such
	 * as doStartPlaying see null afterwards. Then super.doRelease runs outside the lock.
	 */
	@Override
	public void doRelease() throws Exception {
		Log.i(TAG,"doRelease called");
		synchronized (this) {
			if ( mediaPlayer!=null ) {
				doReset();
				mediaPlayer.destroy();
				mediaPlayer = null;
			}
		}
		super.doRelease();
	}

	/**
	 * Picks the subtitle track whose property values mention the preferred CC type most often,
	 * counting each value that contains the type's decimal text. For example, with preference 608
	 * a track whose type is CC608 scores 1. Only a strictly higher score replaces the best, so
	 * ties keep the earlier track and a score of zero selects nothing. The winner's raw language
	 * value goes to doSetSubtitleTrack, and errors are logged.
	 */
	private void updateCCType(){
		Log.d(TAG, "updateCCType called");
		try {
			if (mediaPlayer == null )
				return ;
			Integer preferredCCType = (Integer)myManager.getIntProperty("UMC_PROPERTY_PREFERRED_CC_TYPE");
			Log.d(TAG,"preferredCCType="+preferredCCType);
			if (preferredCCType != null) {
				int numOfSubtitles = mediaPlayer.getSubtitleCount();
				Log.d(TAG, "num of subtitles " + numOfSubtitles);
				if (numOfSubtitles == 0) {
					return;
				}
				String bestMatch = null;
				int match = 0;
				for (int i = 0; i < numOfSubtitles; i++) {
	
					Log.d(TAG, "subtitle " + i);
					VOOSMPAssetProperty prop = mediaPlayer.getSubtitleProperty(i);
					int count = prop.getPropertyCount();
					int currentSubtitleMatch = 0;
					String language = null;
					for (int j = 0; j < count; j++) {
						Log.d(TAG, prop.getKey(j) + ": " + prop.getValue(j));
						if (TRACK_LANGUAGE.equals(prop.getKey(j))) {
							language = (String) prop.getValue(j);
						}
						String subtitleValue = (String) prop.getValue(j);
						if (subtitleValue.contains(String.valueOf(preferredCCType))) {
							currentSubtitleMatch++;
						}
					}
					if (currentSubtitleMatch > match) {
						match = currentSubtitleMatch;
						bestMatch = language;
					}
				}
	
				if (bestMatch != null) {
					Log.d(TAG, "Found best subtitle match: " + bestMatch);
					doSetSubtitleTrack(bestMatch);
				}
			}
		} catch (Exception e) {
			Log.e(TAG,"Failed to updateCCType. " + e.getMessage());
		}

	}
	/**
	 * Reads the whole asset in 0x4000-byte (16 KiB) chunks until read returns -1, closing the
	 * stream in finally. Any failure is rethrown as one exception naming the asset, with the
	 * original as its cause.
	 */
	private byte[] readAsset (Context context, String filename) throws Exception {
		try{
			InputStream is = context.getAssets().open(filename);
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[0x4000];
				int len = is.read(buffer, 0, buffer.length);
	
				while (len != -1) {
					baos.write(buffer, 0, len);
	
					len = is.read(buffer, 0, buffer.length);
				}
				baos.flush();
				baos.close();
	
				return baos.toByteArray();
			} finally {
				is.close();
			}
		} catch (Exception e) {  
			throw new Exception("Cannot read asset: " + filename + " from device", e); 
		}
	}

	/**
	 * Returns applicationInfo.nativeLibraryDir, which handleSurfaceCreated passes with a trailing
	 * slash to setLibraryPath. If the package lookup fails it falls back to the bare package name.
	 */
	private String getUserNativeLibPath(Context context) {
		Log.d(TAG,"getUserNativeLibPath called");
		String packageName = context.getPackageName();
		String apkPath = packageName;
		try {
			apkPath = context.getPackageManager().getPackageInfo(packageName, 0 ).applicationInfo.nativeLibraryDir;
		} catch ( PackageManager.NameNotFoundException e){
			Log.d(TAG, "cannot find package name " + e.toString());
		}
		return apkPath;
	}

	/**
	 * Returns false, after posting error 115, when the surface view is missing or the licence
	 * asset cannot be read; other failures are only logged and setup goes on. The licence is read
	 * into a 32 KiB buffer and the whole buffer is passed, so a shorter file is followed by zero
	 * bytes. The cap file is copied out of assets first because the player takes it by path.
	 */
	private boolean setupParameters() {
		Log.d(TAG,"setupParameters called");

		if ( voSurfaceView == null ) {
			Log.e(TAG,"setupParameters, no preview set");
			postPlayerErrorCallback(nativePlayer, 115,"setupParameters, no preview set");
			return false;
		}
		// set the zoom
		Log.d(TAG,"set VO player zoom");
		mediaPlayer.setZoomMode(VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_LETTERBOX, null);
		mediaPlayer.setOnEventListener(eventHandler);
		// set capabilities 
		File capFile = copyFile(CAP_FILE_NAME);
		// give player the cap file
		if ( capFile!=null && capFile.exists() ) {
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.setDeviceCapabilityByFile(capFile.getPath());
			if ( retCode != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
				Log.e(TAG,"Failed to load cap file :" + CAP_FILE_NAME);
			}
		}
		byte[] buffer= new byte[32 * 1024];
		try {
			InputStream is = context.getAssets().open(LICENSE_FILE_NAME);
			is.read(buffer);
			is.close();
		} catch (IOException e) {
			String error = "Failed to read license file:" + LICENSE_FILE_NAME;
			Log.e(TAG,error);
			postPlayerErrorCallback(nativePlayer, 115, error);
			return false;
		}
		
		Log.d(TAG,"give license content to player");
		VO_OSMP_RETURN_CODE retCode = mediaPlayer.setLicenseContent(buffer);
		if ( retCode == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE ) {
			Log.d(TAG, "set license successful");
		}else {
			Log.e(TAG, "failed to set license" + retCode.name());
		}
		if (isCCEnabled) {
			try{
			enableSubtitleOutput(true);
			}catch (Exception e){Log.e(TAG,e.getMessage());}
		}
		return true;
	}

	/**
	 * Logs and does nothing more when Custodian reports it is already initialised. PLAYREADY loads
	 * a key and a certificate asset, and WIDEVINE loads a keybox. Other technologies, including
	 * the WIDEVINE_NATIVE chosen when hardware decoding is on, add nothing and use the constructor
	 * without PKI data. The signature asset is read whatever the technology. The device check runs
	 * asynchronously, and a failing result only posts error 115 without stopping setup.
	 */
	private void initializeDRMIfRequired(Context context, DRMTechnology  technology) throws Exception {
		Log.d(TAG, "initializeDRMIfRequired called");
		if (!Custodian.isInitialized()) {
			Map<PKIType, byte[]> pkiData = new HashMap<PKIType, byte[]>();

			switch (technology) {
				case PLAYREADY:
					pkiData.put(PKIType.PLAYREADY_MODEL_PRIVATE_KEY, readAsset(context, "pki/pr_privatekey"));
					pkiData.put(PKIType.PLAYREADY_MODEL_CERTIFICATE, readAsset(context, "pki/pr_certificate"));
					break;
				case WIDEVINE:
					Log.d(TAG,"WIDEVINE_KEY_BOX");
					pkiData.put(PKIType.WIDEVINE_KEY_BOX, readAsset(context, "pki/widevine_keybox"));
					break;
				case HLS_AES_128_CBC:
					Log.d(TAG,"HLS_AES_128_CBC");
					break;
				default:
					break;
			}

			// Read the custodian SDK signature
			byte[] isSignature = readAsset(context, "is-sig.rad");

			Custodian.Initialization  initialization= null ;
			if (!pkiData.isEmpty()) {                                           // for non-empty pkiData
				Log.d(TAG,"pkiData is not empty");
				initialization = new Custodian.Initialization(context, isSignature, pkiData, technology);          //Initialization with pkiData
			}else {                                                             // for empty pkiData
				Log.d(TAG,"pkiData is empty");
				initialization = new Custodian.Initialization(context, isSignature, technology);                            // standard initialization
			}
			Custodian.initializeCustodian(initialization);

			Custodian.performDeviceIntegrityCheckAsync(context, new DeviceIntegrityCheckAsyncCallback() {
				@Override
				public void deviceIntegrityCheckComplete(DeviceIntegrityCheckResult result) {
					if(!result.isSecureDevice())
					{
						Log.e(TAG, "Device is insecure");
						postPlayerErrorCallback(nativePlayer, 115,"Device is insecure");
					}
				}
			});
		}else{
			Log.e(TAG,"initializeDRMIfRequired called, already isInitialized!");
		}
	}

	/**
	 * Starts only from PAUSED or OPENED, so it covers both first play after the asynchronous open
	 * and resume; other states are logged and ignored. doPreload also takes this path, with
	 * preloading already set.
	 */
	@Override
	public synchronized void doStartPlaying() throws Exception {
		VO_OSMP_STATE state = getPlayerState();
		Log.d(TAG,"doStartPlaying called, current state=" + state);
		if ( mediaPlayer == null ) {
			Log.e(TAG,"doStartPlaying failed - player is null");
			postPlayerErrorCallback(nativePlayer, 115,"doStartPlaying failed - player is null");
			return;
		}
		if (state == VO_OSMP_STATE.VO_OSMP_STATE_PAUSED || state == VO_OSMP_STATE.VO_OSMP_STATE_OPENED)
		{
			VO_OSMP_RETURN_CODE retCode = mediaPlayer.start();
			if (retCode!= VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
				logAndNotifyError(retCode.getValue(), "doStartPlaying") ;
				throw new Exception("VO player doStartPlaying failed") ;
			}
		}else {
			Log.e(TAG, "ignore doStartPlaying call - wrong state: " + state);
		}
		Log.d(TAG,"VO player state after doStartPlaying " + getPlayerState());
	}

	/**
	 * Opens url with auto-detected format and the async flag, so the call returns before the media
	 * is ready. The start-bitrate property is multiplied by 1000: 800 gives 800000, while the
	 * default -1 gives -1000 and skips setInitialBitrate. getPlayerDecodertype also switches
	 * adaptive playback on the player, so it needs a live player here. A failed open posts an
	 * error but does not throw.
	 */
	private void openMedia() {
		Log.d(TAG,"openMedia called");
		VO_OSMP_SRC_FORMAT format = VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT;
		VO_OSMP_SRC_FLAG eFlag = VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC;
		VOOSMPOpenParam param = new VOOSMPOpenParam();
		param.setDecoderType(getPlayerDecodertype());
		Log.d(TAG,"url for open " + url );
		Log.d(TAG,"eflag for open " + eFlag);
		Log.d(TAG,"format for open " + format);
		int startBitrate = getIntPropertyOrDefault("IMC_PROPERTY_START_BITRATE", -1) * 1000;
		if ( startBitrate >= 0 ) {
			Log.d(TAG, "mediaPlayer.setInitialBitrate (" + startBitrate + ")");
			mediaPlayer.setInitialBitrate(startBitrate);
		}
		VO_OSMP_RETURN_CODE retCode = mediaPlayer.open(url, eFlag, format, param );
		if (retCode!=VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE){
			logAndNotifyError(retCode.getValue(), "openMedia") ;
		} else {
			Log.d(TAG, "MediaPlayer is Opened.");
		}
	}
	/**
	 * Returns the OR of a video and an audio decoder flag: the MediaCodec pair when hardware
	 * decoding is enabled, the software pair otherwise. As a side effect it switches adaptive
	 * playback on or off to match.
	 */
	private int getPlayerDecodertype() {
		Log.d(TAG,"getPlayerDecodertype called");
		int mediaCodec = 0 ;

		if ( isHWDecoderEnabled ) { // mediaCodec
			mediaCodec = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_MEDIACODEC.getValue() |
					VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue() ;
			Log.d(TAG,"decoderType: " + mediaCodec + " isHWDecoderEnabled: " + true );
			mediaPlayer.enableVOAdaptivePlayback(true);
		} else {
			mediaCodec = VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue() |
					VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue();
			Log.d(TAG, "decoderType: " + mediaCodec + " isHWDecoderEnabled: " + false);
			mediaPlayer.enableVOAdaptivePlayback(false);
		}
		return mediaCodec ;
	}

	/**
	 * isSubEnabled is updated before the player call, so it holds the latest request even when
	 * there is no player or enableSubtitle fails and this throws.
	 */
	private void enableSubtitleOutput(boolean enable) throws Exception {
		Log.d(TAG,"enableSubtitleOutput called, subtitle enabled " + enable);
		isSubEnabled = enable;
		if (mediaPlayer != null)
		{
			VO_OSMP_RETURN_CODE ret = mediaPlayer.enableSubtitle(enable);
			if (ret != VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
				Log.e(TAG, "failed to enable subtitle " + ret.getValue());
				throw new Exception("VO player enableSubtitleOutput failed") ;
			}
		} else {
			Log.e(TAG, "failed to enable/disable subtitle - player is null");
		}
	}

	/**
	 * Reports a player return code as error 115, with a message naming the caller and the code,
	 * such as doPause call error followed by the number.
	 */
	private void logAndNotifyError(int errorCode, String caller) {
		Log.d(TAG,"logAndNotifyError called");
		String error = "TelviNexPlayer "+ caller +" call error " + errorCode ;
		Log.e(TAG,error) ;
		postPlayerErrorCallback(nativePlayer, 115, error);
	}

	/**
	 * Rebuilds audioLang2Track as a TreeMap, so keys iterate in sorted order, which the DASH index
	 * selection in doSetAudioTrack relies on. A language value keeps the text after its first
	 * hyphen, so a-b becomes b, and the pair stored is (0, audio index). A later track with the
	 * same key replaces the earlier one.
	 */
	private void populateAudioTrackMap() {
		Log.d(TAG,"populateAudioTrackMap called");
		audioLang2Track = new TreeMap<String,Pair<Integer,Integer>> ();
		if (mediaPlayer != null){
			int  audioCount = mediaPlayer.getAudioCount();
			Log.d(TAG, "num of audio tracks " + audioCount);

			for (int i=0;i<audioCount;i++){
				Log.d(TAG, "audio track " + i);
				VOOSMPAssetProperty prop = mediaPlayer.getAudioProperty(i);
				int count = prop.getPropertyCount();
				for (int j=0;j<count;j++){
					Log.d(TAG, prop.getKey(j) + ": " + prop.getValue(j));
					if (TRACK_LANGUAGE.equals(prop.getKey(j))) {
						String language = (String)prop.getValue(j);
						if (language.contains(HYPHEN)) {
							language = language.substring(language.indexOf(HYPHEN)+1,language.length());
						}
						audioLang2Track.put(language, new Pair<Integer,Integer>(0,i));
						Log.d(TAG,"language: " + language);
					}
				}
			}
		}
	}

	/**
	 * Configures a Custodian player for Widevine. Persistent sessions follow
	 * myManager.isOffline(), and the Widevine handoff delegate is given this player through
	 * setVOInterface.
	 */
	private void setupOptionsWV(CustodianPlayer customPlayer) {
		Log.d(TAG,"setupOptionsWV called");
		EntitlementOptions options = new EntitlementOptions();
		options.setWidevineUsePersistentSession(myManager.isOffline());
		customPlayer.setEntitlementOptions(options);
		customPlayer.setNotificationDelegate(new NotificationDelegateImpl());
		WidevineEntitlementHandoffDelegateImpl entitlementHandoffDelegateImpl = new WidevineEntitlementHandoffDelegateImpl();
		entitlementHandoffDelegateImpl.setVOInterface(this);
		customPlayer.addEntitlementHandoffDelegate(entitlementHandoffDelegateImpl);
	}

	/**
	 * Same wiring for AES-128, with default entitlement options and a delegate that is not given
	 * this player.
	 */
	private void setupOptionsAES(CustodianPlayer customPlayer) {
		Log.d(TAG,"setupOptionsAES called");
		EntitlementOptions options = new EntitlementOptions();
		customPlayer.setEntitlementOptions(options);
		customPlayer.setNotificationDelegate(new NotificationDelegateImpl());
		AES128EntitlementHandoffDelegateImpl entitlementHandoffDelegateImpl = new AES128EntitlementHandoffDelegateImpl();
		customPlayer.addEntitlementHandoffDelegate(entitlementHandoffDelegateImpl);
	}

	/**
	 * Starts a licence exchange. The response object is stored for doSetDrmResponse, the status is
	 * reset to IO_ERROR, and a new latch replaces the old one, so a reply that never arrives
	 * leaves IO_ERROR. The request bytes, or null with length 0, go to the native side as a
	 * UMC_PLAYER_WIDEVINE_LICENSE callback.
	 */
	public void acquireRights(EntitlementRequest request, EntitlementResponse  response) {
		Log.d(TAG,"acquireRights called");
		boolean isData = (request.getEntitlementRequestData()) != null;
		mEntitlementResponse = response;
		respStatus = CustodianError.IO_ERROR;
		entitlementLatch = new CountDownLatch(1);
		if (isData) {
			byte[] data = request.getEntitlementRequestData();
			Log.i( TAG, "acquireRights called length " + data.length ) ;
			postPlayerDrmCallback(nativePlayer, EUMCPlayerDrmCbType.UMC_PLAYER_WIDEVINE_LICENSE.ordinal(), data, data.length );
		} else {
			postPlayerDrmCallback(nativePlayer, EUMCPlayerDrmCbType.UMC_PLAYER_WIDEVINE_LICENSE.ordinal(), null, 0 );
		}
	}

	/**
	 * Blocks up to ENTITLEMENT_LATCH_TIMEOUT, 10500 ms, for doSetDrmResponse to release the latch,
	 * then returns the status either way. A timeout can only be told apart from a reply by the
	 * status.
	 */
	public CustodianError getResponse() throws InterruptedException {
		Log.d(TAG,"getResponse called, respStatus=" + respStatus +  " - Waiting for entitlementLatch");
		entitlementLatch.await(ENTITLEMENT_LATCH_TIMEOUT, TimeUnit.MILLISECONDS);
		Log.i( TAG, "getResponse - got latch, respStatus=" + respStatus ) ;
		return respStatus;
	}

	/**
	 * Replaces the view that handleSurfaceCreated and setupParameters hand to the player.
	 */
	protected void setSurfaceView(voSurfaceView voSurface) {
		voSurfaceView = voSurface;
	}

	/**
	 * Builds the player once the surface exists. It first waits up to LATCH_TIMEOUT, 3000 ms, for
	 * doSetDataSource; a timeout or an exception returns with nothing built. The order afterwards
	 * is create, init, DRM library, setupParameters, configuration, style, and finally openMedia.
	 */
	protected void handleSurfaceCreated() {
		Log.i(TAG,"handleSurfaceCreated called");
		try{
			// wait for PlayerManager to set the data source
			if (setDataSourceLatch.await(LATCH_TIMEOUT, TimeUnit.MILLISECONDS))
			{
				Log.d(TAG, "setDataSourceLatch: success");
			}
			else
			{
				Log.e(TAG, "setDataSourceLatch: timeout waiting for latch");
				return;
			}
		} catch (Exception e){
			Log.e(TAG,"setDataSourceLatch: failed with exception, e=" + e.getMessage(), e);
			return;
		}

		DRMTechnology  technology = null;
		// Hardware decoding defaults to on and is off only when the property is 0.
		isHWDecoderEnabled = (getIntPropertyOrDefault("IMC_PROPERTY_HW_ACCELERATION", 1) != 0);
		
		// The player type comes only from the URL suffix. ".m3u8" uses the plain TelviNex player,
		// and ".mpd" uses a Custodian player with Widevine. Any query string after the suffix
		// makes the match fail.
		if ( url.endsWith(".m3u8") ) {
			technology = DRMTechnology.HLS_AES_128_CBC;
			Log.d(TAG, "DRM type is HLS_AES_128_CBC, initialize VOCommonPlayerImpl mediaPlayer");
			mediaPlayer = new VOCommonPlayerImpl();
		}
		else if ( url.endsWith(".mpd") ) {
			// With hardware decoding the native Widevine path is chosen, and
			// initializeDRMIfRequired then loads no keybox for it.
			if (isHWDecoderEnabled){
				technology = DRMTechnology.WIDEVINE_NATIVE;
				Log.d(TAG, "DRM type is WIDEVINE_NATIVE, initialize CustodianPlayer mediaPlayer");
			} else {
				technology = DRMTechnology.WIDEVINE;
				Log.d(TAG, "DRM type is WIDEVINE, initialize CustodianPlayer mediaPlayer");
			}
			try {
				initializeDRMIfRequired(context, technology);
				mediaPlayer  = Custodian.createCustodianPlayerInstance(); 
				((CustodianPlayer)mediaPlayer).configureView(voSurfaceView);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
				postPlayerErrorCallback(nativePlayer, 115, e.getMessage());
				return;
			}
		}else {
			// An unknown suffix posts error 109 and still assigns an uninitialised
			// VOCommonPlayerImpl before returning. Later calls therefore find a non-null player
			// that was never initialised or opened.
			String error = "VO player init failed, couldn't determine url type for url=" +url;
			Log.e(TAG,error);
			postPlayerErrorCallback(nativePlayer, 109, error);
			mediaPlayer = new VOCommonPlayerImpl();
			return;
		}

		// The library path is the native library directory with a trailing slash. setView is
		// called whatever init returns.
		String apkPath = getUserNativeLibPath(context) + "/";
		VO_OSMP_PLAYER_ENGINE eEngineType = VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER;
		Log.d(TAG,"apkPath " + apkPath);
		Log.d(TAG,"eEngineType " + eEngineType);
		VOOSMPInitParam param = new VOOSMPInitParam();
		param.setContext(context);
		param.setLibraryPath(apkPath);
		VOOSMPType.VO_OSMP_RETURN_CODE  retCode = mediaPlayer.init(eEngineType, param);
		mediaPlayer.setView(voSurfaceView);
		if ( retCode == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
			Log.d(TAG, "MediaPlayer is initialized.");
			// A failing DRM preference call is logged and returns, leaving the player initialised
			// but not opened.
			if(mediaPlayer instanceof CustodianPlayer){
				try {
					List<DRMTechnology> preferenceList = Collections.singletonList(technology);
					voLog.d("custodian","Actual DRM Technologies: " + ((CustodianPlayer) mediaPlayer).setDRMTechnologyPreference(preferenceList));
				}catch(Exception e){
					voLog.e(TAG,"The device seems not have Drm module");
					return ;
				}
			}
			if(mediaPlayer instanceof CustodianPlayer){
				if ( technology == DRMTechnology.HLS_AES_128_CBC )setupOptionsAES((CustodianPlayer)mediaPlayer);
				else setupOptionsWV((CustodianPlayer)mediaPlayer);
				// Custodian players load one DRM library and plain players another. A failure
				// posts error 115 and stops before setupParameters.
				retCode = mediaPlayer.setDRMLibrary("voDRM_ObmeLia", "voGetObmeLiaDRMAPI");
				if ( retCode != VO_OSMP_ERR_NONE) {
					Log.e(TAG,"Failed to start the adapter");
					postPlayerErrorCallback(nativePlayer,115, "Failed to start the adapter" );
					return;
				}
			}else {
				retCode = mediaPlayer.setDRMLibrary("voDRM_TelviNex_AES128", "voGetDRMAPI");
				if (retCode != VO_OSMP_ERR_NONE){
					Log.e(TAG,"Failed to start the adapter");
					postPlayerErrorCallback(nativePlayer,115, "Failed to start the adapter" );
					return;
				}
			}
			if ( !setupParameters() ) {
				Log.e( TAG,"VO player parameters setup failed.");
				postPlayerErrorCallback(nativePlayer,115, "VO player parameters setup failed." );
				return;
			}
			String isUSPConfiguration = "{\"IsSpecialEvent\":\"true\"}";
			VO_OSMP_RETURN_CODE  retVal = mediaPlayer.addConfiguration(isUSPConfiguration);
			if ( retVal != VO_OSMP_ERR_NONE) {
				Log.e(TAG,"Failed to set the IsSpecialEvent: " + retVal );
			}
			else {
				Log.d(TAG,"IsSpecialEvent is set successfully" );
			}
			// The style is replayed only now that the player exists, so values set earlier through
			// the setters reach it.
			if (isCCEnabled || isSubEnabled) {
				setToCaptionStyle() ;
			}
			if (mediaPlayer != null) {
				Log.d(TAG,"commencing antimirror: " + isHDMIEnabled);
				mediaPlayer.enableAntiMirror(isHDMIEnabled);
			}

			// Both branches turn DVR position off; the branch only decides isDashMedia, which
			// changes how doSetAudioTrack reads its argument.
			if (url.endsWith(".mpd"))
			{
				Log.d(TAG, "VO enableLiveStreamingDVRPosition false.");
				mediaPlayer.enableLiveStreamingDVRPosition(false);
				isDashMedia = true;
			}
			else
			{
				Log.d(TAG, "VO enableLiveStreamingDVRPosition false.");
				mediaPlayer.enableLiveStreamingDVRPosition(false);
				isDashMedia = false;
			}
			openMedia();
		} else {
			String error = "VO player init failed " + retCode.getValue();
			Log.e(TAG, error);
			postPlayerErrorCallback(nativePlayer, 115, error);
		}
	}

	/**
	 * Unboxes the manager's property, using defaultValue when it is absent.
	 */
	private int getIntPropertyOrDefault(String name, int defaultValue) {
		Integer propertyValue = (Integer)myManager.getIntProperty(name);
		return propertyValue == null ? defaultValue : (int)propertyValue;
	}

	/**
	 * Buffer events are ignored outside preloading. While preloading, the player is paused once
	 * both the audio and video end bits are set. The PAUSED state that follows completes the
	 * preload in handlePlaystateChanged.
	 */
	protected void handleBufferState(PreloadBufferState state) {
		if (mediaPlayer == null) {
			Log.e(TAG,"Media player is null during handleBufferState");
			return;
		}
		if ( preloading ) {
			setPreloadBufferState(state);
			if ( getPreloadBufferState() == PreloadBufferState.AUDIO_VIDEO_BUFFER_END.getValue() ) {
				mediaPlayer.pause();
			}
		}
	}

	/**
	 * Clears the preload flag and bits before posting PRELOAD_COMPLETE, so later state changes
	 * produce normal callbacks.
	 */
	private void handlePreloadComplete() {
		preloading = false;
		setPreloadBufferState(PreloadBufferState.NONE);
		postPlayerCallback(nativePlayer, EUMCPlayerCbType.UMC_PLAYER_CB_PRELOAD_COMPLETE.ordinal(), null, null);
	}

	/**
	 * Replays an audio choice made before tracks were known, then clears it so it is applied once.
	 */
	protected void handleOpenFinished() {
		if (mediaPlayer == null) {
			Log.e(TAG, "Media player is null during open finished");
			return;
		}
		if (audioTrack != null)
		{
			doSetAudioTrack(audioTrack);
			audioTrack = null;
		}
	}

	/**
	 * Reselects the last requested audio index, if one is stored, and then reapplies the preferred
	 * CC type through updateCCType.
	 */
	protected void handleProgramChangedOrReset() {
		if (lastAudioTrackIndex != null)
		{
			Log.d(TAG, "Setting the audio index to: " + Integer.toString(lastAudioTrackIndex.second));
			doSetAudioTrackByIndex(lastAudioTrackIndex.second);
		}
		updateCCType();
	}

	/**
	 * Stores the bitrate for doGetCurrentBandwidth and posts it as a decimal string.
	 */
	protected void handleBitrateChange(int bitrate) {
		currentBitrate = bitrate;
		postPlayerCallback(nativePlayer, EUMCPlayerCbType.UMC_PLAYER_CB_VIDEO_BITRATE_CHANGED.ordinal(), null, 
	            Integer.toString(currentBitrate));             
	}

	/**
	 * While preloading, states other than STOPPED are swallowed. A PAUSED that arrives with both
	 * buffer bits set finishes the preload instead. STOPPED is handled in both modes: it sets
	 * playerStoppedEvent and posts STOPPED only when doStopPlayback set sendStopCallback.
	 */
	protected void handlePlaystateChanged(VO_OSMP_STATE state) {
		if ( preloading && state != VO_OSMP_STATE.VO_OSMP_STATE_STOPPED) {
			Log.d(TAG,"UCTelviNexPlayer::handlePlaystateChanged ignored since preloading");
			if ( getPreloadBufferState() == PreloadBufferState.AUDIO_VIDEO_BUFFER_END.getValue() && 
					state == VO_OSMP_STATE.VO_OSMP_STATE_PAUSED ) {
				// handle complete preload
				handlePreloadComplete();
			}
			return;
		}
		switch (state) {
		case VO_OSMP_STATE_PAUSED:
			postPlayerCallback(nativePlayer, EUMCPlayerCbType.UMC_PLAYER_CB_PLAY_PAUSED.ordinal(), null, null);
			break;
		case VO_OSMP_STATE_PLAYING:
			postPlayerCallback(nativePlayer, EUMCPlayerCbType.UMC_PLAYER_CB_PLAY_STARTED.ordinal(), null, null);
			break;
		case VO_OSMP_STATE_STOPPED:
			playerStoppedEvent.set();	
			if (sendStopCallback) postPlayerCallback(nativePlayer, EUMCPlayerCbType.UMC_PLAYER_CB_PLAY_STOPPED.ordinal(), null, null);
			break;
		default:
			Log.e(TAG,"UCTelviNexPlayer::handlePlaystateChanged, called for wrong state=" + state.name());
			break;
		}
	}

	/**
	 * Clearing seeking lets doGetCurrentPosition read the player again instead of returning the
	 * seek target.
	 */
	protected void handleSeekComplete() {
		Log.d(TAG, "handleSeekComplete called!");
		seeking = false ;
		postPlayerCallback(nativePlayer, EUMCPlayerCbType.UMC_PLAYER_CB_SEEK_COMPLETE.ordinal(), null, null);
	}

	
	/**
	 * Milliseconds getResponse waits for a DRM reply.
	 */
	private final static long ENTITLEMENT_LATCH_TIMEOUT = 10500;
	/**
	 * Milliseconds handleSurfaceCreated waits for the data source.
	 */
	private final static long LATCH_TIMEOUT = 3000;
	/**
	 * Static, so once started the worker thread and its looper are shared by instances.
	 */
	private static HandlerThread workerThread = null;
	private static final String TAG = "UCTelviNexPlayer";
	/**
	 * Licence asset, read straight from assets by setupParameters; the cap file below is copied to
	 * the data directory first.
	 */
	private static final String LICENSE_FILE_NAME = "voVidDec.dat" ;
	private static final String CAP_FILE_NAME = "cap.xml" ;
	private static final int BITS_IN_KILOBIT = 1000;

	private voSurfaceView voSurfaceView;
	/**
	 * Either a plain VOCommonPlayerImpl or a Custodian player, chosen in handleSurfaceCreated;
	 * null before that and after doRelease.
	 */
	protected VOCommonPlayer mediaPlayer = null;
	/**
	 * Language to (subtitle index, 0), rebuilt by populateSubtitleMap.
	 */
	private HashMap<String, Pair<Integer,Integer> > subtitleLang2Track;
	/**
	 * Language to (0, audio index); a TreeMap once populateAudioTrackMap has run.
	 */
	private Map<String, Pair<Integer,Integer> > audioLang2Track;
	private int currentBitrate;
	private boolean isCCEnabled;
	private boolean isSubEnabled;
	private boolean isHDMIEnabled;
	private String url;
	private EntitlementResponse mEntitlementResponse;
	private Handler workHandler = null;
	/**
	 * Audio language requested before tracks were known; handleOpenFinished consumes it.
	 */
	private String audioTrack;
	/**
	 * Last pair chosen by doSetAudioTrack, reapplied on program change or reset.
	 */
	private Pair<Integer,Integer> lastAudioTrackIndex;
	final UCTelviNexEventHandler eventHandler;
	private boolean preloading;
	/**
	 * Accumulated PreloadBufferState bits as an int.
	 */
	private int preloadBufferState = PreloadBufferState.NONE.getValue();
	
	/**
	 * Status returned by getResponse: acquireRights sets IO_ERROR and doSetDrmResponse sets
	 * SUCCESS.
	 */
	private CustodianError respStatus = CustodianError.IO_ERROR;
	/**
	 * Released once by doSetDataSource; a CountDownLatch cannot be closed again, so later waits in
	 * this instance return at once.
	 */
	private final CountDownLatch setDataSourceLatch = new CountDownLatch(1);
	/**
	 * Replaced by acquireRights, doSetDataSource and doReplaceDataSource.
	 */
	private CountDownLatch entitlementLatch = new CountDownLatch(1);
	/**
	 * True between doSeekToPosition and handleSeekComplete; doReplaceDataSource also clears it.
	 */
	private boolean seeking = false ;
	/**
	 * Set by doStopPlayback before stop, so handlePlaystateChanged posts STOPPED.
	 */
	private boolean sendStopCallback;
	private boolean isHWDecoderEnabled;
	/**
	 * True for .mpd URLs.
	 */
	private boolean isDashMedia;
	//TrackTypes
	private static final String TRACK_LANGUAGE = "language" ;
	/**
	 * Keys read from track property lists.
	 */
	private static final String TRACK_TYPE = "type" ;
	/**
	 * Last polled position, or the pending seek target while seeking.
	 */
	private long videoPosition;
	private static final String HYPHEN = "-";
	
	/**
	 * Subtitle types left out of the subtitle map.
	 */
	private static final String CC_TYPE_608 = "CC608" ;
	private static final String CC_TYPE_708 = "CC708" ;

}
