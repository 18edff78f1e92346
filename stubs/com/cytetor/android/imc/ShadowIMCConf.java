// Stand-in for the native media engine's configuration object (libericssonnative): a Robolectric shadow.
package com.cytetor.android.imc;

import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

/**
 * A configuration per handle that initUMCConf gives out: it keeps the values set on it, reads them
 * back and verifies the request URL and the owner.
 */
@Implements(IMCConf.class)
public class ShadowIMCConf {

    private static final Map<Long, Map<String, Object>> confs = new HashMap<Long, Map<String, Object>>();
    private static long lastHandle;

    private static void set(long instance, String key, Object value) {
        synchronized (confs) {
            Map<String, Object> conf = confs.get(instance);
            if (conf != null) {
                conf.put(key, value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long instance, String key, T unset) {
        synchronized (confs) {
            Map<String, Object> conf = confs.get(instance);
            return conf != null && conf.containsKey(key) ? (T) conf.get(key) : unset;
        }
    }

    @Implementation
    protected long initUMCConf(String reqUrl, String ownerUid, String user) {
        Map<String, Object> conf = new HashMap<String, Object>();
        conf.put("reqUrl", reqUrl);
        conf.put("ownerUid", ownerUid);
        conf.put("user", user);
        synchronized (confs) {
            confs.put(++lastHandle, conf);
            return lastHandle;
        }
    }

    /** 0, or the status of the first value that is wrong: the request URL, then the owner. */
    @Implementation
    protected int umcConfVerify(long instance) {
        Uri reqUrl = Uri.parse(get(instance, "reqUrl", ""));
        if (!("http".equals(reqUrl.getScheme()) || "https".equals(reqUrl.getScheme()))
                || reqUrl.getHost() == null || reqUrl.getHost().isEmpty()) {
            return ImcConstants.IMC_STATUS_INVALID_URL;
        }
        if (get(instance, "ownerUid", "").isEmpty()) {
            return ImcConstants.IMC_STATUS_INVALID_OWNER_UID;
        }
        return ImcConstants.IMC_STATUS_SUCCESS;
    }

    @Implementation
    protected void umcConfDestroy(long instance) {
        synchronized (confs) {
            confs.remove(instance);
        }
    }

    @Resetter
    public static void clearConfs() {
        synchronized (confs) {
            confs.clear();
        }
    }

    @Implementation
    protected String umcConfRequestURL(long instance) {
        return get(instance, "reqUrl", null);
    }

    @Implementation
    protected String umcConfGetOwnerID(long instance) {
        return get(instance, "ownerUid", null);
    }

    @Implementation
    protected String umcConfGetUserToken(long instance) {
        return get(instance, "userToken", null);
    }

    @Implementation
    protected void umcConfSetUserToken(long instance, String userToken) {
        set(instance, "userToken", userToken);
    }

    @Implementation
    protected void umcConfSetCdn(long instance, String cdnProfile) {
        set(instance, "cdnProfile", cdnProfile);
    }

    @Implementation
    protected String umcConfGetCdnProfile(long instance) {
        return get(instance, "cdnProfile", null);
    }

    @Implementation
    protected void umcConfSetMaxBandwidth(long instance, int maxBw) {
        set(instance, "maxBw", maxBw);
    }

    @Implementation
    protected int umcConfGetMaxBandwidth(long instance) {
        return get(instance, "maxBw", 0);
    }

    @Implementation
    protected void umcConfSetMaxFileSize(long instance, long maxFileSize) {
        set(instance, "maxFileSize", maxFileSize);
    }

    @Implementation
    protected long umcConfGetMaxFileSize(long instance) {
        return get(instance, "maxFileSize", 0L);
    }

    @Implementation
    protected void umcConfSetSeed(long instance, long seed) {
        set(instance, "seed", seed);
    }

    @Implementation
    protected long umcConfGetSeed(long instance) {
        return get(instance, "seed", 0L);
    }

    @Implementation
    protected void umcConfSetEncSeed(long instance, String encSd) {
        set(instance, "encSd", encSd);
    }

    @Implementation
    protected String umcConfGetEncSeed(long instance) {
        return get(instance, "encSd", null);
    }

    @Implementation
    protected void umcConfSetMinBandwith(long instance, int minBw) {
        set(instance, "minBw", minBw);
    }

    @Implementation
    protected int umcConfGetMinBandwidth(long instance) {
        return get(instance, "minBw", 0);
    }

    @Implementation
    protected void umcConfSetCdnUrl(long instance, String cdnUrl) {
        set(instance, "cdnUrl", cdnUrl);
    }

    @Implementation
    protected String umcConfGetCdnUrl(long instance) {
        return get(instance, "cdnUrl", null);
    }

    @Implementation
    protected void umcConfSetTranscodeFormat(long instance, String format) {
        set(instance, "transcodeFormat", format);
    }

    @Implementation
    protected String umcConfGetTranscodeFormat(long instance) {
        return get(instance, "transcodeFormat", null);
    }

    @Implementation
    protected String umcConfGetPrimary(long instance) {
        return get(instance, "primary", null);
    }

    @Implementation
    protected void umcConfSetPrimary(long instance, String primary) {
        set(instance, "primary", primary);
    }

    @Implementation
    protected String umcConfGetTenantId(long instance) {
        return get(instance, "tenantId", null);
    }

    @Implementation
    protected void umcConfSetTenantId(long instance, String tenantId) {
        set(instance, "tenantId", tenantId);
    }

    @Implementation
    protected String umcConfGetAdReqParam(long instance) {
        return get(instance, "adReqParam", null);
    }

    @Implementation
    protected void umcConfSetAdReqParam(long instance, String adReqParam) {
        set(instance, "adReqParam", adReqParam);
    }

    @Implementation
    protected void umcConfSetAppToken(long instance, String appToken) {
        set(instance, "appToken", appToken);
    }

    @Implementation
    protected String umcConfGetAppToken(long instance) {
        return get(instance, "appToken", null);
    }

    @Implementation
    protected int umcConfGetAvailableBitrate(long instance) {
        return get(instance, "bitrate", 0);
    }

    @Implementation
    protected void umcConfSetAvailableBitrate(long instance, int bitrate) {
        set(instance, "bitrate", bitrate);
    }

    @Implementation
    protected boolean umcConfGetTestMode(long instance) {
        return get(instance, "testMode", false);
    }

    @Implementation
    protected void umcConfSetTestMode(long instance, boolean test) {
        set(instance, "testMode", test);
    }

    @Implementation
    protected boolean umcConfGetTrickModeFallback(long instance) {
        return get(instance, "fallback", false);
    }

    @Implementation
    protected void umcConfSetTrickModeFallback(long instance, boolean fallback) {
        set(instance, "fallback", fallback);
    }

    @Implementation
    protected void umcConfSetMediaId(long instance, String mediaid) {
        set(instance, "mediaId", mediaid);
    }

    @Implementation
    protected String umcConfGetMediaId(long instance) {
        return get(instance, "mediaId", null);
    }

    @Implementation
    protected void umcConfSetAppleTvMediaId(long instance, String appleTvMediaId) {
        set(instance, "appleTvMediaId", appleTvMediaId);
    }

    @Implementation
    protected String umcConfGetAppleTvMediaId(long instance) {
        return get(instance, "appleTvMediaId", null);
    }

    @Implementation
    protected void umcConfSetEarlyTune(long instance, boolean value) {
        set(instance, "earlyTune", value);
    }

    @Implementation
    protected void umcConfSetManifestRetryDelayInSec(long instance, int value) {
        set(instance, "manifestRetryDelayInSec", value);
    }

    @Implementation
    protected void umcConfSetMaxManifestRetry(long instance, int value) {
        set(instance, "maxManifestRetry", value);
    }
}
