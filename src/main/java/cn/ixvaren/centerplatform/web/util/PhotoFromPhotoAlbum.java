/*
 * Turns a picture Uri picked from the gallery into a file system path.
 */
package cn.ixvaren.centerplatform.web.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class PhotoFromPhotoAlbum {

    /**
     * The file path of a picked picture: a file: uri gives its path, a content: uri the media
     * store's DATA column.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // A file: uri already holds the path; a uri with no scheme falls through to the query.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        // Asks the content resolver for the DATA column of the uri's row and nothing else.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        // Returns null when the resolver gave no cursor or the cursor had no row, so callers must
        // check for it.
        return path;
    }
}
