/*
 * Downloads queued tracks one at a time as MP3 files into a folder named after the app on external
 * storage. Each start intent appends a track to the queue, records a pending row in Table_Download
 * and maybe a sync record, then starts the chain if none is running. downloadNext polls the next
 * track, fetches it with OkHttp on an AsyncTask and, when that task finishes, calls itself again
 * until the queue is empty and the service stops. Progress goes to one notification (id 2) and to
 * ACTION_PERCENT broadcasts keyed by objectId, while the row's status moves from pending to
 * downloading to download_success.
 */
package com.gartadex.app.djmix.vip.service;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.MediaScanHelper;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service {
    /**
     * Tracks waiting to download, first in first out: onStartCommand appends at the tail and
     * downloadNext takes from the head.
     */
    private LinkedList<Track> 	downloadQueue;
    /**
     * Set once a download starts; onStartCommand checks it both to avoid a second chain and to
     * decide whether an error may stop the service.
     */
    private boolean 			isDownloading;
    /**
     * Track being fetched; the AsyncTask callbacks read it to key the database update and the
     * broadcasts, so it must not change before that task's onDownloadFinished runs.
     */
    private Track 				currentTrack;
    private NotificationManager notificationManager;
    /**
     * Built once and reused for every notify, so text, progress and content info set by one call
     * stay until a later call overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Absolute folder path ending in a slash, so a file name can be appended to it directly.
     */
    private String 				downloadDirectory;
    private DatabaseManager 	database;
    private String 				appFolderName;
    private MediaScanHelper 	mediaScanner;

    /**
     * Called from onCreate, so every field exists before the first onStartCommand arrives.
     */
    private void initialize() {
        downloadQueue = new LinkedList<>();
        isDownloading = false;
        database = DatabaseManager.getInstance();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification is shown only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("download", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        notificationBuilder = new NotificationCompat.Builder(this, "download");
        notificationBuilder
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.msg_download_progress))
                .setSmallIcon(R.mipmap.ic_notification_small);
        appFolderName = getResources().getString(R.string.app_name);
        downloadDirectory = Environment.getExternalStorageDirectory() + "/" + appFolderName + "/";
        mediaScanner = new MediaScanHelper(getApplicationContext(), "audio/*");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    /**
     * Queues the track sent as EXTRA_TRACK, records it in the database and starts downloading if
     * nothing is running; each error case shows a toast.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent, so that case only reports an error and
        // stops, unless a download is running: that one and the queue go on.
        if(intent == null) {
            AppUtils.showToast(this, R.string.msg_download_error_code_1);
            if (!isDownloading) stopSelf();
        } else {
            Track track = intent.getParcelableExtra("EXTRA_TRACK");
            if (track == null) {
                AppUtils.showToast(this, R.string.msg_download_error_code_2);
                if (!isDownloading) stopSelf();
            } else {
                // Unmounted storage returns before queueing, so the track is dropped rather than
                // kept for later.
                if(!AppUtils.isExternalStorageMounted()) {
                    AppUtils.showToast(this, R.string.msg_download_error_code_3);
                    if (!isDownloading) stopSelf();
                    return START_STICKY;
                }

                downloadQueue.add(track);
                AppUtils.handleTrack(this, track, "downloadTime");
                // Stays -1 when a row with this objectId already exists, which also skips the sync
                // record below.
                long result = -1;
                if (DatabaseManager.getInstance().countRows("Table_Download", "objectId=?", new String[]{track.objectId}) < 1) {
                    ContentValues itemValues = new ContentValues();
                    itemValues.put("objectId",        track.objectId);
                    itemValues.put("thumb",           track.thumb);
                    itemValues.put("bigThumb",        track.artworkUrl);
                    itemValues.put("link_play",       track.linkPlay);
                    itemValues.put("author",          track.author);
                    itemValues.put("title",           track.title);
                    itemValues.put("status",          "pending");
                    itemValues.put("createdAt",       System.currentTimeMillis());
                    result = database.insertOrReplace("Table_Download", itemValues);
                }

                // A sync record is written only for a signed-in user (non-empty id) and a newly
                // inserted row; its last argument is the row id the insert returned.
                if (!TextUtils.isEmpty(PrefsManager.getUserId()) && result > -1) {
                    try {
                        JSONObject jsonParams = new JSONObject();
                        jsonParams.put("user_id", PrefsManager.getUserId());
                        jsonParams.put("song_id", track.objectId);
                        new SyncRecord(
                                "sync_type_download",
                                "sync_action_create",
                                "sync_status_pending",
                                jsonParams.toString(),
                                "Table_Download",
                                result).save();
                    } catch (JSONException e) {
                        // ignored: the download goes on without a sync record
                    }
                }

                // SyncService is started for every queued track, whether or not a sync record was
                // written.
                startService(new Intent(this, SyncService.class));

                // Only the first track starts the chain; later tracks wait in the queue until
                // downloadNext reaches them.
                if (!isDownloading)
                    downloadNext();
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * For example, the title "Night Mix" gives downloadDirectory + "Night Mix.mp3"; the title is
     * used unchanged, which is why isInsideDownloadDirectory checks the result before writing.
     */
    private String buildFilePath(String fileName) {
        return downloadDirectory + fileName + "." + "mp3";
    }

    /**
     * Compares canonical paths, which resolve ".." and links; the appended separator also makes a
     * sibling folder whose name merely starts with the app name fail the prefix test.
     */
    private boolean isInsideDownloadDirectory(File file) throws IOException {
        String basePath = new File(downloadDirectory).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Takes the next track and starts its download; each finish calls this again, so tracks are
     * processed strictly one after another.
     */
    private void downloadNext() {
        if(downloadQueue.size() <= 0) {
            stopSelf();
            return;
        }

        currentTrack = null;
        // Creates the app folder if it is missing; mkdir makes only this single level under
        // external storage.
        File appDirectory =new File(Environment.getExternalStorageDirectory() + "/" + appFolderName);
        if(!appDirectory.exists()) {
            appDirectory.mkdir();
        }

        currentTrack = downloadQueue.pollFirst();
        // A null entry or a missing link or one not starting with "http" ends with an error
        // notification, and the queue moves on (the service stops once it is empty).
        if(currentTrack == null || currentTrack.linkPlay == null || !currentTrack.linkPlay.startsWith("http")) {
            notificationBuilder.setContentText(getResources().getString(R.string.msg_download_error)).setProgress(0, 0, false);
            // Id 2 is shared with the progress and finish notifications, so each notify replaces
            // the previous one.
            notificationManager.notify(2, buildNotification());
            downloadNext();
            return;
        }

        // Set before the task runs, so an onStartCommand arriving during the download only queues
        // its track.
        isDownloading = true;

        ContentValues itemValues = new ContentValues();
        itemValues.put("status", "downloading");
        // Marks the track's row as downloading before the request is sent.
        database.update("Table_Download", itemValues, "objectId=?", new String[] { currentTrack.objectId });

        new AsyncTask<String, Integer, File>() {
            @Override
            protected File doInBackground(String... params) {
                String requestUrl = params[0];
                // A new client for each download, with 60-second connect, read and write timeouts;
                // a longer stall ends in an IOException and the failure path.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(60L, TimeUnit.SECONDS);
                builder.readTimeout(60L, TimeUnit.SECONDS);
                builder.writeTimeout(60L, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();

                Request request = new Request.Builder().url(requestUrl).build();
                File resultFile = null;
                BufferedSink sink = null;
                ResponseBody responseBody = null;
                int currentProgress = 0;
                try {
                    Response response = client.newCall(request).execute();
                    responseBody = response.body();
                    // An error answer (404, 500, ...) is a page, not the track.
                    if (!response.isSuccessful()) {
                        throw new IOException("Download failed with HTTP " + response.code());
                    }
                    long  totalSize = responseBody.contentLength();
                    BufferedSource source = responseBody.source();
                    // The file name comes from the track title, not from the URL.
                    resultFile =new File(buildFilePath(currentTrack.title));
                    if(!isInsideDownloadDirectory(resultFile)) {
                        throw new IOException("File name points outside the download directory");
                    }
                    // An existing file with the same title is reused, and Okio.sink opens it
                    // without appending, so a new download replaces its content.
                    if(!resultFile.exists()) {
                        resultFile.createNewFile();
                    }
                    sink = Okio.buffer(Okio.sink(resultFile));
                    long totalReadSize = 0;
                    long readSize   = 0;
                    // Each read moves up to 2048 bytes into the sink's buffer. With totalSize 5000
                    // the percent is 40 after 2048 bytes (204800/5000, truncated), 81 after 4096
                    // and 100 at 5000; publishProgress fires only when the whole percent changes.
                    while ((readSize = source.read(sink.buffer(), 2048)) != -1) {
                        totalReadSize += readSize;
                        int percent = (int) ((totalReadSize * 100) / totalSize);
                        if (currentProgress != percent)
                            publishProgress(percent);
                        currentProgress = percent;
                    }
                    sink.writeAll(source);
                    sink.flush();
                    sink.close();
                } catch (IOException ex) {
                    Crashlytics.logException(ex);
                    resultFile = null;
                } finally {
                    // A failure partway leaves neither the file nor the connection open.
                    if (responseBody != null) {
                        responseBody.close();
                    }
                    try {
                        if (sink != null) {
                            sink.close();
                        }
                    } catch (IOException ex) {
                        // the download has already ended; nothing more to report
                    }
                }

                return resultFile;
            }

            @Override
            protected void onPostExecute(File result) {
                onDownloadFinished(result);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                reportProgress(values);

            }

            // Moves the notification bar to the percent, and broadcasts ACTION_PERCENT only at 0
            // and at each multiple of 10 below 100, so 40 is sent but 81 is not; 100 is sent by
            // onDownloadFinished instead.
            protected void reportProgress(Integer... values) {
                int percent = values[0];
                notificationBuilder
                        .setContentInfo(percent + "%")
                        .setProgress(100, percent, false);
                notificationManager.notify(2, buildNotification());

                if(percent == 0 || (percent % 10 == 0 && percent < 100)) {
                    Intent broardcastIntent = new Intent("ACTION_PERCENT");
                    broardcastIntent.putExtra("objectId", currentTrack.objectId);
                    broardcastIntent.putExtra("EXTRA_PERCENT", percent);
                    sendBroadcast(broardcastIntent);
                }
            }

            // On failure, shows an error and moves on to the next track. On success, it stores the
            // local file path in link_play in place of the URL, reports 100%, announces the file
            // to the media scanner and continues with the queue.
            protected void onDownloadFinished(File result) {
                if(result == null) {
                    // setProgress(0, 0, false) removes the bar left over from the last progress
                    // update.
                    notificationBuilder.setContentText(getResources().getString(R.string.msg_download_error)).setProgress(0, 0, false);
                    notificationManager.notify(2, buildNotification());

                    downloadNext();
                } else {
                    ContentValues itemValues = new ContentValues();
                    itemValues.put("status", "download_success");
                    itemValues.put("link_play", result.getAbsolutePath());
                    database.update("Table_Download", itemValues, "objectId=?", new String[] { currentTrack.objectId });

                    Intent broardcastIntent = new Intent("ACTION_PERCENT");
                    broardcastIntent.putExtra("objectId", currentTrack.objectId);
                    broardcastIntent.putExtra("EXTRA_PERCENT", 100);
                    sendBroadcast(broardcastIntent);

                    notificationBuilder.setContentText(getResources().getString(R.string.msg_download_complete)).setProgress(0, 0, false);
                    notificationManager.notify(2, buildNotification());

                    scanDownloadedFile(result);

                    // The queue advances even when the row was deleted meanwhile.
                    downloadNext();
                }
            }
        }.execute(currentTrack.linkPlay);
    }

    /**
     * Makes the new file visible to media apps three ways: a scan-file broadcast for the file
     * itself, a MediaScanHelper scan of the whole download folder and, on API 19 exactly, a
     * MEDIA_MOUNTED broadcast sent through the am shell command.
     */
    private void scanDownloadedFile(File file) {
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file.getAbsolutePath()))));
        if (mediaScanner != null) {
            mediaScanner.scan(downloadDirectory);
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            try {
                Runtime.getRuntime().exec(
                        "am broadcast -a android.intent.action.MEDIA_MOUNTED -d file://"
                                + downloadDirectory);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds from the shared builder each time, so the notification shows its latest text and
     * progress; below API 11 it attaches a PendingIntent for an empty Intent as the content
     * intent.
     */
    private Notification buildNotification() {
        Notification notification = notificationBuilder.build();

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			Intent notificationIntent = new Intent();
			notification.contentIntent = PendingIntent.getActivity(getBaseContext(),
					0,
					notificationIntent,
					0);
		}
        return notification;
    }
}
