package com.dalravia.terrain;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalravia.elevationearth.R;

import java.lang.reflect.Constructor;

/**
 * The native library and the OSG setup are loaded once, when the class loads. Expansion file
 * handling is optional and is looked up by name.
 */
public class MainActivity extends FragmentActivity
{
    private static final String LogTag = "MainActivity";
    private static void Log(String msg) { }

    public interface IMainActivityDelegate
    {
        public void onStart();
        public void onStop();
    }

    private IMainActivityDelegate mDelegate;
    private IExpansionFileHandler mExpansionFileHandler;

    public MainActivity()
    {
        try
        {
            // Looked up by reflection so flavors built without ExpansionFileHandler still compile.
            // Any failure leaves mExpansionFileHandler null, and the app runs as if no expansion
            // files exist.
            Class<?> expFileInit = Class.forName(SetupValues.EXPANSION_FILE_HANDLER_CLASS_NAME);
            Constructor<?> expFileInitCstr = expFileInit.getConstructor(MainActivity.class);
            mExpansionFileHandler = (IExpansionFileHandler)expFileInitCstr.newInstance(this);
        }
        catch (ClassNotFoundException e)
        {
            // Ignore. This happens in flavors which don't download expansion files.
        }
        catch (NoSuchMethodException e) {}
        catch (Throwable e)
            {}
    }

    /**
     * Load the shared library once, when this class is loaded.
     */
    static
    {
        // The native library must load before OsgView.staticInitOSG. A missing library throws
        // UnsatisfiedLinkError while this class is initialised.
        System.loadLibrary("Terrain");
        OsgView.staticInitOSG();
    }

    /**
     * Set only between onStart and onStop, so static helpers act only on a started activity.
     */
    private static MainActivity  sCurrentActivity = null;
    private static boolean       sbShowStatusBar = true;

    public interface IExpansionFileHandler
    {
        // Starts the file delivery if necessary.
        // If it isn't necessary, then returns null.
        // If it is necessary, it both starts the file delivery and creates a Delegate to
        // handle it.
        public IMainActivityDelegate startIfNecessary();

        public String[] GetExpansionFilePaths();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log("Creating MainActivity");

        // The expansion file handler is null when its class isn't part of the build
        IMainActivityDelegate delegate = null;
        if (mExpansionFileHandler != null)
        {
            delegate = mExpansionFileHandler.startIfNecessary();
        }
        if (delegate != null)
        {
            setDelegate(delegate);
        }
        else
        {
            // Only this layout has fragment_container. The download layout lacks it, which is why
            // onStart checks for the view.
            setContentView(R.layout.activity_main);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    public void setDelegate(IMainActivityDelegate a_delegate) {
        mDelegate = a_delegate;
    }

    @SuppressLint("NewApi") void restartMainActivity()
    {
        Log("Restarting MainActivity");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // recreate() exists from Honeycomb on. Older versions finish and relaunch with the
            // same intent.
            recreate();
        }
        else
        {
            Intent restartingIntent = getIntent();
            finish();
            startActivity(restartingIntent);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Log("Starting MainActivity: " + (mDelegate == null));

        sCurrentActivity = this;
        ShowStatusBar(sbShowStatusBar);
        if (mDelegate != null) {
            mDelegate.onStart();
        }
        else {
            // Check that the activity is using the layout version with the fragment_container FrameLayout
            View viewContainingFragment = findViewById(R.id.fragment_container);
            if (viewContainingFragment != null)
            {
                FragmentManager fragMgr = getSupportFragmentManager();
                Fragment oldFrag = fragMgr.findFragmentById(R.id.fragment_container);
                // After a configuration change the FragmentManager restores the previous fragment,
                // so a new one is added only when none exists.
                if (oldFrag == null)
                {
                    ElevEarthViewFragment elevEarthFrag = new ElevEarthViewFragment();

                    // In case this activity was started with special instructions from an Intent,
                    // pass the Intent's extras to the fragment as arguments
                    elevEarthFrag.setArguments(getIntent().getExtras());

                    // Add the fragment to the 'fragment_container' FrameLayout
                    FragmentTransaction  fragTransact = fragMgr.beginTransaction();
                    fragTransact.add(R.id.fragment_container, elevEarthFrag).commit();
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        Log("Stopping MainActivity: " + (mDelegate == null));

        if (mDelegate != null) {
            mDelegate.onStop();
        }

        // A new instance may have started before this one stops; it stays the current one.
        if (sCurrentActivity == this) sCurrentActivity = null;
        super.onStop();
    }

    public static void ShowStatusBar( boolean bShowStatus )
    {
        // The choice is remembered even while no activity is started, and onStart applies it
        // again.
        sbShowStatusBar = bShowStatus;
        if (sCurrentActivity != null)
        {
            Window window = sCurrentActivity.getWindow();

            if (sbShowStatusBar)
            {
                // Back out of full-screen mode.
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else
            {
                // Go into full-screen mode.
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Returns null while no activity is started or before the fragment has been added.
     */
    public static ElevEarthViewFragment getEarthViewFragment()
    {
        ElevEarthViewFragment frag = null;
        if (sCurrentActivity != null)
        {
            frag = (ElevEarthViewFragment)sCurrentActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        return frag;
    }



    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    protected String[] getExpansionFilePathNames() {
        // An empty array, never null, in flavors without the handler.
        return mExpansionFileHandler == null ? new String[0] : mExpansionFileHandler.GetExpansionFilePaths();
    }

    @Override
    public void onBackPressed() {
        boolean bHandled = false;

        // Let the earth view fragment handle the back press first
        ElevEarthViewFragment frag = getEarthViewFragment();
        if (frag != null) {
            // The fragment gets the back press first; the default handling runs only when it
            // returns false.
            bHandled = frag.onBackPressed();
        }

        if (!bHandled) {
            super.onBackPressed();
        }
    }
}
