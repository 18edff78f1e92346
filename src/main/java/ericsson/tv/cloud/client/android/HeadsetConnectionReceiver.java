package ericsson.tv.cloud.client.android;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Pauses playback when the audio output goes away: a wired headset is unplugged or a Bluetooth
 * headset disconnects. MainActivity registers it for exactly these two actions.
 */
public class HeadsetConnectionReceiver extends BroadcastReceiver {
    private static final String TAG = "HeadsetConnectionReceiver";

    private final StreamPlayerController player;

    public HeadsetConnectionReceiver(StreamPlayerController player) {
        this.player = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky headset state delivered on registration is no change of output.
        if (isInitialStickyBroadcast()) {
            return;
        }
        String action = intent.getAction();
        boolean outputLost = false;
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // An unplugged wired headset reports state 0. A missing extra reads as -1 and is not
            // counted as a loss.
            outputLost = intent.getIntExtra("state", -1) == 0;
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // Only a disconnect counts. Connecting states and a missing extra (-1) leave the
            // output in place.
            outputLost = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
                    == BluetoothProfile.STATE_DISCONNECTED;
        }
        Log.d(TAG, "onReceive: " + action + ", output lost: " + outputLost);

        // A disconnect while paused changes nothing, so the paused mark is set only when playback
        // was really stopped here.
        if (outputLost && player.isPlaying()) {
            player.pauseVideo();
            // Keep playback from resuming on the speaker by itself.
            player.setVideoWasPaused();
        }
    }
}
