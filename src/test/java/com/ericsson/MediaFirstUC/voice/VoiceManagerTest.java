/*
 * Drives the voice layer through VoiceHost's text command line: each call sends one command and
 * returns what the host printed, with replies starting "< " followed by a return code or a result.
 * setUp restarts the host before each test, and every test first runs configure, because the
 * server, key, context and credentials must all be set before recognition calls. The tests cover
 * text queries, speech recording, failing connections, concept uploads and the Chinese
 * recognizers, and each asserts on the exact printed answer or on pieces of its JSON.
 */
package com.ericsson.MediaFirstUC.voice;

import static com.ericsson.MediaFirstUC.voice.VoiceHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's calls into the voice layer, against the voice server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoiceManagerTest {
    /**
     * Appended to a query so that the command reads text|language|user|device type|device id;
     * "recognizeText hello" + DEVICE sends "hello|eng-USA|user1|TV-1|device1", and "recognizeText
     * " + DEVICE leaves the text empty.
     */
    private static final String DEVICE = "|eng-USA|user1|TV-1|device1";

    @Before
    public void setUp() throws Exception {
        VoiceHost.start();
    }

    /**
     * Credentials are set last with the final field false, meaning the key is not encrypted; the
     * first test shows that true with this plain key makes the layer answer -97 instead.
     */
    private static void configure(String key) throws Exception {
        call("server app1 key1");
        call("setVoiceKey secret1");
        call("setVoiceContext living_room");
        call("setVoiceCredentials ws://{server}/|app1|" + key + "|false");
    }

    @Test
    public void textQueriesAreAnsweredWithTheirText() throws Exception {
        configure("key1");
        call("setVoiceCredentials ws://{server}/|app1|key1|true"); // not encrypted with the key
        assertEquals("< -97\n", call("recognizeText hello" + DEVICE)); // VOICE_CREDENTIALS_ERROR
        call("setVoiceCredentials ws://{server}/|app1|key1|false");
        // The answer echoes the query text and the context set by configure, which proves the
        // context reaches the server with each query.
        assertTrue(call("recognizeText hello" + DEVICE).contains("\"literal\":\"hello\",\"context_tag\":\"living_room\""));
        assertTrue(call("startVoiceRecording eng-USA|testText=play the news|TV-1|device1|false")
                .contains("\"literal\":\"play the news\""));
        assertEquals("< -88\n", call("recognizeText " + DEVICE)); // VOICE_CONFIG_ERROR: no text
    }

    @Test
    public void speechIsAnsweredOnceWithWhatTheServerGot() throws Exception {
        configure("key1");
        call("mic 300:0 1200:8000 1000:0");
        // The audio recorded after the answer came begins no second query.
        String[] results = (call("startVoiceRecording eng-USA|user1|TV-1|device1|false") + "\n" + call("wait 3000")).split("\n");
        assertEquals(3, results.length);
        assertEquals("< 2", results[0]);
        assertEquals("voiceSearchResults(status, 3, shell, recorder started)", results[1]);
        // The counts agree with 20 ms packets: 108 packets of 20 ms each give 2160 ms of audio.
        assertTrue(results[2], results[2].contains("\"audio_packets\":108,") && results[2].contains("\"audio_ms\":2160"));

        // The user ends the recording during speech: what was recorded is answered at once.
        call("mic 300:0 9000:8000");
        // Started with the & prefix so that the wait and stopVoiceRecording that follow can run
        // while the recording still goes on.
        call("&startVoiceRecording eng-USA|user1|TV-1|device1|false");
        call("wait 3000");
        assertTrue(call("stopVoiceRecording 3|false").contains("\"result_format\":\"audio_info\""));
    }

    @Test
    public void failedConnectionsAreReportedAndTheirQueriesDropped() throws Exception {
        configure("wrongkey");
        // The wrong key gets through configure but the server's refusal is returned as the query's
        // answer.
        assertTrue(call("recognizeText hello" + DEVICE).contains("401 Unauthorized"));
        call("setVoiceCredentials ws://{down}/|app1|key1|false");
        assertTrue(call("recognizeText hello" + DEVICE).contains("Connection refused"));
        call("setVoiceCredentials ws://{server}/|app1|key1|false");
        call("mic 300:0 1200:8000 1000:0");
        String results = call("startVoiceRecording eng-USA|user1|TV-1|device1|false");
        // After the two failed connections, the recording is answered with its own audio info and
        // neither of the earlier "hello" queries shows up in it.
        assertTrue(results, results.contains("audio_info") && !results.contains("hello"));
    }

    @Test
    public void conceptsAreUploadedChangedAndDeleted() throws Exception {
        configure("key1");
        call("recognizeText hello" + DEVICE); // the concept calls use the open connection
        String concept = "recognizeText {\"userId\":\"user1\",\"conceptId\":\"channels\",";
        // conceptData is a JSON string that itself holds a JSON array; with no conceptAction the
        // list is replaced, giving 2 items.
        assertTrue(call(concept + "\"conceptData\":\"[{\\\"literal\\\":\\\"news one\\\"},{\\\"literal\\\":\\\"sports\\\"}]\"}" + DEVICE)
                .contains("\"items\":2"));
        assertTrue(call(concept + "\"conceptAction\":\"add\",\"conceptData\":\"{\\\"literal\\\":\\\"movies\\\",\\\"value\\\":\\\"3\\\"}\"}" + DEVICE)
                .contains("\"items\":3"));
        assertTrue(call(concept + "\"conceptAction\":\"remove\",\"conceptData\":\"sports\"}" + DEVICE).contains("\"items\":2"));
        // Removing "sports" a second time finds nothing and comes back as a query_error, not as a
        // local return code.
        assertTrue(call(concept + "\"conceptAction\":\"remove\",\"conceptData\":\"sports\"}" + DEVICE).contains("query_error"));
        // An empty concept object is refused locally with -83 before anything is sent.
        assertEquals("< -83\n", call(concept + "\"conceptAction\":\"add\",\"conceptData\":\"{}\"}" + DEVICE)); // VOICE_PARAM_ERROR
        // Without a conceptId, delete_all_data removes every concept of the user; the count is 1
        // because only "channels" was uploaded.
        assertTrue(call("recognizeText {\"userId\":\"user1\",\"conceptData\":\"delete_all_data\"}" + DEVICE)
                .contains("\"concepts_deleted\":1"));
    }

    @Test
    public void chineseRecognizersGoAsFarAsTheirStandIns() throws Exception {
        String noResult = "voiceSearchResults({\"ui_literal\":\"No recognition result\"}, 1, baidu, null)";
        configureChinese();
        call("mic 300:0 1200:8000 1000:0");
        assertTrue(call("startVoiceRecording zho-CHN|user1|TV-1|device1|false").endsWith(noResult));

        // Restarting the host clears the earlier configuration, so configureChinese must run again
        // after the config command.
        VoiceHost.start();
        call("config 31 13 1"); // the speech SDK records
        configureChinese();
        call("startVoiceRecording zho-CHN|user1|TV-1|device1|false");
        // In this recorder mode the stop call itself answers null, and the recognizer's empty
        // result follows it.
        assertEquals("< null\n" + noResult, call("stopVoiceRecording 2|false"));
    }

    /**
     * The provider is chosen before configure runs, and the credentials are then switched to http
     * for this recognizer.
     */
    private static void configureChinese() throws Exception {
        call("provider Baidu");
        configure("key1");
        call("setVoiceCredentials http://{server}/|app1|key1|false");
    }
}
