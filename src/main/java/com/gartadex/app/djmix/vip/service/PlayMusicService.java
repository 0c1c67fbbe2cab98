/*
 * Runs audio playback in a started Android service that other components drive through EventBus
 * posts and notification button broadcasts. A PlayerState command arrives in onEvent, and
 * handleCommand routes it. Next, previous and track completion do not call playTrack directly:
 * they post a CHOOSE_START_PLAY command that comes back through onEvent. playTrack resets the
 * MediaPlayer and starts async preparation, and the prepared listener starts playback and the 1 s
 * progress chain. Each state change is published as a PlaybackEvent plus a sticky PlaybackCommand,
 * and the foreground notification is rebuilt to match.
 */
package com.gartadex.app.djmix.vip.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.bteam.app.mixmusic.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.activities.player.PlayerActivity;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.models.events.PlaybackCommand;
import com.gartadex.app.djmix.vip.models.events.PlaybackEvent;
import com.gartadex.app.djmix.vip.models.events.PlaybackEvent.PlayerState;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.InterstitialAdManager;
import com.gartadex.app.djmix.vip.utils.PrefsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Foreground playback service. It keeps one MediaPlayer and the playlist, takes PlayerState
 * command events and notification broadcasts as input, and reports progress as PlaybackEvent and
 * the sticky PlaybackCommand snapshot. Progress and the sleep timer run on 1 s Handler chains.
 */
public class PlayMusicService extends Service {
    /**
     * Set by playTrack and cleared by stopPlayback.
     */
    private boolean started = false;
    /**
     * Set by the error listener so an error is reported and shown only once per track; playTrack
     * clears it.
     */
    private boolean prepareError = false;
    private Track currentTrack;
    private ArrayList<Track> playlist;
    /**
     * Position of currentTrack in playlist, recomputed with indexOf after each change; it is -1
     * when the track is not in the list, and next or previous then only move in shuffle mode.
     */
    private int currentIndex;

    private Random random;
    private MediaPlayer mediaPlayer;
    /**
     * True from onPrepared until the next stop or reset. MediaPlayer can only start or seek after
     * preparation, so seekTo and the resume branch of togglePlayPause check it.
     */
    private boolean prepared;
    /**
     * Set once the player is released in onDestroy, so updateNotification skips isPlaying on a
     * released player.
     */
    private boolean released;

    /**
     * Track length in ms from getDuration, zeroed by playTrack until the next onPrepared.
     */
    private int duration;
    /**
     * Buffered length in ms, which seekTo compares with the target position of an online track.
     */
    private int bufferedDuration;

    /**
     * durationText is "mm:ss", and durationSeconds is filled as a side effect of
     * formatTime(duration).
     */
    private String durationText;
    private int durationSeconds;

    private String positionText;
    /**
     * Buffered length in whole seconds, sent with BUFF, PLAYING_INFO and PAUSE events.
     */
    private int bufferedSeconds;

    private PhoneStateReceiver phoneStateReceiver;
    private BroadcastReceiver notificationReceiver;
    /**
     * Once 100 % is reported, later buffering updates are ignored until playTrack clears this.
     */
    private boolean bufferingComplete = false;
    private Handler progressHandler;
    private Runnable progressRunnable;
    private Handler sleepTimerHandler;
    private Runnable sleepTimerRunnable;
    /**
     * Playback position in ms, sampled by each progress tick.
     */
    private int currentPosition = 0;
    /**
     * Artwork bitmap loaded by Glide; it is null until the load finishes, and the notification
     * shows the default icon meanwhile.
     */
    private Bitmap artwork;

    /**
     * The notification buttons send these broadcast actions. The package-name prefix keeps them
     * apart from other apps' actions, and the same strings feed the IntentFilter in
     * registerReceivers.
     */
    public static final String ACTION_PLAY_PAUSE = AppApplication.packageName + ".ACTION_NOTIFICATION_PLAY_PAUSE";
    public static final String ACTION_NEXT = AppApplication.packageName + ".ACTION_NOTIFICATION_NEXT";
    public static final String ACTION_PREV = AppApplication.packageName + ".ACTION_NOTIFICATION_PREV";
    public static final String ACTION_CLOSE = AppApplication.packageName + ".ACTION_NOTIFICATION_CLOSE";
    // From API 26 a notification is shown only on a channel; this one carries the player.
    private static final String CHANNEL_ID = "playback";

    /**
     * The receiver is only created here; registerReceivers registers it in onCreate. It maps each
     * notification action to the same method that the matching bus command uses.
     */
    public PlayMusicService() {
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_PLAY_PAUSE.equals(action)) {
                    togglePlayPause();
                } else if (ACTION_PREV.equals(action)) {
                    playPrevious();
                } else if (ACTION_NEXT.equals(action)) {
                    playNext();
                } else if (ACTION_CLOSE.equals(action)) {
                    stopPlayback();
                }
            }
        };
    }

    /**
     * If AppApplication.appReady is set, the service stays alive but leaves the foreground;
     * otherwise the whole service shuts down. The stop, the PAUSE event and the removal of both
     * chains run only while playing, so a paused player is left as it is.
     */
    private void stopPlayback() {
        if(AppApplication.appReady){
            started = false;
            stopForeground(true);

            if (mediaPlayer.isPlaying()) {
                // Clearing prepared keeps togglePlayPause from calling start on a stopped player,
                // which would need a new prepare first.
                prepared = false;
                mediaPlayer.stop();
                dispatchPlaybackState(PlayerState.PAUSE);

                progressHandler.removeCallbacks(progressRunnable);
                sleepTimerHandler.removeCallbacks(sleepTimerRunnable);
            }
        }else {
            shutdownService();
        }
    }

    /**
     * EventBus subscriber, registered in onCreate. With the default thread mode it runs on the
     * posting thread.
     */
    @Subscribe
    public void onEvent(com.gartadex.app.djmix.vip.models.events.PlayerState playerState) {
        handleCommand(playerState);
    }

    /**
     * DESTROY is posted before stopSelf so subscribers hear of the shutdown first; onDestroy then
     * frees the player and receivers.
     */
    private void shutdownService() {
        PlaybackEvent event = new PlaybackEvent(PlayerState.DESTROY);
        EventBus.getDefault().post(event);

        stopForeground(true);
        stopSelf();
    }

    /**
     * Public entry for a command. Each case reads only the fields of the command that it needs.
     */
    public void handleCommand(com.gartadex.app.djmix.vip.models.events.PlayerState playerState) {
        switch (playerState.action) {
            case CHOOSE_START_PLAY:
                playTrack(playerState);
                break;
            case CHOOSE_DESTROY_ACTIVITY:
                shutdownService();
                break;
            case CHOOSE_PAUSE_OR_RESUME:
                togglePlayPause();
                break;
            case CHOOSE_NEXT:
                playNext();
                break;
            case CHOOSE_PREV:
                playPrevious();
                break;
            case CHOOSE_SEEK_TO:
                seekTo(playerState.position);
                break;
            case CHOOSE_REMOVE_ALL_TRACK:
                // Keeps only the track that is currently playing.
                if (playlist != null && playlist.size() > 0) {
                    ArrayList<Track> removedTracks = new ArrayList<Track>();
                    for (Track track : playlist) {
                        // Entries are compared by objectId, so every entry with the current
                        // track's id survives, duplicates included. indexOf below then locates
                        // currentTrack with Track.equals.
                        if (!track.objectId.equals(currentTrack.objectId))
                            removedTracks.add(track);
                    }
                    playlist.removeAll(removedTracks);
                    currentIndex = playlist.indexOf(currentTrack);
                }
                break;
            case CHOOSE_REMOVE_ONE_TRACK:
                if (playlist != null && playlist.size() > 0) {
                    // The command's size field is used as the position to remove. currentIndex
                    // follows the current track to its new position.
                    playlist.remove(playerState.size);
                    currentIndex = playlist.indexOf(currentTrack);
                }
                break;
            case CHOOSE_CHANGE_SCHEDULE:
                if (!PrefsManager.isScheduleEnabled()) {
                    sleepTimerHandler.removeCallbacks(sleepTimerRunnable);
                } else {
                    // post() runs the first tick at once, and each tick then schedules the next
                    // one 1 s later. A chain already running is stopped first, so only one counts.
                    sleepTimerHandler.removeCallbacks(sleepTimerRunnable);
                    sleepTimerHandler.post(sleepTimerRunnable);
                }
                break;
            case CHOOSE_ADD_TRACK:
                if (playerState.currentTrack != null)
                    playlist.add(playerState.currentTrack);
                break;
        }
    }

    // Counts elapsed seconds and pauses playback once the scheduled time is reached.
    private void onSleepTimerTick() {
        if (PrefsManager.isScheduleEnabled()) {
            int seconds;

            try {
                // The stored time is in minutes: "15" gives 900 ticks, about 15 minutes. A
                // non-numeric value falls back to 30 seconds.
                seconds = Integer.parseInt(PrefsManager.getScheduleTime()) * 60;
            } catch (NumberFormatException e) {
                seconds = 30;
            }

            int count = PrefsManager.getScheduleTimeCounting() + 1;
            if (count >= seconds) {
                PrefsManager.setScheduleTimeCounting(0);
                PrefsManager.setScheduleEnabled(false);

                // Pausing goes through togglePlayPause, so the PAUSE event and notification update
                // happen as for a user pause.
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                    togglePlayPause();
            } else {
                PrefsManager.setScheduleTimeCounting(count);
                sleepTimerHandler.postDelayed(sleepTimerRunnable, 1000);
            }
        }
    }

    /**
     * Posts the chosen track as a CHOOSE_START_PLAY command, and this service's own onEvent then
     * runs playTrack. At the end of the list without random shuffle, nextTrack returns null and
     * nothing is posted.
     */
    private void playNext() {
        Track track = nextTrack();
        if (track != null) {
            com.gartadex.app.djmix.vip.models.events.PlayerState state = new com.gartadex.app.djmix.vip.models.events.PlayerState(track, com.gartadex.app.djmix.vip.models.events.PlayerState.ControlAction.CHOOSE_START_PLAY);
            EventBus.getDefault().post(state);
        }
    }

    private void playPrevious() {
        Track track = previousTrack();
        if (track != null) {
            com.gartadex.app.djmix.vip.models.events.PlayerState state = new com.gartadex.app.djmix.vip.models.events.PlayerState(track, com.gartadex.app.djmix.vip.models.events.PlayerState.ControlAction.CHOOSE_START_PLAY);
            EventBus.getDefault().post(state);
        }
    }

    /**
     * Loads and starts the track in the command. In order: remember the track, record online
     * history, replace the playlist if a queue came with it, reset the timing fields, rebuild the
     * notification, reset the player and prepare it, then publish START_PREPARE and fetch the
     * artwork.
     */
    private void playTrack(com.gartadex.app.djmix.vip.models.events.PlayerState state) {
        currentTrack = state.currentTrack;
        PrefsManager.saveLastTrack(currentTrack);

        // Online tracks are counted and stored in the history table.
        if (currentTrack.linkPlay.startsWith("http")) {
            AppUtils.handleTrack(this, currentTrack, "playTime");

            // A history row is inserted only when none exists yet for this objectId, so replaying
            // a track keeps its first createdAt.
            long count = DatabaseManager.getInstance().countRows("Table_Histories", "objectId=?", new String[] {state.currentTrack.objectId});
            if (count < 1) {
                ContentValues values = state.currentTrack.toContentValues();
                values.put("createdAt", System.currentTimeMillis());
                DatabaseManager.getInstance().insertOrReplace("Table_Histories", values);
            }
        }

        // Without a queue the existing playlist is kept, and indexOf finds the track's place in
        // it.
        if (state.queue != null) {
            playlist.clear();
            playlist.addAll(state.queue);
        }

        currentIndex = playlist.indexOf(currentTrack);
        bufferingComplete = false;
        prepareError = false;

        // Stops the progress chain so no tick reads a player that is being reset and prepared;
        // onPrepared restarts it.
        progressHandler.removeCallbacks(progressRunnable);

        // Zeroed so events sent during preparation do not carry the previous track's length or
        // position.
        durationSeconds = 0;
        currentPosition = 0;
        duration = 0;

        if (!started) {
            updateNotification();
            started = true;
        } else {
            updateNotification();
        }

        try {
            // stop is only called on a prepared player; reset alone is enough from the other
            // states.
            if (prepared) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            } else mediaPlayer.reset();

            prepared = false;
            mediaPlayer.setDataSource(currentTrack.linkPlay);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once, and onPrepared or onError follows later on the
            // listeners set in setupMediaPlayer.
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        dispatchPlaybackState(PlayerState.START_PREPARE);

        // Called after the notification update above, so that update shows the default icon until
        // the new bitmap arrives.
        loadArtwork();

        InterstitialAdManager.getInstance(this, true).maybeShowImageVideoAd(true);
    }

    /**
     * Clears the old bitmap first. The Glide load is asynchronous, and when it finishes the bitmap
     * is stored and the notification is rebuilt with it. With an empty URL no load starts and the
     * default icon stays.
     */
    private void loadArtwork() {
        artwork = null;

        if (!TextUtils.isEmpty(currentTrack.artworkUrl)) {

            SimpleTarget<Bitmap> bitmapTarget = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    artwork = resource;
                    updateNotification();
                }
            };

            Glide.with(this.getApplicationContext())
                    .load(currentTrack.artworkUrl)
                    .asBitmap()
                    .into(bitmapTarget);
        }
    }

    /**
     * seconds is a position in seconds. Example: duration 180000 ms and durationSeconds 180 give
     * 1000 ms per second, so seconds = 30 seeks to 30000 ms.
     */
    public void seekTo(int seconds) {
        // Nothing happens before preparation or while durationSeconds is 0. The ms-per-second
        // factor uses integer division: duration 185500 and durationSeconds 185 give 1002, so
        // seconds = 30 seeks to 30060 ms.
        if (durationSeconds != 0) {
            if (prepared) {
                int position = ((duration / durationSeconds) * seconds);

                // Online tracks can only seek within the buffered part.
                if (seconds >= 0 && durationSeconds > 0) {
                    // Local tracks always seek. An online track seeks only if the target is
                    // already buffered, and otherwise the request is dropped.
                    if (bufferedDuration >= position || !currentTrack.linkPlay.startsWith("http")) {
                        mediaPlayer.seekTo(position);
                    }
                }
            }
        }
    }

    /**
     * Pauses while playing, and resumes only if prepared; during preparation or after stopPlayback
     * it does nothing. The progress chain is stopped on pause and restarted with post on resume,
     * which sends an update at once.
     */
    public void togglePlayPause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

            dispatchPlaybackState(PlayerState.PAUSE);
            progressHandler.removeCallbacks(progressRunnable);
            updateNotification();

            InterstitialAdManager.getInstance(this, false).maybeShowImageVideoAd(true);
        } else if (prepared) {
            mediaPlayer.start();

            dispatchPlaybackState(PlayerState.RESUME);
            progressHandler.post(progressRunnable);
            updateNotification();
        }
    }

    /**
     * In random shuffle mode a random entry is returned. Otherwise it advances one step and
     * returns null at the last entry or when currentIndex is -1. currentIndex moves here, and
     * playTrack recomputes it later with indexOf.
     */
    private Track nextTrack() {
        Track track = null;

        if (PrefsManager.SHUFFLE_VALUE_RANDOM.equals(PrefsManager.getShuffle())) {
            track = randomTrack();
        } else if (playlist != null && currentIndex >= 0 && currentIndex < playlist.size() - 1) {
            currentIndex = currentIndex + 1;
            track = playlist.get(currentIndex);
        }

        return track;
    }

    /**
     * Mirrors nextTrack, stepping back and returning null at the first entry.
     */
    private Track previousTrack() {
        Track track = null;

        if (PrefsManager.SHUFFLE_VALUE_RANDOM.equals(PrefsManager.getShuffle())) {
            track = randomTrack();
        } else if (playlist != null && currentIndex > 0 && playlist.size() > currentIndex) {
            currentIndex = currentIndex - 1;
            track = playlist.get(currentIndex);
        }

        return track;
    }

    /**
     * nextInt(size) gives 0 to size - 1, so it can pick the current track again. It returns null
     * for an empty or null playlist.
     */
    private Track randomTrack() {
        Track track = null;

        if (playlist != null && playlist.size() > 0) {
            currentIndex = random.nextInt(playlist.size());
            if (currentIndex != -1) {
                track = playlist.get(currentIndex);
            }
        }

        return track;
    }

    /**
     * BUFF, PLAYING_INFO and PAUSE carry the full timing fields, and PREPARE_SUCCESS carries only
     * the duration; every other state carries only the state. Every call also replaces the sticky
     * PlaybackCommand, since EventBus keeps the last sticky event of each type, so a subscriber
     * that registers later still gets the current track, state and playlist.
     */
    private void dispatchPlaybackState(PlayerState state) {
        PlaybackEvent event = new PlaybackEvent(state);

        switch (state) {
            case BUFF:
            case PLAYING_INFO:
            case PAUSE:
                // formatTime also runs the repeat-one check against the current position.
                positionText = formatTime(currentPosition);

                event.duration = duration;
                event.positionText = positionText;
                // Whole seconds from ms, for example 65400 gives 65.
                event.positionSeconds = (currentPosition / 1000);
                event.durationText = durationText;
                event.durationSeconds = durationSeconds;
                event.bufferedSeconds = bufferedSeconds;
                event.playing = mediaPlayer.isPlaying();
                break;
            case PREPARE_SUCCESS:
                event.durationText = durationText;
                event.durationSeconds = durationSeconds;
                break;
        }

        EventBus.getDefault().post(event);
        EventBus.getDefault().postSticky(new PlaybackCommand(currentTrack, event, playlist));
    }

    /**
     * Creates the player and its four listeners. They all run on the main thread and share state
     * with the command handlers through the fields above.
     */
    private void setupMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (prepared && !bufferingComplete) {
                    // Example: getDuration 180000 gives 1800 ms per percent, so 40 % buffered is
                    // 72000 ms.
                    bufferedDuration = (mediaPlayer.getDuration() / 100) * percent;
                    if (percent != 0 && duration != 0 && durationSeconds != 0) {
                        // Example: duration 180000 at 40 % gives 72000 ms; times durationSeconds
                        // 180 gives 12960000, and divided by 180000 that is 72 buffered seconds.
                        long bufferedMs = duration * percent / 100;
                        long bufferedMsTimesSeconds = bufferedMs * durationSeconds;
                        bufferedSeconds = (int) (bufferedMsTimesSeconds / duration);
                        dispatchPlaybackState(PlayerState.BUFF);

                        if (percent == 100)
                            bufferingComplete = true;
                    }
                }
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Once prepared, the player starts at once and the progress chain begins.
                prepared = true;
                bufferedDuration = 0;

                // duration must be set before formatTime(duration). formatTime fills
                // durationSeconds only when its argument equals this.duration, and PREPARE_SUCCESS
                // then reads both values.
                duration = mediaPlayer.getDuration();
                durationText = formatTime(duration);

                dispatchPlaybackState(PlayerState.PREPARE_SUCCESS);

                mediaPlayer.start();
                dispatchPlaybackState(PlayerState.START_PLAY);

                progressHandler.post(progressRunnable);
                updateNotification();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Moves on through playNext. At the end of the list without shuffle nothing is
                // posted, and playback simply ends.
                playNext();
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not call the
                // completion listener and skip to the next track.
                if (!prepareError) {
                    dispatchPlaybackState(PlayerState.PREPARE_ERROR);
                    prepareError = true;
                    updateNotification();
                }

                return true;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The order matters: the playlist, the channel and the bus registration are ready before
        // any command can arrive, and the handlers exist before the player listeners and receivers
        // can use them.
        playlist = new ArrayList<>();
        random = new Random();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));

        EventBus.getDefault().register(this);

        initHandlers();
        registerReceivers();
        setupMediaPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it. The intent itself is
     * not read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * The pending ticks are removed so no progress or timer tick runs after the player is
     * released. The sleep schedule is switched off so it does not carry over to the next service
     * instance.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        if (mediaPlayer != null) {
            mediaPlayer.release();
            released = true;
        }

        progressHandler.removeCallbacks(progressRunnable);
        sleepTimerHandler.removeCallbacks(sleepTimerRunnable);

        if (notificationReceiver != null)
            unregisterReceiver(notificationReceiver);

        if (phoneStateReceiver != null)
            unregisterReceiver(phoneStateReceiver);

        PrefsManager.setScheduleEnabled(false);

        super.onDestroy();
    }

    /**
     * A Handler created with no arguments uses the looper of the creating thread, which is the
     * main thread when called from onCreate. Each Runnable is a single instance, so one
     * removeCallbacks clears any pending post of it.
     */
    private void initHandlers() {
        progressHandler = new Handler();
        sleepTimerHandler = new Handler();

        progressRunnable = new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        };

        sleepTimerRunnable = new Runnable() {
            @Override
            public void run() {
                onSleepTimerTick();
            }
        };
    }

    /**
     * Reposts itself before publishing, so the chain keeps running once a second until
     * removeCallbacks stops it.
     */
    private void updateProgress() {
        currentPosition = mediaPlayer.getCurrentPosition();
        progressHandler.postDelayed(progressRunnable, 1000);

        dispatchPlaybackState(PlayerState.PLAYING_INFO);
    }

    /**
     * Formats ms as minutes and seconds with no hour field: 125000 gives "02:05" and 3725000 gives
     * "62:05". The conversion cuts off sub-second parts.
     */
    private String formatTime(int duration) {
        int second = duration / 1000;
        int minute = second / 60;
        second = second - 60 * minute;

        // Only the call made with the track length itself stores durationSeconds.
        if (duration == this.duration) {
            durationSeconds = minute * 60 + second;
        }


        String time;

        if (minute >= 10)
            time = minute + ":";
        else
            time = "0" + minute + ":";

        if (second >= 10)
            time += second;
        else
            time += "0" + second;

        // Restarts the track shortly before its end when repeating one track.
        if(this.duration - duration > 0 && this.duration - duration <= 2000 && PrefsManager.SHUFFLE_VALUE_REPEAT_ONE.equals(PrefsManager.getShuffle()))
        {
            mediaPlayer.seekTo(0);
        }
        return time;
    }

    /**
     * The notification receiver listens for the four button actions, and a PhoneStateReceiver
     * listens for the system PHONE_STATE broadcast. Both are unregistered in onDestroy.
     */
    private void registerReceivers() {
        IntentFilter notificationFilter = new IntentFilter();
        notificationFilter.addAction(ACTION_PLAY_PAUSE);
        notificationFilter.addAction(ACTION_NEXT);
        notificationFilter.addAction(ACTION_PREV);
        notificationFilter.addAction(ACTION_CLOSE);
        registerReceiver(notificationReceiver, notificationFilter);

        IntentFilter phoneStateFilter = new IntentFilter();
        phoneStateFilter.addAction("android.intent.action.PHONE_STATE");

        phoneStateReceiver = new PhoneStateReceiver();
        registerReceiver(phoneStateReceiver, phoneStateFilter);
    }

    /**
     * Builds the collapsed and expanded views from scratch on each call and fills both the same
     * way. Artwork, text and the play/pause icon follow the current fields. startForeground with
     * id 1 then promotes the service on the first call and replaces the shown notification on
     * later calls.
     */
    private void updateNotification() {
        RemoteViews notificationView = new RemoteViews(AppApplication.packageName, R.layout.notification);
        RemoteViews notificationExpandedView = new RemoteViews(AppApplication.packageName, R.layout.notification_expanded);

        notificationView.setImageViewResource(R.id.notificationIcon, R.mipmap.art_default);
        notificationExpandedView.setImageViewResource(R.id.notificationIcon, R.mipmap.art_default);

        if (currentTrack != null && !TextUtils.isEmpty(currentTrack.artworkUrl) && artwork != null) {
            notificationView.setImageViewBitmap(R.id.notificationIcon, artwork);
            notificationExpandedView.setImageViewBitmap(R.id.notificationIcon, artwork);
        }

        if (mediaPlayer != null && currentTrack != null) {
            String unknown = getResources().getString(R.string.common_unknown);

            notificationView.setTextViewText(R.id.notificationContentTitle, currentTrack.title);
            notificationView.setTextViewText(R.id.notificationContentText, String.format(getResources().getString(R.string.lbl_notification_play_download_format), AppUtils.formatCount(currentTrack.playCount), AppUtils.formatCount(currentTrack.downloadCount)));
            notificationView.setTextViewText(R.id.notificationSubText, TextUtils.isEmpty(currentTrack.author) ? unknown : currentTrack.author);

            notificationExpandedView.setTextViewText(R.id.notificationContentTitle, currentTrack.title);
            notificationExpandedView.setTextViewText(R.id.notificationContentText, String.format(getResources().getString(R.string.lbl_notification_play_download_format), AppUtils.formatCount(currentTrack.playCount), AppUtils.formatCount(currentTrack.downloadCount)));
            notificationExpandedView.setTextViewText(R.id.notificationSubText, TextUtils.isEmpty(currentTrack.author) ? unknown : currentTrack.author);
        }

        PendingIntent playPausePendingIntent = createActionPendingIntent(this, ACTION_PLAY_PAUSE);
        PendingIntent nextSongPendingIntent = createActionPendingIntent(this, ACTION_NEXT);
        PendingIntent previousSongPendingIntent = createActionPendingIntent(this, ACTION_PREV);
        PendingIntent closePendingIntent = createActionPendingIntent(this, ACTION_CLOSE);

        notificationView.setOnClickPendingIntent(R.id.notificationPause, playPausePendingIntent);
        notificationView.setOnClickPendingIntent(R.id.notificationSkipPrevious, previousSongPendingIntent);
        notificationView.setOnClickPendingIntent(R.id.notificationSkipNext, nextSongPendingIntent);
        notificationView.setOnClickPendingIntent(R.id.notificationStop, closePendingIntent);

        notificationExpandedView.setOnClickPendingIntent(R.id.notificationPause, playPausePendingIntent);
        notificationExpandedView.setOnClickPendingIntent(R.id.notificationSkipPrevious, previousSongPendingIntent);
        notificationExpandedView.setOnClickPendingIntent(R.id.notificationSkipNext, nextSongPendingIntent);
        notificationExpandedView.setOnClickPendingIntent(R.id.notificationStop, closePendingIntent);

        if (mediaPlayer != null && !released && mediaPlayer.isPlaying()) {
            notificationView.setImageViewResource(R.id.notificationPause, R.mipmap.ic_notification_pause);
            notificationExpandedView.setImageViewResource(R.id.notificationPause, R.mipmap.ic_notification_pause);
        } else {
            notificationView.setImageViewResource(R.id.notificationPause, R.mipmap.ic_notification_play);
            notificationExpandedView.setImageViewResource(R.id.notificationPause, R.mipmap.ic_notification_play);
        }

        // Tapping the notification opens PlayerActivity with its parent stack built by
        // TaskStackBuilder, so Back leads to the parent screen.
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(PlayerActivity.class);
        stackBuilder.addNextIntent(intent);

        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_notification_small)
                .setAutoCancel(true).setOngoing(true).setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setContentIntent(pendingIntent)
                .build();

        // The custom views are set on the Notification fields directly. bigContentView is only set
        // on APIs after ICE_CREAM_SANDWICH_MR1.
        notification.contentView = notificationView;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            notification.bigContentView = notificationExpandedView;
        }

        startForeground(1, notification);
    }

    /**
     * All four intents use request code 0, but they differ in action. PendingIntent matching
     * compares the action, so each button keeps its own intent instead of overwriting another.
     */
    private PendingIntent createActionPendingIntent(Context context, String action) {
        Intent intent = new Intent(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Pauses when the phone rings, using the same steps as the pause branch of togglePlayPause but
     * without the ad. It does not resume when the call ends.
     */
    private class PhoneStateReceiver extends com.gartadex.app.djmix.vip.telephony.PhoneStateReceiver {

        @Override
        protected void onRinging(Context context, String incomingNumber, Date start) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();

                dispatchPlaybackState(PlayerState.PAUSE);
                progressHandler.removeCallbacks(progressRunnable);
                updateNotification();
            }
        }
    }
}
