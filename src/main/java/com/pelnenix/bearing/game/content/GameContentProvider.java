/*
 * Exposes seven SQLite tables of game data through one content provider authority. Each incoming
 * URI is mapped to a table name, and query, insert, update, delete or bulk insert then runs
 * against the writable database from GameDatabaseHelper. The static UriMatcher assigns codes per
 * table: 1xx for the collection path, 2xx for a numeric item path, and 3xx for the update path,
 * which only player_progress and player have. Every operation resolves the table through
 * getTableName, so an unmatched URI throws IllegalArgumentException before any database access.
 * Successful writes notify observers on the caller's URI, and query registers that same URI on the
 * returned cursor so observers reload.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

@Instrumented
public class GameContentProvider extends ContentProvider {
  
  private static final String TAG = GameContentProvider.class.getSimpleName();
  
  /**
   * Codes for one table share their last digits, e.g. achievements is x00 and player is x05, so
   * getTableName can group the collection, item and update codes together.
   */
  private static final UriMatcher uriMatcher;
  
  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // getBasePath gives "game/achievements/" and getItemBasePath appends "#", so a path such as
    // game/achievements/12 matches code 200, while game/achievements/ matches 100.
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getBasePath("achievements"), 100);
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getItemBasePath("achievements"), 200);
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getBasePath("categories"), 101);
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getItemBasePath("categories"), 201);
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getBasePath("game_info"), 102);
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getItemBasePath("game_info"), 202);
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getBasePath("rule_actions"), 103);
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getItemBasePath("rule_actions"), 203);
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getBasePath("player_progress"), 104);
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getItemBasePath("player_progress"), 204);
    // Update paths sit under game/update/ instead, e.g. game/update/player_progress/ matches 304;
    // only these update codes give a type in getType.
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getUpdateBasePath("player_progress"), 304);
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getBasePath("player"), 105);
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getItemBasePath("player"), 205);
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getUpdateBasePath("player"), 305);
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getBasePath("player_actions"), 106);
    uriMatcher.addURI("com.pelnenix.appYuNnwlGGDT.game.provider", getItemBasePath("player_actions"), 206);
  }
  
  private static String getBasePath(String contentName) {
    return "game/" + contentName + "/";
  }
  
  private static String getItemBasePath(String contentName) {
    return getBasePath(contentName) + "#";
  }
  
  private static String getUpdateBasePath(String contentName) {
    return "game/update/" + contentName + "/";
  }
  
  public static Uri getUri(String contentName) {
    return Uri.parse("content://com.pelnenix.appYuNnwlGGDT.game.provider/" + getBasePath(contentName));
  }
  
  /**
   * Companion to getUri for the game/update/ paths, which match codes 304 and 305 when given
   * player_progress or player.
   */
  public static Uri getUpdateUri(String contentName) {
    return Uri.parse("content://com.pelnenix.appYuNnwlGGDT.game.provider/" + getUpdateBasePath(contentName));
  }
  
  /**
   * Static and assigned in onCreate, so every data method depends on onCreate having run, and all
   * provider instances share the last helper created.
   */
  private static GameDatabaseHelper database;
  
  public GameContentProvider() {
  }
  
  @Override
  public boolean onCreate() {
    database = new GameDatabaseHelper(getContext());
    return false;
  }
  
  @Override
  public Cursor query(@NonNull Uri uri, String[] projections, String selection, String[] selectionArgs,
      String sortOrder) {
    Cursor cursor;
    String tableName = getTableName(uri);
    
    // When the holder is a plain SQLiteDatabase, the call goes through the SQLiteInstrumentation
    // wrapper; any other holder is called directly. The same split appears in every data method
    // below.
    SQLiteDatabaseHolder db = database.getWritableDatabase();
    if (!((Object) db instanceof SQLiteDatabase)) {
      // Item URIs resolve to the same table as collection URIs and the id segment is not added to
      // the selection, so filtering comes only from selection and selectionArgs.
      cursor = db.query(tableName, projections, selection, selectionArgs, null, null, sortOrder);
    }
    
    else {
      cursor = SQLiteInstrumentation.query(
          (SQLiteDatabase) (Object) db, tableName, projections, selection, selectionArgs, null, null, sortOrder
      );
    }
    
    if (cursor != null) {
      ContentResolver contentResolver = getContentResolver();
      if (contentResolver != null) {
        cursor.setNotificationUri(contentResolver, uri);
      }
    }
    return cursor;
  }
  
  @Override
  public String getType(@NonNull Uri uri) {
    // Collection and item URIs return null here; only the two update URIs have a type.
    switch (uriMatcher.match(uri)) {
      case 304:
        return "playerProgressUpdateType";
      case 305:
        return "playerUpdateType";
      default:
        return null;
    }
  }
  
  @Override
  public Uri insert(@NonNull Uri uri, ContentValues values) {
    // Stays Uri.EMPTY when the insert reports a negative row id, and no notification is sent in
    // that case.
    Uri inserted = Uri.EMPTY;
    long row;
    String tableName = getTableName(uri);
    
    SQLiteDatabaseHolder db = database.getWritableDatabase();
    if (!((Object) db instanceof SQLiteDatabase)) {
      row = db.insert(tableName, null, values);
    }
    
    else {
      row = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) db, tableName, null, values);
    }
    if (row >= 0) {
      // The row URI is built from the table name, e.g. row 7 in player_progress gives
      // .../game/player_progress/7, while observers are notified on the URI the caller passed in.
      inserted = ContentUris.withAppendedId(GameContentProvider.getUri(tableName), row);
      notifyChange(uri);
    }
    return inserted;
  }
  
  @Override
  public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
    int affectedRows = 0;
    String tableName = getTableName(uri);
    SQLiteDatabaseHolder db = database.getWritableDatabase();
    // Any exception from the delete is logged and swallowed, leaving affectedRows at 0 so the
    // caller sees no deletion and no change is broadcast.
    try {
      if (!((Object) db instanceof SQLiteDatabase)) {
        affectedRows = db.delete(tableName, selection, selectionArgs);
      }
      
      else {
        affectedRows = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, tableName, selection, selectionArgs);
      }
    }
    catch (Exception e) {
      CCLogger.error(TAG, e.getMessage());
    }
    
    if (affectedRows > 0) {
      notifyChange(uri);
    }
    return affectedRows;
  }
  
  @Override
  public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int updated = 0;
    String tableName = getTableName(uri);
    
    SQLiteDatabaseHolder db = database.getWritableDatabase();
    if (!((Object) db instanceof SQLiteDatabase)) {
      updated = db.update(tableName, values, selection, selectionArgs);
    }
    
    else {
      updated = SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, tableName, values, selection, selectionArgs);
    }
    // Only a nonzero count triggers a change notification, matching delete.
    if (updated > 0) {
      notifyChange(uri);
    }
    return updated;
  }
  
  @Override
  public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
    int inserted = 0;
    String tableName = getTableName(uri);
    
    SQLiteDatabaseHolder db = database.getWritableDatabase();
    // All rows run in one transaction, so observers get a single notification for the batch;
    // endTransaction in finally commits only if setTransactionSuccessful was reached.
    db.beginTransaction();
    try {
      long row;
      for(ContentValues val : values) {
        if (!((Object) db instanceof SQLiteDatabase)) {
          // insertOrThrow raises on a failed row, which skips the success mark, so endTransaction
          // rolls the whole batch back and the exception reaches the caller.
          row = db.insertOrThrow(tableName, null, val);
        }
        
        else {
          row = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, tableName, null, val);
        }
        if (row < 0) {
          break;
        }
        inserted++;
      }
      if (inserted >= 0) {
        db.setTransactionSuccessful();
        notifyChange(uri);
      }
    }
    finally {
      db.endTransaction();
    }
    return inserted;
  }
  
  /**
   * Maps every matched code to its table; codes for one table differ only in the hundreds digit.
   * Unknown URIs throw IllegalArgumentException, which propagates out of every public data method.
   */
  private String getTableName(Uri uri) {
    String sqlTable;
    switch (uriMatcher.match(uri)) {
      case 100:
      case 200:
        sqlTable = "achievements";
        break;
      case 101:
      case 201:
        sqlTable = "categories";
        break;
      case 102:
      case 202:
        sqlTable = "game_info";
        break;
      case 103:
      case 203:
        sqlTable = "rule_actions";
        break;
      case 104:
      case 204:
      case 304:
        sqlTable = "player_progress";
        break;
      case 105:
      case 205:
      case 305:
        sqlTable = "player";
        break;
      case 106:
      case 206:
        sqlTable = "player_actions";
        break;
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    
    return sqlTable;
  }
  
  @Nullable
  private ContentResolver getContentResolver() {
    // Returns null when the provider has no context, letting query and notifyChange skip observer
    // work instead of failing.
    if (getContext() == null) {
      return null;
    }
    return getContext().getContentResolver();
  }
  
  private void notifyChange(@NonNull Uri uri) {
    ContentResolver contentResolver = getContentResolver();
    if (contentResolver != null) {
      // A ConcurrentModificationException raised during notification is ignored, so a write that
      // already succeeded still returns its result.
      try {
        contentResolver.notifyChange(uri, null);
      }
      catch (ConcurrentModificationException ignore) {
      }
    }
  }
  
}
