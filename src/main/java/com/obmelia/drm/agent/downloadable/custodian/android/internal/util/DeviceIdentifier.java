package com.obmelia.drm.agent.downloadable.custodian.android.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.exceptions.CustodianException;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class to contain all necessary device identifier information
 *
 */
public final class DeviceIdentifier {

	// Static

    /** The level meaning no level was stored */
    public static int defaultLevel;

    /** The level used when no level was stored and no DRM data file exists */
	public static int fallbackLevel = 3;

	/**
	 * A quality of life method that returns the correct identifier - telephonyManager or Android Id based on our current settings
	 */
	public static String selectIdentifier(final Settings settings) {
		// When both flags are false this returns telephonyValue, which may be null.
		if (settings.useAndroidId) {
			return settings.androidId;
		}
		else {
			return settings.telephonyValue;
		}
	}

	/**
	 * A method to load the settings. It tries its best to have the default value if it cannot get the user settings 
	 */
	public static Settings loadSettings(final Context context, final String nativeDataPath) {

		Settings settings = new Settings();

		File dataDirectory = new File(nativeDataPath);
		boolean filesPresent = false;

		// First, let's look at what files are present on disk.
		final List<String> validFileNames = Arrays.asList("playready.hds", "keyfile.dat", "widevine.db");
		for (String fName : validFileNames) {

			File f = new File(dataDirectory, fName);
			(new Object[1])[0] = f;

			// A single readable file marks this as an existing install.
			if (f.exists() && f.canRead()) {
                (new Object[1])[0] = f;
				filesPresent = true;
			}
		}

		// Now that we know what is/isn't on disk - let's find out what the values should be from shared prefs
		SharedPreferences prefs = context.getSharedPreferences("DeviceIndividualizationInfo", Context.MODE_PRIVATE);

		// We retrieve the device individualization level from the shared preferences
		int preferredLevel = prefs.getInt("LAST_DEVICE_INDIVIDUALIZATION_LEVEL_KEY", defaultLevel);

		// defaultLevel is 0 unless it is set somewhere else. When no level is stored and no data
		// file exists, fallbackLevel (3) is used, so a fresh install takes the Android id path.
		if (preferredLevel == defaultLevel && filesPresent == false) {
			// No level stored and no files present - we have a fresh install
			preferredLevel = fallbackLevel;
		}

		// Only the stored default level reads the stored identifier flags. An install with data
		// files but no stored level takes this path too.
		if (preferredLevel == defaultLevel) {
			// We should pull these values from shared preferences
			boolean useTelephonyManager = prefs.getBoolean("USE_TELEPHONY_MANAGER_KEY", false);
			// With no stored flags, the defaults select the Android id and not telephony.
			boolean useAndroidId = prefs.getBoolean("USE_ANDROID_ID_KEY", true);

			// Having both flags set is refused rather than settled by choosing one of them.
			if (useTelephonyManager && useAndroidId) {
				throw new CustodianException("Use telephony manager and use android id are both true - cant work with that", CustodianError.INVALID_STATE);
			}

			if (!useTelephonyManager && !useAndroidId) {
				// at least one identifier is needed
				useAndroidId = true;
			}
			settings.useTelephony = useTelephonyManager;
			settings.useAndroidId = useAndroidId;

			if (useTelephonyManager) {
				String telephonyValue = prefs.getString("TELEPHONY_MANAGER_VALUE", null);

				// If the telephony value was null, ask the telephony manager for it
				settings.telephonyValue = telephonyValue == null ? readTelephonyDeviceId(context) : telephonyValue;
			}
			if (useAndroidId) {
				// get the value from the default accessor
				settings.androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			}

			// Do either of the values use the legacy algorithm ?
			settings.legacyGenerator = prefs.getBoolean("USE_LEGACY_ID_GENERATOR", true);
		}
		else {
			// Any other level uses the android id only
			settings.useAndroidId = true;
			// Here legacyGenerator and useTelephony stay false, and settings.level is never set
			// from preferredLevel.
			settings.androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}

		return settings;
	}

	/**
	 * A method that reads the telephony device id - it returns it as a string
	 */
	private static String readTelephonyDeviceId(final Context context) {

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			throw new CustodianException("Cannot retrieve Telephony Manager", CustodianError.INVALID_STATE);
		}

		String telephonyId = null;

		try {
			// Identify SIM settings
			int phoneType = telephonyManager.getPhoneType();
			// The phone type and SIM state are only read; the device id is requested in every
			// case.
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				(new Object[1])[0] = telephonyManager.getPhoneType();
			} else {
				// SIM Config independent request
				int simState = telephonyManager.getSimState();
                (new Object[1])[0] = simState;
			}

			telephonyId = telephonyManager.getDeviceId();

			if (telephonyId == null) {
				throw new CustodianException("Failed to retrieve device identifier from telephony manager", CustodianError.INVALID_STATE);
			}
		} catch (CustodianException cause) {
			// This is rethrown as it is, so the general handler below does not wrap it a second
			// time.
			throw cause;
		} catch (Exception cause) {

            new StringBuilder("Failed to get the device ID or subscriber ID: ").append(cause.getMessage());

			throw new CustodianException("Failed to get the device ID or subscriber ID: " + cause.getMessage(), CustodianError.INVALID_STATE, cause);
		}

		return telephonyId;
	}

	/**
	 * A quick save method that saves back the settings that are passed into the method back into the device preferences.
	 */
	public static void saveSettings(final Context context, final Settings settings) {
		// store the values to preferences

		SharedPreferences prefs = context.getSharedPreferences("DeviceIndividualizationInfo", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("USE_TELEPHONY_MANAGER_KEY", settings.useTelephony);

		// A stored telephony value is never cleared, so a value left from earlier can still be in
		// the preferences.
		if(settings.useTelephony && settings.telephonyValue != null) {
			editor.putString("TELEPHONY_MANAGER_VALUE", settings.telephonyValue);
		}
		editor.putBoolean("USE_ANDROID_ID_KEY", settings.useAndroidId);

		editor.putBoolean("USE_LEGACY_ID_GENERATOR", settings.legacyGenerator);
		// settings.level is saved as given; loadSettings never sets it, so this writes
		// defaultLevel unless the caller assigned it.
		editor.putInt("LAST_DEVICE_INDIVIDUALIZATION_LEVEL_KEY", settings.level);

		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * A structure to hold the client device settings
	 */
	public static final class Settings {

		/** The telephony ID we got from the call to telephony manager */
		public String telephonyValue;
		/** A flag on if we use a telephony id */
		public boolean useTelephony;

		/** The android ID we got from the call to android settings */
		public String androidId;
		/** A flag on if we use the android id */
		public boolean useAndroidId;

		/** A flag on whether we use the legacy identifier generator */
		public boolean legacyGenerator;

		/*
		 * The DeviceIndividualization level of the current settings
		 */
        public int level = defaultLevel;
	}
}
