/*
 * Tests ImageCache through both kinds of key. Before each test putImages stores a fresh Bitmap and
 * an equal Mat, and the tests check that reading, rotating, clipping, scaling, binarizing,
 * processing, encoding, saving, converting, recycling and the log switch give the same sizes and
 * pixels for both. Mats are built in BGR order, so red is written as 0, 0, 255.
 */
package app.net.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.gibb.model.AutoImage;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/** The store and its operations on a 4x3 white image with a red pixel at (1, 0), once under a Bitmap key and once under a Mat key. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    /**
     * ARGB ints, as Bitmap.getPixel returns them.
     */
    private static final int RED = 0xffff0000;
    private static final int WHITE = 0xffffffff;
    private static final int BLACK = 0xff000000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ImageCache cache = ImageCache.getInstance();
    private String bitmapKey;
    private String matKey;

    /**
     * OpenCV's native code must be loaded once before any Mat is created.
     */
    @BeforeClass
    public static void loadOpenCv() {
        nu.pattern.OpenCV.loadLocally();
    }

    @Before
    public void putImages() {
        // The Bitmap goes in through cacheBitmap and the Mat through putMat, with the same
        // content.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(WHITE);
        bitmap.setPixel(1, 0, RED);
        bitmapKey = cache.cacheBitmap(bitmap);
        // new Mat takes rows then columns, so 3, 4 is 4 wide and 3 high like the Bitmap; 255 in
        // every channel is white in any channel order.
        Mat mat = new Mat(3, 4, CvType.CV_8UC3, new Scalar(255, 255, 255));
        // put takes row 0, column 1, so red lands at x 1, y 0, with channels B 0, G 0, R 255.
        mat.put(0, 1, 0, 0, 255);
        matKey = cache.putMat(mat);
    }

    private String[] keys() {
        return new String[]{bitmapKey, matKey};
    }

    /** A key's pixel, read through its Bitmap. */
    private int pixel(String key, int x, int y) {
        // Reading through getBitmap also checks how a Mat key converts, apart from the cache's own
        // getPixel.
        return cache.getBitmap(key).getPixel(x, y);
    }

    @Test
    public void storesAndReadsBothKinds() {
        for (String key : keys()) {
            assertTrue(cache.exists(key));
            assertFalse(cache.isRecycled(key));
            assertEquals(4, cache.getWidth(key));
            assertEquals(3, cache.getHeight(key));
            assertEquals(RED, cache.getPixel(key, 1, 0));
            assertEquals(WHITE, cache.getPixel(key, 0, 0));
            assertEquals(RED, pixel(key, 1, 0));
        }
        // getMat is null for a Bitmap key, which is what isMatObject tests.
        assertNull(cache.getMat(bitmapKey));
        assertEquals(4, cache.getMat(matKey).width());
        assertTrue(AutoImage.isMatObject(matKey));
        assertFalse(AutoImage.isMatObject(bitmapKey));
    }

    @Test
    public void rotatesClipsAndScales() {
        for (String key : keys()) {
            // A clockwise quarter turn of 4x3 gives 3x4, and pixel (1, 0) moves to (height - 1 -
            // y, x) = (2, 1).
            String rotated = cache.rotateImage(key, 90);
            assertEquals(3, cache.getWidth(rotated));
            assertEquals(4, cache.getHeight(rotated));
            assertEquals(RED, cache.getPixel(rotated, 2, 1));
            // A half turn moves (1, 0) to (4 - 1 - 1, 3 - 1 - 0) = (2, 2).
            assertEquals(RED, cache.getPixel(cache.rotateImage(key, 180), 2, 2));
            // 45 is not a multiple of 90, so no image key comes back.
            assertNull(cache.rotateImage(key, 45));

            // Clipping from (1, 0) moves the red pixel to (0, 0).
            String clipped = cache.clipImage(key, 1, 0, 2, 2);
            assertEquals(2, cache.getWidth(clipped));
            assertEquals(RED, cache.getPixel(clipped, 0, 0));
            // x 3 plus w 5 passes the 4-wide edge, leaving width 4 - 3 = 1; y 1 plus h 5 passes
            // the bottom, leaving height 3 - 1 = 2.
            String pastTheEdge = cache.clipImage(key, 3, 1, 5, 5);
            assertEquals(1, cache.getWidth(pastTheEdge));
            assertEquals(2, cache.getHeight(pastTheEdge));

            // Scaling takes the exact target size, here twice each side.
            String scaled = cache.scaleImage(key, 8, 6);
            assertEquals(8, cache.getWidth(scaled));
            assertEquals(6, cache.getHeight(scaled));
        }
    }

    @Test
    public void binarizes() {
        for (String key : keys()) {
            // THRESH_BINARY at 127 keeps values above the cut at the maximum and sets the rest to
            // 0; the test expects red below the cut and white above it.
            String binary = cache.binarizeToKey(key, Imgproc.THRESH_BINARY, 127);
            assertEquals(BLACK, pixel(binary, 1, 0));
            assertEquals(WHITE, pixel(binary, 0, 0));
            assertEquals(WHITE, cache.getPixel(binary, 0, 0));
        }
    }

    @Test
    public void denoisesAndThresholds() throws Exception {
        for (String key : keys()) {
            // With an empty options object the defaults are expected to turn the red pixel black
            // and keep white white.
            String processed = cache.processImage(key, new JSONObject());
            assertEquals(BLACK, pixel(processed, 1, 0));
            assertEquals(WHITE, pixel(processed, 3, 2));
        }
        // The original Bitmap image is saved as PNG, and encodeFileToBytes with "{}" is expected
        // to return bytes that already carry the same black and white result.
        String path = folder.newFile("image.png").getPath();
        cache.saveImage(bitmapKey, path);
        byte[] png = cache.encodeFileToBytes(path, "{}");
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(BLACK, decoded.getPixel(1, 0));
        assertEquals(WHITE, decoded.getPixel(3, 2));
    }

    @Test
    public void encodesAndSaves() throws Exception {
        for (String key : keys()) {
            // A base64 round trip through PNG must keep red at (1, 0) for both kinds.
            byte[] png = Base64.decode(cache.toBase64(key, "png", 100), Base64.DEFAULT);
            assertEquals(RED, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(1, 0));
            // Naming the file after the key keeps the two kinds' files apart.
            File file = new File(folder.getRoot(), key + ".png");
            assertTrue(cache.saveImage(key, file.getPath()));
            assertEquals(RED, BitmapFactory.decodeFile(file.getPath()).getPixel(1, 0));
        }
    }

    @Test
    public void convertsBetweenKinds() {
        String fromBitmap = cache.convertBitmapKeyToMatKey(bitmapKey);
        // Mat.get gives channels in BGR order, so {0, 0, 255} is red; the tolerance of 0 demands
        // exact values.
        assertArrayEquals(new double[]{0, 0, 255}, cache.getMat(fromBitmap).get(0, 1), 0);
        String fromMat = cache.convertMatToKey(matKey);
        // The Mat key converts to a Bitmap key, so no Mat is stored under it.
        assertNull(cache.getMat(fromMat));
        assertEquals(RED, cache.getPixel(fromMat, 1, 0));
        // Both settings, 0 and 1, of the conversion must give the same BGR red at (1, 0).
        for (int useBitmap = 0; useBitmap <= 1; useBitmap++) {
            cache.setConvertUseBitmap(useBitmap);
            assertArrayEquals(new double[]{0, 0, 255}, cache.toMat(bitmapKey).get(0, 1), 0);
        }
        for (String key : keys()) {
            // The copy covers the whole image, hence width 4 and red at (1, 0).
            Bitmap copy = cache.clipBitmapKeyToBitmapKey(key);
            assertEquals(4, copy.getWidth());
            assertEquals(RED, copy.getPixel(1, 0));
        }
    }

    @Test
    public void recycledKeysAreGone() {
        for (String key : keys()) {
            // After recycle, queries on the key report absence: width 0, rotation null and base64
            // an empty string.
            cache.recycle(key);
            assertTrue(cache.isRecycled(key));
            assertFalse(cache.exists(key));
            assertEquals(0, cache.getWidth(key));
            assertNull(cache.rotateImage(key, 90));
            assertEquals("", cache.toBase64(key, "png", 100));
        }
        // The loop recycled both keys, so fresh images are stored before each of clearAll and
        // releaseAll is checked.
        putImages();
        cache.clearAll();
        assertFalse(cache.exists(bitmapKey) || cache.exists(matKey));
        putImages();
        cache.releaseAll();
        assertFalse(cache.exists(bitmapKey) || cache.exists(matKey));
    }

    @Test
    public void switchesLogging() {
        // setLogEnabled returns the state it has just set.
        assertTrue(cache.setLogEnabled(true, true));
        assertTrue(cache.isLogEnabled());
        assertFalse(cache.setLogEnabled(false, true));
        assertFalse(cache.isLogEnabled());
    }
}
