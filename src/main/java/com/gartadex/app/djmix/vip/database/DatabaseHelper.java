/*
 * Defines the local SQLite schema for the app's track lists (favorites, downloads, playlists with
 * their entries, histories) plus a Table_Sync table, and migrates older databases to it.
 * SQLiteOpenHelper calls onCreate on a fresh database and onUpgrade when the stored version is
 * below the one given here, so both paths must end with the same set of columns.
 */
package com.gartadex.app.djmix.vip.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        // Version 2 is the schema onCreate builds. Raising it makes the framework call onUpgrade
        // on the next open, with the stored version as oldVersion.
        super(context, "main.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every track table already has bigThumb here, so a fresh install matches a database
        // upgraded from version 1 without running onUpgrade. Playlist entries are tied to a
        // playlist through playlistId.
        db.execSQL("CREATE TABLE IF NOT EXISTS Table_Favorites ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " objectId TEXT, thumb TEXT, bigThumb TEXT, cateId INTEGER, author TEXT, link_play TEXT, sync_id TEXT, title TEXT )");

        db.execSQL("CREATE TABLE IF NOT EXISTS Table_Download ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " objectId TEXT, thumb TEXT, bigThumb TEXT, author TEXT, status TEXT, sync_id TEXT, link_play TEXT,"
                + " createdAt TEXT, title TEXT )");

        db.execSQL("CREATE TABLE IF NOT EXISTS Table_Playlist ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + "sync_id TEXT, createdAt TEXT )");

        db.execSQL("CREATE TABLE IF NOT EXISTS Table_Playlist_Detail ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " playlistId INTEGER,objectId TEXT, sync_id TEXT, thumb TEXT, bigThumb TEXT, author TEXT, link_play TEXT,"
                + " title TEXT )");

        db.execSQL("CREATE TABLE IF NOT EXISTS Table_Sync ( _id INTEGER PRIMARY KEY AUTOINCREMENT, sync_data TEXT,"
                + "sync_action TEXT, sync_type TEXT, sync_ref_table TEXT, sync_ref_id TEXT, createdAt TEXT, sync_status TEXT )");

        db.execSQL("CREATE TABLE IF NOT EXISTS Table_Histories ( _id INTEGER PRIMARY KEY AUTOINCREMENT, objectId TEXT,"
                + " thumb TEXT, bigThumb TEXT, author TEXT, link_play TEXT, createdAt TEXT, title TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only oldVersion 1 has steps. It adds bigThumb to the four track tables and leaves
        // Table_Playlist and Table_Sync as they were. Any other oldVersion changes nothing.
        switch (oldVersion) {
            case 1:
                db.execSQL(buildAddColumnSql("Table_Download", "bigThumb", "TEXT"));
                db.execSQL(buildAddColumnSql("Table_Histories", "bigThumb", "TEXT"));
                db.execSQL(buildAddColumnSql("Table_Favorites", "bigThumb", "TEXT"));
                db.execSQL(buildAddColumnSql("Table_Playlist_Detail", "bigThumb", "TEXT"));
                break;
        }
    }

    private String buildAddColumnSql(String tableName, String columnName, String columnType) {
        // Values are joined without quoting. For example ("Table_Download", "bigThumb", "TEXT")
        // gives "ALTER TABLE Table_Download ADD COLUMN bigThumb TEXT;".
        return "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + ";";
    }
}
