/*
 * Lists search results with a thumbnail, a title and an author, and shows a placeholder string
 * when the author is missing. Tapping a row posts a PlayerState on the default EventBus to play
 * that track as a one-item queue. Context comes from the first parent seen in onCreateViewHolder
 * and is later used for the placeholder string lookup.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.bumptech.glide.Glide;
import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlayerState;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class TrackSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is kept as given. The click guard reads it again when a tap happens.
     */
    private ArrayList<Track> tracks;
    private Context context;

    public TrackSearchAdapter(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(context == null){
            context = parent.getContext();
        }
        View rowView = LayoutInflater.from(context).inflate(R.layout.row_search_view, parent, false);
        return new SearchViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SearchViewHolder) {
            SearchViewHolder searchViewHolder = (SearchViewHolder) holder;

            final Track track = tracks.get(position);

            searchViewHolder.titleView.setText(track.title);
            // A null or empty author shows the common_unknown string instead.
            if (TextUtils.isEmpty(track.author)) {
                searchViewHolder.authorView.setText(context.getResources().getString(R.string.common_unknown));
            } else {
                searchViewHolder.authorView.setText(track.author);
            }

            // Placeholder and error share one color, so a missing or failed thumbnail shows as a
            // flat block.
            Glide.with(AppApplication.appContext).load(track.thumb).centerCrop().placeholder(R.color.ad_native_chart).error(R.color.ad_native_chart).crossFade().into(searchViewHolder.thumbView);

            searchViewHolder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks the list at tap time. If it has shrunk since bind, for example a row
                    // bound at position 5 while the list now holds 3 items, the tap posts nothing.
                    if (tracks != null && position < tracks.size() && tracks.size() != 0) {
                        PlayerState playerState = new PlayerState(tracks.get(position), PlayerState.ControlAction.CHOOSE_START_PLAY);
                        ArrayList<Track> trackList = new ArrayList<>();
                        trackList.add(tracks.get(position));
                        // Only the tapped track forms the queue, not the rest of the results.
                        playerState.queue = trackList;
                        EventBus.getDefault().post(playerState);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    class SearchViewHolder extends RecyclerView.ViewHolder {
        public View rowView;
        public TextView titleView;
        public TextView authorView;
        public ImageView thumbView;

        /**
         * Looks up the row's child views once, so each bind reuses these references.
         */
        public SearchViewHolder(View row) {
            super(row);
            this.rowView = row;
            titleView = (TextView) rowView.findViewById(R.id.tvTitle);
            authorView = (TextView) rowView.findViewById(R.id.tvAuthor);
            thumbView = (ImageView) rowView.findViewById(R.id.imgThumb);
        }
    }
}
