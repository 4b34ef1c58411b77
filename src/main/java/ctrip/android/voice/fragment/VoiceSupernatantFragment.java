/*
 * Shows a voice-input overlay that slides a drawer up, moves a microphone view into place, then
 * checks permissions and starts speech recognition through the shared SpeechManager. Recognizer
 * result codes and volume callbacks feed setStatus, a central state switch that rewrites the
 * prompt texts, the microphone's enabled state and the VoiceView effects, and records the current
 * state in mStatus. Touch handlers on the microphone read mStatus and isSpeaking to stop
 * listening, start again or show a long-press tip. When businessType is 121, the rotating example
 * prompts are used, and a successful result is passed to voiceAnalyzeListener after the drawer
 * slides out and the fragment removes itself.
 */
package ctrip.android.voice.fragment;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ctrip.android.basebusiness.fragment.CtripFragmentExchangeController;
import ctrip.android.voice.R;
import ctrip.android.voice.util.SpeechManager;
import ctrip.android.voice.util.VoiceView;
import ctrip.base.core.util.CommonUtil;
import ctrip.android.basebusiness.permission.PermissionListener;
import ctrip.android.basebusiness.permission.PermissionUtils;
import ctrip.android.basebusiness.permission.PermissionsDispatcher;
import ctrip.base.component.CtripBaseApplication;
import ctrip.business.ubt.CtripActionLogUtil;
import ctrip.foundation.util.NetworkStateUtil;
import ctrip.foundation.util.LogUtil;
import ctrip.foundation.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds on VoiceInquireFragment, which supplies mStatus, businessType, the STATUS_* values,
 * voiceAnalyzeListener and the sound and music helpers used below.
 */
public class VoiceSupernatantFragment extends VoiceInquireFragment {

    /**
     * Tag under which this fragment is removed and looked up through the fragment manager;
     * handleRecognizeResult and both slide-out paths rely on it matching the tag the fragment was
     * added with.
     */
    public static final String TAG = "VoiceSupernatantFragment";

    public static final String TAG_LOG = "VoiceLogTag";

    /**
     * Drawer panel that slides in on creation and slides out before removal; kept protected so the
     * fragment found by tag in handleRecognizeResult can animate it.
     */
    protected RelativeLayout drawerLayout;
    private ImageView microphoneImage;
    private ImageView microphoneCircle1;
    private ImageView microphoneCircle2;
    private TextView bgTipsAboveMicrophone;
    private TextView firstPromptInfo;
    private TextView secondPromptInfo;
    private TextView beforeThirdPromptInfo;
    private TextView thirdPromptInfo;
    private TextView secondPromptInfo2;
    private TextView retellText;
    private RelativeLayout microphoneLayout;
    private TextView startSpeakText;
    private ImageView closeImage;
    private ScrollView scrollView;
    /**
     * Runs the 150 ms delayed recognizer start and the scroll-to-bottom post; onStop clears all of
     * its pending callbacks and messages.
     */
    private Handler handler = new Handler();
    private Animation drawerInAnimation;
    private Animation micTranslateAnimation;
    protected Animation animPushUpOut;
    /**
     * True from the moment a recognition start is requested until listening is stopped or reset,
     * so the microphone handlers can tell a tap that should stop listening from one that should
     * start it.
     */
    private boolean isSpeaking = false;
    /**
     * Set to true by the close and retell handlers before they cancel the recognizer.
     */
    protected boolean isVoiceCancel = false;
    // view 动效
    private VoiceView voiceView;
    /**
     * The shared SpeechManager instance, refetched before each start and on each stop tap; every
     * use is null-checked because getInstance() may return nothing before one is created.
     */
    private SpeechManager voiceRecognizer = null;
    /**
     * Text shown in the result views; holds the recognized sentence on success and a random
     * voice_exception message on failure, and is read again when the delayed hand-back to
     * voiceAnalyzeListener runs.
     */
    private String recognizedText = null;

    /**
     * Factory that attaches the caller's bundle; onCreate reads the business type from
     * key_skip_to_voice_page in it.
     */
    public static VoiceSupernatantFragment getInstance(Bundle bundle) {
        VoiceSupernatantFragment fragment = new VoiceSupernatantFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments businessType keeps whatever the base class gave it; getInt returns 0
        // when the key is missing from a present bundle.
        if (getArguments() != null) {
            businessType = getArguments().getInt("key_skip_to_voice_page");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Sounds are set up before the views so the start sound is ready by the time the intro
        // animations finish and recognition begins.
        initSoundEffect();

        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.voice_supernatant_layout, null);

        initViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with playMusic in onDestroy, so other playback is paused for as long as the
        // overlay is visible.
        pauseMusic();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A recognizer start still pending from startRecognizeSpeak is dropped too.
        handler.removeCallbacksAndMessages(null);
        // Cancels a recognition in progress so no more callbacks reach setStatus after the
        // fragment leaves the screen.
        if (voiceRecognizer != null) {
            voiceRecognizer.cancelRecognizer();
        }
        // Resets the views and mStatus to the idle layout before the fragment dismisses itself.
        setStatus(STATUS_INITIALIZE);

        dismissSelf();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG_LOG, "onDestroy");
        if (voiceRecognizer != null) {
            voiceRecognizer.cancelRecognizer();
        }
        // Reverses the pauseMusic call made in onResume.
        playMusic();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.d(TAG_LOG, "VoiceInquire onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result so permissionListener gets its granted or denied callback for
        // request code 143.
        PermissionsDispatcher.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionListener);
    }

    private void initSoundEffect() {
        initSound();
    }

    private void initViews(View view) {

        // Returning true consumes every touch that reaches the root, so taps on empty parts of the
        // overlay do not pass through to the screen underneath.
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // 抽屉视图加载
        drawerLayout = (RelativeLayout) view
                .findViewById(R.id.voice_supernatant_drawer);
        scrollView = (ScrollView) view
                .findViewById(R.id.voice_supernatant_scroll);

        firstPromptInfo = (TextView) view
                .findViewById(R.id.first_voice_supernatant_prompt_info);
        secondPromptInfo = (TextView) view
                .findViewById(R.id.second_voice_supernatant_prompt_info);
        secondPromptInfo2 = (TextView) view
                .findViewById(R.id.second_voice_supernatant_prompt_info2);
        // The second-line alternate text starts hidden; only the failure path in
        // setStatusTypeMessage shows it.
        secondPromptInfo2.setVisibility(View.GONE);
        beforeThirdPromptInfo = (TextView) view
                .findViewById(R.id.before_third_voice_supernatant);
        thirdPromptInfo = (TextView) view
                .findViewById(R.id.third_voice_supernatant_prompt_info);

        retellText = (TextView) view
                .findViewById(R.id.supernatant_click_to_retell);

        microphoneLayout = (RelativeLayout) view
                .findViewById(R.id.voice_microphone_supernatant_layout);

        LinearLayout voiceViewSupernatantLayout = (LinearLayout) microphoneLayout
                .findViewById(R.id.voice_view_supernatant_layout);
        // The animated VoiceView is built in code with the application context and placed inside
        // the microphone layout; the microphone image and circles are still looked up from the
        // same layout.
        voiceView = new VoiceView(CtripBaseApplication.getInstance());
        voiceViewSupernatantLayout.addView(voiceView);

        microphoneImage = (ImageView) voiceViewSupernatantLayout
                .findViewById(R.id.microphone);
        microphoneCircle1 = (ImageView) voiceViewSupernatantLayout
                .findViewById(R.id.microphone_circle1);
        microphoneCircle2 = (ImageView) voiceViewSupernatantLayout
                .findViewById(R.id.microphone_circle2);
        // Gives the VoiceView the microphone image it draws around.
        if (voiceView != null)
            voiceView.setMicImageView(microphoneImage);

        bgTipsAboveMicrophone = (TextView) voiceViewSupernatantLayout
                .findViewById(R.id.bg_tips_above_microphone);
        startSpeakText = (TextView) voiceViewSupernatantLayout
                .findViewById(R.id.start_speak_text);

        closeImage = (ImageView) view
                .findViewById(R.id.voice_supernatant_xx);

        closeImage.setOnClickListener(closeClickListener);

        microphoneImage.setOnTouchListener(micTouchListener);

        microphoneImage.setOnLongClickListener(micLongClickListener);
        retellText.setOnClickListener(cancelClickListener);

        // Idle state is applied first so the prompts are filled, and the VoiceView is then hidden
        // until the drawer has finished sliding in.
        setStatus(STATUS_INITIALIZE);
        voiceView.setVisibility(View.INVISIBLE);

        drawerInAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.voice_anim_voice_push_up_in);
        // setFillAfter(true) keeps the drawer at its end position instead of jumping back once the
        // animation ends.
        drawerInAnimation.setFillAfter(true);

        micTranslateAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.voice_anim_voice_micphone_translate);
        micTranslateAnimation.setFillAfter(true);
        // The listener is attached after startAnimation but still takes effect, because the
        // animation only begins on the next drawing pass.
        drawerLayout.startAnimation(drawerInAnimation);

        drawerInAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Second stage of the intro: once the drawer is up, the VoiceView appears and
                // slides the microphone into place.
                voiceView.setVisibility(View.VISIBLE);
                startSpeakText.setVisibility(View.GONE);
                voiceView.startAnimation(micTranslateAnimation);

            }
        });

        micTranslateAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The microphone is disabled while it moves so a tap during the translation cannot
                // start recognition twice.
                microphoneImage.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                microphoneImage.setEnabled(true);
                LogUtil.d(TAG_LOG, "VoiceSupernatant startRSpeak");
                // First automatic start: the intro chain ends by running the permission check,
                // which either asks for permissions or starts recognition right away.
                requestPermissionsAndStart();
                // Marked as speaking even while a permission dialog is still open, so the next tap
                // in STATUS_START_SPEAK is read as a stop.
                isSpeaking = true;
            }

        });
    }

    private void stopRecognizer() {
        if (voiceRecognizer != null) {
            voiceRecognizer.cancelRecognizer();
        }
    }

    /**
     * Single entry point for starting recognition from the intro animation and from microphone
     * taps.
     */
    private void requestPermissionsAndStart() {
        checkAndRequestPermissions();
    }

    /**
     * Close button: cancels recognition, slides the drawer out, and only removes the fragment when
     * that animation ends, so the exit is visible.
     */
    private OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            //增加对于录音服务的结束监听。
            isVoiceCancel = true;
            stopRecognizer();
            animPushUpOut = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.voice_anim_voice_push_up_out);
            animPushUpOut.setFillAfter(true);

            drawerLayout.startAnimation(animPushUpOut);
            animPushUpOut.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    CtripFragmentExchangeController
                            .removeFragment(getFragmentManager(), TAG);
                }
            });
        }
    };

    /**
     * Handles taps on the microphone using isSpeaking and mStatus. A press while listening stops
     * it and switches to recognizing; a release in any idle, error or long-press state starts a
     * new recognition.
     */
    private OnTouchListener micTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Stop branch: only ACTION_DOWN acts here. By the time ACTION_UP arrives isSpeaking is
            // false and mStatus has changed, so the release falls into the default case below
            // instead of starting again.
            if (isSpeaking && mStatus == STATUS_START_SPEAK) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    voiceRecognizer = SpeechManager.getInstance();
                    if (voiceRecognizer != null) {
                        // stopListening ends audio capture while still waiting for the result, so
                        // the result callback can still deliver code 0 after this.
                        voiceRecognizer.stopListening();
                        setStatus(STATUS_RECOGINZING);
                        isSpeaking = false;
                    } else {
                        setStatus(STATUS_INITIALIZE);
                        isSpeaking = false;
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own click and
                // long-click handling still run.
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Hides the long-press tip on every release, including the release that ends a
                // long press.
                setViewGone();

                // Example: after a long press mStatus is STATUS_ON_LONGPRESS, so releasing logs
                // c_press and starts recognition; in STATUS_RECOGINZING or
                // STATUS_RECOGNISE_SUCCESS the release only clears isSpeaking.
                switch (mStatus) {
                    case STATUS_INITIALIZE:
                    case STATUS_NETWORK_UNAVIABLE:
                    case STATUS_RECOGNIZE_FAILURE:
                    case STATUS_NO_VOICE:
                    case STATUS_NO_VALUE:
                    case STATUS_VOICE_BTN_INITIALIZE:
                    case STATUS_ON_LONGPRESS: {
                        CtripActionLogUtil.logCode("c_press");
                        LogUtil.d(TAG_LOG, "VoiceInquire ontouched");
                        requestPermissionsAndStart();
                        isSpeaking = true;
                        break;
                    }

                    default:
                        isSpeaking = false;
                        break;
                }
            }

            return false;
        }
    };

    /**
     * A long press when not speaking switches to STATUS_ON_LONGPRESS to show the tip above the
     * microphone; returning false lets the touch listener still see the release that starts
     * recognition.
     */
    private OnLongClickListener micLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (!isSpeaking) {
                setStatus(STATUS_ON_LONGPRESS);
            }
            return false;
        }
    };

    /**
     * Handles the retell link shown while recognizing: logs c_cancel, drops the pending
     * recognition and returns to the idle layout so the microphone can be tapped again.
     */
    private OnClickListener cancelClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            CtripActionLogUtil.logCode("c_cancel");
            isVoiceCancel = true;
            stopRecognizer();
            if (voiceRecognizer != null) {
                voiceRecognizer.cancelRecognizer();
            }
            setStatus(STATUS_INITIALIZE);
        }
    };

    /**
     * Collects which of the phone-state and audio permissions are missing. If any are missing it
     * asks through PermissionsDispatcher with request code 143, otherwise it starts recognition at
     * once.
     */
    public void checkAndRequestPermissions() {
        List<String> deniedPermissions = new ArrayList<>();
        List<String> grantedPermissions = new ArrayList<>();
        addPermissionIfNeeded(Manifest.permission.READ_PHONE_STATE, deniedPermissions, grantedPermissions);
        addPermissionIfNeeded(Manifest.permission.RECORD_AUDIO, deniedPermissions, grantedPermissions);
        if (deniedPermissions.size() > 0) {
            // Only the missing permissions are requested; the answer comes back through
            // onRequestPermissionsResult to permissionListener, which checks for the same code
            // 143.
            PermissionsDispatcher.checkPermissionsByFragment(this, 143, permissionListener, deniedPermissions.toArray(new String[deniedPermissions.size()]));
        } else {
            startRecognizeSpeak();
        }
    }

    /**
     * Sorts one permission into the granted or denied list; only the denied list is used by the
     * caller.
     */
    private void addPermissionIfNeeded(String permission, List<String> deniedPermissions, List<String> grantedPermissions) {
        if (PermissionUtils.hasSelfPermissions(getActivity(), new String[]{permission})) {
            grantedPermissions.add(permission);
        } else {
            deniedPermissions.add(permission);
        }
    }

    /**
     * Receives the outcome of the code 143 request: a grant starts recognition, a denial shows the
     * no-permission layout, and other request codes are ignored.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionsGranted(int requestCode, int[] grantResults, String... permissions) {
            LogUtil.d(TAG_LOG, "VoiceInquire onPermissionsGranted");
            if (requestCode == 143)
                startRecognizeSpeak();
        }

        @Override
        public void onPermissionsDenied(int requestCode, int[] grantResults, String... permissions) {
            LogUtil.d(TAG_LOG, "VoiceInquire onPermissionsGranted");
            if (requestCode == 143)
                setStatus(STATUS_NONE_PERMISSION);
        }

        @Override
        public void onShowRequestPermissionRationale(int requestCode, boolean isNeverAsk, String... permissions) {
            LogUtil.d(TAG_LOG, "VoiceInquire onShowRequestPermissionRationale");
            // When a rationale is due, the same permissions are requested again right away with
            // the same request code, without showing any explanation first.
            PermissionsDispatcher.requestPermissionsByFragment(VoiceSupernatantFragment.this, requestCode, permissions);

        }

        @Override
        public void onPermissionsError(int requestCode, int[] grantResults, String tag, String... permissions) {
            LogUtil.d(TAG_LOG, "VoiceInquire onPermissionsError");
        }
    };

    /**
     * Creates the shared recognizer with the activity context, used when getInstance() without
     * arguments returns null.
     */
    private void createVoiceRecognizer() {
        voiceRecognizer = SpeechManager.getInstance(getActivity());
    }

    /**
     * Plays the start sound, makes sure a recognizer exists, then after 150 ms switches to
     * STATUS_START_SPEAK and starts recognition. The result callback turns recognizer codes into
     * states and the volume callback drives the VoiceView.
     */
    private void startRecognizeSpeak() {

        LogUtil.d(TAG_LOG, "VoiceInquire startRecognizeSpeak");
        playStartSound();
        voiceRecognizer = SpeechManager.getInstance();
        if (voiceRecognizer == null) {
            createVoiceRecognizer();
        }

        // The 150 ms delay runs through handler, so onStop's removeCallbacksAndMessages can drop a
        // start that has not run yet.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setStatus(STATUS_START_SPEAK);
                if (voiceRecognizer != null)
                    voiceRecognizer
                            .startRecognition(new SpeechManager.ResultCallback() {

                                @Override
                                public void onResult(String code,
                                                     String result) {
                                    LogUtil.d(TAG_LOG, "recognizer back: " + code + " " + result);
                                    // Callbacks that arrive after the fragment has left its
                                    // activity are dropped, since setStatus and the views need an
                                    // attached fragment.
                                    if (VoiceSupernatantFragment.this
                                            .getActivity() == null) {
                                        return;
                                    } else {

                                        // Code mapping: "0" is a final result, "1" means capture
                                        // ended and recognition is running, "-2" means no speech
                                        // was heard, and any other code goes to the network state,
                                        // which itself checks connectivity.
                                        if (code.equals("0")) {
                                            playSuccessSound();
                                            handleRecognizeResult(result);
                                        } else if (code.equals("1")) {
                                            setStatus(STATUS_RECOGINZING);
                                            // Clears isSpeaking so the next microphone release
                                            // does not send another stopListening.
                                            isSpeaking = false;
                                        } else if (code.equals("-2")) {
                                            setStatus(STATUS_NO_VOICE);
                                        } else {
                                            setStatus(STATUS_NETWORK_UNAVIABLE);
                                        }
                                    }
                                }

                                @Override
                                public void onVolume(int volume) {
                                    if (VoiceSupernatantFragment.this
                                            .getActivity() == null) {
                                        return;
                                    } else {
                                        simulateVolumeChanges(volume);
                                    }
                                }

                            });
            }
        }, 150);

    }

    /**
     * Turns one volume report into twelve alternating setVolume calls around it and ends on the
     * real value, so the VoiceView gets a flicker. Example: 5 gives 6,4 six times, then 5.
     */
    private void simulateVolumeChanges(int volume) {
        int volumeHigh;
        int volumeLow;
        // At 0 the low value would be -1, so it uses 2 instead; 0 gives 1,2 six times, then 0, and
        // no value below 0 is sent.
        if (volume == 0) {
            volumeHigh = volume + 1;
            volumeLow = volume + 2;
        } else {
            volumeHigh = volume + 1;
            volumeLow = volume - 1;
        }
        setVolume(volumeHigh);
        setVolume(volumeLow);
        setVolume(volumeHigh);
        setVolume(volumeLow);
        setVolume(volumeHigh);
        setVolume(volumeLow);
        setVolume(volumeHigh);
        setVolume(volumeLow);
        setVolume(volumeHigh);
        setVolume(volumeLow);
        setVolume(volumeHigh);
        setVolume(volumeLow);
        setVolume(volume);
    }

    /**
     * An empty or null result counts as a failure. A non-empty one is stored and shown; for
     * businessType 121 with a listener set, the drawer slides out and the text is delivered only
     * once that animation ends.
     */
    private void handleRecognizeResult(String result) {
        if (StringUtil.emptyOrNull(result)) {
            setStatus(STATUS_RECOGNIZE_FAILURE);
        } else {
            recognizedText = result;
            setStatus(STATUS_RECOGNISE_SUCCESS);
            if (businessType == 121) {
                if (voiceAnalyzeListener != null) {
                    // Looks up the fragment registered under TAG and animates its drawer; the cast
                    // assumes that fragment is a VoiceSupernatantFragment.
                    VoiceSupernatantFragment voiceSupernatantFragment = (VoiceSupernatantFragment) getFragmentManager().findFragmentByTag(VoiceSupernatantFragment.TAG);
                    voiceSupernatantFragment.animPushUpOut = AnimationUtils.loadAnimation(getActivity(), R.anim.voice_anim_voice_push_up_out);
                    voiceSupernatantFragment.animPushUpOut.setFillAfter(true);

                    voiceSupernatantFragment.drawerLayout.startAnimation(voiceSupernatantFragment.animPushUpOut);
                    voiceSupernatantFragment.animPushUpOut.setAnimationListener(new AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            //回传识别出的语句
                            voiceAnalyzeListener.onVoiceAnalyzed(recognizedText);
                            // The fragment is removed only after the listener has the text, so the
                            // caller receives the result before the overlay goes away.
                            CtripFragmentExchangeController
                                    .removeFragment(getFragmentManager(), TAG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Central state switch: records the status in mStatus and rewrites the prompt texts, their
     * gravity, visibility, the microphone's enabled state and the VoiceView and circle effects for
     * it.
     */
    protected void setStatus(int status) {
        LogUtil.d(TAG_LOG, "setStatus : " + status);
        // When the fragment has no activity the call does nothing at all, mStatus included,
        // because the resource lookups and toasts below need one.
        if (getActivity() == null) {
            return;
        }
        mStatus = status;
        switch (status) {

            // Idle layout: a random prompt_info line on top, then either the rotating example
            // prompts for businessType 121 or a blank third prompt; the circles stop and the
            // VoiceView resets.
            case STATUS_INITIALIZE: {
                firstPromptInfo.clearAnimation();
                isSpeaking = false;
                firstPromptInfo.setGravity(Gravity.LEFT);
                firstPromptInfo.setPadding(0, 0, 0, 0);
                firstPromptInfo.setText(getSingleTextStringRandomly());

                secondPromptInfo.setVisibility(View.GONE);
                secondPromptInfo2.setVisibility(View.GONE);
                beforeThirdPromptInfo.setVisibility(View.VISIBLE);
                beforeThirdPromptInfo.setText(R.string.before_third_voice);
                thirdPromptInfo.setVisibility(View.VISIBLE);

                if (businessType == 121) {
                    setSlowInAndSlowOutEffect(true);
                } else {
                    setSlowInAndSlowOutEffect(false);
                    thirdPromptInfo.setText(getDefaultTipText());
                }
                retellText.setVisibility(View.GONE);

                microphoneLayout.setVisibility(View.VISIBLE);
                bgTipsAboveMicrophone.setVisibility(View.GONE);
                microphoneImage.setEnabled(true);
                stopSpeakCircleAnimation();
                voiceView.reset();
                break;
            }

            // Listening layout: same prompt structure as idle but with the listening text; the
            // VoiceView enters its listening effect and the circles start pulsing.
            case STATUS_START_SPEAK: {
                firstPromptInfo.clearAnimation();
                firstPromptInfo.setPadding(0, 0, 0, 0);
                firstPromptInfo.setGravity(Gravity.LEFT);
                firstPromptInfo.setText(R.string.voice_listening);

                secondPromptInfo.setVisibility(View.GONE);
                secondPromptInfo2.setVisibility(View.GONE);
                beforeThirdPromptInfo.setVisibility(View.VISIBLE);
                beforeThirdPromptInfo.setText(R.string.before_third_voice);
                thirdPromptInfo.setVisibility(View.VISIBLE);

                if (businessType == 121) {
                    setSlowInAndSlowOutEffect(true);
                } else {
                    thirdPromptInfo.setText(getDefaultTipText());
                }
                retellText.setVisibility(View.GONE);

                microphoneImage.setEnabled(true);
                microphoneLayout.setVisibility(View.VISIBLE);
                bgTipsAboveMicrophone.setVisibility(View.GONE);
                voiceView.startListening();
                startSpeakCircleAnimation();
                break;
            }

            // No-speech layout: centred retry prompts, lower prompts hidden, circles stopped and
            // the microphone left enabled so a release restarts recognition.
            case STATUS_NO_VOICE: {
                firstPromptInfo.setPadding(0, 0, 0, 0);
                firstPromptInfo.setGravity(Gravity.CENTER_HORIZONTAL);
                firstPromptInfo.setText(R.string.no_voice);

                secondPromptInfo.setPadding(0, 0, 0, 0);
                secondPromptInfo.setGravity(Gravity.CENTER_HORIZONTAL);
                secondPromptInfo.setText(R.string.please_retell);
                secondPromptInfo.setVisibility(View.VISIBLE);
                secondPromptInfo2.setVisibility(View.GONE);
                beforeThirdPromptInfo.setVisibility(View.GONE);
                thirdPromptInfo.setVisibility(View.GONE);
                microphoneImage.setEnabled(true);
                stopSpeakCircleAnimation();
                retellText.setVisibility(View.GONE);
                setSlowInAndSlowOutEffect(false);

                microphoneLayout.setVisibility(View.VISIBLE);
                bgTipsAboveMicrophone.setVisibility(View.GONE);

                voiceView.reset();
                break;
            }

            // Recognizing layout: the microphone is disabled and the retell link is shown, so
            // cancelling with the retell link is the only way back to idle until a result arrives.
            case STATUS_RECOGINZING: {
                firstPromptInfo.setPadding(0, 0, 0, 0);
                firstPromptInfo.setGravity(Gravity.LEFT);
                firstPromptInfo.setText(R.string.voice_tip_recognising);
                secondPromptInfo.setVisibility(View.GONE);
                secondPromptInfo2.setVisibility(View.GONE);
                beforeThirdPromptInfo.setVisibility(View.GONE);

                thirdPromptInfo.setVisibility(View.GONE);
                retellText.setVisibility(View.VISIBLE);
                microphoneImage.setEnabled(false);
                microphoneLayout.setVisibility(View.VISIBLE);
                bgTipsAboveMicrophone.setVisibility(View.GONE);
                setSlowInAndSlowOutEffect(false);

                stopSpeakCircleAnimation();
                voiceView.startRecognizing();
                break;
            }

            // A failure code with the network reachable is treated as a generic recognition error:
            // it switches to idle and shows a toast. Only a missing connection shows the network
            // prompts.
            case STATUS_NETWORK_UNAVIABLE: {
                if (NetworkStateUtil.checkNetworkState()) {
                    // This nested call sets mStatus to STATUS_INITIALIZE, which overwrites the
                    // value just stored, so the microphone's release handler later treats the
                    // screen as idle.
                    setStatus(STATUS_INITIALIZE);
                    CommonUtil.showToast("语音识别出错 , 请稍后再试");
                } else {
                    firstPromptInfo.setPadding(0, 0, 0, 0);
                    firstPromptInfo.setGravity(Gravity.CENTER_HORIZONTAL);
                    firstPromptInfo.setText(R.string.network_ununited);

                    secondPromptInfo.setPadding(0, 0, 0, 0);
                    secondPromptInfo.setGravity(Gravity.CENTER_HORIZONTAL);
                    secondPromptInfo.setText(R.string.check_network_setting);
                    secondPromptInfo.setVisibility(View.VISIBLE);
                    beforeThirdPromptInfo.setVisibility(View.GONE);
                    thirdPromptInfo.setVisibility(View.GONE);
                    stopSpeakCircleAnimation();
                    setSlowInAndSlowOutEffect(false);
                    CommonUtil.showToast("未连接到互联网 , 请检查网络配置");
                }
                retellText.setVisibility(View.GONE);
                microphoneImage.setEnabled(true);
                microphoneLayout.setVisibility(View.VISIBLE);
                bgTipsAboveMicrophone.setVisibility(View.GONE);

                voiceView.reset();
                break;
            }

            // Only shows the tip above the microphone; the other views keep their current layout.
            case STATUS_ON_LONGPRESS: {
                bgTipsAboveMicrophone.setVisibility(View.VISIBLE);
                bgTipsAboveMicrophone.setText(R.string.bg_tips_above_microphone);
                startSpeakText.setVisibility(View.GONE);
                break;
            }

            // Set at the end of the failure message animation, so the microphone release handler
            // treats that screen as ready to start again.
            case STATUS_VOICE_BTN_INITIALIZE: {
                voiceView.reset();
                break;
            }

            // Short results sit on the right and longer ones on the left. Example: an 8-character
            // result stays RIGHT, while a 20-character one, being over 14, switches to LEFT.
            case STATUS_RECOGNISE_SUCCESS: {
                firstPromptInfo.setGravity(Gravity.RIGHT);
                if (recognizedText.length() > 14) {
                    firstPromptInfo.setGravity(Gravity.LEFT);
                }
                firstPromptInfo.setText(recognizedText);
                secondPromptInfo.setPadding(0, 0, 0, 0);
                secondPromptInfo.setGravity(Gravity.LEFT);
                secondPromptInfo.setText(R.string.recognise_success);
                secondPromptInfo.setVisibility(View.VISIBLE);

                microphoneImage.setEnabled(false);
                break;
            }

            case STATUS_RECOGNIZE_FAILURE: {
                // Replaces the stored text with a random voice_exception message so
                // setStatusTypeMessage shows it quoted in place of a result.
                recognizedText = getStringRandomlyFromArrays(R.array.voice_exception);
                // Content is the before_third_voice string, tips is null and isVoiceNot is true,
                // which selects the branch that shows content on the alternate second line and
                // finally sets STATUS_VOICE_BTN_INITIALIZE.
                setStatusTypeMessage(getResources().getString(R.string.before_third_voice), null, true);
                retellText.setVisibility(View.GONE);
                microphoneImage.setEnabled(true);
                microphoneLayout.setVisibility(View.VISIBLE);
                bgTipsAboveMicrophone.setVisibility(View.GONE);

                voiceView.reset();
                break;
            }

            // Shown when the permission request for code 143 is denied; the microphone stays
            // enabled so a later release asks again.
            case STATUS_NONE_PERMISSION: {
                firstPromptInfo.setPadding(0, 0, 0, 0);
                firstPromptInfo.setGravity(Gravity.CENTER_HORIZONTAL);
                firstPromptInfo.setText("未获取到足够权限");

                secondPromptInfo.setPadding(0, 0, 0, 0);
                secondPromptInfo.setGravity(Gravity.CENTER_HORIZONTAL);
                secondPromptInfo.setText("请检查权限设置，开启录音和电话权限");
                secondPromptInfo.setVisibility(View.VISIBLE);
                beforeThirdPromptInfo.setVisibility(View.GONE);
                thirdPromptInfo.setVisibility(View.GONE);
                stopSpeakCircleAnimation();
                setSlowInAndSlowOutEffect(false);
                CommonUtil.showToast("请确定是否开启录音和电话权限!");
                retellText.setVisibility(View.GONE);
                microphoneImage.setEnabled(true);
                microphoneLayout.setVisibility(View.VISIBLE);
                bgTipsAboveMicrophone.setVisibility(View.GONE);
                voiceView.reset();
                break;
            }

            // Goes through the idle layout first, then shows a toast and reapplies the microphone
            // views, leaving mStatus as STATUS_INITIALIZE.
            case STATUS_START_LISTENING_FAILED: {
                setStatus(STATUS_INITIALIZE);
                CommonUtil.showToast("听写失败,请检查系统版本");

                retellText.setVisibility(View.GONE);
                microphoneImage.setEnabled(true);
                microphoneLayout.setVisibility(View.VISIBLE);
                bgTipsAboveMicrophone.setVisibility(View.GONE);
                voiceView.reset();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Returns one random prompt_info entry, loading the array once and caching it. The index is
     * floor(random × length), so with 5 entries and 0.73 it picks index 3; an empty array gives
     * "".
     */
    protected String getSingleTextStringRandomly() {
        String randomlySelectedPromptInfo = "";

        if (promptInfoArray == null) {
            promptInfoArray = getResources().getStringArray(
                    R.array.prompt_info);
        }

        if (null != promptInfoArray && promptInfoArray.length > 0) {
            int position = (int) (Math.random() * promptInfoArray.length);
            randomlySelectedPromptInfo = promptInfoArray[position];
        }
        return randomlySelectedPromptInfo;
    }

    private String[] promptInfoArray = null;

    /**
     * Picks a random entry the same way but reloads the array on each call and has no length
     * check, so the array must have at least one entry.
     */
    protected String getStringRandomlyFromArrays(int arrayId) {
        String[] texts = getResources().getStringArray(arrayId);
        int position = (int) (Math.random() * texts.length);
        return texts[position];
    }

    /**
     * Always empty, so outside businessType 121 the third prompt is blanked.
     */
    private String getDefaultTipText() {
        return "";
    }

    protected void setViewGone() {
        bgTipsAboveMicrophone.setVisibility(View.GONE);
    }

    protected void setVolume(int volume) {
        voiceView.setVolume(volume);
    }

    /**
     * Runs a one-shot scale on the first circle and an opening scale on the second. When the
     * second ends, it loops a 1 to 3.5 times scale around its centre every 1500 ms, but only if
     * the network is up and mStatus is still STATUS_START_SPEAK.
     */
    protected void startSpeakCircleAnimation() {
        Animation circle1InitAnimation = AnimationUtils.loadAnimation(
                getActivity(), R.anim.voice_anim_voice_micphonecircle_scale);
        circle1InitAnimation.setFillAfter(false);

        microphoneCircle1.startAnimation(circle1InitAnimation);

        final Animation circle2RepeatAnimation = new ScaleAnimation(1, 3.5f, 1,
                3.5f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        circle2RepeatAnimation.setDuration(1500);
        circle2RepeatAnimation.setRepeatCount(Animation.INFINITE);
        circle2RepeatAnimation.setRepeatMode(Animation.RESTART);

        Animation circle2InitAnimation = AnimationUtils.loadAnimation(
                getActivity(), R.anim.voice_anim_voice_micphonecircle_scale1);
        circle2InitAnimation.setFillAfter(false);
        // The check at the end of the opening animation keeps the looping pulse from starting
        // after listening stopped during those first moments.
        circle2InitAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Any exception from the network check or from starting the animation is
                // swallowed, so the pulse simply does not start.
                try {
                    if (NetworkStateUtil
                            .checkNetworkState()
                            && mStatus == STATUS_START_SPEAK) {
                        microphoneCircle2.startAnimation(circle2RepeatAnimation);
                    }
                } catch (Exception e) {
                }
            }

        });
        microphoneCircle2.startAnimation(circle2InitAnimation);
    }

    /**
     * Clearing both circles also ends the infinite pulse started above.
     */
    protected void stopSpeakCircleAnimation() {

        microphoneCircle1.clearAnimation();
        microphoneCircle2.clearAnimation();
    }

    /**
     * Shows recognizedText in quotes with a scale animation; the retell link is disabled while it
     * runs. When it ends, it picks a layout from content, tips and isVoiceNot, then scrolls the
     * scroll view to the bottom.
     */
    protected void setStatusTypeMessage(final String content,
                                        final String tips,
                                        final boolean isVoiceNot) {
        String quotedContent = "\"" + recognizedText + "\"";
        // The length includes the two quotes, so a 13-character text gives 15 and switches to
        // LEFT; shorter text keeps the gravity it already had.
        if (quotedContent.length() > 14) {
            firstPromptInfo.setGravity(Gravity.LEFT);
        }
        firstPromptInfo.setText(quotedContent);
        Animation animScaleRecognizedText = AnimationUtils.loadAnimation(
                getActivity(), R.anim.voice_anim_voice_text_small_scale);
        animScaleRecognizedText.setFillEnabled(true);
        animScaleRecognizedText.setFillAfter(true);
        animScaleRecognizedText
                .setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                        retellText.setEnabled(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        retellText.setEnabled(true);
                        // An empty content or tips selects the single-message layout; only when
                        // both are present are they shown on two lines, with tips in quotes.
                        if (StringUtil.emptyOrNull(content)
                                || StringUtil.emptyOrNull(tips)) {
                            if (isVoiceNot) {
                                secondPromptInfo.setVisibility(View.GONE);
                                secondPromptInfo2.setVisibility(View.VISIBLE);
                                secondPromptInfo2.setText(content);
                                beforeThirdPromptInfo
                                        .setText(R.string.before_third_voice);
                                beforeThirdPromptInfo.setVisibility(View.VISIBLE);
                                microphoneImage.setEnabled(true);
                                retellText.setVisibility(View.GONE);
                                thirdPromptInfo.setVisibility(View.VISIBLE);
                                if (businessType == 121) {
                                    setSlowInAndSlowOutEffect(true);
                                } else {
                                    thirdPromptInfo.setText(getDefaultTipText());
                                }
                                setStatus(STATUS_VOICE_BTN_INITIALIZE);
                            } else {
                                secondPromptInfo.setVisibility(View.GONE);
                                secondPromptInfo2.setVisibility(View.VISIBLE);
                                secondPromptInfo2.setText(content);
                                thirdPromptInfo.setVisibility(View.GONE);
                                microphoneImage.setEnabled(true);
                                retellText.setVisibility(View.GONE);
                                setStatus(STATUS_VOICE_BTN_INITIALIZE);
                            }
                        } else {
                            secondPromptInfo
                                    .setVisibility(View.VISIBLE);
                            secondPromptInfo.setText(content);
                            secondPromptInfo2.setVisibility(View.VISIBLE);
                            secondPromptInfo2.setText("\"" + tips + "\"");
                        }

                        // The scroll is posted so it runs after the text and visibility changes
                        // above have been laid out, letting the view reach the new bottom.
                        handler.post(new Runnable() {
                            public void run() {
                                scrollView
                                        .fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                });

        firstPromptInfo.startAnimation(animScaleRecognizedText);
    }

    /**
     * Shared flag checked by every step of the prompt rotation; turning it off stops the loop at
     * the end of the animation that is running.
     */
    private boolean isSlowEffectEnabled = true;

    /**
     * With set true it starts a loop on the third prompt: fade in over 500 ms, hold for 3000 ms,
     * fade out over 500 ms, then new text and fade in again. With set false it clears the current
     * animation.
     */
    public void setSlowInAndSlowOutEffect(boolean set) {
        final AlphaAnimation alphaOut = new AlphaAnimation(1, 0);
        final AlphaAnimation alphaIn = new AlphaAnimation(0, 1);
        final AlphaAnimation alphaNoTransition = new AlphaAnimation(1, 1);
        // The flag is updated before anything else, so an end callback from a chain already
        // running sees the new value and does not start its next step.
        isSlowEffectEnabled = set;
        if (set) {

            thirdPromptInfo.setText(getMoreTextStringsRandomly());
            alphaOut.setDuration(500);
            alphaOut.setFillAfter(true);
            alphaIn.setDuration(500);
            alphaIn.setFillAfter(true);
            alphaNoTransition.setDuration(3000);
            alphaNoTransition.setFillAfter(true);

            alphaOut.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // New text is set only while the prompt is fully faded out, so the change is
                    // not visible mid-fade.
                    if (isSlowEffectEnabled) {
                        thirdPromptInfo
                                .setText(getMoreTextStringsRandomly());
                        thirdPromptInfo.startAnimation(alphaIn);
                    }
                }
            });

            alphaNoTransition.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (isSlowEffectEnabled) {
                        thirdPromptInfo.startAnimation(alphaOut);
                    }
                }
            });

            alphaIn.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (isSlowEffectEnabled) {
                        thirdPromptInfo.startAnimation(alphaNoTransition);
                    }
                }
            });
            // Each call builds new animation objects, so starting here replaces whatever animation
            // the prompt had.
            thirdPromptInfo.startAnimation(alphaIn);
        } else {
            thirdPromptInfo.clearAnimation();
            isSlowEffectEnabled = false;
        }
    }

    /**
     * Builds four different voice_all examples, each quoted and on its own line. Each pick is
     * removed from a copy of the list; with 10 entries, picks come from 10, then 9, 8 and 7, so
     * the array needs at least four entries.
     */
    protected String getMoreTextStringsRandomly() {
        String textString = "";
        // Returns "" when the fragment is not added, since getResources would have no activity to
        // use.
        if (!isAdded())
            return textString;
        final String[] jumpPageVoiceAll = getResources().getStringArray(
                R.array.voice_all);
        // A modifiable copy is needed because the list returned by Arrays.asList does not support
        // remove.
        final List<String> jumpPageVoiceAllList = new ArrayList<String>(
                Arrays.asList(jumpPageVoiceAll));
        int randomOne = (int) (Math.random() * (jumpPageVoiceAllList.size()));
        textString = "\"" + jumpPageVoiceAllList.get(randomOne) + "\"";
        jumpPageVoiceAllList.remove(randomOne);

        randomOne = (int) (Math.random() * (jumpPageVoiceAllList.size()));
        textString += "\n\"" + jumpPageVoiceAllList.get(randomOne) + "\"";
        jumpPageVoiceAllList.remove(randomOne);

        randomOne = (int) (Math.random() * (jumpPageVoiceAllList.size()));
        textString += "\n\"" + jumpPageVoiceAllList.get(randomOne) + "\"";
        jumpPageVoiceAllList.remove(randomOne);

        randomOne = (int) (Math.random() * (jumpPageVoiceAllList.size()));
        textString += "\n\"" + jumpPageVoiceAllList.get(randomOne) + "\"";
        jumpPageVoiceAllList.remove(randomOne);

        return textString;
    }

}
