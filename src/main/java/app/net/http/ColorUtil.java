package app.net.http;

public class ColorUtil {

    /** An opaque ARGB colour of the given channels. */
    public static int rgb(int r, int g, int b) {
        return 0xff000000 | (r & 0xff) << 16 | (g & 0xff) << 8 | (b & 0xff);
    }
}
