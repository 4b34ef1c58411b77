package ctrip.android.voice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import ctrip.android.bus.Bus;
import ctrip.android.bus.BusObject;
import ctrip.android.voice.recognizer.VoiceRecognizer;
import ctrip.android.voice.util.SpeechManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

/** Shared set-up of the tests: the host's part and the few inputs that a person gives. */
public class VoiceTestSupport {
    public static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO};

    /** A new host activity, the bus object registered, singletons of earlier tests dropped. */
    public static FragmentActivity host(boolean grantPermissions) throws Exception {
        ShadowChoreographer.setPaused(true);
        ShadowLog.clear();
        set(VoiceRecognizer.class, null, "instance", null);
        set(SpeechManager.class, null, "sInstance", null);
        if (grantPermissions) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        }
        Bus.register(new VoiceBusObject("voice"));
        return Robolectric.setupActivity(FragmentActivity.class);
    }

    /** Advances the clock frame by frame, so that each frame of a running animation is drawn. */
    public static void idle(long millis) {
        for (long left = millis; left > 0; left -= 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, left)));
        }
    }

    /** Presses the view, holds it for the given time and lets go; returns nothing until it is released. */
    public static void hold(View view, long millis, float releaseY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(millis);
        if (releaseY != 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_MOVE, 10, releaseY, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 10, releaseY, 0));
    }

    public static Object get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The messages logged under a tag, in order. */
    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Records what a bus listener hears, each event as "status" or "status:param,param". */
    public static class Recorder implements BusObject.AsyncCallResultListener {
        public final List<String> events = new ArrayList<>();

        @Override
        public void asyncCallResult(String status, Object... params) {
            StringBuilder event = new StringBuilder(String.valueOf(status));
            for (int i = 0; params != null && i < params.length; i++) {
                event.append(i == 0 ? ":" : ",").append(params[i]);
            }
            events.add(event.toString());
        }
    }
}
