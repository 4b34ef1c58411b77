/*
 * Helpers for the voice screen: they open its fragment with business parameters, load three
 * animated GIFs from a file cache or from the network, and send action log events. Each load
 * method first tries readCachedGif. On a miss it calls downloadGif, whose response handler passes
 * the decoded drawable to the listener and then writes the bytes through saveGif under the same
 * name, so the next load finds them on disk. The listener's isCached flag tells callers which of
 * the two paths produced the image.
 */
package ctrip.android.voice.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import ctrip.android.basebusiness.fragment.CtripFragmentExchangeController;
import ctrip.android.http.CtripHTTPCallbackV2;
import ctrip.android.http.CtripHTTPClientV2;
import ctrip.android.http.CtripHttpFailure;
import ctrip.android.http.CtripHttpResponse;
import ctrip.android.view.gif.GifDrawable;
import ctrip.android.voice.fragment.VoiceShowFragment;
import ctrip.business.ubt.CtripActionLogUtil;
import ctrip.foundation.util.FileUtil;
import ctrip.foundation.util.LogUtil;
import ctrip.foundation.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VoiceShowHelper {
    /**
     * 展现语音fragment
     *
     * @param activity 宿主activity
     */
    public static VoiceShowFragment showVoiceFragment(Activity activity) {
        // Uses business type 121 and no extra parameters.
        return showVoiceFragmentWithType(activity, 121, null);
    }

    /**
     * 展现语音fragment
     *
     * @param activity 宿主activity
     * @param type     业务线id
     * @param businessJson  业务Json数据内容
     * @return VoiceShowFragment 对象
     */
    public static VoiceShowFragment showVoiceFragmentWithType(Activity activity, int type, Map<String, String> businessJson) {
        LogUtil.d("VoiceShowFragment", "business type: " + type);

        Bundle bundle = new Bundle();
        // Each non-empty key becomes a string argument of the fragment, and entries whose key is
        // empty or null are skipped. A null or empty map leaves the bundle empty.
        if (businessJson != null && businessJson.size() > 0) {
            Bundle params = new Bundle();
            for (Map.Entry<String, String> entry : businessJson.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (StringUtil.emptyOrNull(key)) {
                    continue;
                }
                params.putString(key, value);
            }
            bundle.putAll(params);
        }

        VoiceShowFragment voiceShowFragment = VoiceShowFragment.getInstance(bundle);
        // The cast requires the host activity to be a FragmentActivity; the fragment is registered
        // under the tag shown.
        CtripFragmentExchangeController.initFragment(((FragmentActivity) activity).getSupportFragmentManager(), voiceShowFragment,
                "VoiceFAQListFragment");
        return voiceShowFragment;
    }

    public static void loadWelcomeGif(GifLoadListener listener) {
        GifDrawable gifDrawable = readCachedGif("CTVoiceShowViewGifWelcome.gif");
        // On a cache miss the listener is called later from the HTTP callback with isCached false.
        // It is not called at all when the request fails or returns any code other than 200.
        if (gifDrawable == null) {
            downloadGif("https://m.travel-app.example/webapp/AllSearchTopic?action=image&path=im_emoji_youyou_hi.gif",
                    "CTVoiceShowViewGifWelcome.gif", listener);
        } else {
            // On a hit the listener is called at once on the caller's thread with isCached true; a
            // null listener is skipped.
            if (listener != null) {
                listener.onGifLoaded(gifDrawable, true);
            }
        }
    }

    /**
     * Same cache-then-download flow as loadWelcomeGif, with its own file name.
     */
    public static void loadHoldGif(GifLoadListener listener) {
        GifDrawable gifDrawable = readCachedGif("CTVoiceShowViewGifHold.gif");
        if (gifDrawable == null) {
            downloadGif("https://m.travel-app.example/webapp/AllSearchTopic?action=image&path=im_emoji_youyou_holdon.gif",
                    "CTVoiceShowViewGifHold.gif", listener);
        } else {
            if (listener != null) {
                listener.onGifLoaded(gifDrawable, true);
            }
        }
    }

    /**
     * Same cache-then-download flow as loadWelcomeGif, with its own file name.
     */
    public static void loadSorryGif(GifLoadListener listener) {
        GifDrawable gifDrawable = readCachedGif("CTVoiceShowViewGifSorry.gif");
        if (gifDrawable == null) {
            downloadGif("https://m.travel-app.example/webapp/AllSearchTopic?action=image&path=im_emoji_youyou_sign.gif",
                    "CTVoiceShowViewGifSorry.gif", listener);
        } else {
            if (listener != null) {
                listener.onGifLoaded(gifDrawable, true);
            }
        }
    }

    private static String gifPath(String gifName) {
        // All GIFs live in a voice subfolder of the base folder, and saveGif creates that
        // subfolder when it is missing.
        return FileUtil.FOLDER + "voice/" + gifName;
    }

    public static GifDrawable readCachedGif(String gifName) {
        GifDrawable gifDrawable = null;
        // Any read or decode error is logged and returns null, which the load methods treat as a
        // cache miss.
        try {
            byte[] data = FileUtil.readBinaryFromFile(gifPath(gifName));
            if (data != null) {
                gifDrawable = new GifDrawable(data);
                LogUtil.d("VoiceShowFragment", "read : " + gifDrawable);
            }
        } catch (Exception e) {
            LogUtil.d("VoiceShowFragment", e);
        }
        return gifDrawable;
    }

    public static void downloadGif(String url, final String saveGifName, final GifLoadListener listener) {
        LogUtil.d("VoiceShowFragment", "download gif: " + url + " path: " + saveGifName);
        // The request is given a timeout value of 5000, and only the callbacks below react to its
        // outcome.
        CtripHTTPClientV2.getInstance().asyncGetWithTimeout(url, null, new CtripHTTPCallbackV2() {
            @Override
            public void onFailure(CtripHttpFailure ctripHttpFailure) {
            }

            @Override
            public void onResponse(CtripHttpResponse ctripHttpResponse) {
                try {
                    // Only a 200 response is used; other codes are ignored without logging.
                    if (ctripHttpResponse.getResponse().code() == 200) {
                        byte[] data = ctripHttpResponse.getResponse().body().bytes();
                        if (listener != null) {
                            // The listener is notified before the file is written, so the image
                            // appears without waiting for the disk. If decoding throws, the save
                            // is skipped as well.
                            listener.onGifLoaded(new GifDrawable(data), false);
                        }
                        saveGif(saveGifName, data);
                    }
                } catch (Exception e) {
                    LogUtil.e("VoiceShowFragment", e);
                }
            }
        }, 5000);
    }

    public static void saveGif(String gifName, byte[] data) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // Writes only when external storage is mounted. Otherwise the data is dropped and the
            // next load downloads it again.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File file = new File(FileUtil.FOLDER + "voice/");
                if (!file.exists()) {
                    file.mkdir();
                }
                fos = new FileOutputStream(new File(gifPath(gifName)));
                bos = new BufferedOutputStream(fos);
                bos.write(data);
                bos.flush();
            }
        } catch (Exception e) {
            LogUtil.e("VoiceShowFragment", e);
        } finally {
            // Each stream is closed in its own try, and each close error is logged separately, so
            // a failure closing the buffer still lets the file stream close.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    LogUtil.e("VoiceShowFragment", e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtil.e("VoiceShowFragment", e);
                }
            }
        }
    }

    // 日志
    public static void logEvent(String key, Map<String, Object> value) {
        // Empty or null keys are not sent.
        if (!TextUtils.isEmpty(key)) {
            CtripActionLogUtil.logCode(key, value);
        }
    }

    public static void logType(String type) {
        Map<String, Object> value = new HashMap<String, Object>();
        value.put("type", type);
        // Sent under the voice-screen event key, with the type as its only field.
        logEvent("c_voice_show_fragment", value);
    }

    // 记录语音识别文字内容
    public static void logVoiceText(String voiceText) {
        Map<String, Object> value = new HashMap<String, Object>();
        // The recognized text is sent as keyword, tagged with type voiceText, under the same event
        // key as logType.
        value.put("type", "voiceText");
        value.put("keyword", voiceText);
        logEvent("c_voice_show_fragment", value);
    }

    public interface GifLoadListener {
        /**
         * isCached is true when the drawable was read from the file cache and false when it was
         * just downloaded.
         */
        void onGifLoaded(GifDrawable gifDrawable, boolean isCached);
    }

}
