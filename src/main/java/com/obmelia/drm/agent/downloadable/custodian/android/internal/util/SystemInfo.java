/*
 * Holds process-wide device and build details and small helpers used across the agent. init stores
 * the memory snapshot and native version info in static fields and then runs logSystemInfo.
 * logSystemInfo reads memoryInfo fields directly, so calling it before init, while memoryInfo is
 * still null, throws NullPointerException. buildVersionInfo combines the Java-side Version
 * constants with the native ones when present, and RuntimeFlags keeps mutable static strict, debug
 * and per-feature switches. The rest are stateless conversions: error-code lookup, hex encoding
 * and decoding, SHA-1 digests, byte-size formatting and parsing of /proc/cpuinfo.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.Version;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses.NativeVersionInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Contains various utility methods.
 */
public final class SystemInfo {
	
    /**
     * Indexed by the power-of-1024 group that formatByteSize computes; TB at index 4 is the
     * largest unit listed.
     */
    static final String[] sizeUnits = new String[] { "B", "KB", "MB", "GB", "TB" };
    
    public static final int sdkInt = android.os.Build.VERSION.SDK_INT;
    
    /**
     * Set only by init; memoryInfo is read by logSystemInfo and nativeVersionInfo by
     * buildVersionInfo.
     */
    private static ActivityManager.MemoryInfo memoryInfo;
    private static NativeVersionInfo nativeVersionInfo;
    
    public static final class RuntimeFlags {
    	public static boolean strictMode;
    	public static boolean debugMode;
    	
    	public static boolean isStrictMode() {
    		return strictMode;
    	}
    	
    	public static boolean isDebugMode() {
    		return debugMode;
    	}
    	
    	/**
    	 * Features missing from this public map read as disabled.
    	 */
    	public static Map<UUID, Boolean> featureStates = new HashMap<UUID, Boolean>();
    	
    	/**
    	 * A key that is present but mapped to null would fail when unboxed, so stored values must
    	 * be non-null.
    	 */
    	public static boolean isFeatureEnabled(UUID featureId) {
    		if(featureStates.containsKey(featureId)) {
    			return featureStates.get(featureId);
    		}
    		else {
    			// By default: a feature is disabled
    			return false;
    		}
    	}
    }

    /**
     * Scans every CustodianError constant comparing getErrorCode; if two share a code the first in
     * declaration order wins, and an unknown code throws IllegalStateException rather than
     * returning null.
     */
    public static CustodianError errorFromCode(int code) {
        for(int i=0;i<CustodianError.values().length;i++) {
            CustodianError result = CustodianError.values()[i];
            if (result.getErrorCode() == code) {
                return result;
            }
        }
        
        throw new IllegalStateException("Unsupported custodian result: "+code);
    }
    
    public static void init(ActivityManager.MemoryInfo memoryInfo, NativeVersionInfo nativeVersionInfo) {
		SystemInfo.memoryInfo = memoryInfo;
		SystemInfo.nativeVersionInfo = nativeVersionInfo;
		
		logSystemInfo();
	}
    
    /**
     * Consumes two characters per step: the i++ inside the loop moves to the second digit and the
     * loop update moves to the next pair. Example: "0aFf" parses "0a" and "Ff", giving {0x0A,
     * 0xFF}; for "abc" the loop stops before the lone "c", giving {0xAB}. A non-hex character
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static byte[] hexToBytes(String hexData) {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	
    	for(int i=0; i<hexData.length()-1; i++) {
    		final String c = "" + hexData.charAt(i++) + hexData.charAt(i);
    		final int value = Integer.parseInt(c, 16);
    		baos.write(value);
    	}
    	
    	return baos.toByteArray();
    }
    
    /**
     * Plain mutable holder; buildVersionInfo fills a new instance on each call.
     */
    public static final class VersionInfo {
    	public String apiVersion;
    	public String apiBuildDate;
    	public String apiBuildNumber;

    	public String coreVersion;
    	public String coreBuildDate;
    	public String coreBuildRevision;
    }
    
    public static VersionInfo buildVersionInfo() {
    	final VersionInfo data = new VersionInfo();
    	
        data.apiBuildNumber = Version.CUSTODIAN_API_BUILD_NUMBER;
        data.apiVersion = Version.CUSTODIAN_API_VERSION;
        data.apiBuildDate = Version.CUSTODIAN_API_BUILD_DATE;
        // Without native info from init, the three core fields stay null.
        if (nativeVersionInfo != null) {
            data.coreVersion = nativeVersionInfo.mCoreAPIVersion;
            data.coreBuildRevision = nativeVersionInfo.mCoreAPIBuildRevision;
            data.coreBuildDate = nativeVersionInfo.mCoreAPIBuildDate;
        }
        
        return data;
    }

    public static void logSystemInfo() {
    	final VersionInfo data = buildVersionInfo();
    	final String cpuInfo = readCpuInfo();
    	
    	// Each lookup falls back to a second key when the first is absent, so a value can still be
    	// null when neither key appears or when the file could not be read and the text is empty.
    	String cpuVendor = findCpuInfoValue(cpuInfo, "model name");
    	
    	if(cpuVendor == null) {
    		cpuVendor = findCpuInfoValue(cpuInfo, "Processor");
    	}
    	
    	String cpuModel = findCpuInfoValue(cpuInfo, "vendor_id");
    	
    	if(cpuModel == null) {
    		cpuModel = findCpuInfoValue(cpuInfo, "Hardware");
    	}
    	
        new StringBuilder("||     API Version:          v").append(data.apiVersion).append(" built on ").append(data.apiBuildDate).append(" (").append(data.apiBuildNumber).append(")");
        new StringBuilder("||     Core API Version:     v").append(data.coreVersion).append(" built on ").append(data.coreBuildDate).append(" (").append(data.coreBuildRevision).append(")");
        new StringBuilder("||     Platform Information: ").append(android.os.Build.MODEL).append("/").append(android.os.Build.PRODUCT).append("/").append(sdkInt).append("/").append(android.os.Build.MANUFACTURER);
        new StringBuilder("||     OS Information:       ").append(android.os.Build.VERSION.RELEASE).append(" (").append(sdkInt).append(") - ").append(System.getProperty("os.name")).append("/").append(System.getProperty("os.version")).append("/").append(System.getProperty("os.arch"));
        // Memory details (available/total, threshold/low) are computed but not emitted
        Object[] memoryArgs = { formatByteSize(memoryInfo.availMem), android.os.Build.VERSION.SDK_INT < 16 ? "Not Available" : formatByteSize(memoryInfo.totalMem) };
        Object[] thresholdArgs = { formatByteSize(memoryInfo.threshold), memoryInfo.lowMemory ? "yes" : "no" };
    }
    
    /**
     * Returns the whole file with every line ending in "\n", or an empty string when the file is
     * missing; on an IOException the lines read before the failure are kept.
     */
    private static String readCpuInfo() {
        String data = "";

        // Do we have access to the CPU info?
        if (new File("/proc/cpuinfo").exists()) {
            // Try to get CPU info from the unix system file
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(new File("/proc/cpuinfo")),
                        Charset.forName("UTF-8")));
                try {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        data += line + "\n";
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
            	new StringBuilder("Error while extracting CPU information: ").append(e.getMessage());
            }
        }

        return data;
    }
    
    /**
     * First tries "property\t: " anywhere in the text, then "property: " only at the start of a
     * line, and takes the value up to the next newline. Example: for "Hardware\t: Foo\n" the
     * prefix is 11 characters, so the value is substring(11, 14) = "Foo". Only the first match
     * counts, and the newline search relies on readCpuInfo ending every line with "\n".
     */
    private static String findCpuInfoValue(String data, String property) {
        String prefix = property + "\t: ";
        int start = data.indexOf(prefix);

        if (start < 0) {
            prefix = "\n" + property + ": ";
            start = data.indexOf(prefix);
            if (start < 0) {
                return null;
            }
        }

        start += prefix.length();
        int end = data.indexOf("\n", start);

        return data.substring(start, end);
    }
    
    /**
     * Picks the unit from floor(log base 1024) and prints at most one decimal with grouping in
     * Locale.ROOT, so the output does not depend on the device locale. Example: 1,572,864 bytes
     * gives a ratio of about 2.06, so group 2 and 1572864 / 1024² = 1.5, printed as "1.5 MB"; 1023
     * bytes gives group 0, printed as "1,023 B". Zero or negative sizes print "0" with no unit.
     */
    private static String formatByteSize(long sizeBytes) {
        if(sizeBytes <= 0) {
            return "0";
        }
        
        double size = sizeBytes;
        int digitGroup = (int)(Math.log10(size) / Math.log10(1024));
        
        DecimalFormat dformat = (DecimalFormat)NumberFormat.getNumberInstance(Locale.ROOT);
        
        dformat.applyPattern("#,##0.#");
        
        return dformat.format(size/Math.pow(1024, digitGroup)) + " " + sizeUnits[digitGroup];
    }

    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two lowercase digits, high nibble first; masking with 0xf0 before the
     * unsigned shift keeps negative bytes in the 0–15 range, so (byte)0xA5 gives "a5".
     */
    public static String toHex(byte[] data) {
        char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            result[i*2] = hexDigits[(data[i] & 0xf0) >>> 4];
            result[i*2+1] = hexDigits[data[i] & 0x0f];
        }
        
        return new String(result);
    }
    
    /**
     * Hashes the whole array in one update and returns 40 lowercase hex characters through toHex.
     */
    public static String sha1Hex(byte[] data) {
    	try {
			final MessageDigest digest = MessageDigest.getInstance("SHA1");
			digest.update(data);
			
			return toHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new CustodianException("No SHA1 available", CustodianError.CRYPTO_ERROR);
		}
    }
    
    /**
     * Reads the target SDK from this package's own PackageInfo; a result of 0 means the package
     * lookup failed, not a real SDK level.
     */
    public static int getTargetSdkVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
