/*
 * Shows the tracks stored in Table_Download, newest first. Each row has a download progress label
 * and an options menu, and a header handles multi-select. It builds on the tracks list,
 * recyclerView and header inherited from TrackListFragment. Downloads are handed to
 * DownloadService, and its progress intents reach updateProgress, which records the active track
 * and percentage, reloads the tracks and redraws the list. Deleting removes the local file and the
 * row, and for a signed-in user it queues a pending SyncRecord for SyncService. When the view is
 * created for a signed-in user who is online and whose downloads are not marked synced, it fetches
 * the remote download list and inserts the rows that are missing locally.
 */
package com.gartadex.app.djmix.vip.fragments.download;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bteam.app.mixmusic.R;
import com.bumptech.glide.Glide;
import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments.TrackListFragment;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.DownloadService;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.gartadex.app.djmix.vip.utils.ServiceUrls;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFragment extends TrackListFragment {

    /**
     * Last percentage reported for currentObjectId; starts at 0. updateProgress compares new
     * intents against it, and the adapter reads it to draw that row's label.
     */
    private int downloadPercent;
    /**
     * objectId of the track that downloadPercent belongs to; null until the first accepted
     * progress update, so before then no row matches it in bindTrackViewHolder.
     */
    private String currentObjectId;

    @Override
    protected void downloadItem(int position) {
        if (getActivity() != null) {
            AppUtils.showToast(getActivity(), R.string.msg_download_start);
            Intent intent = new Intent(getActivity(), DownloadService.class);
            intent.putExtra("EXTRA_TRACK", tracks.get(position));
            getActivity().startService(intent);
        }
    }

    /**
     * Acts only when the reported percentage differs from the stored one, so repeated intents with
     * the same value do not rebuild the list. Example: stored 40 with an incoming 40 is ignored,
     * while an incoming 41 stores the sender's objectId and 41, then reloads and redraws. A
     * missing EXTRA_PERCENT reads as 0 and is ignored while the stored value is still 0.
     */
    public void updateProgress(Intent intent) {
        if (intent != null) {
            if (downloadPercent != intent.getIntExtra("EXTRA_PERCENT", 0)) {
                currentObjectId = intent.getStringExtra("objectId");
                downloadPercent = intent.getIntExtra("EXTRA_PERCENT", 0);
                // loadTracks runs before notifyDataSetChanged so the rebind sees whatever it has
                // loaded.
                loadTracks();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void addItemToPlaylist(int position) {
        Intent intent = new Intent(getContext(), AddToPlaylistActivity.class);
        intent.putExtra("PARAM_TRACK", tracks.get(position));
        // The result comes back to onActivityResult under MainActivity.REQUEST_ADD_TO_PLAYLIST.
        startActivityForResult(intent, MainActivity.REQUEST_ADD_TO_PLAYLIST);
    }

    @Override
    protected void deleteItem(int position) {
        deleteTrack(position);
    }

    private void deleteTrack(int position) {
        // The file at linkPlay is deleted first and its boolean result is ignored, so a missing
        // file, or a linkPlay that is still an http link, does not stop the database row from
        // being removed.
        new File(tracks.get(position).linkPlay).delete();
        String selection = "objectId = ?";
        // String.valueOf turns a null objectId into the text "null" instead of throwing.
        String[] selectionArgs = {String.valueOf(tracks.get(position).objectId)};
        DatabaseManager.getInstance().delete("Table_Download",
                selection, selectionArgs);
        // Without a user id only the local delete happens; with one, a JSON payload of user_id and
        // song_id is stored as a pending delete record.
        if (!TextUtils.isEmpty(PrefsManager.getUserId())) {
            try {
                JSONObject object = new JSONObject();
                object.put("user_id", PrefsManager.getUserId());
                object.put("song_id", tracks.get(position).objectId);
                String content = object.toString();
                // insert new record
                long result = new SyncRecord("sync_type_download",
                        "sync_action_delete",
                        "sync_status_pending", content)
                        .save();
                // SyncService starts only when save returned a positive result and an activity is
                // still attached; otherwise the record stays pending in storage.
                if (result > 0 && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), SyncService.class);
                    getActivity().startService(intent);
                }
            } catch (JSONException e) {
                // the delete is not synced when the payload cannot be built
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // Row sizes do not change the RecyclerView's own size, so the list can skip relayout when
        // items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new DownloadAdapter());

        return view;
    }

    /**
     * Binds each row from the shared tracks list using row_user_track_view, adds the download
     * progress label, and wires a popup menu whose items call the fragment's actions with the
     * bound position.
     */
    class DownloadAdapter extends TrackAdapter {
        @Override
        public int getItemCount() {
            // Reads the shared list directly, so tracks must already hold the new rows when
            // notifyDataSetChanged is called.
            return tracks.size();
        }

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_user_track_view, parent, false);
            // create view holder
            TrackViewHolder holder = new TrackViewHolder(view);
            // The holder is also stored as the view's tag, so code holding only the row view can
            // reach it.
            view.setTag(holder);
            return holder;
        }

        @Override
        public void bindTrackViewHolder(final TrackViewHolder holder, final int position) {
            Track track = tracks.get(position);
            holder.track = track;

            // selectState 1 shows the unselected box and 2 the selected box; any other value shows
            // the normal option icon.
            if (track.selectState == 1) {
                holder.optionIcon.setImageResource(R.mipmap.mix_ic_category_unselected);
            } else if (track.selectState == 2) {
                holder.optionIcon.setImageResource(R.mipmap.mix_ic_category_selected);
            } else {
                holder.optionIcon.setImageResource(R.mipmap.mix_ic_list_item_option);
            }

            // load track thumbnail
            Glide.with(AppApplication.appContext)
                    .load(track.thumb)
                    .centerCrop()
                    .placeholder(R.color.ad_native_chart)
                    .error(R.color.ad_native_chart)
                    .crossFade()
                    .into(holder.thumbView);
            holder.position = position;
            holder.titleView.setText(track.title);
            // A null or empty author shows the common unknown string instead.
            if (TextUtils.isEmpty(track.author)) {
                holder.infoView.setText(R.string.common_unknown);
            } else {
                holder.infoView.setText(track.author);
            }

            // The track named by the last progress update shows its percentage until 100, then
            // hides the label. Any other row shows "0%" while its linkPlay still starts with http
            // and hides it otherwise. Example: current track at 57 shows "57%", a pending http
            // track shows "0%", and a track stored as a local path shows nothing. Both objectId
            // and linkPlay must be non-null here.
            if (holder.track.objectId.equals(currentObjectId)) {
                if (downloadPercent < 100) {
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.progressView.setText(String.valueOf(downloadPercent) + "%");
                } else {
                    holder.progressView.setVisibility(View.GONE);
                }
            } else {
                if (holder.track.linkPlay.startsWith("http")) {
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.progressView.setText("0%");
                } else {
                    holder.progressView.setVisibility(View.GONE);
                }
            }

            // add click listener for option icon
            holder.optionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The popup is built in a Runnable queued on the view rather than inside the
                    // click callback itself.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            PopupMenu popup = new PopupMenu(getContext(), v);
                            // force show icon for menu item
                            forceMenuIcons(popup);
                            // The item ids handled below come from the menu chosen by
                            // getMenuResId, which is menu_download_item here.
                            popup.getMenuInflater().inflate(getMenuResId(), popup.getMenu());
                            // set click listener for menu item
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Ids not listed below leave consumed false, so the popup
                                    // reports the click as unhandled.
                                    boolean consumed = false;
                                    switch (item.getItemId()) {
                                        case R.id.action_play:
                                            // position is the value captured when this row was
                                            // bound, not looked up again at click time.
                                            playItem(position);
                                            consumed = true;
                                            break;
                                        case R.id.action_download:
                                            downloadItem(position);
                                            consumed = true;
                                            break;
                                        case R.id.action_add_to_playing:
                                            addItemToPlaying(position);
                                            consumed = true;
                                            break;
                                        case R.id.action_add_to_playlist:
                                            addItemToPlaylist(position);
                                            consumed = true;
                                            break;
                                        case R.id.action_delete:
                                            // change current status
                                            tracks.get(position).selectState = 2;
                                            confirmDeleteItem(position);
                                            consumed = true;
                                            break;
                                    }
                                    return consumed;
                                }
                            });
                            popup.show(); // finally show popup action
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        header = (DynamicAddButtonHeader) view.findViewById(R.id.dynamicHeader);
        header.addButton(R.string.common_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitSelectionMode();
            }
        });
        header.addButton(R.string.common_delete, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes -1 instead of a row position.
                confirmDeleteItem(-1);
            }
        }, true);
        header.addButton(R.string.common_play, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playItem(-1);
            }
        }, true);
        header.addButton(R.string.common_all, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAll();
            }
        });
        header.selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterSelectionMode();
            }
        });
        // The count is joined straight onto the resource text, so any spacing must come from that
        // string; 12 tracks gives "12" followed by it.
        setHeaderTitle(tracks.size() + getResources().getString(R.string.common_tracks));

        // load remote downloads
        if (!TextUtils.isEmpty(PrefsManager.getUserId()) && AppUtils.isOnline(getContext())
                && !PrefsManager.isDownloadSynced()) {
            new AsyncTask() {
                protected String fetch(String... params) {
                    String url = params[0];
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().url(url).build();
                    // Stays empty when the request throws IOException. new JSONObject("") then
                    // throws JSONException in handleResponse, so nothing is inserted and the
                    // synced flag stays false for the next view creation.
                    String responseString = "";
                    try {
                        Response response = client.newCall(request).execute();
                        responseString = response.body().string();
                    } catch (IOException e) {
                        // an empty response is returned on network errors
                    }
                    return responseString;
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    // The cast works because execute receives a String[] that becomes the varargs
                    // array itself.
                    return fetch((String[]) params);
                }

                @Override
                protected void onPostExecute(Object result) {
                    // onPostExecute runs on the main thread, so the database writes and adapter
                    // refresh below happen there.
                    handleResponse((String) result);
                }

                protected void handleResponse(String jsonData) {
                    try {
                        JSONObject object = new JSONObject(jsonData);
                        // Rows change only when success is true and result is present; result must
                        // also contain song_ids.
                        if (object != null && object.has("success")
                                && object.getBoolean("success")
                                && object.has("result")) {
                            JSONObject result = object.getJSONObject("result");
                            if (result != null && result.has("song_ids")) {
                                JSONArray list = result.getJSONArray("song_ids");
                                // Each entry becomes a Track. It is inserted only when no row
                                // already has that objectId, with sync_id set to the same id, so
                                // existing local rows are left as they are.
                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject jsonObject = list.getJSONObject(i);
                                    Track track = new Track(jsonObject);
                                    String selection = "objectId=?";
                                    String[] selectionArgs = {track.objectId};
                                    long rowCount = DatabaseManager.getInstance()
                                            .countRows("Table_Download",
                                                    selection, selectionArgs);
                                    if (rowCount <= 0) {
                                        ContentValues values = track.toContentValues();
                                        values.put("sync_id", track.objectId);
                                        DatabaseManager.getInstance().insertOrReplace(
                                                "Table_Download", values);
                                    }
                                }
                                // The flag is set only after the whole loop. A JSONException
                                // partway through keeps the earlier inserts but leaves the flag
                                // unset, and the row count check stops a retry from duplicating
                                // them.
                                PrefsManager.setDownloadSynced(true);
                                loadTracks();
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        // invalid or empty response: nothing is synced
                    }
                }
            }.execute(new String[]{ServiceUrls.getUserDownloadUrl(getContext())});
        }
    }

    @Override
    protected Cursor queryTracks() {
        // Newest rows come first by createdAt.
        String sql = "SELECT " + columns() + " FROM Table_Download ORDER BY createdAt DESC";
        return DatabaseManager.getInstance().rawQuery(sql, null);
    }

    private static String columns() {
        // The fifth column here is status, where the favorites query reads cateId in the same
        // slot.
        return "objectId,title,author,thumb,status,link_play";
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_download_item;
    }
}
