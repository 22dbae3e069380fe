/*
 * Launches the app under Robolectric for other tests and, as a test of its own, prints the visible
 * view tree and saves a picture of the screen. putExpansionFile and network set up the file and
 * connectivity that the app checks at start, so they must run before launch. launch creates the
 * launcher activity, then does by hand what the host would do for the services started so far. It
 * then carries the activity through start, resume and visibility.
 */
package com.dalravia.terrain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * The app's start, with Robolectric as its host:
 *   mvn -B -q test -Dtest=Start               no expansion file: the download screen
 *   mvn -B -q test -Dtest=Start -Dexpansion   the expansion file in place: the 3D screen
 * -Dnetwork=wifi or -Dnetwork=none sets the network, which is Robolectric's mobile one otherwise.
 * It prints what the screen shows and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // Both settings are applied before launch, since the app checks them as it starts.
        if (System.getProperty("expansion") != null)
            putExpansionFile();
        if (System.getProperty("network") != null)
            network(System.getProperty("network"));
        MainActivity activity = launch().get();
        System.out.println("Title: " + activity.getTitle());
        print(activity.findViewById(android.R.id.content), "");

        // The whole decor view is drawn into an ARGB bitmap; it must be laid out with a non-zero
        // size, as createBitmap rejects a zero width or height.
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            // PNG is lossless; the quality 100 has no effect on it.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Puts a file of the expected size where Play delivers the expansion file. */
    static void putExpansionFile() throws Exception
    {
        // Path and size both come from ExpansionFileHandler for file index 0, so they match what
        // the app checks.
        File file = new File(ExpansionFileHandler.APKExpansionFileData.getExpansionFilePathName(RuntimeEnvironment.getApplication(), 0));
        file.getParentFile().mkdirs();
        // setLength gives the file the expected size without writing its contents.
        try (RandomAccessFile sparse = new RandomAccessFile(file, "rw"))
        {
            sparse.setLength(ExpansionFileHandler.APKExpansionFileData.getExpansionFileSize(0));
        }
    }

    /** Makes the host's network "wifi", "mobile" or "none". */
    static void network(String kind)
    {
        ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // "none" clears the active network; any kind other than "wifi" gives a connected mobile
        // network.
        shadowOf(cm).setActiveNetworkInfo(kind.equals("none") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Launches the launcher activity and lets the main looper run. Between its creation and its
     * start, the host's part that Robolectric leaves undone: each service that the app started is
     * created and started, and its binder is handed back when the app binds it.
     */
    static ActivityController<com.dalravia.elevationearth.MainActivity> launch() throws Exception
    {
        // Only create runs at first, so the services started there can be set up before the
        // activity starts.
        ActivityController<com.dalravia.elevationearth.MainActivity> activity =
            Robolectric.buildActivity(com.dalravia.elevationearth.MainActivity.class).create();
        Application app = RuntimeEnvironment.getApplication();
        // Drains every started-service intent queued so far, one at a time.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
        {
            Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // Each service is created and given one start command with flags 0 and start id 1.
            Service service = Robolectric.buildService(serviceClass, started).create().startCommand(0, 1).get();
            // Registers the service's binder so that a later bindService for that intent connects
            // to it.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(started, started.getComponent(), service.onBind(started));
        }
        // The rest of the lifecycle, then an idle so that posted work runs before the caller
        // looks.
        activity.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void print(View view, String indent)
    {
        // Views that are not visible are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Views without an id have a non-positive id and print no name.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView)view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i)
                print(((ViewGroup)view).getChildAt(i), indent + "  ");
    }
}
