/*
 * Keeps images in memory under generated string keys so callers can refer to them by key. Android
 * Bitmaps live in one concurrent map and OpenCV Mats live in the nested MatCache. Most public
 * methods first ask AutoImage.isMatObject whether a key names a Mat and route to MatCache;
 * otherwise they look the key up in the bitmap map. Operations such as rotate, clip, scale and
 * threshold store their output under a fresh key and return that key, leaving the source entry in
 * place. The caller must later pass each returned key to recycle, or clear everything. One lazily
 * created instance is shared through getInstance.
 */
package app.net.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.launcher3.StringFog;
import com.gibb.model.AutoImage;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageCache {

    /**
     * Created on the first call to getInstance, which is synchronized so concurrent first calls
     * share one object.
     */
    private static ImageCache instance;

    /**
     * Bitmaps by key. A ConcurrentHashMap allows access from several threads but throws on a null
     * key, which is why lookups check for null first.
     */
    private Map<String, Bitmap> bitmapCache = null;
    /**
     * Holds the Mat images. Its inner map is swapped out wholesale by clearLater, so reach Mats
     * through this object rather than keeping a reference to its map.
     */
    private MatCache matCache = null;

    private ImageCache() {
        initCaches();
    }

    private void initCaches() {
        matCache = new MatCache();
        bitmapCache = new ConcurrentHashMap<>();
    }

    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * 释放图片
     */
    public void recycle(String imageKey) {
        // A null or unknown key does nothing. A Mat key is released and removed by MatCache. A
        // bitmap key has its Bitmap recycled and then removed from the map.
        if (imageKey == null) {
            return;
        }
        if (AutoImage.isMatObject(imageKey)) {
            matCache.release(imageKey);
            return;
        }
        try {
            Bitmap bitmap = getBitmap(imageKey);
            if (bitmap == null) {
                return;
            }
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            // Only asks the VM to collect sooner, so the recycled pixel memory may be reclaimed
            // earlier; nothing depends on it.
            System.gc();
        } catch (Exception e) {
        }
        // Runs after the recycle block even if that block threw, so once a bitmap was found its
        // entry is always dropped.
        try {
            bitmapCache.remove(imageKey);
        } catch (Exception e) {
        }
    }



    /**
     * 释放所有图片
     */
    public void clearAll() {


        // Mats are handed to a background thread for delayed release, while bitmaps are recycled
        // here on the calling thread before the map is emptied.
        matCache.clearLater();

        if (bitmapCache == null) {
            return;
        }
        // Iterating a ConcurrentHashMap key set does not throw when other threads change the map,
        // so no lock is held during the loop.
        for (String key : bitmapCache.keySet()) {
            try {
                Bitmap bitmap = bitmapCache.get(key);
                if (bitmap == null) {
                    continue;
                }
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
            }
        }
        bitmapCache.clear();
    }

    public boolean exists(String imageKey) {
        // A Mat key counts as existing while it is in its map. A bitmap key also needs its Bitmap
        // unrecycled, so a recycled entry still in the map reports false.
        if (imageKey == null) {
            return false;
        }
        if (AutoImage.isMatObject(imageKey)) {
            return matCache.isCached(imageKey);
        }
        Bitmap bitmap = getBitmap(imageKey);
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        return true;
    }

    public void releaseAll() {

        // Performs the same steps as clearAll.
        matCache.clearLater();

        if (bitmapCache == null) {
            return;
        }
        for (String key : bitmapCache.keySet()) {
            try {
                Bitmap bitmap = bitmapCache.get(key);
                if (bitmap == null) {
                    continue;
                }
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
            }
        }
        bitmapCache.clear();
    }

    /**
     * Static, so setting it through any instance changes the one class-wide flag that isLogEnabled
     * reads.
     */
    public static boolean logEnabled = false;

    public boolean setLogEnabled(boolean enabled, boolean write2File) {
        // Sets only this class's flag. The value returned is ImageLog.logEnabled, a separate flag,
        // read after ImageLog.refresh when write2File is true.
        logEnabled = enabled;
        if (write2File) {
            ImageLog.refresh();
        }
        return ImageLog.logEnabled;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean saveImage(String imageKey, String path) {
        // Mats are written with OpenCV imwrite, which picks the format from the path's extension;
        // bitmaps go through AutoImage.saveTo. A missing bitmap gives false.
        if (AutoImage.isMatObject(imageKey)) {
            return matCache.saveMat(imageKey, path);
        }
        Bitmap bitmap = getBitmap(imageKey);
        if (bitmap == null) {
            return false;
        }
        return AutoImage.saveTo(bitmap, path);
    }

    public Mat getMat(String imageKey) {
        // Looks only in the Mat map, so a bitmap key yields null.
        return matCache.getMat(imageKey);
    }


    public String toBase64(String imageKey, String format, int quality) {
        // A missing bitmap gives an empty string, while a missing Mat gives null from matToBase64.
        if (AutoImage.isMatObject(imageKey)) {
            return matCache.matToBase64(imageKey, format, quality);
        }
        Bitmap bitmap = getBitmap(imageKey);
        if (bitmap == null) {
            return "";
        }
        return AutoImage.toBase64(bitmap, format, quality);
    }

    public boolean isRecycled(String image) {
        if (AutoImage.isMatObject(image)) {
            // For both kinds of key, an image that is no longer cached reports true.
            return matCache.isMissing(image);
        }
        Bitmap bitmap = getBitmap(image);
        if (bitmap == null) {
            return true;
        }
        return bitmap.isRecycled();
    }

    public Bitmap getBitmap(String imageKey) {
        // For a Mat key, each call builds a new Bitmap through matToBitmap, so callers that skip
        // the isMatObject check, such as toMat, work on a converted copy.
        if (AutoImage.isMatObject(imageKey)) {
            Mat mat = getMat(imageKey);
            return AutoImage.matToBitmap(mat);
        }
        // This check comes after the Mat branch, so isMatObject is handed null keys too.
        if (imageKey == null) {
            return null;
        }
        return bitmapCache.get(imageKey);
    }

    public int getWidth(String imageKey) {
        // A missing image reports a width of 0, and getHeight below does the same for height.
        if (AutoImage.isMatObject(imageKey)) {
            return matCache.getMatWidth(imageKey);
        }
        Bitmap bitmap = getBitmap(imageKey);
        if (bitmap == null) {
            return 0;
        }
        return bitmap.getWidth();
    }

    public int getHeight(String imageKey) {
        if (AutoImage.isMatObject(imageKey)) {
            return matCache.getMatHeight(imageKey);
        }
        Bitmap bitmap = getBitmap(imageKey);
        if (bitmap == null) {
            return 0;
        }
        return bitmap.getHeight();
    }

    /**
     * Stores OpenCV Mats under generated keys and runs the Mat-side operations. Each derived Mat
     * is stored through putMat and its new key returned, while the source entry stays in the map.
     */
    public static class MatCache {
        /**
         * Replaced by clearLater, so methods read the field on each call rather than holding the
         * map.
         */
        private Map<String, Mat> matMap = new ConcurrentHashMap<>();

        public int getMatWidth(String imageKey) {
            Mat mat = getMat(imageKey);
            if (mat == null) {
                return 0;
            }
            return mat.width();
        }

        public int getMatHeight(String imageKey) {
            Mat mat = getMat(imageKey);
            if (mat == null) {
                return 0;
            }
            return mat.height();
        }

        public Mat getMat(String image) {
            if (image == null) {
                return null;
            }
            return matMap.get(image);
        }

        public boolean isMissing(String image) {
            return getMat(image) == null;
        }

        public boolean isCached(String image) {
            return !isMissing(image);
        }

        /**
         * Mat.get takes the row, then the column, hence (y, x). With fewer than three channels the
         * first value serves as red, green and blue. Otherwise channels are read in BGR order, so
         * [10, 20, 30] becomes rgb(30, 20, 10). A missing key gives -1.
         */
        public int getPixel(String image, int x, int y) {
            Mat mat = matMap.get(image);
            if (mat == null) {
                return -1;
            }
            double[] dd = mat.get(y, x);
            if (dd.length < 3) {
                return ColorUtil.rgb((int) (dd[0]), (int) (dd[0]), (int) (dd[0]));
            }
            return ColorUtil.rgb((int) (dd[2]), (int) (dd[1]), (int) (dd[0]));
        }

        public boolean release(String image) {
            // ImageLog.releaseMat runs before the entry is removed. Returns false when the key is
            // not present.
            Mat mat = getMat(image);
            if (mat == null) {
                return false;
            }
            ImageLog.releaseMat(mat);
            matMap.remove(image);
            return true;
        }

        public String matToBase64(String image, String format, int quality) {
            // A missing Mat gives null and a failed conversion gives an empty string. The
            // temporary Bitmap is recycled in finally whether or not encoding succeeded, and the
            // Mat stays cached.
            Mat mat = matMap.get(image);
            if (mat == null) {
                return null;
            }
            Bitmap bitmap = AutoImage.matToBitmap(mat);
            if (bitmap == null) {
                return "";
            }
            try {
                return AutoImage.toBase64(bitmap, format, quality);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    bitmap.recycle();
                } catch (Exception e) {
                }
            }
            return "";
        }

        public boolean saveMat(String source, String path) {
            // A missing key or an exception from imwrite both give false.
            Mat mat = matMap.get(source);
            if (mat == null) {
                return false;
            }
            try {
                return Imgcodecs.imwrite(path, mat);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        // 换上新的Map，旧Map中的Mat在后台线程中延迟释放
        public void clearLater() {
            // Swapping in the new map first sends every later put and lookup to it at once. The
            // old Mats are released only after a 500 ms pause, so a Mat fetched just before the
            // swap stays usable for that long.
            if (matMap == null) {
                return;
            }
            final Map<String, Mat> oldMap = matMap;
            matMap = new ConcurrentHashMap<>();
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                    }

                    System.out.println(StringFog.decrypt(""));
                    for (String key : oldMap.keySet()) {
                        ImageLog.releaseMat(oldMap.get(key));
                    }
                    System.out.println(StringFog.decrypt(""));
                    // Drops the old references only after every old Mat has been passed to
                    // releaseMat.
                    oldMap.clear();
                }
            }.start();
        }

        public String rotateMat(String image, int degree) {
            // Only -90, 90, 180 and -180 are accepted: 90 maps to ROTATE_90_CLOCKWISE and -90 to
            // counterclockwise. Any other angle releases the unused output Mat and returns null.
            try {
                Mat mat = matMap.get(image);
                if (mat == null) {
                    return null;
                }
                Mat rotatedMat = new Mat();
                if (degree == -90) {
                    Core.rotate(mat, rotatedMat, Core.ROTATE_90_COUNTERCLOCKWISE);
                } else if (degree == 90) {
                    Core.rotate(mat, rotatedMat, Core.ROTATE_90_CLOCKWISE);
                } else if (degree == 180 || degree == -180) {
                    Core.rotate(mat, rotatedMat, Core.ROTATE_180);
                } else {
                    rotatedMat.release();
                    return null;
                }
                return putMat(rotatedMat);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public String resizeMat(String image, int dstWidth, int dstHeight) {
            // A missing source gives an empty string, while a failed resize gives null. Size takes
            // width first, then height.
            Mat mat = matMap.get(image);
            if (mat == null) {
                return "";
            }
            try {
                Size size = new Size(dstWidth, dstHeight);
                Mat resizedMat = new Mat();
                Imgproc.resize(mat, resizedMat, size);
                return putMat(resizedMat);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public String clipMat(String image, int offsetX, int offsetY, int clipWidth, int clipHeight) {
            Mat mat = matMap.get(image);
            if (mat == null) {
                return "";
            }
            try {
                // checkXYWHMat may adjust the rectangle; any result other than four values aborts
                // with an empty string.
                int[] values = AutoImage.checkXYWHMat(offsetX, offsetY, clipWidth, clipHeight, mat);
                if (values.length != 4) {
                    return "";
                }
                offsetX = values[0];
                offsetY = values[1];
                clipWidth = values[2];
                clipHeight = values[3];
                // Negative offsets become 0 and non-positive sizes mean the full width or height.
                // For example, (-5, 10, 0, 50) on a 100x80 Mat becomes Rect(0, 10, 100, 50),
                // assuming checkXYWHMat returned those values unchanged.
                offsetX = offsetX < 0 ? 0 : offsetX;
                offsetY = offsetY < 0 ? 0 : offsetY;
                clipWidth = clipWidth <= 0 ? mat.width() : clipWidth;
                clipHeight = clipHeight <= 0 ? mat.height() : clipHeight;
                // This constructor makes a region view that shares pixel data with the source Mat
                // rather than copying it. Writes to either one show in the other, and the shared
                // pixels live until both are released.
                Mat clippedMat = new Mat(mat, new Rect(offsetX, offsetY, clipWidth, clipHeight));
                return putMat(clippedMat);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public String processMat(String image, JSONObject json) throws Exception {
            // A null config becomes an empty object, so every parameter takes its default: d 0,
            // blockSize 7, C 10, max 255, and method and type 0 (mean adaptive, binary).
            if (json == null) {
                json = new JSONObject();
            }
            Mat java_gray = new Mat();
            Mat bilateralFilteredImage = new Mat();
            Mat java_binary = new Mat();
            try {
                Mat mat = matMap.get(image);
                if (mat == null) {
                    return null;
                }
                // BGR→灰色
                Imgproc.cvtColor(mat, java_gray, Imgproc.COLOR_BGR2GRAY);
                //双边滤波
                int d = json.optInt(StringFog.decrypt(""), 0);
                // Sigma values come from d, with integer division for the space sigma; for
                // example, d = 5 gives sigmaColor 10 and sigmaSpace 2.
                Imgproc.bilateralFilter(java_gray, bilateralFilteredImage, d, d * 2, d / 2);
                //二值化
                int adaptiveMethod = json.optInt(StringFog.decrypt(""), 0);
                int blockSize = json.optInt(StringFog.decrypt(""), 7);
                int c = json.optInt(StringFog.decrypt(""), 10);
                int thresholdType = json.optInt(StringFog.decrypt(""), 0);
                int maxResult = json.optInt(StringFog.decrypt(""), 255);//自适应阈值二值化后最大值
                Imgproc.adaptiveThreshold(bilateralFilteredImage, java_binary, maxResult, adaptiveMethod, thresholdType, blockSize, c);


                return   putMat(java_binary);
            } catch (Exception e) {
                e.printStackTrace();
                // The binary result is released only on failure. On success it is owned by the map
                // through putMat, while the two intermediate Mats are always freed in finally.
                java_binary.release();

                Log.e(StringFog.decrypt(""), StringFog.decrypt("") + e + StringFog.decrypt("") + ImageLog.logEnabled);
            } finally {
                java_gray.release();
                bilateralFilteredImage.release();
            }
            return null;
        }

        // 二值化处理
        public String thresholdMat(String image, int type, int thresh) {
            // Converts BGR to gray and applies a fixed threshold with a maximum of 255. The type
            // value is passed straight through as an OpenCV threshold flag.
            try {
                Mat mat = matMap.get(image);
                if (mat == null) {
                    return null;
                }
                Mat grayMat = new Mat();

                Imgproc.cvtColor(mat, grayMat, Imgproc.COLOR_BGR2GRAY);


                Mat binaryMat = new Mat();
                Imgproc.threshold(grayMat, binaryMat, thresh, 255, type);

                // The gray Mat is freed once the binary result exists; only the binary Mat goes
                // into the map.
                grayMat.release();
                return putMat(binaryMat);
            } catch (Exception e) {
                Log.e(StringFog.decrypt(""), StringFog.decrypt("") + e + StringFog.decrypt("") + ImageLog.logEnabled);

            }
            return null;
        }

        public String putMat(Mat mat) {
            // Every call makes a fresh random key, so putting the same Mat twice creates two
            // entries. The map then owns the Mat until release or clearLater frees it.
            if (mat == null) {
                return null;
            }
            String key = UUID.randomUUID().toString().replaceAll(StringFog.decrypt(""), "") + StringFog.decrypt("");
            matMap.put(key, mat);
            return key;
        }


    }


    /**
     * 复制Bitmap并放入缓存，返回键
     */
    public String cacheBitmap(Bitmap bitmap) {
        // Stores a mutable ARGB_8888 copy, so the caller keeps its own bitmap and may recycle it.
        if (bitmap == null) {
            return null;
        }
        return putBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true), StringFog.decrypt(""));
    }


    public String putBitmap(Bitmap bitmap, String imageKey) {
        if (bitmap == null) {
            return null;
        }
        // The caller's key argument becomes only the tail of a new random key. Later lookups must
        // use the returned value, not the argument.
        imageKey = UUID.randomUUID().toString().replaceAll(StringFog.decrypt(""), "") + StringFog.decrypt("") + imageKey;
        bitmapCache.put(imageKey, bitmap);
        return imageKey;
    }

    public String rotateImage(String imageKey, int degree) {
        if (AutoImage.isMatObject(imageKey)) {
            return matCache.rotateMat(imageKey, degree);
        }
        Bitmap bitmap = getBitmap(imageKey);
        if (bitmap == null) {
            return null;
        }
        // Whatever bitmapRotate returns is stored under a fresh key, and the source entry stays
        // cached; clipImage and scaleImage follow the same pattern.
        bitmap = AutoImage.bitmapRotate(bitmap, degree);
        return putBitmap(bitmap, StringFog.decrypt(""));
    }

    public String clipImage(String imageKey, int offsetX, int offsetY, int clipWidth, int clipHeight) {
        if (AutoImage.isMatObject(imageKey)) {
            return matCache.clipMat(imageKey, offsetX, offsetY, clipWidth, clipHeight);
        }
        Bitmap bitmap = getBitmap(imageKey);
        if (bitmap == null) {
            return null;
        }

        bitmap = AutoImage.clipBitmap(bitmap, offsetX, offsetY, clipWidth, clipHeight, false);

        return putBitmap(bitmap, StringFog.decrypt(""));
    }

    public String scaleImage(String imageKey, int width, int height) {
        if (AutoImage.isMatObject(imageKey)) {
            return matCache.resizeMat(imageKey, width, height);
        }
        Bitmap bitmap = getBitmap(imageKey);
        if (bitmap == null) {
            return null;
        }
        bitmap = AutoImage.scaleBitmap(bitmap, width, height);

        return putBitmap(bitmap, StringFog.decrypt(""));
    }


    public byte[] encodeFileToBytes(String image, String config) {
        // Invalid or null config text falls back to an empty JSON object, so every filter
        // parameter takes its default.
        JSONObject json = null;
        try {
            json = new JSONObject(config);
        } catch (Exception e) {
        }
        if (json == null) {
            json = new JSONObject();
        }
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(image);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            // denoiseAndThreshold builds its own result bitmap, so the decoded file bitmap is
            // recycled in finally whether encoding succeeds or fails.
            return AutoImage.bitmapToByteArray(denoiseAndThreshold(bitmap, json), StringFog.decrypt(""), 100);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return null;
    }

    // 降噪并二值化，返回新的Bitmap
    public Bitmap denoiseAndThreshold(Bitmap srcImage, JSONObject json) {
        // Uses the same pipeline as processMat, but starts from RGBA because Utils.bitmapToMat
        // produces a four-channel RGBA Mat. A null source gives null.
        if (srcImage == null) {
            return null;
        }
        // 初始化Mat对象
        Mat rgbaMat = new Mat();
        Mat java_gray = new Mat();
        Mat bilateralFilteredImage = new Mat();
        Mat java_binary = new Mat();
        try {
            Utils.bitmapToMat(srcImage, rgbaMat);

            // RGBA→灰色
            Imgproc.cvtColor(rgbaMat, java_gray, Imgproc.COLOR_RGBA2GRAY);
            //双边滤波
            int d = json.optInt(StringFog.decrypt(""), 0);
            Imgproc.bilateralFilter(java_gray, bilateralFilteredImage, d, d * 2, d / 2);
            //二值化
            int adaptiveMethod = json.optInt(StringFog.decrypt(""), 0);
            int blockSize = json.optInt(StringFog.decrypt(""), 7);
            // adaptiveThreshold needs an odd block size greater than 1, so values below 3 are
            // raised to 3.
            if (blockSize < 3) {
                blockSize = 3;
            }
            int c = json.optInt(StringFog.decrypt(""), 10);
            int thresholdType = json.optInt(StringFog.decrypt(""), 0);
            int maxResult = json.optInt(StringFog.decrypt(""), 255);//自适应阈值二值化后最大值
            Imgproc.adaptiveThreshold(bilateralFilteredImage, java_binary, maxResult, adaptiveMethod, thresholdType, blockSize, c);
            Bitmap resultBitmap = Bitmap.createBitmap(java_binary.width(), java_binary.height(), Bitmap.Config.ARGB_8888);
            // The single-channel binary Mat is copied into the new bitmap as gray pixels. This
            // must happen before finally releases java_binary.
            Utils.matToBitmap(java_binary, resultBitmap);

            return resultBitmap;
        } catch (Exception e) {
            Log.e(StringFog.decrypt(""), StringFog.decrypt("") + e + StringFog.decrypt("") + ImageLog.logEnabled);
        } finally {
            rgbaMat.release();
            java_gray.release();
            bilateralFilteredImage.release();
            java_binary.release();
        }
        return null;
    }

    // 二值化处理
    public Bitmap thresholdBitmap(Bitmap srcImage, int type, int thresh) throws Exception {
        // Works on an ARGB_8888 copy, so the source bitmap is never converted or recycled. The
        // copy is recycled in finally after the result has been written into a separate bitmap.
        if (srcImage == null) {
            return null;
        }
        Bitmap rgbaBitmap = null;
        try {
            Mat rgbaMat = new Mat();
            rgbaBitmap = srcImage.copy(Bitmap.Config.ARGB_8888, true);
            Utils.bitmapToMat(rgbaBitmap, rgbaMat);

            Mat grayMat = new Mat();

            Imgproc.cvtColor(rgbaMat, grayMat, Imgproc.COLOR_RGBA2GRAY);
            Mat binaryMat = new Mat();
            Imgproc.threshold(grayMat, binaryMat, thresh, 255, type);
            Bitmap resultBitmap = Bitmap.createBitmap(binaryMat.width(), binaryMat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(binaryMat, resultBitmap);
            rgbaMat.release();
            grayMat.release();
            binaryMat.release();
            return resultBitmap;
        } catch (Exception e) {
            Log.e(StringFog.decrypt(""), StringFog.decrypt("") + e + StringFog.decrypt("") + ImageLog.logEnabled);
        } finally {
            if (rgbaBitmap != null) {
                try {
                    rgbaBitmap.recycle();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * 二值化处理
     */
    public String binarizeToKey(String image, int type, int thresh) {
        // Mat keys produce a new Mat entry and bitmap keys produce a new bitmap entry. An
        // exception or a null result gives null.
        if (AutoImage.isMatObject(image)) {
            return matCache.thresholdMat(image, type, thresh);
        }
        Bitmap bitmap = getBitmap(image);
        if (bitmap == null) {
            return null;
        }
        try {
            bitmap = thresholdBitmap(bitmap, type, thresh);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(StringFog.decrypt(""), StringFog.decrypt("") + e + "  ");
            bitmap = null;
        }
        if (bitmap == null) {
            return null;
        } else {
            return putBitmap(bitmap, StringFog.decrypt(""));
        }
    }

    /**
     * 降噪并二值化，结果放入缓存并返回键
     */
    public String processImage(String image, JSONObject json) {
        // A failure in the Mat path gives an empty string, while a missing bitmap or a failed
        // bitmap pipeline gives null.
        if (AutoImage.isMatObject(image)) {
            try {
                return matCache.processMat(image, json);
            } catch (Exception e) {
                return "";
            }
        }
        Bitmap bitmap = getBitmap(image);
        if (bitmap == null) {
            return null;
        }
        try {
            bitmap = denoiseAndThreshold(bitmap, json);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(StringFog.decrypt(""), StringFog.decrypt("") + e + "  ");
            bitmap = null;
        }
        if (bitmap == null) {
            return null;
        } else {
            return putBitmap(bitmap, StringFog.decrypt(""));
        }
    }

    public Bitmap clipBitmapKeyToBitmapKey(String image) {
        // Returns a Bitmap rather than a key. A Mat key yields a conversion, and a bitmap key
        // yields a clip of the whole image; neither result is stored in the cache.
        if (AutoImage.isMatObject(image)) {
            Mat mat = matCache.getMat(image);
            return AutoImage.matToBitmap(mat);
        }
        Bitmap bitmap = getBitmap(image);
        if (bitmap == null) {
            return null;
        }
        if (bitmap.isRecycled()) {
            return null;
        }
        return AutoImage.clipBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), false);
    }

    public String convertBitmapKeyToMatKey(String image) {
        // getBitmap is called without a Mat check, so a Mat key is first converted to a Bitmap and
        // then stored as a new Mat entry.
        Bitmap bitmap = getBitmap(image);
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Mat mat = AutoImage.bitmapToMat(bitmap);
        if (mat == null) {
            return null;
        }
        return putMat(mat);
    }

    public String convertMatToKey(String image) {
        // A missing or empty Mat gives null. The converted bitmap gets its own key and the Mat
        // stays cached.
        Mat mat = getMat(image);
        if (mat == null) {
            return null;
        }
        if (mat.empty()) {
            return null;
        }
        Bitmap bitmap = AutoImage.matToBitmap(mat);
        if (bitmap == null) {
            return null;
        }
        return putBitmap(bitmap, StringFog.decrypt(""));
    }

    public Mat toMat(String image) {
        // The returned Mat is not stored by this method, so it is not freed by recycle or
        // clearLater.
        Bitmap bitmap = getBitmap(image);
        if (bitmap == null) {
            return null;
        }
        if (bitmap.isRecycled()) {
            return null;
        }
        return AutoImage.convertMat(bitmap);
    }

    public int getPixel(String image, int x, int y) {
        // A missing bitmap gives 0 and a missing Mat gives -1. Out-of-range bitmap coordinates
        // make Bitmap.getPixel throw, which is logged and yields -1.
        if (AutoImage.isMatObject(image)) {
            return matCache.getPixel(image, x, y);
        }
        Bitmap bitmap = getBitmap(image);
        if (bitmap == null) {
            return 0;
        }
        int color = -1;
        try {
            color = bitmap.getPixel(x, y);
        } catch (Exception e) {
            Log.e(StringFog.decrypt(""), StringFog.decrypt("") + e);
        }
        return color;
    }

    public boolean setConvertUseBitmap(int type) {
        // Writes a static field on AutoImage, so the setting applies to every later conversion;
        // the method always reports true.
        AutoImage.IMAGE_CONVERT2MAT_USE_BITMAP = type;
        return true;
    }

    public String putMat(Mat mat) {
        // Stores the Mat under a new generated key in the current MatCache map.
        return matCache.putMat(mat);
    }

}
