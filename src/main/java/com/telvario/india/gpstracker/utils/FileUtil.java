/*
 * Maps device serial numbers to image files in an images folder under the app's private data
 * directory. getImageBySerialNumber only builds the path. makeImageBySerialNumber also creates an
 * empty file when none exists.
 */
package com.telvario.india.gpstracker.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();
    private static final String IMAGE_DIRECTOR_PATH = "/app_files/images";

    private FileUtil() {

    }

    private static File getImageDirectorPath(Context context) {
        // getFilesDir() is a folder inside the app's data directory, and its parent is that data
        // directory. The child path is resolved beneath it even though it starts with a slash.
        File parent = context.getFilesDir().getParentFile();
        File path = new File(parent, IMAGE_DIRECTOR_PATH);

        // Returns null when the folder is missing and cannot be created. In that case new
        // File(null, name) yields a bare relative path.
        if (!path.exists() && !path.mkdirs()) {
            path = null;
        }

        return path;
    }

    /**
     * 从存储目录中获取图片
     */
    public static File getImageBySerialNumber(Context context, String serialNumber) {
        File directorPath = getImageDirectorPath(context);

        return new File(directorPath, serialNumber);
    }

    /**
     * make file by serialNumber
     *
     * @param context      context
     * @param serialNumber serialNumber
     * @return file which you want
     */
    public static File makeImageBySerialNumber(Context context, String serialNumber) {
        // A null or empty serial number is rejected here, while getImageBySerialNumber accepts
        // one.
        if (TextUtils.isEmpty(serialNumber)) {
            throw new IllegalArgumentException("serialNumber");
        }

        File directorPath = getImageDirectorPath(context);
        File file = new File(directorPath, serialNumber);

        if (!file.exists()) {
            // A failed create is only printed; the File is still returned and may not exist on
            // disk.
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }
}
