// Stand-in for the set-top box TV service's locator (the service is a device and is not served).
package com.iwedia.dtv;

import android.content.Context;

import com.iwedia.dtv.audio.AudioControl;
import com.iwedia.dtv.diagnostics.DiagnosticsControl;
import com.iwedia.dtv.display.DisplayControl;
import com.iwedia.dtv.drm.DrmControl;
import com.iwedia.dtv.ondemand.OnDemandControl;
import com.iwedia.dtv.route.broadcast.routemanager.BroadcastRouteControl;
import com.iwedia.dtv.subtitle.SubtitleControl;
import com.iwedia.dtv.video.VideoControl;

/**
 * Hands back the one in-process TV service of this device; its controls keep what they are set to.
 */
public class DTVServiceLocator {
    private static IDTVManager service;

    public IDTVManager connectBlocking(Context context) {
        synchronized (DTVServiceLocator.class) {
            if (service == null) {
                service = new Service();
            }
            return service;
        }
    }

    private static class Service implements IDTVManager {
        private final DrmControl drmControl = new DrmControl();
        private final OnDemandControl onDemandControl = new OnDemandControl();
        private final DiagnosticsControl diagnosticsControl = new DiagnosticsControl();
        private final SubtitleControl subtitleControl = new SubtitleControl();
        private final DisplayControl displayControl = new DisplayControl();
        private final AudioControl audioControl = new AudioControl();
        private final VideoControl videoControl = new VideoControl();
        private final BroadcastRouteControl broadcastRouteControl = new BroadcastRouteControl();

        public DrmControl getDrmControl() { return drmControl; }

        public OnDemandControl getOnDemandControl() { return onDemandControl; }

        public DiagnosticsControl getDiagnosticsControl() { return diagnosticsControl; }

        public SubtitleControl getSubtitleControl() { return subtitleControl; }

        public DisplayControl getDisplayControl() { return displayControl; }

        public AudioControl getAudioControl() { return audioControl; }

        public VideoControl getVideoControl() { return videoControl; }

        public BroadcastRouteControl getBroadcastRouteControl() { return broadcastRouteControl; }
    }
}
