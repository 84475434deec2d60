/*
 * Opens a single SQLite file for the game. The first time the file is opened, it creates one table
 * for each name in TABLES, all with the same columns. Callers write to it through an
 * SQLiteDatabaseHolder.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Owns the game's SQLite database. Every table has the same schema: oid is the row's key and data
 * holds its content.
 */
public class GameDatabaseHelper {
  
  private static final String DATABASE_NAME = "game.db";
  private static final int DATABASE_VERSION = 1;
  
  /**
   * SQLiteOpenHelper runs onCreate only when the database file does not exist yet. Changing this
   * list therefore has no effect on a database that is already installed.
   */
  private static final String[] TABLES = {
      "achievements", "categories", "game_info", "rule_actions", "player_progress", "player", "player_actions"
  };
  
  private final SQLiteOpenHelper openHelper;
  
  public GameDatabaseHelper(Context context) {
    openHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
          // _id is an autoincrement row number, while oid must be unique. Inserting a second row
          // whose oid is already in the table fails with a constraint error.
          db.execSQL("CREATE TABLE " + table
              + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT NOT NULL UNIQUE, data TEXT)");
        }
      }
      
      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
  }
  
  /**
   * Each call wraps the helper's database in a new holder. The helper opens the file on the first
   * call and returns the same open database on later calls.
   */
  public SQLiteDatabaseHolder getWritableDatabase() {
    return new SQLiteDatabaseHolder(openHelper.getWritableDatabase());
  }
  
}
