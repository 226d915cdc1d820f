/*
 * Serves the app's bundled assets through a content provider, where the URI path without its
 * leading slash names the asset. openAssetFile and openTypedAssetFile return a descriptor for that
 * asset. query returns one row with the name, the size when it is known, a MIME type and a data
 * column. Insert, update and delete change nothing, and getType and query both report image/jpeg
 * whatever the asset holds.
 */
package com.mivorio.dev893577.app1071762;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
	/**
	 * Set in onCreate and used by both open methods and by query.
	 */
	private AssetManager assetManager;
	
	/**
	 * Formats the URI into a localized message through the application instance.
	 */
	private static String buildErrorMessage(Uri uri) {
        return MivorioApplication.getInstance().getString(R.string.unable_to_open_file, uri);		
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		this.assetManager = getContext().getAssets();
		return true;
	}
	
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		// Drops the leading slash, so the path /img/a.jpg opens the asset img/a.jpg.
		String fileName = uri.getPath().substring(1);
		if (fileName != null) {
			try {
				// openFd fails for compressed assets, and any IOException falls through to the
				// FileNotFoundException below.
				return this.assetManager.openFd(fileName);
			} catch (IOException e) {
			}
		}
		throw new FileNotFoundException(buildErrorMessage(uri));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		return null;
	}
	
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		// Same lookup as openAssetFile; the MIME filter and options are not consulted.
		String fileName = uri.getPath().substring(1);
		if (fileName != null) {
			try {
				return this.assetManager.openFd(fileName);
			} catch (IOException e) {
			}
		}
		throw new FileNotFoundException(buildErrorMessage(uri));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Stays 0 when the asset cannot be opened or has no length, and that drops the SIZE
		// column.
		long fileSize = 0;
		String fileName = uri.getPath().substring(1);
		if (fileName != null) {
			try {
				// Opened only to read its length, then closed at once.
				AssetFileDescriptor fd = this.assetManager.openFd(fileName);
				if (fd != null) {
					fileSize = fd.getLength();
					try {
						fd.close();
					} catch (IOException e) {						
					}
				}
			} catch (IOException e) {
			}
		}

		// A missing or empty asset gives three columns (name, MIME type, data); a 5000-byte asset
		// gives four, with SIZE 5000 second.
		String[] cols = fileSize == 0
                ? new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA}
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};

        MatrixCursor cursor = new MatrixCursor(cols);
        // Row values follow the column order chosen above, and the last path segment serves as
        // both the display name and the data value.
        cursor.addRow(fileSize == 0
                ? new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()}
        : new Object[]{uri.getLastPathSegment(), fileSize, "image/jpeg", uri.getLastPathSegment()});
        return cursor;
    }

    @Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
