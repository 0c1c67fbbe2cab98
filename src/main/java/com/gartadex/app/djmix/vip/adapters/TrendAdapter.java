/*
 * Shows trend entries, each held as a raw JSONObject, as TrendSingleRow views created in code
 * rather than inflated. Binding hands the JSON to the row and makes a tap open RankDetailActivity
 * with the row's playlist under EXTRA_PLAYLIST_INFO.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.gartadex.app.djmix.vip.activities.rank.RankDetailActivity;
import com.gartadex.app.djmix.vip.views.TrendSingleRow;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TrendAdapter extends RecyclerView.Adapter {

    /**
     * Filled by addItem and emptied by clearItems; neither notifies the adapter, so the caller
     * must.
     */
    private ArrayList<JSONObject> items = new ArrayList<JSONObject>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((TrendViewHolder)holder, position);
    }

    public TrendViewHolder createRow(ViewGroup parent, int viewType) {
        final TrendSingleRow row = new TrendSingleRow(parent.getContext());
        return new TrendViewHolder(row);
    }

    public void bindRow(TrendViewHolder holder, int position) {
        final TrendSingleRow row = (TrendSingleRow)holder.itemView;
        try {
            row.bind(items.get(position));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), RankDetailActivity.class);

                    // row.playlist is read at tap time, so it is whatever the row's most recent
                    // bind produced.
                    intent.putExtra("EXTRA_PLAYLIST_INFO", row.playlist);
                    v.getContext().startActivity(intent);
                }
            });
        } catch (JSONException e) {
            // A bad entry is printed and reported to Crashlytics instead of crashing; if bind
            // throws, this pass sets no click listener.
            e.printStackTrace();

            Crashlytics.logException(e);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(JSONObject item) {
        this.items.add(item);
    }

    public void clearItems() {
        items.clear();
    }
}
