package de.quavitec.fmg.mucapp;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.UUID;

public class FilesHelper {
    // Constants
    public static final String JPG = ".jpg";
    public static final String IMAGE_TEMP_JPG = "image_temp" + JPG;

    /**
     * Get application files path.
     * @return application files path
     */
    @NonNull
    private static File getDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory() + "/_mucapp/");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Get random file name with .jpg extension.
     * @return file name
     */
    public static String getFileName() {
        return UUID.randomUUID().toString() + JPG;
    }

    /**
     * Get file by file name.
     * @param context context
     * @param fileName filename
     * @return file
     */
    public static File getFileByName(Context context, String fileName) {
        return new File(getDir(context) + "/" + fileName);
    }

    /**
     * Get file URI (File Uri).
     * @param file file
     * @return file URI
     */
    public static Uri getFileURI(File file) {
        return Uri.fromFile(file);
    }

    /**
     * Get full image file only for temporarily usage.
     * @param context context
     * @return image
     */
    public static File getFullImageTempFile(Context context) {
        File dir = getDir(context);
        return new File(dir + "/" + IMAGE_TEMP_JPG);
    }

    /**
     * Rename file.
     * @param context context
     * @param fullFile image to rename
     * @param fileName new image name
     */
    public static void renameFile(Context context, File fullFile, String fileName) {
        fullFile.renameTo(new File(getDir(context) + "/" + fileName));
    }
}
