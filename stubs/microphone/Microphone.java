package microphone;

/**
 * Stand-in for the device microphone that both speech SDK stand-ins listen to: say() sets what the
 * user says next, as text, and how loud (0 to 100). A session that starts takes it; with nothing
 * said, the next session hears silence.
 */
public class Microphone {
    private static String text;
    private static int loudness;

    public static synchronized void say(String text, int loudness) {
        Microphone.text = text;
        Microphone.loudness = loudness;
    }

    /** What was said, or "" for silence; it is taken, so the next session hears silence. */
    public static synchronized String takeText() {
        String said = text == null ? "" : text;
        text = null;
        return said;
    }

    public static synchronized int loudness() {
        return loudness;
    }
}
