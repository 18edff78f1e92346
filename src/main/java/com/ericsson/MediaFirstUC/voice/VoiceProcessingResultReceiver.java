package com.ericsson.MediaFirstUC.voice;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * ResultReceiver that passes the voice processor's results to the Receiver set on it, on the
 * handler's thread.
 */
public class VoiceProcessingResultReceiver extends ResultReceiver
{
    public interface Receiver
    {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver receiver;

    public VoiceProcessingResultReceiver(Handler handler)
    {
        super(handler);
    }

    public void setReceiver(Receiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        // Results that arrive before a receiver is set, or after it is set to null, are dropped.
        if (receiver != null)
        {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }
}
