package ctrip.foundation.util;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the host's file helpers: the app folder on external storage, a file's bytes and a
 * file's Uri.
 */
public class FileUtil {
    public static final String FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CTRIP/";

    public static byte[] readBinaryFromFile(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public static File getFile(String path) {
        return new File(path);
    }

    public static Uri getFileUri(File file) {
        return Uri.fromFile(file);
    }
}
