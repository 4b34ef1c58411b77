/*
 * Shows the voice fragment, supplies the GIF images it displays, and logs voice actions.
 * showVoiceFragment copies a string map into a Bundle, creates the fragment with it and adds it
 * through the fragment exchange controller. Each show*Gif method looks for a cached file in the
 * voice subfolder of the shared file folder and reports it at once, otherwise it downloads the
 * file. downloadGif writes the bytes with saveGifFile and then reads the cache back to build the
 * URI for the callback. The logging methods send one fixed code with a type and an optional
 * keyword.
 */
package ctrip.android.voice.helper;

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

public class VoiceShowHelper
{
    public interface GifCallback
    {

        /**
         * fromCache is true when the URI came from the cache and false when the file was just
         * downloaded.
         */
        void onGifReady(String uri, boolean fromCache);
    }

    public static VoiceShowFragment showVoiceFragment(Activity activity)
    {
        // Default business type 121.
        return showVoiceFragment(activity, 121, null);
    }

    /**
     * The activity must be a FragmentActivity or the cast throws. businessType is only logged and
     * never reaches the bundle.
     */
    public static VoiceShowFragment showVoiceFragment(Activity activity, int businessType, Map<String, String> paramsMap)
    {
        LogUtil.d("VoiceShowFragment", "business type: " + businessType);
        Bundle bundle = new Bundle();
        // A null or empty map gives an empty bundle. Entries whose keys StringUtil.emptyOrNull
        // rejects are skipped, while null values are still stored.
        if (paramsMap != null && paramsMap.size() > 0)
        {
            Bundle params = new Bundle();
            for (Map.Entry<String, String> e : paramsMap.entrySet())
            {
                String key = e.getKey();
                String value = e.getValue();
                if (!StringUtil.emptyOrNull(key))
                {
                    params.putString(key, value);
                }
            }
            bundle.putAll(params);
        }
        VoiceShowFragment fragment = VoiceShowFragment.getInstance(bundle);
        // The fragment is added to the activity's support fragment manager under the tag
        // VoiceFAQListFragment.
        CtripFragmentExchangeController.initFragment(((FragmentActivity) activity).getSupportFragmentManager(), fragment, "VoiceFAQListFragment");
        return fragment;
    }

    public static void logVoiceAction(String code, Map<String, Object> message)
    {
        // A null or empty code logs nothing.
        if (!TextUtils.isEmpty(code))
        {
            CtripActionLogUtil.logCode(code, message);
        }
    }

    public static void logVoiceShow(String type)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", type);
        logVoiceAction("c_voice_show_fragment", map);
    }

    public static void logVoiceText(String text)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        // Shares the show event's code, so the type value "voiceText" tells the two events apart.
        map.put("type", "voiceText");
        map.put("keyword", text);
        logVoiceAction("c_voice_show_fragment", map);
    }

    /**
     * On a cache hit the callback runs synchronously with fromCache true. On a miss it runs later
     * from the HTTP callback, and only if the download succeeds.
     */
    public static void showWelcomeGif(GifCallback callback)
    {
        String fileName = "CTVoiceShowViewGifWelcome.gif";
        String uri = getCachedGifUri(fileName);
        if (uri != null && uri.length() > 0)
        {
            if (callback != null)
            {
                callback.onGifReady(uri, true);
            }
        } else
        {
            downloadGif("https://m.voiceapp.example/webapp/globalsearch/static/img/im_emoji_youyou_hi.gif", fileName, callback);
        }
    }

    /**
     * Same flow as showWelcomeGif, with its own file name and image.
     */
    public static void showHoldGif(GifCallback callback)
    {
        String fileName = "CTVoiceShowViewGifHold.gif";
        String uri = getCachedGifUri(fileName);
        if (uri != null && uri.length() > 0)
        {
            if (callback != null)
            {
                callback.onGifReady(uri, true);
            }
        } else
        {
            downloadGif("https://m.voiceapp.example/webapp/globalsearch/static/img/im_emoji_youyou_holdon.gif", fileName, callback);
        }
    }

    /**
     * Same flow as showWelcomeGif, with its own file name and image.
     */
    public static void showSorryGif(GifCallback callback)
    {
        String fileName = "CTVoiceShowViewGifSorry.gif";
        String uri = getCachedGifUri(fileName);
        if (uri != null && uri.length() > 0)
        {
            if (callback != null)
            {
                callback.onGifReady(uri, true);
            }
        } else
        {
            downloadGif("https://m.voiceapp.example/webapp/globalsearch/static/img/im_emoji_youyou_sign.gif", fileName, callback);
        }
    }

    /**
     * Returns null when the file is missing, 1000 bytes or smaller, or when any step throws. For
     * example, a 600-byte partial file counts as a miss, so the caller downloads it again.
     */
    public static String getCachedGifUri(String fileName)
    {
        String uri = null;
        try
        {
            String path = getGifPath(fileName);
            byte[] bytes = FileUtil.readBinaryFromFile(path);
            // files of 1000 bytes or less are treated as not cached
            if (bytes != null && bytes.length > 1000)
            {
                uri = FileUtil.getFileUri(FileUtil.getFile(path)).toString();
            }
        }
        catch (Exception e)
        {
            LogUtil.d("VoiceShowFragment", e);
        }
        return uri;
    }

    /**
     * path receives the bare file name, which saveGifFile and getCachedGifUri resolve under the
     * voice folder. The last argument, 10000, is the request timeout.
     */
    public static void downloadGif(final String url, final String path, final GifCallback callback)
    {
        LogUtil.d("VoiceShowFragment", "download gif: " + url + " path: " + path);
        CtripHTTPClientV2.getInstance().asyncGetWithTimeout(url, null, new CtripHTTPCallbackV2() {
            // A failed request is dropped: the callback is not called.
            public void onFailure(CtripHttpFailure failure)
            {
            }

            public void onResponse(CtripHttpResponse response)
                throws IOException
            {
                try
                {
                    int responseCode = response.getResponse().code();
                    // Only status 200 is saved; any other code ends without a callback.
                    if (responseCode == 200)
                    {
                        byte[] bytes = response.getResponse().body().bytes();
                        saveGifFile(path, bytes);
                        // The URI is read back from disk. It is null if storage was not mounted or
                        // the body was 1000 bytes or less, and the callback then receives null
                        // with fromCache false.
                        String uri = getCachedGifUri(path);
                        if (callback != null)
                        {
                            callback.onGifReady(uri, false);
                        }
                    }
                }
                catch (Exception e)
                {
                    LogUtil.e("VoiceShowFragment", e);
                }
            }

        }
, 10000);
    }

    public static void saveGifFile(String fileName, byte[] bytes)
    {
        FileOutputStream out = null;
        BufferedOutputStream bos = null;
        try
        {
            // Nothing is written unless external storage is mounted.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                File dirFile = new File(FileUtil.FOLDER + "voice/");
                if (!dirFile.exists())
                {
                    // mkdir creates only this last level, so FileUtil.FOLDER must already exist
                    // for the write to succeed.
                    dirFile.mkdir();
                }
                out = new FileOutputStream(new File(getGifPath(fileName)));
                bos = new BufferedOutputStream(out);
                bos.write(bytes);
                bos.flush();
            }
        }
        catch (Exception e)
        {
            LogUtil.e("VoiceShowFragment", e);
        }
        finally
        {
            // Closing the buffered stream also closes out, and a second close on a
            // FileOutputStream does nothing.
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (IOException e)
                {
                    LogUtil.e("VoiceShowFragment", e);
                }
            }
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    LogUtil.e("VoiceShowFragment", e);
                }
            }
        }
    }

    private static String getGifPath(String fileName)
    {
        return FileUtil.FOLDER + "voice/" + fileName;
    }
}
