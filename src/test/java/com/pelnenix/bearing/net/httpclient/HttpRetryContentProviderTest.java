/*
 * Uses the resolver to check that the HTTP retry provider keeps stored requests apart by event. A
 * URI of the form base/event returns all of that event's rows, and base/event/oid addresses a
 * single row. Writing a row whose oid already exists replaces it instead of adding a second row.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues request(String oid, String data) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return values;
    }

    /**
     * Joins the data column of every returned row, ordered by oid, ending each with a semicolon.
     * Event e1 holding r1 and r2 gives "GET /a;GET /b;".
     */
    private String dataOf(Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{"data"}, null, null, "oid")) {
            StringBuilder data = new StringBuilder();
            while (cursor.moveToNext()) {
                data.append(cursor.getString(0)).append(';');
            }
            return data.toString();
        }
    }

    @Test
    public void keepsEachEventsRequestsByOid() {
        Uri event = HttpRetryContentProvider.getUri("e1").build();
        Uri otherEvent = HttpRetryContentProvider.getUri("e2").build();
        Uri r1 = resolver.insert(event, request("r1", "GET /a"));
        resolver.insert(event, request("r2", "GET /b"));
        resolver.insert(otherEvent, request("r3", "GET /c"));

        assertEquals(Uri.parse("content://com.pelnenix.appYuNnwlGGDT.httpretry.provider/httpRetry/e1/r1"), r1);
        assertEquals("GET /a;GET /b;", dataOf(event));
        // The URI returned by insert addresses just that row, so querying it returns only r1's
        // data, not r2's.
        assertEquals("GET /a;", dataOf(r1));

        assertEquals(1, resolver.update(r1, request("r1", "POST /a"), null, null));
        assertEquals("POST /a;GET /b;", dataOf(event));
        assertEquals(1, resolver.delete(HttpRetryContentProvider.getUri("e1").appendPath("r2").build(), null, null));
        assertEquals("POST /a;", dataOf(event));

        // Inserting r3 again under e2 with new data replaces the earlier row. The event therefore
        // still has one row, now "PUT /c;".
        resolver.insert(otherEvent, request("r3", "PUT /c"));
        assertEquals("PUT /c;", dataOf(otherEvent));
    }

}
