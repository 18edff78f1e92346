// Stand-in for the OSMP player SDK's streaming downloader (the SDK and its native downloader are not served).
package com.telvinex.VOOSMPStreamingDownloaderImpl;

import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.VOOSMPStreamingDownloader.VOOSMPStreamingDownloader;
import com.telvinex.VOOSMPStreamingDownloader.VOOSMPStreamingDownloaderOpenParam;

import java.io.File;

/**
 * Plain stand-in for the native downloader: it keeps the opened source, the DRM library names and
 * the running state, and downloads nothing. deleteContent removes the content files.
 */
public class VOOSMPStreamingDownloaderImpl implements VOOSMPStreamingDownloader {
    private String mSourcePath;
    private int mType;
    private String mParam;
    private VOOSMPStreamingDownloaderOpenParam mOpenParam;
    private String mDRMLibName;
    private String mDRMApiName;
    private boolean mRunning;

    public VO_OSMP_RETURN_CODE setDRMLibrary(String libName, String apiName) {
        mDRMLibName = libName;
        mDRMApiName = apiName;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE open(String sourcePath, int type, String param) {
        return open(sourcePath, type, param, new VOOSMPStreamingDownloaderOpenParam());
    }

    @Override
    public VO_OSMP_RETURN_CODE open(String sourcePath, int type, String param, VOOSMPStreamingDownloaderOpenParam openParam) {
        if (sourcePath == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
        }
        mSourcePath = sourcePath;
        mType = type;
        mParam = param;
        mOpenParam = openParam;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE start() {
        if (mSourcePath == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNINITIALIZE;
        }
        mRunning = true;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE stop() {
        mRunning = false;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE close() {
        mRunning = false;
        mSourcePath = null;
        mParam = null;
        mOpenParam = null;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /** Deletes the file or folder at path with everything in it. */
    @Override
    public VO_OSMP_RETURN_CODE deleteContent(String path) {
        if (path == null) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_ARGUMENT;
        }
        return delete(new File(path)) ? VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE : VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN;
    }

    @Override
    public VO_OSMP_RETURN_CODE destroy() {
        close();
        mDRMLibName = null;
        mDRMApiName = null;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
