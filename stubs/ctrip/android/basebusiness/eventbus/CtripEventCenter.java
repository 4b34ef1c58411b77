/*
 * Delivers on the sender's thread to a copy of the receiver list taken under the lock, so a
 * receiver may unregister while it is being called.
 */
package ctrip.android.basebusiness.eventbus;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's event center: delivers each message to the receivers registered for
 * its name.
 */
public class CtripEventCenter {
    public interface Receiver {
        void onMessage(String name, JSONObject message);
    }

    private static final CtripEventCenter instance = new CtripEventCenter();
    private final Map<String, List<Receiver>> receivers = new HashMap<>();

    public static CtripEventCenter getInstance() {
        return instance;
    }

    public synchronized void register(String name, Receiver receiver) {
        if (!receivers.containsKey(name)) {
            receivers.put(name, new ArrayList<Receiver>());
        }
        receivers.get(name).add(receiver);
    }

    public synchronized void unregister(String name, Receiver receiver) {
        if (receivers.containsKey(name)) {
            receivers.get(name).remove(receiver);
        }
    }

    public void sendMessage(String name, JSONObject message) {
        List<Receiver> targets;
        synchronized (this) {
            targets = receivers.containsKey(name) ? new ArrayList<>(receivers.get(name)) : new ArrayList<Receiver>();
        }
        for (Receiver receiver : targets) {
            receiver.onMessage(name, message);
        }
    }
}
