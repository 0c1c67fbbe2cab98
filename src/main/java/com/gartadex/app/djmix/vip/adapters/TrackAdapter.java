/*
 * Shows a list of tracks. Each row has a thumbnail, a title, and formatted play, favorite and
 * download counts. Tapping a row posts a PlayerState on the default EventBus to play that track as
 * a one-item queue. The option icon opens a popup menu whose actions pick a playlist, store a
 * favorite and queue a server sync, start a download service, or post a PlayerState that adds the
 * track to the current queue. Context comes from the first parent in onCreateViewHolder, so the
 * helper methods work only after a row has been created.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.bumptech.glide.Glide;
import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.gartadex.app.djmix.vip.service.DownloadService;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PrefsManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is kept as given, not copied. Binds and clicks read it at the moment they
     * run.
     */
    private ArrayList<Track> tracks;
    private Context context;

    public TrackAdapter(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null) {
            context = parent.getContext();
        }
        View rowView = LayoutInflater.from(context).inflate(R.layout.row_track_view, parent, false);
        return new TrackAdapter.TrackViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // An empty list skips binding entirely.
        if (holder instanceof TrackViewHolder && tracks.size() > 0) {
            TrackViewHolder trackViewHolder = (TrackViewHolder) holder;

            final Track track = tracks.get(position);

            trackViewHolder.titleView.setText(track.title);
            // Loads through the application context. Placeholder and error share one color, so a
            // missing or failed thumbnail shows as a flat block.
            Glide.with(AppApplication.appContext).load(track.thumb).centerCrop().placeholder(R.color.ad_native_chart).error(R.color.ad_native_chart).crossFade().into(trackViewHolder.thumbView);
            trackViewHolder.playCountView.setText(AppUtils.formatCount(track.playCount));
            trackViewHolder.favoriteCountView.setText(AppUtils.formatCount(track.favoriteCount));
            trackViewHolder.downloadCountView.setText(AppUtils.formatCount(track.downloadCount));

            trackViewHolder.optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Posting defers building the popup until the current click dispatch has
                    // finished.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            PopupMenu popupMenu = new PopupMenu(context, view);
                            forceMenuIcons(popupMenu);
                            popupMenu.getMenuInflater().inflate(R.menu.menu_home_list_item, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Unknown item ids return false, so the popup reports them as
                                    // not handled.
                                    boolean handled = true;
                                    switch (item.getItemId()) {
                                        case R.id.action_add_to_playlist:
                                            addToPlaylist(track);
                                            break;
                                        case R.id.action_favorite:
                                            addToFavorites(track);
                                            break;
                                        case R.id.action_download:
                                            startDownload(track);
                                            break;

                                        case R.id.action_add_to_playing:
                                            // Passes the position captured at bind time, and
                                            // queueTrack reads the track from the list again.
                                            queueTrack(position);
                                            break;
                                        default:
                                            handled = false;
                                            break;
                                    }
                                    return handled;
                                }
                            });
                            popupMenu.show();
                        }
                    });

                }
            });

            trackViewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The queue holds only the tapped track, so playback starts from a one-track
                    // list instead of the whole adapter list.
                    PlayerState playerState = new PlayerState(tracks.get(position), PlayerState.ControlAction.CHOOSE_START_PLAY);
                    ArrayList<Track> trackList = new ArrayList<>();
                    trackList.add(tracks.get(position));
                    playerState.queue = trackList;
                    EventBus.getDefault().post(playerState);
                }
            });
        }
    }

    // Reaches the popup's internal helper by reflection so the menu items show their icons
    public void forceMenuIcons(PopupMenu menu) {
        try {
            // Searches the runtime class's own declared fields for "mPopup". If no field matches,
            // the method returns without changing anything.
            Field[] fields = menu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    MenuPopupHelper menuHelper = (MenuPopupHelper) field.get(menu);
                    // The icon flag is set by a direct call and then again through a reflective
                    // lookup on the helper's runtime class.
                    menuHelper.setForceShowIcon(true);
                    Class<?> classPopupHelper = Class.forName(menuHelper.getClass().getName());
                    Method method = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    method.invoke(menuHelper, true);
                    return;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void addToPlaylist(Track track) {
        Intent showAddPlaylistIntent = new Intent(context, AddToPlaylistActivity.class);
        showAddPlaylistIntent.putExtra("PARAM_TRACK", track);
        // Only MainActivity gets a result back, under REQUEST_ADD_TO_PLAYLIST. Any other context starts
        // the picker without waiting for a result.
        if (context instanceof MainActivity) {
            ((MainActivity) context).startActivityForResult(showAddPlaylistIntent, MainActivity.REQUEST_ADD_TO_PLAYLIST);
        } else {
            context.startActivity(showAddPlaylistIntent);
        }
    }

    protected void queueTrack(int position) {
        // Unlike a row tap, no queue is attached. Only the track and the CHOOSE_ADD_TRACK action
        // are posted.
        PlayerState playerState = new PlayerState(tracks.get(position), PlayerState.ControlAction.CHOOSE_ADD_TRACK);
        EventBus.getDefault().post(playerState);
    }


    private void addToFavorites(Track track) {
        // Checks for duplicates by objectId. A match only shows a toast and writes nothing.
        boolean alreadyExistTrack = (DatabaseManager.getInstance().countRows("Table_Favorites", "objectId = ?", new String[]{track.objectId}) > 0);
        if (alreadyExistTrack) {
            AppUtils.showToast(context, R.string.msg_track_already_in_favorite);
        } else {
            // Runs before the insert, so it happens even when the insert later fails.
            AppUtils.handleTrack(context, track, "love");
            ContentValues trackValue = track.toContentValues();
            long trackId = DatabaseManager.getInstance().insertOrReplace("Table_Favorites", trackValue);

            // Treats a positive row id as success. That id becomes the local reference stored in
            // the SyncRecord.
            if (trackId > 0) {
                AppUtils.showToast(context, R.string.msg_add_track_to_favorite_success);
                String userId = PrefsManager.getUserId();
                // The sync runs only when a user id is stored. For example, user "42" and track
                // "abc" give params {"user_id":"42","song_id":"abc"}.
                if (!TextUtils.isEmpty(userId)) {
                    try {
                        JSONObject jsonObjectCreate = new JSONObject();
                        jsonObjectCreate.put("user_id", userId);
                        jsonObjectCreate.put("song_id", track.objectId);
                        String params = jsonObjectCreate.toString();
                        SyncRecord syncRecord = new SyncRecord("sync_type_favorite", "sync_action_create", "sync_status_pending", params, "Table_Favorites", trackId);
                        long result = syncRecord.save();
                        // The sync service starts only if the sync record saved with a positive
                        // id.
                        if (result > 0 && context != null) {
                            Intent sync = new Intent(context, SyncService.class);
                            context.startService(sync);
                        }
                    } catch (JSONException ex) {

                    }
                }
            } else {
                AppUtils.showToast(context, R.string.msg_add_track_to_favorite_failed);
            }
        }
    }


    private void startDownload(Track track) {
        // A track already in Table_Download with the same objectId only shows a toast, and no
        // service is started.
        boolean alreadyDownload = (DatabaseManager.getInstance().countRows("Table_Download", "objectId=?", new String[]{track.objectId}) > 0);
        if (alreadyDownload) {
            AppUtils.showToast(context, R.string.msg_download_exist);
        } else {
            AppUtils.showToast(context, R.string.msg_download_start);
            Intent downloader = new Intent(context, DownloadService.class);
            // The whole track is handed to the service under EXTRA_TRACK.
            downloader.putExtra("EXTRA_TRACK", track);
            context.startService(downloader);
        }
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    public static class TrackViewHolder extends RecyclerView.ViewHolder {
        public View rowView;
        public TextView titleView;
        public TextView playCountView;
        public TextView downloadCountView;
        public TextView favoriteCountView;
        public ImageView thumbView;
        public ImageView optionView;

        /**
         * Looks up each child view once per row, so binds reuse these references.
         */
        public TrackViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            thumbView = (ImageView) this.rowView.findViewById(R.id.imgThumb);
            titleView = (TextView) this.rowView.findViewById(R.id.tvTitle);
            optionView = (ImageView) this.rowView.findViewById(R.id.imgOption);
            playCountView = (TextView) this.rowView.findViewById(R.id.tvInfoPlay);
            downloadCountView = (TextView) this.rowView.findViewById(R.id.tvInfoDownload);
            favoriteCountView = (TextView) this.rowView.findViewById(R.id.tvInfoFavorite);
        }
    }
}
