/*
 * Shows one ranking card: a type title, the top three titles from its parent class, and a banner
 * image. The parent constructor calls inflateLayout, which is overridden here to inflate
 * include_rank_play_download and then bindViews. bindViews finds the parent's three titles and
 * this card's own views. This works because rankTypeText and bannerImage have no field
 * initializers. A value assigned during the parent constructor would otherwise be overwritten once
 * that constructor returned. bindTitles fills the titles and may swap the banner image.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.bumptech.glide.Glide;
import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.models.Track;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class RankPlayDownloadItem extends TopThreeTitleLayout {

    private TextView rankTypeText;
    private ImageView bannerImage;

    public RankPlayDownloadItem(Context context) {
        super(context);
    }

    public RankPlayDownloadItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RankPlayDownloadItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.include_rank_play_download, this, true);
        bindViews();
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        rankTypeText = findViewById(R.id.tvRankType);
        bannerImage = findViewById(R.id.imgBanner);
    }

    /**
     * Takes a string resource id, not text.
     */
    public void setTitleText(int stringResId) {
        rankTypeText.setText(stringResId);
    }

    @Override
    public void bindTitles(JSONArray data) throws JSONException {
        super.bindTitles(data);
        if (data.length() > 0) {
            if (data.getJSONObject(0).has("thumb")) {
                // the banner shows a random cover, not the item's own thumb
                Random random = new Random();
                String thumb = Track.thumbs[random.nextInt(Track.thumbs.length)];
                // Glide is given the application context, so the request follows the application's
                // lifecycle, not the screen's.
                Glide.with(AppApplication.appContext).load(thumb)
                        .placeholder(R.mipmap.mix_cover_default_empty)
                        .error(R.mipmap.mix_cover_default_empty)
                        .crossFade()
                        .into(bannerImage);
            }
        }
    }
}
