package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * A provider whose rows belong to events: content://authority/basePath/eventOid is all of one
 * event's rows and content://authority/basePath/eventOid/oid is one row. Each subclass keeps its
 * one table in a database of its own.
 */
public abstract class EventBasedContentProvider extends ContentProvider {
    /**
     * Always taken from the URI, never from the caller's values. Every query, update and delete is
     * limited to it.
     */
    private static final String EVENT_OID_COLUMN = "event_oid";

    private SQLiteOpenHelper openHelper;

    /**
     * Also names the database file, as table + ".db".
     */
    public abstract String getTableName();

    public abstract String getOidColumn();

    /**
     * The path segment is the oid of the event that the rows belong to; the caller appends a row's
     * oid where it means one row, then builds.
     */
    public static Uri.Builder getUri(String authority, String pathSegment, String basePath) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(basePath)
                .appendPath(pathSegment);
    }

    @Override
    public boolean onCreate() {
        // Version 1. The table is created the first time this subclass's database file is opened.
        openHelper = new SQLiteOpenHelper(getContext(), getTableName() + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + getTableName() + " (" + getOidColumn() + " TEXT PRIMARY KEY, "
                        + EVENT_OID_COLUMN + " TEXT NOT NULL, data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = openHelper.getReadableDatabase().query(getTableName(), projection,
                getWhere(uri, selection), getWhereArgs(uri, selectionArgs), null, null, sortOrder);
        // A cursor from the event URI is told to refresh when insert, update or delete notifies
        // that same URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    /**
     * Stores the URI's event oid with the row; a row with the same oid is replaced.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Segment 0 is basePath and segment 1 is the event oid. A URI without the event segment
        // throws IndexOutOfBoundsException.
        List<String> segments = uri.getPathSegments();
        // Copied, so adding the event oid leaves the caller's values unchanged.
        ContentValues row = new ContentValues(values);
        row.put(EVENT_OID_COLUMN, segments.get(1));
        // CONFLICT_REPLACE drops a row with the same oid and inserts this one, even if that row
        // belonged to another event. Returns -1 on failure.
        long id = openHelper.getWritableDatabase().insertWithOnConflict(getTableName(), null, row,
                SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        // Returns basePath/eventOid/oid, e.g. httpRetry/e1/r1, so the one row can be queried,
        // updated or deleted later.
        return getUri(uri.getAuthority(), segments.get(1), segments.get(0))
                .appendPath(row.getAsString(getOidColumn()))
                .build();
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updated = openHelper.getWritableDatabase().update(getTableName(), values,
                getWhere(uri, selection), getWhereArgs(uri, selectionArgs));
        if (updated > 0) {
            notifyChange(uri);
        }
        return updated;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int deleted = openHelper.getWritableDatabase().delete(getTableName(),
                getWhere(uri, selection), getWhereArgs(uri, selectionArgs));
        if (deleted > 0) {
            notifyChange(uri);
        }
        return deleted;
    }

    /**
     * Keeps a statement to the URI's event, and to its row when the URI names one.
     */
    private String getWhere(Uri uri, String selection) {
        // For base/e1 the clause is event_oid = ? with args {e1}. For base/e1/r1 it adds oid = ?
        // with args {e1, r1}. The caller's selection is ANDed after these, so its args come after
        // them.
        String where = EVENT_OID_COLUMN + " = ?";
        if (uri.getPathSegments().size() > 2) {
            where += " AND " + getOidColumn() + " = ?";
        }
        return DatabaseUtils.concatenateWhere(where, selection);
    }

    private String[] getWhereArgs(Uri uri, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        // Takes at most the two segments after basePath: the event oid, then the row oid. This
        // matches the order of the placeholders in getWhere. Any further segments are ignored.
        String[] uriArgs = segments.subList(1, Math.min(segments.size(), 3)).toArray(new String[0]);
        return selectionArgs == null ? uriArgs : DatabaseUtils.appendSelectionArgs(uriArgs, selectionArgs);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
