/*
 * Drives VoiceShowHelper under Robolectric as a caller would. It shows the voice panel in a host
 * activity, loads the three GIFs from files under FileUtil.FOLDER or, when the cached file is
 * unusable, from a local HTTP server, and checks the action logs. The download case points
 * CtripHTTPClientV2 at that server through its host system property. It clears the property and
 * stops the server in finally, so other tests are not redirected.
 */
package ctrip.android.voice.util;

import static ctrip.android.voice.VoiceTestSupport.host;
import static ctrip.android.voice.VoiceTestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import ctrip.android.http.CtripHTTPClientV2;
import ctrip.android.voice.fragment.VoiceShowFragment;
import ctrip.android.voice.fragment.VoiceShowFragmentTest;
import ctrip.foundation.util.FileUtil;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The other-version helper util.VoiceShowHelper, called as a caller uses it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceShowHelperTest {

    @Test
    public void showsThePanel() throws Exception {
        FragmentActivity activity = host(true);
        VoiceShowFragment panel = VoiceShowHelper.showVoiceFragment(activity);
        // The panel from showVoiceFragment is expected under this fixed tag, not under a tag taken
        // from its class.
        assertSame(panel, activity.getSupportFragmentManager().findFragmentByTag("VoiceFAQListFragment"));
        VoiceShowFragment typed = VoiceShowHelper.showVoiceFragmentWithType(activity, 5, Collections.singletonMap("key", "value"));
        assertTrue(activity.getSupportFragmentManager().getFragments().contains(typed));
        // Entries of the map passed in are expected back as string arguments of the typed panel.
        assertEquals("value", typed.getArguments().getString("key"));
    }

    @Test
    public void loadsGifsFromTheCacheElseDownloadsAndSavesThem() throws Exception {
        host(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File welcome = new File(FileUtil.FOLDER + "voice/CTVoiceShowViewGifWelcome.gif");
        welcome.getParentFile().mkdirs();
        byte[] gif = VoiceShowFragmentTest.gif();
        List<Boolean> cached = new ArrayList<>();
        // A valid GIF is written for every name first, so each of the three loads below can be
        // answered from the files without any network.
        for (String name : new String[] {"Welcome", "Hold", "Sorry"}) {
            Files.write(new File(FileUtil.FOLDER + "voice/CTVoiceShowViewGif" + name + ".gif").toPath(), gif);
        }
        VoiceShowHelper.GifLoadListener record = (drawable, isCached) -> cached.add(isCached);
        VoiceShowHelper.loadWelcomeGif(record);
        VoiceShowHelper.loadHoldGif(record);
        VoiceShowHelper.loadSorryGif(record);
        // One flag per load, in call order, all true because every file was readable.
        assertEquals(Arrays.asList(true, true, true), cached);

        // 2000 zero bytes do not form a GIF, and the test expects the helper to treat the file as
        // unusable and download it again.
        Files.write(welcome.toPath(), new byte[2000]);
        // Held in an array so the handler lambda reads the code that is changed to 404 later in
        // the test.
        int[] status = {200};
        // Port 0 lets the system pick a free port, which is read back when the host property is
        // set.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status[0], gif.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(gif);
            }
        });
        server.start();
        System.setProperty(CtripHTTPClientV2.HOST_SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            CountDownLatch downloaded = new CountDownLatch(1);
            // Starts true so the check below only passes if the callback ran and reported a
            // download.
            boolean[] fromCache = {true};
            VoiceShowHelper.loadWelcomeGif((drawable, isCached) -> {
                assertNotNull(drawable);
                fromCache[0] = isCached;
                downloaded.countDown();
            });
            // The download callback arrives on another thread, hence the latch with a 5 second
            // limit.
            assertTrue(downloaded.await(5, TimeUnit.SECONDS));
            assertFalse(fromCache[0]);
            // The file may still be being written after the callback, so this polls at most 100
            // times 20 ms, about 2 seconds, until the file matches the served GIF.
            for (int i = 0; i < 100 && !Arrays.equals(gif, Files.readAllBytes(welcome.toPath())); i++) {
                Thread.sleep(20);
            }
            assertTrue(Arrays.equals(gif, Files.readAllBytes(welcome.toPath())));
            cached.clear();
            VoiceShowHelper.loadWelcomeGif(record);
            // The check runs right after the call, so a cached load must call back on the calling
            // thread.
            assertEquals(Collections.singletonList(true), cached);

            welcome.delete();
            status[0] = 404;
            CountDownLatch failed = new CountDownLatch(1);
            // With no file and a 404 answer, the listener must not be called at all within one
            // second.
            VoiceShowHelper.loadWelcomeGif((drawable, isCached) -> failed.countDown());
            assertFalse(failed.await(1, TimeUnit.SECONDS));
        } finally {
            System.clearProperty(CtripHTTPClientV2.HOST_SETTING);
            server.stop(0);
        }
    }

    @Test
    public void logsEventsAndDropsAnEmptyKey() throws Exception {
        host(true);
        VoiceShowHelper.logType("show");
        VoiceShowHelper.logVoiceText("北京");
        // An empty event key is expected to log nothing, which is why exactly two entries are
        // counted.
        VoiceShowHelper.logEvent("", Collections.<String, Object>singletonMap("type", "dropped"));
        List<String> logged = logs("CtripActionLogUtil");
        assertEquals(2, logged.size());
        assertTrue(logged.get(0).startsWith("c_voice_show_fragment") && logged.get(0).contains("type=show"));
        assertTrue(logged.get(1).contains("keyword=北京") && logged.get(1).contains("type=voiceText"));
    }
}
