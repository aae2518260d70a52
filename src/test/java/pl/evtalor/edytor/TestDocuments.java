package pl.evtalor.edytor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Test-only documents provider over the files in one folder, as a system picker hands them out.
 * While brokenWrites is above zero, a write empties the file and its bytes are lost elsewhere.
 */
public class TestDocuments extends ContentProvider {
	static File folder;
	static int brokenWrites;

	static Uri uri(String name) {
		return Uri.parse("content://documents/" + name);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
		var cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
		cursor.addRow(new Object[]{uri.getLastPathSegment()});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		var file = new File(folder, uri.getLastPathSegment());
		if (mode.startsWith("w") && brokenWrites-- > 0) {
			try {
				new FileOutputStream(file).close();
			} catch (IOException e) {
				throw new FileNotFoundException(e.getMessage());
			}
			file = new File(folder, "lost");
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] arguments) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
		return 0;
	}
}
