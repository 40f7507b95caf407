/*
 * Stand-in for the device's media provider (authority "media"), which Robolectric lacks. It keeps
 * inserted image rows in memory: insert answers content://media/external/images/media/N, a query
 * of that URI answers its columns, and the "scan_file" call of MediaScannerConnection adds a row
 * for the scanned file. Tests and the start register it with Robolectric.setupContentProvider.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {
	private final List<ContentValues> rows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		// The uri is ignored: every row lands in external images, with ids counting from 1.
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.size());
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Only a single row by id answers, and selection and sort are ignored; a collection URI
		// with no id throws here, unlike MediaStore.
		long id = ContentUris.parseId(uri);
		ContentValues row = id > 0 && id <= rows.size() ? rows.get((int) id - 1) : null;
		if (projection == null) {
			projection = row == null ? new String[] { MediaStore.MediaColumns._ID }
					: row.keySet().toArray(new String[0]);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		if (row != null) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = MediaStore.MediaColumns._ID.equals(projection[i]) ? id : row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, arg);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Rows never change here, unlike MediaStore.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
