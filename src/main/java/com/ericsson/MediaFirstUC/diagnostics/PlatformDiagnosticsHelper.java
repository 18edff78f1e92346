/*
 * Gathers platform facts (WiFi state, build and box data, HDMI and connected TV details, RAM) into
 * one JSON object and returns it as a string. getDiagnosticsJson calls the WiFi, box, HDMI and
 * memory collectors in that order on one shared JsonObject, and each collector adds its own
 * properties. The detailed flag adds neighbouring access points, more build fields, the package
 * version and memory stats by category. HDMI, TV, display and decoder details come from text files
 * under /proc/brcm, read line by line and matched on fixed tokens; a missing file only prints a
 * stack trace and leaves its properties out.
 */
package com.ericsson.MediaFirstUC.diagnostics;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.ericsson.MediaFirstUC.core.NativeHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;

public class PlatformDiagnosticsHelper {

	// Class constants
	public static final String LOG_TAG = "PlatformCnts";	// Log tag
	
	// member variables
	private Context mContext;	// The context to be used for package manager and service lookups
	
	/**
	 * The context is used for system-service lookups, the package manager and the class loader for
	 * the reflective property read.
	 */
	public PlatformDiagnosticsHelper(Context context) {
		mContext = context;
	}
     
    /**
     * WiFiConnected is true only when WiFi is enabled, connection info exists and the SSID is not
     * the "<unknown ssid>" placeholder. Every other path records false and adds nothing else.
     */
    private void getWifiInfo(JsonObject jsonObj, boolean detailed) {
    	// Collect the WiFi info
        WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = null;
        if (wifiMan != null && wifiMan.isWifiEnabled()) {
        	info = wifiMan.getConnectionInfo(); 
        	if (info == null) {
        		Log.d(LOG_TAG, "WiFi info not available!");
	        	jsonObj.addProperty("WiFiConnected", false);
        	} else if (!info.getSSID().equals("<unknown ssid>")) {	
        		jsonObj.addProperty("WiFiConnected", true);
        		Log.d(LOG_TAG, "WiFi connected");
        		// Quote characters are stripped, so an SSID reported with surrounding quotes is
        		// stored without them.
        		jsonObj.addProperty("WiFiNetworkNameSSID", info.getSSID().replace("\"",""));
	        	jsonObj.addProperty("WifiMACAddress", NativeHelper.DeviceInfo.WirelessMAC());
	        	jsonObj.addProperty("WiFiRSSI", info.getRssi());
	        	if (detailed) {
	        		// Scan results are added only in detailed mode, and only when connected.
	        		getNeighbouringInfo(jsonObj, wifiMan);
	        	}
        	} else {
        		Log.d(LOG_TAG, "WiFi not connected");
	        	jsonObj.addProperty("WiFiConnected", false);
        	}
        } else {
    		Log.d(LOG_TAG, "WiFi manager not available!");
        	jsonObj.addProperty("WiFiConnected", false);
        }
    }
    
    /**
     * Adds a NeighbouringInfo array with one object per entry returned by getScanResults. Each
     * object holds the SSID, the channelWidth field and the signal level in dBm.
     */
    private void getNeighbouringInfo(JsonObject jsonObj, WifiManager wifiMan) {
		// Create a new array to accomodate the access point list
		JsonArray jsonArray = new JsonArray();
		// Collect the scan results with SSID, Signal Strength and channel
		List<ScanResult> apList = null;
		apList = wifiMan.getScanResults();
		Log.d(LOG_TAG, "Access point list size: " + apList.size());
		// Iterate through the list and copy out the required data
		ListIterator<ScanResult> li = apList.listIterator();
		while (li.hasNext()) {
			ScanResult sr = li.next();
			JsonObject apJsonObj = new JsonObject();
			apJsonObj.addProperty("SSID", sr.SSID);
			apJsonObj.addProperty("SSIDCchannel", sr.channelWidth);
			apJsonObj.addProperty("SSIDSsignalSstrength", sr.level);
			jsonArray.add(apJsonObj);
		}
		// Add the array to the output JSON object
		jsonObj.add("NeighbouringInfo", jsonArray);
    }
    
    
    /**
     * Always adds type, vendor, reboot time, /data size and boot ROM version. Detailed mode also
     * adds the other android.os.Build fields, the current time and the package version.
     */
    private void getBoxInfo (JsonObject jsonObj, boolean detailed) {
    	// Populate the JSON object with values gathered from android.os.Build and the system
    	jsonObj.addProperty("BoxType", (Build.TYPE)); //typ
    	jsonObj.addProperty("BoxVendor", (Build.MANUFACTURER));	//vendor
    	SimpleDateFormat sdf;
		// The pattern ends in a literal Z, so the formatter is set to UTC below to make that
		// suffix true.
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    	if (detailed) {
    		// Build.TIME is added as raw epoch milliseconds and does not go through the formatter.
    		jsonObj.addProperty("BoxTime", (Build.TIME));
        	jsonObj.addProperty("BoxBoard", (Build.BOARD));
	    	jsonObj.addProperty("BoxBootloader", (Build.BOOTLOADER));
	    	jsonObj.addProperty("BoxBrand", (Build.BRAND));
	    	jsonObj.addProperty("BoxDevice", (Build.DEVICE));
	    	jsonObj.addProperty("BoxDisplay", (Build.DISPLAY));
	    	jsonObj.addProperty("BoxFingerprint", (Build.FINGERPRINT));
	    	jsonObj.addProperty("BoxHardware", (Build.HARDWARE));
	    	jsonObj.addProperty("BoxHost", (Build.HOST));
	    	jsonObj.addProperty("BoxId", (Build.ID));
	    	jsonObj.addProperty("BoxModel", (Build.MODEL));
	    	jsonObj.addProperty("BoxProduct", (Build.PRODUCT));
	    	jsonObj.addProperty("BoxSerial", (Build.SERIAL));
	    	jsonObj.addProperty("BoxTags", (Build.TAGS));
	    	jsonObj.addProperty("BoxUnknown", ("unknown"));
			jsonObj.addProperty("BoxUser", (Build.USER));
			jsonObj.addProperty("CurrentTime", (sdf.format(new Date())));
			GetPackageName(jsonObj);
    	}
		// Boot time is derived as wall-clock now minus uptime. For example, at now = 1,000,000 ms
		// with 300,000 ms of uptime, 700,000 ms is formatted.
		long lastRebootTip = System.currentTimeMillis() - SystemClock.uptimeMillis();
		jsonObj.addProperty("LastRebootTime", (sdf.format(new Date(lastRebootTip))));
		
		StatFs stat = new StatFs("/data");
		long TotalSize = stat.getTotalBytes();
		// Total bytes of the /data filesystem in whole MiB, truncated; 8,589,934,592 bytes gives
		// 8192.
		jsonObj.addProperty("DiskSizeInMB", (TotalSize/(1024*1024)));
		getBootRomVersion(jsonObj);
    }

	/**
	 * Adds the version name of this app's own package. If the package manager cannot find it, the
	 * property is simply omitted.
	 */
	private void GetPackageName(JsonObject jsonObj) {
        String PackageName = mContext.getPackageName();
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi;
        try {
                pi = pm.getPackageInfo(PackageName, 0);
                jsonObj.addProperty("PackageVersionName", (pi.versionName));
        }
        catch (PackageManager.NameNotFoundException e) {

        }		
	}
	
	/**
	 * Reaches android.os.SystemProperties through the class loader and reflection, then invokes
	 * its static get(String) with the bootloader property key, so the receiver argument is
	 * ignored. If reflection fails, a trace is printed and bootRomVersion stays null.
	 */
	private void getBootRomVersion(JsonObject jsonObj) {
		ClassLoader cl = mContext.getClassLoader();
		Class<?> SystemProperties = null;
		try {
			SystemProperties = cl.loadClass("android.os.SystemProperties");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		String bootRomVersion = null;
		// Selects the one-argument get(String) overload.
		Class<?>[] sClassTypes = new Class[] {String.class};
		try {
			Method getMethod = SystemProperties.getMethod("get",sClassTypes);
			bootRomVersion = (String)getMethod.invoke(SystemProperties,"ro.build.expect.bootloader");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		jsonObj.addProperty("BootRomVersion", (bootRomVersion));

	}
	
	/**
	 * HdmiConnected is true only when a line of hdmi_output starts with "Attached device:"; a
	 * missing or unreadable file counts as not connected. The TV, display and decoder readers run
	 * only when the HDMI is connected.
	 */
	private void getHdmiInfo(JsonObject jsonObj, boolean detailed) {
		// Check if /proc/brcm/hdmi_output file exists (only on BCM platform)
		// if so, look for the "Attached device:" line, to see if HDMI is physically connected 
		boolean hdmiConnected = false;

		  try {		
				String line;
				  BufferedReader reader = new BufferedReader(new FileReader("/proc/brcm/hdmi_output"));
				  for (line = reader.readLine(); line != null; line = reader.readLine())
				  {
				    // find the line that lists attached device
				    if (line.startsWith("Attached device:"))
				    {
				      hdmiConnected = true;
				      break;
				    }
				  }
				  reader.close();

		  }
		  catch (FileNotFoundException e) {
		    e.printStackTrace();
		  } catch (IOException e) {
		    e.printStackTrace();
		  }


        // Populate the JSON object with HDMI connection status
        jsonObj.addProperty("HdmiConnected", hdmiConnected);
        if (hdmiConnected) {
        	// If the HDMI is connected, then get the addition info from:
        	// /proc/brcm/bhdm_edid - to get the ManufacturerId, ProductId, YearOfManufacture etc.
        	getEdidInfo(jsonObj);
        	// /proc/brcm/display - to get the HDMI output resolution
    		getDisplayInfo(jsonObj);
        	// /proc/brcm/video_decoder - to get the video source resolution
        	getVideoDecoderInfo(jsonObj);
        }
	}

	/**
	 * Maps 1 to 'A', 2 to 'B' and so on up to 26 to 'Z', by adding 64 to the code.
	 */
	private String decodeLetter(int x) {
		final int A_ASCII = 65;
		x += (A_ASCII - 1);
		return Character.toString((char)x);
	}
	
	/**
	 * Joins two byte strings into one number, half1 first. half1 keeps its 0x prefix, so
	 * Integer.decode parses the whole string as hex. With bDecimal set it returns the decimal
	 * value, so "0x01" and "0x02" give 258; otherwise it unpacks three 5-bit letters.
	 */
	private String convertToID(String half1, String half2, boolean bDecimal) {
		int decimal = Integer.decode(half1+half2.replace("0x","")).intValue();
		// Converting to binary text and parsing it back yields the same non-negative int.
		int value = Integer.parseInt(Integer.toBinaryString(decimal), 2);
		if (!bDecimal) {
			// Three 5-bit letters, 'A' encoded as 1
			int l1 = 0x1F & (value >>> 10);
			int l2 = 0x1F & (value >>>  5);
			int l3 = 0x1F & (value >>>  0);
			return decodeLetter(l1) + decodeLetter(l2) + decodeLetter(l3);
		} else {
			return Integer.toString(value);
		}
	}
	
	/**
	 * Scans the EDID dump split on single spaces. A line whose fourth token is "Year:" gives the
	 * year from its seventh token. A line starting "Serial" gives four tokens joined as the serial
	 * number. The first "00>" line gives the comma-separated bytes, and reading stops after it.
	 */
	private void getEdidInfo(JsonObject jsonObj) {
		// Check if /proc/brcm/bhdm_edid file exists (only on BCM platform)
		// Get the year of manufacture, serial number, ManufacturerId and ProductId of the TV to which
		// this STB is connected
  		  try {		
  				String line;
  				  BufferedReader reader = new BufferedReader(new FileReader("/proc/brcm/bhdm_edid"));
  				  for (line = reader.readLine(); line != null; line = reader.readLine())
  				  {
  					String[] list = line.split(" ");
  					if (list.length >= 5 && list[3].equals("Year:"))
  					{
	  					int year = (Integer.valueOf(list[6])).intValue();
	  					jsonObj.addProperty("ConnectedTVManufacturedYear", year);
  					} 
  					if (list.length >= 4 && list[0].equals("Serial")) 
  					{
  						String serialNum = list[2] + " " + list[3] + " " + list[4] + " " + list[5];
  	  					jsonObj.addProperty("ConnectedTVSerialNumber", serialNum);
  					}
  					if (list.length >= 2 && list[0].equals("00>")) 
  					{
						String[] Values = list[1].split(",");
	  					// Bytes 8 and 9 form the manufacturer code in that order. The product code
	  					// is passed as byte 11 then byte 10.
	  					jsonObj.addProperty("ConnectedTVManufacturerId", convertToID(Values[8], Values[9], false));
	  					jsonObj.addProperty("ConnectedTVProductId", convertToID(Values[11], Values[10], true));
	  					break;
  					}
  				  }
  				  reader.close();
  		  }
  		  catch (FileNotFoundException e) {
  		    e.printStackTrace();
  		  } catch (IOException e) {
  		    e.printStackTrace();
  		  }	  }

	/**
	 * Uses the first line that starts with "display" and contains "format=", and reports
	 * everything after that keyword.
	 */
	private void getDisplayInfo(JsonObject jsonObj) {
	  	// Check if /proc/brcm/display file exists (only on BCM platform)
	  	// Get the HDMI output resolution
	  		  try {		
	  				String line;
	  				  BufferedReader reader = new BufferedReader(new FileReader("/proc/brcm/display"));
	  				  try {
		  				  for (line = reader.readLine(); line != null; line = reader.readLine())
		  				  {
		  					if (line.startsWith("display"))
		  		  			{
		  		  				int formatStart = line.indexOf("format=");
		  		  				if (formatStart >= 0) {
		  		  					// Skips the seven characters of "format=", so "display0
		  		  					// format=1080p" yields "1080p".
		  		  					formatStart = formatStart + 7; // add length of keyword
		  		  					jsonObj.addProperty("HdmiOutputResolution", line.substring(formatStart));
		  		  					break;
		  		  				}
		  		  			}
		  				  }
	  				  } finally {
	  					  // The finally block closes the reader even when a read throws.
	  					  reader.close();
	  				  }
	  		  }
	  		  catch (FileNotFoundException e) {
	  		    e.printStackTrace();
	  		  } catch (IOException e) {
	  		    e.printStackTrace();
	  		  }

	  }

	/**
	 * Reports the token after "Source:" on the first line that has one.
	 */
	private void getVideoDecoderInfo(JsonObject jsonObj) {
	  	// Check if /proc/brcm/video_decoder file exists (only on BCM platform)
	  	// Get the source resolution
	  		  try {		
	  				String line;
	  				  BufferedReader reader = new BufferedReader(new FileReader("/proc/brcm/video_decoder"));
	  				  try {
		  				  for (line = reader.readLine(); line != null; line = reader.readLine())
		  				  {
		  					// Splitting on whitespace keeps an empty first token for an indented
		  					// line. For example, "  Source: 1920x1080" gives "", "Source:" and
		  					// "1920x1080", which is why the checks use indexes 1 and 2.
		  					String[] list = line.split("\\s+");		  					
		  					if (list.length >= 3 && list[1].equals("Source:"))
		  		  			{
		  		  				jsonObj.addProperty("VideoSourceResolution", list[2]);
		  		  				break;
		  		  			}
		  				  }
	  				  } finally {
	  					  reader.close();
	  				  }
	  		  }
	  		  catch (FileNotFoundException e) {
	  		    e.printStackTrace();
	  		  } catch (IOException e) {
	  		    e.printStackTrace();
	  		  }

	  }


    /**
     * Adds total, available and used RAM in whole MiB. Detailed mode also copies each
     * Debug.MemoryInfo stat under a "Debug.MemoryInfo." prefix; getMemoryStats needs API 23, as
     * the annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void getMemoryInfo(JsonObject jsonObj, boolean detailed) {
    	// Add RAM stats (in MB) to the JSON object
        final ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        // 0x100000 is 1,048,576 bytes and the division truncates, so 2,147,483,648 bytes gives
        // 2048.
        long totalMemory = memInfo.totalMem / 0x100000;
        long availMemory = memInfo.availMem / 0x100000;
        jsonObj.addProperty("TotalRAM", totalMemory);
        jsonObj.addProperty("AvailableRAM", availMemory);
        // Used RAM is computed from the already truncated MiB figures, for example 2048 - 1000 =
        // 1048.
        jsonObj.addProperty("UsedRAM", (totalMemory - availMemory));
        if (detailed) {
            final Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(debugMemoryInfo);
            final Map<String, String> map = debugMemoryInfo.getMemoryStats();
            for(String key : map.keySet()){
            	jsonObj.addProperty("Debug.MemoryInfo." + key, map.get(key));
            }
        }
	}
    	
	/**
	 * Runs the collectors in a fixed order on one object. An exception in one prints a trace and
	 * skips those after it, but properties already added are still returned. DiagnosticsManager
	 * requests the non-detailed form for the overlay text and the detailed form for its platform
	 * counters.
	 */
	public String getDiagnosticsJson(boolean detailed) {
		// Collect and return system platform information, in a JSON object
		JsonObject jsonObj = new JsonObject();
		try {
			getWifiInfo(jsonObj, detailed);
			getBoxInfo(jsonObj, detailed);
			getHdmiInfo(jsonObj, detailed);
			getMemoryInfo(jsonObj, detailed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj.toString();		
	}
}
