/*
 * Shows a list of locally stored tracks that subclasses supply through queryTracks and a popup
 * menu resource, with actions on single rows and a multi-select mode. loadTracks copies cursor
 * rows into tracks, which the adapter draws and which every action indexes by position. Each
 * Track's selectState sets both the row icon and what selection mode acts on: a long press enters
 * the mode, taps toggle rows, and the header shows the count. Play requests go out as PlayerState
 * events on the default EventBus. Deleting goes through a confirm dialog, calls deleteItem for
 * each marked row, then reloads the list.
 */
package com.gartadex.app.djmix.vip.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public abstract class TrackListFragment extends Fragment {
    /**
     * Subclasses assign it. The selection and delete methods call notifyDataSetChanged on its
     * adapter without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate and refilled in place by loadTracks. playItem hands this same list
     * object over as the queue, so a later loadTracks changes that list too.
     */
    protected ArrayList<Track> tracks;
    /**
     * setHeaderTitle tolerates null, but the selection methods use header directly, so it must be
     * set before selection mode can start.
     */
    protected DynamicAddButtonHeader header;
    // Track.selectState: 0 = normal, 1 = selectable, 2 = selected
    protected boolean isMultiSelectMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracks = new ArrayList<>();
        // Runs before any view exists, so the header title is skipped if header is still null at
        // this point.
        loadTracks();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Checks, once the view exists, whatever onCreate loaded.
        if (tracks.size() == 0) {
            AppUtils.showToast(getContext(), R.string.msg_empty_result);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result of the add-to-playlist request shows its success toast.
        if (requestCode == MainActivity.REQUEST_ADD_TO_PLAYLIST && resultCode == Activity.RESULT_OK) {
            AppUtils.showToast(getContext(), R.string.msg_add_track_to_playlist_success);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * May return null, which loadTracks treats as no rows. loadTracks closes the cursor.
     */
    protected abstract Cursor queryTracks();

    /**
     * Inflated into each row's popup. Its item ids are matched in bindTrackViewHolder.
     */
    protected abstract int getMenuResId();

    protected ArrayList<Track> loadTracks() {
        // Only load while the fragment is attached
        if (!isAdded()) return tracks;

        // Cleared in place rather than replaced, so every holder of this list sees the new rows.
        tracks.clear();
        Cursor data = queryTracks();
        // moveToFirst returns false on an empty cursor, which skips the loop.
        if (data != null && data.moveToFirst()) {
            do {
                Track item = new Track(data);
                tracks.add(item);
            } while (data.moveToNext());
        }
        if (data != null) {
            data.close();
        }

        // The count is placed directly before the common_tracks string, e.g. 3 rows give "3"
        // followed by that text. No separator is added here.
        setHeaderTitle(tracks.size() + getResources().getString(R.string.common_tracks));
        return tracks;
    }

    protected void setHeaderTitle(String text) {
        if (header != null) {
            header.titleText.setText(text);
        }
    }

    /**
     * true swaps the title for the count, hides the add button and shows the container. false
     * reverses this and resets the selected count to 0.
     */
    protected void updateHeaderForSelection(boolean inSelectMode) {
        if (inSelectMode) {
            header.titleText.setVisibility(View.GONE);
            header.countText.setVisibility(View.VISIBLE);
            header.addButton.setVisibility(View.GONE);
            header.setContainerVisible(View.VISIBLE);
        } else {
            header.titleText.setVisibility(View.VISIBLE);
            header.countText.setVisibility(View.GONE);
            header.addButton.setVisibility(View.VISIBLE);
            header.setContainerVisible(View.GONE);
            header.setSelectedCount(0);
        }
    }

    protected void exitSelectionMode() {
        isMultiSelectMode = false;
        updateHeaderForSelection(false);
        for (int i = 0; i < tracks.size(); i++) {
            // State 0 brings back the option icon and its menu listener when rows are rebound.
            tracks.get(i).selectState = 0;
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    protected void selectAll() {
        for (int i = 0; i < tracks.size(); i++) {
            // Marks every row as selected and shows tracks.size() as the count, e.g. 7 rows show
            // "7".
            tracks.get(i).selectState = 2;
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        header.countText.setText(String.valueOf(tracks.size()));
        header.refreshActions();
    }

    protected void enterSelectionMode() {
        isMultiSelectMode = true;
        updateHeaderForSelection(true);
        // Starts with no row chosen: every row becomes state 1 and the count reads 0.
        header.countText.setText("0");
        for (int i = 0; i < tracks.size(); i++) {
            tracks.get(i).selectState = 1;
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        header.refreshActions();
    }

    protected void downloadItem(int position) {

    }

    protected void addItemToPlaying(int position) {
        // Posts only this track with CHOOSE_ADD_TRACK.
        org.greenrobot.eventbus.EventBus.getDefault()
                .post(new PlayerState(tracks.get(position), PlayerState.ControlAction.CHOOSE_ADD_TRACK));
    }

    protected void addItemToPlaylist(int position) {

    }

    /**
     * Play track at position, position = -1 plays the selected tracks
     *
     * @param position position
     */
    protected void playItem(int position) {
        // With -1, the first track in state 2 is the start track and every state-2 track, in list
        // order, forms the queue. For example, with rows 1 and 4 selected, play starts at row 1
        // with queue [1, 4]. With none selected, the event carries a null track and an empty
        // queue. Selection mode is left afterwards.
        if (position == -1) {
            // Select mode
            Track selected = null;
            ArrayList<Track> selectedTracks = new ArrayList<>();
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).selectState == 2) {
                    selected = (selected == null) ? tracks.get(i) : selected;
                    selectedTracks.add(tracks.get(i));
                }
            }

            PlayerState item = new PlayerState(selected, PlayerState.ControlAction.CHOOSE_START_PLAY);
            item.queue = selectedTracks;
            org.greenrobot.eventbus.EventBus.getDefault()
                    .post(item);

            exitSelectionMode();
        } else {
            // A single play queues the whole list and starts at position.
            PlayerState item = new PlayerState(tracks.get(position), PlayerState.ControlAction.CHOOSE_START_PLAY);
            item.queue = tracks;
            org.greenrobot.eventbus.EventBus.getDefault()
                    .post(item);
        }
    }

    /**
     * OK deletes every track in state 2, not only the one at position. The delete menu marks the
     * tapped row as 2 before calling this. Cancel, back or a tap outside unmarks only that row,
     * and only when position >= 0.
     */
    protected void confirmDeleteItem(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_dialog_are_you_sure);
        builder.setMessage(R.string.msg_dialog_delete_confirm);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (position >= 0) {
                    tracks.get(position).selectState = 0;
                }
                dialog.dismiss();
            }
        });
        // Back or a tap outside unmarks the row as Cancel does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (position >= 0) {
                    tracks.get(position).selectState = 0;
                }
            }
        });
        builder.setPositiveButton(R.string.lbl_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // deleteItem receives each index while tracks still holds the list as it was
                // before the delete. The list is re-read from queryTracks only after this loop, so
                // the indexes refer to the pre-delete order.
                for (int i = 0; i < tracks.size(); i++) {
                    if (tracks.get(i).selectState == 2) {
                        deleteItem(i);
                    }
                }

                // Reloads the list, zeroes the count text and leaves selection mode, which also
                // sets every remaining row back to state 0.
                loadTracks();
                header.countText.setText("0");
                recyclerView.getAdapter().notifyDataSetChanged();
                exitSelectionMode();
            }
        });
        builder.show();
    }

    protected void deleteItem(int position) {

    }


    public class TrackAdapter extends RecyclerView.Adapter {

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createTrackViewHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
                                     final int position) {
            bindTrackViewHolder((TrackViewHolder) viewHolder, position);
        }

        public TrackViewHolder createTrackViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with attachToRoot false because the RecyclerView attaches rows itself.
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_user_track_view,
                    viewGroup, false);
            TrackViewHolder viewHolder = new TrackViewHolder(itemView);
            // The holder is stored as the row's tag so onClick and onLongClick can read its
            // position from the clicked view.
            itemView.setTag(viewHolder);
            return viewHolder;
        }

        public void bindTrackViewHolder(TrackViewHolder viewHolder, final int position) {
            Track track = tracks.get(position);

            viewHolder.track = track;
            // Icon by state: 1 shows an empty checkbox, 2 a checked one, and 0 the option menu
            // icon.
            if (track.selectState == 1) {
                viewHolder.optionIcon.setImageResource(R.mipmap.mix_ic_category_unselected);
            } else if (track.selectState == 2) {
                viewHolder.optionIcon.setImageResource(R.mipmap.mix_ic_category_selected);
            } else {
                viewHolder.optionIcon.setImageResource(R.mipmap.mix_ic_list_item_option);
            }

            // Loads with the application context, so the request is not bound to this fragment's
            // lifecycle. The color is shown while loading and when loading fails.
            Glide.with(AppApplication.appContext)
                    .load(track.thumb)
                    .centerCrop()
                    .placeholder(R.color.ad_native_chart)
                    .error(R.color.ad_native_chart)
                    .crossFade()
                    .into(viewHolder.thumbView);

            // Stored so the click handlers can find which row was tapped.
            viewHolder.position = position;
            viewHolder.titleView.setText(track.title);
            if (TextUtils.isEmpty(track.author)) {
                viewHolder.infoView.setText(R.string.common_unknown);
            } else {
                viewHolder.infoView.setText(track.author);
            }

            // Only rows in state 0 open the popup. In selection mode the option icon has no
            // listener.
            if (track.selectState == 0) {
                viewHolder.optionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The menu is built in a posted Runnable, so it runs after this click
                        // callback returns.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                PopupMenu popupMenu = new PopupMenu(getContext(), view);
                                // Applied before inflating so the menu items show their icons.
                                forceMenuIcons(popupMenu);
                                popupMenu.getMenuInflater().inflate(getMenuResId(), popupMenu.getMenu());
                                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        switch (item.getItemId()) {
                                            case R.id.action_play:
                                                // position is the value captured at bind time. Rows
                                                // are rebound after each notifyDataSetChanged.
                                                playItem(position);
                                                return true;

                                            case R.id.action_download:
                                                downloadItem(position);
                                                return true;

                                            case R.id.action_add_to_playing:
                                                addItemToPlaying(position);
                                                return true;

                                            case R.id.action_add_to_playlist:
                                                addItemToPlaylist(position);
                                                return true;

                                            case R.id.action_delete:
                                                // Marking the row before the dialog lets OK delete
                                                // it through the state-2 loop. Cancel sets it back
                                                // to 0.
                                                tracks.get(position).selectState = 2;
                                                confirmDeleteItem(position);
                                                return true;
                                        }
                                        // Ids not listed above are not consumed.
                                        return false;
                                    }
                                });
                                popupMenu.show();
                            }
                        });

                    }
                });
            } else {
                viewHolder.optionIcon.setOnClickListener(null);
            }
        }

        public void forceMenuIcons(PopupMenu popup) {
            try {
                // Looks for a field named mPopup declared on the PopupMenu's own class and calls
                // setForceShowIcon(true) on its value by reflection. If the field or method is
                // missing or access fails, the error is printed and the menu shows as usual.
                Field[] fields = popup.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popup);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                .getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod(
                                "setForceShowIcon", Boolean.TYPE);
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * The whole item view takes clicks and long clicks. The option icon gets its own listener at
     * bind time.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public int position;
        public TextView titleView;
        public TextView infoView;
        public ImageView thumbView;
        public ImageView optionIcon;
        public Track track;
        /**
         * Looked up from download_progress. Nothing in this class sets it.
         */
        public TextView progressView;

        public TrackViewHolder(View itemView) {
            super(itemView);
            optionIcon = (ImageView) itemView.findViewById(R.id.imgOption);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            infoView = (TextView) itemView.findViewById(R.id.tvInfo);
            thumbView = (ImageView) itemView.findViewById(R.id.imgThumb);
            progressView = (TextView) itemView.findViewById(R.id.download_progress);

            itemView.setOnClickListener(this);
            itemView.setLongClickable(true);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // In selection mode a click toggles the item's selection
            if (isMultiSelectMode == true) {
                TrackViewHolder holder = (TrackViewHolder) view.getTag();
                for (int i = 0; i < tracks.size(); i++) {
                    // Only the tapped row flips between 2 and 1, and the header count moves by
                    // one. For example, with 3 selected, a tap on a selected row gives 2.
                    if (i == holder.position) {
                        tracks.get(i).selectState = (tracks.get(i).selectState == 2) ? 1 : 2;
                        if (tracks.get(i).selectState == 2) {
                            int count = header.getSelectedCount() + 1;
                            header.countText.setText(String.valueOf(count));
                            header.setSelectedCount(count);
                        } else {
                            int count = header.getSelectedCount() - 1;
                            header.countText.setText(String.valueOf(count));
                            header.setSelectedCount(count);
                        }
                        header.refreshActions();
                        break;
                    }
                }


                // Redraws the list so the tapped row's checkbox icon updates.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                // Outside selection mode a tap plays this row, with the full list as the queue.
                playItem(position);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press only starts selection mode. During the mode it changes nothing but is
            // still consumed.
            if (!isMultiSelectMode) {
                isMultiSelectMode = true;
                updateHeaderForSelection(true);
                // The pressed row starts out selected, so the count is 1, and every other row
                // becomes selectable.
                header.countText.setText("1");
                TrackViewHolder holder = (TrackViewHolder) view.getTag();
                for (int i = 0; i < tracks.size(); i++) {
                    if (i == holder.position) {
                        tracks.get(i).selectState = 2;
                    } else {
                        tracks.get(i).selectState = 1;
                    }
                }

                recyclerView.getAdapter().notifyDataSetChanged();
                header.refreshActions();
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
