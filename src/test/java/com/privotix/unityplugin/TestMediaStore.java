/*
 * Plays the MediaStore content provider for Robolectric tests. install registers it under the
 * "media" authority. insert keeps each row in memory, gives it a 1-based id and a cache-dir file
 * path in _data, and sends a change notice for the new item Uri. query and openFile find rows by
 * that id.
 */
package com.privotix.unityplugin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** MediaStore played for the tests: image rows in memory, each with its own file, and change notices. */
public class TestMediaStore extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<>();
    /**
     * Every cursor query hands out is kept here so a test can inspect it afterwards; copy-on-write
     * lets the list be iterated while another thread adds to it.
     */
    final List<Cursor> cursors = new CopyOnWriteArrayList<>();

    static TestMediaStore install() {
        return Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // The file name uses the count before the add, so the first row gets media0.jpg and, two
        // lines on, the id 1.
        row.put("_data", new File(getContext().getCacheDir(), "media" + rows.size() + ".jpg").getPath());
        rows.add(row);
        Uri item = ContentUris.withAppendedId(uri, rows.size());
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    File file(Uri uri) {
        // Ids start at 1, so the list index is the id minus one; an id with no row throws
        // IndexOutOfBoundsException.
        return new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString("_data"));
    }

    /** The row of an item Uri, else all rows, newest first. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        cursors.add(cursor);
        String last = uri.getLastPathSegment();
        // Counting down from the row count gives newest first. A non-numeric last segment, such as
        // the table Uri's, matches every row.
        for (int i = rows.size(); i > 0; i--) {
            if (!last.matches("\\d+") || Integer.parseInt(last) == i) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : projection) {
                    row.add(rows.get(i - 1).get(column));
                }
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
