/*
 * Tests the press-and-hold voice panel, opened through the bus routes a host uses. The helpers
 * find the panel by its tag, read texts and string resources, and list the hint items its adapter
 * holds. The tests drive the fake microphone with Microphone.say, press and release the record
 * button with touch events or hold, and advance the main looper with idle. They then check the
 * panel's status number, its status and hint texts, the listener's events and the action log
 * lines. Network loss is simulated by clearing the active network, and the welcome GIF is served
 * by a local HTTP server.
 */
package ctrip.android.voice.fragment;

import static ctrip.android.voice.VoiceTestSupport.get;
import static ctrip.android.voice.VoiceTestSupport.hold;
import static ctrip.android.voice.VoiceTestSupport.host;
import static ctrip.android.voice.VoiceTestSupport.idle;
import static ctrip.android.voice.VoiceTestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import ctrip.android.bus.Bus;
import ctrip.android.http.CtripHTTPClientV2;
import ctrip.android.voice.R;
import ctrip.android.voice.VoiceTestSupport;
import ctrip.android.voice.view.VoiceVolumeRingView;
import ctrip.foundation.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import microphone.Microphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** The press-and-hold panel, opened through the bus as the host opens it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceShowFragmentTest {

    /**
     * The panel is looked up under the tag string "VoiceFAQListFragment"; the lookup returns null
     * once the panel has been removed.
     */
    private static VoiceShowFragment panel(FragmentActivity activity) {
        return (VoiceShowFragment) activity.getSupportFragmentManager().findFragmentByTag("VoiceFAQListFragment");
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static String string(FragmentActivity activity, int id) {
        return activity.getString(id);
    }

    /**
     * Copies the adapter's items in position order, so they can be compared with slices of
     * voice_hint_items.
     */
    private static List<Object> hints(VoiceShowFragment panel) {
        ListAdapter adapter = ((android.widget.ListView) panel.getView().findViewById(R.id.voice_content_list)).getAdapter();
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(adapter.getItem(i));
        }
        return shown;
    }

    @Test
    public void showsTheReadyPanelWithRotatingHints() throws Exception {
        FragmentActivity activity = host(true);
        VoiceShowFragment panel = (VoiceShowFragment) Bus.callData(activity, "voice/showVoiceFromInquire");
        assertSame(panel, panel(activity));
        assertEquals(string(activity, R.string.searchfly_voice_status_welcome), text(panel, R.id.voice_status));
        assertEquals(View.VISIBLE, panel.getView().findViewById(R.id.voice_gif_welcome).getVisibility());
        String[] all = activity.getResources().getStringArray(R.array.voice_hint_items);
        // Four hints are shown at once. After 5 seconds the window has moved on by four and
        // wrapped around the six items, so positions 0 to 3 become items 4, 5, 0 and 1.
        assertEquals(Arrays.<Object>asList(all[0], all[1], all[2], all[3]), hints(panel));
        idle(5000);
        assertEquals(Arrays.<Object>asList(all[4], all[5], all[0], all[1]), hints(panel));

        // A map argument becomes the panel's arguments bundle, and an unknown route returns null.
        Object withMap = Bus.callData(activity, "voice/showVoiceFromInquire", Collections.singletonMap("key", "value"));
        assertEquals("value", ((VoiceShowFragment) withMap).getArguments().getString("key"));
        assertNull(Bus.callData(activity, "voice/unknown"));
    }

    @Test
    public void recognizesWhatIsSaidWhileTheButtonIsHeld() throws Exception {
        FragmentActivity activity = host(true);
        VoiceTestSupport.Recorder listener = new VoiceTestSupport.Recorder();
        Bus.asyncCallData(activity, "voice/showVoiceFromInquireAndListener", listener);
        VoiceShowFragment panel = panel(activity);
        View button = panel.getView().findViewById(R.id.voice_record_container);
        VoiceVolumeRingView ring = panel.getView().findViewById(R.id.voice_circle_ring);

        Microphone.say("上海到北京的机票", 50);
        long down = android.os.SystemClock.uptimeMillis();
        // The button is pressed and not yet released. After 600 ms the panel is in status 1 with
        // the recording text, and the ring's volume field is above 1000 for a spoken volume of 50.
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(600);
        assertEquals(1, panel.getStatus());
        assertEquals(string(activity, R.string.searchfly_voice_status_recording), text(panel, R.id.voice_status));
        assertTrue((Integer) get(VoiceVolumeRingView.class, ring, "volume") > 1000);
        idle(600);
        // Releasing after 1200 ms in total logs status 2 under the panel's tag. The result then
        // appears on the panel and reaches the listener as a single event with a null status.
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 1200, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        idle(50);
        assertTrue(logs(VoiceShowFragment.TAG).contains("set voice status: 2"));
        assertEquals("上海到北京的机票", text(panel, R.id.voice_result));
        assertEquals(Collections.singletonList("null:上海到北京的机票"), listener.events);
        // 500 ms after delivering the result the panel has removed itself, and each step of the
        // session has been action-logged, including the keyword.
        idle(500);
        assertNull(panel(activity));
        String logged = logs("CtripActionLogUtil").toString();
        for (String type : new String[] {"type=show", "type=startListening", "type=stopListening", "type=cancelRecognizer", "type=destroy", "keyword=上海到北京的机票"}) {
            assertTrue(type, logged.contains(type));
        }

        VoiceTestSupport.Recorder second = new VoiceTestSupport.Recorder();
        // This form passes a number and a map after the listener; the panel still opens and
        // delivers its result to the new listener.
        Bus.asyncCallData(activity, "voice/showVoiceFromInquireAndListener", second, 5, Collections.singletonMap("k", "v"));
        Microphone.say("明晚北京的酒店", 50);
        hold(panel(activity).getView().findViewById(R.id.voice_record_container), 1200, 10);
        idle(50);
        assertEquals(Collections.singletonList("null:明晚北京的酒店"), second.events);
    }

    @Test
    public void theVolumeRingTicksEvery50MillisecondsUntilStopped() throws Exception {
        FragmentActivity activity = host(true);
        // The second startAnimation after 120 ms leaves the running ticks alone: 520 ms in total
        // gives 10 steps of 50 ms, and after stopAnimation the count stays at 10.
        VoiceVolumeRingView ring = new VoiceVolumeRingView(activity);
        activity.setContentView(ring);
        ring.startAnimation();
        idle(120);
        ring.startAnimation();
        idle(400);
        assertEquals(10, get(VoiceVolumeRingView.class, ring, "elapsedSteps"));
        ring.stopAnimation();
        idle(200);
        assertEquals(10, get(VoiceVolumeRingView.class, ring, "elapsedSteps"));
    }

    @Test
    public void showsEachErrorWithItsTexts() throws Exception {
        FragmentActivity activity = host(true);
        VoiceShowFragment panel = (VoiceShowFragment) Bus.callData(activity, "voice/showVoiceFromInquire");
        View button = panel.getView().findViewById(R.id.voice_record_container);

        Microphone.say("附近的美食", 50);
        // A shorter hold of 800 ms ends in status 8 with its own status and hint strings.
        hold(button, 800, 10);
        idle(100);
        assertEquals(8, panel.getStatus());
        assertEquals(string(activity, R.string.searchfly_voice_status_less_5_result), text(panel, R.id.voice_status));
        assertEquals(string(activity, R.string.searchfly_voice_hint_less_5_result), text(panel, R.id.voice_hint));

        Microphone.say("附近的美食", 50);
        // Moving to y -200, above the button, before releasing cancels the session: the status
        // returns to 0 and no result is shown.
        hold(button, 1200, -200);
        idle(100);
        assertEquals(0, panel.getStatus());
        assertEquals("", text(panel, R.id.voice_result));

        // Holding without a new Microphone.say leads to status 5 and the no-result strings.
        hold(button, 1200, 10);
        idle(100);
        assertEquals(5, panel.getStatus());
        assertEquals(string(activity, R.string.searchfly_voice_status_no_result), text(panel, R.id.voice_status));
        assertEquals(string(activity, R.string.searchfly_voice_hint_no_result), text(panel, R.id.voice_hint));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the panel is in status 3 as soon as the hold ends, without any
        // idle, and shows the network error texts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        hold(button, 1200, 10);
        assertEquals(3, panel.getStatus());
        assertEquals(string(activity, R.string.searchfly_voice_status_error_network), text(panel, R.id.voice_status));
        assertEquals(string(activity, R.string.searchfly_voice_hint_network), text(panel, R.id.voice_hint));
    }

    @Test
    public void aDeniedMicrophoneHoldsThePanel() throws Exception {
        FragmentActivity activity = host(false);
        VoiceShowFragment panel = (VoiceShowFragment) Bus.callData(activity, "voice/showVoiceFromInquire");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the low 16 bits are compared, because the request comes from a fragment, whose
        // index the support library adds above those bits.
        assertEquals(143, request.requestCode & 0xffff);
        assertEquals(Arrays.asList(VoiceTestSupport.PERMISSIONS), Arrays.asList(request.requestedPermissions));
        // Denying both permissions puts the panel in status 7 with the no-microphone text, and a
        // later hold leaves it in status 7.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(7, panel.getStatus());
        assertEquals(string(activity, R.string.searchfly_voice_status_no_permission_mic), text(panel, R.id.voice_status));
        hold(panel.getView().findViewById(R.id.voice_record_container), 1200, 10);
        assertEquals(7, panel.getStatus());
    }

    @Test
    public void answersQuestionsAboutThePanelAndCloses() throws Exception {
        FragmentActivity activity = host(true);
        VoiceShowFragment panel = (VoiceShowFragment) Bus.callData(activity, "voice/showVoiceFromInquire");
        idle(50);
        // Each query route answers about the fragment passed to it.
        // instanceof_voiceinquirefragment is true only for the panel, and is_status_recoginzing is
        // true only once mStatus is 2. isExistVoiceFaqFrg is false for null and for other
        // fragments and true for the panel. 400 ms after these calls, the panel is no longer
        // present.
        assertEquals(true, Bus.callData(activity, "voice/instanceof_voiceinquirefragment", panel));
        assertEquals(false, Bus.callData(activity, "voice/instanceof_voiceinquirefragment", new Fragment()));
        assertEquals(false, Bus.callData(activity, "voice/is_status_recoginzing", panel));
        panel.mStatus = 2;
        assertEquals(true, Bus.callData(activity, "voice/is_status_recoginzing", panel));
        assertEquals(true, Bus.callData(activity, "voice/voiceRecognizerHasLib"));
        assertEquals(false, Bus.callData(activity, "voice/isExistVoiceFaqFrg", (Object) null));
        assertEquals(false, Bus.callData(activity, "voice/isExistVoiceFaqFrg", new Fragment()));
        assertEquals(true, Bus.callData(activity, "voice/isExistVoiceFaqFrg", panel));
        idle(400);
        assertNull(panel(activity));

        panel = (VoiceShowFragment) Bus.callData(activity, "voice/showVoiceFromInquire");
        idle(50);
        // The close view also removes the panel, once its exit time has passed.
        panel.getView().findViewById(R.id.voice_close).performClick();
        idle(400);
        assertNull(panel(activity));
    }

    @Test
    public void showsTheWelcomeGifFromTheCacheElseDownloadsIt() throws Exception {
        FragmentActivity activity = host(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cached file is deleted first so that the panel has to download it. The server
        // answers every path with the same bytes, and the HTTP client's host setting points to it.
        File cached = new File(FileUtil.FOLDER + "voice/CTVoiceShowViewGifWelcome.gif");
        cached.getParentFile().mkdirs();
        cached.delete();
        byte[] gif = gif();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, gif.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(gif);
            }
        });
        server.start();
        System.setProperty(CtripHTTPClientV2.HOST_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            VoiceShowFragment panel = (VoiceShowFragment) Bus.callData(activity, "voice/showVoiceFromInquire");
            ImageView welcome = panel.getView().findViewById(R.id.voice_gif_welcome);
            // The download completes off the main thread, so the loop alternates real sleeps with
            // looper frames, for at most 200 rounds of about 20 ms each.
            for (int i = 0; i < 200 && !shownFromFile(welcome); i++) {
                Thread.sleep(20);
                idle(16);
            }
            assertTrue(shownFromFile(welcome));
            // The downloaded bytes are written unchanged to the cache path.
            assertTrue(Arrays.equals(gif, Files.readAllBytes(cached.toPath())));
        } finally {
            System.clearProperty(CtripHTTPClientV2.HOST_SETTING);
            server.stop(0);
        }
        // The server has been stopped by now, so the image shown on the second opening is read
        // from the cached file.
        VoiceShowFragment again = (VoiceShowFragment) Bus.callData(activity, "voice/showVoiceFromInquire");
        idle(50);
        assertTrue(shownFromFile((ImageView) again.getView().findViewById(R.id.voice_gif_welcome)));
    }

    private static boolean shownFromFile(ImageView image) {
        // An image counts as loaded from file when a drawable is set and it was not created from
        // the error placeholder resource.
        return image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.searchfly_voice_loadimg_err;
    }

    /** A GIF of noise, so that it is larger than the 1000 bytes under which the cache ignores a file. */
    public static byte[] gif() throws Exception {
        // Random noise with a fixed seed gives the same GIF on every run and compresses poorly,
        // which keeps it above 1000 bytes; the assert below checks this.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(7);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                image.setRGB(x, y, random.nextInt(0xffffff));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        assertTrue(out.size() > 1000);
        return out.toByteArray();
    }
}
