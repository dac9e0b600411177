package brasavik.partyfinder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;

/**
 * Host part: a stand-in for the device's media store. A picture's content URI names a file in
 * external storage by its last segment; a scan of the camera's output file adds nothing. Another
 * app's content, such as a photo service's, has no file path.
 */
public class MediaProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		return new Bundle();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No row at all, so moveToFirst on this cursor gives false and a reader finds no file
		// path.
		if (!MediaStore.AUTHORITY.equals(uri.getAuthority()))
			return new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		// Only the last segment counts: a URI ending in /42 gives the file 42 directly under
		// external storage.
		c.addRow(new Object[] { new File(Environment.getExternalStorageDirectory(), uri.getLastPathSegment()).getPath() });
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return "image/*";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
