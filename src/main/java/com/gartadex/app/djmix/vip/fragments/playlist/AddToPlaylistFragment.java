/*
 * Lists the locally stored playlists so the track held by the hosting AddToPlaylistActivity can be
 * added to one of them. onCreate reads the playlists from the database into a shared list, and the
 * RecyclerView adapter reads that list by position. The list is reloaded after a new playlist is
 * created through CreateNewPlaylistActivity. Tapping a row first checks for a duplicate, then
 * inserts a detail row. With a user id stored, it queues a pending sync record, starts SyncService
 * and finishes the activity with RESULT_OK.
 */
package com.gartadex.app.djmix.vip.fragments.playlist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.activities.playlist.CreateNewPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.Playlist;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PrefsManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToPlaylistFragment extends Fragment {
    private TextView countView;
    private RelativeLayout createPlaylistLayout;
    private TextView createPlaylistButton;
    private RecyclerView recyclerView;
    /**
     * Filled before any view exists and read directly by the adapter on every call, so it must
     * stay the same object across reloads.
     */
    private ArrayList<Playlist> playlists;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playlists = new ArrayList<>();
        // At this point countView is still null, so the label update inside loadPlaylists does
        // nothing until onViewCreated repeats it.
        loadPlaylists();
    }

    /**
     * Clears and refills the existing list rather than replacing it, so the adapter sees new rows
     * after notifyDataSetChanged. Each cursor row becomes one Playlist. A null or empty cursor
     * leaves the list empty.
     */
    private ArrayList<Playlist> loadPlaylists() {
        playlists.clear();
        Cursor cursor = queryPlaylists();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Playlist playlist = new Playlist(cursor);
                playlists.add(playlist);
            } while (cursor.moveToNext());
        }
        // Closed on every path, including when the query returned no rows.
        if (cursor != null) {
            cursor.close();
        }
        updateCountLabel();
        return playlists;
    }

    private void updateCountLabel() {
        if (this.countView != null) {
            // No separator is added, so three playlists show "3" directly followed by the
            // common_playlist string.
            this.countView.setText(String.valueOf(this.playlists.size()) + getResources().getString(R.string.common_playlist));
        }
    }

    private Cursor queryPlaylists() {
        // Newest first, so adapter position 0 is the most recently created playlist.
        return DatabaseManager.getInstance().rawQuery("SELECT * FROM Table_Playlist ORDER BY createdAt DESC", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_to_playlist, container, false);
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.setAdapter(new PlaylistAdapter());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.createPlaylistButton = (TextView) view.findViewById(R.id.tvCreatePlaylist);
        this.createPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creating a playlist needs a stored user id. Without one, only a login-required
                // toast is shown.
                if (TextUtils.isEmpty(PrefsManager.getUserId())) {
                    AppUtils.showToast(AddToPlaylistFragment.this.getContext(), R.string.msg_login_require);
                } else {
                    Intent intent = new Intent(AddToPlaylistFragment.this.getActivity(), CreateNewPlaylistActivity.class);
                    intent.putExtra("PARAM_TYPE_ACTIVITY", 0);
                    // Request code 1234 must match the check in onActivityResult, or the list is
                    // never refreshed after a playlist is created.
                    startActivityForResult(intent, 1234);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
                }
            }
        });
        this.createPlaylistLayout = (RelativeLayout) view.findViewById(R.id.layoutCreatePlaylist);
        this.countView = (TextView) view.findViewById(R.id.tvPlaylistCount);
        // Repeats the update skipped during onCreate now that countView exists.
        updateCountLabel();
        // The list was loaded in onCreate, so an empty database gives this toast as soon as the
        // view appears.
        if (this.playlists.size() == 0) {
            AppUtils.showToast(getContext(), R.string.msg_empty_result);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled creation leaves the list untouched.
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            // Reload must come before the notify call, since the adapter reads the list field
            // directly.
            loadPlaylists();
            this.recyclerView.getAdapter().notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class PlaylistAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPlaylistHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindPlaylistRow((PlaylistViewHolder) viewHolder, position);
        }

        /**
         * Tags the row view with its holder so the holder can be retrieved from the view.
         */
        public PlaylistViewHolder createPlaylistHolder(ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_playlist, parent, false);
            PlaylistViewHolder playlistViewHolder = new PlaylistViewHolder(rowView);
            rowView.setTag(playlistViewHolder);
            return playlistViewHolder;
        }

        public void bindPlaylistRow(PlaylistViewHolder playlistViewHolder, int position) {
            Playlist playlist = AddToPlaylistFragment.this.playlists.get(position);
            playlistViewHolder.playlist = playlist;
            // Position is stored but the click handler relies only on the playlist reference.
            playlistViewHolder.position = position;
            playlistViewHolder.titleView.setText(playlist.name);
            // Runs one count query per bind. A playlist with 5 detail rows shows "5" followed by
            // the common_tracks string. If the cursor is null or empty, infoView keeps whatever
            // text it had.
            String sql = "SELECT COUNT (playlistId) AS Total FROM Table_Playlist_Detail WHERE playlistId = " + playlist.id;
            Cursor cursor = DatabaseManager.getInstance().rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                playlistViewHolder.infoView.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("Total"))) + AddToPlaylistFragment.this.getResources().getString(R.string.common_tracks));
            }
            if (cursor != null) {
                cursor.close();
            }
            // The option icon is hidden because rows here only serve to pick a target playlist.
            playlistViewHolder.optionImage.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return AddToPlaylistFragment.this.playlists.size();
        }
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public int position;
        public Playlist playlist;
        public ImageView optionImage;
        public TextView titleView;
        public TextView infoView;

        public PlaylistViewHolder(View view) {
            super(view);
            this.optionImage = (ImageView) view.findViewById(R.id.imgOption);
            this.titleView = (TextView) view.findViewById(R.id.tvTitle);
            this.infoView = (TextView) view.findViewById(R.id.tvInfo);
            view.setOnClickListener(this);
            view.setLongClickable(true);
        }

        @Override
        public void onClick(View view) {
            // Casts the host to AddToPlaylistActivity, so this fragment works only inside that
            // activity. It looks up the track by its objectId within this playlist.
            boolean hasTrack = DatabaseManager.getInstance().hasPlaylistTrack(this.playlist.id,
                    ((AddToPlaylistActivity) AddToPlaylistFragment.this.getActivity()).track.objectId);
            if (hasTrack) {
                AppUtils.showViewToast(AddToPlaylistFragment.this.getView(), R.string.msg_track_already_in_playlist, Snackbar.LENGTH_SHORT);
            } else {
                AddToPlaylistFragment.this.addTrackToPlaylist(this.playlist, ((AddToPlaylistActivity) AddToPlaylistFragment.this.getActivity()).track);
            }
        }
    }

    /**
     * Builds the detail row from the track's content values plus the local playlist id. A positive
     * insertOrReplace result counts as success. The else branch covers both a failed insert and an
     * empty user id.
     */
    private void addTrackToPlaylist(Playlist playlist, Track track) {
        ContentValues contentValues = track.toContentValues();
        contentValues.put("playlistId", playlist.id);
        if (DatabaseManager.getInstance().insertOrReplace("Table_Playlist_Detail", contentValues) > 0 && !TextUtils.isEmpty(PrefsManager.getUserId())) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject();
                // The payload carries the playlist's syncId rather than its local id, plus the
                // track's objectId and an is_new flag.
                jsonObject.put("user_id", PrefsManager.getUserId());
                jsonObject.put("playlist_objectId", playlist.syncId);
                jsonObject.put("song_id", track.objectId);
                jsonObject.put("is_new", true);
                String data = jsonObject.toString();
                // Stored as a pending create action for Table_Playlist_Detail, keyed by the local
                // playlist id.
                SyncRecord syncRecord = new SyncRecord("sync_type_playlist_detail", "sync_action_create", "sync_status_pending", data, "Table_Playlist_Detail", playlist.id);
                // SyncService starts only when the record was saved and the fragment is still
                // attached.
                if (syncRecord.save() > 0 && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), SyncService.class);
                    getActivity().startService(intent);
                }
                // The activity reports success and closes even when saving the sync record did not
                // return a positive result.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } catch (JSONException e) {
            }
        } else {
            AppUtils.showToast(getContext(), R.string.msg_add_track_to_playlist_failed);
        }
    }
}
