package com.gibb.model;

import android.graphics.Bitmap;
import android.util.Base64;

import app.net.http.ImageCache;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Bitmap and Mat helpers of the image cache. Mats are BGR, as Imgcodecs.imread gives them.
 */
public class AutoImage {

    /** 1: convertMat copies the Bitmap's pixels; any other value: it encodes the Bitmap as PNG and decodes that. */
    public static int IMAGE_CONVERT2MAT_USE_BITMAP = 1;

    /** Core.rotate's codes for one, two and three clockwise quarter turns. */
    private static final int[] QUARTER_TURN_CODES = {Core.ROTATE_90_CLOCKWISE, Core.ROTATE_180, Core.ROTATE_90_COUNTERCLOCKWISE};

    /** A key is a Mat's when the cache's Mat store holds it. */
    public static boolean isMatObject(String imageKey) {
        return ImageCache.getInstance().getMat(imageKey) != null;
    }

    public static boolean saveTo(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(compressFormat(path), 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String toBase64(Bitmap bitmap, String format, int quality) {
        return Base64.encodeToString(bitmapToByteArray(bitmap, format, quality), Base64.NO_WRAP);
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap, String format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(compressFormat(format), quality, out);
        return out.toByteArray();
    }

    /** The format that a name or a file path ends with; PNG for any other. */
    private static Bitmap.CompressFormat compressFormat(String name) {
        name = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (name.endsWith("jpg") || name.endsWith("jpeg")) {
            return Bitmap.CompressFormat.JPEG;
        }
        if (name.endsWith("webp")) {
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.PNG;
    }

    public static Bitmap matToBitmap(Mat mat) {
        if (mat == null || mat.empty()) {
            return null;
        }
        Mat rgb = mat;
        if (mat.channels() >= 3) {
            rgb = new Mat();
            Imgproc.cvtColor(mat, rgb, mat.channels() == 3 ? Imgproc.COLOR_BGR2RGB : Imgproc.COLOR_BGRA2RGBA);
        }
        Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rgb, bitmap);
        if (rgb != mat) {
            rgb.release();
        }
        return bitmap;
    }

    public static Mat bitmapToMat(Bitmap bitmap) {
        Mat rgba = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        Mat bgr = new Mat();
        Imgproc.cvtColor(rgba, bgr, Imgproc.COLOR_RGBA2BGR);
        rgba.release();
        return bgr;
    }

    public static Mat convertMat(Bitmap bitmap) {
        if (IMAGE_CONVERT2MAT_USE_BITMAP == 1) {
            return bitmapToMat(bitmap);
        }
        return Imgcodecs.imdecode(new MatOfByte(bitmapToByteArray(bitmap, "png", 100)), Imgcodecs.IMREAD_COLOR);
    }

    /**
     * The region x, y, w, h clipped to an image of width by height; w or h of 0 or less reaches
     * the image's edge. An empty array when nothing of the region lies in the image.
     */
    public static int[] checkXYWH(int x, int y, int w, int h, int width, int height) {
        int right = w <= 0 ? width : Math.min(x + w, width);
        int bottom = h <= 0 ? height : Math.min(y + h, height);
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        if (right <= x || bottom <= y) {
            return new int[0];
        }
        return new int[]{x, y, right - x, bottom - y};
    }

    public static int[] checkXYWHMat(int x, int y, int w, int h, Mat mat) {
        return checkXYWH(x, y, w, h, mat.width(), mat.height());
    }

    /** Turns the bitmap by whole quarter turns, clockwise for a positive degree; null for any other angle. */
    public static Bitmap bitmapRotate(Bitmap bitmap, int degree) {
        if (degree % 90 != 0) {
            return null;
        }
        Mat rgba = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        Mat rotated = rgba;
        int quarterTurns = Math.floorMod(degree, 360) / 90;
        if (quarterTurns > 0) {
            rotated = new Mat();
            Core.rotate(rgba, rotated, QUARTER_TURN_CODES[quarterTurns - 1]);
        }
        Bitmap result = Bitmap.createBitmap(rotated.width(), rotated.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rotated, result);
        rgba.release();
        rotated.release();
        return result;
    }

    public static Bitmap clipBitmap(Bitmap bitmap, int x, int y, int w, int h, boolean recycleSource) {
        int[] values = checkXYWH(x, y, w, h, bitmap.getWidth(), bitmap.getHeight());
        if (values.length != 4) {
            return null;
        }
        Bitmap clip = Bitmap.createBitmap(bitmap, values[0], values[1], values[2], values[3]);
        if (recycleSource && clip != bitmap) {
            bitmap.recycle();
        }
        return clip;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
