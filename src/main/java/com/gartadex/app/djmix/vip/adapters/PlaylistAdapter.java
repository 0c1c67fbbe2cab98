/*
 * Lists queued tracks by title and turns row taps into player commands posted on the default
 * EventBus. The list passed to the constructor is kept and mutated in place, not copied, so
 * removals here are seen by any other holder of that list. selectedTrack, set from outside, is
 * matched by objectId to highlight its row and hide its delete button. removeTrack and
 * removeAllExceptSelected refresh the view themselves, while setTracks and addTrack leave
 * notifyDataSetChanged to the caller.
 */
package com.gartadex.app.djmix.vip.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlayerState;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Taken from the first parent in onCreateViewHolder and reused for inflation and colour
     * lookups during binding.
     */
    private Context context;

    private ArrayList<Track> tracks;
    /**
     * Must be set before removeAllExceptSelected is called, since that method reads its objectId.
     */
    public Track selectedTrack;

    public PlaylistAdapter(ArrayList<Track> tracks){
        this.tracks = tracks;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(context == null){
            context = parent.getContext();
        }

        View view = LayoutInflater.from(context).inflate(R.layout.row_playing_sheet, parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderView, final int position) {
        if(holderView instanceof PlaylistViewHolder){
            PlaylistViewHolder holder = (PlaylistViewHolder)holderView;
            Track track = tracks.get(position);
            holder.titleText.setText(track.title);

            // Matching is by objectId equality, so a different Track object with the same id is
            // still highlighted.
            if(selectedTrack != null && selectedTrack.objectId.equals(tracks.get(position).objectId)){
                holder.titleText.setTextColor(ContextCompat.getColor(context, R.color.tv_cate_selected));
                holder.deleteButton.setVisibility(View.INVISIBLE);
            }
            else{
                holder.titleText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                holder.deleteButton.setVisibility(View.VISIBLE);
            }

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The removed index travels in the size field of the PlayerState; the local
                    // list is changed only after the post, using the position captured when this
                    // row was bound.
                    PlayerState pstate = new PlayerState(PlayerState.ControlAction.CHOOSE_REMOVE_ONE_TRACK);
                    pstate.size = position;
                    EventBus.getDefault().post(pstate);
                    removeTrack(position);
                }
            });

            // The first row hides its divider so no line shows above the list.
            if(position == 0){
                holder.divider.setVisibility(View.INVISIBLE);
            }
            else{
                holder.divider.setVisibility(View.VISIBLE);
            }

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restarts play from this row with the whole list as queue, then rebinds every
                    // row so a changed selection shows.
                    PlayerState state = new PlayerState(tracks.get(position), PlayerState.ControlAction.CHOOSE_START_PLAY);
                    state.queue = tracks;

                    EventBus.getDefault().post(state);
                    PlaylistAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    public void removeTrack(int pos)
    {
        // Indexes at or past the end are ignored.
        if(pos < tracks.size()) {
            tracks.remove(pos);
            PlaylistAdapter.this.notifyDataSetChanged();
        }
    }

    public void removeAllExceptSelected(){
        // Collects first and removes afterwards, because removing inside a for-each loop over the
        // same list would throw ConcurrentModificationException.
        ArrayList<Track> deletedTracks = new ArrayList<Track>();
        for(Track t : tracks){
            if(!t.objectId.equals(selectedTrack.objectId)){
                deletedTracks.add(t);
            }
        }

        tracks.removeAll(deletedTracks);
        PlaylistAdapter.this.notifyDataSetChanged();
    }

    /**
     * Copies into the existing list instance rather than swapping the reference, so the list
     * shared with others stays the same object.
     */
    public void setTracks(ArrayList<Track> tracks){
        this.tracks.clear();
        this.tracks.addAll(tracks);
    }

    public void addTrack(Track track){
        this.tracks.add(track);
    }

    public Track getTrack(int index) {
        return tracks.get(index);
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder{
        public View root;
        public TextView titleText;
        public ImageView deleteButton;
        public View divider;

        public PlaylistViewHolder(View view){
            super(view);
            root = view;

            titleText = (TextView)root.findViewById(R.id.tvTitle);
            deleteButton = (ImageView)root.findViewById(R.id.btnDeleteOne);
            divider = root.findViewById(R.id.divider);
        }
    }
}
