/*
 * Uses the real ContentResolver to check the game provider. The tests cover insert, query, update,
 * delete and bulkInsert on the player and achievements tables, the separate update URI and its
 * type, the rejection of a table name the provider doesn't know, and whether a failed bulk insert
 * is rolled back.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {
  
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
  
  private static ContentValues row(String oid, String data) {
    ContentValues values = new ContentValues();
    values.put("oid", oid);
    values.put("data", data);
    return values;
  }
  
  /**
   * Counts every row in the table by querying its base URI with no projection and no selection.
   */
  private int count(String table) {
    try (Cursor cursor = resolver.query(GameContentProvider.getUri(table), null, null, null, null)) {
      return cursor.getCount();
    }
  }
  
  @Test
  public void storesPlayersAndAchievementsThroughTheResolver() {
    Uri players = GameContentProvider.getUri("player");
    // The test expects the URI returned for the first inserted player to end in the row id 1.
    assertEquals(Uri.parse("content://com.pelnenix.appYuNnwlGGDT.game.provider/game/player/1"),
        resolver.insert(players, row("p1", "Ann")));
    resolver.insert(players, row("p2", "Bob"));
    
    try (Cursor cursor = resolver.query(players, new String[]{"data"}, "oid = ?", new String[]{"p2"}, null)) {
      cursor.moveToFirst();
      assertEquals(1, cursor.getCount());
      assertEquals("Bob", cursor.getString(0));
    }
    
    // Updates go through their own URI. The test expects getType to return playerUpdateType for
    // the player table and expects the update to change exactly the one row that matches p1.
    Uri update = GameContentProvider.getUpdateUri("player");
    assertEquals("playerUpdateType", resolver.getType(update));
    assertEquals(1, resolver.update(update, row("p1", "Anna"), "oid = ?", new String[]{"p1"}));
    try (Cursor cursor = resolver.query(players, new String[]{"data"}, "oid = ?", new String[]{"p1"}, null)) {
      cursor.moveToFirst();
      assertEquals("Anna", cursor.getString(0));
    }
    
    assertEquals(1, resolver.delete(players, "oid = ?", new String[]{"p2"}));
    assertEquals(1, count("player"));
    
    ContentValues[] achievements = {row("a1", "first"), row("a2", "second"), row("a3", "third")};
    // bulkInsert returns how many rows went in, so three values give 3, and all three rows can
    // then be counted.
    assertEquals(3, resolver.bulkInsert(GameContentProvider.getUri("achievements"), achievements));
    assertEquals(3, count("achievements"));
  }
  
  @Test
  public void rejectsUnknownUrisAndRollsBackAFailedBulkInsert() {
    assertThrows(IllegalArgumentException.class,
        () -> resolver.query(GameContentProvider.getUri("scores"), null, null, null, null));
    
    // The second c1 breaks the uniqueness of oid. A count of 0 afterwards means the first c1,
    // which did go in, was undone as well, so the whole batch must run as one transaction.
    ContentValues[] repeated = {row("c1", "one"), row("c1", "again"), row("c2", "two")};
    assertThrows(SQLiteException.class,
        () -> resolver.bulkInsert(GameContentProvider.getUri("categories"), repeated));
    assertEquals(0, count("categories"));
  }
  
}
