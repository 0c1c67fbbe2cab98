/*
 * Wraps a row view for TrendAdapter without extra fields or lookups.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class TrendViewHolder extends RecyclerView.ViewHolder {

    public TrendViewHolder(View view) {
        super(view);
    }
}
