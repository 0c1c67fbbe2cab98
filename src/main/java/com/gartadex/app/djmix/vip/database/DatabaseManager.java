/*
 * Gives one shared access point to the helper's database. It offers typed playlist lookups and a
 * check for a track in a playlist, plus thin wrappers over query, insert, update and delete that
 * take table names and where clauses from callers. Each call gets a readable or writable database
 * from the helper. The lookup and count methods close their own cursors, while query and rawQuery
 * hand theirs to the caller.
 */
package com.gartadex.app.djmix.vip.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.models.Playlist;

public class DatabaseManager {
    private static final String TAG = DatabaseManager.class.getSimpleName();
    private static DatabaseManager instance = null;
    private DatabaseHelper helper;

    private DatabaseManager() {
        // AppApplication.appContext must be set before the first getInstance call, because the
        // helper is built from it here.
        this.helper = new DatabaseHelper(AppApplication.appContext);
    }

    public static DatabaseManager getInstance() {
        // Created on the first call. Later calls return the same instance and therefore the same
        // helper.
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    public Playlist getPlaylistByName(String name) {
        Playlist mPlaylist = null;
        // If several playlists share the name, only the first returned row becomes the Playlist.
        // The method returns null when nothing matches.
        Cursor mCursor = this.helper.getReadableDatabase().query("Table_Playlist", null, "name = ?",
                new String[]{name}, null, null, null);
        if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
            mPlaylist = new Playlist(mCursor);
        }
        mCursor.close();
        return mPlaylist;
    }

    public Playlist getPlaylistById(String id) {
        Playlist mPlaylist = null;
        // The id is bound as a string argument against _id. The method returns null when no row
        // matches.
        Cursor mCursor = this.helper.getReadableDatabase().query("Table_Playlist", null, "_id = ?",
                new String[]{id}, null, null, null);
        if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
            mPlaylist = new Playlist(mCursor);
        }
        mCursor.close();
        return mPlaylist;
    }

    public boolean hasPlaylistTrack(int playlistId, String trackId) {
        boolean hasItem = false;
        // Matches on both the playlist and objectId, so the same track in another playlist does
        // not count.
        Cursor mCursor = this.helper.getReadableDatabase().query("Table_Playlist_Detail", null, "playlistId=? AND objectId=?",
                new String[]{String.valueOf(playlistId), trackId}, null, null, null);
        hasItem = mCursor.getCount() > 0;
        mCursor.close();
        return hasItem;
    }

    public long insertOrReplace(String table, ContentValues values) {
        // A row clashing on a unique key is removed and the new one inserted. Only _id is unique in
        // these tables, so rows are replaced only when values carries an existing _id. Returns the
        // row id, or -1 on error.
        return this.helper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // The caller owns the returned cursor and must close it. The same holds for query.
        return this.helper.getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    public int countRows(String tableName, String selection, String[] selectionArgs) {
        int result = 0;
        // Only _id is fetched because only the number of rows is used. A null selection counts
        // every row in the table.
        Cursor cursor = this.helper.getReadableDatabase().query(tableName, new String[]{"_id"}, selection,
                selectionArgs, null, null, null);
        result = cursor.getCount();
        cursor.close();
        return result;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return this.helper.getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        // Returns the number of rows removed. update likewise returns the number of rows changed.
        return this.helper.getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    public int update(String table, ContentValues values, String selection, String[] selectionArgs) {
        return this.helper.getWritableDatabase().update(table, values, selection, selectionArgs);
    }
}
