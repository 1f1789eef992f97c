package app.net.http;

import org.json.JSONException;

/**
 * Colour tasks on ImageCache keys. Colours are RRGGBB hex; a region x, y, w, h is clipped to the
 * image, and w or h of 0 or less reaches the image's edge. Points come back as JSON text
 * [{"x":..,"y":..}], at most findCount, row by row from the top-left for direction 0 and from
 * the bottom-right backwards for any other.
 */
public interface ImageMatcher {

    /** 1: later images go into ImageCache as Mats; 0: as Bitmaps. */
    void useOpencvMat(int useMat);

    /** 1 turns ImageLog's logging on. */
    void setMatLog(int enabled);

    /** The file's image in ImageCache, its key; null when it can't be read. */
    String readImage(String path);

    boolean requestScreenCapture(int timeoutMs, int type);

    /** The screen in ImageCache, its key; null when there is no frame. */
    String captureFullScreen();

    String findColor(String image, String color, float sim, int x, int y, int w, int h, int findCount, int direction);

    /** withInput: image coordinates, else coordinates from the region's corner. */
    String findNotColor(String image, String color, float sim, int x, int y, int w, int h, int findCount, int direction,
                        boolean withInput);

    /** sequenceColors: dx|dy|RRGGBB items split by ",", each matching at that offset of the point. */
    String findMultiColor(String image, String firstColor, String sequenceColors, float sim, int x, int y, int w, int h,
                          int findCount, int direction);

    /** 0 when every {x, y, rgb} row's point, taken from the region's corner, matches; -1 when any does not. */
    int cmpColor(String image, int[][] points, float sim, int x, int y, int w, int h);

    /** groups: a JSON array of item lists; the index of the first group that cmpColor matches, or -1. */
    int cmpMultiColor(String image, String groups, float sim, int x, int y, int w, int h) throws JSONException;

    void recycle(String image);
}
