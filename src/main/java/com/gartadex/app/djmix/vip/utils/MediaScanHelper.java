/*
 * Gathers the absolute paths of the regular files directly inside a folder, or of a single file,
 * and hands them to the media scanner in one call. Each path is paired with the same mime type. A
 * missing path or an empty folder triggers no scan.
 */
package com.gartadex.app.djmix.vip.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hands the files of a folder to the media scanner, all with one mime type (e.g. "audio/*"),
 * so that downloaded tracks show up in other media apps.
 */
public class MediaScanHelper {
    private final Context context;
    private final String mimeType;

    public MediaScanHelper(Context context, String mimeType) {
        this.context = context;
        this.mimeType = mimeType;
    }

    /** path is a folder ("/.../<app_name>/"); a plain file path scans just that file. */
    public void scan(String path) {
        File target = new File(path);
        ArrayList<String> paths = new ArrayList<String>();
        if (target.isDirectory()) {
            // listFiles returns null when the folder cannot be read. That case scans nothing.
            File[] files = target.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Subfolders are skipped, so the scan does not recurse.
                    if (file.isFile()) {
                        paths.add(file.getAbsolutePath());
                    }
                }
            }
        } else if (target.isFile()) {
            paths.add(target.getAbsolutePath());
        }
        if (paths.isEmpty()) {
            return;
        }
        String[] mimeTypes = new String[paths.size()];
        // scanFile pairs paths and mime types by index, so both arrays have the same length.
        Arrays.fill(mimeTypes, mimeType);
        // The null callback means completion is not reported. Scanning happens in the background
        // after this returns.
        MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), mimeTypes, null);
    }
}
