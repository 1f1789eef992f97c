/*
 * Copies one file onto another, replacing any existing target, and reports failure as false after
 * logging it rather than throwing.
 */
package app.net.http;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    public static boolean copyFile(File src, File dest) {
        try {
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Logger.log("FileUtils", "copy failed: " + e);
            return false;
        }
    }
}
