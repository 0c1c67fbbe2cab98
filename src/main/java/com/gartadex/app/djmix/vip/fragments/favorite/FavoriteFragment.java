/*
 * Shows the tracks stored in Table_Favorites through the base TrackAdapter and the selection
 * header inherited from TrackListFragment. Row actions hand a track to DownloadService or
 * AddToPlaylistActivity. Deleting removes only the favorite row and, for a signed-in user, queues
 * a pending favorite delete SyncRecord for SyncService. When the view is created for a signed-in
 * user who is online and whose favorites are not marked synced, it fetches the remote favorites,
 * inserts those missing locally and marks favorites as synced.
 */
package com.gartadex.app.djmix.vip.fragments.favorite;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bteam.app.mixmusic.R;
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

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteFragment extends TrackListFragment {

    @Override
    protected void downloadItem(int position) {
        // Nothing happens when the fragment is not attached; otherwise the chosen Track travels to
        // DownloadService under EXTRA_TRACK.
        if (getActivity() != null) {
            AppUtils.showToast(getActivity(), R.string.msg_download_start);
            Intent intent = new Intent(getActivity(), DownloadService.class);
            intent.putExtra("EXTRA_TRACK", tracks.get(position));
            getActivity().startService(intent);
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
        // Only the database row is removed; no file is touched, unlike a download delete.
        String selection = "objectId = ?";
        // String.valueOf turns a null objectId into the text "null" instead of throwing.
        String[] selectionArgs = {String.valueOf(tracks.get(position).objectId)};
        DatabaseManager.getInstance().delete(
                "Table_Favorites", selection, selectionArgs);
        // Without a user id only the local delete happens; with one, a JSON payload of user_id and
        // song_id is stored as a pending favorite delete record.
        if (!TextUtils.isEmpty(PrefsManager.getUserId())) {
            try {
                JSONObject object = new JSONObject();
                object.put("user_id", PrefsManager.getUserId());
                object.put("song_id", tracks.get(position).objectId);
                String content = object.toString();
                // insert new record
                long res = new SyncRecord("sync_type_favorite",
                        "sync_action_delete",
                        "sync_status_pending", content)
                        .save();
                // SyncService starts only when save returned a positive result and an activity is
                // still attached; otherwise the record stays pending in storage.
                if (res > 0 && getActivity() != null) {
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
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        // Uses the base TrackAdapter unchanged, so rows show no progress label.
        recyclerView.setAdapter(new TrackAdapter());

        return view;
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
        // string.
        setHeaderTitle(tracks.size() + getResources().getString(R.string.common_tracks));
        // load remote favorites
        if (!TextUtils.isEmpty(PrefsManager.getUserId()) && AppUtils.isOnline(getContext())
                && !PrefsManager.isFavoriteSynced()) {
            new AsyncTask() {
                protected String fetch(String... params) {
                    String url = params[0];
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().url(url).build();
                    // Stays empty when the request throws IOException. new JSONObject("") then
                    // throws JSONException in handleResponse, so nothing is inserted and the flag
                    // stays false.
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
                    // Runs on the main thread, so the inserts and refresh below happen there.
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
                                // Each entry becomes a Track. It is inserted only when no favorite
                                // row has that objectId, with sync_id set to the same id.
                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject jsonObject = list.getJSONObject(i);
                                    Track track = new Track(jsonObject);
                                    String selection = "objectId=?";
                                    String[] selectionArgs = {track.objectId};
                                    long rowCount = DatabaseManager.getInstance().countRows(
                                            "Table_Favorites", selection, selectionArgs);
                                    if (rowCount <= 0) {
                                        ContentValues values = track.toContentValues();
                                        values.put("sync_id", track.objectId);
                                        DatabaseManager.getInstance().insertOrReplace(
                                                "Table_Favorites", values);
                                    }
                                }
                                // Set only after the whole loop. A JSONException partway keeps the
                                // earlier inserts and leaves the flag unset, and the row count
                                // check stops a retry from duplicating them.
                                PrefsManager.setFavoriteSynced(true);
                                loadTracks();
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e) {
                        // invalid or empty response: nothing is synced
                    }
                }
            }.execute(new String[]{ServiceUrls.getUserFavoriteUrl(getContext())});
        }
    }

    @Override
    protected Cursor queryTracks() {
        // There is no ORDER BY, so rows come in whatever order SQLite returns.
        String sql = "SELECT " + columns() + " FROM Table_Favorites";
        return DatabaseManager.getInstance().rawQuery(sql, null);
    }

    private String columns() {
        // The fifth column here is cateId, where the downloads query reads status in the same
        // slot.
        return "objectId,title,author,thumb,cateId,link_play";
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_favorite_item;
    }
}
