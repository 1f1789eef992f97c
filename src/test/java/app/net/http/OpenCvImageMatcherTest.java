/*
 * Checks that the matcher's colour searches give the same answers whether an image is held as a
 * Bitmap or as an OpenCV Mat. Before each test, a 4x3 PNG is written and read twice, giving one
 * key per mode, and most tests run the same assertions over both keys. The colour tolerance and
 * the screen property are static state shared between tests, so both are reset after each test.
 * OpenCV's native library is loaded once for the class, before any Mat is read.
 */
package app.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Colour tasks on a 4x3 white image with red at (1, 0) and (2, 1), green at (3, 2) and
 * F50000 at (0, 2), read once as a Bitmap key and once as a Mat key.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenCvImageMatcherTest {

    /**
     * The red pixels come out in row order, so (1, 0) on row 0 comes before (2, 1) on row 1.
     */
    private static final String RED_POINTS = "[{\"x\":1,\"y\":0},{\"x\":2,\"y\":1}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final OpenCvImageMatcher matcher = new OpenCvImageMatcher();
    private String path;
    private String[] keys;

    @BeforeClass
    public static void loadOpenCv() {
        // This must run before readImages, because the Mat-mode read needs OpenCV's native code.
        nu.pattern.OpenCV.loadLocally();
    }

    @Before
    public void readImages() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffffffff);
        bitmap.setPixel(1, 0, 0xffff0000);
        bitmap.setPixel(2, 1, 0xffff0000);
        bitmap.setPixel(3, 2, 0xff00ff00);
        // F50000 is 245 in red against red's 255. That gap of 10 is what the tolerance tests
        // probe.
        bitmap.setPixel(0, 2, 0xfff50000);
        File file = folder.newFile("image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the exact pixel colours survive the round trip through the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        path = file.getPath();
        keys = new String[2];
        // The loop index is the mode flag, so keys[0] is the Bitmap read and keys[1] is the Mat
        // read. The matcher is left in Mat mode afterwards.
        for (int useMat = 0; useMat <= 1; useMat++) {
            matcher.useOpencvMat(useMat);
            keys[useMat] = matcher.readImage(path);
        }
    }

    @After
    public void reset() {
        // Tolerance is static, so a raised threshold would otherwise leak into later tests.
        ColorConfig.threshold = 0;
        System.clearProperty(device.ScreenCapture.SCREEN_PROPERTY);
    }

    @Test
    public void readsImagesAsBitmapsOrMatsAndRecyclesThem() {
        ImageCache cache = ImageCache.getInstance();
        // A Bitmap-mode key has no Mat behind it.
        assertNull(cache.getMat(keys[0]));
        assertEquals(4, cache.getMat(keys[1]).width());
        for (int useMat = 0; useMat <= 1; useMat++) {
            assertEquals(0xffff0000, cache.getPixel(keys[useMat], 1, 0));
            matcher.recycle(keys[useMat]);
            assertTrue(cache.isRecycled(keys[useMat]));
        }
        // Robolectric's BitmapFactory makes up a Bitmap for a file it can't read, so only the Mat read is checked
        assertNull(matcher.readImage(path + ".missing"));
    }

    @Test
    public void findsColor() {
        for (String key : keys) {
            assertEquals(RED_POINTS, matcher.findColor(key, "FF0000", 1, 0, 0, 0, 0, 100, 0));
        }
    }

    @Test
    public void findsNotColorInImageOrRegionCoordinates() {
        for (String key : keys) {
            // The region starting at (1, 0), 2 wide and 1 high, holds red (1, 0) and white (2, 0).
            // So the true flag gives the image point (2, 0), and false gives it relative to the
            // corner as (1, 0).
            assertEquals("[{\"x\":2,\"y\":0}]", matcher.findNotColor(key, "#ff0000", 1, 1, 0, 2, 1, 100, 0, true));
            assertEquals("[{\"x\":1,\"y\":0}]", matcher.findNotColor(key, "#ff0000", 1, 1, 0, 2, 1, 100, 0, false));
        }
    }

    @Test
    public void findsMultiColor() {
        for (String key : keys) {
            // From the red anchor at (1, 0), the offsets reach (2, 1) red and (3, 2) green. Offset
            // 1|2 instead lands on white (2, 2), so nothing matches.
            assertEquals("[{\"x\":1,\"y\":0}]", matcher.findMultiColor(key, "FF0000", "1|1|FF0000,2|2|00FF00", 1, 0, 0, 0, 0, 100, 0));
            assertEquals("[]", matcher.findMultiColor(key, "FF0000", "1|1|FF0000,1|2|00FF00", 1, 0, 0, 0, 0, 100, 0));
        }
    }

    @Test
    public void comparesColorsFromTheRegionCorner() {
        for (String key : keys) {
            // 0 means every point matched and -1 means one failed. In the second call, the offsets
            // count from the region corner (1, 1).
            assertEquals(0, matcher.cmpColor(key, ColorFormatter.parse(new String[]{"1|0|FF0000", "3|2|0x00FF00"}), 1, 0, 0, 0, 0));
            assertEquals(0, matcher.cmpColor(key, ColorFormatter.parse(new String[]{"0|0|FF0000", "1|1|FF0000"}), 1, 1, 0, 0, 0));
            assertEquals(-1, matcher.cmpColor(key, ColorFormatter.parse(new String[]{"1|0|FF0000", "0|0|FF0000"}), 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void comparesMultiColorGroups() throws Exception {
        for (String key : keys) {
            // The result is the index of the first matching group. Group 0 fails on white (0, 0),
            // and group 1 matches.
            assertEquals(1, matcher.cmpMultiColor(key, "[\"0|0|FF0000\",\"1|0|FF0000,2|1|FF0000\"]", 1, 0, 0, 0, 0));
            assertEquals(-1, matcher.cmpMultiColor(key, "[\"0|0|FF0000\"]", 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void capturesTheScreenOnlyWhenThereIsAFrame() {
        // With no screen property set, capture can't start and there is no frame.
        assertFalse(matcher.requestScreenCapture(10000, 0));
        assertNull(matcher.captureFullScreen());
        System.setProperty(device.ScreenCapture.SCREEN_PROPERTY, path);
        assertTrue(matcher.requestScreenCapture(10000, 0));
        for (int useMat = 0; useMat <= 1; useMat++) {
            matcher.useOpencvMat(useMat);
            String screen = matcher.captureFullScreen();
            assertEquals(useMat == 1, ImageCache.getInstance().getMat(screen) != null);
            assertEquals(RED_POINTS, matcher.findColor(screen, "FF0000", 1, 0, 0, 0, 0, 100, 0));
        }
    }

    @Test
    public void clipsTheRegionAndKeepsCountAndOrder() {
        for (String key : keys) {
            // The region is clipped to the image: y runs from -5 up to 2, keeping rows 0 and 1,
            // and x starts at 2. So only (2, 1) stays.
            assertEquals("[{\"x\":2,\"y\":1}]", matcher.findColor(key, "FF0000", 1, 2, -5, 10, 7, 100, 0));
            // A start at x = 5 lies past the 4-pixel width, so the region is empty.
            assertEquals("[]", matcher.findColor(key, "FF0000", 1, 5, 0, 2, 2, 100, 0));
            // A count of 1 keeps only the first hit, and direction 1 reverses the order.
            assertEquals("[{\"x\":1,\"y\":0}]", matcher.findColor(key, "FF0000", 1, 0, 0, 0, 0, 1, 0));
            assertEquals("[{\"x\":2,\"y\":1},{\"x\":1,\"y\":0}]", matcher.findColor(key, "FF0000", 1, 0, 0, 0, 0, 100, 1));
        }
    }

    @Test
    public void matchesWithinTheToleranceOnly() {
        String withF5 = "[{\"x\":1,\"y\":0},{\"x\":2,\"y\":1},{\"x\":0,\"y\":2}]";
        for (String key : keys) {
            ColorConfig.threshold = 10;
            assertEquals(withF5, matcher.findColor(key, "FF0000", 1, 0, 0, 0, 0, 100, 0));
            ColorConfig.threshold = 9;
            assertEquals(RED_POINTS, matcher.findColor(key, "FF0000", 1, 0, 0, 0, 0, 100, 0));
            ColorConfig.threshold = 0;
            // Similarity 0.96 admits F50000 just as threshold 10 does.
            assertEquals(withF5, matcher.findColor(key, "FF0000", 0.96f, 0, 0, 0, 0, 100, 0));
        }
    }

    @Test
    public void rejectsMalformedColorItems() {
        assertThrows(RuntimeException.class, () -> ColorFormatter.parse(new String[]{"1|0"}));
        assertThrows(NumberFormatException.class, () -> ColorFormatter.parse(new String[]{"1|0|red"}));
        // An empty colour string fails to parse as a number.
        assertThrows(NumberFormatException.class, () -> matcher.findColor(keys[0], "", 1, 0, 0, 0, 0, 100, 0));
    }
}
