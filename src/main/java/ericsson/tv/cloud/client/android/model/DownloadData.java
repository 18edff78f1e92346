/*
 * Plain holder for the details of one download. Every value is kept as a String, including
 * numeric-looking ones such as bandwidth, bookmark position and progress. Its fields mirror most
 * download_info columns, but there is no field for the row id, the file size or the offline play
 * start time.
 */
package ericsson.tv.cloud.client.android.model;

public class DownloadData {

    private String mediaId;
    private String assetId;
    private String hostId;
    private String userId;
    private String downloadPath;
    private String cdnURL;
    private String audioTrack;
    private String appToken;
    /**
     * These are stored as text even though the matching table columns are integers, so any
     * conversion is left to the caller.
     */
    private String bandwidth;
    private String bookmarkPos;
    private String downloadStatus;
    private String downloadProgress;
    private String extraStatus;

    /**
     * Only the media id is set; every other field stays null until a setter is called.
     */
    public DownloadData(String mediaId) {
        this.mediaId = mediaId;
    }

    /**
     * Leaves every field null, including the media id, which can be filled in later with
     * setMediaId.
     */
    public DownloadData() {
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(final String path) {
        this.downloadPath = path;
    }
        
    public String getHostId() {
        return hostId;
    }
    
    public void setHostId(String hostid) {
        this.hostId = hostid;
    }

    public String getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(String status) {
        this.downloadStatus = status;
    }

    public String getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(String downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public void setCdnURL(final String url) {
        this.cdnURL = url;
    }

    public String getCdnURL() {
        return cdnURL;
    }

    public String getExtraStatus() {
        return extraStatus;
    }

    /**
     * Writes the value read back by getExtraStatus; there is no separate error code field.
     */
    public void setErrorCode(final String errorCode) {
        this.extraStatus = errorCode;
    }

    public String getBookmarkPos() {
        return bookmarkPos;
    }

    public void setBookmarkPos(String bookmarkPos) {
        this.bookmarkPos = bookmarkPos;
    }

    public String getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(final String bandwidth) {
        this.bandwidth = bandwidth;
    }

    public String getAudioTrack() {
        return audioTrack;
    }

    public void setAudioTrack(String audioTrack) {
        this.audioTrack = audioTrack;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(final String assetId) {
        this.assetId = assetId;
    }

    public void setMediaId(final String mediaId) {
        this.mediaId = mediaId;
    }
}
