/*
 * Drives a full-screen voice search panel. A hold-to-talk button starts the shared
 * VoiceRecognizer, recognizer events come back through a callback registered in initViews, and
 * setStatus maps each state code to texts, a GIF and animations. mStatus is the state that the
 * touch handler, the recognizer callback and showVolume all read, and setStatus refuses new states
 * while it is 3 or 7. A non-empty result is shown, passed to the VoiceAnalyzeListener and followed
 * by a disappear animation that ends in dismissal. While idle, handler refreshes the hint list
 * every 5 seconds, and GIF URLs arrive asynchronously through messageHandler.
 */
package ctrip.android.voice.fragment;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ctrip.android.basebusiness.permission.PermissionListener;
import ctrip.android.basebusiness.permission.PermissionUtils;
import ctrip.android.basebusiness.permission.PermissionsDispatcher;
import ctrip.android.basebusiness.ui.svg.SVGImageView;
import ctrip.android.bus.BusObject;
import ctrip.android.voice.R;
import ctrip.android.voice.VoiceBusObject;
import ctrip.android.voice.hint.VoiceHintAdapter;
import ctrip.android.voice.recognizer.VoiceRecognizer;
import ctrip.android.voice.helper.VoiceShowHelper;
import ctrip.android.voice.view.VoiceVolumeRingView;
import ctrip.base.component.CtripServiceFragment;
import ctrip.business.imageloader.CtripImageLoader;
import ctrip.business.imageloader.DisplayImageOptions;
import ctrip.business.util.DeviceInfoUtil;
import ctrip.foundation.util.LogUtil;
import ctrip.foundation.util.NetworkStateUtil;
import ctrip.foundation.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class VoiceShowFragment extends CtripServiceFragment {

    public static final String TAG = "VoiceShowFragment";

    private View rootView = null;

    private View closeButton = null;
    private SVGImageView recordButton = null;
    private TextView resultText = null;
    private TextView statusText = null;
    private TextView hintText = null;
    private TextView touchHintText = null;
    private VoiceVolumeRingView volumeRingView = null;
    private ImageView welcomeGif = null;
    private ImageView holdOnGif = null;
    private ImageView sorryGif = null;
    private ListView contentList = null;
    private View cancelContainer = null;
    /**
     * Receives the final non-empty text. It is set by the host through setVoiceAnalyzeListener and
     * may be null, in which case results are only displayed.
     */
    private VoiceAnalyzeListener analyzeListener = null;
    /**
     * Cached in onCreate, which runs before onCreateView, so initViews, initRecordButton and
     * setStatus all see the final value.
     */
    private boolean hasVoiceLib = false;
    /**
     * Current state code, with meanings given by the cases in setStatus. It is written by
     * setStatus, by the touch handler (directly to 1) and forced to 9 when the library is missing.
     */
    protected int mStatus = 0;
    /**
     * Created lazily on the first analyze state and reused afterwards. A null value tells
     * stopRotateAnimation that no rotation ever ran.
     */
    private Animation rotateAnimation = null;
    /**
     * Main-thread handler that owns the 5-second hint refresh loop. setStatus starts the loop only
     * in state 0 and clears every pending post for other states.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each refresh, so the loop runs every 5000 ms until setStatus or
     * onDestroy removes it. If refreshList throws, the repost is skipped and the loop stops.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                LogUtil.d(TAG, "update running");
                refreshList();
                handler.postDelayed(this, 5000);
            } catch (Exception e) {
                LogUtil.e(TAG, e);
            }
        }
    };

    public int businessType;

    /**
     * 更新图片
     */
    private void loadGifImage(ImageView gifView, String url, int errorImage) {
        // With a non-empty URL, the image loader shows errorImage while loading, on failure and
        // for an empty URI, caching on disk and in memory. A null or empty URL sets errorImage
        // directly.
        if (url != null && url.length() > 0) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(errorImage)
                    .showImageOnLoading(errorImage)
                    .showImageOnFail(errorImage)
                    .cacheOnDisk(true)
                    .cacheInMemory(true)
                    .build();
            CtripImageLoader.getInstance().displayImage(url, gifView, options);
        } else {
            gifView.setImageResource(errorImage);
        }
    }

    /**
     * Applies GIF URLs on the main looper. msg.what 0, 1 and 2 select the welcome, hold-on and
     * sorry views, and other values are ignored. Messages are dropped when the fragment has no
     * activity or the payload is not a String.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.d(TAG, " get msg: " + msg);
            try {
                if (getActivity() != null && msg != null && msg.obj != null && msg.obj instanceof String) {
                    int type = msg.what;
                    String url = (String) msg.obj;
                    if (type == 0) {
                        loadGifImage(welcomeGif, url, R.drawable.searchfly_voice_loadimg_err);
                    } else if (type == 1) {
                        loadGifImage(holdOnGif, url, R.drawable.searchfly_voice_loadimg_err);
                    } else if (type == 2) {
                        loadGifImage(sorryGif, url, R.drawable.searchfly_voice_loadimg_err);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, e);
            }
        }
    };

    /**
     * Creates the fragment with the given arguments.
     */
    public static VoiceShowFragment getInstance(Bundle params) {
        VoiceShowFragment voiceShowFragment = new VoiceShowFragment();
        voiceShowFragment.setArguments(params);
        return voiceShowFragment;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the library exists, permissions are checked at once, so a denial can move the panel
        // to state 7 before the user presses the button.
        hasVoiceLib = VoiceBusObject.hasVoiceLib();
        if (hasVoiceLib) {
            checkAndRequestPermissions();
        }
        LogUtil.d(TAG, "has voice lib :" + hasVoiceLib);

        VoiceShowHelper.logVoiceShow("show");

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, and initViews wires all views before the root is returned.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.search_voice_fragment_layout, null);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.d(TAG, "onActivityCreated");
        // Runs after the views exist because the GIF callbacks write into welcomeGif, holdOnGif
        // and sorryGif.
        loadGifUrls();
    }

    @Override
    public void onPause() {
        LogUtil.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        LogUtil.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onStop() {
        LogUtil.d(TAG, "onStop");
        super.onStop();
        // Leaving the screen cancels recognition, resets to idle and dismisses the panel, so it
        // does not stay open in the background. The reset is ignored if the state is 3 or 7.
        cancelRecognizer();
        setStatus(0);
        dismissSelf();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        VoiceShowHelper.logVoiceShow("destroy");
        stopRotateAnimation();
        // Both handlers are cleared so no delayed refresh or GIF message runs after destruction.
        // messageHandler is nulled so later GIF callbacks in loadGifUrls skip sending.
        volumeRingView.stopAnimation();
        handler.removeCallbacksAndMessages(null);
        messageHandler.removeCallbacksAndMessages(null);
        messageHandler = null;
        mCtripBaseActivity = null;
        // Detaches from the shared recognizer singleton so further events do not reach this
        // destroyed fragment.
        VoiceRecognizer.getInstance().setCallback(null);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtil.d(TAG, "onRequestPermissionsResult " + requestCode);
        // Routes the system answer to permissionListener, which reacts only to denials of request
        // 143.
        PermissionsDispatcher.onRequestPermissionsResult(requestCode, permissions, grantResults, permissionListener);
    }

    /**
     * Collects READ_PHONE_STATE and RECORD_AUDIO if not yet held and asks for all missing ones in
     * one request with code 143. Nothing is requested when both are already granted.
     */
    public void checkAndRequestPermissions() {
        List<String> needRequestPermissions = new ArrayList<>();
        List<String> grantedPermissions = new ArrayList<>();
        String phoneStatePermission = Manifest.permission.READ_PHONE_STATE;
        checkPermission(phoneStatePermission, needRequestPermissions, grantedPermissions);

        String audioPermission = Manifest.permission.RECORD_AUDIO;
        checkPermission(audioPermission, needRequestPermissions, grantedPermissions);

        if (needRequestPermissions.size() > 0) {
            PermissionsDispatcher.checkPermissionsByFragment(VoiceShowFragment.this, 143, permissionListener, needRequestPermissions.toArray(new String[needRequestPermissions.size()]));
        }
    }

    private void checkPermission(String permissionName, List<String> needRequestPermissions, List<String> grantedPermissions) {
        boolean hasPermission = PermissionUtils.hasSelfPermissions(getActivity(), new String[]{
                permissionName
        });
        if (!hasPermission) {
            needRequestPermissions.add(permissionName);
        } else {
            grantedPermissions.add(permissionName);
        }
    }

    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionsGranted(int requestCode, int[] grantResults, String... permissionNames) {
            LogUtil.d(TAG, "VoiceInquire onPermissionsGranted");
        }

        @Override
        public void onPermissionsDenied(int requestCode, int[] grantResults, String... permissionNames) {
            LogUtil.d(TAG, "VoiceInquire onPermissionsDenied");
            // Only the request made in checkAndRequestPermissions is handled. A denial moves the
            // panel to state 7, which setStatus then refuses to leave.
            if (requestCode == 143) {
                setStatus(7);
            }
        }

        @Override
        public void onShowRequestPermissionRationale(int requestCode, boolean isAlways, String... permissionNames) {
            LogUtil.d(TAG, "VoiceInquire onShowRequestPermissionRationale");
            // Re-issues the same request code and permissions after the rationale step, so a later
            // denial still reaches the 143 check.
            PermissionsDispatcher.requestPermissionsByFragment(VoiceShowFragment.this, requestCode, permissionNames);
        }

        @Override
        public void onPermissionsError(int requestCode, int[] grantResults, String message, String... permissionNames) {
            LogUtil.d(TAG, "VoiceInquire onPermissionsError");
        }
    };

    public void setVoiceAnalyzeListener(VoiceAnalyzeListener analyzeListener) {
        this.analyzeListener = analyzeListener;
    }

    private void initViews(View rootView) {
        this.rootView = rootView;
        statusText = (TextView)rootView.findViewById(R.id.voice_status);
        hintText = (TextView)rootView.findViewById(R.id.voice_hint);
        resultText = (TextView)rootView.findViewById(R.id.voice_result);
        cancelContainer = rootView.findViewById(R.id.voice_cancel_container);
        touchHintText = (TextView)rootView.findViewById(R.id.voice_touch_hint);
        volumeRingView = (VoiceVolumeRingView)rootView.findViewById(R.id.voice_circle_ring);
        welcomeGif = (ImageView)rootView.findViewById(R.id.voice_gif_welcome);
        holdOnGif = (ImageView)rootView.findViewById(R.id.voice_gif_holdon);
        sorryGif = (ImageView)rootView.findViewById(R.id.voice_gif_sorry);
        initCloseButton(rootView);
        initRecordButton(rootView);
        initContentList(rootView);
        registerRecognizerListener();
        // setStatus dereferences contentList, hintText, volumeRingView and recordButton, so it
        // must run after every lookup and init call above. In state 0 it also starts the refresh
        // loop.
        setStatus(0);
        resultText.setText("");
        volumeRingView.setBaseCircleWidth(0);
        volumeRingView.setBaseCenterY(0);
        // 防止底层的列表能够滑动
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Without the library the button is disabled, and setStatus forces state 9 whatever code
        // it is given.
        if (hasVoiceLib) {
            recordButton.setEnabled(true);
        } else {
            recordButton.setEnabled(false);
            setStatus(9);
        }
    }

    private void initCloseButton(View rootView) {
        closeButton = rootView.findViewById(R.id.voice_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disappearVoiceView();
            }
        });
    }

    public void disappearVoiceView() {
        // Recognition is cancelled before the animation, so no result can arrive while the panel
        // fades.
        cancelRecognizer();
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.searchfly_voice_circle_disappear);
        // Keeps the last animation frame so the panel does not reappear between the end of the
        // animation and dismissSelf.
        animation.setFillAfter(true);
        rootView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismissSelf();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void initRecordButton(View rootView) {
        recordButton = (SVGImageView) rootView.findViewById(R.id.voice_record_container);
        // Without the library the button gets the active background but no touch listener, so
        // presses do nothing.
        if (!hasVoiceLib) {
            recordButton.setBackgroundResource(R.drawable.searchfly_voice_icon_sefl_active);
        } else {
            recordButton.setBackgroundResource(R.drawable.searchfly_voice_button_sefl);
            // Needed because the touch listener returns false. The view's own touch handling then
            // claims the gesture, so MOVE and UP events keep arriving.
            recordButton.setClickable(true);
            recordButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // 置空输入
                    if (resultText.getVisibility() != View.INVISIBLE) {
                        resultText.setVisibility(View.INVISIBLE);
                        hintText.setVisibility(View.VISIBLE);
                    }
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_MOVE) {
                        if (mStatus == 1) { // 录音中
                            // Y is relative to the button, so a negative value means the finger
                            // moved above it. At 3x density the threshold is y < -120 px, and
                            // releasing while the cancel area shows aborts the recording.
                            if (event.getY() < (-DeviceInfoUtil.getPixelFromDip(40))) {
                                setCancelVisible(true);
                            } else {
                                setCancelVisible(false);
                            }
                        }
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        LogUtil.d(TAG, "on touch: ACTION_DOWN");
                        setCancelVisible(false);
                        touchHintText.setText(R.string.searchfly_voice_touch_hint_press);
                        recordButton.setBackgroundResource(R.drawable.searchfly_voice_icon_sefl_active);
                        // A press in state 7 starts nothing, and since setStatus cannot leave 7,
                        // the panel stays on the permission message.
                        if (mStatus == 7) { // 有麦克风权限问题

                        } else if (!NetworkStateUtil.checkNetworkState()) { // 无网络
                            cancelRecognizer();
                            setStatus(3);
                        } else {
                            // Assigned directly rather than through setStatus, so the move handler
                            // sees state 1 at once and a previous state 3 is left behind. The
                            // recording UI is applied when the recognizer reports event "1".
                            mStatus = 1;
                            startListening();
                        }
                    } else if (action == MotionEvent.ACTION_UP) {
                        LogUtil.d(TAG, "on touch: ACTION_UP");
                        touchHintText.setText(R.string.searchfly_voice_touch_hint_default);
                        recordButton.setBackgroundResource(R.drawable.searchfly_voice_button_sefl_onclick);
                        // A release over the cancel area discards the recording and returns to
                        // idle.
                        if (isCancelVisible()) {
                            cancelRecognizer();
                            setStatus(0);
                        } else {
                            setCancelVisible(false);
                            if (mStatus == 1) {
                                // Hold time runs from ACTION_DOWN to this release. Down at 10000
                                // ms and up at 10600 ms gives 600, below 1000, so the recording is
                                // cancelled and state 8 is shown. A 1500 ms hold stops listening
                                // instead.
                                long startTime = event.getDownTime();
                                long endTime = event.getEventTime();
                                long duration = endTime - startTime;
                                LogUtil.d(TAG, "get duration time: " + duration);
                                if (duration < 1000) {
                                    LogUtil.d(TAG, "too short");
                                    cancelRecognizer();
                                    setStatus(8);

                                } else { // 结束录音，去进行分析
                                    LogUtil.d(TAG, "stop voice");
                                    stopListening();
                                }
                            }
                        }
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        LogUtil.d(TAG, "on touch: ACTION_CANCEL");
                        cancelRecognizer();
                        setCancelVisible(false);
                        setStatus(0);
                    } else if (action == MotionEvent.ACTION_OUTSIDE) {
                        LogUtil.d(TAG, "on touch: ACTION_OUTSIDE");
                        // Only cancels recognition. The shown state and cancel area are left as
                        // they are.
                        cancelRecognizer();
                    }
                    // Returning false lets the button's own touch handling run after this
                    // listener.
                    return false;
                }
            });
        }
    }

    private void registerRecognizerListener() {
        VoiceRecognizer.getInstance().setCallback(new BusObject.AsyncCallResultListener() {
            @Override
            public void asyncCallResult(String event, Object... params) {
                // Events arriving while the fragment has no activity are ignored. Any code not
                // matched below, including "3", leads to state 6.
                if (getActivity() != null) {
                    if (event.equals("0")) { // 识别完成
                        if (params != null && params.length > 0 && params[0] instanceof String) {
                            String voiceResult = (String) params[0];
                            processResult(voiceResult);
                        } else {
                            // A finished event without a string payload is treated like an empty
                            // result, which shows state 6.
                            processResult(null);
                        }

                    } else if (event.equals("2")) { // 正在识别中
                        setStatus(2);

                    } else if (event.equals("1")) { // 开始录音
                        setStatus(1);

                    } else if (event.equals("6")) { // 音量变化
                        if (params != null && params.length > 0 && params[0] instanceof Integer) {
                            int volume = (int) params[0];
                            showVolume(volume);
                        }
                    } else if (event.equals("-2")) { // 网络请求错误
                        setStatus(5);

                    } else if (event.equals("-3")) { // 没有麦克风权限
                        setStatus(7);

                    } else { // 不能识别
                        setStatus(6);
                    }
                }
            }
        });
    }

    private void initContentList(View rootView) {
        contentList = (ListView) rootView.findViewById(R.id.voice_content_list);
        contentList.setVisibility(View.VISIBLE);
        // The adapter supplies the hint content that refreshList rotates every 5 seconds while
        // idle.
        contentList.setAdapter(new VoiceHintAdapter(getContext()));
        refreshList();
    }

    private void refreshList() {
        // Skipped when no adapter is set. Otherwise the adapter picks new hints and the list is
        // redrawn between alpha animations of 1000 ms each.
        if (contentList.getAdapter() != null) {
            VoiceHintAdapter adapter = (VoiceHintAdapter) contentList.getAdapter();
            AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(1000);
            contentList.startAnimation(fadeOut);
            adapter.refresh();
            adapter.notifyDataSetChanged();
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(1000);
            contentList.startAnimation(fadeIn);
        }
    }

    private void startListening() {
        // Each of these three wrappers also logs its action name through VoiceShowHelper.
        VoiceRecognizer.getInstance().startDefault();
        VoiceShowHelper.logVoiceShow("startListening");
    }

    private void stopListening() {
        VoiceRecognizer.getInstance().stopListening();
        VoiceShowHelper.logVoiceShow("stopListening");
    }

    private void cancelRecognizer() {
        // Every abort path in this class goes through here: the cancel area, a short press, touch
        // cancel, the close button and onStop.
        VoiceRecognizer.getInstance().cancelListening();
        VoiceShowHelper.logVoiceShow("cancelRecognizer");
    }

    private void setStatus(int status) {
        LogUtil.d(TAG, "set voice status: " + status);
        // Every call first resets shared UI by hiding the cancel area and list, showing the hint
        // and stopping the volume ring. The case below then turns on what its state needs.
        setCancelVisible(false);
        contentList.setVisibility(View.GONE);
        hintText.setVisibility(View.VISIBLE);
        volumeRingView.stopAnimation();

        // A missing library overrides any requested code with 9 and keeps the button disabled.
        if (!hasVoiceLib) { // 没有语音识别库
            mStatus = 9;
            statusText.setText(R.string.searchfly_voice_status_no_enable);
            hintText.setVisibility(View.GONE);
            showSorryGif();
            recordButton.setEnabled(false);
        } else {
            if (mStatus == 3 || mStatus == 7) { // 网络不可达状态下，或没有麦克风权限下，不接受其他状态
                return;
            }
            mStatus = status;
            // Only idle restarts the refresh loop, and removing the runnable first prevents two
            // loops from running at once. Any other state drops every pending post on handler.
            if (mStatus == 0) {
                handler.removeCallbacks(updateRunnable);
                handler.postDelayed(updateRunnable, 5000);
            } else {
                handler.removeCallbacksAndMessages(null);
            }

            // Rotation is stopped on every change, so only case 2 leaves it running.
            stopRotateAnimation();
            switch (status) {
                case 0: { // 准备
                    contentList.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.searchfly_voice_status_welcome);
                    hintText.setText("");
                    showWelcomeGif();
                    touchHintText.setText(R.string.searchfly_voice_touch_hint_default);
                    break;
                }
                case 1: { // 录音
                    statusText.setText(R.string.searchfly_voice_status_recording);
                    hintText.setText("");
                    showHoldOnGif();
                    volumeRingView.startAnimation();
                    break;
                }
                case 2: { // 语音解析中
                    statusText.setText(R.string.searchfly_voice_status_calculate);
                    hintText.setText("");
                    showHoldOnGif();
                    startRotateAnimation();
                    break;
                }
                case 3: { // 网络请求失败
                    statusText.setText(R.string.searchfly_voice_status_error_network);
                    hintText.setText(R.string.searchfly_voice_hint_network);
                    showSorryGif();
                    break;
                }
                // Codes 4, 5 and 6 share the no-result display. The recognizer's "-2" arrives here
                // as 5 and unmatched codes arrive as 6.
                case 4:
                case 5:
                case 6: { // 什么都没有识别出来
                    statusText.setText(R.string.searchfly_voice_status_no_result);
                    hintText.setText(R.string.searchfly_voice_hint_no_result);
                    showSorryGif();
                    break;
                }
                case 7: { // 没有麦克风权限
                    statusText.setText(R.string.searchfly_voice_status_no_permission_mic);
                    hintText.setText(R.string.searchfly_voice_hint_no_permission_mic);
                    showSorryGif();
                    break;
                }
                case 8: { // 说话的时间太短
                    statusText.setText(R.string.searchfly_voice_status_less_5_result);
                    hintText.setText(R.string.searchfly_voice_hint_less_5_result);
                    showSorryGif();
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void processResult(String result) {
        LogUtil.d(TAG, "processResult: " + result);
        VoiceShowHelper.logVoiceText(result);
        // Null or empty text shows state 6 and keeps the panel open. Any other text is displayed,
        // handed to the listener, and then the panel animates away.
        if (StringUtil.isEmpty(result)){ // 解析失败
            setStatus(6);
        } else {
            showResult(result);
            notifyAnalyzeListener(result);
            disappearVoiceView();
        }
    }

    private void showResult(String result) {
        resultText.setVisibility(View.VISIBLE);
        resultText.setText(result);
        hintText.setVisibility(View.GONE);
    }

    private void notifyAnalyzeListener(String result) {
        if (analyzeListener != null) {
            analyzeListener.onVoiceAnalyzed(result);
        }
    }

    private void showVolume(int volume) {
        LogUtil.d(TAG, "show volume: " + volume);
        // Volume is applied only while recording. The level is scaled by 60, and zero is drawn as
        // 100: level 2 gives 120, level 0 gives 100, so silence still shows a ring.
        if (mStatus == 1) {
            int realVolume = volume * 60;
            if (realVolume == 0) {
                realVolume = 100;
            }
            volumeRingView.setVolume(realVolume);
        }
    }

    private void setCancelVisible(boolean visible) {
        // Tolerates a missing container, whereas isCancelVisible below assumes it exists.
        if (cancelContainer != null) {
            if (visible) {
                cancelContainer.setVisibility(View.VISIBLE);
            } else {
                cancelContainer.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCancelVisible() {
        return cancelContainer.getVisibility() == View.VISIBLE;
    }

    private void startRotateAnimation() {
        // Rotates from 0 to 359.8 degrees around the button centre every 2000 ms and repeats
        // without end until stopRotateAnimation cancels it.
        if (rotateAnimation == null) {
            rotateAnimation = new RotateAnimation(0f, 359.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(2000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setFillAfter(true);
        }
        recordButton.setSvgPaintColor(Color.parseColor("#eeeeee"));
        // The button switches to the analyze icon while rotating, and stopRotateAnimation restores
        // the stop icon.
        recordButton.setSvgSrc(R.raw.voice_analyze_icon, getContext());
        recordButton.startAnimation(rotateAnimation);
    }

    private void stopRotateAnimation() {
        // Does nothing before any rotation has been created, so the icon is left unchanged until
        // the first analyze state.
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            recordButton.setSvgPaintColor(Color.parseColor("#eeeeee"));
            recordButton.setSvgSrc(R.raw.voice_stop_icon, getContext());
        }
    }

    private void showWelcomeGif() {
        LogUtil.d(TAG, "showWelcomeGif");
        // Each of the three show helpers leaves exactly one GIF view visible.
        welcomeGif.setVisibility(View.VISIBLE);
        holdOnGif.setVisibility(View.GONE);
        sorryGif.setVisibility(View.GONE);
    }

    private void showHoldOnGif() {
        LogUtil.d(TAG, "showHoldOnGif");
        welcomeGif.setVisibility(View.GONE);
        holdOnGif.setVisibility(View.VISIBLE);
        sorryGif.setVisibility(View.GONE);
    }

    private void showSorryGif() {
        LogUtil.d(TAG, "showSorryGif");
        welcomeGif.setVisibility(View.GONE);
        holdOnGif.setVisibility(View.GONE);
        sorryGif.setVisibility(View.VISIBLE);
    }

    private void loadGifUrls() {
        try {
            // Each helper reports its URL through a callback that posts to messageHandler with
            // what 0, 1 or 2. The null checks skip posting once onDestroy has run.
            VoiceShowHelper.showWelcomeGif(new VoiceShowHelper.GifCallback() {
                @Override
                public void onGifReady(String url, boolean fromCache) {
                    LogUtil.d(TAG, "has get welcome url : " + url);
                    if (messageHandler != null) {
                        messageHandler.obtainMessage(0, url).sendToTarget();
                    }
                }
            });
            VoiceShowHelper.showHoldGif(new VoiceShowHelper.GifCallback() {
                @Override
                public void onGifReady(String url, boolean fromCache) {
                    LogUtil.d(TAG, "has get hold on url : " + url);
                    if (messageHandler != null) {
                        messageHandler.obtainMessage(1, url).sendToTarget();
                    }
                }
            });
            VoiceShowHelper.showSorryGif(new VoiceShowHelper.GifCallback() {
                @Override
                public void onGifReady(String url, boolean fromCache) {
                    LogUtil.d(TAG, "has get sorry url : " + url);
                    if (messageHandler != null) {
                        messageHandler.obtainMessage(2, url).sendToTarget();
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            // If any helper call throws, all three views fall back to the error drawable.
            welcomeGif.setImageResource(R.drawable.searchfly_voice_loadimg_err);
            holdOnGif.setImageResource(R.drawable.searchfly_voice_loadimg_err);
            sorryGif.setImageResource(R.drawable.searchfly_voice_loadimg_err);
        }
    }
}
