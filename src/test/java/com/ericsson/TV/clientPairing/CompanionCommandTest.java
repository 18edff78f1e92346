/*
 * Checks that the isAtHome companion command still answers the page when the ping to the box
 * throws an Error instead of returning. A Companion for "box-1" whose pingSTB throws is built
 * before the command runs, and it is removed again in the finally block. The page is a dynamic
 * IWebBrowser proxy that records each evaluateJavascript script. After the command runs, the main
 * looper is idled in a loop until a script arrives or 5 s pass.
 */
package com.ericsson.TV.clientPairing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ericsson.tv.cloud.client.android.IWebBrowser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompanionCommandTest {

    @Test
    public void isAtHomeAnswersWhenAPingFailsWithAnError() throws Exception {
        // These fields match the JSON data given to the command: the same key, tabletId and Id, at
        // the loopback address.
        Pairing.PairInfo info = new Pairing.PairInfo();
        info.tabletId = "6F1C2B3A-9D8E-4F70-8A1B-2C3D4E5F6071";
        info.companionKey = CompanionUtils.hexStringToBytes("0123456789ABCDEF");
        info.targetIPAddr = new InetSocketAddress(InetAddress.getLoopbackAddress(), HttpCompanion.COMPANION_PORT);
        info.encoding = 1;
        info.isInHome = true;
        info.targetId = "box-1";
        // As when the HTTP client's classes cannot be loaded.
        new Companion(Pairing.createPairing(info)) {
            @Override
            boolean pingSTB(String helloCmd) {
                throw new NoClassDefFoundError("org/apache/commons/logging/LogFactory");
            }
        };
        List<String> scripts = Collections.synchronizedList(new ArrayList<>());
        IWebBrowser page = (IWebBrowser) Proxy.newProxyInstance(IWebBrowser.class.getClassLoader(),
                new Class<?>[] {IWebBrowser.class}, (proxy, method, args) -> {
                    if (method.getName().equals("evaluateJavascript")) {
                        scripts.add((String) args[0]);
                    }
                    return null;
                });
        // The thrown Error may reach the default handler on a worker thread. The handler is
        // silenced so that the error does not end the run, and the old handler is put back
        // afterwards.
        Thread.UncaughtExceptionHandler crashReports = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        try {
            new CompanionCommand(page, "isAtHome", new JSONObject().put("commandId", "1"),
                    new JSONObject().put("data", "[{\"IPAddress\":\"127.0.0.1\",\"key\":\"0123456789ABCDEF\","
                            + "\"Id\":\"box-1\",\"tabletId\":\"" + info.tabletId + "\",\"IsInHome\":true}]")).run();
            // The answer comes asynchronously, so posted tasks are run and the loop polls every 10
            // ms until the deadline.
            for (long end = System.currentTimeMillis() + 5000; scripts.isEmpty() && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(crashReports);
            Companion.removeCompanion("box-1");
        }
        // The thrown Error still gives a successful answer, with isUserAtHome false.
        assertEquals("[window.Communicator.messageReceived({\"commandId\":\"1\",\"command\":\"companion\\/isAtHome\","
                + "\"success\":true,\"isUserAtHome\":false})]", scripts.toString());
    }
}
