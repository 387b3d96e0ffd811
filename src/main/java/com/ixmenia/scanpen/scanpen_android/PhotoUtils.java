/*
 * Writes bitmaps as PNG files into a subfolder of the public Pictures directory and registers them
 * with MediaStore and the media scanner, so gallery apps list them. It can also remove them again
 * by file name. saveImageToGallery writes the file first and inserts the MediaStore row only when
 * the write succeeded.
 */
package com.ixmenia.scanpen.scanpen_android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PhotoUtils {

    public static void saveImageToGallery(Context context, Bitmap bitmap, String fileName, String description) {
        // Save the image to file
        File imageFile = saveImageToFile(context, bitmap, fileName);

        // If the saved image file is not null, add it to MediaStore
        if (imageFile != null) {
            addImageToMediaStore(context, imageFile, fileName, description);
        }
    }

    /**
     * Creates the folder on demand. A file with the same name is overwritten, because
     * FileOutputStream truncates it. Returns null on IOException, which makes the caller skip the
     * MediaStore step.
     */
    private static File saveImageToFile(Context context, Bitmap bitmap, String fileName) {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Claro Scanpen");

        if (!directory.exists()) {
            directory.mkdirs();
        }

        File imageFile = new File(directory, fileName);
        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return imageFile;
    }

    /**
     * Inserts a row whose title is the file name and whose data column holds the absolute path.
     * The returned URI is not kept.
     */
    private static void addImageToMediaStore(Context context, File imageFile, String fileName, String description) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.TITLE, fileName);
        contentValues.put(MediaStore.Images.Media.DESCRIPTION, description);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        contentValues.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

        // Notify the media scanner to make the image visible in the gallery
        MediaScannerConnection.scanFile(context, new String[]{imageFile.getAbsolutePath()}, null, null);
    }

    /**
     * Uses only the file name from imagePath. It deletes MediaStore rows whose title matches that
     * name and then looks for the file in the Pictures subfolder, whatever directory imagePath
     * named. It returns true only if the file existed, was deleted, and at least one row was
     * removed. A missing file returns false, even if rows were deleted.
     */
    public static boolean deleteImage(Context context, String imagePath) {
        ContentResolver contentResolver = context.getContentResolver();
        String fileName = new File(imagePath).getName();
        int rowsDeleted = contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.TITLE + " = ?", new String[]{fileName});

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Claro Scanpen" + File.separator + fileName);

        if (file.exists() && file.delete()) {
            // Update the MediaStore to reflect the file deletion
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
            return rowsDeleted > 0;
        }

        return false;
    }
}
