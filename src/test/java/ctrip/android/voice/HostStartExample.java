/*
 * Walks through what a host does to show the voice screens. It grants the microphone and
 * phone-state permissions, registers the bus object and runs its bundle set-up, then opens three
 * screens, each in a fresh activity: the press-and-hold panel through the bus, the drawer through
 * VoiceFragmentHelper, and the FAQ list through the fragment controller. For each screen, show
 * advances the main looper, prints the visible texts, fails if there are none, and writes a PNG of
 * the decor view under target/screenshots. The native graphics mode and the fixed 360x720 dp xhdpi
 * screen make each screenshot a rendered 720x1440-pixel image.
 */
package ctrip.android.voice;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ctrip.android.basebusiness.fragment.CtripFragmentExchangeController;
import ctrip.android.bus.Bus;
import ctrip.android.voice.fragment.VoiceFAQListFragment;
import ctrip.android.voice.util.VoiceFragmentHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The host's part, as a start: registers the bus object and opens the three screens, printing each
 * screen's texts and saving a screenshot of it under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class HostStartExample {

    @Test
    public void start() throws Exception {
        // Pausing the choreographer ties frame callbacks to the looper clock, so the 16 ms steps
        // in show run animations frame by frame.
        ShadowChoreographer.setPaused(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);

        FragmentActivity panelActivity = Robolectric.setupActivity(FragmentActivity.class);
        VoiceBusObject voiceBus = new VoiceBusObject("voice");
        Bus.register(voiceBus);
        voiceBus.onBundleCreate();
        Bus.callData(panelActivity, "voice/showVoiceFromInquire");
        show("panel", panelActivity, 1200);

        FragmentActivity drawerActivity = Robolectric.setupActivity(FragmentActivity.class);
        VoiceFragmentHelper.showVoiceFragment(drawerActivity, 121);
        show("drawer", drawerActivity, 1500);

        FragmentActivity faqActivity = Robolectric.setupActivity(FragmentActivity.class);
        CtripFragmentExchangeController.initFragment(faqActivity.getSupportFragmentManager(), new VoiceFAQListFragment(true), VoiceFAQListFragment.TAG);
        show("faq", faqActivity, 500);
    }

    private static void show(String name, FragmentActivity activity, long millis) throws Exception {
        // Advances in 16 ms frames, and a time that is not a multiple of 16 is rounded up: 500
        // runs 32 frames, 512 ms in total.
        for (long left = millis; left > 0; left -= 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("[" + name + "]" + texts);
        assertFalse(texts.toString().trim().isEmpty());
        // The decor view must already be laid out here, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // mkdirs creates target/screenshots on the first run; its result is ignored, because it
        // also returns false when the folder already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[" + name + "] screenshot: " + file.getPath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden or gone view is skipped together with its whole subtree, so only on-screen
        // texts are listed. Empty TextViews add nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
