/*
 * Stand-in for the device's MediaStore, another program on a device: a ContentProvider for the
 * authority "media" that serves the pictures in external storage's Pictures folder. It answers
 * content://media/external/images/media/<file name> with the DATA column, the file's path, and
 * knows no other Uri (query gives null).
 */
package com.zenlera.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	/** The folder it serves. */
	public static File folder() {
		final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		folder.mkdirs();
		return folder;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final List<String> path = uri.getPathSegments();
		if (path.size() != 4 || !path.subList(0, 3).equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPathSegments()))
			return null;
		final File picture = new File(folder(), path.get(3));
		if (!picture.isFile())
			return null;
		final MatrixCursor cursor = new MatrixCursor(projection);
		final Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; ++i)
			row[i] = MediaStore.Images.Media.DATA.equals(projection[i]) ? picture.getAbsolutePath() : null;
		cursor.addRow(row);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri) ? "vnd.android.cursor.dir/image" : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
