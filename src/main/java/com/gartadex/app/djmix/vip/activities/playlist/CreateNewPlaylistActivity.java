/*
 * Creates a playlist or renames one, depending on PARAM_TYPE_ACTIVITY. Both the keyboard's done
 * action and the done menu item call savePlaylist. It checks the name, writes Table_Playlist
 * through DatabaseManager, and queues a pending SyncRecord with a JSON payload. It then starts
 * SyncService and finishes with RESULT_OK. The intent extras are read before initToolbar because
 * the title depends on playlistMode.
 */
package com.gartadex.app.djmix.vip.activities.playlist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.BaseActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.Playlist;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PrefsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewPlaylistActivity extends BaseActivity {

    private EditText nameInput;
    private ImageView clearButton;

    /**
     * A value of 0 means create. Any other value gives the edit title and takes the update branch
     * in savePlaylist, but only 1 prefills the name input.
     */
    private int playlistMode;
    /**
     * The _id of the row to rename, from PARAM_PLAYLIST_ID. It is null when the extra is absent.
     */
    private String playlistId;
    /**
     * Used only to prefill the input in edit mode. savePlaylist declares a local of the same name
     * and does not read this field.
     */
    private String playlistName;

    @Override
    protected void initToolbar() {
        super.initToolbar();

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.view_custom_action_bar_logo, null);

        TextView tvActionTitle = (TextView) v.findViewById(R.id.tvActionBar);
        tvActionTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Needs playlistMode to be set already, which onCreate does before calling this.
        if (playlistMode == 0)
            tvActionTitle.setText(R.string.title_activity_create_new_playlist);
        else
            tvActionTitle.setText(R.string.title_activity_edit_playlist);

        actionBar.setCustomView(v);
        actionBar.setHomeAsUpIndicator(R.mipmap.mix_ic_common_arrow_back);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_playlist);

        // Defaults to 0, which means create, when the extra is missing.
        playlistMode = getIntent().getIntExtra("PARAM_TYPE_ACTIVITY", 0);
        if (getIntent().hasExtra("PARAM_PLAYLIST_ID"))
            playlistId = getIntent().getStringExtra("PARAM_PLAYLIST_ID");

        if (getIntent().hasExtra("PARAM_PLAYLIST_NAME"))
            playlistName = getIntent().getStringExtra("PARAM_PLAYLIST_NAME");

        initToolbar();

        clearButton = (ImageView) findViewById(R.id.imgClear);
        nameInput = (EditText) findViewById(R.id.edtNewPlaylistName);
        if (playlistMode == 1)
            nameInput.setText(playlistName);
        // The keyboard's done action saves and is consumed by returning true. Other actions return
        // false and fall through to default handling.
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    savePlaylist();
                    return true;
                }
                return false;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameInput.setText("");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_playlist, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.action_done:
                savePlaylist();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void savePlaylist() {

        // The keyboard is hidden using the focused view's window token. With no focused view this
        // step is skipped.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The name is trimmed first, so "  " becomes "" and only shows the toast, with nothing
        // written.
        String playlistName = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(playlistName)) {
            AppUtils.showToast(this, R.string.msg_playlist_cannot_empty);
            return;
        }

        // Any playlist with the same name stops the save with a snackbar, in both create and edit
        // mode.
        Playlist item = DatabaseManager.getInstance().getPlaylistByName(playlistName);
        if (item != null) {
            AppUtils.showViewToast(findViewById(android.R.id.content), R.string.msg_create_playlist_exist, Snackbar.LENGTH_SHORT);
            return;
        }

        if (playlistMode == 0) {
            // create
            String currentDateTime = AppUtils.getCurrentDateTime();

            Playlist playlist = new Playlist(playlistName, currentDateTime);
            ContentValues values = playlist.toContentValues();
            // Only a rowId above -1 queues a sync record. Otherwise the row insert stands alone,
            // and SyncService is still started below.
            long rowId = DatabaseManager.getInstance().insertOrReplace("Table_Playlist", values);

            // add to sync table
            if (rowId > -1) {
                // If building the JSON throws, the exception is swallowed: no sync record is
                // saved, but the playlist row stays and the activity still finishes.
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("user_id", PrefsManager.getUserId());
                    jsonData.put("playlist_name", playlist.name);
                    String data = jsonData.toString();

                    // The create record also carries the table name and rowId, unlike the update
                    // record below, which holds only the payload.
                    SyncRecord syncRecord = new SyncRecord("sync_type_playlist", "sync_action_create",
                            "sync_status_pending", data, "Table_Playlist", rowId);
                    syncRecord.save();

                } catch (JSONException e) {
                }
            }

        } else {
            // update
            Playlist playlist = DatabaseManager.getInstance().getPlaylistById(playlistId);

            // Only the name column changes, in the row matched by _id = playlistId.
            ContentValues values = new ContentValues();
            values.put("name", playlistName);
            String where = "_id=?";
            String[] selectionArgs = new String[] {playlistId};
            long updatedRows = DatabaseManager.getInstance().update("Table_Playlist", values, where, selectionArgs);

            // The update returns the affected row count, so 0 means no matching row and no sync
            // record.
            if (updatedRows > 0) {
                // A sync record for the rename is queued only when the playlist has a syncId.
                // Otherwise only the local row changes.
                if (!TextUtils.isEmpty(playlist.syncId)) {
                    try {
                        JSONObject jsonData = new JSONObject();
                        jsonData.put("user_id", PrefsManager.getUserId());
                        jsonData.put("playlist_objectId", playlist.syncId);
                        jsonData.put("playlist_name", playlistName);
                        String data = jsonData.toString();

                        SyncRecord syncRecord = new SyncRecord("sync_type_playlist", "sync_action_update",
                                "sync_status_pending", data);
                        syncRecord.save();

                    } catch (JSONException e) {
                    }
                }
            }
        }

        // Started in both modes, even when no record was queued.
        startService(new Intent(this, SyncService.class));

        // Set only on the path that reached a write. Early returns leave the activity open with no
        // result.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void goBack() {
        super.goBack();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so the caller gets RESULT_CANCELED.
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
    }

}
