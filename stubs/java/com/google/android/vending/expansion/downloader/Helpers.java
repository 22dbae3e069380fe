/*
 * Stand-in for Google Play's expansion file downloader library, which no registry serves: where
 * Play puts expansion files, and the texts of the download screen.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.dalravia.elevationearth.R;

import java.io.File;

public class Helpers
{
    /** main.<version>.<package>.obb, or patch.<version>.<package>.obb */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode)
    {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** Play delivers expansion files into <external storage>/Android/obb/<package>/. */
    public static String generateSaveFileName(Context c, String fileName)
    {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName()
            + File.separator + fileName;
    }

    /** True when the file is there with the given size; otherwise it may be deleted. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch)
    {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists())
        {
            if (file.length() == fileSize)
                return true;
            if (deleteFileOnMismatch)
                file.delete();
        }
        return false;
    }

    /** "12.50MB / 112.00MB" */
    public static String getDownloadProgressString(long overallProgress, long overallTotal)
    {
        return String.format("%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }

    /** Kilobytes per second, from bytes per millisecond. */
    public static String getSpeedString(float bytesPerMillisecond)
    {
        return String.format("%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /** h:mm:ss */
    public static String getTimeRemaining(long durationInMilliseconds)
    {
        // This always gives h:mm:ss, for example 3725000 ms gives 3725 s and so "1:02:05". The
        // library instead formats as HH:mm above an hour and as mm:ss otherwise.
        long s = durationInMilliseconds / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    public static int getDownloaderStringResourceIDFromState(int state)
    {
        switch (state)
        {
        case IDownloaderClient.STATE_IDLE: return R.string.state_idle;
        case IDownloaderClient.STATE_FETCHING_URL: return R.string.state_fetching_url;
        case IDownloaderClient.STATE_CONNECTING: return R.string.state_connecting;
        case IDownloaderClient.STATE_DOWNLOADING: return R.string.state_downloading;
        case IDownloaderClient.STATE_COMPLETED: return R.string.state_completed;
        case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE: return R.string.state_paused_network_unavailable;
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST: return R.string.state_paused_by_request;
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_wifi_disabled;
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_wifi_unavailable;
        case IDownloaderClient.STATE_PAUSED_ROAMING: return R.string.state_paused_roaming;
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: return R.string.state_paused_sdcard_unavailable;
        case IDownloaderClient.STATE_FAILED_UNLICENSED: return R.string.state_failed_unlicensed;
        case IDownloaderClient.STATE_FAILED_FETCHING_URL: return R.string.state_failed_fetching_url;
        case IDownloaderClient.STATE_FAILED_CANCELED: return R.string.state_failed_cancelled;
        case IDownloaderClient.STATE_FAILED: return R.string.state_failed;
        default: return R.string.state_unknown;
        }
    }
}
