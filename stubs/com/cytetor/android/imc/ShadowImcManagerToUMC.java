// Stand-in for the native media engine (libericssonnative), the natives of ImcManager's router to it: a Robolectric shadow.
package com.cytetor.android.imc;

import com.ericsson.MediaFirstUC.player.PlayerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native passes to the engine manager of its handle (ImcEngine). Settings are kept and read
 * back; transport calls, tracks, captions and subtitle font settings go to its player, whose
 * answers come back as callbacks from the engine's thread. A manager that holds a download
 * pauses, resumes, stops, resets and cancels that download. Natives the app does not reach, and
 * timeshift, answer their defaults.
 */
@Implements(className = "com.cytetor.android.imc.ImcManager$ImcManagerToUMC")
public class ShadowImcManagerToUMC {

    @Implementation
    protected int umcPrepareMedia(long umcInstance, int mode, String mediaUid, String encryptionType) {
        return ImcEngine.of(umcInstance).prepareMedia(mode, mediaUid, encryptionType);
    }

    @Implementation
    protected int umcSetBoolProperty(long umcInstance, String key, boolean value) {
        return ImcEngine.of(umcInstance).put(key, value);
    }

    @Implementation
    protected int umcSetIntProperty(long umcInstance, String key, int value) {
        return ImcEngine.of(umcInstance).put(key, value);
    }

    @Implementation
    protected int umcSetFloatProperty(long umcInstance, String key, float value) {
        return ImcEngine.of(umcInstance).put(key, value);
    }

    @Implementation
    protected int umcSetSTSToken(long umcInstance, String token) {
        return ImcEngine.of(umcInstance).put("stsToken", token);
    }

    @Implementation
    protected String umcGetSTSToken(long umcInstance) {
        return ImcEngine.of(umcInstance).get("stsToken", null);
    }

    @Implementation
    protected int umcPreload(long umcInstance) {
        return ImcEngine.of(umcInstance).preload();
    }

    @Implementation
    protected int umcStart(long umcInstance) {
        return ImcEngine.of(umcInstance).start();
    }

    @Implementation
    protected int umcSeek(long umcInstance, int pos) {
        return ImcEngine.of(umcInstance).seek(pos);
    }

    @Implementation
    protected int umcPause(long umcInstance) {
        ImcEngine engine = ImcEngine.of(umcInstance);
        return engine.isDownloading() ? engine.pauseDownload() : engine.pause();
    }

    @Implementation
    protected int umcResume(long umcInstance) {
        ImcEngine engine = ImcEngine.of(umcInstance);
        return engine.isDownloading() ? engine.resumeDownload() : engine.resume();
    }

    @Implementation
    protected int umcStop(long umcInstance) {
        ImcEngine engine = ImcEngine.of(umcInstance);
        return engine.isDownloading() ? engine.dropDownload(ImcConstants.IMC_STATE_DOWNLOAD_STOPPED) : engine.stop();
    }

    @Implementation
    protected int umcReset(long umcInstance) {
        ImcEngine engine = ImcEngine.of(umcInstance);
        return engine.isDownloading() ? engine.dropDownload(0) : engine.reset();
    }

    @Implementation
    protected int umcCancel(long umcInstance) {
        return ImcEngine.of(umcInstance).cancelDownload();
    }

    @Implementation
    protected int umcGetVideoDuration(long umcInstance) {
        return ImcEngine.of(umcInstance).getDuration();
    }

    @Implementation
    protected int umcGetVideoPosition(long umcInstance) {
        return ImcEngine.of(umcInstance).getPosition();
    }

    @Implementation
    protected String[] umcGetAudioTracks(long umcInstance) {
        return ImcEngine.of(umcInstance).getAudioTracks();
    }

    @Implementation
    protected void umcSetBookmark(long umcInstance, String m4mUid, int playPosition) {
        ImcEngine.setBookmark(m4mUid, playPosition);
    }

    @Implementation
    protected int umcGetBookmark(long umcInstance, String m4mUid) {
        return ImcEngine.getBookmark(m4mUid);
    }

    @Implementation
    protected void umcDeleteAllBookmarks(long umcInstance) {
        ImcEngine.deleteAllBookmarks();
    }

    @Implementation
    protected int umcGetBandWidth(long umcInstance) {
        return ImcEngine.of(umcInstance).get("maxBandwidth", 0);
    }

    @Implementation
    protected boolean umcGetCC(long umcInstance) {
        return ImcEngine.of(umcInstance).getCC();
    }

    @Implementation
    protected void umcLiveNow(long umcInstance) {
        ImcEngine.of(umcInstance).liveNow();
    }

    @Implementation
    protected String[] umcGetSubtitles(long umcInstance) {
        return ImcEngine.of(umcInstance).getSubtitles();
    }

    @Implementation
    protected void umcSetAudio(long umcInstance, String audio) {
        ImcEngine.of(umcInstance).setAudio(audio);
    }

    @Implementation
    protected void umcSetSubtitle(long umcInstance, String subtitle) {
        ImcEngine.of(umcInstance).setSubtitle(subtitle);
    }

    @Implementation
    protected String umcGetCurrentAudio(long umcInstance) {
        return ImcEngine.of(umcInstance).getAudio();
    }

    @Implementation
    protected String umcGetCurrentSubtitle(long umcInstance) {
        return ImcEngine.of(umcInstance).getSubtitle();
    }

    @Implementation
    protected int umcSetCC(long umcInstance, boolean bCCMode) {
        return ImcEngine.of(umcInstance).setCC(bCCMode);
    }

    @Implementation
    protected int umcSetSubtitleState(long umcInstance, boolean state) {
        return ImcEngine.of(umcInstance).setSubtitleState(state);
    }

    @Implementation
    protected int umcSetMaxBandwidth(long umcInstance, int maxBandwidth) {
        return ImcEngine.of(umcInstance).put("maxBandwidth", maxBandwidth);
    }

    @Implementation
    protected ImcProgInfo umcGetProgramInfo(long umcInstance) {
        return ImcEngine.of(umcInstance).getProgramInfo();
    }

    @Implementation
    protected int umcSetHomeStatus(long umcInstance, int homeStatus) {
        return ImcEngine.of(umcInstance).put("homeStatus", homeStatus);
    }

    @Implementation
    protected void umcResetSubtitleParameter(long umcInstance) {
        ImcEngine.of(umcInstance).withPlayer(p -> PlayerManager.getInstance().resetSubtitleParameter(p));
    }

    @Implementation
    protected void umcSetSubtitleFontBackgroundColor(long umcInstance, int bgcolor) {
        ImcEngine.of(umcInstance).withPlayer(p -> PlayerManager.getInstance().setSubtitleFontBackgroundColor(p, bgcolor));
    }

    @Implementation
    protected void umcSetSubtitleFontBackgroundOpacity(long umcInstance, int alpha) {
        ImcEngine.of(umcInstance).withPlayer(p -> PlayerManager.getInstance().setSubtitleFontBackgroundOpacity(p, alpha));
    }

    @Implementation
    protected void umcSetSubtitleFontBold(long umcInstance, boolean bold) {
        ImcEngine.of(umcInstance).withPlayer(p -> PlayerManager.getInstance().setSubtitleFontBold(p, bold));
    }

    @Implementation
    protected void umcSetSubtitleFontColor(long umcInstance, int color) {
        ImcEngine.of(umcInstance).withPlayer(p -> PlayerManager.getInstance().setSubtitleFontColor(p, color));
    }

    @Implementation
    protected void umcSetSubtitleFontEdgeColor(long umcInstance, int edgeColor) {
        ImcEngine.of(umcInstance).withPlayer(p -> PlayerManager.getInstance().setSubtitleFontEdgeColor(p, edgeColor));
    }

    @Implementation
    protected void umcSetSubtitleFontEdgeOpacity(long umcInstance, int edgeOpacity) {
        ImcEngine.of(umcInstance).withPlayer(p -> PlayerManager.getInstance().setSubtitleFontEdgeOpacity(p, edgeOpacity));
    }

    @Implementation
    protected void umcSetSubtitleFontEdgeType(long umcInstance, int subtitleFontEdgeType) {
        ImcEngine.of(umcInstance).withPlayer(p -> PlayerManager.getInstance().setSubtitleFontEdgeType(p, subtitleFontEdgeType));
    }

    @Implementation
    protected void umcSetSubtitleFontItalic(long umcInstance, boolean italic) {
        ImcEngine.of(umcInstance).withPlayer(p -> PlayerManager.getInstance().setSubtitleFontItalic(p, italic));
    }

    @Implementation
    protected void umcSetSubtitleFontName(long umcInstance, String font) {
        ImcEngine.of(umcInstance).withPlayer(p -> PlayerManager.getInstance().setSubtitleFontName(p, font));
    }

    @Implementation
    protected void umcSetSubtitleFontOpacity(long umcInstance, int opacity) {
        ImcEngine.of(umcInstance).withPlayer(p -> PlayerManager.getInstance().setSubtitleFontOpacity(p, opacity));
    }

    @Implementation
    protected void umcSetSubtitleFontSizeScale(long umcInstance, int size) {
        ImcEngine.of(umcInstance).withPlayer(p -> PlayerManager.getInstance().setSubtitleFontSizeScale(p, size));
    }

    @Implementation
    protected void umcSetSubtitleFontUnderline(long umcInstance, boolean underline) {
        ImcEngine.of(umcInstance).withPlayer(p -> PlayerManager.getInstance().setSubtitleFontUnderline(p, underline));
    }

    @Implementation
    protected void umcSetSubtitleWindowBackgroundColor(long umcInstance, int color) {
        ImcEngine.of(umcInstance).withPlayer(p -> PlayerManager.getInstance().setSubtitleWindowBackgroundColor(p, color));
    }

    @Implementation
    protected void umcSetSubtitleWindowBackgroundOpacity(long umcInstance, int alpha) {
        ImcEngine.of(umcInstance).withPlayer(p -> PlayerManager.getInstance().setSubtitleWindowBackgroundOpacity(p, alpha));
    }
}
