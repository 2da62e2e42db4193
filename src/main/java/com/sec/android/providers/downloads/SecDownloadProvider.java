/*
 * The content provider behind Downloads.Impl.CONTENT_CDURI and
 * SecDownloadSaveasManager.DOWNLOAD_SAVEAS_URI: a SQLite table of download rows and one of save-as
 * rows, each served as a collection and by row id. Callers' selections and sort orders are SQL and
 * are used as given. Every write notifies the observers of the URI it touched, and a new download
 * row starts SecDownloadService to take it up.
 */
package com.sec.android.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.sec.android.providers.downloads.saveas.SecDownloadSaveasManager;

public class SecDownloadProvider extends ContentProvider {
    private static final String DATABASE_NAME = "downloads.db";
    /**
     * Any version change goes through onUpgrade, which drops both tables and recreates them empty,
     * so every download row and save-as row is lost.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DOWNLOADS_TABLE = "downloads";
    private static final String SAVEAS_TABLE = "downloadsaveas";

    private static final int DOWNLOADS = 1;
    private static final int DOWNLOADS_ID = 2;
    private static final int SAVEAS = 3;
    private static final int SAVEAS_ID = 4;

    /**
     * An unmatched URI gives NO_MATCH, which table() turns into an IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        addUris(Downloads.Impl.CONTENT_CDURI, DOWNLOADS, DOWNLOADS_ID);
        addUris(SecDownloadSaveasManager.DOWNLOAD_SAVEAS_URI, SAVEAS, SAVEAS_ID);
    }

    private static void addUris(Uri collection, int code, int idCode) {
        // UriMatcher paths carry no leading slash, so substring(1) drops it; the "/#" pattern
        // matches the collection path followed by a numeric row id.
        sURIMatcher.addURI(collection.getAuthority(), collection.getPath().substring(1), code);
        sURIMatcher.addURI(collection.getAuthority(), collection.getPath().substring(1) + "/#", idCode);
    }

    /**
     * Only creating the helper happens in onCreate; the database file is opened and the tables are
     * created on the first getReadableDatabase or getWritableDatabase call.
     */
    private SQLiteOpenHelper mOpenHelper;

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Because of AUTOINCREMENT, SQLite never hands out a download _id again after its row
            // is deleted; that id is also the row URI's last segment and the notification id.
            db.execSQL("CREATE TABLE " + DOWNLOADS_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "uri TEXT, "
                    + "no_integrity INTEGER NOT NULL DEFAULT 0, "
                    + "hint TEXT, "
                    + "_data TEXT, "
                    + "mimetype TEXT, "
                    + "destination INTEGER NOT NULL DEFAULT 0, "
                    + "visibility INTEGER NOT NULL DEFAULT 0, "
                    + "control INTEGER NOT NULL DEFAULT 0, "
                    + "status INTEGER NOT NULL DEFAULT 0, "
                    + "numfailed INTEGER NOT NULL DEFAULT 0, "
                    + "method INTEGER NOT NULL DEFAULT 0, "
                    + "lastmod INTEGER NOT NULL DEFAULT 0, "
                    + "notificationpackage TEXT, "
                    + "notificationclass TEXT, "
                    + "notificationextras TEXT, "
                    + "cookiedata TEXT, "
                    + "useragent TEXT, "
                    + "referer TEXT, "
                    + "total_bytes INTEGER NOT NULL DEFAULT -1, "
                    + "current_bytes INTEGER NOT NULL DEFAULT 0, "
                    + "etag TEXT, "
                    + "scanned INTEGER NOT NULL DEFAULT 0, "
                    + "title TEXT, "
                    + "description TEXT, "
                    + "downloadmethod INTEGER NOT NULL DEFAULT 0, "
                    + "state INTEGER NOT NULL DEFAULT 0, "
                    + "entity TEXT, "
                    + "storagetype INTEGER NOT NULL DEFAULT 0, "
                    + "dd_objUrl TEXT, "
                    + "dd_notifyurl TEXT, "
                    + "dd_primaryMimeType TEXT, "
                    + "dd_SecondaryMimeType1 TEXT, "
                    + "dd_SecondaryMimeType2 TEXT, "
                    + "dd_contentSize INTEGER NOT NULL DEFAULT 0, "
                    + "dd_fileName TEXT, "
                    + "dd_vendor TEXT, "
                    + "dd_description TEXT)");
            // Without AUTOINCREMENT, SQLite can give a new save-as row the id of a deleted row
            // that held the highest id.
            db.execSQL("CREATE TABLE " + SAVEAS_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "hint TEXT, "
                    + "mimetype TEXT, "
                    + "storagetype INTEGER NOT NULL DEFAULT 0, "
                    + "status INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + DOWNLOADS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + SAVEAS_TABLE);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The table a URI names; an unknown URI is refused. */
    private static String table(int match, Uri uri) {
        // The collection URI and the row URI of each table map to the same table; row URIs are
        // narrowed by where() and whereArgs().
        switch (match) {
            case DOWNLOADS:
            case DOWNLOADS_ID:
                return DOWNLOADS_TABLE;
            case SAVEAS:
            case SAVEAS_ID:
                return SAVEAS_TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /** The caller's selection, narrowed to the row a row URI names. */
    private static String where(int match, String selection) {
        if (match != DOWNLOADS_ID && match != SAVEAS_ID) {
            return selection;
        }
        // The caller's selection is kept in parentheses so that an OR inside it cannot escape the
        // row filter: "a = ? OR b = ?" becomes "_id = ? AND (a = ? OR b = ?)".
        return (selection == null || selection.isEmpty()) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
        if (match != DOWNLOADS_ID && match != SAVEAS_ID) {
            return selectionArgs;
        }
        // The row id goes first so that it binds to the leading "_id = ?". For a row URI ending in
        // 5 with arguments {"200"}, the result is {"5", "200"}.
        int count = (selectionArgs == null) ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = sURIMatcher.match(uri);
        Cursor cursor = mOpenHelper.getReadableDatabase().query(table(match, uri), projection,
                where(match, selection), whereArgs(match, uri, selectionArgs), null, null, sortOrder);
        // The cursor watches the URI it was queried with, so the notifyChange calls made by
        // insert, update and delete can reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = sURIMatcher.match(uri);
        // Only collection URIs may be inserted into; a row URI is refused because the new row gets
        // its id from SQLite.
        if (match != DOWNLOADS && match != SAVEAS) {
            throw new IllegalArgumentException("Cannot insert into URI: " + uri);
        }
        // Values are copied so the caller's ContentValues stays unchanged; a download row without
        // lastmod gets the current time, which the retry timing in SecDownloadInfo.restartTime
        // counts from.
        ContentValues row = new ContentValues(values);
        if (match == DOWNLOADS && !row.containsKey(Downloads.Impl.COLUMN_LAST_MODIFICATION)) {
            row.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
        }
        long id = mOpenHelper.getWritableDatabase().insert(table(match, uri), null, row);
        // When SQLite cannot insert the row (insert returns -1), null is returned, with no change
        // notified and no service started.
        if (id < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(rowUri, null);
        if (match == DOWNLOADS) {
            // Only a new download row starts the service; a new save-as row does not.
            getContext().startService(new Intent(getContext(), SecDownloadService.class));
        }
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sURIMatcher.match(uri);
        // An unknown URI throws from table() before anything is written.
        int count = mOpenHelper.getWritableDatabase().update(table(match, uri), values,
                where(match, selection), whereArgs(match, uri, selectionArgs));
        // Observers are told only when at least one row changed, and they are told the URI as
        // given: the collection or the single row.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sURIMatcher.match(uri);
        // Deletes from either table follow the same rules as update: a row URI limits the delete
        // to that row, and observers of the given URI hear of it only when a row went.
        int count = mOpenHelper.getWritableDatabase().delete(table(match, uri),
                where(match, selection), whereArgs(match, uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
