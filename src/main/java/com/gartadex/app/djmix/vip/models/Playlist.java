/*
 * Converts a playlist between a database row, the server's JSON and ContentValues for writing
 * back. Each constructor fills only what its source has: the JSON one leaves id at 0, and none
 * sets selectionState.
 */
package com.gartadex.app.djmix.vip.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user playlist: a Table_Playlist row (_id, name, sync_id, createdAt) or an entry of the
 * server's user playlist list. syncId is the server's id of the playlist, empty while it exists
 * only on this device.
 */
public class Playlist {

    public int id;
    public String name;
    public String syncId;
    public String createdAt;
    // list selection: 0 = normal, 1 = selectable, 2 = selected
    public int selectionState;

    public Playlist(Cursor cursor) {
        // getColumnIndex gives -1 for a column the query did not select, so the cursor must
        // include all four columns.
        id = cursor.getInt(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        syncId = cursor.getString(cursor.getColumnIndex("sync_id"));
        createdAt = cursor.getString(cursor.getColumnIndex("createdAt"));
    }

    /**
     * Reads a playlist object of the web service: its id is objectId, and name may be missing.
     */
    public Playlist(JSONObject json) throws JSONException {
        syncId = json.getString("objectId");
        name = json.optString("name");
        // createdAt becomes null when the key is missing, while a missing name becomes an empty
        // string.
        createdAt = json.optString("createdAt", null);
    }

    public Playlist(String name, String createdAt) {
        this.name = name;
        this.createdAt = createdAt;
    }

    /**
     * Leaves out _id and selectionState. sync_id is added only when known, so a playlist that
     * exists only locally writes no sync_id.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("createdAt", createdAt);
        if (!TextUtils.isEmpty(syncId)) {
            values.put("sync_id", syncId);
        }
        return values;
    }
}
