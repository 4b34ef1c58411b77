/*
 * Drives the voice drawer through VoiceFragmentHelper on Robolectric host activities and checks
 * what each step puts on screen. host(true) gives an activity that goes straight to listening,
 * while host(false) leads to a permission request, as the tests' own assertions show. idle lets
 * time pass so the drawer's delayed steps run. Private fields and methods are reached by
 * reflection to read the volume bars or to inject a recognition result.
 * VoiceInquireFragment.businessType is static, so each test sets it again through the helper
 * rather than relying on whatever an earlier test left there.
 */
package ctrip.android.voice.fragment;

import static ctrip.android.voice.VoiceTestSupport.get;
import static ctrip.android.voice.VoiceTestSupport.host;
import static ctrip.android.voice.VoiceTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import ctrip.android.voice.R;
import ctrip.android.voice.VoiceTestSupport;
import ctrip.android.voice.util.VoiceFragmentHelper;
import ctrip.android.voice.util.VoiceView;
import ctrip.android.voice.util.VolumeLevel;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import microphone.Microphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The voice drawer, opened through VoiceFragmentHelper as the host opens it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSupernatantFragmentTest {

    /**
     * Needs the drawer's view to exist, so it works only after the helper has attached the
     * fragment; a missing id or a view that is not a TextView throws instead of giving an empty
     * string.
     */
    private static String text(VoiceSupernatantFragment drawer, int id) {
        return ((TextView) drawer.getView().findViewById(id)).getText().toString();
    }

    private static View view(VoiceSupernatantFragment drawer, int id) {
        return drawer.getView().findViewById(id);
    }

    /**
     * Sends a down event and an up event 50 ms apart at (5, 5) through dispatchTouchEvent, so
     * touch listeners on the view see a real press; performClick would bypass them.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * Reads the private voiceView, then its private volumeLevel, by reflection; the value read is
     * the stored level times seven, so level 6 reads 42 and level 5 reads 35, as the last test
     * shows.
     */
    private static int volumeLevel(VoiceSupernatantFragment drawer) throws Exception {
        VoiceView voiceView = (VoiceView) get(VoiceSupernatantFragment.class, drawer, "voiceView");
        return ((VolumeLevel) get(VoiceView.class, voiceView, "volumeLevel")).getLevel();
    }

    /**
     * Opening with type 121 adds the drawer under its tag, records the type in the static
     * businessType, asks for transient audio focus and starts the slide-in animation at once. Only
     * after a second does the beep play and the drawer reach status 1, with the listening text,
     * the circle animation and 42 on the volume bars (6 times 7).
     */
    @Test
    public void slidesInAndListens() throws Exception {
        FragmentActivity activity = host(true);
        Microphone.say("北京的酒店", 20);
        VoiceSupernatantFragment drawer = VoiceFragmentHelper.showVoiceFragment(activity, 121);
        assertEquals(drawer, activity.getSupportFragmentManager().findFragmentByTag(VoiceSupernatantFragment.TAG));
        assertEquals(121, VoiceInquireFragment.businessType);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertNotNull(view(drawer, R.id.voice_supernatant_drawer).getAnimation());
        idle(1000);
        SoundPool sounds = (SoundPool) get(VoiceInquireFragment.class, drawer, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.voice_beeps));
        assertEquals(1, drawer.mStatus);
        assertEquals(activity.getString(R.string.voice_listening), text(drawer, R.id.first_voice_supernatant_prompt_info));
        assertNotNull(view(drawer, R.id.microphone_circle1).getAnimation());
        assertEquals(6 * 7, volumeLevel(drawer));

        // The params variant stores the map as a bundle under key_skip_to_voice_gs_url in the
        // fragment's arguments and replaces businessType with 5.
        VoiceSupernatantFragment withParams = VoiceFragmentHelper.showVoiceFragmentWithParams(activity, 5, Collections.singletonMap("keyword", "hotel"));
        assertEquals("hotel", withParams.getArguments().getBundle("key_skip_to_voice_gs_url").getString("keyword"));
        assertEquals(5, VoiceInquireFragment.businessType);
    }

    /**
     * Without permissions, about 700 ms after opening the drawer asks for two of them; denying
     * both gives status 21 with both denial prompts and a toast, and granting both on a fresh
     * activity lets it reach status 1 within 200 ms.
     */
    @Test
    public void asksForPermissionsThenListensOrShowsTheDenial() throws Exception {
        FragmentActivity activity = host(false);
        VoiceSupernatantFragment drawer = VoiceFragmentHelper.showVoiceFragment(activity, 121);
        idle(700);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // FragmentActivity packs the requesting fragment's index into the upper 16 bits of the
        // request code, so only the low half is compared with 143.
        assertEquals(143, request.requestCode & 0xffff);
        // The results array needs one entry per requested permission, here two.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(21, drawer.mStatus);
        assertEquals("未获取到足够权限", text(drawer, R.id.first_voice_supernatant_prompt_info));
        assertEquals("请检查权限设置，开启录音和电话权限", text(drawer, R.id.second_voice_supernatant_prompt_info));
        assertEquals("请确定是否开启录音和电话权限!", ShadowToast.getTextOfLatestToast());

        FragmentActivity second = org.robolectric.Robolectric.setupActivity(FragmentActivity.class);
        drawer = VoiceFragmentHelper.showVoiceFragment(second, 121);
        idle(700);
        request = shadowOf(second).getLastRequestedPermission();
        second.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(200);
        assertEquals(1, drawer.mStatus);
    }

    /**
     * While listening, a tap moves to status 2 with the recognising text and the retell button.
     * Later taps restart and stop listening, retell cancels to 0, a long press gives status 8 with
     * the tip above the microphone, and without a network a listen ends in status 3.
     */
    @Test
    public void aTapStopsListeningAndTheHiddenStatusesEndIdle() throws Exception {
        FragmentActivity activity = host(true);
        Microphone.say("北京的酒店", 20);
        VoiceSupernatantFragment drawer = VoiceFragmentHelper.showVoiceFragment(activity, 121);
        idle(1000);
        View microphone = view(drawer, R.id.microphone);
        tap(microphone);
        assertEquals(2, drawer.mStatus);
        assertEquals(activity.getString(R.string.voice_tip_recognising), text(drawer, R.id.first_voice_supernatant_prompt_info));
        assertEquals(View.VISIBLE, view(drawer, R.id.supernatant_click_to_retell).getVisibility());
        idle(100);
        // SpeechManager reports the end and the text under hidden (empty) statuses, which the drawer maps to an error.
        assertEquals(0, drawer.mStatus);
        assertEquals("语音识别出错 , 请稍后再试", ShadowToast.getTextOfLatestToast());

        // From status 0 a tap starts listening again, which takes up to 200 ms to reach status 1.
        tap(microphone);
        idle(200);
        assertEquals(1, drawer.mStatus);
        // This tap stops the new listen, and retell then drops back to status 0 at once without
        // waiting for a result.
        tap(microphone);
        view(drawer, R.id.supernatant_click_to_retell).performClick();
        assertEquals(0, drawer.mStatus);
        microphone.performLongClick();
        assertEquals(8, drawer.mStatus);
        assertEquals(View.VISIBLE, view(drawer, R.id.bg_tips_above_microphone).getVisibility());
        assertEquals(activity.getString(R.string.bg_tips_above_microphone), text(drawer, R.id.bg_tips_above_microphone));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next listen, started and stopped by the two taps below, ends
        // in status 3 with the network prompts instead of the error status 0 seen above.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(microphone);
        idle(200);
        tap(microphone);
        idle(100);
        assertEquals(3, drawer.mStatus);
        assertEquals(activity.getString(R.string.network_ununited), text(drawer, R.id.first_voice_supernatant_prompt_info));
        assertEquals(activity.getString(R.string.check_network_setting), text(drawer, R.id.second_voice_supernatant_prompt_info));
        assertEquals("未连接到互联网 , 请检查网络配置", ShadowToast.getTextOfLatestToast());
    }

    /**
     * For type 121 the drawer shows one entry of prompt_info and four tips from voice_all. The
     * tips cycle through a 500 ms fade-in, a 3000 ms animation and then a fresh 500 ms animation
     * for the next round; type 5 leaves the tips empty and unanimated.
     */
    @Test
    public void idleShowsAPromptAndRotatesTipsForType121Only() throws Exception {
        FragmentActivity activity = host(false);
        VoiceSupernatantFragment drawer = VoiceFragmentHelper.showVoiceFragment(activity, 121);
        List<String> prompts = Arrays.asList(activity.getResources().getStringArray(R.array.prompt_info));
        assertTrue(prompts.contains(text(drawer, R.id.first_voice_supernatant_prompt_info)));
        List<String> tips = Arrays.asList(activity.getResources().getStringArray(R.array.voice_all));
        String[] shown = text(drawer, R.id.third_voice_supernatant_prompt_info).split("\n");
        assertEquals(4, shown.length);
        for (String tip : shown) {
            // Each shown tip has one extra character at each end around its voice_all text, so one
            // is cut from both sides before the lookup.
            assertTrue(tips.contains(tip.substring(1, tip.length() - 1)));
        }
        View third = view(drawer, R.id.third_voice_supernatant_prompt_info);
        Animation fadeIn = third.getAnimation();
        assertEquals(500, fadeIn.getDuration());
        idle(700);
        assertEquals(3000, third.getAnimation().getDuration());
        idle(3100);
        assertEquals(500, third.getAnimation().getDuration());
        // A new Animation object, not the first one restarted, starts the next round of tips.
        assertNotSame(fadeIn, third.getAnimation());

        drawer = VoiceFragmentHelper.showVoiceFragment(org.robolectric.Robolectric.setupActivity(FragmentActivity.class), 5);
        assertEquals("", text(drawer, R.id.third_voice_supernatant_prompt_info));
        assertNull(view(drawer, R.id.third_voice_supernatant_prompt_info).getAnimation());
    }

    /**
     * Clicking the close mark slides the drawer out and removes it from the fragment manager
     * within 400 ms.
     */
    @Test
    public void theCloseMarkSlidesTheDrawerOut() throws Exception {
        FragmentActivity activity = host(true);
        VoiceSupernatantFragment drawer = VoiceFragmentHelper.showVoiceFragment(activity, 121);
        idle(1000);
        view(drawer, R.id.voice_supernatant_xx).performClick();
        idle(400);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(VoiceSupernatantFragment.TAG));
    }

    /**
     * handleRecognizeResult is private and is called by reflection, so a result arrives without a
     * microphone. For type 121 it shows status 9 with the text and the success line, and about 400
     * ms later hands the text to the listener and removes the drawer.
     */
    @Test
    public void aResultOfType121GoesToTheListener() throws Exception {
        FragmentActivity activity = host(false);
        VoiceSupernatantFragment drawer = VoiceFragmentHelper.showVoiceFragment(activity, 121);
        final String[] heard = new String[1];
        drawer.setVoiceAnalyzeListener(result -> heard[0] = result);
        Method handle = VoiceSupernatantFragment.class.getDeclaredMethod("handleRecognizeResult", String.class);
        handle.setAccessible(true);
        handle.invoke(drawer, "去杭州的火车");
        assertEquals(9, drawer.mStatus);
        assertEquals("去杭州的火车", text(drawer, R.id.first_voice_supernatant_prompt_info));
        assertEquals(activity.getString(R.string.recognise_success), text(drawer, R.id.second_voice_supernatant_prompt_info));
        idle(400);
        assertEquals("去杭州的火车", heard[0]);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(VoiceSupernatantFragment.TAG));
    }

    /**
     * setStatus drives the screen directly. Status 5 shows the no-voice prompts, and 4 shows a
     * quoted voice_exception entry and moves on to 7 about 400 ms later; 22 and 3 both fall back
     * to 0, each with its own toast.
     */
    @Test
    public void eachStatusSetsItsScreen() throws Exception {
        FragmentActivity activity = host(false);
        VoiceSupernatantFragment drawer = VoiceFragmentHelper.showVoiceFragment(activity, 5);
        drawer.setStatus(5);
        assertEquals(activity.getString(R.string.no_voice), text(drawer, R.id.first_voice_supernatant_prompt_info));
        assertEquals(activity.getString(R.string.please_retell), text(drawer, R.id.second_voice_supernatant_prompt_info));
        drawer.setStatus(4);
        List<String> exceptions = Arrays.asList(activity.getResources().getStringArray(R.array.voice_exception));
        String quoted = text(drawer, R.id.first_voice_supernatant_prompt_info);
        // The quoted text carries one character on each side of the voice_exception entry, which
        // is cut off before the lookup.
        assertTrue(exceptions.contains(quoted.substring(1, quoted.length() - 1)));
        idle(400);
        assertEquals(7, drawer.mStatus);
        assertEquals(activity.getString(R.string.before_third_voice), text(drawer, R.id.second_voice_supernatant_prompt_info2));
        drawer.setStatus(22);
        assertEquals(0, drawer.mStatus);
        assertEquals("听写失败,请检查系统版本", ShadowToast.getTextOfLatestToast());
        drawer.setStatus(3);
        assertEquals(0, drawer.mStatus);
        assertEquals("语音识别出错 , 请稍后再试", ShadowToast.getTextOfLatestToast());

        // simulateVolumeChanges is private; in status 1 it sets the bars to seven times the given
        // level, so 5 gives 35 and 0 clears them.
        Method simulate = VoiceSupernatantFragment.class.getDeclaredMethod("simulateVolumeChanges", int.class);
        simulate.setAccessible(true);
        drawer.setStatus(1);
        simulate.invoke(drawer, 5);
        assertEquals(35, volumeLevel(drawer));
        simulate.invoke(drawer, 0);
        assertEquals(0, volumeLevel(drawer));

        // VolumeLevel keeps levels 0 to 10 and multiplies them by seven on read, so 10 reads 70,
        // while 11 and -1 fall outside the range and read 0.
        VolumeLevel level = new VolumeLevel();
        level.setLevel(10);
        assertEquals(70, level.getLevel());
        level.setLevel(11);
        assertEquals(0, level.getLevel());
        level.setLevel(-1);
        assertEquals(0, level.getLevel());
    }
}
