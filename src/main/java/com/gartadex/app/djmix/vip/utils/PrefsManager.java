/*
 * Reads and writes every setting through the default SharedPreferences, which is looked up again
 * on each call rather than cached in a field. Writes use apply(): the in-memory value changes at
 * once, so a read right after sees it, and the disk write happens in the background. Each getter
 * supplies its own default, mostly "" or false, so a fresh install behaves as "not set". Other
 * classes share this state, for example InterstitialAdManager consults the remove-ads flag before
 * every ad.
 */
package com.gartadex.app.djmix.vip.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.models.Track;

/**
 * The app's settings and small saved state, kept in the default SharedPreferences of
 * AppApplication.appContext (so it works only after AppApplication.onCreate has set it).
 */
public class PrefsManager {

    /** Repeat modes of the player ("shuffle" in the method names); toggleShuffle cycles them in this order. */
    public static final String SHUFFLE_VALUE_REPEAT_ALL = "repeat_all";
    /**
     * These strings are what gets stored under KEY_SHUFFLE, so changing them breaks previously
     * saved modes.
     */
    public static final String SHUFFLE_VALUE_REPEAT_ONE = "repeat_one";
    public static final String SHUFFLE_VALUE_RANDOM = "random";

    /**
     * The key names are stored on the device, so renaming one loses the value saved under the old
     * name.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_AVATAR = "user_avatar";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_REMOVE_ADS = "remove_ads";
    private static final String KEY_APPLICATION_ENABLED = "application_enabled";
    private static final String KEY_DOWNLOAD_SYNCED = "download_synced";
    private static final String KEY_FAVORITE_SYNCED = "favorite_synced";
    private static final String KEY_PLAYLIST_SYNCED = "playlist_synced";
    private static final String KEY_PLAYLIST_DETAIL_SYNCED = "playlist_detail_synced";
    private static final String KEY_SHUFFLE = "shuffle";
    private static final String KEY_LAST_TRACK_ID = "last_track_id";
    private static final String KEY_LAST_TRACK_TITLE = "last_track_title";
    private static final String KEY_LAST_TRACK_THUMB = "last_track_thumb";
    private static final String KEY_LAST_TRACK_AUTHOR = "last_track_author";
    private static final String KEY_LAST_TRACK_LINK = "last_track_link";
    private static final String KEY_SCHEDULE_ENABLED = "schedule_enabled";
    private static final String KEY_SCHEDULE_TIME = "schedule_time";
    private static final String KEY_SCHEDULE_TIME_COUNTING = "schedule_time_counting";
    private static final String KEY_NEWEST_URL = "newest_url";
    private static final String KEY_NEWEST_VERSION = "newest_version";

    /** Separates the playlist sync ids stored by setPlaylistDetailSynced. */
    private static final String PLAYLIST_DETAIL_SEPARATOR = ",";

    /**
     * A private constructor keeps the class from being instantiated, so it only holds static
     * accessors.
     */
    private PrefsManager() {
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppApplication.appContext);
    }

    // user

    public static String getUserId() {
        // Returns "" when no id has been saved.
        return prefs().getString(KEY_USER_ID, "");
    }

    public static void setUserId(String userId) {
        // apply() writes in the background, and a getUserId right after already returns the new
        // value.
        prefs().edit().putString(KEY_USER_ID, userId).apply();
    }

    public static String getUserName() {
        return prefs().getString(KEY_USER_NAME, "");
    }

    public static void setUserName(String userName) {
        prefs().edit().putString(KEY_USER_NAME, userName).apply();
    }

    public static String getUserAvatar() {
        return prefs().getString(KEY_USER_AVATAR, "");
    }

    public static void setUserAvatar(String userAvatar) {
        prefs().edit().putString(KEY_USER_AVATAR, userAvatar).apply();
    }

    // language

    public static String getLanguage() {
        return prefs().getString(KEY_LANGUAGE, "");
    }

    public static void setLanguage(String language) {
        prefs().edit().putString(KEY_LANGUAGE, language).apply();
    }

    // ads and features

    /** True once the remove-ads purchase has been recorded with setRemoveAds(true). */
    public static boolean checkRemoveAds() {
        // The default is false, so ads appear until a purchase is recorded.
        return prefs().getBoolean(KEY_REMOVE_ADS, false);
    }

    /** Written by the remove-ads screen from what the store reports about the purchase. */
    public static void setRemoveAds(boolean removeAds) {
        prefs().edit().putBoolean(KEY_REMOVE_ADS, removeAds).apply();
    }

    /** Shows the download chart. Nothing writes this flag, so the default (on) applies. */
    public static boolean isApplicationEnabled() {
        return prefs().getBoolean(KEY_APPLICATION_ENABLED, true);
    }

    // one-time merges of the server's lists

    public static boolean isDownloadSynced() {
        // All four sync flags start false, so each merge runs until its setter records true.
        return prefs().getBoolean(KEY_DOWNLOAD_SYNCED, false);
    }

    public static void setDownloadSynced(boolean synced) {
        prefs().edit().putBoolean(KEY_DOWNLOAD_SYNCED, synced).apply();
    }

    public static boolean isFavoriteSynced() {
        return prefs().getBoolean(KEY_FAVORITE_SYNCED, false);
    }

    public static void setFavoriteSynced(boolean synced) {
        prefs().edit().putBoolean(KEY_FAVORITE_SYNCED, synced).apply();
    }

    public static boolean isPlaylistSynced() {
        return prefs().getBoolean(KEY_PLAYLIST_SYNCED, false);
    }

    public static void setPlaylistSynced(boolean synced) {
        prefs().edit().putBoolean(KEY_PLAYLIST_SYNCED, synced).apply();
    }

    /** The sync ids of the playlists whose server tracks were merged, joined with ",". */
    public static String getPlaylistDetailSynced() {
        return prefs().getString(KEY_PLAYLIST_DETAIL_SYNCED, "");
    }

    /** Adds syncId to the merged playlists. */
    public static void setPlaylistDetailSynced(String syncId) {
        // The list grows by appending, for example "" then "a" gives "a", and then "b" gives
        // "a,b".
        String synced = getPlaylistDetailSynced();
        // The separator goes only between entries, so the stored text never starts with a comma.
        if (synced.length() > 0) {
            synced = synced + PLAYLIST_DETAIL_SEPARATOR;
        }
        // Duplicates are not checked, so saving the same syncId twice stores it twice.
        prefs().edit().putString(KEY_PLAYLIST_DETAIL_SYNCED, synced + syncId).apply();
    }

    // repeat mode

    public static String getShuffle() {
        // With nothing saved, the player starts in repeat-all mode.
        return prefs().getString(KEY_SHUFFLE, SHUFFLE_VALUE_REPEAT_ALL);
    }

    /** Moves to the next mode (repeat all, repeat one, random, then repeat all again) and returns it. */
    public static String toggleShuffle() {
        String current = getShuffle();
        String next;
        if (SHUFFLE_VALUE_REPEAT_ALL.equals(current)) {
            next = SHUFFLE_VALUE_REPEAT_ONE;
        } else if (SHUFFLE_VALUE_REPEAT_ONE.equals(current)) {
            next = SHUFFLE_VALUE_RANDOM;
        } else {
            next = SHUFFLE_VALUE_REPEAT_ALL;
        }
        prefs().edit().putString(KEY_SHUFFLE, next).apply();
        return next;
    }

    // last played track

    public static void saveLastTrack(Track track) {
        // A single editor applies all five fields together. A null track field removes its key,
        // and the matching getter then returns "".
        prefs().edit()
                .putString(KEY_LAST_TRACK_ID, track.objectId)
                .putString(KEY_LAST_TRACK_TITLE, track.title)
                .putString(KEY_LAST_TRACK_THUMB, track.thumb)
                .putString(KEY_LAST_TRACK_AUTHOR, track.author)
                .putString(KEY_LAST_TRACK_LINK, track.linkPlay)
                .apply();
    }

    public static String getLastTrackId() {
        return prefs().getString(KEY_LAST_TRACK_ID, "");
    }

    public static String getLastTrackTitle() {
        return prefs().getString(KEY_LAST_TRACK_TITLE, "");
    }

    public static String getLastTrackThumb() {
        return prefs().getString(KEY_LAST_TRACK_THUMB, "");
    }

    public static String getLastTrackAuthor() {
        return prefs().getString(KEY_LAST_TRACK_AUTHOR, "");
    }

    public static String getLastTrackLink() {
        return prefs().getString(KEY_LAST_TRACK_LINK, "");
    }

    // sleep timer

    public static boolean isScheduleEnabled() {
        return prefs().getBoolean(KEY_SCHEDULE_ENABLED, false);
    }

    public static void setScheduleEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_SCHEDULE_ENABLED, enabled).apply();
    }

    /** Minutes until playback pauses, as text. */
    public static String getScheduleTime() {
        // The value is stored as text with a default of "30", so callers must parse it.
        return prefs().getString(KEY_SCHEDULE_TIME, "30");
    }

    public static void setScheduleTime(String minutes) {
        prefs().edit().putString(KEY_SCHEDULE_TIME, minutes).apply();
    }

    /** Seconds counted so far by the sleep timer. */
    public static int getScheduleTimeCounting() {
        // Zero means no seconds have been counted yet.
        return prefs().getInt(KEY_SCHEDULE_TIME_COUNTING, 0);
    }

    public static void setScheduleTimeCounting(int seconds) {
        prefs().edit().putInt(KEY_SCHEDULE_TIME_COUNTING, seconds).apply();
    }

    // newest app version reported by the update check

    public static void setNewestUrl(String url) {
        prefs().edit().putString(KEY_NEWEST_URL, url).apply();
    }

    public static void setNewestVersion(int version) {
        // Stored as an int so that versions compare numerically.
        prefs().edit().putInt(KEY_NEWEST_VERSION, version).apply();
    }
}
