/*
 * Stateless static helpers for a picked file: building the chooser intent, turning the returned
 * uri into a local path, and taking the extension from a path.
 */
package chat.colombia.afilechooser.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Helpers for picking a file with the system chooser and finding it on the device.
 */
public class FileUtils {

    /**
     * An ACTION_GET_CONTENT intent for any openable file.
     */
    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type; CATEGORY_OPENABLE limits the choices to items that can be opened as a
        // stream.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * The file system path of a file:// uri, or the "_data" column of a content:// uri; null when
     * the uri names no local file.
     */
    public static String getPath(Context context, Uri uri) {
        // getScheme may return null; equalsIgnoreCase then gives false, and the method falls
        // through to null.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // Only the DATA column is asked for; a provider that fails the query or lacks the
                // column throws, and the catch turns that into null.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (Exception ignored) {
            } finally {
                // Closed on every path, including the early return inside the try.
                if (cursor != null) cursor.close();
            }
        }
        return null;
    }

    /**
     * The extension with its dot (".jpg"), "" when the name has none, null for a null path.
     */
    public static String getExtension(String path) {
        if (path == null) return null;
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // Only a dot after the last slash counts: "/x/photo.jpg" gives ".jpg", "/a.b/file" gives
        // "", and a trailing dot gives ".".
        return dot > slash ? path.substring(dot) : "";
    }
}
