/*
 * Mini player panel that shows the current or last played track and sends playback controls over
 * EventBus. On view creation it rebuilds the last track from PrefsManager; on resume it reads the
 * sticky PlaybackCommand to catch up with the player. Clicks post PlayerState actions: the cover
 * toggles pause or resume, next skips, play either toggles when a sticky command exists or starts
 * the saved track as a one-item queue, and any other click opens PlayerActivity. Incoming
 * PlayerState and PlaybackEvent objects update the title, cover and the play or loading button.
 */
package com.gartadex.app.djmix.vip.fragments.slidingmenu;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.bumptech.glide.Glide;
import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.activities.player.PlayerActivity;
import com.gartadex.app.djmix.vip.fragments.BaseFragment;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlaybackCommand;
import com.gartadex.app.djmix.vip.models.events.PlaybackEvent;
import com.gartadex.app.djmix.vip.models.events.PlayerState;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class RightMenuFragment extends BaseFragment implements
        View.OnClickListener {

    private RoundedImageView avatarImage;
    private ImageView playButton, nextButton;
    private TextView titleView, authorView;
    private ProgressBar loadingBar;
    /**
     * Assigned only from the saved last track in onViewCreated; bindTrack never changes it, so the
     * play button's fallback always starts that saved track.
     */
    private Track currentTrack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_right_menu_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        avatarImage = (RoundedImageView) view.findViewById(R.id.imgAuthor);
        avatarImage.setOnClickListener(this);
        playButton = (ImageView) view.findViewById(R.id.btnPlay);
        playButton.setOnClickListener(this);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        // Title selection is turned on only while playing, in onPlayerStatus.
        titleView.setSelected(false);
        authorView = (TextView) view.findViewById(R.id.tvAuthor);
        loadingBar = (ProgressBar) view.findViewById(R.id.prgLoading);
        nextButton = (ImageView) view.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
        // Clicks on the panel itself fall into the default branch of onClick and open the full
        // player.
        view.setOnClickListener(this);

        // A track is rebuilt only when a last title was saved; otherwise the views keep their
        // layout defaults and currentTrack stays null.
        if (!TextUtils.isEmpty(PrefsManager.getLastTrackTitle())) {
            currentTrack = new Track(PrefsManager.getLastTrackId(),
                    PrefsManager.getLastTrackTitle(),
                    PrefsManager.getLastTrackThumb(),
                    PrefsManager.getLastTrackAuthor(),
                    PrefsManager.getLastTrackLink());
            bindTrack(currentTrack);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The most recent sticky PlaybackCommand, if one was posted, restores both the track shown
        // and the button state after the fragment comes back.
        PlaybackCommand playbackCommand = EventBus.getDefault().getStickyEvent(PlaybackCommand.class);
        if (playbackCommand != null) {
            bindTrack(playbackCommand.track);
            onPlayerStatus(playbackCommand.command);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgAuthor:
                PlayerState action = new PlayerState(
                        PlayerState.ControlAction.CHOOSE_PAUSE_OR_RESUME);
                EventBus.getDefault().post(action);
                break;
            case R.id.btnNext:
                PlayerState nextAction = new PlayerState(
                        PlayerState.ControlAction.CHOOSE_NEXT);
                EventBus.getDefault().post(nextAction);
                break;
            case R.id.btnPlay:
                // A sticky command means the player already has a track, so play only toggles;
                // without one the saved track is sent as CHOOSE_START_PLAY with a queue holding
                // just that track, and with neither nothing is posted.
                PlaybackCommand playbackCommand = EventBus.getDefault().getStickyEvent(PlaybackCommand.class);
                if (playbackCommand != null) {
                    PlayerState pauseOrResumeAction = new PlayerState(
                            PlayerState.ControlAction.CHOOSE_PAUSE_OR_RESUME);
                    EventBus.getDefault().post(pauseOrResumeAction);
                } else if (currentTrack != null) {
                    PlayerState startPlayAction = new PlayerState(currentTrack,
                            PlayerState.ControlAction.CHOOSE_START_PLAY);
                    ArrayList<Track> queue = new ArrayList<>();
                    queue.add(currentTrack);
                    startPlayAction.queue = queue;
                    EventBus.getDefault().post(startPlayAction);
                }
                break;
            default:
                // The full player opens only when a sticky PlaybackCommand exists; without one the
                // click does nothing.
                if (EventBus.getDefault().getStickyEvent(PlaybackCommand.class) != null) {
                    Intent intent = new Intent(getActivity(), PlayerActivity.class);
                    intent.putExtra(PlayerActivity.EXTRA_PARAM, false);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
                }
        }
    }

    @Subscribe
    public void onEvent(Object event) {
        if (event instanceof PlayerState) {
            PlayerState action = (PlayerState) event;
            if (action.action != PlayerState.ControlAction.CHOOSE_ADD_TRACK) {
                bindTrack(action.currentTrack);
            }
        } else if (event instanceof PlaybackEvent) {
            onPlayerStatus((PlaybackEvent) event);
        }
    }

    /**
     * A null track leaves all views unchanged; an empty author shows the common_unknown string.
     */
    private void bindTrack(Track track) {
        if (track != null) {
            loadCover(track.thumb);
            titleView.setText(track.title);
            if (TextUtils.isEmpty(track.author)) {
                authorView.setText(R.string.common_unknown);
            } else {
                authorView.setText(track.author);
            }
        }
    }

    private void loadCover(String url) {

        // Loading through the application context ties the request to the application rather than
        // this fragment; the same color serves as placeholder and error image.
        Glide.with(AppApplication.appContext).load(url).centerCrop()
                .placeholder(R.color.ad_native_chart)
                .error(R.color.ad_native_chart)
                .crossFade().into(avatarImage);
    }

    /**
     * START_PREPARE swaps the play button for the spinner; PREPARE_ERROR restores the play icon
     * and shows an error toast; every other action hides the spinner and picks the pause or play
     * icon and title selection from event.playing.
     */
    public void onPlayerStatus(PlaybackEvent event) {
        switch (event.action) {
            case START_PREPARE:
                playButton.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                break;
            case PREPARE_ERROR:
                titleView.setSelected(false);
                loadingBar.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                playButton.setImageResource(R.mipmap.mix_ic_mini_player_play);
                AppUtils.showToast(getContext(), R.string.msg_get_track_information_error);
                break;
            default:
                loadingBar.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                if (event.playing) {
                    playButton.setImageResource(R.mipmap.mix_ic_mini_player_pause);
                    titleView.setSelected(true);
                } else {
                    playButton.setImageResource(R.mipmap.mix_ic_mini_player_play);
                    titleView.setSelected(false);
                }
                break;
        }
    }
}
