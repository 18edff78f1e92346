// Stand-in for the OSMP player SDK's streaming downloader interface (the SDK is not served).
package com.telvinex.VOOSMPStreamingDownloader;

import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

/** Downloads a stream to local storage for offline playback. */
public interface VOOSMPStreamingDownloader {

    /** type and param describe the source and the download options. */
    VO_OSMP_RETURN_CODE open(String sourcePath, int type, String param);

    VO_OSMP_RETURN_CODE open(String sourcePath, int type, String param, VOOSMPStreamingDownloaderOpenParam openParam);

    VO_OSMP_RETURN_CODE start();

    VO_OSMP_RETURN_CODE stop();

    VO_OSMP_RETURN_CODE close();

    /** Deletes downloaded content at path. */
    VO_OSMP_RETURN_CODE deleteContent(String path);

    VO_OSMP_RETURN_CODE destroy();
}
