/*
 * Declares the recognizer lifecycle: initRecognition with options, listener and context, then
 * voice or text recognition, with stop, end, readiness, active-task and cleanup calls.
 */
package com.ericsson.MediaFirstUC.voice;

import android.content.Context;

import java.io.IOException;

interface IRecognizer {

    public abstract void initRecognition(BaseRecognizer.Options initOpts, BaseRecognizer.Listener listener,
            Context appContext);

    public abstract void cleanup();

    public abstract void beginVoiceRecognition()
            throws IllegalArgumentException, IOException,
            UnsupportedOperationException;

    public abstract void beginTextRecognition(String query)
            throws IOException, UnsupportedOperationException;

    public abstract void endRecognition();

    public abstract void stopVoiceRecording();

    public abstract boolean isReady();

    public abstract String getActiveTask();

}
