/*
 * Base card that shows the titles of the first three items of a JSON array. Each constructor calls
 * inflateLayout, which does nothing here. A subclass overrides it to inflate a layout containing
 * tvTop1Title to tvTop3Title and then calls bindViews. These calls run inside the base
 * constructor, before the subclass's field initializers, so subclass fields set there must not
 * have initializers.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopThreeTitleLayout extends FrameLayout {

    public TextView top1Title;
    public TextView top2Title;
    public TextView top3Title;

    public TopThreeTitleLayout(Context context) {
        super(context);
        inflateLayout();
    }

    public TopThreeTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public TopThreeTitleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    // subclasses inflate their own layout here
    protected void inflateLayout() {

    }

    /**
     * Only useful after a layout with these ids has been inflated. The base class never calls it
     * itself.
     */
    protected void bindViews() {
        top1Title = findViewById(R.id.tvTop1Title);
        top2Title = findViewById(R.id.tvTop2Title);
        top3Title = findViewById(R.id.tvTop3Title);
    }

    /**
     * Objects after the third are read but not shown. With fewer than three, the remaining titles
     * keep their old text. Each object must have a "title" string, or JSONException is thrown
     * partway through.
     */
    public void bindTitles(JSONArray data) throws JSONException {
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            if (i == 0) {
                top1Title.setText(item.getString("title"));
            } else if (i == 1) {
                top2Title.setText(item.getString("title"));
            } else if (i == 2) {
                top3Title.setText(item.getString("title"));
            }
        }
    }
}
