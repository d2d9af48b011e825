/*
 * Turns user input and Android content addresses into usable values: an email format check and a
 * resolver from a Uri to a file-system path. getPath sorts a Uri by scheme and provider and either
 * builds the path itself or asks a content provider for its path column through getDataColumn.
 * Every lookup that cannot be resolved ends in null rather than an exception, so callers need only
 * a null check.
 */
package com.renrezo.qeepo.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Patterns;

public class CommonUtil {

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Absolute file path of a file: or content: Uri, including document-provider Uris, or null
     * when it cannot be resolved.
     */
    public static String getPath(Context context, Uri uri) {
        // A file Uri already carries the path, so no provider is queried.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Document Uris are tested before the plain content scheme, because they also use that
        // scheme but hold an opaque id that only the branches below can map to a path.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            // An id with no colon gives a one-element array, which is why the branches check
            // split.length before reading split[1].
            String[] split = id.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // For example "primary:DCIM/a.jpg"; other volumes are not resolved.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1)
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Either "raw:<path>" or a numeric download id.
                if (id.startsWith("raw:"))
                    return id.substring(4);
                if (id.matches("\\d+"))
                    return getDataColumn(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)), null, null);
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
                // For example "image:42".
                Uri contentUri = null;
                if ("image".equals(split[0]))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(split[0]))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(split[0]))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // Document types other than image, video and audio leave contentUri null and end
                // in null.
                if (contentUri != null)
                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            // Reached by every document Uri that no branch resolved, so such Uris never fall
            // through to the plain content query.
            return null;
        }
        // Any other content Uri is queried as is for its path column; other schemes return null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    /**
     * The "_data" (file path) column of the first row of a query, or null.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Only the path column is asked for, with no sort order; the first row is taken as the
            // answer.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // A provider may leave the column out of its result, and getColumnIndex then gives
                // -1.
                if (index >= 0)
                    return cursor.getString(index);
            }
        } catch (Exception e) {
            // A failing query is logged and turned into null; the finally block still closes the
            // cursor, including after the early return above.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
