/*
 * Lazily creates one shared recognizer picked by the voice provider type: Nuance, or for Baidu one
 * of two CHN recognizers, with Nuance as the fallback for any other type.
 */
package com.ericsson.MediaFirstUC.voice;

import android.util.Log;

import com.ericsson.MediaFirstUC.core.BaseActivity;
import com.ericsson.MediaFirstUC.core.NativeHelper;

public class VoiceRecognizer 
{
	private static final String TAG = "VoiceRecognizer";

	protected VoiceRecognizer () {
	}

	/**
	 * Set on the first getInstance call and returned unchanged afterwards, so later provider type
	 * changes are ignored.
	 */
	private static BaseRecognizer instance = null;

	public static IRecognizer getInstance()
	{
		if (instance == null)
		{
			if (BaseActivity.getVoiceProviderType().equals(BaseRecognizer.VoiceServiceType.Nuance.name()))
			{
				Log.d(TAG, "Instantiating NuanceRecognizer");
				instance =  new NuanceRecognizer();
			}
			else if (BaseActivity.getVoiceProviderType().equals(BaseRecognizer.VoiceServiceType.Baidu.name()))
			{
			    // A configuration value of 1 selects the SDK recognizer; any other value selects
			    // PASR.
			    if(NativeHelper.getConfigurationInteger(31, 13) == 1) {
			        Log.d(TAG, "Instantiating CHNVoiceSDKRecognizer");
			        instance = new CHNVoiceSDKRecognizer();
			    }
			    else {
			        Log.d(TAG, "Instantiating CHNVoicePASRRecognizer");
			        instance = new CHNVoicePASRRecognizer();
			    }
			}
			else
			{
				Log.d(TAG, "Instantiating NuanceRecognizer");
				instance =  new NuanceRecognizer();	
			}
		}
		return instance;
	}

}
