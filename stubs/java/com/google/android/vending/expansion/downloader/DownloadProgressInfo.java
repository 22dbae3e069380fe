/*
 * Stand-in for Google Play's expansion file downloader library, which no registry serves: the
 * progress that the download service reports.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
    public long mOverallTotal;    // bytes
    public long mOverallProgress; // bytes
    public long mTimeRemaining;   // milliseconds
    public float mCurrentSpeed;   // bytes per millisecond
}
