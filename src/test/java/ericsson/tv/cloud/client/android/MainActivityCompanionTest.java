/*
 * Runs a pairing flow against a local set-top box started by Start.companionBox: pairing, a
 * refused remote key, the at-home check, an event subscription and an open command whose box
 * events reach the page's callback. The box is held in a field so that stopBox can stop it after
 * every test, even when an assertion fails.
 */
package ericsson.tv.cloud.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ericsson.TV.clientPairing.SetTopBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityCompanionTest {
    /**
     * Passed to Start.companionBox as "BOX,TABLET=key" and used in the pairing data and as the Id
     * of each command.
     */
    private static final String BOX = "42e13690-abb0-4d3a-9dd0-76a657c24129";
    private static final String TABLET = "6F1C2B3A-9D8E-4F70-8A1B-2C3D4E5F6071";
    /**
     * Stays null if Start.companionBox throws, which is why stopBox checks it.
     */
    private SetTopBox box;

    @After
    public void stopBox() {
        if (box != null) {
            box.stop();
        }
    }

    @Test
    public void pairsWithTheBoxDrivesItAndPassesOnItsEvents() throws Exception {
        box = Start.companionBox(BOX + "," + TABLET + "=0123456789ABCDEF");
        MainActivity activity = Start.launch(null);
        // The second box (another encoding) does not know this tablet: it stays out of the list.
        String data = URLEncoder.encode("[{\"IPAddress\":\"127.0.0.1\",\"key\":\"0123456789ABCDEF\",\"Id\":\"" + BOX
                + "\",\"name\":\"Living room\",\"tabletId\":\"" + TABLET + "\",\"IsInHome\":true},"
                + "{\"IPAddress\":\"127.0.0.1\",\"key\":\"0123456789ABCDEF\",\"Id\":\"bedroom\",\"enc\":98,"
                + "\"tabletId\":\"0A0B0C0D-1111-2222-3333-444455556666\",\"IsInHome\":true}]", "UTF-8");
        // The pairing data is URL-encoded into the query. The listed entry carries only Id and
        // name, not the address or key of the pairing data.
        assertTrue(call(activity, "bridge://companion/pair?commandId=1&data=" + data, "\"commandId\":\"1\"")
                .contains("\"success\":true,\"list\":[{\"Id\":\"" + BOX + "\",\"name\":\"Living room\"}]"));

        assertTrue(call(activity, "bridge://companion/remotekey?commandId=2&key=jump&Id=" + BOX, "\"commandId\":\"2\"")
                .contains("\"success\":false"));
        // The box's hello now carries its sequence 0000000A; a box at home answers once.
        String atHome = call(activity, "bridge://companion/isAtHome?commandId=3&data=" + data, "\"commandId\":\"3\"");
        Start.settle();
        atHome += Start.PageScripts.take();
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of replies: one reply makes two parts, giving 1. The extra settle and take above
        // catch any later second answer.
        assertEquals(atHome, 1, atHome.split("\"commandId\":\"3\"", -1).length - 1);
        assertTrue(atHome, atHome.contains("\"isUserAtHome\":true"));

        // Registers onBoxEvent for this box; later box events are evaluated as calls to it.
        call(activity, "bridge://companion/onEvent?commandId=4&callback=onBoxEvent&Id=" + BOX, "\"commandId\":\"4\"");
        // Waits for the box event rather than for reply 5, so the output holds both the open reply
        // and the event that followed.
        String open = call(activity, "bridge://companion/open?commandId=5&title=News&assetId=a-1&itemId=i-1&Id=" + BOX,
                "onBoxEvent");
        assertTrue(open, open.contains("\"commandId\":\"5\",\"command\":\"companion\\/open\",\"success\":true"));
        // The event JSON reaches the callback as a single-quoted string, so its quotes appear
        // escaped.
        assertTrue(open, open.contains("onBoxEvent('{\\\"seekbar\\\":{\\\"speed\\\":1,\\\"position\\\":0,"));
    }

    /** Passes url to the bridge and waits for a script holding until. */
    private static String call(MainActivity activity, String url, String until) throws Exception {
        // Runs the main looper and collects the scripts the page got until the text holds until or
        // 10 s of real time pass. On timeout it returns what it has, so the caller's assertion
        // fails showing that text.
        String out = Start.bridge(activity, url);
        for (long end = System.currentTimeMillis() + 10000; !out.contains(until) && System.currentTimeMillis() < end; ) {
            Start.settle();
            out += Start.PageScripts.take();
        }
        return out;
    }
}
