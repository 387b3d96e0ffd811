/*
 * Saves a bitmap through PhotoUtils, then checks the PNG in the Pictures/Claro Scanpen folder, the
 * media store row inserted for it, and deletion by name. deleteImage is given a path in another
 * directory and still removes the saved file and the row selected by that file name, so only the
 * name counts. A second call returns false once the file is gone.
 */
package com.ixmenia.scanpen.scanpen_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhotoUtilsTest {

    @Test
    public void savesPngWithMediaStoreRowAndDeletesByName() {
        PhotoUtils.saveImageToGallery(Device.app(), Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), "42.png", "page");

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Claro Scanpen/42.png");
        // Decoding the file back and finding a width of 30 shows that the pixels were written.
        assertEquals(30, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        ShadowContentResolver resolver = shadowOf(Device.app().getContentResolver());
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("42.png", row.getAsString(MediaStore.Images.Media.TITLE));
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(saved.getAbsolutePath(), row.getAsString(MediaStore.Images.Media.DATA));

        assertTrue(PhotoUtils.deleteImage(Device.app(), "/elsewhere/42.png"));
        assertFalse(saved.exists());
        // The delete selects the row by the bare file name.
        assertArrayEquals(new String[]{"42.png"}, resolver.getDeleteStatements().get(0).getSelectionArgs());
        assertFalse(PhotoUtils.deleteImage(Device.app(), saved.getPath()));
    }
}
