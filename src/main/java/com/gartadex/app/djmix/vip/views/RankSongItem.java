/*
 * Shows one track: its thumbnail, title and category name. Tapping the thumbnail or the play icon
 * asks for playback through an event. bind builds a Track from JSON and fills the views. onClick
 * posts a PlayerState with CHOOSE_START_PLAY and a one-track queue to the default EventBus. The
 * view itself never starts playback.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.bumptech.glide.Glide;
import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.gartadex.app.djmix.vip.utils.AppUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class RankSongItem extends RelativeLayout implements View.OnClickListener {

    private ImageView thumbImage;
    private ImageView playImage;
    private TextView titleText, categoryText;
    /**
     * Null until bind is called. A tap before then posts a PlayerState that carries a null track.
     */
    private Track track;

    public RankSongItem(Context context) {
        super(context);
        inflateLayout();
    }

    public RankSongItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public RankSongItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    /**
     * attachToRoot is true, so bindViews can find the children with findViewById on this.
     */
    protected void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.include_rank_song, this, true);
        bindViews();
    }

    /**
     * Track's constructor reads the JSON. If it throws, the views keep what they showed before.
     */
    public void bind(JSONObject data) throws JSONException {
        track = new Track(data);

        Glide.with(AppApplication.appContext).load(track.thumb)
                .centerCrop()
                .placeholder(R.mipmap.demo_rank_song_bg)
                .error(R.mipmap.demo_rank_song_bg)
                .crossFade()
                .into(thumbImage);

        titleText.setText(track.title);
        // Shows the category through AppUtils.getCategoryName rather than the raw track.category
        // value.
        categoryText.setText(AppUtils.getCategoryName(getContext(), track.category));
    }

    protected void bindViews() {
        thumbImage = findViewById(R.id.imgThumb);
        playImage = findViewById(R.id.imgPlay);
        titleText = findViewById(R.id.tvTitle);
        categoryText = findViewById(R.id.tvCategory);

        // Both images share this view as their listener, so either tap has the same effect.
        thumbImage.setOnClickListener(this);
        playImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ArrayList<Track> tracks = new ArrayList<>();
        // The queue holds only this one track.
        tracks.add(track);

        PlayerState playerState = new PlayerState(track, PlayerState.ControlAction.CHOOSE_START_PLAY);
        playerState.queue = tracks;
        // Posting returns at once. Any subscriber to PlayerState on the default bus receives it
        // and handles playback.
        EventBus.getDefault().post(playerState);
    }
}
