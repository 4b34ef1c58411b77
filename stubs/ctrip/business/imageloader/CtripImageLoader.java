package ctrip.business.imageloader;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/**
 * Stand-in for the host's image loader: shows a local file URI in the ImageView, the empty-URI or
 * failure drawable otherwise.
 */
public class CtripImageLoader {
    private static final CtripImageLoader instance = new CtripImageLoader();

    public static CtripImageLoader getInstance() {
        return instance;
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        if (uri == null || uri.length() == 0) {
            imageView.setImageResource(options.imageForEmptyUri);
            return;
        }
        imageView.setImageResource(options.imageOnLoading);
        Uri parsed = Uri.parse(uri);
        Drawable drawable = "file".equals(parsed.getScheme()) ? Drawable.createFromPath(parsed.getPath()) : null;
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageResource(options.imageOnFail);
        }
    }
}
