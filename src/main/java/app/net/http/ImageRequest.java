/*
 * Collects one request body into a temporary file in the cache folder: prepare opens the file,
 * setData appends each chunk, reset closes the stream, and getFile hands the file on. The mode
 * string records whether the body is base64, and isBase64 compares it with MODE_BASE64.
 */
package app.net.http;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** The body of one request, written to a file in the app's cache folder. */
public class ImageRequest {

    public static final String MODE_BASE64 = "base64";
    private static final String TAG = "ImageRequest";

    private final Context context;
    private String mode;
    private File file;
    private OutputStream out;

    public ImageRequest(Context context) {
        this.context = context;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isBase64() {
        return MODE_BASE64.equals(mode);
    }

    public void prepare() {
        try {
            // createTempFile gives each request a new name with the prefix "request" and suffix
            // ".img", so separate bodies never share a file.
            file = File.createTempFile("request", ".img", context.getCacheDir());
            out = new FileOutputStream(file);
        } catch (IOException e) {
            Logger.log(TAG, "no request file: " + e);
        }
    }

    /**
     * Appends the chunk to the open file; prepare must have run first, as out is set only there.
     */
    public void setData(byte[] data) {
        try {
            out.write(data);
        } catch (IOException e) {
            Logger.log(TAG, "write failed: " + e);
        }
    }

    /**
     * Closing flushes the stream so the file holds the whole body before it is read through
     * getFile.
     */
    public void reset() {
        try {
            out.close();
        } catch (IOException e) {
            Logger.log(TAG, "close failed: " + e);
        }
    }

    public File getFile() {
        return file;
    }
}
