/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads every
 * pending Table_Sync row into memory and then sends each record in turn. sendRecord maps the
 * record's type and action to a URL and HTTP method and, for playlist detail adds, fills in the
 * playlist's server id. It marks the row done only when the answer is JSON with success true.
 * Because rows go oldest first, a playlist create queued before its detail records stores sync_id
 * before those records read it within the same run.
 */
package com.gartadex.app.djmix.vip.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.Playlist;
import com.gartadex.app.djmix.vip.utils.ServiceUrls;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the pending Table_Sync records to the server, oldest first. Started without extras
 * whenever a record is queued; each run sends every record still pending. A record whose call
 * succeeds is marked done; one whose call fails stays pending for the next run. When a playlist
 * create succeeds, the server's id of the playlist is stored as the local playlist's sync_id.
 */
public class SyncService extends IntentService {
    private static final String TAG = "SyncService";

    /**
     * These strings are what sync_status holds, so changing them strands rows already stored with
     * the old value.
     */
    public static final String STATUS_PENDING = "sync_status_pending";
    public static final String STATUS_DONE = "sync_status_done";

    /**
     * Matched against sync_type as SyncRecord stored it; a type not listed here gets no call.
     */
    private static final String TYPE_FAVORITE = "sync_type_favorite";
    private static final String TYPE_DOWNLOAD = "sync_type_download";
    private static final String TYPE_PLAYLIST = "sync_type_playlist";
    private static final String TYPE_PLAYLIST_DETAIL = "sync_type_playlist_detail";

    /**
     * Playlist records use all three actions; favorite, download and detail records use only
     * create and delete.
     */
    private static final String ACTION_CREATE = "sync_action_create";
    private static final String ACTION_UPDATE = "sync_action_update";
    private static final String ACTION_DELETE = "sync_action_delete";

    // The same media type as the app's other requests (PersonalFragment.TEXT_PLAIN), though the
    // bodies are JSON.
    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain");

    /**
     * One client for every call this service instance makes.
     */
    private final OkHttpClient client = new OkHttpClient();

    public SyncService() {
        super("SyncService");
    }

    /** One row of Table_Sync. */
    private static class PendingRecord {
        String id;
        String data;
        String action;
        String type;
        String refTable;
        /**
         * Read as text like every column, since it is passed on as a selection argument and a
         * lookup key.
         */
        String refId;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All rows are read first, so the cursor is closed before any network call, and rows
        // queued during the run wait for the next intent.
        for (PendingRecord record : loadPendingRecords()) {
            sendRecord(record);
        }
    }

    private ArrayList<PendingRecord> loadPendingRecords() {
        ArrayList<PendingRecord> records = new ArrayList<PendingRecord>();
        // Oldest first by _id, so a playlist create is sent before any detail record queued after
        // it.
        Cursor cursor = DatabaseManager.getInstance().rawQuery(
                "SELECT _id, sync_data, sync_action, sync_type, sync_ref_table, sync_ref_id FROM Table_Sync"
                        + " WHERE sync_status = ? ORDER BY _id ASC",
                new String[]{STATUS_PENDING});
        while (cursor.moveToNext()) {
            PendingRecord record = new PendingRecord();
            record.id = cursor.getString(0);
            record.data = cursor.getString(1);
            record.action = cursor.getString(2);
            record.type = cursor.getString(3);
            record.refTable = cursor.getString(4);
            record.refId = cursor.getString(5);
            records.add(record);
        }
        cursor.close();
        return records;
    }

    private void sendRecord(PendingRecord record) {
        Context c = getApplicationContext();
        String url = null;
        String method = null;
        // A type and action pair with no branch leaves url null.
        if (TYPE_FAVORITE.equals(record.type)) {
            if (ACTION_CREATE.equals(record.action)) {
                url = ServiceUrls.getCreateFavoriteUrl(c);
                method = "POST";
            } else if (ACTION_DELETE.equals(record.action)) {
                url = ServiceUrls.getRemoveFavoriteUrl(c);
                method = "DELETE";
            }
        } else if (TYPE_DOWNLOAD.equals(record.type)) {
            if (ACTION_CREATE.equals(record.action)) {
                url = ServiceUrls.getCreateDownloadUrl(c);
                method = "POST";
            } else if (ACTION_DELETE.equals(record.action)) {
                url = ServiceUrls.getRemoveDownloadUrl(c);
                method = "DELETE";
            }
        } else if (TYPE_PLAYLIST.equals(record.type)) {
            if (ACTION_CREATE.equals(record.action)) {
                url = ServiceUrls.getCreatePlaylistUrl(c);
                method = "POST";
            } else if (ACTION_UPDATE.equals(record.action)) {
                url = ServiceUrls.getEditPlaylistUrl(c);
                method = "PUT";
            } else if (ACTION_DELETE.equals(record.action)) {
                url = ServiceUrls.getRemovePlaylistUrl(c);
                method = "DELETE";
            }
        } else if (TYPE_PLAYLIST_DETAIL.equals(record.type)) {
            // Adds and removes go to the one detail call; the body's is_new tells them apart.
            if (ACTION_CREATE.equals(record.action) || ACTION_DELETE.equals(record.action)) {
                url = ServiceUrls.getEditPlaylistDetailUrl(c);
                method = "PUT";
            }
        }
        // Such a record is never marked done, so each run logs and skips it again.
        if (url == null) {
            Log.w(TAG, "No call for sync record " + record.id + " (" + record.type + ", " + record.action + ")");
            return;
        }

        String data = record.data;
        // Detail deletes are sent with their body as it was queued.
        if (TYPE_PLAYLIST_DETAIL.equals(record.type) && ACTION_CREATE.equals(record.action)) {
            // Queued with the local playlist id as ref id; the playlist's server id may only be
            // known now, after its own create record was sent.
            data = withPlaylistObjectId(data, record.refId);
            // Nothing is sent; the record stays pending and is tried again on a later run.
            if (data == null) {
                Log.d(TAG, "Sync record " + record.id + " waits for its playlist's server id");
                return;
            }
        }

        String response = send(method, url, data);
        JSONObject root = parseSuccess(response);
        // Network errors, non-2xx answers and answers without success true all leave the record
        // pending for the next run.
        if (root == null) {
            Log.d(TAG, "Sync record " + record.id + " stays pending: " + response);
            return;
        }

        // Only a create tied to a Table_Playlist row writes back a server id.
        if (TYPE_PLAYLIST.equals(record.type) && ACTION_CREATE.equals(record.action)
                && "Table_Playlist".equals(record.refTable)) {
            storePlaylistSyncId(root, record.refId);
        }
        markDone(record.id);
    }

    /** Returns data with playlist_objectId filled in, or null while the playlist has no server id. */
    private String withPlaylistObjectId(String data, String localPlaylistId) {
        try {
            JSONObject json = new JSONObject(data);
            // Example: a body without playlist_objectId and a local id of 7, whose row has sync_id
            // p1, comes back with playlist_objectId p1 added. A body that already has a non-empty
            // id is returned unchanged, and malformed JSON gives null, so that record keeps
            // waiting.
            if (!TextUtils.isEmpty(json.optString("playlist_objectId"))) {
                return data;
            }
            // An empty ref id means there is no local playlist to look up.
            Playlist playlist = TextUtils.isEmpty(localPlaylistId) ? null
                    : DatabaseManager.getInstance().getPlaylistById(localPlaylistId);
            if (playlist == null || TextUtils.isEmpty(playlist.syncId)) {
                return null;
            }
            json.put("playlist_objectId", playlist.syncId);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** The body is the record's sync_data. Returns the answer, or null when the call failed. */
    private String send(String method, String url, String data) {
        // Null data becomes an empty body, since OkHttp needs a body object for POST and PUT.
        RequestBody body = RequestBody.create(TEXT_PLAIN, data == null ? "" : data);
        Request request = new Request.Builder().url(url).method(method, body).build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            // The body of an error answer is not read.
            if (!response.isSuccessful()) {
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
            Log.d(TAG, "Sync call failed: " + e.getMessage());
            return null;
        } finally {
            // Closing on every path frees the connection; after string() has read the body, this
            // close has no further effect.
            if (response != null) {
                response.close();
            }
        }
    }

    /** Returns the answer's envelope when it reports success, else null. */
    private JSONObject parseSuccess(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(response);
            // A missing or false success field counts as failure, whatever the status code.
            return root.optBoolean("success") ? root : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The answer's result is the created playlist, read like the user playlist list's entries. */
    private void storePlaylistSyncId(JSONObject root, String localPlaylistId) {
        try {
            // getJSONObject throws when result is missing, and the Playlist constructor throws
            // without objectId. Both land in the catch below, and nothing is written.
            Playlist created = new Playlist(root.getJSONObject("result"));
            if (TextUtils.isEmpty(created.syncId) || TextUtils.isEmpty(localPlaylistId)) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("sync_id", created.syncId);
            // Matches the local row by _id, using the ref id that SyncRecord stored as text.
            DatabaseManager.getInstance().update("Table_Playlist", values, "_id=?", new String[]{localPlaylistId});
        } catch (JSONException e) {
            Log.d(TAG, "No playlist in the create answer: " + e.getMessage());
        }
    }

    /**
     * The row stays in Table_Sync with status done, and loadPendingRecords never selects it again.
     */
    private void markDone(String recordId) {
        ContentValues values = new ContentValues();
        values.put("sync_status", STATUS_DONE);
        DatabaseManager.getInstance().update("Table_Sync", values, "_id=?", new String[]{recordId});
    }
}
