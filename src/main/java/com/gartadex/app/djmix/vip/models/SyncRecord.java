/*
 * Builds one change to send later and writes it with save(). SyncService only picks up the row
 * when status is SyncService.STATUS_PENDING, and it then sends rows in insert order.
 */
package com.gartadex.app.djmix.vip.models;

import android.content.ContentValues;

import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.utils.AppUtils;

/**
 * A change to send to the server later, kept as a Table_Sync row until SyncService sends it.
 * data is the JSON body of the call; refTable and refId name the local row the change is about,
 * when there is one.
 */
public class SyncRecord {

    public String type;
    public String action;
    public String status;
    public String data;
    public String refTable;
    public long refId;
    public String createdAt;

    public SyncRecord(String type, String action, String status, String data) {
        // With no local row, refTable is null and save writes neither ref column.
        this(type, action, status, data, null, 0);
    }

    public SyncRecord(String type, String action, String status, String data, String refTable, long refId) {
        this.type = type;
        this.action = action;
        this.status = status;
        this.data = data;
        this.refTable = refTable;
        this.refId = refId;
        // The time is taken when the object is built, not when save runs.
        this.createdAt = AppUtils.getCurrentDateTime();
    }

    /**
     * Inserts the record into Table_Sync. Returns the new row id, or -1 on error.
     */
    public long save() {
        ContentValues values = new ContentValues();
        values.put("sync_type", type);
        values.put("sync_action", action);
        values.put("sync_status", status);
        values.put("sync_data", data);
        // a record about no local row leaves both ref columns empty
        if (refTable != null) {
            values.put("sync_ref_table", refTable);
            // Stored as text; SyncService reads it back as a string and uses it as the local row
            // id.
            values.put("sync_ref_id", String.valueOf(refId));
        }
        values.put("createdAt", createdAt);
        return DatabaseManager.getInstance().insertOrReplace("Table_Sync", values);
    }
}
