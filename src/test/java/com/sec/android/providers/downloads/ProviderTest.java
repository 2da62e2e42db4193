/*
 * Exercises the provider through the content resolver, as a client would. It covers insert, query,
 * update and delete on the downloads collection and its rows, the separate save-as table, and the
 * refusal of unknown URIs. One observer, registered on both collections with descendants included,
 * records each change URI. notified() hands over that record and empties it, so each assertion
 * sees only the changes since the previous call. Tests call notified() on its own to drop
 * notifications they do not check.
 */
package com.sec.android.providers.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.sec.android.providers.downloads.saveas.SecDownloadSaveasManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    @Rule
    public final Host.Phone mPhone = new Host.Phone();

    private ContentResolver mResolver;
    private final List<Uri> mNotified = new ArrayList<>();

    /** Records the URIs an observer hears, as a client watching the downloads would. */
    private final ContentObserver mObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            mNotified.add(uri);
        }
    };

    @Before
    public void setUp() {
        mResolver = Host.app().getContentResolver();
        mResolver.registerContentObserver(Downloads.Impl.CONTENT_CDURI, true, mObserver);
        mResolver.registerContentObserver(SecDownloadSaveasManager.DOWNLOAD_SAVEAS_URI, true,
                mObserver);
    }

    @After
    public void tearDown() {
        mResolver.unregisterContentObserver(mObserver);
    }

    /** Takes what the observer heard so far. */
    private List<Uri> notified() {
        List<Uri> heard = new ArrayList<>(mNotified);
        mNotified.clear();
        return heard;
    }

    /**
     * Takes name and value pairs. An Integer or Long value goes in as that type, and anything else
     * is cast to String, so values("lastmod", 300L, "status", 193) puts a Long and an Integer.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Integer) {
                values.put((String) pairs[i], (Integer) pairs[i + 1]);
            } else if (pairs[i + 1] instanceof Long) {
                values.put((String) pairs[i], (Long) pairs[i + 1]);
            } else {
                values.put((String) pairs[i], (String) pairs[i + 1]);
            }
        }
        return values;
    }

    @Test
    public void clientInsertsQueriesUpdatesAndDeletesADownloadRow() {
        long before = System.currentTimeMillis();
        Uri row = mResolver.insert(Downloads.Impl.CONTENT_CDURI, Host.request("http://127.0.0.1/a.txt"));

        // Removing the id must leave the collection URI, so the new row lives directly under it.
        assertEquals(Downloads.Impl.CONTENT_CDURI, ContentUris.removeId(row));
        assertEquals(Arrays.asList(row), notified());
        // The insert must leave a start request for the download service.
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertNotNull("the insert starts no service", started);
        assertEquals(SecDownloadService.class.getName(), started.getComponent().getClassName());

        ContentValues inserted = Host.row(row);
        assertEquals("http://127.0.0.1/a.txt", inserted.getAsString("uri"));
        // When the client gives none, status and state both start at 0, total_bytes at -1, and
        // lastmod at a time between before and now.
        assertEquals(0, (int) inserted.getAsInteger("status"));
        assertEquals(0, (int) inserted.getAsInteger("state"));
        assertEquals(-1, (long) inserted.getAsLong("total_bytes"));
        long lastmod = inserted.getAsLong("lastmod");
        assertTrue("lastmod " + lastmod, lastmod >= before && lastmod <= System.currentTimeMillis());

        // The update returns the count of rows changed and notifies the row URI alone.
        assertEquals(1, mResolver.update(row, values("status", 190), null, null));
        assertEquals(Arrays.asList(row), notified());
        assertEquals(190, (int) Host.row(row).getAsInteger("status"));

        assertEquals(1, mResolver.delete(row, null, null));
        assertEquals(Arrays.asList(row), notified());
        assertNull(Host.row(row));
    }

    @Test
    public void selectionAndSortOrderAreUsedAsGivenAndNarrowedByTheRowId() {
        // The first and second rows share status 193 and have lastmod 300 and 100, so sorting
        // lastmod DESC must list the first row before the second.
        Uri first = mResolver.insert(Downloads.Impl.CONTENT_CDURI,
                values("uri", "http://127.0.0.1/1", "lastmod", 300L, "status", 193));
        Uri second = mResolver.insert(Downloads.Impl.CONTENT_CDURI,
                values("uri", "http://127.0.0.1/2", "lastmod", 100L, "status", 193));
        Uri third = mResolver.insert(Downloads.Impl.CONTENT_CDURI,
                values("uri", "http://127.0.0.1/3", "lastmod", 200L, "status", 200));
        notified();

        // A client's lastmod is kept; the sort order and the selection are the client's.
        try (Cursor c = mResolver.query(Downloads.Impl.CONTENT_CDURI, new String[] {"uri"},
                "status = ?", new String[] {"193"}, "lastmod DESC")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("http://127.0.0.1/1", c.getString(0));
            c.moveToNext();
            assertEquals("http://127.0.0.1/2", c.getString(0));
        }
        // On a row URI the selection narrows that row only; its arguments follow the row id.
        try (Cursor c = mResolver.query(second, null, "status = ?", new String[] {"200"}, null)) {
            // The second row has status 193, so "status = 200" matches nothing. With "OR status =
            // 193" it matches that one row.
            assertEquals(0, c.getCount());
        }
        try (Cursor c = mResolver.query(second, null, "status = ? OR status = ?",
                new String[] {"200", "193"}, null)) {
            assertEquals(1, c.getCount());
        }
        // An update whose selection fails changes nothing. notified() then drops anything heard.
        assertEquals(0, mResolver.update(second, values("control", 1), "status = 200", null));
        notified();
        // The third row has status 200, so this update matches it. Only the third row is notified,
        // and the first row's control stays at 0.
        assertEquals(1, mResolver.update(third, values("control", 1), "status = ? OR status = ?",
                new String[] {"200", "193"}));
        assertEquals(0, (int) Host.row(first).getAsInteger("control"));
        assertEquals(Arrays.asList(third), notified());

        // A write on the collection takes the selection alone and notifies the collection.
        assertEquals(2, mResolver.delete(Downloads.Impl.CONTENT_CDURI, "status = ?",
                new String[] {"193"}));
        assertEquals(Arrays.asList(Downloads.Impl.CONTENT_CDURI), notified());
        assertNull(Host.row(first));
        assertNull(Host.row(second));
        assertNotNull(Host.row(third));
    }

    @Test
    public void saveAsRowsAreKeptApartAndStartNoService() {
        // Earlier start requests are cleared so that the check further down covers only this
        // insert.
        shadowOf(Host.app()).clearStartedServices();
        // The client's _id of 7 is kept, and the returned URI ends in 7.
        Uri row = mResolver.insert(SecDownloadSaveasManager.DOWNLOAD_SAVEAS_URI,
                values("_id", 7L, "hint", "a.txt", "status", 191));

        assertEquals(ContentUris.withAppendedId(SecDownloadSaveasManager.DOWNLOAD_SAVEAS_URI, 7), row);
        assertEquals(Arrays.asList(row), notified());
        assertNull(shadowOf(Host.app()).getNextStartedService());
        // The downloads collection still has no rows, so save-as rows live apart from downloads.
        try (Cursor c = mResolver.query(Downloads.Impl.CONTENT_CDURI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }

        assertEquals(1, mResolver.update(row, values("status", 192, "hint", "b.txt"), null, null));
        assertEquals(Arrays.asList(row), notified());
        assertEquals("b.txt", Host.row(row).getAsString("hint"));
        assertEquals(1, mResolver.delete(row, null, null));
        assertEquals(Arrays.asList(row), notified());
        assertNull(Host.row(row));
    }

    @Test
    public void unknownUrisAreRefused() {
        // Inserts into an unknown path and into a row URI of the downloads collection must both be
        // refused.
        Uri[] refused = {
            Uri.parse("content://cddownloads/other"),
            ContentUris.withAppendedId(Downloads.Impl.CONTENT_CDURI, 1),
        };
        for (Uri uri : refused) {
            try {
                mResolver.insert(uri, values("uri", "http://127.0.0.1/x"));
                fail("insert into " + uri + " accepted");
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        try {
            mResolver.query(Uri.parse("content://cddownloads/other"), null, null, null, null);
            fail("query of an unknown URI accepted");
        } catch (IllegalArgumentException expected) {
            // refused
        }
        // No refused call may notify the observer.
        assertEquals(Arrays.asList(), notified());
    }
}
