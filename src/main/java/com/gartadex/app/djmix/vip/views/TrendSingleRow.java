/*
 * Shows one playlist row: a cover banner, a play icon, a name and a track count. Each constructor
 * inflates include_trend_single_row and finds its views. bind then builds a PlaylistOnline from
 * JSON, keeps it in the public playlist field, and fills the text and cover image from it.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.bumptech.glide.Glide;
import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.models.PlaylistOnline;

import org.json.JSONException;
import org.json.JSONObject;

public class TrendSingleRow extends RelativeLayout {

    public ImageView bannerImage;
    public ImageView playImage;
    public TextView titleText;
    public TextView trackCountText;
    /**
     * Holds the playlist from the last bind. It is null before the first call.
     */
    public PlaylistOnline playlist;

    public TrendSingleRow(Context context) {
        super(context);
        inflateLayout();
    }

    public TrendSingleRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public TrendSingleRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    protected void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.include_trend_single_row, this, true);
        bindViews();
    }

    protected void bindViews() {
        bannerImage = findViewById(R.id.imgBanner);
        playImage = findViewById(R.id.imgPlay);
        titleText = findViewById(R.id.tvTitle);
        trackCountText = findViewById(R.id.tvTrackCount);
    }

    public void bind(JSONObject data) throws JSONException {
        // If the PlaylistOnline constructor throws JSONException, the views and the field keep
        // their previous values.
        playlist = new PlaylistOnline(data, getContext());

        titleText.setText(playlist.name);
        // The number and the common_tracks string are joined with no separator. For example, 12
        // and " tracks" give "12 tracks", so any space must be part of the string resource.
        trackCountText.setText(String.valueOf(playlist.trackCount) + getContext().getString(R.string.common_tracks));

        // The same drawable is shown while the cover loads and when it fails, so the row is never
        // left blank.
        Glide.with(AppApplication.appContext).load(playlist.coverUrl)
                .centerCrop()
                .placeholder(R.mipmap.mix_cover_default_empty)
                .error(R.mipmap.mix_cover_default_empty)
                .crossFade()
                .into(bannerImage);
    }
}
