// Stand-in for the cloud speech SDK's engine factory (the SDK and its cloud recognizer are not served).
package com.baidu.speech;

import android.content.Context;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Makes a plain engine with no recogniser behind it: "asr.start" opens a session and reports it
 * ready; "asr.stop" ends it, reporting the end of speech and a finish that carries no result;
 * "asr.cancel" drops it. Events go to the registered listeners on the caller's thread.
 */
public class EventManagerFactory {
    private static final String TAG = "EventManagerFactory";

    public static EventManager create(Context context, String name) {
        return new Engine(name);
    }

    private static class Engine implements EventManager {
        private final String name;
        private final Set<EventListener> listeners = new CopyOnWriteArraySet<EventListener>();
        private boolean started;

        Engine(String name) {
            this.name = name;
        }

        public void registerListener(EventListener listener) {
            listeners.add(listener);
        }

        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        public void send(String event, String params, byte[] data, int offset, int length) {
            Log.d(TAG, name + " engine got " + event);
            if ((name + ".start").equals(event)) {
                if (!setStarted(true)) {
                    emit(name + ".ready", "{}");
                }
            } else if ((name + ".stop").equals(event)) {
                if (setStarted(false)) {
                    emit(name + ".end", "{}");
                    // Unlike the real SDK, nothing is recorded or recognised here, so every stop
                    // of a started session ends in this error finish.
                    emit(name + ".finish", "{\"error\":1,\"desc\":\"No recognition result\"}");
                }
            } else if ((name + ".cancel").equals(event)) {
                setStarted(false);
            }
        }

        /** Sets the session state and returns the one it had before. */
        private synchronized boolean setStarted(boolean value) {
            boolean was = started;
            started = value;
            return was;
        }

        private void emit(String event, String params) {
            for (EventListener listener : listeners) {
                listener.onEvent(event, params, null, 0, 0);
            }
        }
    }
}
