package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.adapters.PlaylistAdapter;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.utils.PrefsManager;

import java.util.ArrayList;

/**
 * Inflates the playing-list sheet, shows the current track's title and the queue in a
 * RecyclerView, and reports loop, delete-all and close taps to a single PlayingListListener. The
 * owner pushes state in through setPlayingTrack, addTrack, clearTracks, setLoopIcon and
 * refreshTracks, which all act on the PlaylistAdapter created during construction. Every
 * constructor calls initViews, so the adapter and child views exist before any public method runs.
 */
public class BottomSheetPlayingList extends CoordinatorLayout implements View.OnClickListener{

    /**
     * Optional; each tap is checked against null, so taps that arrive before setCallBack are
     * dropped.
     */
    private PlayingListListener callBack;

    public void setCallBack(PlayingListListener callBack) {
        this.callBack = callBack;
    }

    public interface PlayingListListener{
        void onDeleteAll();
        void onLoopClicked();
        void onCloseClicked();
    }

    private PlaylistAdapter adapter;
    private RecyclerView recyclerView;
    private TextView titleText, closeButton;
    private ImageView deleteAllButton, loopButton;
    public View container;

    public BottomSheetPlayingList(Context context) {
        super(context);
        initViews();
    }

    public BottomSheetPlayingList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BottomSheetPlayingList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @Override
    public void onClick(View view) {
        // Routes by view id; ids other than the three buttons match no case and are ignored.
        switch (view.getId()){
            case R.id.imgLoop:
                if (callBack != null)
                    callBack.onLoopClicked();
                break;
            case R.id.imgDeleteAll:
                if (callBack != null)
                    callBack.onDeleteAll();
                break;
            case R.id.tvCloseSheet:
                if (callBack != null)
                    callBack.onCloseClicked();
                break;
        }
    }

    private void initViews(){
        // Inflates into this view itself with attachToRoot true, so the findViewById calls below
        // search the sheet's own children. An id missing from the layout would make the
        // setOnClickListener calls throw NullPointerException.
        LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_playing_list, this, true);
        container = findViewById(R.id.container);
        closeButton = (TextView) findViewById(R.id.tvCloseSheet);
        titleText = (TextView) findViewById(R.id.tvPlayingTitle);
        deleteAllButton = (ImageView) findViewById(R.id.imgDeleteAll);
        loopButton = (ImageView) findViewById(R.id.imgLoop);

        deleteAllButton.setOnClickListener(this);
        loopButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new ScrollingLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false, 1000));

        // initViews runs only from constructors, so adapter is always null here and each sheet
        // starts with its own empty list.
        if (adapter == null)
            adapter = new PlaylistAdapter(new ArrayList<Track>());
        recyclerView.setAdapter(adapter);
    }

    /**
     * A null or empty list keeps the current queue, so the title can be changed alone.
     * notifyDataSetChanged runs in every case, so the new selection is redrawn.
     */
    public void setPlayingTrack(Track track, ArrayList<Track> tracks){
        if (track != null){
            adapter.selectedTrack = track;
            titleText.setText(track.title);
        }
        if (tracks != null && tracks.size() > 0){
            adapter.setTracks(tracks);
        }
        adapter.notifyDataSetChanged();
    }

    public void addTrack(Track track){
        // Null tracks are ignored rather than passed to the adapter.
        if (track != null)
            adapter.addTrack(track);
    }

    public void clearTracks(){
        adapter.removeAllExceptSelected();
    }

    /**
     * Finds the first row whose objectId equals the selected track's and smooth-scrolls there; for
     * example, a match at row 3 of 10 scrolls to 3. Nothing happens when there is no selection, no
     * match, or an API level up to HONEYCOMB.
     */
    public void scrollToPlayingTrack(){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            if (adapter.selectedTrack == null) return;
            for (int i = 0; i < adapter.getItemCount(); i ++){
                if (adapter.selectedTrack.objectId.equals(adapter.getTrack(i).objectId)){
                    recyclerView.smoothScrollToPosition(i);
                    return;
                }
            }
        }
    }
    
    public void refreshTracks(){
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * An unrecognised or null value leaves the current icon unchanged; equals is called on the
     * constants, so a null value does not throw.
     */
    public void setLoopIcon(final String value){
    	if (PrefsManager.SHUFFLE_VALUE_RANDOM.equals(value))
    		loopButton.setImageResource(R.mipmap.mix_ic_player_shuffle);
    	else if (PrefsManager.SHUFFLE_VALUE_REPEAT_ALL.equals(value))
    		loopButton.setImageResource(R.mipmap.mix_ic_player_repeat_all);
    	else if (PrefsManager.SHUFFLE_VALUE_REPEAT_ONE.equals(value))
    		loopButton.setImageResource(R.mipmap.mix_ic_player_repeat_one);
    }
}
