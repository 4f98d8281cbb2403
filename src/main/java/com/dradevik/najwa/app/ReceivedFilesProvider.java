/*
 * Lets other apps read files from the Mesh's received folder through content URIs whose last path
 * segment is the file name. uriFor builds such a URI from a File. openFile and query both map a
 * URI back through resolve, which returns null for any name that canonicalises outside the folder.
 * In that case openFile reports the file as not found and query returns no cursor. insert, delete
 * and update change nothing.
 */
package com.dradevik.najwa.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files from the received folder, read-only, by name.
 *
 * A requested name is resolved and must come to rest inside that folder, so a
 * name such as "../../databases/najwa.db" cannot reach any other file.
 */
public final class ReceivedFilesProvider extends ContentProvider {

    public static final String AUTHORITY = "com.example.najwa.files";

    private File resolve(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) return null;
        File dir = NajwaApp.mesh(getContext()).receivedDir();
        File f = new File(dir, name);
        // The name comes from the caller, so it has to resolve inside the folder
        // before it is trusted.
        try {
            String canon = f.getCanonicalPath();
            // The appended separator stops a sibling folder whose name merely starts with the
            // folder's name, such as received2 beside received, from passing. It also rejects a
            // name that resolves to the folder itself.
            if (!canon.startsWith(dir.getCanonicalPath() + File.separator)) return null;
        } catch (Exception e) {
            return null;
        }
        return f;
    }

    /** The one place the address is made, so the share and the open cannot
     * describe two different files. */
    public static Uri uriFor(File f) {
        // Only the file name is used, so the file must sit directly in the received folder for
        // resolve to find it. Uri.encode escapes characters such as / and spaces, and
        // getLastPathSegment decodes them again.
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(f.getName()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolve(uri);
        // The mode argument is not consulted; every caller gets a read-only descriptor.
        if (f == null || !f.exists()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        File f = resolve(uri);
        if (f == null) return null;
        // A null projection gets the display-name and size columns, and any other requested column
        // is answered with null. A name that resolves inside the folder but does not exist still
        // gets a row, with size 0 from File.length().
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
            else row[i] = null;
        }
        c.addRow(row);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues v, String selection, String[] args) {
        return 0;
    }
}
