// Stand-in for androidx.core's FileProvider, whose path lookup is private; it serves no files.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

import unnamed.PathMapping;

public class FileProvider extends ContentProvider {
	public static PathMapping getPathStrategy(Context context, String authority, int resourceId) {
		PathMapping mapping = new PathMapping(authority);
		XmlResourceParser parser = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA).loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS");
		try {
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				// This stub reads only cache-path entries, while androidx.core's FileProvider also
				// maps files-path, external-path and the other path tags.
				if (type == XmlPullParser.START_TAG && "cache-path".equals(parser.getName())) {
					mapping.roots.put(parser.getAttributeValue(null, "name"), new File(context.getCacheDir(), parser.getAttributeValue(null, "path")).getCanonicalFile());
				}
			}
		} catch (Exception error) {
			throw new IllegalArgumentException(error);
		}
		return mapping;
	}

	public static String removeTrailingSlash(String path) {
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Returns null here, while androidx.core's FileProvider throws
		// UnsupportedOperationException on insert.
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
