package app.net.http;

import android.util.Log;

import org.opencv.core.Mat;

/**
 * Logging of the image code, on while ImageCache's setting says so.
 */
public class ImageLog {

    private static final String TAG = "ImageLog";

    public static boolean logEnabled = false;

    /** Takes up ImageCache's setting. */
    public static void refresh() {
        logEnabled = ImageCache.logEnabled;
    }

    public static void releaseMat(Mat mat) {
        if (mat == null) {
            return;
        }
        if (logEnabled) {
            Log.d(TAG, "release " + mat);
        }
        mat.release();
    }
}
