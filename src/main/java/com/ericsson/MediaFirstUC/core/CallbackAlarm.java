package com.ericsson.MediaFirstUC.core;

import android.util.Log;

import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/** Utility class for triggering an event/callback at a given time of the day.
 */
public class CallbackAlarm {
    private static final String TAG = "CallbackAlarm";

    protected Timer alarmTimer = null;

    /** Computes an alarm date
     */
    private static Date getAlarmTime(int hour, int minute, int minOffset, int maxOffset) {
        // Builds the next occurrence of hour:minute, then adds the offsets in seconds.
        Calendar alarmTime = Calendar.getInstance();

        alarmTime.set(Calendar.HOUR_OF_DAY, hour);
        alarmTime.set(Calendar.MINUTE, minute);
        alarmTime.set(Calendar.SECOND, 0);
        alarmTime.set(Calendar.MILLISECOND, 0);

        // Set the alarm to 'tomorrow' in case the alarm at this time of the day
        // has already passed for today.
        if (new Date().after(alarmTime.getTime())) {
            alarmTime.add(Calendar.DATE, 1);
        }

        // A non-positive minOffset adds nothing, but it still feeds the delta below.
        if (minOffset > 0 ) {
            alarmTime.add(Calendar.SECOND, minOffset);
        }

        // The random extra is in [0, delta). Example: 03:00 with offsets 60 and 300 fires between
        // 03:01:00 and 03:04:59.
        int delta = maxOffset - minOffset;
        if (delta > 0) {
            int randomDelta = (int) (new Random().nextInt(delta));
            alarmTime.add(Calendar.SECOND, randomDelta);
        }
        return alarmTime.getTime();
    }

    /** Removes any previously set alarm
     */
    public void clearAlarm() {
        if (alarmTimer != null) {
            alarmTimer.cancel();
            alarmTimer.purge();
            alarmTimer = null;
        }
    }

    /** Sets an alarm to trigger given the specified criteria
     */
    public void setAlarm(int hour, int minute, int minOffset, int maxOffset, String eventName) {
        // Logs the request; a null event name is shown as "(null)".
        Log.d(TAG, String.format("Setting a new alarm for event '%s' - %d : %d + [ %d : %d ]",
                (eventName != null ? eventName : "(null)"), hour, minute, minOffset, maxOffset));

        Date alarmTime = getAlarmTime(hour, minute, minOffset, maxOffset);

        // Clear any previously registered alarm.
        clearAlarm();

        // A null eventName leaves no alarm scheduled.
        if (alarmTime != null && eventName != null) {
            alarmTimer = new Timer();
            Log.d(TAG, String.format("Scheduling alarm for event '%s' at %s",
                    eventName, alarmTime.toString()));

            // The task runs once on the Timer's own thread, not the caller's.
            alarmTimer.schedule(new AlarmTimerTask(eventName), alarmTime);
        }
    }

    class AlarmTimerTask extends TimerTask {
        private static final String TAG = "AlarmTimerTask";

        protected String eventName = null;

        AlarmTimerTask(String eventName) {
            this.eventName = eventName;
        }

        @Override
        public void run() {
            Log.d(TAG, String.format("Alarm triggered for event '%s'", eventName));

            JsonObject eventData = new JsonObject();
            eventData.addProperty("eventName", eventName);

            // The event is broadcast with a JSON payload of the form {"eventName": ...}.
            NativeHelper.BroadcastEvent("STBEventAddress", "callbackAlarm", eventData.toString(), true);
        }
    }
}
