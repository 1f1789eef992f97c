package device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the device's screen capture, which there is no device for here: its screen is the
 * image file that the system property {@value #SCREEN_PROPERTY} names; with none set there is no frame.
 */
public class ScreenCapture {

    public static final String SCREEN_PROPERTY = "screen.image";

    /** Whether capture can start: there is a screen. */
    public static boolean start() {
        return System.getProperty(SCREEN_PROPERTY) != null;
    }

    /** The screen's latest frame, or null when there is none. */
    public static Bitmap acquireLatestFrame() {
        String path = System.getProperty(SCREEN_PROPERTY);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
