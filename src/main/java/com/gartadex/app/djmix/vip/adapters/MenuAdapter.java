/*
 * Drives the side menu list. The constructor fills six fixed icon and title rows, and each bound
 * row gets its icon tinted red and is tagged with its position. One click listener shared by all
 * rows maps that tag to the screen to open. The order of entries in the constructor must match the
 * cases in onClick, because the position alone decides which activity starts.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.download.DownloadActivity;
import com.gartadex.app.djmix.vip.activities.favorite.FavoriteActivity;
import com.gartadex.app.djmix.vip.activities.history.HistoryActivity;
import com.gartadex.app.djmix.vip.activities.playlist.PlaylistActivity;
import com.gartadex.app.djmix.vip.activities.search.SearchActivity;
import com.gartadex.app.djmix.vip.activities.setting.SettingActivity;
import com.gartadex.app.djmix.vip.models.SideMenuItem;

import java.util.ArrayList;

/**
 * Extends the raw adapter type, so onBindViewHolder casts to MenuViewHolder. The cast holds
 * because createMenuViewHolder returns only that type.
 */
public class MenuAdapter extends RecyclerView.Adapter implements View.OnClickListener{

    private ArrayList<SideMenuItem> menuItems = new ArrayList<>();
    /**
     * Taken from the first parent seen and reused for inflation and for the tint color lookup, so
     * it is set before any bind.
     */
    private Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMenuViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMenuViewHolder((MenuViewHolder) holder, position);
    }

    /**
     * Index order sets the click targets: 0 search, 1 history, 2 playlist, 3 favorites, 4
     * downloads, 5 settings.
     */
    public MenuAdapter() {
        menuItems.add(new SideMenuItem(R.mipmap.mix_ic_main_search, R.string.title_activity_search));
        menuItems.add(new SideMenuItem(R.mipmap.mix_ic_user_panel_history, R.string.lbl_left_menu_history));
        menuItems.add(new SideMenuItem(R.mipmap.mix_ic_user_panel_playlist, R.string.lbl_left_menu_playlist));
        menuItems.add(new SideMenuItem(R.mipmap.mix_ic_user_panel_like, R.string.lbl_left_menu_favorites));
        menuItems.add(new SideMenuItem(R.mipmap.mix_ic_user_panel_download, R.string.lbl_left_menu_downloads));
        menuItems.add(new SideMenuItem(R.mipmap.mix_ic_user_panel_setting, R.string.lbl_left_menu_settings));
    }

    public MenuViewHolder createMenuViewHolder(ViewGroup parent, int viewType) {
        if(context == null){
            context = parent.getContext();
        }
        View rowView = LayoutInflater.from(context).inflate(R.layout.row_left_menu, parent, false);
        // The adapter itself listens on every row and tells the rows apart by the position tag set
        // during bind.
        rowView.setOnClickListener(this);
        return new MenuAdapter.MenuViewHolder(rowView);
    }

    public void bindMenuViewHolder(MenuViewHolder holder, int position) {
        AppCompatTextView titleView = (AppCompatTextView) holder.itemView.findViewById(R.id.tvTitle);
        titleView.setText(getItem(position).titleResId);
        titleView.setCompoundDrawablesWithIntrinsicBounds(getItem(position).iconResId, 0, 0, 0);
        // Index 0 is the left drawable set on the line above. It is the only compound drawable a
        // row has.
        Drawable drawableLeft = DrawableCompat.wrap(titleView.getCompoundDrawables()[0]);
        DrawableCompat.setTint(drawableLeft, ContextCompat.getColor(context, R.color.red));
        // SRC_IN keeps the icon's alpha shape and replaces its colors with the red tint.
        DrawableCompat.setTintMode(drawableLeft, PorterDuff.Mode.SRC_IN);
        // Where wrap returns a new wrapper, only the wrapper carries the tint.
        titleView.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        // The row position is read back in onClick
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    class MenuViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView titleView;

        public MenuViewHolder(View rowView) {
            super(rowView);
            titleView = (AppCompatTextView) rowView.findViewById(R.id.tvTitle);
        }
    }

    public SideMenuItem getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        Intent intent = null;
        // A tag outside 0 to 5 leaves intent null, so the click opens nothing.
        switch (position) {
            case 0:
                intent = new Intent(v.getContext(), SearchActivity.class);
                break;
            case 1:
                intent = new Intent(v.getContext(), HistoryActivity.class);
                break;
            case 2:
                intent = new Intent(v.getContext(), PlaylistActivity.class);
                break;
            case 3:
                intent = new Intent(v.getContext(), FavoriteActivity.class);
                break;
            case 4:
                intent = new Intent(v.getContext(), DownloadActivity.class);
                break;
            case 5:
                intent = new Intent(v.getContext(), SettingActivity.class);
                break;
        }
        if(intent != null){
            // Uses the row's own context, the one it was inflated with, to start the screen.
            v.getContext().startActivity(intent);
        }
    }
}
