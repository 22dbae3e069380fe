/*
 * Drives the download screen under Robolectric by acting as the download service. Each test
 * launches the app without an expansion file. It then pushes state or progress messages into the
 * activity's client messenger, clicks buttons and checks the texts and visibilities that follow.
 * serviceSends and click end by idling the main looper, so handlers and posted work have run
 * before any assertion. The network is set through Start before launch, and a resumed download
 * ends in the licence refusal here. The last test follows the alarm that brings the service back
 * when no network is present.
 */
package com.dalravia.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalravia.elevationearth.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The download screen and the download service behind it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest
{
    /**
     * The Robolectric application, through which the alarm manager and the services it starts are
     * reached.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Sends the download screen what the download service would send it. */
    private static void serviceSends(MainActivity activity, int what, int arg, Object obj) throws Exception
    {
        // Reaches through private fields for the client stub that the screen registered with the
        // service; its Messenger delivers to the screen's own handler, the same path real service
        // messages take.
        Object handler = Engine.field(activity, "mExpansionFileHandler");
        IStub stub = (IStub)Engine.field(Engine.field(handler, "mActiveDownloadData"), "mDownloaderClientStub");
        // arg becomes arg1 and obj the payload: a state constant for state changes, a
        // DownloadProgressInfo for progress; arg2 is always 0.
        stub.getMessenger().send(Message.obtain(null, what, arg, 0, obj));
        // The message is queued, not handled inline, so the looper must run before the screen
        // shows its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private static void click(MainActivity activity, int id)
    {
        // A click may post work; idling runs it so the next assertion sees the result.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pauseAndResumeReachTheService() throws Exception
    {
        // Wi-Fi, so the service does not stop to ask for mobile-data approval as in the next test.
        Start.network("wifi");
        MainActivity activity = Start.launch().get();
        // The downloading state turns the button into a pause button.
        serviceSends(activity, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_DOWNLOADING, null);
        assertEquals(activity.getString(R.string.downloader_text_button_pause), text(activity, R.id.pauseButton));

        // Pausing shows the paused-by-request status, keeps the dashboard visible and makes the
        // same button offer resume.
        click(activity, R.id.pauseButton);
        assertEquals(activity.getString(R.string.state_paused_by_request), text(activity, R.id.statusText));
        assertEquals(activity.getString(R.string.downloader_text_button_resume), text(activity, R.id.pauseButton));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloaderDashboard).getVisibility());

        // Continuing asks the licence server again, which refuses.
        click(activity, R.id.pauseButton);
        assertEquals(activity.getString(R.string.state_failed_unlicensed), text(activity, R.id.statusText));
    }

    @Test
    public void onAMobileNetworkTheServiceWaitsForApproval() throws Exception
    {
        // No network is set, so Robolectric's default mobile network is active and the service
        // pauses for want of Wi-Fi, hiding the dashboard behind the approval panel.
        MainActivity activity = Start.launch().get();
        assertEquals(activity.getString(R.string.state_paused_wifi_unavailable), text(activity, R.id.statusText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.approveCellular).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());

        // The Wi-Fi settings button starts the system's Wi-Fi settings screen.
        click(activity, R.id.wifiSettingsButton);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Approving mobile data hides the approval panel and lets the download go on to the
        // licence check, which fails.
        click(activity, R.id.resumeOverCellular);
        assertEquals(View.GONE, activity.findViewById(R.id.approveCellular).getVisibility());
        assertEquals(activity.getString(R.string.state_failed_unlicensed), text(activity, R.id.statusText));
    }

    @Test
    public void progressShowsSpeedTimeAndShare() throws Exception
    {
        MainActivity activity = Start.launch().get();
        // A download half done: 58721460 of 117442920 bytes, 3723000 ms left, speed 2.048.
        DownloadProgressInfo progress = new DownloadProgressInfo();
        progress.mOverallTotal = 117442920;
        progress.mOverallProgress = 58721460;
        progress.mTimeRemaining = 3723000;
        progress.mCurrentSpeed = 2.048f;
        serviceSends(activity, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS, 0, progress);

        // 2.048 × 1000 / 1024 = 2.00; 3723000 ms is 3723 s, that is 1 h 2 min 3 s; 58721460 /
        // 117442920 is exactly one half.
        assertEquals("2.00 KB/s", text(activity, R.id.progressAverageSpeed));
        assertEquals("Time remaining: 1:02:03", text(activity, R.id.progressTimeRemaining));
        assertEquals("50%", text(activity, R.id.progressAsPercentage));
        // Dividing the byte counts by 1048576 gives 56.00 and 112.00.
        assertEquals("56.00MB / 112.00MB", text(activity, R.id.progressAsFraction));
        ProgressBar bar = (ProgressBar)activity.findViewById(R.id.progressBar);
        // The bar counts in units of 256 bytes: 117442920 / 256 = 458761.4 and 58721460 / 256 =
        // 229380.7, both cut down to whole numbers.
        assertEquals(458761, bar.getMax());
        assertEquals(229380, bar.getProgress());
    }

    @Test
    public void failureOffersRetryAndCompletionRestartsOnceIntoTheEarth() throws Exception
    {
        // The controller is kept because both the retry and the completion replace the activity it
        // holds.
        ActivityController<com.dalravia.elevationearth.MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();
        // Failure hides the dashboard and offers a retry button.
        serviceSends(activity, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_FAILED, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retryButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());

        // Retry recreates the activity; the new one shows the download screen again.
        click(activity, R.id.retryButton);
        MainActivity retried = controller.get();
        assertNotSame(activity, retried);
        assertTrue(retried.findViewById(R.id.statusText) != null);

        // With the expansion file now present, completion restarts the activity into the 3D
        // screen.
        Start.putExpansionFile();
        serviceSends(retried, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_COMPLETED, null);
        MainActivity completed = controller.get();
        assertTrue(completed.findViewById(R.id.fragment_container) != null);
        // A second completion, sent through the stub reached from the earlier activity, leaves the
        // running activity in place: the restart happens once.
        serviceSends(retried, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, IDownloaderClient.STATE_COMPLETED, null);
        assertSame(completed, controller.get());
    }

    @Test
    public void withoutANetworkAnAlarmStartsTheServiceAgain() throws Exception
    {
        // With no active network the service pauses and schedules an alarm to try again.
        Start.network("none");
        MainActivity activity = Start.launch().get();
        assertEquals(activity.getString(R.string.state_paused_network_unavailable), text(activity, R.id.statusText));

        // The scheduled alarm's PendingIntent targets DownloaderAlarmReceiver.
        ShadowAlarmManager alarms = shadowOf((AlarmManager)mApp.getSystemService(Context.ALARM_SERVICE));
        PendingIntent alarm = alarms.getNextScheduledAlarm().operation;
        assertEquals(DownloaderAlarmReceiver.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());

        // Firing the alarm and running the looper delivers it to the receiver, which starts the
        // download service.
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ElevEarthDownloaderService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }
}
