// Stand-in for the set-top box TV service's manager interface (the service is a device and is not served).
package com.iwedia.dtv;

import com.iwedia.dtv.audio.AudioControl;
import com.iwedia.dtv.diagnostics.DiagnosticsControl;
import com.iwedia.dtv.display.DisplayControl;
import com.iwedia.dtv.drm.DrmControl;
import com.iwedia.dtv.ondemand.OnDemandControl;
import com.iwedia.dtv.route.broadcast.routemanager.BroadcastRouteControl;
import com.iwedia.dtv.subtitle.SubtitleControl;
import com.iwedia.dtv.video.VideoControl;

public interface IDTVManager {
    DrmControl getDrmControl();

    OnDemandControl getOnDemandControl();

    DiagnosticsControl getDiagnosticsControl();

    SubtitleControl getSubtitleControl();

    DisplayControl getDisplayControl();

    AudioControl getAudioControl();

    VideoControl getVideoControl();

    BroadcastRouteControl getBroadcastRouteControl();
}
