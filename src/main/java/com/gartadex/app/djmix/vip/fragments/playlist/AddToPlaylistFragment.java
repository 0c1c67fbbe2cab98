package com.gartadex.app.djmix.vip.fragments.playlist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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

/**
 * Lists the saved playlists so the track held by the host activity can be added to one; the host
 * must be an AddToPlaylistActivity, because a row tap casts getActivity() to it.
 */
public class AddToPlaylistFragment extends Fragment {
    private TextView countView;
    private RelativeLayout createPlaylistLayout;
    private TextView createPlaylistButton;
    private RecyclerView recyclerView;
    private ArrayList<Playlist> playlists;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        playlists = new ArrayList<>();
        // Loads before any view exists, so the count label is skipped here and filled in later by
        // onViewCreated.
        loadPlaylists();
    }

    private ArrayList<Playlist> loadPlaylists() {
        playlists.clear();
        Cursor query = queryPlaylists();
        if (query != null && query.moveToFirst()) {
            do {
                Playlist playlist = new Playlist(query);
                playlists.add(playlist);
            } while (query.moveToNext());
        }
        if (query != null) {
            query.close();
        }
        updateCountLabel();
        return playlists;
    }

    private void updateCountLabel() {
        // Null until onViewCreated has run, so loading from onCreate leaves the label alone.
        if (this.countView != null) {
            // Three playlists give "3" followed directly by the localized playlist suffix.
            this.countView.setText(String.valueOf(this.playlists.size()) + getResources().getString(R.string.common_playlist));
        }
    }

    private Cursor queryPlaylists() {
        // Newest first; adapter positions follow this order.
        return DatabaseManager.getInstance().rawQuery("SELECT * FROM Table_Playlist ORDER BY createdAt DESC", (String[]) null);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_add_to_playlist, viewGroup, false);
        this.recyclerView = (RecyclerView) inflate.findViewById(R.id.recyclerview);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recyclerView.setAdapter(new PlaylistAdapter());
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.createPlaylistButton = (TextView) view.findViewById(R.id.tvCreatePlaylist);
        this.createPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creating a playlist needs a logged-in user, and an empty user id counts as
                // logged out.
                if (TextUtils.isEmpty(PrefsManager.getUserId())) {
                    AppUtils.showToast(AddToPlaylistFragment.this.getContext(), R.string.msg_login_require);
                } else {
                    Intent intent = new Intent(AddToPlaylistFragment.this.getActivity(), CreateNewPlaylistActivity.class);
                    intent.putExtra("PARAM_TYPE_ACTIVITY", 0);
                    // Request code 1234 is matched in onActivityResult.
                    startActivityForResult(intent, 1234);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
                }
            }
        });
        this.createPlaylistLayout = (RelativeLayout) view.findViewById(R.id.layoutCreatePlaylist);
        this.countView = (TextView) view.findViewById(R.id.tvPlaylistCount);
        updateCountLabel();
        if (this.playlists.size() == 0) {
            AppUtils.showToast(getContext(), R.string.msg_empty_result);
        }
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        // -1 is Activity.RESULT_OK; a cancelled creation leaves the list untouched.
        if (i == 1234 && i2 == -1) {
            loadPlaylists();
            // The list was cleared and refilled in place, so only a full refresh keeps the rows in
            // step.
            this.recyclerView.getAdapter().notifyDataSetChanged();
        }
        super.onActivityResult(i, i2, intent);
    }

    private class PlaylistAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createPlaylistHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindPlaylistRow((PlaylistViewHolder) viewHolder, i);
        }

        /**
         * The holder is also stored as the row view's tag.
         */
        public PlaylistViewHolder createPlaylistHolder(ViewGroup viewGroup, int i) {
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_playlist, viewGroup, false);
            PlaylistViewHolder playlistViewHolder = new PlaylistViewHolder(inflate);
            inflate.setTag(playlistViewHolder);
            return playlistViewHolder;
        }

        public void bindPlaylistRow(PlaylistViewHolder playlistViewHolder, int i) {
            Playlist playlist = (Playlist) AddToPlaylistFragment.this.playlists.get(i);
            playlistViewHolder.playlist = playlist;
            playlistViewHolder.position = i;
            playlistViewHolder.titleView.setText(playlist.name);
            // Runs one count query each time a row is bound, so scrolling re-queries.
            String str = "SELECT COUNT (playlistId) AS Total FROM Table_Playlist_Detail WHERE playlistId = " + playlist.id;
            Cursor rawQuery2 = DatabaseManager.getInstance().rawQuery(str, (String[]) null);
            if (rawQuery2 != null && rawQuery2.moveToFirst()) {
                // Five detail rows give "5" followed by the tracks label.
                playlistViewHolder.infoView.setText(String.valueOf(rawQuery2.getInt(rawQuery2.getColumnIndex("Total"))) + AddToPlaylistFragment.this.getResources().getString(R.string.common_tracks));
            }
            if (rawQuery2 != null) {
                rawQuery2.close();
            }
            // The per-row options menu is hidden while picking a playlist.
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
            // Checked first so the same song is not added twice to one playlist.
            boolean hasTrack = DatabaseManager.getInstance().hasPlaylistTrack(this.playlist.id,
                    ((AddToPlaylistActivity) AddToPlaylistFragment.this.getActivity()).track.objectId);
            if (hasTrack) {
                AppUtils.showViewToast(AddToPlaylistFragment.this.getView(), R.string.msg_track_already_in_playlist, -1);
            } else {
                AddToPlaylistFragment.this.addTrackToPlaylist(this.playlist, ((AddToPlaylistActivity) AddToPlaylistFragment.this.getActivity()).track);
            }
        }
    }

    private void addTrackToPlaylist(Playlist playlist, Track track) {
        ContentValues contentValues = track.toContentValues();
        // Links the copied track columns to the chosen playlist.
        contentValues.put("playlistId", Integer.valueOf(playlist.id));
        // Server sync is only queued when the row was written and a user is logged in.
        if (DatabaseManager.getInstance().insertOrReplace("Table_Playlist_Detail", contentValues) > 0 && !TextUtils.isEmpty(PrefsManager.getUserId())) {
            JSONObject jSONObject;
            try {
                jSONObject = new JSONObject();
                jSONObject.put("user_id", PrefsManager.getUserId());
                jSONObject.put("playlist_objectId", playlist.syncId);
                jSONObject.put("song_id", track.objectId);
                jSONObject.put("is_new", true);
                String jSONObject2 = jSONObject.toString();
                // Queued as a pending create; the payload carries the playlist's objectId rather
                // than its local id.
                SyncRecord syncRecord = new SyncRecord("sync_type_playlist_detail", "sync_action_create", "sync_status_pending", jSONObject2, "Table_Playlist_Detail", playlist.id);
                if (syncRecord.save() > 0 && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), SyncService.class);
                    // Starts the service so the pending record gets sent.
                    getActivity().startService(intent);
                }
                // Reports success and closes once the track row is saved, even if the sync record
                // was not.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } catch (JSONException e) {
            }
        } else {
            AppUtils.showToast(getContext(), R.string.msg_add_track_to_playlist_failed);
        }
    }
}
