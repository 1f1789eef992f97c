/*
 * Runs the colour tasks on ImageCache keys. Images enter through readImage or captureFullScreen,
 * stored as a Mat or a Bitmap depending on useMat. The find methods hand scan a region and a
 * PointTest; scan clips the region, walks it in the requested direction and collects hits, which
 * toJson turns into text. cmpColor and cmpMultiColor instead test fixed offsets through
 * matchesAll, and every pixel test goes through matches.
 */
package app.net.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gibb.model.AutoImage;

import device.ScreenCapture;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/** Colour tasks on ImageCache keys, Bitmap and Mat alike, through ImageCache's pixels and sizes. */
public class OpenCvImageMatcher implements ImageMatcher {

    /**
     * One pixel check in image coordinates; each find method supplies its own as a lambda.
     */
    private interface PointTest {
        boolean test(int x, int y);
    }

    private final ImageCache cache = ImageCache.getInstance();
    /**
     * Set by useOpencvMat and read on every later read or capture; false until then.
     */
    private boolean useMat;

    @Override
    public void useOpencvMat(int useMat) {
        this.useMat = useMat == 1;
    }

    @Override
    public void setMatLog(int enabled) {
        // Only 1 turns logging on; any other value turns it off.
        cache.setLogEnabled(enabled == 1, true);
    }

    @Override
    public String readImage(String path) {
        if (useMat) {
            // imread gives an empty Mat rather than null for a file it cannot read, so emptiness
            // is checked before caching.
            Mat mat = Imgcodecs.imread(path);
            return mat.empty() ? null : cache.putMat(mat);
        }
        return cache.putBitmap(BitmapFactory.decodeFile(path), "");
    }

    @Override
    public boolean requestScreenCapture(int timeoutMs, int type) {
        return ScreenCapture.start();
    }

    @Override
    public String captureFullScreen() {
        Bitmap frame = ScreenCapture.acquireLatestFrame();
        // With no frame, or in Bitmap mode, the frame goes to putBitmap as it is; otherwise it is
        // converted to a BGR Mat.
        if (frame == null || !useMat) {
            return cache.putBitmap(frame, "");
        }
        Mat mat = AutoImage.bitmapToMat(frame);
        // The frame's pixels have been copied into the new Mat, so the Bitmap is recycled and only
        // the Mat is kept.
        frame.recycle();
        return cache.putMat(mat);
    }

    @Override
    public String findColor(String image, String color, float sim, int x, int y, int w, int h, int findCount, int direction) {
        int rgb = ColorFormatter.parseColor(color);
        // Passing true reports points in image coordinates, not from the region's corner.
        return toJson(scan(image, x, y, w, h, findCount, direction, true, (px, py) -> matches(cache.getPixel(image, px, py), rgb, sim)));
    }

    @Override
    public String findNotColor(String image, String color, float sim, int x, int y, int w, int h, int findCount, int direction,
                               boolean withInput) {
        int rgb = ColorFormatter.parseColor(color);
        // The test is inverted: a point counts when its colour falls outside the tolerance.
        return toJson(scan(image, x, y, w, h, findCount, direction, withInput, (px, py) -> !matches(cache.getPixel(image, px, py), rgb, sim)));
    }

    @Override
    public String findMultiColor(String image, String firstColor, String sequenceColors, float sim, int x, int y, int w, int h,
                                 int findCount, int direction) {
        int rgb = ColorFormatter.parseColor(firstColor);
        // An empty sequenceColors splits into one empty item, which parse rejects with
        // NumberFormatException.
        int[][] rows = ColorFormatter.parse(sequenceColors.split(","));
        // The first colour is tested first, and the && means matchesAll runs only on points that
        // pass it.
        return toJson(scan(image, x, y, w, h, findCount, direction, true,
                (px, py) -> matches(cache.getPixel(image, px, py), rgb, sim) && matchesAll(image, rows, px, py, sim)));
    }

    @Override
    public int cmpColor(String image, int[][] points, float sim, int x, int y, int w, int h) {
        // Offsets in points are measured from the clipped corner: x of -5 clips to 0, so an offset
        // of 2 lands on x 2.
        int[] region = AutoImage.checkXYWH(x, y, w, h, cache.getWidth(image), cache.getHeight(image));
        // An empty region (length 0) makes the comparison fail with -1.
        return region.length == 4 && matchesAll(image, points, region[0], region[1], sim) ? 0 : -1;
    }

    @Override
    public int cmpMultiColor(String image, String groups, float sim, int x, int y, int w, int h) throws JSONException {
        // Each element is a string of comma-separated dx|dy|RRGGBB items; for ["0|0|ff0000",
        // "1|0|00ff00"] where only the second group matches, 1 is returned.
        JSONArray array = new JSONArray(groups);
        for (int i = 0; i < array.length(); i++) {
            if (cmpColor(image, ColorFormatter.parse(array.getString(i).split(",")), sim, x, y, w, h) == 0) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void recycle(String image) {
        cache.recycle(image);
    }

    /** Each channel differs by at most (1 - sim) * 255 + ColorConfig.threshold. */
    private static boolean matches(int pixel, int rgb, float sim) {
        // sim 0.9 gives a tolerance of 25.5 with threshold 0, so a channel difference of 25 passes
        // and 26 fails; sim 1 demands equal channels unless threshold is raised.
        double tolerance = (1 - sim) * 255 + ColorConfig.threshold;
        // Shifts 0, 8 and 16 cover blue, green and red; the alpha byte is never compared.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((pixel >> shift & 0xff) - (rgb >> shift & 0xff)) > tolerance) {
                return false;
            }
        }
        return true;
    }

    /** Whether every {dx, dy, rgb} row matches at its offset from x, y; a point off the image does not. */
    private boolean matchesAll(String image, int[][] rows, int x, int y, float sim) {
        int width = cache.getWidth(image);
        int height = cache.getHeight(image);
        for (int[] row : rows) {
            int px = x + row[0];
            int py = y + row[1];
            // Bounds are checked before getPixel, so an offset past the edge counts as a miss.
            if (px < 0 || py < 0 || px >= width || py >= height || !matches(cache.getPixel(image, px, py), row[2], sim)) {
                return false;
            }
        }
        return true;
    }

    /** The points of the clipped region that pass the test, at most findCount, in direction order. */
    private List<int[]> scan(String image, int x, int y, int w, int h, int findCount, int direction, boolean imageCoordinates,
                             PointTest test) {
        List<int[]> points = new ArrayList<>();
        int[] region = AutoImage.checkXYWH(x, y, w, h, cache.getWidth(image), cache.getHeight(image));
        if (region.length != 4) {
            return points;
        }
        // With image coordinates the origin is 0, 0; otherwise points are relative to the clipped
        // region's corner.
        int originX = imageCoordinates ? 0 : region[0];
        int originY = imageCoordinates ? 0 : region[1];
        // The region is walked as one linear index, so direction only reverses the order of
        // indices.
        int count = region[2] * region[3];
        // Stops once findCount points are found; a findCount of 0 or less gives an empty list.
        for (int i = 0; i < count && points.size() < findCount; i++) {
            // Any direction other than 0 starts at the last index, the bottom-right pixel, and
            // moves backwards.
            int index = direction == 0 ? i : count - 1 - i;
            int px = region[0] + index % region[2];
            // For a region 4 wide whose corner is (2, 1), index 5 gives px 2 + 1 = 3 and py 1 + 1
            // = 2.
            int py = region[1] + index / region[2];
            if (test.test(px, py)) {
                points.add(new int[]{px - originX, py - originY});
            }
        }
        return points;
    }

    private static String toJson(List<int[]> points) {
        StringBuilder json = new StringBuilder("[");
        for (int[] point : points) {
            // A length above 1 means a point already follows the "[", so a comma separates the
            // next one.
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("{\"x\":").append(point[0]).append(",\"y\":").append(point[1]).append('}');
        }
        return json.append(']').toString();
    }
}
