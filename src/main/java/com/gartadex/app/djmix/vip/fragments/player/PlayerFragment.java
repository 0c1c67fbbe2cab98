/*
 * Drives the now-playing screen from EventBus traffic. PlaybackEvent updates the spinner, the play
 * and pause icon, and the seek bar, while PlayerState selection events change the shown track and
 * the bottom-sheet playing list. Taps on the transport buttons and drags on the seek bar go out as
 * PlayerState commands and change none of these views directly. The sticky PlaybackCommand is the
 * shared record of the current track: onResume replays it, and favorite, download and
 * add-to-playlist all read their track from it. The repeat mode lives in PrefsManager and is shown
 * on both the loop button and the playing list. The event handlers use views bound in
 * onViewCreated, so they depend on running after it.
 */
package com.gartadex.app.djmix.vip.fragments.player;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.activities.home.MainActivity;
import com.gartadex.app.djmix.vip.activities.playlist.AddToPlaylistActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments.BaseFragment;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlaybackCommand;
import com.gartadex.app.djmix.vip.models.events.PlaybackEvent;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.gartadex.app.djmix.vip.service.DownloadService;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.gartadex.app.djmix.vip.views.BottomSheetPlayingList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFragment extends BaseFragment implements View.OnClickListener, BottomSheetPlayingList.PlayingListListener {
    private SeekBar durationSeekBar;
    private TextView durationTotalView;
    private TextView durationPlayedView;
    private ProgressBar loadingProgress;
    private ImageView playButton;
    private ImageView nextButton;
    private ImageView prevButton;
    private ImageView loopButton;
    private ImageView favoriteButton;
    private ImageView viewPlaylistButton;
    private ImageView addToPlaylistButton;
    private ImageView downloadButton;
    private TextView authorView;
    private BottomSheetPlayingList playingList;
    private BottomSheetBehavior bottomSheetBehavior;
    private Track currentTrack;
    /**
     * Becomes true after the first delayed scroll to the playing track, so later opens of the list
     * skip the one-second delay.
     */
    private boolean playingListLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    /**
     * Each action sets the spinner, play-button visibility and icon. PAUSE and PLAYING_INFO, and
     * BUFF when not buffering, copy the full progress through applyPlaybackEvent, while
     * PREPARE_SUCCESS sets only the maximum and the total time. The null check covers the onResume
     * replay, where the sticky command may be null.
     */
    @Subscribe
    public void onEvent(PlaybackEvent event) {
        if (event == null) {
            return;
        }
        switch (event.action) {
            // While a track prepares, the play button is replaced by the spinner, and both times
            // and both seek-bar marks go back to zero.
            case START_PREPARE: {
                setLoadingVisible(true);
                setPlayButtonVisible(false);
                resetProgress();
                setRepeatMode(PrefsManager.getShuffle());
                durationPlayedView.setText("00:00");
                durationTotalView.setText("00:00");
                break;
            }
            case START_PLAY: {
                setLoadingVisible(false);
                setPlayButtonVisible(true);
                playButton.setImageResource(R.mipmap.mix_ic_player_pause);
                break;
            }
            case PAUSE: {
                setLoadingVisible(false);
                setPlayButtonVisible(true);
                applyPlaybackEvent(event);
                playButton.setImageResource(R.mipmap.mix_ic_player_play);
                break;
            }
            case RESUME: {
                setLoadingVisible(false);
                setPlayButtonVisible(true);
                playButton.setImageResource(R.mipmap.mix_ic_player_pause);
                break;
            }
            case PREPARE_ERROR: {
                setLoadingVisible(false);
                setPlayButtonVisible(true);
                playButton.setImageResource(R.mipmap.mix_ic_player_play);
                AppUtils.showToast(getContext(), R.string.msg_get_track_information_error);
                break;
            }
            case PLAYING_INFO: {
                setLoadingVisible(false);
                setPlayButtonVisible(true);
                applyPlaybackEvent(event);
                playButton.setImageResource(R.mipmap.mix_ic_player_pause);
                break;
            }
            case BUFF: {
                // While buffering, only the buffered mark moves, and the position and time labels
                // keep their last values.
                if (!event.buffering) {
                    applyPlaybackEvent(event);
                }
                // bufferedSeconds uses the same scale as the maximum from durationSeconds. With a
                // maximum of 300 and 150 buffered, half the bar shows as loaded.
                durationSeekBar.setSecondaryProgress(event.bufferedSeconds);
                break;
            }
            case PREPARE_SUCCESS: {
                durationSeekBar.setMax(event.durationSeconds);
                durationTotalView.setText(event.durationText);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The maximum is set before the progress values because SeekBar clamps progress to its current
     * maximum. With an old maximum of 100, a position of 250 would stick at 100 even though the
     * new maximum is 300.
     */
    private void applyPlaybackEvent(PlaybackEvent event) {
        durationSeekBar.setMax(event.durationSeconds);
        durationSeekBar.setSecondaryProgress(event.bufferedSeconds);
        durationTotalView.setText(event.durationText);
        durationPlayedView.setText(event.positionText);
        durationSeekBar.setProgress(event.positionSeconds);
        // The repeat icon is refreshed from PrefsManager on every full update, so it follows
        // changes made anywhere else.
        setRepeatMode(PrefsManager.getShuffle());
    }

    @Subscribe
    public void onEvent(PlayerState event) {
        if (PlayerState.ControlAction.CHOOSE_NEXT.equals(event.action)
                || PlayerState.ControlAction.CHOOSE_PREV.equals(event.action)
                || PlayerState.ControlAction.CHOOSE_START_PLAY.equals(event.action)) {
            showTrack(event.currentTrack);
            playingList.setPlayingTrack(event.currentTrack, null);
        } else if (PlayerState.ControlAction.CHOOSE_ADD_TRACK.equals(event.action)) {
            playingList.addTrack(event.currentTrack);
        }
    }

    private void showTrack(Track track) {
        // The favorite button's selected state is looked up in the database for each shown track.
        // A null or empty author falls back to the common_unknown text.
        updateFavoriteState(track);
        String author = TextUtils.isEmpty(track.author) ? getResources().getString(R.string.common_unknown) : track.author;
        authorView.setText(author);
        currentTrack = track;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPrev: {
                EventBus.getDefault().post(new PlayerState(PlayerState.ControlAction.CHOOSE_PREV));
                break;
            }
            case R.id.btnPlay: {
                EventBus.getDefault().post(new PlayerState(PlayerState.ControlAction.CHOOSE_PAUSE_OR_RESUME));
                break;
            }
            case R.id.btnNext: {
                EventBus.getDefault().post(new PlayerState(PlayerState.ControlAction.CHOOSE_NEXT));
                break;
            }
            case R.id.btnFavorite: {
                // A selected button means the track already has a row in Table_Favorites, so a
                // second tap only shows the "already in favorite" toast.
                if (favoriteButton.isSelected()) {
                    AppUtils.showToast(getContext(), R.string.msg_track_already_in_favorite);
                    return;
                }
                AppUtils.handleTrack(getContext(), currentTrack, "love");
                addToFavorites();
                break;
            }
            case R.id.btnLoop: {
                // toggleShuffle stores the next mode and returns it, so the icons show the value
                // that was just saved.
                String repeatMode = PrefsManager.toggleShuffle();
                setRepeatMode(repeatMode);
                break;
            }
            case R.id.btnAddToPlaylist: {
                // The track comes from the sticky PlaybackCommand rather than currentTrack.
                // Without a sticky track the tap does nothing.
                PlaybackCommand playbackCommand = EventBus.getDefault().getStickyEvent(PlaybackCommand.class);
                if (playbackCommand != null && playbackCommand.track != null) {
                    Intent addToPlaylistIntent = new Intent(getContext(), AddToPlaylistActivity.class);
                    addToPlaylistIntent.putExtra("PARAM_TRACK", playbackCommand.track);
                    // The request code is matched in onActivityResult to show the success toast.
                    startActivityForResult(addToPlaylistIntent, MainActivity.REQUEST_ADD_TO_PLAYLIST);
                }
                break;
            }
            case R.id.btnDownload:
                downloadCurrentTrack();
                break;
            default:
                break;
        }
    }

    private void downloadCurrentTrack() {
        // As in the favorite flow, the track comes from the sticky command. An existing
        // Table_Download row for its objectId blocks a second download, and having no track at all
        // shows the download error toast.
        PlaybackCommand playbackCommand = EventBus.getDefault().getStickyEvent(PlaybackCommand.class);
        if (playbackCommand != null && playbackCommand.track != null) {
            String objectId = playbackCommand.track.objectId;
            String[] args = new String[]{objectId};
            int count = DatabaseManager.getInstance().countRows("Table_Download", "objectId=?", args);
            if (count > 0) {
                AppUtils.showToast(getContext(), R.string.msg_download_exist);
            } else {
                AppUtils.showToast(getContext(), R.string.msg_download_start);
                Intent i = new Intent(getContext(), DownloadService.class);
                i.putExtra("EXTRA_TRACK", playbackCommand.track);
                getContext().startService(i);
            }
        } else {
            AppUtils.showToast(getContext(), R.string.msg_download_error);
        }
    }

    private void setRepeatMode(String repeatMode) {
        // The playing list gets every value, but the loop button changes only for the three known
        // modes. Any other string leaves its previous icon.
        playingList.setLoopIcon(repeatMode);
        if (PrefsManager.SHUFFLE_VALUE_RANDOM.equals(repeatMode)) {
            loopButton.setImageResource(R.mipmap.mix_ic_player_shuffle);
        } else if (PrefsManager.SHUFFLE_VALUE_REPEAT_ALL.equals(repeatMode)) {
            loopButton.setImageResource(R.mipmap.mix_ic_player_repeat_all);
        } else if (PrefsManager.SHUFFLE_VALUE_REPEAT_ONE.equals(repeatMode)) {
            loopButton.setImageResource(R.mipmap.mix_ic_player_repeat_one);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The success toast needs both the add-to-playlist request code and RESULT_OK. A cancelled
        // picker shows nothing.
        if (requestCode == MainActivity.REQUEST_ADD_TO_PLAYLIST && resultCode == Activity.RESULT_OK) {
            AppUtils.showToast(getContext(), R.string.msg_add_track_to_playlist_success);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        durationSeekBar = (SeekBar) view.findViewById(R.id.skbDuration);
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user send a seek. Calls to setProgress from playback events
                // also reach this listener with fromUser false, so they are not sent back to the
                // player as seeks.
                if (fromUser) {
                    PlayerState seekCommand = new PlayerState(PlayerState.ControlAction.CHOOSE_SEEK_TO);
                    // progress is on the seek bar's scale, which the event handlers set in seconds
                    // from durationSeconds.
                    seekCommand.position = progress;
                    EventBus.getDefault().post(seekCommand);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addToPlaylistButton = (ImageView) view.findViewById(R.id.btnAddToPlaylist);
        favoriteButton = (ImageView) view.findViewById(R.id.btnFavorite);
        nextButton = (ImageView) view.findViewById(R.id.btnNext);
        playButton = (ImageView) view.findViewById(R.id.btnPlay);
        prevButton = (ImageView) view.findViewById(R.id.btnPrev);
        loopButton = (ImageView) view.findViewById(R.id.btnLoop);
        downloadButton = (ImageView) view.findViewById(R.id.btnDownload);
        viewPlaylistButton = (ImageView) view.findViewById(R.id.btnViewPlaylist);
        playingList = (BottomSheetPlayingList) view.findViewById(R.id.coordinatorLayout);
        playingList.setCallBack(this);
        // The BottomSheetBehavior belongs to the playing list's container view, not to the playing
        // list itself.
        bottomSheetBehavior = BottomSheetBehavior.from(playingList.container);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        viewPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playingList.setVisibility(View.VISIBLE);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Only the first open waits 1000 ms before scrolling to the playing track and then
                // sets the flag. Later opens rely on the expanded-state callback to scroll.
                if (!playingListLoaded) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playingList.scrollToPlayingTrack();
                            playingListLoaded = true;
                        }
                    }, 1000);
                }
            }
        });
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Collapsing hides the whole playing list. Expanding reloads its tracks and
                // scrolls to the playing one, and onCloseClicked reaches this branch through
                // STATE_COLLAPSED.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    playingList.setVisibility(View.GONE);
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    playingList.refreshTracks();
                    playingList.scrollToPlayingTrack();
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
        playButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        addToPlaylistButton.setOnClickListener(this);
        loopButton.setOnClickListener(this);
        loadingProgress = (ProgressBar) view.findViewById(R.id.prgLoading);
        durationPlayedView = (TextView) view.findViewById(R.id.tvDurationPlayed);
        durationTotalView = (TextView) view.findViewById(R.id.tvDurationTotal);
        authorView = (TextView) view.findViewById(R.id.tvAuthor);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (EventBus.getDefault() != null) {
            // The sticky PlaybackCommand keeps the latest track, command and queue. Replaying it
            // restores the screen without waiting for the next event, and a null command is
            // ignored by onEvent. A snapshot without a track restores nothing.
            PlaybackCommand playbackCommand = EventBus.getDefault().getStickyEvent(PlaybackCommand.class);
            if (playbackCommand != null && playbackCommand.track != null) {
                // currentTrack is set here before showTrack sets it again, so it is already in
                // place when the replayed command is handled.
                currentTrack = playbackCommand.track;
                showTrack(playbackCommand.track);
                onEvent(playbackCommand.command);
                playingList.setPlayingTrack(playbackCommand.track, playbackCommand.tracks);
            }
        }
    }

    private void resetProgress() {
        // Both resets are posted to the view's message queue, so they run in posting order after
        // the current event handler returns. The null check skips them if the seek bar is not
        // bound yet.
        if (durationSeekBar != null) {
            durationSeekBar.post(new Runnable() {
                @Override
                public void run() {
                    durationSeekBar.setProgress(0);
                }
            });
            durationSeekBar.post(new Runnable() {
                @Override
                public void run() {
                    durationSeekBar.setSecondaryProgress(0);
                }
            });
        }
    }

    private void setLoadingVisible(boolean visible) {
        if (visible) {
            loadingProgress.setVisibility(View.VISIBLE);
        } else {
            loadingProgress.setVisibility(View.GONE);
        }
    }

    private void setPlayButtonVisible(boolean visible) {
        if (visible) {
            playButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.GONE);
        }
    }

    private void updateFavoriteState(Track track) {
        // Any number of matching Table_Favorites rows above zero counts as a favorite.
        String objectId = track.objectId;
        String[] args = new String[]{objectId};
        int count = DatabaseManager.getInstance().countRows("Table_Favorites", "objectId = ?", args);
        boolean isFavorite = count > 0;
        favoriteButton.setSelected(isFavorite);
    }

    private void addToFavorites() {
        // The sticky track is written with insertOrReplace, and a row id above 0 counts as
        // success. A sync record is queued only when a user id is stored. Its JSON holds user_id
        // and song_id and points at the new Table_Favorites row id. SyncService starts only if the
        // record saved and the fragment still has an activity. A JSONException skips the sync
        // without any message.
        PlaybackCommand playbackCommand = EventBus.getDefault().getStickyEvent(PlaybackCommand.class);
        if (playbackCommand != null && playbackCommand.track != null) {
            ContentValues values = playbackCommand.track.toContentValues();
            long id = DatabaseManager.getInstance().insertOrReplace("Table_Favorites", values);
            if (id > 0) {
                favoriteButton.setSelected(true);
                AppUtils.showToast(getContext(), R.string.msg_add_track_to_favorite_success);
                if (!TextUtils.isEmpty(PrefsManager.getUserId())) {
                    try {
                        JSONObject jdata = new JSONObject();
                        jdata.put("user_id", PrefsManager.getUserId());
                        jdata.put("song_id", playbackCommand.track.objectId);
                        String json = jdata.toString();
                        SyncRecord syncRecord = new SyncRecord("sync_type_favorite",
                                "sync_action_create", "sync_status_pending",
                                json, "Table_Favorites", id);
                        long recordId = syncRecord.save();
                        if (recordId > 0 && getActivity() != null) {
                            Intent i = new Intent(getActivity(), SyncService.class);
                            getActivity().startService(i);
                        }
                    } catch (JSONException e) {
                    }
                }
            } else {
                AppUtils.showToast(getContext(), R.string.msg_add_track_to_favorite_failed);
            }
        }
    }

    public void finishPlayer(boolean isBtnBackClicked) {
        // The back button opens MainActivity with FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY before this
        // activity closes. Any other caller just closes it.
        if (isBtnBackClicked) {
            Intent i = new Intent(getActivity(), MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(i);
            finishWithTransition();
        } else {
            finishWithTransition();
        }
    }

    private void finishWithTransition() {
        // overridePendingTransition right after finish() makes the closing screen slide out to the
        // right while the one below stays still.
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
    }

    @Override
    public void onDeleteAll() {
        playingList.clearTracks();
        EventBus.getDefault().post(new PlayerState(PlayerState.ControlAction.CHOOSE_REMOVE_ALL_TRACK));
    }

    @Override
    public void onLoopClicked() {
        String repeatMode = PrefsManager.toggleShuffle();
        setRepeatMode(repeatMode);
    }

    @Override
    public void onCloseClicked() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
}
