/*
 * Checks that push notifications reach the web page. A notification given at launch is held until
 * the page reports it opened, then passed to the subscribed callback as a JSON event. A
 * notification tapped while the app runs goes out at once. The push config, auth id and profile
 * commands answer nothing.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EFbControllerTest {

    /**
     * Takes the argument of the first notifCb call in the printed output: 14 is the length of the
     * "  js: notifCb(" prefix, and the argument ends before the first ")\n" after it, so it must
     * hold no ")\n" itself.
     */
    private static JSONObject event(String out) throws Exception {
        String call = out.substring(out.indexOf("  js: notifCb(") + 14);
        return new JSONObject(call.substring(0, call.indexOf(")\n")));
    }

    @Test
    public void notificationsReachTheOpenedAndSubscribedPage() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("google.message_id", "0:1");
        extras.putString("title", "New episode");
        MainActivity activity = Start.launch(null, extras);
        // Subscribing only registers the callback: the reply is null, and the launch notification
        // is not sent yet because the page has not said it is open.
        assertEquals("> bridge://shell/onNotificationReceived?commandId=1&callback=notifCb\n< null\n",
                Start.bridge(activity, "bridge://shell/onNotificationReceived?commandId=1&callback=notifCb"));

        // This ready call with state=page_opened releases the held launch notification; foreground
        // is false because it came with the launching intent.
        JSONObject event = event(Start.bridge(activity, "bridge://app/ready?commandId=2&state=page_opened"));
        assertFalse(event.getBoolean("foreground"));
        assertEquals("0:1", event.getJSONObject("data").getString("google.message_id"));
        assertEquals("New episode", event.getJSONObject("data").getString("title"));

        // A notification tapped while the app runs comes at once; an intent without a message id is none.
        event = event(Host.event(activity, "intent #Intent;S.google.message_id=0:2;S.title=Live%20now;end"));
        assertEquals("Live now", event.getJSONObject("data").getString("title"));
        // This intent has no google.message_id extra, so the output is only the echoed event line
        // and nothing is evaluated in the page.
        assertEquals("> intent #Intent;S.title=Other;end\n", Host.event(activity, "intent #Intent;S.title=Other;end"));

        // The push config, the auth id subscription and the profiles get no reply.
        assertTrue(Start.bridge(activity, "bridge://shell/onFcmConfigReceived?commandId=3&FcmAppId=1%3A2%3Aandroid%3A3"
                + "&FcmSenderId=2&FcmApiKey=key").endsWith("< null\n"));
        assertTrue(Start.bridge(activity, "bridge://shell/onFcmClientAuthIdChanged?commandId=4&callback=authCb").endsWith("< null\n"));
        assertTrue(Start.bridge(activity, "bridge://shell/setActiveProfiles?commandId=5&profiles=%5B%22p1%22%5D").endsWith("< null\n"));
        // Profiles are given once as a JSON array and once as a bare value; both get a null reply.
        assertTrue(Start.bridge(activity, "bridge://shell/setActiveProfiles?commandId=6&profiles=p1").endsWith("< null\n"));
    }
}
