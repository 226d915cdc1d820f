/*
 * Exercises FileAssetProvider from the client side. Each test builds a content URI from AUTHORITY
 * plus an asset path and goes through the application's ContentResolver. It then checks the answer
 * against the same asset read directly from AssetManager. The query's metadata columns, the opened
 * bytes and the exception text for a path with no asset are checked in turn.
 */
package com.mivorio.dev893577.app1071762;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;

/** FileAssetProvider as another app reaches it, through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
    private static final String ASSET = "Gallery226983/gallery_1071762_893577_226983/photo1.jpg";
    private static final String AUTHORITY = "com.mivorio.dev893577.app1071762.assets";

    /**
     * Registers the provider under AUTHORITY before handing out the resolver, so every test
     * reaches the provider through this method rather than through the resolver alone.
     */
    private ContentResolver resolver() {
        Robolectric.setupContentProvider(FileAssetProvider.class, AUTHORITY);
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void queryGivesNameSizeAndType() throws Exception {
        // The URI path after the authority is the asset path exactly as it is given to
        // AssetManager.open.
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + ASSET);
        try (Cursor cursor = resolver().query(uri, null, null, null, null);
             InputStream asset = RuntimeEnvironment.getApplication().getAssets().open(ASSET)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo1.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE must equal the asset's exact byte count, which is taken by reading the whole
            // asset.
            assertEquals(asset.readAllBytes().length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        }
    }

    @Test
    public void openGivesTheAssetBytes() throws Exception {
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + ASSET);
        try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open(ASSET);
             InputStream opened = resolver().openInputStream(uri)) {
            assertArrayEquals(asset.readAllBytes(), opened.readAllBytes());
        }
    }

    @Test
    public void missingAssetThrowsWithTheErrorText() throws Exception {
        Uri uri = Uri.parse("content://" + AUTHORITY + "/no/such.jpg");
        try {
            resolver().openAssetFileDescriptor(uri, "r");
            fail();
        } catch (FileNotFoundException e) {
            // The message must be the unable_to_open_file string formatted with the requested URI,
            // not just any FileNotFoundException text.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_file, uri), e.getMessage());
        }
    }
}
