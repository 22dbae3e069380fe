/*
 * Stand-in for Google Play's expansion file downloader library, which no registry serves: the
 * requests that a client sends to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
    /** Lets the service download over a mobile network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Makes clientMessenger the one that the service reports to; it reports its state at once. */
    void onClientUpdated(Messenger clientMessenger);
}
