/*
 * Bridges a native playback engine, reached through VOCommonPlayerJNI, and the Android side. It
 * forwards parameters and lifecycle calls to native code, owns the Java helpers for audio
 * rendering, video-view control, subtitles, VSync, Bluetooth, HDMI and output control, and turns
 * native callbacks into listener events. Callbacks enter onVOEventInternal or the ID3,
 * audio-render and decoder-manager hooks, are reshaped from Parcels into Java objects by
 * CheckCallBackParam, and are posted to EventHandler, so listener delivery and view work run on
 * the thread whose Looper built that handler. The expected order is construct, init, setView or
 * setSurface, open, start, then stop, close and destroy, which runs under mutex_ and releases the
 * native player and most helpers.
 */
package com.telvinex.OSMPPlayerImpl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.telvinex.OSMPOutputControl.voOSAudioOutputControllerBase;
import com.telvinex.OSMPOutputControl.voOSDisplayManager;
import com.telvinex.OSMPOutputControl.voOSOutputControlServer;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.telvinex.OSMPPlayer.VOOSMPDRMInit;
import com.telvinex.OSMPPlayer.VOOSMPDrmLicenseManager;
import com.telvinex.OSMPPlayer.VOOSMPHTTPDownloadFailure;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPSphericalVideoView;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayerImpl.OSMPLicenseManager.VOOSMPLicenseManager;
import com.telvinex.OSMPRender.voAudioRender;
import com.telvinex.OSMPRender.voVSyncHelper;
import com.telvinex.OSMPSubTitle.VOSubtitleRender;
import com.telvinex.OSMPUtils.VOHdmiCapableChangeListener;
import com.telvinex.OSMPUtils.VOSupportEncoding;
import com.telvinex.OSMPUtils.voBluetoothManager;
import com.telvinex.OSMPUtils.voCheckMediaCodecInfo;
import com.telvinex.OSMPUtils.voCustomerTagWrap;
import com.telvinex.OSMPUtils.voDRMHelper;
import com.telvinex.OSMPUtils.voID3Container;
import com.telvinex.OSMPUtils.voID3ContainerImpl;
import com.telvinex.OSMPUtils.voLog;
import com.telvinex.OSMPUtils.voOSAudioFormat;
import com.telvinex.OSMPUtils.voOSAudioFormatImpl;
import com.telvinex.OSMPUtils.voOSAudioRenderFormat;
import com.telvinex.OSMPUtils.voOSChunkInfo;
import com.telvinex.OSMPUtils.voOSChunkInfoImpl;
import com.telvinex.OSMPUtils.voOSChunkSampleImpl;
import com.telvinex.OSMPUtils.voOSConnectPortInfoImpl;
import com.telvinex.OSMPUtils.voOSDRMInit;
import com.telvinex.OSMPUtils.voOSHTTPHeader;
import com.telvinex.OSMPUtils.voOSIOFailedDesc;
import com.telvinex.OSMPUtils.voOSIOFailedDescImpl;
import com.telvinex.OSMPUtils.voOSLoadAudioCodec;
import com.telvinex.OSMPUtils.voOSMPDRM;
import com.telvinex.OSMPUtils.voOSPCMBufferImpl;
import com.telvinex.OSMPUtils.voOSPerformanceData;
import com.telvinex.OSMPUtils.voOSPlaylistDataImpl;
import com.telvinex.OSMPUtils.voOSRect;
import com.telvinex.OSMPUtils.voOSRectImpl;
import com.telvinex.OSMPUtils.voOSSEIPicTiming;
import com.telvinex.OSMPUtils.voOSSEIPicTimingImpl;
import com.telvinex.OSMPUtils.voOSSEIUserDataImpl;
import com.telvinex.OSMPUtils.voOSSessionDataImpl;
import com.telvinex.OSMPUtils.voOSSrcBAThreshold;
import com.telvinex.OSMPUtils.voOSTimedTag;
import com.telvinex.OSMPUtils.voOSTimedTagImpl;
import com.telvinex.OSMPUtils.voOSType;
import com.telvinex.OSMPUtils.voOSVideoPerformance;
import com.telvinex.OSMPUtils.voUnifyDecoderManager;
import com.telvinex.OSMPUtils.voVideoViewController;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Implements several helper-listener interfaces so that the audio render, view controller,
 * output-control server, Bluetooth and HDMI watchers, decoder manager and audio-output controller
 * can all call back into one object. Each of those callbacks either forwards a parameter to native
 * code or posts a Message to mEventHandler.
 */
public class VOCommonPlayerJavaImpl implements voCustomerTagWrap.onID3Listener, voAudioRender.onAudioRenderListener,
        voVideoViewController.onViewChangeListener, voOSOutputControlServer.onOutputControlListener,
        voBluetoothManager.onStatusChangeListener, VOHdmiCapableChangeListener.Listener,
        voUnifyDecoderManager.onUnifyDecoderListener, voOSAudioOutputControllerBase.audioOutputControllerListener {
    private static final String TAG = "@@@VOCommonPlayerJavaImpl";
    /**
     * Ordinals of the audio coding enum. AC3 and EAC3 are OR-ed with 0x200000 to build the
     * parameter IDs that onHdmiConnectChanged uses to push audio pass-through capabilities, and
     * setParameter matches the AC3 form of that ID.
     */
    private static final int RENDER_FORMAT_PCM = voOSType.VOOSMP_AUDIO_CODINGTYPE.VOOSMP_AUDIO_CodingPCM.ordinal();
    private static final int RENDER_FORMAT_AC3 = voOSType.VOOSMP_AUDIO_CODINGTYPE.VOOSMP_AUDIO_CodingAC3.ordinal();
    private static final int RENDER_FORMAT_EAC3 = voOSType.VOOSMP_AUDIO_CODINGTYPE.VOOSMP_AUDIO_CodingEAC3.ordinal();
    private VOCommonPlayerImpl mPlayer = null;
    private VOOSAnalytics mAnalytics;
    /**
     * Message codes that EventHandler tests msg.what against, next to the event IDs that come from
     * native code. messageBluetooth carries a Boolean connection state, messageSetView a View, and
     * messageCustomerTag a timed-tag payload with its tag type in arg1 and its timestamp in arg2.
     */
    private static final int messageBluetooth = 0xF0F0000F;
    private static final int messageCCSetView = 0xF0F0000D;
    private static final int messageSetView = 0xF0F00009;
    private static final int messageCustomerTag = 0xF0F00002;

    /**
     * Bound to the Looper of the constructing thread, or to the main Looper when that thread has
     * none. It stays null only if neither Looper exists, and destroy sets it to null after purging
     * pending messages.
     */
    private EventHandler mEventHandler;
    /**
     * The View currently used for playback. SurfaceView and TextureView reach it through
     * setViewInMainThread, and a SurfaceView also through setParameter(69). setSurface clears it,
     * so start then depends on mSurface alone.
     */
    private View mView = null;
    /**
     * A black full-size View laid over the playback view when output must be blocked. It is
     * created lazily on the first block event, reused afterwards, and detached by removeView.
     */
    private View mOverWritedView;
    /**
     * Last video dimensions reported by native event 15; they are passed on to the view controller
     * so it can lay out the picture.
     */
    private int mWidthVideo;
    private int mHeightVideo;
    /**
     * mSubtitleRender is created in init and handed to native code as parameter 69636. mAnaRender
     * is created in CreateAnalytics and handed over as 69637. Both follow the playback view
     * through setViewInMainThread.
     */
    private VOSubtitleRender mSubtitleRender = null;
    private VOSubtitleRender mAnaRender = null;

    /**
     * Static, so every player instance shares one codec-capability checker; isSupportMaxResolution
     * reads it.
     */
    private static voCheckMediaCodecInfo mCheckInfo = new voCheckMediaCodecInfo();
    /**
     * Chooses the thread that receives events: the caller's Looper if it has one, otherwise the
     * main Looper. Listener callbacks, overlay changes and forced seeks all run on that thread
     * later. The view controller and decoder manager are field-initialized, so their listeners can
     * be attached here before init runs.
     */
    public VOCommonPlayerJavaImpl(VOCommonPlayerImpl player, VOCommonPlayerJNI jni) {
        mPlayer = player;
        mJNI = jni;

        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(looper);
            if (voLog.enablePrintLog())
                voLog.i(TAG, "myLooper()" + looper.getThread().getId());
        } else if ((looper = Looper.getMainLooper()) != null) {
            // Fallback for a constructing thread without a Looper, such as a plain worker thread;
            // events are then delivered on the UI thread.
            mEventHandler = new EventHandler(looper);
            if (voLog.enablePrintLog())
                voLog.i(TAG, "getMainLooper()" + looper.getThread().getId());
        } else {
            mEventHandler = null;
        }

        mEventListener = null;
        mContext = null;
        mPlayerType = null;

        // Attached here and again in init, because init resets the view controller before reusing
        // it.
        mVideoViewCtrl.setViewChangeListener(this);
        mVideoViewCtrl.withEnforceSWVideoScaling(false);
        mUnifyDecoderManager.setListener(this);

        voLog.i(TAG, "VOCommonPlayerImpl construct.");
    }

    /**
     * Runs every posted event on the handler's Looper thread. Most branches convert or act on the
     * message and return; branches that do not return fall through to the generic forwarding at
     * the end, so the listener sees the event as well.
     */
    private class EventHandler extends Handler {
        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages left in the queue after the native side goes away, or when the JNI library
            // never loaded, are dropped here with a log line instead of being acted on.
            if (!mJNI.isAvailable()) {
                voLog.w(TAG, "vomeplayer went away with unhandled events");
                return;
            } else if (!VOCommonPlayerJNI.mJNILoaded) {
                voLog.e(TAG, "Fail to load JNI library");
                return;
            }

            if (voLog.enablePrintLog())
                voLog.v(TAG, "handleMessage id:0x%08x", msg.what);

            // Timed-tag payloads posted by onSendID3Event. The listener receives them before this
            // logging runs. For TIMEDTAG arg1 the object is a byte array; for DASH EMSG it is
            // already a String; any other tag type leaves the logged text empty.
            if (msg.what == messageCustomerTag) {
                sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_CUSTOMER_TAG, msg.arg1, msg.arg2, msg.obj);
                String  szTag = "";
                if (msg.arg1 == VOCommonPlayerListener.VO_OSMP_SRC_CUSTOMERTAGID.VO_OSMP_SRC_CUSTOMERTAGID_TIMEDTAG.getValue()) {
                    szTag = new String((byte[])msg.obj);
                }
                else if (msg.arg1 == VOCommonPlayerListener.VO_OSMP_SRC_CUSTOMERTAGID.VO_OSMP_SRC_CUSTOMERTAG_DASH_EMSG_BOX.getValue()) {
                    szTag = (String) msg.obj;
                }

                if (voLog.enablePrintLog())
                    voLog.v(TAG, "messageCustomerTag sendVOEvent VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_CUSTOMER_TAG timestamp is %d, %s", msg.arg2, szTag);

                return;
            } else if (msg.what == VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD.getValue()) {
                sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD, msg.arg1, msg.arg2, msg.obj);
                return;
            } else if (msg.what == VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL.getValue()) {
                sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL, msg.arg1, msg.arg2, msg.obj);
                return;
            } else if (msg.what == messageSetView) {
                setViewInMainThread((View)msg.obj);
                return;
            } else if (msg.what == messageBluetooth) {
                mAudioRender.setBluetoothStatus((Boolean)msg.obj);
                if (IS_FORCE_SEEK_BLUETOOTH_DISCONNECTED || !mAudioRender.DSPClockEnable()){
                    if (mPlayer != null) {
                        long currentPos = mPlayer.getPosition();
                        mPlayer.setPosition(currentPos);
                    }
                }
                return;
            } else if (msg.what == -2147483621 ||
                    ((msg.what == 72) && (IS_DNA_TV || msg.arg2 != 0))) {
                // Forced seek by a signed offset: event -2147483621 always triggers it, event 72
                // only on the DNA TV model or when arg2 is non-zero. Example: position 10000 with
                // arg1 = 250 seeks to 10250; arg1 = -250 seeks to 9750.
                long currentPos = mPlayer.getPosition() + msg.arg1;
                mPlayer.setPosition(currentPos);
                voLog.e(TAG, "OnPlaybackHeadPosError , notify VOMP_CB_NeedToForceSeek !" + "  SeekOffset :" + msg.arg1);
                return;
            } else if (messageCCSetView == msg.what) {
                // messageCCSetView and event 8193 are consumed here with no action and never reach
                // the listener.
                return;
            } else if (8193 == msg.what) {
                return;
            } else if (83886084 == msg.what) {
                // arg1 selects the analytics listener: 0 for the export listener, 1 for the VO
                // export listener. Both default to no-op listeners, so the null checks only matter
                // after a caller installs null.
                if (mAnalyticsExportListener != null && msg.arg1 == 0) {
                    mAnalyticsExportListener.onVOAnalyticsEvent();
                }
                if (mAnalyticsVoExportListener != null && msg.arg1 == 1) {
                    mAnalyticsVoExportListener.onVOAnalyticsEvent();
                }
                return;
            } else if (15 == msg.what) {
                // Event 15 has its size already stored by onVOEventInternal; here the view
                // controller also gets the message, and it is then forwarded to the listener.
                if (mVideoViewCtrl != null) {
                    mVideoViewCtrl.handleExternalMessage(msg);
                }
            } else if (50331653 == msg.what) {
                // Parameter 96 pushes the settings object back to native code; setParameter also
                // restarts the display listener for that ID.
                setParameter(96, msg.obj);
                voLog.v(TAG, "Receive VOOSMP_SRC_CB_Output_Control_Settings, SetParam VOOSMP_PID_OUTPUT_CONTROL_SETTINGS.");
                return;
            } else if (37 == msg.what) {
                if (voLog.enablePrintLog()) {
                    voLog.v(TAG, "Receive VOOSMP_CB_Block_Output, output control type is 0x%X, value is %d", msg.arg1, msg.arg2);
                }

                // arg1 is a bit mask of output-control types and arg2 the state. With
                // anti-mirroring set but all-display clear, arg2 = 0 closes Miracast. With
                // all-display or HDCP set, arg2 = 0 covers the playback view with the black
                // overlay and arg2 = 1 removes it. Other combinations do nothing here.
                if ((msg.arg1 & voOSType.VOOSMP_OUTPUT_CONTROL_TYPE.VOOSMP_OUTPUT_CONTROL_TYPE_ANTI_MIRRORING.getValue()) > 0
                        && (msg.arg1 & voOSType.VOOSMP_OUTPUT_CONTROL_TYPE.VOOSMP_OUTPUT_CONTROL_TYPE_ALL_DISPLAY.getValue()) == 0) {
                    if (mOutputControlServer != null) {
                        if (msg.arg2 == 0) {
                            mOutputControlServer.closeMiracast();
                        }
                    }
                } else if ((msg.arg1 & voOSType.VOOSMP_OUTPUT_CONTROL_TYPE.VOOSMP_OUTPUT_CONTROL_TYPE_ALL_DISPLAY.getValue()) > 0
                        || (msg.arg1 & voOSType.VOOSMP_OUTPUT_CONTROL_TYPE.VOOSMP_OUTPUT_CONTROL_TYPE_HDCP.getValue()) > 0) {
                    if (mView != null) {
                        if (msg.arg2 == 0) {
                            // Built with mContext, so this path needs init to have run first.
                            if (mOverWritedView == null) {
                                mOverWritedView = new View(mContext);
                                mOverWritedView.setBackgroundColor(Color.BLACK);
                            }
                            // parentView is where the overlay sits now and curParentView is the
                            // playback view's parent. If they match, the overlay is brought to the
                            // front; otherwise it is moved into the playback view's parent at
                            // MATCH_PARENT size.
                            ViewParent parentView = mOverWritedView.getParent();
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                            ViewParent curParentView = mView.getParent();
                            if (curParentView instanceof RelativeLayout || curParentView instanceof FrameLayout) {
                                if (curParentView.equals(parentView)) {
                                    mOverWritedView.bringToFront();
                                } else {
                                    if (parentView != null) {
                                        ((ViewGroup) parentView).removeView(mOverWritedView);
                                    }
                                    ((ViewGroup) curParentView).addView(mOverWritedView, params);
                                }
                            } else {
                                // Only RelativeLayout and FrameLayout parents can stack a child
                                // over the video, so with any other parent the block is only
                                // logged and nothing is hidden.
                                voLog.e(TAG, "Receive VOOSMP_CB_Block_Output, Current playback view's parent layout isn't RelativeLayout or FrameLayout, don't implement block all display function.");
                            }
                        } else if (msg.arg2 == 1) {
                            removeView();
                        }
                    }
                }
            } else if (42 == msg.what || 46 == msg.what) {
                // Events 42 and 46 go to the view controller and then on to the listener.
                if (mVideoViewCtrl != null) {
                    mVideoViewCtrl.handleExternalMessage(msg);
                }
            } else if (33 == msg.what){
                // Event 33 writes native parameter 114 with 1 and then still forwards the event.
                mJNI.nativeSetParam(114L, 1);
            } else if (18 == msg.what) {
                VOOSMPType.VO_OSMP_RETURN_CODE nRC = VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
                // Event 18 reaches the listener as an adaptive-streaming-info event of subtype
                // MEDIATYPE_CHANGE. The original arg1 moves into param2.
                sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO, VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE.getValue(),
                        msg.arg1, msg.obj);
                return;
            } else if (msg.what == 33554480) {
                // For event 33554480, CheckCallBackParam has already turned the Parcel into
                // voOSChunkInfo, voOSSessionDataImpl or voOSPlaylistDataImpl, depending on arg1.
                // Each is copied into its public VOOSMP* type and sent with a subtype. arg1 values
                // not listed here fall through to generic forwarding.
                if (msg.arg1 == 6) {
                    voLog.d(TAG, "VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_CHUNK_DOWNLOADOK");
                    VOOSMPChunkInfoImpl info = null;
                    if(msg.obj!=null) {
                        voOSChunkInfo voInfo = (voOSChunkInfo)msg.obj;
                        info = new VOOSMPChunkInfoImpl(voInfo.Type(), voInfo.RootUrl(), voInfo.Url(), voInfo.StartTime(),
                                    voInfo.Duration(), voInfo.TimeScale(), voInfo.ErrorType().getValue(), voInfo.ErrorCode(),
                                    voInfo.ChunkID(), voInfo.DownloadTime(), voInfo.DownloadSize(), voInfo.Bitrate());
                    }
                    sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO,
                            VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_CHUNK_DOWNLOADOK.getValue(), 0, info);
                    return;
                } else if (msg.arg1 == 5) {
                    voLog.d(TAG, "VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_CHUNK_DROPPED");
                    VOOSMPChunkInfoImpl info = null;
                    if(msg.obj!=null) {
                        voOSChunkInfo voInfo = (voOSChunkInfo)msg.obj;
                        info = new VOOSMPChunkInfoImpl(voInfo.Type(), voInfo.RootUrl(), voInfo.Url(), voInfo.StartTime(),
                                voInfo.Duration(), voInfo.TimeScale(), voInfo.ErrorType().getValue(), voInfo.ErrorCode(),
                                voInfo.ChunkID(), voInfo.DownloadTime(), voInfo.DownloadSize(), voInfo.Bitrate());
                    }
                    sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO,
                            VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_CHUNK_DROPPED.getValue(), 0, info);
                    return;
                } else if (msg.arg1 == 13) {
                    // Session data is re-wrapped from its parsed items. A null object is still
                    // sent, with a null payload.
                    VOOSMPSessionDataImpl info = null;
                    if(msg.obj != null) {
                        voOSSessionDataImpl voInfo = (voOSSessionDataImpl)msg.obj;
                        info = new VOOSMPSessionDataImpl(voInfo.getItems());
                    }
                    sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO,
                            VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_SESSION_DATA.getValue(), 0, info);
                    return;
                } else if (msg.arg1 == 7) {
                    // Playlist data copies URLs, raw bytes, size and error info into the public
                    // type; enums become their integer values.
                    VOOSMPPlaylistDataImpl info = null;
                    if(msg.obj!=null) {
                        voOSPlaylistDataImpl voInfo = (voOSPlaylistDataImpl)msg.obj;
                        info = new VOOSMPPlaylistDataImpl(voInfo.getSZRootUrl(), voInfo.getSZUrl(), voInfo.getSZNewUrl(),
                                    voInfo.getData(), voInfo.getDataSize(), voInfo.getPlaylistType().getValue(), voInfo.getErrorType().getValue(), voInfo.getErrorCode());
                    }
                    sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO,
                            VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_PLAYLIST_DOWNLOADOK.getValue(), 0, info);
                    return;
                }
            } else if (msg.what == 33554512) {
                // Adaptive-streaming warnings: arg1 1 to 3 carry chunk info, 4 carries playlist
                // data, and the original arg1 is kept as param1. Any other subtype breaks out and
                // is forwarded generically.
                Object info = null;
                switch (msg.arg1) {
                    case 1:
                    case 2:
                    case 3:
                        if (voLog.enablePrintLog())
                            voLog.d(TAG, "VOOSMP_SRC_CB_Adaptive_Stream_Warning :%d", msg.arg1);
                        if(msg.obj!=null) {
                            voOSChunkInfo voInfo = (voOSChunkInfo)msg.obj;
                            info = new VOOSMPChunkInfoImpl(voInfo.Type(), voInfo.RootUrl(), voInfo.Url(), voInfo.StartTime(),
                                        voInfo.Duration(), voInfo.TimeScale(), voInfo.ErrorType().getValue(), voInfo.ErrorCode(),
                                        voInfo.ChunkID(), voInfo.DownloadTime(), voInfo.DownloadSize(), voInfo.Bitrate());
                        }
                        sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING,
                                msg.arg1, 0, info);
                        return;
                    case 4:
                        if(msg.obj!=null) {
                            voOSPlaylistDataImpl voInfo = (voOSPlaylistDataImpl)msg.obj;
                            info = new VOOSMPPlaylistDataImpl(voInfo.getSZRootUrl(), voInfo.getSZUrl(), voInfo.getSZNewUrl(),
                                    voInfo.getData(), voInfo.getDataSize(), voInfo.getPlaylistType().getValue(), voInfo.getErrorType().getValue(), voInfo.getErrorCode());
                        }
                        sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING,
                                msg.arg1, 0, info);
                        return;
                    default:
                        break;
                }
            } else if (28 == msg.what) {
                // Forward the PCM buffer event to listener
                VOOSMPPCMBufferImpl buf = new VOOSMPPCMBufferImpl(msg.arg1, msg.arg2, (byte[])msg.obj);
                // Matches onVOEventInternal, which put the PCM timestamp in arg1, the buffer size
                // in arg2 and the raw bytes in obj.
                sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PCM_OUTPUT, 0, 0, buf);
                return;
            } else if (msg.what == 68) {
                sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_MEDIACODEC_CRYPTOEXCEPTION, msg.arg1, msg.arg2, msg.obj);
                return;
            } else if (msg.what == 70) {
                sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_MEDIACODEC_ILLEGAL_STATE_EXCEPTION, msg.arg1, msg.arg2, msg.obj);
                return;
            } else if (msg.what == 25) {
                // SEI info arrives already parsed by onVOEventInternal: picture timing becomes
                // VOOSMPSEIPicTimingImpl and unregistered user data becomes
                // VOOSMPSEIUserDataUnregisteredImpl. Other flags fall through to generic
                // forwarding.
                if (msg.arg1 == voOSType.VOOSMP_SEI_EVENT_FLAG.VOOSMP_FLAG_SEI_EVENT_PIC_TIMING.getValue()) {
                    VOOSMPSEIPicTimingImpl  seiInfo = null;
                    if (voLog.enablePrintLog())
                        voLog.v(TAG, "VO_OSMP_CB_SEI_INFO event, SEI type, param1 is %d", msg.arg1);
                    if(msg.obj != null) {
                        seiInfo = new VOOSMPSEIPicTimingImpl((voOSSEIPicTiming)msg.obj);
                    }

                    sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_SEI_INFO, msg.arg1, 0, seiInfo);
                    return;
                } else if (msg.arg1 == voOSType.VOOSMP_SEI_EVENT_FLAG.VOOSMP_FLAG_SEI_USER_DATA_UNREGISTERED.getValue()) {
                    // The field length logged is for index 0 only.
                    VOOSMPSEIUserDataUnregisteredImpl seiInfo = null;
                    if (msg.obj != null) {
                        seiInfo = new VOOSMPSEIUserDataUnregisteredImpl();
                        seiInfo.setData((voOSSEIUserDataImpl) msg.obj);
                    }
                    if (voLog.enablePrintLog()) {
                        if (seiInfo != null) {
                            voLog.v(TAG, "VO_OSMP_CB_SEI_INFO event, SEI type, param1 = %d,FieldCount = %d, FieldLength = %d",
                                    msg.arg1, seiInfo.getFieldCount(), seiInfo.getFieldLength(0));
                        } else {
                            voLog.v(TAG, "VO_OSMP_CB_SEI_INFO event, SEI type, param1 is %d", msg.arg1);
                        }
                    }
                    sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_SEI_INFO, msg.arg1, 0, seiInfo);
                    return;
                }
            } else if (msg.what == 13) {
               // Seek completion releases the audio render's seek state and is then forwarded to
               // the listener.
               voLog.e(TAG, "mbSeeking  mAudioRender " + mAudioRender);
                if (mAudioRender != null)
                    mAudioRender.setSeekComplete();
                if (voLog.enablePrintLog()) {
                    voLog.v(TAG, "java VOOSMP_CB_SeekComplete, param1 is " + "%d" + ", param2 is :%d vo_ads_manager", msg.arg1,
                            msg.arg2);
                }
            } else if (6 == msg.what || 4 == msg.what) {
                // Events 6 and 4 end the audio render's buffering state. Events 5 and 3 start it
                // and reset its DSP clock, so timing restarts from the buffering point.
                if (mAudioRender !=null)
                     mAudioRender.stopBuffering();
            } else if (5 == msg.what || 3 == msg.what) {
                if (mAudioRender !=null) {
                    mAudioRender.startBuffering();
                    mAudioRender.resetAudioDSPClock();
                }
            } else if (33554448 == msg.what) {
                // Event 33554448 with a non-zero arg1 closes the native source, then is forwarded.
                if (msg.arg1 != 0 ) {
                    mJNI.nativeClose();
                }
            } else if (71 == msg.what) {
                // Event 71 is forwarded unchanged as a recover-normal-playback event.
                sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_RECOVER_NORMALPLAYBACK, msg.arg1, msg.arg2, msg.obj);
                return;
            } else if (msg.what == VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_SERVER_TIMEOFFSET.getValue()) {
                // The server time offset must arrive as a Long; onVOEventInternal posts it with
                // the object untouched.
                voLog.i(TAG, "VO_OSMP_SRC_CB_SERVER_TIMEOFFSET: " + ((Long) msg.obj).longValue());
            } else if (msg.what == 8195) {
                // Audio write error: with arg1 = 0 playback jumps 500 ms ahead. Example: position
                // 42000 seeks to 42500. Other arg1 values are only logged, and the event is not
                // forwarded.
                if (msg.arg1 == 0) {
                    long currentPos = mPlayer.getPosition();
                    mPlayer.setPosition(currentPos + 500);
                }
                voLog.e(TAG, "VOOSMP_CB_Auido_Write_Error , msg.arg1: " + msg.arg1);
                return;
            }

            // Generic path for every branch that did not return. IDs that map to
            // VO_OSMP_CB_EVENT_ID_MAX are dropped inside sendVOEvent.
            if (mEventListener != null) {
                sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.valueOf(msg.what), msg.arg1, msg.arg2, msg.obj);
            }
        }
    }

    /**
     * Read once from Build at class load. The first flag forces the Bluetooth resynchronising
     * seek; the second selects the DNA TV model for forced seeks on event 72 and for the extra
     * native configuration in init.
     */
    private static final boolean IS_FORCE_SEEK_BLUETOOTH_DISCONNECTED = Build.MANUFACTURER.equals("Google") || Build.MANUFACTURER.equals("Sony");
    private static final boolean IS_DNA_TV = Build.MODEL.equals("DNA Android TV");

    /**
     * Set from the init parameters and cleared by destroy. Overlay creation, display queries,
     * settings access and tunneling all need it, so they require init first.
     */
    private Context mContext;

    /**
     * Surface handed to native code. It comes from the SurfaceView's holder, is built here from a
     * TextureView's SurfaceTexture, or is passed directly to setSurface.
     */
    private Surface mSurface;
    private SurfaceHolder mSurfaceHolder;

    /**
     * Decoder-type bit mask; defaults to software video plus software audio and is replaced by the
     * open parameters in open.
     */
    private int mCodeType = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue()
	        				| VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue();
    private VOOSMPType.VO_OSMP_PLAYER_ENGINE mPlayerType = null;
    private VOOSMPType.VO_OSMP_RENDER_TYPE m_RenderType;
    private String mLibPath = null;

    private VOCommonPlayerJNI mJNI = null;

    /**
     * Held by destroy for its whole teardown and tried, with a timeout, by
     * trylockAndSendSyncEvent, so a synchronous event is not delivered while teardown is in
     * progress.
     */
    private final ReentrantLock mutex_ = new ReentrantLock();
    
    /**
     * Created by initOutputControl and fed mEventHandler, so its events arrive as messages;
     * destroy stops its display listener.
     */
    private voOSOutputControlServer mOutputControlServer = null;

    /**
     * Field-initialized so the constructor can attach listeners; destroy sets it to null, and most
     * view methods call it unchecked afterwards.
     */
    private voVideoViewController mVideoViewCtrl = new voVideoViewController();
    private voOSAudioOutputControllerBase mAudioCtrl = null;
    private voAudioRender mAudioRender;
    private voOSMPDRM mDRMWrap = null;

    private VOCommonPlayerListener mEventListener = null;
    /**
     * No-op defaults keep EventHandler's analytics branch free of null listeners until a caller
     * installs real ones.
     */
    private VOOSMPAnalyticsExportListener mAnalyticsExportListener = new NullAnalyticsExportListener();
    private VOOSMPAnalyticsExportListener mAnalyticsVoExportListener = new NullAnalyticsExportListener();

    private int mvlRC = 0;

    /**
     * Final and never null, which is what lets init, destroy and the ID3 callbacks use it without
     * a null check.
     */
    private final voID3Container mID3Container = new voID3ContainerImpl();
    private voUnifyDecoderManager mUnifyDecoderManager = new voUnifyDecoderManager();
    private voVSyncHelper mVSyncHelper = null;
    private voBluetoothManager mBluetoothManager = null;

    public long mNativeContextAudio = 0;

    private VOOSMPDrmLicenseManager mUnifiedDrmLicMgr = null;
    /**
     * Set only after voOSMPDRM.creatDRM succeeds; destroy calls destoryDRM only when it is true.
     */
    private boolean m_bCreateDRMSuccess = false;

    /**
     * When false, audio-focus gain and loss in SetParam become no-ops and start/stop skip the
     * audio controller's playback calls.
     */
    private boolean audioFocusManagement = false;

    /**
     * Listener whose callback does nothing, used as the default for both analytics export slots.
     */
    private static final class NullAnalyticsExportListener implements VOOSMPAnalyticsExportListener{
    	@Override
		public void onVOAnalyticsEvent() { }
    }
	    
    /**
     * Interface entry for parameter writes from helpers. Bluetooth IDs are debounced through the
     * handler, audio focus IDs start or pause the player when focus management is on, and every
     * other ID, including the Bluetooth ones, goes to native code.
     */
    @Override
    public int SetParam(long nID, Object obj) {
        if (nID == 4141L || nID == 4134L || nID == 4142L) {
            if (mEventHandler != null) {
                mEventHandler.removeMessages(messageBluetooth);
                // A pending Bluetooth message is removed first, so only the last change within
                // 1500 ms is applied. obj.equals(1) is true only for an Integer 1; a Long 1L or
                // any other value reads as disconnected.
                mEventHandler.sendMessageDelayed(mEventHandler.obtainMessage(messageBluetooth, obj.equals(1)), 1500);
            } else {
                voLog.w(TAG, "Event handler is null");
            }
        } else if (nID == 69651L) {
            voLog.i(TAG, "Audio Focus Gain");
            // Focus gain resumes through the outer player; focus loss uses sp_Pause. Both return
            // before reaching native code.
            if (audioFocusManagement)
                return mPlayer.start().getValue();
            else
                return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue();
        } else if (nID == 69652L) {
            voLog.i(TAG, "Audio Focus Loss");
            if (audioFocusManagement)
                return mPlayer.sp_Pause().getValue();
            else
                return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue();
        }

        // Bluetooth IDs reach this line as well, so native code sees the change immediately while
        // the Java-side resync waits for the delayed message.
        return mJNI.nativeSetParam(nID, obj);
    }

    /**
     * Starts as plain 16-bit PCM and is replaced on every HDMI change.
     */
    private VOSupportEncoding currentEncoding = new VOSupportEncoding(new int[]{AudioFormat.ENCODING_PCM_16BIT}, 0);

    /**
     * Synchronized on this, so HDMI changes are applied one at a time. Pausing on unplug is
     * enabled through native parameter 291 (logged as VOOSMP_PID_ENABLE_PAUSE_FOR_HDMI_OFF). On
     * plug, it pushes the physical display size and the AC3/E-AC3 capabilities reported by the
     * sink.
     */
    @Override
    public void onHdmiConnectChanged(VOSupportEncoding codecLst) {
        synchronized (this) {
            codecLst.equals(currentEncoding);
            currentEncoding = codecLst;

            VOOSMPType.VO_OSMP_STATE playerState = mPlayer.getPlayerState();

            Integer needPauseForHDMIOff = new Integer(0);
            try {
                // A failed or null read leaves the pause-on-unplug behaviour off.
                needPauseForHDMIOff = (Integer)getParameter2(291, needPauseForHDMIOff);
            } catch (Exception e) {
                voLog.e(TAG, "Get VOOSMP_PID_ENABLE_PAUSE_FOR_HDMI_OFF failed");
            }

            // With the option set to 1 and the cable unplugged, a playing player is paused and the
            // method returns; in other states the unplug is ignored.
            if (needPauseForHDMIOff!=null) {
                   if (needPauseForHDMIOff.intValue() == 1) {
                       if (codecLst.getIsPlugged() == 0) {
                           if (playerState == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
                               voLog.i(TAG, "will pause player.");
                               mPlayer.pause();
                            }
                       return;
                       }
                   }
            }

            // Without the pause option an unplug changes nothing; the rest only runs for a plugged
            // sink.
            if(codecLst.getIsPlugged() == 0) return;

            // Display size goes to native code as parameter 50397194, which setParameter flattens
            // into {x, y}.
            Point size = voOSDisplayManager.getPhysicalDisplaySize(mContext);
            setParameter(50397194, size);

            Set<Integer> encodings = codecLst.getCapableEncodings().keySet();
            HashMap<Integer, String> qualifys = codecLst.getCapableEncodings();

            // Each supported pass-through format is sent twice: first the literal "NULL", then the
            // sink's qualifier string for that encoding. For AC3, setParameter logs a reconfig on
            // "NULL" and then still passes it on to native code.
            for (Integer format : encodings) {
                if (AudioFormat.ENCODING_AC3 == format) {
                    setParameter(RENDER_FORMAT_AC3 | 0x200000, "NULL");
                    setParameter(RENDER_FORMAT_AC3 | 0x200000, qualifys.get(format));
                    voLog.i(TAG, "support ENCODING_AC3, select.get: " + qualifys.get(format));
                }

                if (AudioFormat.ENCODING_E_AC3 == format) {
                    setParameter(RENDER_FORMAT_EAC3 | 0x200000, "NULL");
                    setParameter(RENDER_FORMAT_EAC3 | 0x200000, qualifys.get(format));
                    voLog.i(TAG, "support ENCODING_E_AC3, select.get: " + qualifys.get(format));
                }
            }
        }
    }

    /**
     * Returns 0 only when API level is at least 17 and the display manager reports HDCP for the
     * path asked about: HDMI for the HDCP type, Miracast for anti-mirroring. Any other type, an
     * older OS or a negative check returns -2147483634; iValue is used only in the log.
     */
    private int queryOutputControlCapacity(int iType, int iValue) {
        int ret = -2147483634;
        voOSType.VOOSMP_OUTPUT_CONTROL_TYPE type = voOSType.VOOSMP_OUTPUT_CONTROL_TYPE.valueOf(iType);
        switch (type) {
            case VOOSMP_OUTPUT_CONTROL_TYPE_HDCP: {
                if (Build.VERSION.SDK_INT >= 17) {
                    voOSDisplayManager dm = new voOSDisplayManager(mContext);
                    if (dm.isHDCPForHDMI()) {
                        ret = 0;
                    }
                    if (voLog.enablePrintLog())
                        voLog.i(TAG, "VOOSMP_CB_Query_Output_Control_Capacity, param1 is 0x%08X, param2 is 0x%08X. return is %d.", iType, iValue, ret);
                } else {
                    if (voLog.enablePrintLog())
                        voLog.i(TAG, "VOOSMP_CB_Query_Output_Control_Capacity, device OS version %s is too old, don't support check if support HDCP and get SecureFlag.", Build.VERSION.RELEASE);
                }
            }
            break;

            case VOOSMP_OUTPUT_CONTROL_TYPE_ANTI_MIRRORING: {
                if (Build.VERSION.SDK_INT >= 17) {
                    voOSDisplayManager dm = new voOSDisplayManager(mContext);
                    if (dm.isHDCPForMiracast()) {
                        ret = 0;
                    }
                    if (voLog.enablePrintLog())
                        voLog.i(TAG, "VOOSMP_CB_Query_Output_Control_Capacity, param1 is 0x%08X, param2 is 0x%08X. return is %d.", iType, iValue, ret);
                } else {
                    if (voLog.enablePrintLog())
                        voLog.i(TAG, "VOOSMP_CB_Query_Output_Control_Capacity, device OS version %s is too old, don't support check if support HDCP and get SecureFlag.", Build.VERSION.RELEASE);
                }
            }
            break;

            default: break;
        }

        return ret;
    }

    /**
     * Builds the output-control server once and starts its display listener; later calls reuse it.
     */
    private void initOutputControl() {
        if (mOutputControlServer == null) {
            mOutputControlServer = new voOSOutputControlServer(mContext, mEventHandler);
            mOutputControlServer.setOutputControlListener(this);
            mOutputControlServer.startDisplayListener();
        }
    }

    /**
     * Single funnel for listener callbacks. ID_MAX is swallowed with ERR_NONE; with no listener
     * the result is ERR_UNINITIALIZE. Otherwise the listener's own return code is passed back.
     */
    private VOOSMPType.VO_OSMP_RETURN_CODE sendVOEvent(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID nID, int param1, int param2, Object obj)
    {
        if (VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_EVENT_ID_MAX == nID) {
            if (voLog.enablePrintLog())
                voLog.d(TAG, "Don't send event for onVOEvent (ID_MAX detected). param1 is 0x%X, param2 is 0x%X. ", param1, param2);
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        if (mEventListener == null) {
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE;
        }

        // Adaptive-streaming info and HTTP start events are left out of this log line because they
        // fire on every download.
        if (voLog.enablePrintLog() && VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO != nID
                && VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD != nID) {
            voLog.i(TAG, "send onVOEvent to listener: " + nID + " - 0x%08X", nID.getValue());
        }

        return mEventListener.onVOEvent(nID, param1, param2, obj);
    }
    
    /**
     * Translates Java objects into the flat arrays native code takes for certain IDs, keeps some
     * IDs for local helpers, and sends the rest unchanged. The return code comes from native code
     * unless a branch decides it locally.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE setParameter(int nParamID, Object obj) {
        if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI;

        // Probe parameter: only a SurfaceView is accepted, and it also becomes mView. Native code
        // receives its holder's Surface, or null when no holder exists.
        if (nParamID == 69){   // VOOSMP_PID_IOMX_PROBE
            if(!(obj instanceof SurfaceView)){
                return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
            }
            mView = (SurfaceView) obj;
            mSurfaceHolder = ((SurfaceView)mView).getHolder();
            if (mSurfaceHolder != null)
            {
                mSurface = mSurfaceHolder.getSurface();
            }
            else{
                mSurface = null;
            }

            if (voLog.enablePrintLog())
                voLog.v(TAG, "set VOOSMP_PID_IOMX_PROBE suface is " + mSurfaceHolder + " ID = " + nParamID + " , mSurface is " + mSurface);
            int result = mJNI.nativeSetParam(nParamID, mSurface);
            if (voLog.enablePrintLog())
                voLog.v(TAG, "set VOOSMP_PID_IOMX_PROBE result is %d ", result);
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(result);
        } else if (nParamID == 50331674) {
            // HTTP header becomes a two-element String array: {name, value}.
            String[] value = new String[2];
            voOSHTTPHeader header = (voOSHTTPHeader)(obj);
            value[0] = header.getHeaderName();
            value[1] = header.getHeaderValue();
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeSetParam(nParamID, value));
        } else if (nParamID == 50331675){
            // RTSP ports become {audio, video} in that order.
            int[] randomPort = new int[2];
            voOSConnectPortInfoImpl connectPortInfoImpl = (voOSConnectPortInfoImpl)(obj);
            if (voLog.enablePrintLog())
                voLog.e(TAG, "SetParam VOOSMP_SRC_PID_RTSP_CONNECTION_PORT, audio is %d video is %d ", connectPortInfoImpl.AudioConnectPort(), connectPortInfoImpl.VideoConnectPort());
            randomPort[0] = connectPortInfoImpl.AudioConnectPort();
            randomPort[1] = connectPortInfoImpl.VideoConnectPort();
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeSetParam(nParamID, randomPort));
        } else if (nParamID == 50331686){
            // Bitrate-adaptation thresholds become {upper, lower} in that order.
            int[] threshold = new int[2];
            voOSSrcBAThreshold voobj = (voOSSrcBAThreshold)(obj);
            threshold[0] = voobj.getUpper();
            threshold[1] = voobj.getLower();
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeSetParam(nParamID, threshold));
        } else if (nParamID == 50331702) {
            if (obj instanceof Integer) {
                // An Integer is widened as unsigned so native code sees the 32-bit value intact.
                // Example: -1 becomes 4294967295L, 0x80000000 becomes 2147483648L. A Long passes
                // through; any other type returns the code for -1 without calling native code.
                long portRange = (int) obj & 0x00000000FFFFFFFFL;
                return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeSetParam(nParamID, portRange));
            } else if (obj instanceof Long){
                return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeSetParam(nParamID, obj));
            }
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(-1);
        }

        if (nParamID == 26 || nParamID == 50331661) {
            // Ten slots with only the first six filled, in the order codec type, bitrate, width,
            // height, profile level, FPS; the rest stay 0.
            int[] perfData = new int[10];
            voOSPerformanceData performanceData = (voOSPerformanceData)obj;
            perfData[0] = performanceData.CodecType();
            perfData[1] = performanceData.BitRate();
            perfData[2] = performanceData.VideoWidth();
            perfData[3] = performanceData.VideoHeight();
            perfData[4] = performanceData.ProfileLevel();
            perfData[5] = performanceData.FPS();
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeSetParam(nParamID, perfData));
        } else if (nParamID == 53){
            // Thirty-slot array of which only indices 0, 6, 7, 8, 9 and 12 are set; the other
            // positions stay 0. A null object is rejected before casting.
            int data[] = new int[30];
            if(obj == null){
                voLog.i(TAG,"Param data is NULL!");
                return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN;
            }
            voOSVideoPerformance item = (voOSVideoPerformance)obj;
            data[0] = item.LastTime();

            data[6] = item.SourceTimeNum();
            data[7] = item.CodecTimeNum();
            data[8] = item.RenderTimeNum();
            data[9] = item.JitterNum();

            data[12] = item.CPULoad();

            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeSetParam(nParamID, data));
        }else if (nParamID == 92) {
            // Render format order is {sample rate, channels, sample bits, buffer size}, the same
            // layout onSetAudioParam uses.
            int[] renderFormat = new int[4];
            voOSAudioRenderFormat audioformat = (voOSAudioRenderFormat)obj;
            renderFormat[0] = audioformat.getSampleRate();
            renderFormat[1] = audioformat.getChannels();
            renderFormat[2] = audioformat.getSampleBits();
            renderFormat[3] = audioformat.getBufferSize();
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeSetParam(nParamID, renderFormat));
        }
        else if (nParamID == 102) {
            voLog.i(TAG, "VOOSMP_PID_SECOND_SURFACE");
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeSetParam(nParamID, obj));
        }else if (nParamID == 103) {
            // Becomes {codec value, 1 or 0 for enabled}. The native result of this call is
            // returned; the extra write to parameter 39 for Dolby has its result ignored.
            voOSLoadAudioCodec lData = (voOSLoadAudioCodec)obj;
            int[] params = new int[2];
            params[0] = lData.getCodec().getValue();
            params[1] = lData.isEnable()?1:0;
            int rc = mJNI.nativeSetParam(nParamID, params);

            if (lData.getCodec() == voOSType.VOOSMP_AUDIO_CODINGTYPE.VOOSMP_AUDIO_CodingDOLBY) { // Dolby only
                mJNI.nativeSetParam(39L, params[1]);
            }

            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(rc);
        }
        else if (nParamID == 96) {
            // After native code takes the output-control settings, the display listener is
            // restarted so the settings take effect on current displays.
            int nRet = mJNI.nativeSetParam(nParamID, obj);
            if (mOutputControlServer != null) {
                mOutputControlServer.startDisplayListener();
            }
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(nRet);
        } else if (nParamID == (0x200000 | RENDER_FORMAT_AC3)) {
            // The AC3 capability ID only adds a log line for the "NULL" value and then falls
            // through to the generic native call. obj must be a String here.
            if(((String) obj).equals("NULL")) {
                voLog.i(TAG, "[RECONFIG] notifyReconfigAudioTrack");
            }
        } else if (nParamID == 65546) {
            // VSync scheme 0 to 3 is applied to the local helper on API 16 and later when it
            // exists. The value still falls through to native code in every case.
            int scheme = (int)obj;
            if ((Build.VERSION.SDK_INT >= 16) && (mVSyncHelper!=null)
                    && scheme >= 0
                    && scheme <= 3) {
                mVSyncHelper.setVSyncScheme(scheme);
            }
        } else if (nParamID == 50397194) {
            // Display size Point is flattened to {x, y}.
            Point point = (Point)obj;
            int[] size = new int[2];
            size[0] = point.x;
            size[1] = point.y;
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeSetParam(nParamID, size));
        } else if (nParamID == 292) {
            // Handled only by the decoder manager: forced OpenGL is disabled unless obj equals 1.
            // A null obj skips the call and yields the code for 0.
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf((obj !=null)
                ? mUnifyDecoderManager
                .setParam(voUnifyDecoderManager.VARSKEY.VARSKEY_DISABLE_FORCE_OPENGL, ((int) obj != 1) ? false : true)
                : 0);
        }

        // These four IDs go only to the view controller, never to native code, and always report
        // ERR_NONE. For 58 the subtitle render first detaches from its view.
        if( nParamID == 15 || nParamID == 10498 || nParamID == 4135 || nParamID == 58 )
        {
            if (nParamID == 58 && mSubtitleRender != null)
                mSubtitleRender.setSurfaceView(null);
            mVideoViewCtrl.SetParam(nParamID, obj);
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeSetParam(nParamID, obj));
    }
    
    /**
     * Once the library is loaded this always returns ERR_NONE; the native result object is only
     * logged, so any data reaches the caller only through obj itself.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE getParameter(int nParamID, Object obj) {
    	if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI;

        Object nobj = mJNI.nativeGetParam(nParamID, obj);
        if (voLog.enablePrintLog()) voLog.d(TAG, "getParam id:0x%08X ret obj:%p", nParamID, nobj);
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }
    
    /**
     * Returns the native result object itself, or null when the library is missing; callers cast
     * and unbox it.
     */
    public Object getParameter2(int nParamID, Object obj) {
    	if (VOCommonPlayerJNI.mJNILoaded == false) {
            voLog.e(TAG, "Fail to load JNI library");
            return null;
        }
        if (voLog.enablePrintLog()) voLog.d(TAG, "getParam id:0x%08X", nParamID);
        return mJNI.nativeGetParam(nParamID, obj);
    }

    /**
     * Same as getParameter2 but replaces a null result, or a missing library, with defaultValue;
     * onGetPos relies on this to unbox safely.
     */
    private Object getParameter2WithDefaultValue(int nParamID, Object obj, Object defaultValue){
        if (VOCommonPlayerJNI.mJNILoaded == false) {
            voLog.e(TAG, "Fail to load JNI library");
            return defaultValue;
        }
        if (voLog.enablePrintLog()) voLog.d(TAG, "getParam id:0x%08X", nParamID);

        Object res = mJNI.nativeGetParam(nParamID, obj);
        return (res!=null)?res:defaultValue;
    }

    /**
     * Stores context, engine and library path, runs nativeInit, then builds or resets the Java
     * helpers and hands native code the subtitle render, VSync context and display size. The
     * helper setup runs whatever nativeInit returned, and that code is what the method returns.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE init(VOOSMPType.VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam initParam) {
        if (VOCommonPlayerJNI.mJNILoaded == false) {
            voLog.e(TAG, "Fail to load JNI library from Init()");
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(-2147483633);
        }

        mContext = (Context) initParam.getContext();
        mPlayerType = engine;
        mLibPath = initParam.getLibraryPath();
        m_RenderType = VOOSMPType.VO_OSMP_RENDER_TYPE.VO_OSMP_RENDER_TYPE_NATIVE_WINDOW;
        mID3Container.setID3Listener(this);
        
    	// The ID3 listener is attached above, before native init, so ID3 callbacks during init
    	// already have a target.
    	int nRC = mJNI.nativeInit(engine.getValue(), initParam);

        // Bluetooth manager and audio render are created only once and survive repeated init
        // calls; the render's init runs every time.
        if( mBluetoothManager == null ) {
            mBluetoothManager = new voBluetoothManager(mContext,this);
            mBluetoothManager.init();
        }

        if ( mAudioRender == null ) {
            mAudioRender = new voAudioRender(this);
        }
        // The decoder manager receives both the context and the view controller before the render
        // type is set below.
        mAudioRender.init();

        mVideoViewCtrl.withContext(mContext);
        mUnifyDecoderManager.setParam(voUnifyDecoderManager.VARSKEY.VARSKEY_CONTEXT, mContext);
        mUnifyDecoderManager.setParam(voUnifyDecoderManager.VARSKEY.VARSKEY_VIEW_CONTROL, mVideoViewCtrl);
        if (mSubtitleRender == null) {
            mSubtitleRender = new VOSubtitleRender();
        }

        // Parameter 69636 passes the subtitle render object itself to native code.
        setParameter(69636, mSubtitleRender);

        // Reset clears previous view-controller state, so the listener and scaling flag set in the
        // constructor are applied again.
        mVideoViewCtrl.reset();
        mVideoViewCtrl.setViewChangeListener(this);
        mVideoViewCtrl.withEnforceSWVideoScaling(false);
        setRenderType(VOOSMPType.VO_OSMP_RENDER_TYPE.VO_OSMP_RENDER_TYPE_NATIVE_WINDOW);

        // Requires a non-null context from the init parameters.
        mAudioCtrl = voOSAudioOutputControllerBase.createController((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE), this);

        // VSync helper needs API 16; when it is created its context is shared as parameter 69648,
        // which start and stop also write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mVSyncHelper = voVSyncHelper.newVSyncHelper(mContext);
            if (mVSyncHelper!=null) {
                mVSyncHelper.init();
                setParameter(69648, mVSyncHelper.getContext());
            }
        }

        // Extra native configuration for the DNA TV model only, sent as a JSON string.
        if (IS_DNA_TV && mJNI != null && VOCommonPlayerJNI.mJNILoaded) {
            mJNI.nativeAddConfiguration("{\"disableBackBuf\": \"true\"}");
        }
        // The HDMI watcher is registered once and removed in destroy.
        if (mHdmiMgr == null) {
            mHdmiMgr = new VOHdmiCapableChangeListener(mContext, this);
            voLog.i(TAG, "new VOHdmiCapableChangeListener object " + mHdmiMgr);
            mHdmiMgr.register();
        }
        // The display size is pushed at init as well as on each HDMI plug.
        Point size = voOSDisplayManager.getPhysicalDisplaySize(mContext);
        setParameter(50397194, size);

        return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(nRC);
    }

    /**
     * Accepts null, to detach, or a SurfaceView, or a TextureView on API 14 and later; other types
     * return ERR_PARAMID. The native surface is set on the calling thread, and view bookkeeping
     * runs on the main thread or is posted to the handler.
     */
    public int setView(View view) {
        int nID = 0;

        if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();

        if (view != null) {
            if (view instanceof SurfaceView) {
                nID = 1;
            }

            if (android.os.Build.VERSION.SDK_INT >= 14) {
                if (view instanceof TextureView) {
                    nID = 1;
                }
            }

            if (nID == 0) {
                voLog.e(TAG, "SetView parameter should be SurfaceView or TextureView or voSurfaceView or voTextureView.");
                return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_PARAMID.getValue();
            }
        }

        // Passing the same TextureView again keeps the existing Surface instead of releasing and
        // rebuilding it.
        if (android.os.Build.VERSION.SDK_INT >= 14 && view instanceof TextureView && view == mView) {
            voLog.i(TAG, "No need to set TextureView again.");
        } else {
            setViewInSubThread(view);
        }

        // setViewInSubThread has already filled mSurfaceHolder, which setViewInMainThread hands to
        // the view controller.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setViewInMainThread(view);
        } else {
            mEventHandler.sendMessage(mEventHandler.obtainMessage(messageSetView, view));
        }

        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue();
    }

    /**
     * Releases a Surface this class built from a previous TextureView, derives a new Surface from
     * the new view and hands it to native code. A null view passes null, which detaches output.
     */
    private void setViewInSubThread(View view) {
        if (VOCommonPlayerJNI.mJNILoaded == false) {
            voLog.e(TAG, "Fail to load JNI library");
            return;
        }

        // Only a TextureView's Surface is released here, because it was created with new
        // Surface(SurfaceTexture); a SurfaceView's Surface belongs to its holder.
        if (mSurface != null) {
            if (android.os.Build.VERSION.SDK_INT >= 14) {
                if (mView instanceof TextureView) {
                    mSurface.release();
                }
            }
        }

        // Cleared first so a null or unsupported view leaves no stale surface behind.
        mSurface = null;
        mSurfaceHolder = null;
        if (view == null) {
            voLog.w(TAG, "SetView Surface Destroy");
        } else if (view instanceof SurfaceView) {
            mSurfaceHolder = ((SurfaceView)view).getHolder();
            if (voLog.enablePrintLog())
                voLog.i(TAG, "setDisplay surface is " + mSurfaceHolder);
            if (mSurfaceHolder != null) {
                mSurface = mSurfaceHolder.getSurface();
            }
        } else if (android.os.Build.VERSION.SDK_INT >= 14 && view instanceof TextureView) {
            // A TextureView whose SurfaceTexture is not yet available gives a null SurfaceTexture
            // here.
            SurfaceTexture surfaceTexture = ((TextureView) view).getSurfaceTexture();
            mSurface = new Surface(surfaceTexture);
        }

        // An invalid surface is only logged; it is still passed to native code.
        if (mSurface != null) {
            if (!mSurface.isValid()) {
                voLog.e(TAG, "@@@Surface surface is inValid");
            }
        }

        // Native code receives the new surface, or null, on the calling thread.
        mJNI.nativeSetView(mSurface);
    }

    /**
     * Detaches the black overlay from whatever parent holds it; safe to call when no overlay
     * exists or it is already detached.
     */
    private void removeView() {
        if (mOverWritedView != null) {
            ViewGroup parentView = (ViewGroup) mOverWritedView.getParent();
            if (parentView != null) {
                parentView.removeView(mOverWritedView);
            }
        }
    }

    /**
     * Records the view and points the view controller, subtitle render and analytics render at it.
     * Must run on the handler or main thread because it touches views.
     */
    private void setViewInMainThread(View view) {
        if (VOCommonPlayerJNI.mJNILoaded == false) {
            voLog.e(TAG, "Fail to load JNI library");
            return;
        }
        mView = view;

        mVideoViewCtrl.withSurfaceView(mView, mSurfaceHolder);
        if (voLog.enablePrintLog())
            voLog.i(TAG, "setViewInMainThread is " + mView);

        if (mSubtitleRender != null) {
            mSubtitleRender.setSurfaceView(view);
        }

        if (mAnaRender != null) {
            mAnaRender.setSurfaceView(view);
        }
    }

    /**
     * Clears stored ID3 data; seek and stop call it so old tags and thumbnails are not reported
     * for a new position.
     */
    public void resetID3() {  
        if (mID3Container != null) {
            mID3Container.reset();
        }
    }

    public int setViewSize(int width, int height) {
        mVideoViewCtrl.setViewSize(width, height);
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue();
    }
    
    /**
     * Checks arguments, applies decoder types for the VOME2 engine, prepares DRM from the open
     * parameters, refreshes a TextureView surface, and opens the source natively. Returns ERR_JNI,
     * ERR_UNINITIALIZE, ERR_PARAMID or ERR_IMPLEMENT before any native call when a check fails.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE open(String strSource, VOOSMPType.VO_OSMP_SRC_FLAG nFlag, VOOSMPType.VO_OSMP_SRC_FORMAT nFormat, VOOSMPOpenParam openParam) {
        if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI;

        if (mPlayer == null) {
            voLog.e(TAG, "mPlayer cannot be null");
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE;
        }

        if (strSource == null || nFormat == null)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_PARAMID;

        // An invalid surface is logged but does not stop the open.
        if (mSurface != null) {
            if (!mSurface.isValid()) {
            	voLog.e(TAG, "@@@Surface VOCommonPlayerImpl::open surface is inValid -----------");
            }
        }

        // Decoder types are applied only for the VOME2 engine; a failure there aborts open with
        // ERR_IMPLEMENT.
        mCodeType = openParam.getDecoderType();

        if (mPlayerType == VOOSMPType.VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER) {
            if (setCodeType(mCodeType) != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_IMPLEMENT;
            }
        }

        int nNativeFormat = nFormat.getValue();

        // A null license manager skips DRM setup entirely.
        mUnifiedDrmLicMgr = openParam.getDrmLicenseManager();

        if(mUnifiedDrmLicMgr != null) {
            // For this manager type, the caller's object only selects the path: a new manager is
            // built from the context and library path, opened, given the event listener and
            // handler, and its context is passed natively as 50397188.
            if(mUnifiedDrmLicMgr instanceof VOOSMPLicenseManager) {
                mUnifiedDrmLicMgr = VOOSMPLicenseManager.newLicenseManager(mContext, mLibPath);

                if(mUnifiedDrmLicMgr == null) {
                    voLog.e(TAG, "DRM license manager initialize failed");
                    return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE;
                }

                VOOSMPLicenseManager licenseManager = (VOOSMPLicenseManager) mUnifiedDrmLicMgr;
                licenseManager.open();

                licenseManager.setOnEventListener(mEventListener, mEventHandler);
                setParameter(50397188, mUnifiedDrmLicMgr.getContext());
            }
            else {
                // Other managers supply vendor ID and preference; the resulting JSON, if any, goes
                // to 50397190 before the manager context goes to 50397188.
                JSONObject parameter = voDRMHelper.getDRMData(mUnifiedDrmLicMgr.getVenderID(), "DRM_TYPE",
                    mUnifiedDrmLicMgr.getPreference());

                if (parameter != null) {
                    setParameter(50397190, parameter.toString());
                }

                setParameter(50397188, mUnifiedDrmLicMgr.getContext());
            }
        }

        // A TextureView's SurfaceTexture may have changed since setView, so a fresh Surface is
        // built right before the native open.
        if (android.os.Build.VERSION.SDK_INT >= 14 && mView instanceof TextureView) {
            if (mSurface != null)
                mSurface.release();
            SurfaceTexture surfaceTexture = ((TextureView) mView).getSurfaceTexture();
            mSurface = new Surface(surfaceTexture);
        }

        // Bit 1 is always OR-ed into the caller's source flags before the native open.
        int nRC = mJNI.nativeOpen(strSource, nFlag.getValue() | 1, nNativeFormat, openParam, mSurface);
        
        if (voLog.enablePrintLog())
        	voLog.i(TAG, "VOCommonPlayerImpl open, return " + Integer.toHexString(nRC));

        return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(nRC);
    }

    /**
     * Makes no native call: it only refuses a change of license manager when the current one is a
     * VOOSMPLicenseManager. Otherwise it returns ERR_NONE.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE prepare(VOOSMPOpenParam param) {
        VOOSMPType.VO_OSMP_RETURN_CODE nRC = VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        if(mUnifiedDrmLicMgr != null) {
            if(mUnifiedDrmLicMgr instanceof VOOSMPLicenseManager) {
                if(mUnifiedDrmLicMgr != param.getDrmLicenseManager()) {
                    voLog.w(TAG, "Currently doesn't support switching DRM type when prepare function.");
                    return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_IMPLEMENT;
                }
            }
            else {
                voLog.i(TAG, "Reuse DRM information.");
            }
        }
        return nRC;
    }

    /**
     * Splits the combined decoder mask into its video bits and audio bits and hands each to the
     * decoder manager. Example: VIDEO_SW | AUDIO_SW gives v = VIDEO_SW and a = AUDIO_SW.
     */
    private VOOSMPType.VO_OSMP_RETURN_CODE setCodeType(int codeType) {
        int v = codeType & (VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue()|
        			               	 VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_IOMX.getValue() |
        				                 VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_MEDIACODEC.getValue() |
        				                 VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED.getValue());

        int a = codeType & (VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue() |
        					 VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue() |
        					 VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_IOMX.getValue());

        // 2293760: audio decoder type, 2359296: video decoder type
        int ret = mUnifyDecoderManager.setCodeType(2293760, a);
        // Audio is applied first; if it fails, the video type is never set and the audio error is
        // returned.
        if(VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue() != ret) {
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(ret);
        }

        return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mUnifyDecoderManager.setCodeType(2359296, v));
    }

    /**
     * Needs a surface or view already set, and mAudioRender from init. Starts the audio render,
     * requests audio focus if enabled, starts analytics and re-enables VSync. Returns 0 after the
     * check.
     */
    public int start() {
        if (mSurface == null && mView == null) {
            voLog.e(TAG, "SurfaceView/Surface should be set before open function");
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE.getValue();
        }

        mAudioRender.run();

        if (mAudioCtrl != null && audioFocusManagement)
            mAudioCtrl.startPlayback();

        if (mAnalytics != null)
            mAnalytics.start();

        // VSync context is written again on each start because stop overwrites parameter 69648
        // with 0.
        if (mVSyncHelper != null) {
            mVSyncHelper.enable();
            setParameter(69648, mVSyncHelper.getContext());
        }
        return 0;
    }

    /**
     * Closes the license manager created in open, removes the block overlay only when called on
     * the main thread, and resets the audio session ID so the next tunneling enable generates a
     * new one.
     */
    public void close() {
        if (mUnifiedDrmLicMgr != null && mUnifiedDrmLicMgr instanceof VOOSMPLicenseManager) {
            ((VOOSMPLicenseManager) mUnifiedDrmLicMgr).close();
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeView();
        }
        mAudioSessionID = 0;
    }

    public int pause() {
        if (mAudioRender != null)
            mAudioRender.pause();
        return 0;
    }

    public int stopRender() {
        if (mAudioRender != null)
            mAudioRender.stop();
        return 0;
    }

    public int[] getVideoDecodingBitrate() {
        if (mPlayer == null) {
            return null;
        }

        // Example: native slot 9 holding 1000 becomes bitrate[0] = 8000.
        int[] tempBitrate = new int[10];
        getParameter(33, tempBitrate);

        int[] bitrate = new int[10];

        // Reverse the order reported by native code and convert bytes to bits
        for (int i = 0; i < bitrate.length; i++) {
            // Example for the video copy: tempBitrate[9] = 125 gives bitrate[0] = 1000.
            bitrate[i] = tempBitrate[bitrate.length - 1 - i] * 8;
        }

        return bitrate;
    }

    public int[] getAudioDecodingBitrate() {
        if (mPlayer == null) {
            return null;
        }

        int[] tempBitrate = new int[10];
        getParameter(32, tempBitrate);

        int[] bitrate = new int[10];

        // Reverse the order reported by native code and convert bytes to bits
        for (int i = 0; i < bitrate.length; i++) {
            // Same mapping as the video copy written from the other side. Example: tempBitrate[0]
            // = 40 lands in bitrate[9] as 320.
            bitrate[bitrate.length - 1 - i] = tempBitrate[i] * 8;
        }

        return bitrate;
    }

    /**
     * Returns -1 before the player is attached; otherwise native parameter 23 is unboxed from
     * Integer.
     */
    public int getPlayerType() {
        if (mPlayer == null) {
        	return -1;
        }

        voLog.i(TAG, "VOCommonPlayerImpl getPlayerType ");
		return (Integer) this.getParameter2(23, null);
	}
    
    public VOOSMPType.VO_OSMP_RETURN_CODE setSphericalVideoView(float fYaw, float fPitch, float fRoll) {
        int nRC = mVideoViewCtrl.setSphericalVideoView(fYaw, fPitch, fRoll);
        return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(nRC);
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE setSphericalVideoView(VOOSMPSphericalVideoView sphericalView) {
        int nRC = mVideoViewCtrl.setSphericalVideoView(sphericalView);
        return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(nRC);
    }

	/**
	 * Returns the MAX enum before the player is attached; otherwise the system brightness-mode
	 * setting converted with valueOf.
	 */
	public VOOSMPType.VO_OSMP_SCREEN_BRIGHTNESS_MODE getScreenBrightnessMode() {
        if (mPlayer == null) {
            return VOOSMPType.VO_OSMP_SCREEN_BRIGHTNESS_MODE.VO_OSMP_SCREEN_BRIGHTNESS_MODE_MAX;
        }
        
		return VOOSMPType.VO_OSMP_SCREEN_BRIGHTNESS_MODE.valueOf(GetScreenBrightnessMode());
    }
    
	/**
	 * Reads the system setting; before Froyo, or when the read throws, it returns 0.
	 */
	private int GetScreenBrightnessMode() {
        if (!isFroyoOrAbove()) {
            return 0;
        }

        int brightness = 0;
        try {
            brightness = android.provider.Settings.System.getInt( mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
            return 0;
        }

        return brightness;
	}
	
    /**
     * Scales the system brightness from 0 to 255 into a percentage; a failed read keeps 255.
     * Example: 128 / 2.55 truncates to 50, and 255 gives 100.
     */
    public int getScreenBrightness() {
    	if (mPlayer == null) {
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE.getValue();
    	}

        int brightness = 255;
        try{
            brightness = android.provider.Settings.System.getInt( mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        }
        catch (Exception e) {
        }

        return (int)(brightness / 2.55);
    }
    
    /**
     * CPU ABI string from Build, unchanged.
     */
    public String getProcessorType() {        
        return Build.CPU_ABI;
    }

	private int getVideoLRC() {
		return mvlRC;
	}
	
	/**
	 * Audio-render callback: native parameter 88 unboxed as an Integer.
	 */
	@Override
	public int onGetFormatID() {
        if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();

        Object obj = mJNI.nativeGetParam(88L, null);
        return (Integer)obj;
    }

    /**
     * A single format object is reused: the first call builds it and later calls overwrite its
     * fields in place, so a held reference sees later values.
     */
    private voOSAudioFormatImpl mAudioFormat;
    @Override
    public voOSAudioFormat onGetAudioFormat() {
        if (VOCommonPlayerJNI.mJNILoaded == false) {
            voLog.e(TAG, "Fail to load JNI library");
            return null;
        }

        int[] values = (int[]) mJNI.nativeGetParam(20L, null);

        // Native parameter 20 is read as an int array in the order {sample rate, channels, sample
        // bits}.
        if (mAudioFormat == null) {
            mAudioFormat = new voOSAudioFormatImpl(values[0], values[1], values[2]);
        } else {
            mAudioFormat.setSampleRate(values[0]);
            mAudioFormat.setChannels(values[1]);
            mAudioFormat.setSampleBits(values[2]);
        }

        return mAudioFormat;
    }

    /**
     * Posts the audio render's events to the handler thread unchanged; with no handler they are
     * dropped and 0 is still returned.
     */
    @Override
    public int onAudioRenderEvent(int what, int arg1, int arg2, Object obj) {
        if (mEventHandler != null) {
            Message m = Message.obtain();
            m.what = what;
            m.arg1 = arg1;
            m.arg2 = arg2;
            m.obj = obj;
            mEventHandler.sendMessage(m);
        }
        return 0;
    }

    /**
     * Audio-render parameter writes; ID 92 is flattened the same way as in setParameter, and other
     * IDs pass through.
     */
    @Override
    public long onSetAudioParam(int nID, Object obj) {
        if (voLog.enablePrintLog())
            voLog.i(TAG, "onSetAudioParam nID:" + nID);

        if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();

        int ret;
        if (nID == 92)
        {
            voOSAudioRenderFormat audioformat = (voOSAudioRenderFormat)obj;
            int[] renderFormat = new int[4];
            renderFormat[0] = audioformat.getSampleRate();
            renderFormat[1] = audioformat.getChannels();
            renderFormat[2] = audioformat.getSampleBits();
            renderFormat[3] = audioformat.getBufferSize();

            ret = mJNI.nativeSetParam(nID, renderFormat);
            return ret;
        }

        ret = mJNI.nativeSetParam(nID, obj);
        return ret;
    }

	@Override
	public Object onGetAudioParam(long nID) {
		if (VOCommonPlayerJNI.mJNILoaded == false) {
            voLog.e(TAG, "Fail to load JNI library");
            return null;
        }

        return mJNI.nativeGetParam(nID, null);
	}

	/**
	 * Asks native parameter 69634 to fill buffer and returns the count it reports, or 0 when the
	 * count is null.
	 */
	@Override
	public long GetAudioData(byte[] buffer) {
		if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();

		// Unboxing a null count would throw, which is why it is mapped to 0.
		Integer cnt = (Integer)mJNI.nativeGetParam(69634L, buffer);
		return (cnt==null)?0:cnt;
	}
	
	/**
	 * Video counterpart of GetAudioData, using native parameter 69633.
	 */
	public long GetVideoData(byte[] buffer)
    {
        if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();
        
        Integer cnt = (Integer)mJNI.nativeGetParam(69633L, buffer);
        
        return  (cnt==null)?0:cnt;
    }

	/**
	 * Looks up the scrubbing thumbnail stored in the ID3 container for a position.
	 */
	public String getFrameScrubbingThumbnail(int position) {
        if (mID3Container != null) {
		    return mID3Container.getThumbnailByTime(position);
        }

        return null;
	}

    /**
     * Callback from the ID3 container. Timed tags are re-coded for EventHandler's customer-tag
     * branch; every other ID is posted unchanged. Returns ERR_UNINITIALIZE without posting when no
     * listener is set.
     */
    @Override
    public int onSendID3Event(int nID, int arg1, int arg2, Object obj) {
        if(mEventListener == null){
            voLog.e(TAG, "mRequestListener is null");
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE.getValue();
        }
        Message m;
        // Tag type from arg1: 1 or 99 keep raw bytes as a TIMEDTAG, 2 becomes a String as a DASH
        // EMSG box, any other value is posted with the MAX tag ID and a null object.
        if(nID == 33554464)
        {
            voOSTimedTag timedTag = (voOSTimedTag)obj;
            if (timedTag != null)
            {
                int nTagID = VOCommonPlayerListener.VO_OSMP_SRC_CUSTOMERTAGID.VO_OSMP_SRC_CUSTOMERTAGID_MAX.getValue();
                Object  pObj = null;
                if (arg1 == 1 || arg1 == 99) {
                    nTagID = VOCommonPlayerListener.VO_OSMP_SRC_CUSTOMERTAGID.VO_OSMP_SRC_CUSTOMERTAGID_TIMEDTAG.getValue();
                    pObj = timedTag.Data();
                }
                else if (arg1 == 2) {
                    nTagID = VOCommonPlayerListener.VO_OSMP_SRC_CUSTOMERTAGID.VO_OSMP_SRC_CUSTOMERTAG_DASH_EMSG_BOX.getValue();
                    pObj = new String(timedTag.Data());
                }
                // The long timestamp is narrowed to int for arg2; values beyond the int range
                // wrap.
                m = Message.obtain(mEventHandler, messageCustomerTag, nTagID, (int)timedTag.TimeStamp(), pObj);
                mEventHandler.sendMessage(m);
            }
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue();
        }
        else {
            // Non-tag IDs reach the handler with the ID as msg.what, so they use the same dispatch
            // as native callbacks.
            m = mEventHandler.obtainMessage(nID, arg1, arg2, obj);
            mEventHandler.sendMessage(m);
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue();
        }
    }


	/**
	 * Playback position for the audio render: 0 before the player is attached, otherwise native
	 * parameter 69641 with 0L when native returns null.
	 */
	@Override
	public long onGetPos() {
		if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();
		
		if (mPlayer == null) {
            return 0;
        }
        return (Long) getParameter2WithDefaultValue(69641, null, 0L);
    }

    public EventHandler GetEventHandler() {
        return mEventHandler;
    }

	/**
	 * Entry point for native callbacks. The object is first normalised by CheckCallBackParam, some
	 * IDs are reshaped or acted on here, and the event is then posted to EventHandler with both
	 * params narrowed to int.
	 */
	public void onVOEventInternal(int nID, long param1, long param2, Object arg0) {

        VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID eventId = VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.valueOf(nID);
		if (voLog.enablePrintLog())
		    voLog.v(TAG, "osmpCallBack nID is 0x%X, name is %s, param1 is 0x%X, param2 is 0x%X.", nID, eventId.toString(), param1, param2);

		// A null result means no conversion was needed, so the original object is kept.
		Object checkedParam = CheckCallBackParam(nID, param1, param2, arg0);
		if (checkedParam != null) {
		    arg0 = checkedParam;
		}

		// Picture-timing SEI arrives as an int array and user-data SEI as a Parcel. A failed parse
		// is caught and the original object is posted.
		if (nID == 25) { // VOOSMP_CB_SEI_INFO
            if (arg0 != null) {
                try {
                    if (param1 == voOSType.VOOSMP_SEI_EVENT_FLAG.VOOSMP_FLAG_SEI_EVENT_PIC_TIMING.getValue()) {
                        arg0 = voOSSEIPicTimingImpl.parse((int[]) arg0);
                        voLog.v(TAG, "osmpCallBack, VOOSMP_CB_SEI_INFO, VOOSMP_FLAG_SEI_EVENT_PIC_TIMING ok");
                    }
                    if (param1 == voOSType.VOOSMP_SEI_EVENT_FLAG.VOOSMP_FLAG_SEI_USER_DATA_UNREGISTERED.getValue()) {
                        voOSSEIUserDataImpl userData = new voOSSEIUserDataImpl();
                        userData.parse((Parcel) arg0);
                        arg0 = userData;
                        voLog.v(TAG, "osmpCallBack, VOOSMP_CB_SEI_INFO, VOOSMP_FLAG_SEI_USER_DATA_UNREGISTERED ok");
                    }
                } catch (Exception e) {
                    voLog.v(TAG, "osmpCallBack, VOOSMP_CB_SEI_INFO arg0 is not Parcel object");
                }
            }
        } else if (nID == 28) { // VOOSMP_CB_PCM_OUTPUT
            if (voLog.enablePrintLog())
                voLog.v(TAG, "osmpCallBack, VOOSMP_CB_PCM_OUTPUT   " + arg0);
            if (arg0 != null) {
                try {
                    // The Parcel is rewound before parsing so a partly read Parcel still parses
                    // from the start.
                    Parcel parcel = (Parcel)arg0;
                    parcel.setDataPosition(0);
                    voOSPCMBufferImpl pcmBuffer = new voOSPCMBufferImpl();
                    pcmBuffer.parse(parcel);
                    // After this the event carries timestamp in param1, buffer size in param2 and
                    // raw bytes as the object, the layout EventHandler expects for event 28. A
                    // parse failure leaves the Parcel in place.
                    param1 = (int)pcmBuffer.getTimestamp();
                    param2 = pcmBuffer.getBufferSize();
                    arg0 = pcmBuffer.getBuffer();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    voLog.v(TAG, "osmpCallBack, VOOSMP_CB_PCM_OUTPUT arg0 is not Parcel object");
                }

                voLog.v(TAG, "osmpCallBack, VOOSMP_CB_PCM_OUTPUT ok");
            }
        }
        else if (nID == 52) { // VOOSMP_CB_THUMBNAILS_REQUEST_UPDATE
            if (arg0 != null) {
                try {
                    // Thumbnail update: param1 becomes the thumbnail timestamp and param2 its data
                    // size, and the parsed thumbnail replaces the Parcel.
                    Parcel parcel = (Parcel)arg0;
                    VOOSMPThumbnailImpl thumbnail = new VOOSMPThumbnailImpl();
                    thumbnail.parse(parcel);
                    param1 = thumbnail.getTimestamp();
                    param2 = thumbnail.getDataSize();
                    arg0 = thumbnail;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    voLog.v(TAG, "osmpCallBack, VOOSMP_CB_THUMBNAILS_REQUEST_UPDATE arg0 is not Parcel object");
                }

                voLog.v(TAG, "osmpCallBack, VOOSMP_CB_THUMBNAILS_REQUEST_UPDATE ok");
            }
        }
        else if (nID == 64) { // VOOSMP_CB_THUMBNAILS_REQUEST_URI_UPDATE
            if (arg0 != null) {
                try {
                    Parcel parcel = (Parcel)arg0;

                    VOOSMPThumbnailURIImpl thumbnailuri = new VOOSMPThumbnailURIImpl(parcel);

                    arg0 = thumbnailuri;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    voLog.v(TAG, "osmpCallBack, VOOSMP_CB_THUMBNAILS_REQUEST_URI_UPDATE arg0 is not Parcel object");
                }

                voLog.v(TAG, "osmpCallBack, VOOSMP_CB_THUMBNAILS_REQUEST_URI_UPDATE ok");
            }
        } else if (nID == 15) { // video size changed
            // Video size is stored and applied to the view controller here; the event is then
            // still posted and forwarded.
            mWidthVideo = (int)param1;
            mHeightVideo = (int)param2;
            mVideoViewCtrl.setVideoSize(mWidthVideo, mHeightVideo);
        } else if (nID == 83886090) { // VOOSMP_CB_VIDEO_DEST_BOX
            if (arg0 != null) {
                try {
                    Parcel parcel = (Parcel) arg0;

                    voOSRect rect = voOSRectImpl.parse(parcel);
                    if (voLog.enablePrintLog())
                        voLog.v(TAG, "Rect is l:%d, r:%d, t:%d, b:%d", rect.Left(), rect.Right(), rect.Top(), rect.Bottom());
                    // Destination box events end here and are never posted to the handler or
                    // listener.
                    mVideoViewCtrl.setVideoDestBox(rect, (int) param2);
                } catch (Exception e) {
                    e.printStackTrace();
                    voLog.v(TAG, "osmpCallBack, VOOSMP_CB_VIDEO_DEST_BOX arg0 is not a Parcel object");
                }
            }
            return;
        } else if (nID == 33554464) {
            // The ID3 container consumes parsed timed tags and reports back through
            // onSendID3Event, which does the posting.
            mID3Container.onRequest(nID, (int) param1, (int) param2, arg0);
            return;
        } else if (nID == 68) {
            // Crypto exceptions are posted under the public event ID; EventHandler forwards them
            // with both params.
            Message m = mEventHandler.obtainMessage(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_MEDIACODEC_CRYPTOEXCEPTION.getValue(), (int)param1, (int)param2, arg0);
            mEventHandler.sendMessage(m);
            return;
        } else if (nID == 33554564) {
            // The server time offset object must be a Long, both for this log line and for the
            // handler.
            voLog.i(TAG, "VOOSMP_SRC_CB_SERVER_TIMEOFFSET: " + ((Long) arg0).longValue());
            Message m = mEventHandler.obtainMessage(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_SERVER_TIMEOFFSET.getValue(), (int)param1, (int)param2, arg0);
            mEventHandler.sendMessage(m);
            return;
        }

		if (nID == 33554464) {
            // Customer tag. Forward it to listener
            voOSTimedTag timedTag = (voOSTimedTag)arg0;
            if (timedTag != null) {
                Message m = Message.obtain(mEventHandler, messageCustomerTag, VOCommonPlayerListener.VO_OSMP_SRC_CUSTOMERTAGID.VO_OSMP_SRC_CUSTOMERTAGID_TIMEDTAG.getValue(), (int)timedTag.TimeStamp(),  timedTag.Data());
                mEventHandler.sendMessage(m);
            }
            return;
        }

        // Events 50331649 and 50331652 are dropped here, after CheckCallBackParam has already run
        // for them.
        if (nID == 50331649) {
            return;
        }

		// HTTP start carries the URL string that CheckCallBackParam extracted.
		if (nID == 50331650) {
			Message m = mEventHandler.obtainMessage(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD.getValue(), (int)param1, (int)param2, arg0);
	        mEventHandler.sendMessage(m);
	        return;
	    }
		
		// Download failures are wrapped into the public failure type when parsing succeeded;
		// native reason 2 is reported as VO_OSMP_HTTP_CLIENT_ERROR whatever valueOf mapped it to.
		if (nID == 50331651) {
            Message m;
            if(arg0 instanceof voOSIOFailedDescImpl) {
                voOSIOFailedDescImpl voDesc = (voOSIOFailedDescImpl)arg0;

                int reason = voDesc.getReason().getValue();
                VOOSMPHTTPDownloadFailure.VO_OSMP_HTTP_DOWNLOAD_FAILURE_REASON reason_enum = VOOSMPHTTPDownloadFailure.VO_OSMP_HTTP_DOWNLOAD_FAILURE_REASON.valueOf(reason);
                if (reason == 2) {
                    reason_enum = VOOSMPHTTPDownloadFailure.VO_OSMP_HTTP_DOWNLOAD_FAILURE_REASON.VO_OSMP_HTTP_CLIENT_ERROR;
                }

                VOOSMPHTTPDownloadFailureImpl impl = new VOOSMPHTTPDownloadFailureImpl(reason_enum, voDesc.getResponse(), voDesc.getURL(), voDesc.getResponsePayload());
                m = mEventHandler.obtainMessage(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL.getValue(), (int)param1, (int)param2, impl);
            } else {
                m = mEventHandler.obtainMessage(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL.getValue(), (int)param1, (int)param2, arg0);
            }
            mEventHandler.sendMessage(m);
            return;
	    }

        if (nID == 50331652) {
            return;
        }

        if (voLog.enablePrintLog())
            voLog.v(TAG, "osmpCallBack, nID is 0x%X, param1 is 0x%X, param2 is 0x%X,", nID, param1, param2);

		// Everything else is posted with the ID as msg.what; EventHandler decides what to act on
		// and what to forward.
		Message m = mEventHandler.obtainMessage(nID, (int)param1, (int)param2, arg0);
        mEventHandler.sendMessage(m);
    }
	
	/**
	 * Converts Parcel payloads into Java objects by event ID and subtype. Returns null to keep the
	 * original object: when arg0 is null, or for IDs and subtypes not listed.
	 */
	private Object CheckCallBackParam(int nID, long param1, long param2, Object arg0) {
        byte[] drmData = null;
        if (arg0 == null)
            return null;

        // Chunk info is parsed for warning subtypes 1 to 3 and info subtypes 4 to 6; playlist data
        // for info 7 or warning 4; subtype 11 on either ID is a chunk sample; 13 is session data.
        if (33554480 == nID || 33554512 == nID) {
            if ((33554512 == nID && (param1 == 1 || param1 == 2 || param1 == 3))
                    || (33554480 == nID && (param1 == 4 || param1 == 5 || param1 == 6))) {
                Parcel parcel = (Parcel)arg0;
                voOSChunkInfoImpl voInfo = new voOSChunkInfoImpl();
                voInfo.parse(parcel);
                return voInfo;
            }
            if ((33554480 == nID && param1 == 7) || (33554512 == nID && param1 == 4)) {
                Parcel parcel = (Parcel)arg0;
                parcel.setDataPosition(0);
                voOSPlaylistDataImpl voInfo = new voOSPlaylistDataImpl();
                voInfo.parse(parcel);
                return voInfo;
            }
            // Fixed read order for a chunk sample: int, long, int, long, long, int. Changing it
            // shifts every later field.
            if (param1 == 11) {
                Parcel parcel = (Parcel)arg0;
                parcel.setDataPosition(0);
                int field1 = parcel.readInt();
                long field2 = parcel.readLong();
                int field3 = parcel.readInt();
                long field4 = parcel.readLong();
                long field5 = parcel.readLong();
                int field6 = parcel.readInt();
                return new voOSChunkSampleImpl(field1, field2, field3, field4, field5, field6);
            }
            if (13 == param1) {
                return voOSSessionDataImpl.parse((Parcel)arg0);
            }
        }

        // Timed-tag layout: long timestamp, int size, size bytes, int flag.
        if (33554464 == nID) {
            Parcel parcel = (Parcel)arg0;
            parcel.setDataPosition(0);
            long timeStamp = parcel.readLong();
            int size = parcel.readInt();
            byte[] data;
            // A size of 0 or less keeps a 1-byte placeholder array and reads no bytes, but the
            // size stored in the tag is the original value.
            if (size <= 0) {
                data = new byte[1];
            } else {
                data = new byte[size];
            }
            if (size > 0) {
                parcel.readByteArray(data);
            }
            int flag = parcel.readInt();
            return new voOSTimedTagImpl(timeStamp, size, data, flag, null);
        }

        // DRM init data: an int size followed by that many bytes; with a size of 0 or less the
        // data stays null. param1 is kept alongside it.
        if (50331652 == nID) {
            Parcel parcel = (Parcel)arg0;
            parcel.setDataPosition(0);
            int size = parcel.readInt();
            if (size > 0) {
                drmData = new byte[size];
                parcel.readByteArray(drmData);
                if (voLog.enablePrintLog())
                    voLog.d(TAG, "CheckCallBackParam  uSize = " + size + "  dt = " + new String(drmData));
            }
            return new voOSDRMInit(param1, drmData);
        }

		// Only the two IO events remain past this point; any other ID keeps its object.
		if (nID != 50331651 && nID != 50331650) {
		    return null;
		}

		Parcel parcel = (Parcel)arg0;
        // The failure descriptor is parsed for both IO events; a download failure returns the
        // descriptor, a start returns only its URL.
        final voOSIOFailedDescImpl err = new voOSIOFailedDescImpl();
        if (parcel != null) {
            err.parse(parcel);
        }
		if (nID == 50331651) {
			 if (voLog.enablePrintLog()) voLog.w(TAG, "DataSource handleRequest, VOOSMP_SRC_CB_IO_HTTP_Download_Failed, ID is %s, reason is %s, response is %s, url is %s",
					Integer.toHexString(nID), voOSIOFailedDesc.VOOSMP_SRC_IO_DOWNLOAD_FAIL_REASON.valueOf(err.getReason().name()), err.getResponse(), err.getURL());
			 return err;
		}
		else {
			if (voLog.enablePrintLog()) voLog.v(TAG, "DataSource handleRequest, VOOSMP_SRC_CB_IO_HTTP_Start_Download, ID is %s, url is %s", Integer.toHexString(nID), err.getURL());
            return err.getURL();
        }
	}

    /**
     * Delivers a synchronous event to the listener only if mutex_ can be taken within 100 ms, so
     * it cannot overlap destroy's teardown. A timeout returns ERR_OUT_OF_TIME; an interrupt
     * returns ERR_NONE.
     */
    private VOOSMPType.VO_OSMP_RETURN_CODE trylockAndSendSyncEvent(VOCommonPlayerListener.VO_OSMP_CB_SYNC_EVENT_ID nID, int param1, int param2, Object obj) {
        try {
            if (mutex_.tryLock(100L, TimeUnit.MILLISECONDS)) {
                try {
                    return mEventListener.onVOSyncEvent(nID, param1, param2, obj);
                } finally {
                    mutex_.unlock();
                }
            }
            if (voLog.enablePrintLog())
                voLog.w(TAG, "Lock for event %d fail", nID);
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_OUT_OF_TIME;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }
    }

    /**
     * Whole teardown runs under mutex_ and unlocks in finally, even on the early ERR_JNI return.
     * Native destroy's code is the result; ERR_UNINITIALIZE is returned when mJNI is null.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE destroy() {
        mutex_.lock();
        try{
            if (mVideoViewCtrl != null) {
                mVideoViewCtrl.destroy();
                mVideoViewCtrl = null;
            }
            if (mAudioCtrl != null) {
                mAudioCtrl.destroy();
                mAudioCtrl = null;
            }

            int nRC = VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE.getValue();
            // With mJNI present but the library not loaded, this returns after only the view and
            // audio controllers were destroyed.
            if (mJNI != null) {
                if (VOCommonPlayerJNI.mJNILoaded == false)
                    return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI;
                nRC = mJNI.nativeDestroy();
            }

            if (mPlayer != null) {
                mPlayer = null;
            }
            // destoryDRM runs only when creatDRM succeeded, but the wrapper reference is dropped
            // either way.
            if (mDRMWrap != null) {
                if(m_bCreateDRMSuccess)
                   mDRMWrap.destoryDRM();
                mDRMWrap = null;    
            }

            mUnifyDecoderManager.setListener(null);
            if (mOutputControlServer != null) {
                mOutputControlServer.stopDisplayListener();
                mOutputControlServer = null;
            }

            // Clearing all pending messages stops queued events from reaching a listener after
            // destroy; the handler is then set to null.
            if (mEventHandler != null) {
                mEventHandler.removeCallbacksAndMessages(null);
                mEventHandler = null;
            }

            if (voLog.enablePrintLog())
                voLog.i(TAG, "VOCommonPlayerImpl destroy, return " + Integer.toHexString(nRC));

            if (mUnifiedDrmLicMgr != null && mUnifiedDrmLicMgr instanceof VOOSMPLicenseManager) {
                ((VOOSMPLicenseManager)mUnifiedDrmLicMgr).uninit();
                mUnifiedDrmLicMgr = null;
            }

            if (mVSyncHelper!=null) {
                mVSyncHelper.uninit();
                mVSyncHelper = null;
            }

            if (mBluetoothManager != null ) {
                mBluetoothManager.uninit();
                mBluetoothManager = null;
            }

            if(mHdmiMgr != null) {
                voLog.i(TAG, "destroy VOHdmiCapableChangeListener object " + mHdmiMgr);
                mHdmiMgr.unregister();
                mHdmiMgr = null;
            }

            // mID3Container is final, so only its listener is cleared below; the object stays for
            // the life of this instance.
            resetID3();

            if ( mAudioRender != null ) {
                mAudioRender.unInit();
                mAudioRender = null;
            }
            
            mContext = null;
            mEventListener = null;
            mOverWritedView = null;
            if (mID3Container != null) {
                mID3Container.setID3Listener(null);
            }
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(nRC);
        }
        finally{
            mutex_.unlock();
        }
    }

    /**
     * Stops analytics, the audio render and the view controller, gives up audio focus if managed,
     * clears the VSync context natively before disabling the helper, and clears ID3 data. Returns
     * the audio render's stop result, always 0.
     */
    public int stop() {

        if (mPlayer == null)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE.getValue();

        if (mAnalytics != null){
            mAnalytics.stop();
        }

        int nRC = stopRender();

        if (mVideoViewCtrl != null)
            mVideoViewCtrl.stop();

        if(mAudioCtrl != null && audioFocusManagement)
            mAudioCtrl.endPlayback();

        if (voLog.enablePrintLog())
            voLog.i(TAG, "stop, return " + Integer.toHexString(nRC));

        if (mVSyncHelper!=null) {
            setParameter(69648, 0x00000000L);
            mVSyncHelper.disable();
        }
        resetID3();
        return nRC;
    }

    /**
     * Detaches the current view through setView(null), which hands a null surface to native code.
     */
    public int suspend() {
        if (mView != null)
            setView(null);
        return 0;
    }

    /**
     * Flushes queued audio and asks the render to reconfigure its track, giving SEEK as the
     * reason.
     */
    public void resetAudioRender() {
        if (mAudioRender != null) {
            mAudioRender.flush();
            mAudioRender.notifyReconfigAudioTrack(voAudioRender.UNSTABLE_REASON.SEEK);
        }

        if (voLog.enablePrintLog())
            voLog.i(TAG, "resetAudioRender");
    }

    /**
     * Only resets the Java-side audio render and ID3 state; no native seek is issued here, and
     * position is used only in the log.
     */
    public int seek(int position) {
        if (mPlayer == null)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE.getValue();

        resetAudioRender();

        if (voLog.enablePrintLog())
            voLog.i(TAG, "seek :%d ", position);

        resetID3();
        return 0;
    }

    /**
     * Stored without a null check; setting null turns sendVOEvent and onSendID3Event into no-ops
     * that report ERR_UNINITIALIZE.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {

        mEventListener = listener;
        voLog.i(TAG, "VOCommonPlayerImpl setOnEventListener ");
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Needs the audio render built by init.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE setVolume(float xVol, float yVol) {
        mAudioRender.arsetVolume(xVol, yVol);
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * String check on the release version: "1.6", "2.0" or "2.1-update1" give false, while "2.2"
     * or "10" give true.
     */
    private boolean isFroyoOrAbove() {
        return !Build.VERSION.RELEASE.startsWith("1.") &&
                !Build.VERSION.RELEASE.startsWith("2.0") &&
                !Build.VERSION.RELEASE.startsWith("2.1");
    }

    /**
     * Re-attaches output after suspend: a View goes through setView, a Surface through setSurface.
     * The view controller is told through 59, then native playback resumes. Any other type returns
     * ERR_ARGUMENT before the player check.
     */
    public int resume(Object view) {
        if (!(view instanceof SurfaceView) && !(view instanceof Surface)
                && (Build.VERSION.SDK_INT < 14 || !(view instanceof TextureView))) {
            voLog.e(TAG, "parameter should be SurfaceView or Surface");
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT.getValue();
        }

        if (mPlayer == null)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE.getValue();

        if (view instanceof View) {
            setView((View) view);
        } else if (view instanceof Surface) {
            setSurface((Surface) view);
        }

        mVideoViewCtrl.SetParam(59L, view);
        mJNI.nativeResume();
        return 0;
    }

    /**
     * This overload does nothing and always reports ERR_NONE.
     */
    public int resume(VOOSMPType.VO_OSMP_AD_RESUME_MODE mode, long position) {
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue();
    }
    
    /**
     * Sends 4135 with 1 straight to the view controller, the same path setParameter takes for that
     * ID.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE setSurfaceChangeFinished() {
        mVideoViewCtrl.SetParam(4135L, 1);
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}
    
    /**
     * Records the render type and applies it through the decoder manager, whose return code is
     * returned.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE setRenderType(VOOSMPType.VO_OSMP_RENDER_TYPE nRenderType) {
    	
        if (voLog.enablePrintLog())
            voLog.i(TAG, "VOCommonPlayerImpl setRenderType: " + nRenderType.toString());

        m_RenderType = nRenderType;
        int iRet = mUnifyDecoderManager.setParam(voUnifyDecoderManager.VARSKEY.VARSKEY_RENDER_TYPE, nRenderType.getValue());

        return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(iRet);
    }
    
    /**
     * Native parameter 48 receives the aspect-ratio enum value; its result is not returned.
     */
    public int setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO type) {
        int request = type.getValue();

        setParameter(48, request);
        
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue();
    }

    /**
     * Writes the system brightness-mode setting, which needs settings-write permission. Manual and
     * automatic keep their enum values; any other mode writes 0. Returns ERR_IMPLEMENT before
     * Froyo and -2147483634 when the write throws.
     */
    public int setScreenBrightnessMode(VOOSMPType.VO_OSMP_SCREEN_BRIGHTNESS_MODE mode) {
        if (!isFroyoOrAbove()) {
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_IMPLEMENT.getValue();
        }

        int value = 0;
        if (mode == VOOSMPType.VO_OSMP_SCREEN_BRIGHTNESS_MODE.VO_OSMP_SCREEN_BRIGHTNESS_MODE_MANUAL) {
            value = mode.getValue();
        } else if (mode == VOOSMPType.VO_OSMP_SCREEN_BRIGHTNESS_MODE.VO_OSMP_SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            value = mode.getValue();
        }

        try {
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, value);
            return 0;
        } catch (Exception e) {
            return -2147483634;
        }
    }

    /**
     * Needs mView's context to be an Activity. The percentage is scaled to the window's 0 to 1
     * range, and 0 is lifted to 0.1 so the window never goes fully dark. Example: 50 gives 0.5.
     */
    public int setScreenBrightness(int brightness) {
        Activity activity = (Activity) mView.getContext();
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        float value = (float) (brightness * 0.01);
        attributes.screenBrightness = value == 0.0F ? 0.1F : value;
        activity.getWindow().setAttributes(attributes);
        return 0;
    }
	
	/**
	 * Zoom mode is set on the view controller and then natively with {left, top, right, bottom}; a
	 * null rectangle sends four zeros.
	 */
	public VOOSMPType.VO_OSMP_RETURN_CODE setZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE mode, Rect r) {
        if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI;

        if (voLog.enablePrintLog()) {
            if (r != null)
                voLog.i2("mode: %s, rect: left: %d - top: %d - right: %d - bottom: %d",
                		mode.toString(), r.left, r.top, r.right, r.bottom);
            else
                voLog.i2("mode: %s", mode.toString());
        }

        if (mPlayer == null)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE;

        mVideoViewCtrl.setZoomMode(mode.getValue());
        if (r == null) {
            int[] data = {0, 0, 0, 0};
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeSetZoomMode(mode.getValue(), data));
        } else {
            int[] data = {r.left, r.top, r.right, r.bottom};
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeSetZoomMode(mode.getValue(), data));
        }
    }
	
	/**
	 * Only toggles the view controller's software scaling flag.
	 */
	public int enforceSoftwareVideoScaling(boolean enforce) {
		mVideoViewCtrl.withEnforceSWVideoScaling(enforce);
		return 0;
	}
	
	/**
	 * Enabled in two places, the decoder manager and native parameter 128; the native result is
	 * returned.
	 */
	public VOOSMPType.VO_OSMP_RETURN_CODE enableSEIPostProcessVideo(boolean enable) {
		mUnifyDecoderManager.setParam(voUnifyDecoderManager.VARSKEY.VARSKEY_ENABLE_SEI_POST_PROCESS_VIDEO, enable);
		return setParameter(128, enable ? 1 : 0);
	}
	
	/**
	 * Only the decoder manager flag is set; always ERR_NONE.
	 */
	public VOOSMPType.VO_OSMP_RETURN_CODE enableVerimatrixPostProcessVideo(boolean enable) {
		mUnifyDecoderManager.setParam(voUnifyDecoderManager.VARSKEY.VARSKEY_VERIMATRIX, enable);
		return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}
	
	public VOOSMPType.VO_OSMP_RETURN_CODE enableVOAdaptivePlayback(boolean enable) {
        return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mUnifyDecoderManager.setParam(voUnifyDecoderManager.VARSKEY.VARSKEY_ADAPTIVE_PLAYBACK, enable));
    }
	
	/**
	 * Opens asynchronously with auto-detected format and software decoders. open's result is not
	 * checked, so this always reports ERR_NONE.
	 */
	public VOOSMPType.VO_OSMP_RETURN_CODE loadAdCall(String strSource) {
		VOOSMPOpenParam openParam = new VOOSMPOpenParam();
		openParam.setDecoderType(VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue() | VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue());
		open(strSource, VOOSMPType.VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC, VOOSMPType.VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT, openParam);
		
		return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}
	
	public VOOSMPType.VO_OSMP_RETURN_CODE loadVideoByUrl(String url) {
        VOOSMPOpenParam openParam = new VOOSMPOpenParam();
        openParam.setDecoderType(VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue()
                | VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue());
        // Same software-decoder async open as loadAdCall; the open result is likewise discarded.
        open(url, VOOSMPType.VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC, VOOSMPType.VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT, openParam);
        
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Forwards the white-list file name to the decoder manager and returns its code.
     */
    public int setSmoothBAWhiteListFile(String fileName) {
        return mUnifyDecoderManager.setSmoothBAWhiteListFile(fileName);
    }
    
	public int setSubtitleTrim(String strTrim) {
		if (mSubtitleRender != null) {
		    mSubtitleRender.setSubtitleTrim(strTrim);
		}
		return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue();
    }

    public int setSubtitleTypeface(Typeface typeface) {
		if (mSubtitleRender != null) {
		    mSubtitleRender.setTypeface(typeface);
		}
		return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue();
    }
    
	/**
	 * Native parameters 50331697 (audio) and 50331698 (subtitles) take the whole preference array;
	 * the single-language setters wrap one entry.
	 */
	public int setPreferredAudioLanguage(String[] preferredLng) {
        return setParameter(50331697, preferredLng).getValue();
    }
	
	public int setPreferredSubtitleLanguage(String[] preferredLng) {
        return setParameter(50331698, preferredLng).getValue();
    }
	
	public int setDefaultAudioLanguage(String lan) {
		return setPreferredAudioLanguage(new String[] {lan});
	}
	
	public int setDefaultSubtitleLanguage(String lan) {
		return setPreferredSubtitleLanguage(new String[] {lan});
	}
	
	/**
	 * Returns ERR_PARAMID when nothing is set. Init data is sent only when both data and a
	 * non-zero handle exist, and that result overrides the function-set result.
	 */
	public int setDRMInitData(VOOSMPDRMInit init) {
		int ret = VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_PARAMID.getValue();
		long thirdPartyFunctionSet = init.getThirdPartyFunctionSet();
		if(thirdPartyFunctionSet != 0) {
			ret = setParameter(50331654, thirdPartyFunctionSet).getValue();
		}
		if(init.getDRMInitData() != null && init.getDRMInitDataHandle() != 0) {
			return setParameter(50331683, new voOSDRMInit(init.getDRMInitDataHandle(), init.getDRMInitData())).getValue();
		}
		return ret;
	}
	
	/**
	 * With runInThread, a DRM wrapper is built once from the library path and the adapter, which
	 * must be a String, and its handle goes to native 50331679; a second call returns ERR_UNKNOWN.
	 * Otherwise the adapter object goes to 50331679 unchanged.
	 */
	public int setDRMAdapter(Object drmAdapter, boolean runInThread) {
		if (runInThread == true) {
            if(mDRMWrap == null) {
            	voLog.i(TAG, "Initlize DRM Wrap setDRMAdapter ");
            	
            	mDRMWrap = new voOSMPDRM();
                
                int nRet = mDRMWrap.creatDRM(mLibPath, (String)drmAdapter);
                if (nRet != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue())
                    return nRet;

                // Marks success so destroy knows to destroy the DRM.
                m_bCreateDRMSuccess = true;
                
                if (voLog.enablePrintLog()) {
                    voLog.i(TAG, "Initlize DRM Wrap setDRMAdapter , handle is %d", mDRMWrap.getmDrmHandle());    
                }
                
                return setParameter(50331679, mDRMWrap.getmDrmHandle()).getValue();
            } else {
                voLog.e(TAG, "ERROR! Call setDRMAdapter twice.");
                return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN.getValue();
            }
		} else {
            return setParameter(50331679, drmAdapter).getValue();
		}
    }
	
	/**
	 * Uses a raw Surface instead of a View. An invalid surface is replaced by null, and mView and
	 * mSurfaceHolder are cleared so later view code does not use an old view.
	 */
	public int setSurface(Surface surface) {

        if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();

        if (surface != null) {
            if (!surface.isValid()) {
                voLog.e(TAG, "@@@Surface voOnStreamSDK::SetSurface surface is inValid");
                surface = null;
            }
        }

        mSurface = surface;
        mView = null;
        mSurfaceHolder = null;

        if (voLog.enablePrintLog())
            voLog.i(TAG, "@@@setDisplay surface is " + mSurface);

        return mJNI.nativeSetView(mSurface);
    }

	/**
	 * Native parameter 132 receives 1 or 0.
	 */
	public int enableAnalyticsFoundationLocation(boolean enable) {
		if (voLog.enablePrintLog())
			voLog.i(TAG, "VOCommonPlayerImpl enableAnalyticsFoundationLocation(" + enable + ")");
		return setParameter(132, enable?1:0).getValue();
	}
	
	/**
	 * Builds the analytics object once and returns 0 if it exists. The first call also creates the
	 * analytics subtitle render on the current view, shares it as 69637, and returns the analytics
	 * Init result.
	 */
	private int CreateAnalytics() {
		if (mAnalytics != null)
			return 0;
		
		mAnalytics = new VOOSAnalytics();
		if (mAnalytics == null)
			return -2147483641;
        
        if (mAnaRender == null) {
            mAnaRender = new VOSubtitleRender();
            mAnaRender.setSurfaceView(mView);
            setParameter(69637, mAnaRender);
        }
		
		return mAnalytics.Init(mJNI, mContext);
	}
	
	/**
	 * Accessors that return the connectivity service, the analytics UUID and the app cache path;
	 * each needs mContext except the UUID.
	 */
	private Object GetConnectivityManager() {
		return mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	private String GetAnalyticsUUID() {
		return VOOSAnalytics.getUUID();
	}
	
	private String GetCacheDir() {
		return mContext.getCacheDir().getAbsolutePath();
	}
	
	/**
	 * Returns ERR_UNINITIALIZE until CreateAnalytics has run.
	 */
	private int FirstReport() {
		if (mAnalytics == null)
			return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE.getValue();
		
		return mAnalytics.FirstReport();
	}
	
	/**
	 * Releases analytics and clears the field, so a later CreateAnalytics builds a fresh one;
	 * returns 0 when there is none.
	 */
	private int DestroyAnalytics() {
		if (mAnalytics == null)
			return 0;
		
		int nRet = mAnalytics.Uninit();
		mAnalytics = null;
		
		return nRet;
	}
	
	/**
	 * Native parameter 139 receives 1 or 0.
	 */
	public int enableAnalyticsExport(boolean enable) {
		return setParameter(139, enable?1:0).getValue();
	}
	
	/**
	 * Stores the listener EventHandler calls for analytics event 83886084 with arg1 0, then
	 * enables that native event. The VO variant below handles arg1 1.
	 */
	public int setAnalyticsExportListener(VOOSMPAnalyticsExportListener listener) {
		if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();
		mAnalyticsExportListener = listener;
		return mJNI.nativeEnableAnalyticsExportEvent();
	}

    public int setAnalyticsVoExportListener(VOOSMPAnalyticsExportListener listener) {
        if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();
        mAnalyticsVoExportListener = listener;
        return mJNI.nativeEnableAnalyticsVoExportEvent();
    }

	/**
	 * Helper callback that writes straight to native code.
	 */
	@Override
	public int onSetParam(long id, Object obj) {
        if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();

		return mJNI.nativeSetParam(id, obj);
	}


    /**
     * True only when the shared checker reports both a maximum width and a maximum height.
     */
    public boolean isSupportMaxResolution() {
        return mCheckInfo.getSupportMaxWidth()!=null && mCheckInfo.getSupportMaxHeight()!=null;
    }

    /**
     * Accepts any value and always returns 0.
     */
    public int setColorType(int colorType) {
        return 0;
    }

    /**
     * Created and registered in init, unregistered and cleared in destroy.
     */
    private VOHdmiCapableChangeListener mHdmiMgr = null;
	/**
	 * HDMI watcher callback; tells the audio render the sink is gone.
	 */
	@Override
	public void onHdmiDisconnect() {
        if(mAudioRender != null) {
            mAudioRender.hdmiDisConnect();
        }
	}

    /**
     * Decoder-manager parameter writes go straight to native code.
     */
    @Override
    public int onUnifyDecoderSetParam(long id, Object obj) {
        if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI.getValue();

        return mJNI.nativeSetParam(id, obj);
    }

    /**
     * Decoder-manager events are posted to the handler like native callbacks; this needs
     * mEventHandler, which destroy clears.
     */
    @Override
    public void onUnifyDecoderEvent(int eventID, int param1, int param2, Object obj) {
        Message m = mEventHandler.obtainMessage(eventID, param1, param2, obj);
        mEventHandler.sendMessage(m);
    }

    /**
     * Each 360/VR mode is switched in three places: decoder manager, view controller and native
     * code; only the native result is returned.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE enableCardBoardVideo(boolean enable) {
        mUnifyDecoderManager.enableCardBoardVideo(enable);
        mVideoViewCtrl.setCardBoardEnable(enable);
        return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeEnableCardBoardVideo(enable));
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE enableSphericalVideo(boolean enable) {
        mUnifyDecoderManager.enableSphericalVideo(enable);
        mVideoViewCtrl.setSphericalEnable(enable);
        return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeEnableSphericalVideo(enable));
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE enableCubemapVideo(boolean enable) {
        mUnifyDecoderManager.enableCubemapVideo(enable);
        mVideoViewCtrl.setCubemapEnable(enable);
        return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeEnableCubemapVideo(enable));
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE enableRecording(boolean enable) {
        // Enabling recording turns the view controller's secure flag off, and disabling it turns
        // the flag on.
        mVideoViewCtrl.setSecure(!enable);
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Passes the enhancement levels to native code and returns its code.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE setLowBacklightEnhanceLevel(float[] values) {
        return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeSetLowBacklightEnhanceLevel(values));
    }

    /**
     * Needs the subtitle render created by init.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE resetSubtitleParameter() {
        mSubtitleRender.reset();
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Always reports that playback can be paused.
     */
    public boolean canBePaused() {
        return true;
    }

    /**
     * Sets the DSP clock on the audio render when it exists; EventHandler's Bluetooth and
     * buffering branches depend on this setting. Always ERR_NONE.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE enableDSPClock(boolean enable) {
        voLog.i(TAG, "try enableDSPClock: " + enable);
        if(mAudioRender != null) {
            mAudioRender.setEnableDSPClock(enable);
        }
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Only enabling runs the native license check; disabling always passes.
     */
    private VOOSMPType.VO_OSMP_RETURN_CODE enableTunnelingModeByCheckingLicense(boolean enable) {
        if (enable) {
            return VOOSMPType.VO_OSMP_RETURN_CODE.valueOf(mJNI.nativeEnableTunnelingModeByCheckingLicense());
        }
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Generated once and kept until close resets it, so repeated enables reuse the same audio
     * session.
     */
    private int mAudioSessionID = 0;
    /**
     * Checks the license first and returns its failure unchanged, then needs the library and the
     * audio render. Enabling on API 21 and later forces the DSP clock on and shares the session ID
     * with the audio render and native parameter 65606.
     */
    public VOOSMPType.VO_OSMP_RETURN_CODE enableTunneling(boolean enable) {
        voLog.i(TAG, "try enableTunneling: " + enable);

        VOOSMPType.VO_OSMP_RETURN_CODE checkResult = enableTunnelingModeByCheckingLicense(enable);
		if (VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE != checkResult) {
			voLog.w(TAG, "fail to check Tunneling mode from license!!" + checkResult);
			return checkResult;
		}
		
        if (VOCommonPlayerJNI.mJNILoaded == false)
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_JNI;
        
        if (mAudioRender == null) {
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE;
        }
        
        if (enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// generateAudioSessionId needs API 21, which the outer check guarantees.
			if (mAudioSessionID == 0) {
				AudioManager am = (AudioManager) mContext
						.getSystemService(Context.AUDIO_SERVICE);
				mAudioSessionID = am.generateAudioSessionId();
			}
			voLog.i(TAG, "Enable Tunneling , Force enable DSP Clock!");
			mAudioRender.setEnableDSPClock(true);
            mAudioRender.SetAudioSessionID(mAudioSessionID);
            mJNI.nativeSetParam(65606L, mAudioSessionID);
        } else {
        	// Disabling, or enabling below API 21, sets the audio render's session to 0.
        	voLog.i(TAG, "Disable Tunneling");
            mAudioRender.SetAudioSessionID(0);
            mJNI.nativeSetParam(65606L, mAudioSessionID);
        }
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

	/**
	 * Always returns 0.
	 */
	public int refreshSubtitle() {
		return 0;
	}

    /**
     * Package-private switch that SetParam, start and stop read before touching audio focus.
     */
    VOOSMPType.VO_OSMP_RETURN_CODE enableAudioFocusManagement(boolean enableAudioFocusManagement) {
        audioFocusManagement = enableAudioFocusManagement;
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }
}
