/*
 * Feeds a RecyclerView with one banner row followed by the track rows. getItemViewType,
 * getItemCount and the position - 1 in onBindViewHolder together fix that layout, and
 * onCreateViewHolder picks a holder by the type code. Binding shows or hides the banner from the
 * track count and the remove-ads flag. It fills each track row's title, author, 1-based order and
 * top-three icon. A tap posts a start-play PlayerState over EventBus with a one-track queue. The
 * list given to the constructor is kept by reference, so the counts and binds read its current
 * contents.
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
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Lists one banner ad row at position 0, then one row per track. With 3 tracks there are 4 rows,
 * and positions 1..3 show tracks 0..2.
 */
public class OnlinePlaylistTrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * The caller's list, not a copy; the row count follows its size each time the adapter is read.
     */
    private ArrayList<Track> tracks;
    private Context context;

    /**
     * Built once and reused for every bind of the banner row.
     */
    private AdRequest adRequest;

    public OnlinePlaylistTrackAdapter(ArrayList<Track> tracks){
        this.tracks = tracks;

        adRequest = new AdRequest.Builder().build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept from the first parent and used later in binding to look up the fallback author
        // string.
        if(context == null){
            context = parent.getContext();
        }

        RecyclerView.ViewHolder holder;
        // view type 2 is the banner ad, 1 is a track row
        if(viewType == 2){
            View view = LayoutInflater.from(context).inflate(R.layout.ad_native_banner, parent, false);

            holder = new AdViewHolder(view);
        }
        else{
            View view = LayoutInflater.from(context).inflate(R.layout.row_online_playlist_tracks_adapter, parent, false);

            holder = new TrackViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderView, int position) {
        // The banner is hidden when there are no tracks, so an empty list does not show an ad on
        // its own, and once ads are removed. While ads are on, an ad is requested on every bind.
        if(holderView instanceof AdViewHolder){
            // The flag is read on every bind, so a rebind after ads are removed hides the banner.
            if(tracks.size()>0 && !PrefsManager.checkRemoveAds()){
                holderView.itemView.setVisibility(View.VISIBLE);
            }
            else{
                holderView.itemView.setVisibility(View.GONE);
            }

            AdViewHolder holder = (AdViewHolder)holderView;
            if(!PrefsManager.checkRemoveAds()){
                holder.adView.loadAd(adRequest);
            }
        }
        else if(holderView instanceof TrackViewHolder){
            // minus there is 1 banner ad in list
            final int index = position - 1;

            TrackViewHolder holder = (TrackViewHolder)holderView;

            // Position 3 gives index 2, the third track; the same index drives the order text, the
            // icon and the click.
            final Track track = tracks.get(index);
            holder.titleText.setText(track.title);
            // TextUtils.isEmpty is true for both null and "", so either shows the common_unknown
            // string.
            holder.authorText.setText(TextUtils.isEmpty(track.author) ? context.getResources().getString(R.string.common_unknown) : track.author);
            // The shown order is 1-based: track index 0 displays "1".
            holder.orderText.setText(String.valueOf(index + 1));

            // Only the top three get a rank icon. Every branch sets visibility because recycled
            // holders keep the previous row's state. INVISIBLE, not GONE, keeps the icon's space
            // in the row.
            if(index == 0){
                holder.orderIcon.setVisibility(View.VISIBLE);
                holder.orderIcon.setImageResource(R.mipmap.mix_ic_rank_detail_1);
            }
            else if(index == 1){
                holder.orderIcon.setVisibility(View.VISIBLE);
                holder.orderIcon.setImageResource(R.mipmap.mix_ic_rank_detail_2);
            }
            else if(index == 2){
                holder.orderIcon.setVisibility(View.VISIBLE);
                holder.orderIcon.setImageResource(R.mipmap.mix_ic_rank_detail_3);
            }
            else{
                holder.orderIcon.setVisibility(View.INVISIBLE);
            }

            // A click plays only this track: the queue holds this one track.
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The track is read from the list by index at click time, so the tap plays
                    // whatever the list holds at that index then.
                    PlayerState playerState = new PlayerState(tracks.get(index), PlayerState.ControlAction.CHOOSE_START_PLAY);
                    ArrayList<Track> queue = new ArrayList<Track>();
                    queue.add(tracks.get(index));
                    // The queue is a new list, so later changes to tracks do not change what the
                    // player receives.
                    playerState.queue = queue;

                    // Posted on the default bus, where PlayMusicService takes PlayerState
                    // commands.
                    EventBus.getDefault().post(playerState);
                }
            });
        }

    }

    /**
     * Must agree with the viewType check in onCreateViewHolder and with the position - 1 offset in
     * onBindViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        // Type code 2 only for position 0; every other position is 1.
        if(position == 0){
            return 2;
        }
        return 1;
    }

    @Override
    public int getItemCount() {
        // The +1 is the banner row, so an empty track list still yields one row.
        return tracks.size() + 1;
    }

    class TrackViewHolder extends RecyclerView.ViewHolder{
        public View rowView;
        public TextView titleText;
        public TextView authorText;
        public TextView orderText;
        public ImageView orderIcon;

        /**
         * The views are looked up once per holder and reused on every bind.
         */
        public TrackViewHolder(View rowView){
            super(rowView);

            this.rowView = rowView;

            titleText = (TextView) this.rowView.findViewById(R.id.tvTitle);
            authorText = (TextView) this.rowView.findViewById(R.id.tvAuthor);
            orderIcon = (ImageView) this.rowView.findViewById(R.id.imgOrder);
            orderText = (TextView) this.rowView.findViewById(R.id.tvOrder);
        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder{
        public AdView adView;

        public AdViewHolder(View view){
            super(view);

            adView = (AdView)view.findViewById(R.id.adView);
        }
    }
}
