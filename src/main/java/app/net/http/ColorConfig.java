package app.net.http;

public class ColorConfig {

    /** Added to every channel's tolerance when colours are compared. */
    public static int threshold = 0;
}
