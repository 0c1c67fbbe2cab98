/*
 * Shows the stored playlists as a list and lets the user create, open, rename, play, multi-select
 * and delete them. Rows come from the local database into the shared playlists list, which backs
 * PlaylistAdapter; each change to that list is followed by notifyDataSetChanged so the rows
 * redraw. Every row's selectionState decides its icon and whether a delete includes it, and the
 * header buttons, long click and row clicks all set those values. Once per signed-in user,
 * playlists are also fetched from the server into the database. Deletes remove local rows and
 * queue pending delete records for SyncService.
 */
package com.gartadex.app.djmix.vip.fragments.playlist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.playlist.CreateNewPlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlistdetail.PlaylistDetailActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments.TrackListFragment;
import com.gartadex.app.djmix.vip.models.Playlist;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.gartadex.app.djmix.vip.utils.ServiceUrls;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows come from Table_Playlist through queryTracks, and the header and selection flags are
 * inherited from TrackListFragment.
 */
public class PlaylistFragment extends TrackListFragment {

    /**
     * Backs the adapter; loadPlaylists clears and refills it in place, so the adapter and holders
     * keep working on the same list object.
     */
    private ArrayList<Playlist> playlists;
    private TextView createPlaylistButton;
    /**
     * Holds the create-playlist row, which is hidden while multi-select mode is on; it is found in
     * onViewCreated, so updateHeaderForSelection needs that to have run first.
     */
    private RelativeLayout createPlaylistLayout;

    public PlaylistFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playlists = new ArrayList<>();
        loadPlaylists();
    }

    /**
     * Rebuilds the list from the newest-first query and refreshes the header count. When the
     * fragment is not added it returns the current list untouched, since getResources needs an
     * attached fragment.
     */
    private ArrayList<Playlist> loadPlaylists() {
        if (!isAdded()) {
            return playlists;
        }
        playlists.clear();
        Cursor cursor = queryTracks();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Playlist playlist = new Playlist(cursor);
                playlists.add(playlist);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // Prefixes the count to the resource text, so 5 rows give "5" followed by that text.
        setHeaderTitle(playlists.size() + getResources().getString(R.string.common_playlist));
        return playlists;
    }

    @Override
    protected Cursor queryTracks() {
        // Newest playlists come first because rows are ordered by createdAt descending.
        return DatabaseManager.getInstance().rawQuery("SELECT * FROM Table_Playlist ORDER BY createdAt DESC", null);
    }

    @Override
    protected int getMenuResId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new PlaylistAdapter());
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any RESULT_OK reloads, whatever the request code, so returns from create or rename (code
        // 10) and from the detail screen (code 11) all refresh the list.
        if ((requestCode == 10 && resultCode == Activity.RESULT_OK) || resultCode == Activity.RESULT_OK) {
            loadPlaylists();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        createPlaylistButton = (TextView) view.findViewById(R.id.tvCreatePlaylist);
        createPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creating a playlist needs a stored user id; without one only a toast is shown.
                if (TextUtils.isEmpty(PrefsManager.getUserId())) {
                    AppUtils.showToast(getContext(), R.string.msg_login_require);
                } else {
                    Intent intent = new Intent(getActivity(), CreateNewPlaylistActivity.class);
                    // Type 0 opens the create screen in create mode; the rename action passes 1
                    // instead.
                    intent.putExtra("PARAM_TYPE_ACTIVITY", 0);
                    startActivityForResult(intent, 10);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
                }
            }
        });

        header = (DynamicAddButtonHeader) view.findViewById(R.id.dynamicHeader);
        // Cancel leaves multi-select mode and sets every row back to 0, the state that shows the
        // normal option icon.
        header.addButton(R.string.common_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMultiSelectMode = false;
                updateHeaderForSelection(false);
                for (int i = 0; i < playlists.size(); i++) {
                    playlists.get(i).selectionState = 0;
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
        // Passing -1 means no single row was picked from a menu, so the dialog deletes every row
        // marked 2 and its cancel path unmarks nothing.
        header.addButton(R.string.common_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeletePlaylist(-1);
            }
        }, true);
        // Select-all marks every row 2 and shows the full list size as the count.
        header.addButton(R.string.common_all, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < playlists.size(); i++) {
                    playlists.get(i).selectionState = 2;
                }
                recyclerView.getAdapter().notifyDataSetChanged();
                header.countText.setText(String.valueOf(playlists.size()));
                header.refreshActions();
            }
        });
        // Entering selection mode marks every row 1 (unselected) and starts the count at "0".
        header.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isMultiSelectMode = true;
                updateHeaderForSelection(true);
                header.countText.setText("0");
                for (int i = 0; i < playlists.size(); i++) {
                    playlists.get(i).selectionState = 1;
                }
                recyclerView.getAdapter().notifyDataSetChanged();
                header.refreshActions();
            }
        });
        // Sets the title again now that the header view has been found.
        setHeaderTitle(playlists.size() + getResources().getString(R.string.common_playlist));
        createPlaylistLayout = (RelativeLayout) view.findViewById(R.id.layoutCreatePlaylist);

        // The hint appears before the server sync has had a chance to add rows.
        if (playlists.size() == 0) {
            Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), R.string.msg_empty_result, Snackbar.LENGTH_LONG).setAction(R.string.lbl_btn_ok, null).show();
        }
        syncPlaylists();
    }

    private void syncPlaylists() {
        // Runs only with a stored user id, a network connection and the synced flag still unset,
        // so a successful pass is done once per flag reset.
        if (!TextUtils.isEmpty(PrefsManager.getUserId()) && AppUtils.isOnline(getContext())) {
            if (!PrefsManager.isPlaylistSynced()) {
                /**
                 * Sync user's playlists
                 */
                new AsyncTask<String, Void, String>() {

                    // Runs off the main thread; on an IOException the empty string is returned,
                    // which fails JSON parsing in onPostExecute and leaves the synced flag unset
                    // for a later attempt.
                    @Override
                    protected String doInBackground(String... urls) {
                        String url = urls[0];
                        OkHttpClient okHttpClient = new OkHttpClient();
                        Request request = new Request.Builder().url(url).build();
                        String jsonResult = "";
                        try {
                            jsonResult = okHttpClient.newCall(request).execute().body().string();
                        } catch (IOException ex) {
                        }
                        return jsonResult;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // convert result to playlists and insert into local db
                        try {
                            // Parsing and database writes happen on the main thread once the
                            // download returns.
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject != null && jsonObject.has("success")) {
                                if (jsonObject.getBoolean("success") && jsonObject.has("result")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        JSONObject obj = jsonArray.getJSONObject(i);

                                        Playlist playlist = new Playlist(obj);
                                        if (playlist == null || TextUtils.isEmpty(playlist.name)) {
                                            return;
                                        } else {
                                            // check if list exists on local device
                                            Playlist existingPlaylist = DatabaseManager.getInstance().getPlaylistByName(playlist.name);
                                            // Matching is by name, so a server playlist whose name
                                            // already exists locally is skipped rather than
                                            // merged.
                                            if (existingPlaylist == null) {
                                                ContentValues contentValues = playlist.toContentValues();
                                                // Keeping the server id lets later deletes queue a
                                                // sync record for this playlist.
                                                contentValues.put("sync_id", playlist.syncId);
                                                DatabaseManager.getInstance().insertOrReplace("Table_Playlist", contentValues);
                                            }
                                        }
                                    }
                                    // save sync status
                                    PrefsManager.setPlaylistSynced(true);
                                    // refresh ui
                                    loadPlaylists();
                                    // Marking synced and reloading happen only when success is
                                    // true and a result array exists.
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException ex) {
                        }
                    }
                }.execute(ServiceUrls.getUserPlaylistUrl(getContext()));
            }
        }
    }

    @Override
    protected void updateHeaderForSelection(boolean inSelectMode) {
        super.updateHeaderForSelection(inSelectMode);
        // Hides the create row so no playlist can be created while rows are being selected.
        if (inSelectMode) {
            createPlaylistLayout.setVisibility(View.GONE);
        } else {
            createPlaylistLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Delegates to the fragment's create and bind methods, and its item count always reflects the
     * shared playlists list.
     */
    private class PlaylistAdapter extends RecyclerView.Adapter<PlaylistViewHolder> {

        @Override
        public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return PlaylistFragment.this.createPlaylistHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(PlaylistViewHolder holder, int position) {
            PlaylistFragment.this.bindPlaylist(holder, position);
        }

        @Override
        public int getItemCount() {
            return playlists.size();
        }
    }

    public PlaylistViewHolder createPlaylistHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_playlist, parent, false);
        PlaylistViewHolder viewHolder = new PlaylistViewHolder(view);
        // The tag lets the row click handlers get the holder back from the clicked view.
        view.setTag(viewHolder);
        return viewHolder;
    }

    public void bindPlaylist(PlaylistViewHolder viewHolder, final int position) {
        // The same Playlist object is stored in the holder, so changing its selectionState through
        // either reference affects what the next bind shows.
        final Playlist playlist = playlists.get(position);
        viewHolder.playlist = playlist;
        // selectionState: 1 = unselected, 2 = selected, anything else = not in selection mode
        if (playlist.selectionState == 1) {
            viewHolder.optionImage.setImageResource(R.mipmap.mix_ic_category_unselected);
        } else if (playlist.selectionState == 2) {
            viewHolder.optionImage.setImageResource(R.mipmap.mix_ic_category_selected);
        } else {
            viewHolder.optionImage.setImageResource(R.mipmap.mix_ic_list_item_option);
        }
        // Row clicks compare this stored position with list indexes to find which entry to toggle.
        viewHolder.position = position;
        viewHolder.titleView.setText(playlist.name);

        // Counts the detail rows for this playlist on every bind; for id 7 the query filters on
        // playlistId = 7, and a count of 3 shows "3" followed by the tracks text.
        String sql = "SELECT COUNT (playlistId) AS Total FROM Table_Playlist_Detail WHERE playlistId = " + playlist.id;
        Cursor cursor = DatabaseManager.getInstance().rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("Total"));
            viewHolder.infoView.setText(String.valueOf(count) + PlaylistFragment.this.getResources().getString(R.string.common_tracks));
        }
        if (cursor != null) {
            cursor.close();
        }

        viewHolder.optionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The menu is built and shown in a Runnable posted to the view, so it runs after
                // the current click handling returns.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        PopupMenu popup = new PopupMenu(getContext(), view);
                        // Must run before the menu is shown so the forced icon flag is set on the
                        // popup helper.
                        showPopupMenuIcons(popup);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.menu_playlist_item, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                boolean consumed = false;
                                switch (item.getItemId()) {
                                    case R.id.action_play:
                                        consumed = true;
                                        // The playlist's tracks are the queue, played from the first
                                        // as its detail screen plays them; without tracks nothing plays.
                                        ArrayList<Track> queue = new ArrayList<>();
                                        Cursor trackCursor = DatabaseManager.getInstance().rawQuery(
                                                "SELECT objectId,title,author,thumb,link_play FROM Table_Playlist_Detail WHERE playlistId = ?",
                                                new String[]{String.valueOf(playlist.id)});
                                        // A new cursor sits before its first row, so moveToNext
                                        // reads every row, including the first.
                                        while (trackCursor != null && trackCursor.moveToNext())
                                            queue.add(new Track(trackCursor));
                                        if (trackCursor != null)
                                            trackCursor.close();
                                        if (queue.size() > 0) {
                                            // The first track starts playback and the whole list
                                            // is attached as the queue; the event goes to
                                            // subscribers of the default EventBus.
                                            PlayerState state = new PlayerState(queue.get(0), PlayerState.ControlAction.CHOOSE_START_PLAY);
                                            state.queue = queue;
                                            EventBus.getDefault().post(state);
                                        }
                                        break;
                                    case R.id.action_delete:
                                        // Marking this row 2 makes it the one the confirm handler
                                        // deletes; cancelling the dialog sets it back to 0.
                                        playlists.get(position).selectionState = 2;
                                        confirmDeletePlaylist(position);
                                        consumed = true;
                                        break;
                                    case R.id.action_rename:
                                        Intent renameIntent = new Intent(getActivity(), CreateNewPlaylistActivity.class);
                                        renameIntent.putExtra("PARAM_TYPE_ACTIVITY", 1);
                                        // The id is sent as a string, while the detail screen
                                        // receives it under its own key in whatever type
                                        // playlist.id has.
                                        renameIntent.putExtra("PARAM_PLAYLIST_ID", String.valueOf(playlists.get(position).id));
                                        renameIntent.putExtra("PARAM_PLAYLIST_NAME", playlists.get(position).name);
                                        startActivityForResult(renameIntent, 10);
                                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
                                        consumed = true;
                                        break;
                                }
                                // Returning false for unmatched items lets other handlers see the
                                // click.
                                return consumed;
                            }
                        });
                        popup.show();
                    }
                });
            }
        });
    }

    /**
     * Each holder keeps its bound Playlist and position; clicks toggle selection in multi-select
     * mode and open the detail screen otherwise.
     */
    class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public Playlist playlist;
        public ImageView optionImage;
        public TextView titleView;
        public TextView infoView;
        /**
         * Updated on every bind, since a recycled holder is shown at a new index.
         */
        public int position;

        public PlaylistViewHolder(View view) {
            super(view);
            this.optionImage = (ImageView) view.findViewById(R.id.imgOption);
            this.titleView = (TextView) view.findViewById(R.id.tvTitle);
            this.infoView = (TextView) view.findViewById(R.id.tvInfo);
            view.setOnClickListener(this);
            view.setLongClickable(true);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (isMultiSelectMode) {
                // The tag set in createPlaylistHolder maps the clicked row view back to its
                // holder.
                PlaylistViewHolder holder = (PlaylistViewHolder) view.getTag();
                for (int i = 0; i < playlists.size(); i++) {
                    if (i == holder.position) {
                        // Toggles between 2 and 1, so a row goes from selected to unselected and
                        // back on each click.
                        playlists.get(i).selectionState = playlists.get(i).selectionState == 2 ? 1 : 2;
                        if (playlists.get(i).selectionState == 2) {
                            // The header count moves up or down by one with each toggle, keeping
                            // the shown number in step with the row states.
                            int count = header.getSelectedCount() + 1;
                            header.countText.setText(String.valueOf(count));
                            header.setSelectedCount(count);
                        } else {
                            int count = header.getSelectedCount() - 1;
                            header.countText.setText(String.valueOf(count));
                            header.setSelectedCount(count);
                        }
                        header.refreshActions();
                        break;
                    }
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                // Outside selection mode the click opens the detail screen with the name, id and
                // server id; request code 11 makes its RESULT_OK trigger a reload.
                Intent intent = new Intent(getActivity(), PlaylistDetailActivity.class);
                intent.putExtra("PLAYLIST_NAME_KEY", playlist.name);
                intent.putExtra("PLAYLIST_ID_KEY", playlist.id);
                intent.putExtra("PLAYLIST_SYNC_ID", playlist.syncId);
                startActivityForResult(intent, 11);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Long clicks during selection mode are consumed without changing anything.
            if (isMultiSelectMode) {
                return true;
            }
            // Long click starts selection with the pressed row selected, every other row
            // unselected and the count at "1".
            isMultiSelectMode = true;
            updateHeaderForSelection(true);
            header.countText.setText("1");
            PlaylistViewHolder holder = (PlaylistViewHolder) v.getTag();
            for (int i = 0; i < playlists.size(); i++) {
                if (i == holder.position) {
                    playlists.get(i).selectionState = 2;
                } else {
                    playlists.get(i).selectionState = 1;
                }
            }
            recyclerView.getAdapter().notifyDataSetChanged();
            header.refreshActions();
            return true;
        }
    }

    /**
     * position is a row index when called from a row menu and -1 when called from the header
     * delete button.
     */
    private void confirmDeletePlaylist(final int position) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.title_dialog_are_you_sure);
        dialog.setMessage(R.string.msg_dialog_delete_confirm);
        dialog.setCancelable(true);
        dialog.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a row picked from its menu is unmarked; header-driven selections keep their
                // marks.
                if (position >= 0) {
                    playlists.get(position).selectionState = 0;
                }
                dialog.dismiss();
            }
        });
        // Back or a tap outside unmarks the row as Cancel does.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (position >= 0) {
                    playlists.get(position).selectionState = 0;
                }
            }
        });
        // Confirming deletes every row marked 2, not just the one passed in.
        dialog.setPositiveButton(R.string.lbl_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Both the playlist row and its detail rows are removed by the same id, so no
                // tracks stay behind for a removed playlist.
                for (int i = 0; i < playlists.size(); i++) {
                    if (playlists.get(i).selectionState == 2) {
                        Playlist playlist = playlists.get(i);
                        // delete playlist
                        DatabaseManager.getInstance().delete("Table_Playlist",
                                "_id = ?", new String[]{String.valueOf(playlist.id)});

                        // delete detail items
                        DatabaseManager.getInstance().delete("Table_Playlist_Detail",
                                "playlistId = ?", new String[]{String.valueOf(playlist.id)});

                        // Only playlists that came from or reached the server get a pending delete
                        // record; local-only ones are just removed.
                        if (!TextUtils.isEmpty(playlist.syncId)) {
                            // log for later sync to server
                            try {
                                JSONObject jData = new JSONObject();
                                jData.put("user_id", PrefsManager.getUserId());
                                jData.put("playlist_objectId", playlist.syncId);
                                String params = jData.toString();
                                // The record stores the user id and the server id as JSON, with a
                                // pending status for SyncService to act on.
                                new SyncRecord("sync_type_playlist", "sync_action_delete", "sync_status_pending", params).save();
                            } catch (JSONException ex) {
                                // ignore
                            }

                        }
                    }
                }
                // The service is started once after the loop, even when no record was queued, and
                // only while the fragment still has an activity.
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), SyncService.class);
                    getActivity().startService(intent);
                }
                // Reloading replaces the list contents from the database, then the count is reset
                // to "0" and the rows redraw.
                loadPlaylists();
                PlaylistFragment.this.header.countText.setText("0");
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    /**
     * Uses reflection on the PopupMenu to reach its helper and turn on icons in the menu.
     */
    private void showPopupMenuIcons(PopupMenu popup) {
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                // Looks up the helper field by the name "mPopup" among the menu's declared fields.
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    // Calls setForceShowIcon(true) on the helper found in that field.
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            // Any failure during the lookup is only printed, and the menu still shows, just
            // without forced icons.
            e.printStackTrace();
        }
    }
}
