/*
 * Opens thumbnail files for other apps: openFile maps a Uri to a file in the app's
 * sharedThumbnails directory. Queries, inserts, updates and deletes do nothing.
 */
package com.alsarix.MediaBrowser.recommendations;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The provider of file_provider_authority: serves the pictures of the recommended programs, kept
 * in the shared thumbnail cache, to the TV home screen by their file names
 */
public class ThumbnailProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded; nothing needs to be set up.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File dir = new File(getContext().getFilesDir(), "sharedThumbnails");
        // Only the last segment of the Uri's path is kept, so .../a/b.png and .../b.png both open
        // sharedThumbnails/b.png; the requested mode is ignored.
        return ParcelFileDescriptor.open(new File(dir, new File(uri.getPath()).getName()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every file is reported as PNG, whatever its name.
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No table is offered: null cursor here, and zero rows changed below.
        return null;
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
