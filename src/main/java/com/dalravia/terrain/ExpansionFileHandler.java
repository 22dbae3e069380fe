/*
 * Checks at startup whether the expansion files listed in APKExpansionFileData are already on the
 * device and, if not, replaces the main screen with a download screen driven by the Google Play
 * downloader library. MainActivity builds this handler by reflection and calls startIfNecessary
 * from onCreate. A non-null result becomes the activity's delegate, so the activity's onStart and
 * onStop connect and disconnect the downloader client stub. Service callbacks (onServiceConnected,
 * onDownloadStateChanged, onDownloadProgress) update the view fields bound in
 * initializeDownloadUI. On reaching the completed state the activity is recreated, and the new
 * instance finds the files present and shows its normal layout.
 */
package com.dalravia.terrain;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.dalravia.elevationearth.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Class that gets instantiated as needed if expansion files are present for this
// APK and if they need to be retrieved.
// This keeps all code that deals with expansion files out of the product that doesn't use them.
// Note that MainActivity finds this class by the name in SetupValues.EXPANSION_FILE_HANDLER_CLASS_NAME.
public class ExpansionFileHandler implements MainActivity.IExpansionFileHandler
{
    /**
     * Unused; no call reaches the asset-copy path below.
     */
    private static final boolean COPY_EXPANSION_FILE_FROM_ASSETS_DIR = false;
    private static final String LogTag = "ExpansionFileHandler";
    private static void Log(String msg) {
    }

    /**
     * The activity whose content view, resources and lifecycle the download screen borrows; it is
     * also what gets restarted when the download finishes or is retried.
     */
    private final MainActivity mMainActivity;
    /**
     * Set only by startIfNecessary when a file is missing, and left null when every expected file
     * is already present.
     */
    ActiveDownloadData mActiveDownloadData;


    /**
     * Static table of the expansion files the app expects. Every accessor takes an index into
     * sExpectedExpansionFiles and returns null or 0 for an index at or past the end instead of
     * throwing.
     */
    public static class APKExpansionFileData
    {
        private final int    mExpansionFileNumber;
        private final int    mFileVersion;
        private final long   mFileSize;

        private APKExpansionFileData(int nExpansionFileNumber, int fileVersion, long fileSize)
        {
            mExpansionFileNumber = nExpansionFileNumber;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }

        /**
         * One entry: file number 0 (which getExpansionFileName treats as the main file), version
         * 4, and an expected length of 117442920 bytes that wereExpansionFilesDelivered checks
         * against the file on disk.
         */
        private static final APKExpansionFileData sExpectedExpansionFiles[] =
        {
            new APKExpansionFileData( 0, 4,   117442920 ),
        };

        /**
         * Asks the downloader Helpers for the standard expansion file name. The boolean is true
         * for file number 0, selecting the main file rather than a patch file, and the table's
         * version is part of the name.
         */
        static String getExpansionFileName(Context context, int i)
        {
            String strResult = null;
            if (i < sExpectedExpansionFiles.length)
            {
                strResult = Helpers.getExpansionAPKFileName(context,
                    sExpectedExpansionFiles[i].mExpansionFileNumber == 0,
                    sExpectedExpansionFiles[i].mFileVersion);
            }
            return strResult;
        }

        /**
         * Resolves the bare name into a full path in the library's save location; a null name from
         * an out-of-range index is passed through as null.
         */
        static String getExpansionFilePathName(Context context, int i)
        {
            String strResult = null;
            String strFileName = getExpansionFileName(context, i);
            if (strFileName != null)
            {
                strResult = Helpers.generateSaveFileName(context, strFileName);
            }
            return strResult;
        }

        /**
         * Returns one path per table entry, in table order, so index i here matches index i in the
         * size and version accessors.
         */
        static String[] getExpansionFilePathNames(Context context)
        {
            String[] astrResults = new String[sExpectedExpansionFiles.length];
            for (int i = 0; i < sExpectedExpansionFiles.length; ++i)
            {
                astrResults[i] = getExpansionFilePathName(context, i);
            }
            return astrResults;
        }

        static int getExpansionFileCount()
        {
            return sExpectedExpansionFiles.length;
        }

        /**
         * Returns the expected size in bytes, or 0 when i is past the end of the table.
         */
        static long getExpansionFileSize(int i)
        {
            long lResult = 0;
            if (i < sExpectedExpansionFiles.length)
            {
                lResult = sExpectedExpansionFiles[i].mFileSize;
            }
            return lResult;
        }

        static int getExpansionFileVersion(int i)
        {
            int nResult = 0;
            if (i < sExpectedExpansionFiles.length)
            {
                nResult = sExpectedExpansionFiles[i].mFileVersion;
            }
            return nResult;
        }
    }

    /**
     * MainActivity looks this constructor up by reflection with a single MainActivity parameter,
     * so this signature must stay public and unchanged.
     */
    public ExpansionFileHandler( MainActivity a_MainActivity )
    {
        mMainActivity = a_MainActivity;
    }

    /**
     * Returns null when all files are present. Otherwise it builds the download screen and starts
     * the service before returning, so the layout and stub exist before MainActivity's onStart
     * forwards to the delegate.
     */
    @Override
    public MainActivity.IMainActivityDelegate startIfNecessary()
    {
        MainActivity.IMainActivityDelegate result = null;
        if (!wereExpansionFilesDelivered(mMainActivity))
        {
            mActiveDownloadData = new ActiveDownloadData();
            mActiveDownloadData.initializeDownloadUI();
            result = mActiveDownloadData;
        }
        return result;
    }

    /**
     * Paths are computed from the table alone, whether or not the files exist yet.
     */
    @Override
    public String[] GetExpansionFilePaths()
    {
        return APKExpansionFileData.getExpansionFilePathNames(mMainActivity);
    }

    private boolean CopyExpansionFilesFromAssets(Context context)
    {
        boolean bRV = true;
        int nNumberOfExpansionFiles = 1;
        for (int i = 0; i < nNumberOfExpansionFiles; ++i)
        {
            if (!CopyExpansionFileFromAssets(context, i))
                bRV = false;
        }
        return bRV;
    }

    private boolean CopyExpansionFileFromAssets(Context context, int i)
    {
        final AssetManager assetManager = mMainActivity.getAssets();

        InputStream fromAssets;
        try
        {
            fromAssets = assetManager.open("expansion_file" + (i + 1) + ".data");
        }
        catch (IOException e)
        {
            Log("Expansion file not available to copy.");
            return true;
        }

        String strToPath = APKExpansionFileData.getExpansionFilePathName(context, i);
        if (strToPath == null)
        {
            return true;
        }

        try
        {
            File fileToPath = new File(strToPath);
            File pathToDirectoryToMakeSureItExists = fileToPath.getParentFile();
            if (!pathToDirectoryToMakeSureItExists.isDirectory())
            {
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    Log.e(LogTag, "External storage not available. External storage state: " +
                        Environment.getExternalStorageState());
                    return false;
                }

                Log("Creating directory for expansion file.");
                if (!pathToDirectoryToMakeSureItExists.mkdirs())
                {
                    Log.e(LogTag, "Failed to create directory \"" + pathToDirectoryToMakeSureItExists + "\"");
                }
            }

            FileOutputStream toPath = new FileOutputStream(strToPath);
            final int buf_size = 65536;
            byte[] buf = new byte[buf_size];
            for (;;)
            {
                int numRead = fromAssets.read(buf);
                if (numRead < 0)
                {
                    break;
                }
                toPath.write(buf, 0, numRead);
            }
            toPath.close();
        }
        catch (IOException e)
        {
            Log("Expansion file copy was unsuccessful");
            return false;
        }
        Log("Expansion file copy was successful");
        return true;
    }

    /**
     * Returns false at the first file that is missing or whose length differs from the table. For
     * example, a file of 117442919 bytes against the expected 117442920 counts as not delivered,
     * and startIfNecessary then shows the download screen.
     */
    boolean wereExpansionFilesDelivered(Context context)
    {
        int numExpansionFiles = APKExpansionFileData.getExpansionFileCount();
        for (int i = 0; i < numExpansionFiles; ++i)
        {
            long expansionFileSize = APKExpansionFileData.getExpansionFileSize(i);
            String fileName = APKExpansionFileData.getExpansionFileName(context, i);
            if (!Helpers.doesFileExist(context, fileName, expansionFileSize, false))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Download screen and downloader client in one object. The service calls it through the
     * IDownloaderClient callbacks via the stub, and MainActivity calls it through the delegate's
     * onStart and onStop.
     */
    private class ActiveDownloadData implements IDownloaderClient, MainActivity.IMainActivityDelegate
    {
        private ProgressBar             mPB;

        private TextView                mStatusText;
        private TextView                mProgressFraction;
        private TextView                mProgressPercent;
        private TextView                mAverageSpeed;
        private TextView                mTimeRemaining;

        private View                    mDashboard;
        private View                    mCellMessage;

        private Button                  mPauseButton;
        private Button                  mWiFiSettingsButton;
        private Button                  mRetryButton;

        /**
         * Last state reported by the service; it starts at 0 until the first
         * onDownloadStateChanged.
         */
        private int                     mState;
        /**
         * Whether the download is treated as paused. The pause button reads it to choose between
         * continue and pause, and setButtonPausedState keeps it in step with the button label.
         */
        private boolean                 mStatePaused;

        /**
         * Proxy for sending requests to the service; it stays null until onServiceConnected.
         */
        private IDownloaderService      mRemoteService;

        /**
         * Receives the service's callbacks and forwards them to this object; connect and
         * disconnect are driven by onStart and onStop.
         */
        private IStub                   mDownloaderClientStub;

        private void initializeDownloadUI()
        {
            // The stub is created first so it exists when MainActivity's onStart calls connect.
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ElevEarthDownloaderService.class);

            // The downloader layout must be set before the findViewById calls below, since they
            // look up its views.
            mMainActivity.setContentView(R.layout.downloader);

            mPB = (ProgressBar)mMainActivity.findViewById(R.id.progressBar);
            mStatusText = (TextView)mMainActivity.findViewById(R.id.statusText);
            mStatusText.setTextSize(40);
            mProgressFraction = (TextView)mMainActivity.findViewById(R.id.progressAsFraction);
            mProgressPercent = (TextView)mMainActivity.findViewById(R.id.progressAsPercentage);
            mAverageSpeed = (TextView)mMainActivity.findViewById(R.id.progressAverageSpeed);
            mTimeRemaining = (TextView)mMainActivity.findViewById(R.id.progressTimeRemaining);
            mDashboard = mMainActivity.findViewById(R.id.downloaderDashboard);
            mCellMessage = mMainActivity.findViewById(R.id.approveCellular);
            mPauseButton = (Button)mMainActivity.findViewById(R.id.pauseButton);
            mWiFiSettingsButton = (Button)mMainActivity.findViewById(R.id.wifiSettingsButton);
            mRetryButton = (Button)mMainActivity.findViewById(R.id.retryButton);
            // Retry recreates the activity, and the new instance checks the files again and starts
            // a new download if they are still missing.
            mRetryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    restartMainActivity();
                }
            });

            // The label flips even before the service is connected; in that case no request is
            // sent and only the local paused flag changes.
            mPauseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    if (mRemoteService != null)
                    {
                        if (mStatePaused)
                            mRemoteService.requestContinueDownload();
                        else
                            mRemoteService.requestPauseDownload();
                    }
                    setButtonPausedState(!mStatePaused);
                }
            });

            mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    mMainActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });

            Button resumeOnCell = (Button)mMainActivity.findViewById(R.id.resumeOverCellular);
            // Sets the flag that allows downloading over cellular, asks the service to continue,
            // and hides the prompt; the next state callback sets the view visibility again.
            resumeOnCell.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                    mRemoteService.requestContinueDownload();
                    mCellMessage.setVisibility(View.GONE);
                }
            });

            // Runs last, after every view and listener is in place, because the service may begin
            // reporting state as soon as it starts.
            startDownload();
        }

        private void restartMainActivity()
        {
            // After this, the delegate is cleared on this activity instance, so its later onStart
            // and onStop no longer reach this download UI: the stub is disconnected here.
            onStop();
            mMainActivity.restartMainActivity();
            mMainActivity.setDelegate(null);
        }

        /**
         * Sets the state of the various controls based on the progressinfo
         * object sent from the downloader service.
         */
        public void onDownloadProgress(DownloadProgressInfo progress)
        {
            mAverageSpeed.setText(mMainActivity.getString(R.string.downloader_kilobytes_per_second,
                    Helpers.getSpeedString(progress.mCurrentSpeed)));
            mTimeRemaining.setText(mMainActivity.getString(R.string.downloader_time_remaining,
                    Helpers.getTimeRemaining(progress.mTimeRemaining)));

            // Both values are shifted right by 8 (divided by 256) so the byte counts fit
            // ProgressBar's int range. For example, 117442920 becomes a max of 458761, and the
            // ratio between progress and max stays the same.
            mPB.setMax((int) (progress.mOverallTotal >> 8));
            mPB.setProgress((int) (progress.mOverallProgress >> 8));
            // Integer percentage computed on the unshifted longs. For example, 58721460 * 100 /
            // 117442920 gives 50.
            mProgressPercent.setText(Long.toString(progress.mOverallProgress
                    * 100 /
                    progress.mOverallTotal) + "%");
            mProgressFraction.setText(Helpers.getDownloadProgressString
                    (progress.mOverallProgress,
                            progress.mOverallTotal));
        }

        /**
         * Go through each of the Activity states and do the correct thing.
         */
        public void onDownloadStateChanged(int a_nNewState)
        {
            boolean bShowDashboard = true;
            boolean bShowCellMessage = false;
            boolean bPaused;
            boolean bIndeterminate;
            boolean bShowRetryButton = false;
            // Captured before setState overwrites mState, so the completed case can tell a first
            // completion from a repeated one.
            int nOldState = mState;

            // Runs before the switch, so the status text updates for every state, including
            // completed, which returns early.
            setState(a_nNewState);
            switch (a_nNewState)
            {
            case IDownloaderClient.STATE_IDLE:
                Log("State: Idle");
                bPaused = false;
                bIndeterminate = true;
                break;

            case IDownloaderClient.STATE_CONNECTING:
                Log("State: Connecting");
                bPaused = false;
                bIndeterminate = true;
                break;

            case IDownloaderClient.STATE_FETCHING_URL:
                Log("State: Fetching");
                bPaused = false;
                bIndeterminate = true;
                break;

            // Cellular-permission states hide the progress dashboard and show the approval prompt,
            // whose button continues the download over cellular.
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                Log("State: Paused wifi disabled, need cell permission");
                bShowCellMessage = true;
                bPaused = true;
                bIndeterminate = false;
                bShowDashboard = false;
                break;

            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                Log("State: Paused need cell permission");
                bShowCellMessage = true;
                bPaused = true;
                bIndeterminate = false;
                bShowDashboard = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
                Log("State: Paused sdcard roaming");
                bPaused = true;
                bIndeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                Log("State: Paused sdcard unavailable");
                bPaused = true;
                bIndeterminate = false;
                break;

            // Unlicensed is a failure without the retry button, unlike the fetch-URL, generic and
            // canceled failures below.
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                Log("State: Failed Unlicensed");
                bShowDashboard = false;
                bPaused = true;
                bIndeterminate = false;
                break;

            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                Log("State: Failed URL");
                bShowDashboard = false;
                bPaused = true;
                bIndeterminate = false;
                bShowRetryButton = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                Log("State: Paused by request");
                bPaused = true;
                bIndeterminate = false;
                break;

            case IDownloaderClient.STATE_DOWNLOADING:
                Log("State: Downloading");
                bPaused = false;
                bIndeterminate = false;
                break;

            case IDownloaderClient.STATE_FAILED:
                Log("State: Failed");
                bShowDashboard = false;
                bPaused = true;
                bIndeterminate = false;
                bShowRetryButton = true;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
                Log("State: Canceled");
                bShowDashboard = false;
                bPaused = true;
                bIndeterminate = false;
                bShowRetryButton = true;
                break;

            // Restarts only on the first transition into completed; the return skips the
            // visibility updates because the activity is being rebuilt.
            case IDownloaderClient.STATE_COMPLETED:
                Log("State: Completed");
                if (nOldState != IDownloaderClient.STATE_COMPLETED)
                {
                    restartMainActivity();
                }
                return;

            // Unrecognized states show the dashboard with an indeterminate bar and the button in
            // its resume form.
            default:
                Log("State: Unknown");
                bPaused = true;
                bIndeterminate = true;
                bShowDashboard = true;
                break;
            }

            int newDashboardVisibility;
            if (bShowDashboard)
                newDashboardVisibility = View.VISIBLE;
            else
                newDashboardVisibility = View.GONE;
            // Each visibility is written only when it differs from the current one.
            if (mDashboard.getVisibility() != newDashboardVisibility)
                mDashboard.setVisibility(newDashboardVisibility);

            int cellMessageVisibility;
            if (bShowCellMessage)
                cellMessageVisibility = View.VISIBLE;
            else
                cellMessageVisibility = View.GONE;
            if (mCellMessage.getVisibility() != cellMessageVisibility)
                mCellMessage.setVisibility(cellMessageVisibility);

            int retryVisibility;
            if (bShowRetryButton)
                retryVisibility = View.VISIBLE;
            else
                retryVisibility = View.GONE;
            if (mRetryButton.getVisibility() != retryVisibility)
                mRetryButton.setVisibility(retryVisibility);

            // The bar spins without a value while idle, connecting or fetching, and shows measured
            // progress once downloading.
            mPB.setIndeterminate(bIndeterminate);
            setButtonPausedState(bPaused);
        }

        /**
         * Sets the state of the Paused button
         *
         * @param paused
         *            boolean showing if the downloading is paused
         */
        private void setButtonPausedState(boolean paused)
        {
            // The button shows the action opposite to the state: resume while paused, pause while
            // running.
            mStatePaused = paused;
            int stringResourceID = paused ? R.string.downloader_text_button_resume
                    : R.string.downloader_text_button_pause;
            mPauseButton.setText(stringResourceID);
        }

        /**
         * This is a little helper for updating the views that contain state text.
         *
         * @param newState
         */
        private void setState(int newState)
        {
            // The status text is set only when the state actually changes; a repeated state leaves
            // it as it is.
            if (mState != newState)
            {
                mState = newState;
                mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
            }
        }

        /**
         * This begins the interaction with the DownloaderService by launching it
         * (if it is not already launched) and binding the current client to its
         * running state.
         */
        protected void startDownload()
        {
            // A PendingIntent is used to allow the downloader to communicate with
            // your application.
            try
            {
                // The pending intent relaunches this activity class; NEW_TASK with CLEAR_TOP
                // reuses an existing instance at the top rather than stacking a new one.
                Intent notifierIntent = new Intent(mMainActivity, mMainActivity.getClass());
                notifierIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's
                // extras instead of creating a second one.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        mMainActivity,
                        0,
                        notifierIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // Start the download service (if required)
                int startResult =
                    DownloaderClientMarshaller.startDownloadServiceIfRequired(
                        mMainActivity.getApplicationContext(),
                        pendingIntent,
                        ElevEarthDownloaderService.class);

                // If download is required
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
                {
                    Log("Download required");
                }
                else
                {
                    // This branch means the file check found a file missing while the service
                    // reports that nothing needs downloading; the download screen stays up with no
                    // download running.
                    Log.e("Expansion File", "Expansion file not found, but system reports that download is not required");
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log("Cannot find own package!");
            }
        }

        public void onStart()
        {
            if (null != mDownloaderClientStub)
            {
                // The application context is used so the binding is not tied to the activity's
                // view lifecycle.
                mDownloaderClientStub.connect(mMainActivity.getApplicationContext());
            }
        }

        public void onStop()
        {
            if (null != mDownloaderClientStub)
            {
                // MainActivity's onStop and restartMainActivity both reach this, so the stub is
                // unbound whenever the screen stops.
                mDownloaderClientStub.disconnect(mMainActivity.getApplicationContext());
            }
        }

        public void onServiceConnected(Messenger m)
        {
            // The proxy is built from the service's messenger; until this runs, the pause button
            // sends nothing.
            mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
            // Registers this client's messenger with the service so state and progress callbacks
            // reach this object.
            mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
        }
    }
}
