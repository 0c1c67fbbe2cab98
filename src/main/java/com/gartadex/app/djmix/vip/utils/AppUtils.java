/*
 * Holds stateless static helpers that screens and services call directly, each working only from
 * its arguments, the device state or a fixed table. They show short messages, check the active
 * network and external storage, stamp the current time, shorten large counts, and turn category
 * ids into labels. handleTrack forwards a counter raise to ServiceUrls. With no shared state, the
 * helpers can be called in any order and from any caller that holds a Context.
 */
package com.gartadex.app.djmix.vip.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.models.Track;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small static helpers shared by screens and services: messages, network and storage state,
 * dates, counter text, category names and the server counters of a track.
 */
public class AppUtils {

    /**
     * A private constructor keeps the class from being instantiated, so it only holds the static
     * helpers.
     */
    private AppUtils() {
    }

    public static void showToast(Context context, int stringRes) {
        // Toast.makeText needs a thread with a Looper, which in practice means the main thread.
        Toast.makeText(context, stringRes, Toast.LENGTH_SHORT).show();
    }

    /** duration is a Snackbar length, e.g. Snackbar.LENGTH_SHORT. */
    public static void showViewToast(View view, int stringRes, int duration) {
        // Snackbar.make searches upward from view for a parent to attach to, so view must already
        // be in a laid-out hierarchy.
        Snackbar.make(view, stringRes, duration).show();
    }

    public static boolean isOnline(Context context) {
        // Reading the active network needs the ACCESS_NETWORK_STATE permission.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no network at all. The isConnected check
        // also rejects a network that is still connecting.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isExternalStorageMounted() {
        // Only a read-write mount counts, so a storage state of MEDIA_MOUNTED_READ_ONLY gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getCurrentDateTime() {
        // Locale.US keeps the digits ASCII on every device. A new formatter is made on each call
        // because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** 999 -> "999", 1234 -> "1.2K", 1234567 -> "1.2M" (rounded down, so 999999 stays "999.9K"). */
    public static String formatCount(long count) {
        // Negative counts also land here, so -5000 is returned as "-5000".
        if (count < 1000) {
            return String.valueOf(count);
        }
        // The US symbols force "." as the separator. The pattern "0.#" drops a zero decimal, so
        // 2000 gives "2K" and 1250 gives 1.25, which rounds down to "1.2K".
        DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.DOWN);
        if (count < 1000000) {
            return format.format(count / 1000.0) + "K";
        }
        // There is no unit above M, so 2500000000 becomes 2500 and prints as "2500M".
        return format.format(count / 1000000.0) + "M";
    }

    /** The category ids are those of CategoryPickerDialog; -1 or an unknown id reads as "newest". */
    public static String getCategoryName(Context context, int category) {
        int nameRes;
        switch (category) {
            case 1:
                nameRes = R.string.lbl_cate_nonstop;
                break;
            case 2:
                nameRes = R.string.lbl_cate_nonstop_viet_mix;
                break;
            case 3:
                nameRes = R.string.lbl_cate_house;
                break;
            case 4:
                nameRes = R.string.lbl_cate_china_mix;
                break;
            case 5:
                nameRes = R.string.lbl_cate_dace_trance;
                break;
            case 6:
                nameRes = R.string.lbl_cate_producer;
                break;
            case 7:
                nameRes = R.string.lbl_cate_dubstep;
                break;
            default:
                nameRes = R.string.lbl_drop_down_newest;
                break;
        }
        // The label is read in the context's current locale.
        return context.getString(nameRes);
    }

    /**
     * Raises one counter of the track on the server. attribute is "playTime", "downloadTime" or
     * "love". The request runs in the background (ServiceUrls.updateListenDownload uses an
     * AsyncTask) and its answer is only logged.
     */
    public static void handleTrack(Context context, Track track, String attribute) {
        // Only the track's objectId is sent, so track must not be null.
        ServiceUrls.updateListenDownload(context, attribute, track.objectId);
    }
}
