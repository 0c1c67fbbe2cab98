/*
 * Lists the play history from Table_Histories, newest first, on top of the list behaviour that
 * TrackListFragment supplies, and provides the per-row delete, download and add-to-playlist
 * actions. The header button runs a delete-all flow. Every loaded track gets selectState 2, and a
 * confirmation dialog then either clears those marks or deletes the marked rows and reloads the
 * list from the database. Download and playlist actions pass the chosen Track to DownloadService
 * or AddToPlaylistActivity as an intent extra.
 */
package com.gartadex.app.djmix.vip.fragments.history;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments.TrackListFragment;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.DownloadService;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;

public class HistoryFragment extends TrackListFragment {

    @Override
    protected Cursor queryTracks() {
        String sql = "SELECT " + getProjectionColumns() + " FROM Table_Histories ORDER BY createdAt DESC";
        return DatabaseManager.getInstance().rawQuery(sql, null);
    }

    /**
     * A column dropped from this list is missing from every cursor that queryTracks returns.
     */
    private String getProjectionColumns() {
        return "objectId,title,author,thumb,createdAt,link_play";
    }

    @Override
    protected int getMenuResId() {
        return R.menu.menu_history_item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter is attached before any rows are loaded, and the OK handler below later calls
        // notifyDataSetChanged on this same adapter.
        recyclerView.setAdapter(new TrackAdapter());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        header = (DynamicAddButtonHeader) view.findViewById(R.id.dynamicHeader);
        header.actionButton.setText(R.string.common_delete_all);
        header.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mark every track for deletion until the user answers the dialog
                for (int i = 0; i < tracks.size(); i++) {
                    Track track = tracks.get(i);
                    track.selectState = 2;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.title_dialog_are_you_sure);
                builder.setMessage(R.string.msg_dialog_delete_confirm);
                builder.setCancelable(true);
                // Cancel returns every track to selectState 0, so no marks carry over into the
                // next delete-all.
                builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < tracks.size(); i++) {
                            Track track = tracks.get(i);
                            track.selectState = 0;
                        }
                        dialog.dismiss();
                    }
                });
                // Back or a tap outside unmarks every track as Cancel does.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        for (int i = 0; i < tracks.size(); i++) {
                            tracks.get(i).selectState = 0;
                        }
                    }
                });
                // OK deletes every row still marked 2. deleteItem removes only the database row
                // and leaves tracks unchanged, so the indices stay valid while this loop runs.
                builder.setPositiveButton(R.string.lbl_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        for (int i = 0; i < tracks.size(); i++) {
                            Track track = tracks.get(i);
                            if (track.selectState == 2) {
                                deleteItem(i);
                            }
                        }
                        // The list is rebuilt from Table_Histories after the deletes, and the
                        // header count is set to "0" because every loaded track was marked.
                        loadTracks();
                        header.countText.setText("0");
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });
                builder.show();
            }
        });
        // The title uses the size of tracks when this line runs. With 12 tracks it reads "12"
        // followed directly by the common_tracks text.
        setHeaderTitle(tracks.size() + getResources().getString(R.string.common_tracks));
    }

    @Override
    protected void deleteItem(int position) {
        String[] args = new String[]{String.valueOf(tracks.get(position).objectId)};
        DatabaseManager.getInstance().delete("Table_Histories","objectId = ?",args);
    }

    @Override
    protected void downloadItem(int position) {
        Track track = tracks.get(position);
        String objectId = track.objectId;
        String[] args = new String[]{objectId};
        int count = DatabaseManager.getInstance().countRows("Table_Download", "objectId=?", args);
        if (count > 0) {
            AppUtils.showToast(getContext(), R.string.msg_download_exist);
        } else {
            AppUtils.showToast(getContext(), R.string.msg_download_start);
            Intent i = new Intent(getContext(), DownloadService.class);
            i.putExtra("EXTRA_TRACK", track);
            getContext().startService(i);
        }
    }

    @Override
    protected void addItemToPlaylist(int position) {
        Intent addToPlaylistIntent = new Intent(getContext(), AddToPlaylistActivity.class);
        addToPlaylistIntent.putExtra("PARAM_TRACK", tracks.get(position));
        startActivityForResult(addToPlaylistIntent, MainActivity.REQUEST_ADD_TO_PLAYLIST);
    }
}
