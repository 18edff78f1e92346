// Stand-in for the native test library (libnativeTest), the test harness's command queue: a Robolectric shadow.
package ericsson.tv.cloud.client.android;

import android.util.Log;
import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queue hands out the commands of the command file that the setting nativetest.commands names,
 * in order, then internal_xml_end (the file's end) and done. The file is XML: each element under
 * the root is a command, named by the element, of the type its attribute type names (internal,
 * bridge, shell or async), with its other attributes as its values and its text as its command
 * string, e.g. {@code <delay type="internal" seconds="1"/>} or
 * {@code <getShellVersion type="bridge">bridge://shell/getShellVersion?commandId=1</getShellVersion>}.
 * A file that cannot be read gives no commands of its own. The values returned for each completed
 * command are the harness's results: logged (tag "NativeTest") and kept for the host.
 */
@Implements(NativeTest.class)
public class ShadowNativeTest {
    private static final String TAG = "NativeTest";
    private static final List<String> results = new ArrayList<>();
    private static ShadowNativeTest current;
    private static volatile int taken;

    private final List<Command> commands = new ArrayList<>();
    private final LinkedBlockingQueue<Long> queue = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    private static class Command {
        int type;
        String name;
        String text;
        final Map<String, String> values = new HashMap<>();
        final Map<String, String> returned = new LinkedHashMap<>();
    }

    @Implementation
    protected int InitTestCommands() {
        current = this;
        String file = System.getProperty("nativetest.commands");
        int error = CommandConstants.ERROR_OKAY.getNumber();
        if (file == null) {
            error = CommandConstants.ERROR_BAD_INIT.getNumber();
        } else {
            try (Reader in = new FileReader(file)) {
                read(in);
            } catch (IOException | XmlPullParserException | IllegalArgumentException e) {
                Log.e(TAG, "Cannot read the command file " + file + ": " + e);
                commands.clear();
                error = CommandConstants.ERROR_BAD_XML.getNumber();
            }
        }
        commands.add(internal(CommandConstants.INTERNAL_XML_END_COMMAND_STRING.getString()));
        commands.add(internal(CommandConstants.DONE_COMMAND_STRING.getString()));
        for (long handle = 1; handle <= commands.size(); handle++) {
            queue.add(handle);
        }
        return error;
    }

    private void read(Reader in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in);
        parser.nextTag();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            Command command = new Command();
            command.name = parser.getName();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                command.values.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            command.type = CommandConstants.valueOf("COMMAND_TYPE_"
                    + String.valueOf(command.values.remove("type")).toUpperCase(Locale.ROOT)).getNumber();
            command.text = parser.nextText().trim();
            commands.add(command);
        }
    }

    private static Command internal(String name) {
        Command command = new Command();
        command.type = CommandConstants.COMMAND_TYPE_INTERNAL.getNumber();
        command.name = name;
        return command;
    }

    private Command command(long handle) {
        return commands.get((int) handle - 1);
    }

    @Implementation
    protected long WaitForNextCommand() {
        try {
            long handle = queue.take();
            taken++;
            return handle;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("The command queue was closed", e);
        }
    }

    @Implementation
    protected int GetCommandType(long handle) {
        return command(handle).type;
    }

    @Implementation
    protected String GetCommandName(long handle) {
        return command(handle).name;
    }

    @Implementation
    protected String GetCommandString(long handle) {
        return command(handle).text;
    }

    @Implementation
    protected String GetValueForKey(long handle, String key) {
        return command(handle).values.get(key);
    }

    @Implementation
    protected void SetReturnValueForKey(long handle, String key, String value) {
        synchronized (commands) {
            command(handle).returned.put(key, value);
        }
    }

    @Implementation
    protected void CompletedCommand(long handle) {
        Command command = command(handle);
        String result;
        synchronized (commands) {
            result = handle + " " + command.name + ": " + command.returned;
        }
        Log.i(TAG, result);
        synchronized (results) {
            results.add(result);
        }
        if (command.type == CommandConstants.COMMAND_TYPE_INTERNAL.getNumber()
                && command.name.equals(CommandConstants.DONE_COMMAND_STRING.getString())) {
            closed = true;
        }
    }

    /** Whether a queue is open: its commands are not all done. */
    public static boolean running() {
        return current != null && !current.closed;
    }

    /** How many commands the queues have handed out. */
    public static int taken() {
        return taken;
    }

    /** The results of the commands completed since the last take. */
    public static List<String> takeResults() {
        synchronized (results) {
            List<String> taken = new ArrayList<>(results);
            results.clear();
            return taken;
        }
    }

    @Resetter
    public static void reset() {
        current = null;
        takeResults();
    }
}
