// Stand-in for the native media engine (libericssonnative), the natives of ImcManager's router to it: a Robolectric shadow.
package com.cytetor.android.imc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native passes to the engine manager of its handle (ImcEngine). Settings are kept and read
 * back; the player calls come back as callbacks from the engine's thread. A manager that holds a
 * download pauses, resumes, stops, resets and cancels that download. Natives the app does
 * not reach, and timeshift (the stand-in's stream has none), answer their defaults.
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
        return ImcEngine.of(umcInstance).get("cc", false);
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
        return ImcEngine.of(umcInstance).put("cc", bCCMode);
    }

    @Implementation
    protected int umcSetSubtitleState(long umcInstance, boolean state) {
        return ImcEngine.of(umcInstance).put("subtitleState", state);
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
}
