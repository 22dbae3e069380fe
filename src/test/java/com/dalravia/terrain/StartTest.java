/*
 * Robolectric tests of the two ways the app starts. When Start.putExpansionFile has run, the
 * launched MainActivity holds the earth view fragment in its fragment container and that
 * fragment's OsgView is shown. The first expansion path then names the main obb file under
 * Android/obb, and that file has exactly 117442920 bytes. Without that file and on a wifi network,
 * the activity binds the download service and its licence request is refused. The download screen
 * then shows the unlicensed state with its dashboard and retry button hidden, and no earth view
 * fragment exists.
 */
package com.dalravia.terrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalravia.elevationearth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The app starts into the 3D screen or into the download screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void withTheExpansionFileTheEngineShowsTheEarth() throws Exception
    {
        Start.putExpansionFile();
        MainActivity activity = Start.launch().get();

        ElevEarthViewFragment fragment = MainActivity.getEarthViewFragment();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) == fragment);
        OsgView osgView = (OsgView)Engine.field(fragment, "mOsgView");
        assertTrue(osgView.isShown());
        assertEquals(Engine.MODEL_VIEW, Engine.read((Long)Engine.field(osgView, "mlpOsgViewAndroid"), Engine.LAST));

        PlatformAPI platform = (PlatformAPI)Engine.field(ElevEarthViewFragment.class, "mPlatformAPI");
        assertEquals(PlatformAPI.kStateResume, Engine.read(platform.getPlatformAPICPP(), Engine.ARG));
        String path = activity.getExpansionFilePathNames()[0];
        assertEquals(117442920, new File(path).length());
        assertTrue(path.endsWith("/Android/obb/com.dalravia.elevationearth/main.4.com.dalravia.elevationearth.obb"));
    }

    @Test
    public void withoutItTheDownloadServiceIsRefusedItsLicence() throws Exception
    {
        // On wifi the download service stub gets past both of its network checks to the licence
        // request, which it always refuses.
        Start.network("wifi");
        MainActivity activity = Start.launch().get();

        // Exactly one bound connection is expected, the download client's link to the service.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals(activity.getString(R.string.state_failed_unlicensed), ((TextView)activity.findViewById(R.id.statusText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.retryButton).getVisibility());
        assertEquals(activity.getString(R.string.downloader_text_button_resume), ((Button)activity.findViewById(R.id.pauseButton)).getText().toString());
        assertTrue(MainActivity.getEarthViewFragment() == null);
    }
}
