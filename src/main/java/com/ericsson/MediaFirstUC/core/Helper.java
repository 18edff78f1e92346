/*
 * Process-wide registry of the current and main activities, the application context, the
 * main-thread handler, a UI log view, and device and platform flags. Startup code fills it through
 * the setters and other classes read it through the getters, so reads made before the setters run
 * return null or false; screenCanRotate is the exception and starts as true. Only the activity
 * accessors and setIsTvActivity are synchronized; the other fields are plain statics.
 */
package com.ericsson.MediaFirstUC.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;

public class Helper
{
	private static Handler mainHandler;
	private static Activity activity;
	private static Activity mainActivity;
	private static Context mainCxt;
	private static boolean isTvActivity;
	private static boolean isPhone;
	private static boolean isCustomLauncher;
	private static boolean isBrcmPlatform;
	private static boolean librariesLoaded;
	private static View UILogTextView;
	private static boolean hasUCPlayer;
	private final static String TRUE="true";
	private static boolean screenCanRotate = true;
	private static boolean inBackground;
	private static String TAG = "Helper";
	private static boolean hasIwediaPlayer;

	private Helper()
	{		
	}
	
	public static synchronized void setMainActivity(Activity act)
	{
		mainActivity = act;
	}

	public static synchronized Activity getMainActivity()
	{
		return mainActivity;
	}

	/**
	 * The first non-null activity becomes the main activity if none is set yet; later calls
	 * replace only the current activity.
	 */
	public static synchronized void setActivity(final Activity activity)
	{
		Helper.activity = activity;
		if(Helper.activity != null && mainActivity == null)
			mainActivity = activity;
	}

	public static void setMainContext(final Context mcxt)
	{
		// Stores the application context so the passed activity itself is not kept; a null
		// argument leaves the previous value in place.
		if(mcxt != null)
			mainCxt = mcxt.getApplicationContext();
	}
	public static Context getMainContext()
	{
		return mainCxt;
	}

	public static synchronized void setIsTvActivity(boolean istv)
	{
		isTvActivity = istv;
	}
	
	public static void setMainHandler(Handler mainHandler)
	{
		Helper.mainHandler = mainHandler;
	}

	public static void setLibrariesLoaded(boolean value)
	{		
		librariesLoaded = value;
	}

	public static void setLogUIView(View textView)
	{
		UILogTextView = textView;		
	}

	public static void setIsPhone(boolean value)
	{
		isPhone = value;
	}
	
	public static void setIsCustomLauncher(boolean value)
	{
		isCustomLauncher = value;
	}	
	
	public static void setIsBrcmPlatform(boolean value)
	{
		isBrcmPlatform = value;
	}

	public static void setHasUCPlayer(boolean value)
	{
		hasUCPlayer = value;
	}
	
	public static boolean hasUCPlayer()
	{
		return hasUCPlayer ? hasUCPlayer : false;
	}
	
	public static void setScreenCanRotate(boolean value)
	{
		screenCanRotate = value;
	}
	
	public static void setInBackground(boolean value)
	{
		inBackground = value;
	}
	
	public static View getUILogTextView()
	{
		return UILogTextView;
	}

	public static Context getContext()
	{
		// Prefers the main activity's application context and falls back to the one from
		// setMainContext, which may still be null.
		return mainActivity != null ? mainActivity.getApplicationContext() : getMainContext();
	}

	public static synchronized Activity getActivity()
	{
		return activity;
	}

	public static boolean isTvActivity()
	{
		return isTvActivity;
	}

	public static boolean isCustomLauncher()
	{
		return isCustomLauncher;
	}
	
	public static boolean getLibrariesLoaded()
	{
		return librariesLoaded;
	}

	public static boolean isBrcmPlatform()
	{
		return isBrcmPlatform;
	}

	public static Handler getMainHandler()
	{
		return mainHandler;
	}

	public static boolean getScreenCanRotate()
	{
		return screenCanRotate;
	}

	public static boolean isInBackground()
	{
		return inBackground;
	}	

	/**
	 * The TV flag takes priority over the phone flag; otherwise the result is phone or tablet, so
	 * UNKNOWN is never returned here.
	 */
	public static DeviceType DevType()
	{
		if (Helper.isTvActivity())
			return DeviceType.TV;
		else
			return isPhone ? DeviceType.PHONE : DeviceType.TAB;
	}

	public static boolean hasIwediaPlayer() {
		return hasIwediaPlayer;
	}
	public static void setHasIwediaPlayer(boolean value) {
		hasIwediaPlayer = value;
	}
	/**
	 * A Boolean is used as is, an Integer counts only when it equals 1, and a String counts when
	 * it equals "true" ignoring case; anything else, including null, is false. For example, "TRUE"
	 * gives true and 2 gives false.
	 */
	public static boolean getBooleanValue(Object isConnectedObj)
	{
		boolean connected = false;
		if(isConnectedObj instanceof Boolean)
			connected = (Boolean)isConnectedObj;
		else if(isConnectedObj instanceof Integer)
			connected = ((Integer)isConnectedObj == 1);
		else if(isConnectedObj instanceof String)
			connected = TRUE.equalsIgnoreCase((String)isConnectedObj) ? true : false;
		return connected;
	}

	public static enum DeviceType {
		TV, TAB, PHONE, UNKNOWN
	}
}
