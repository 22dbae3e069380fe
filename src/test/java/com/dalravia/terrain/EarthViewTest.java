/*
 * Tests the 3D screen with the expansion file present, checking what the fragment and PlatformAPI
 * pass to the native engine. It does so by reading counters and last-call slots from engine
 * objects through Engine. Each test launches via Start after giving the display unequal DPIs, and
 * keeps the controller to drive lifecycle and configuration changes. The fragment and the
 * PlatformAPI come from static fields, which outlive a single activity. Engine requests such as
 * opening HTML or share panels go through PlatformAPI, then the looper is idled or its clock
 * advanced so posted and delayed UI work runs. Callbacks handed to the app are engine function
 * objects whose call counts prove each runs once.
 */
package com.dalravia.terrain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.time.Duration;

/** The 3D screen, its engine and the engine's requests. */
@RunWith(RobolectricTestRunner.class)
public class EarthViewTest
{
    /**
     * Kept for lifecycle and configuration changes; get() returns the activity it currently holds.
     */
    private ActivityController<com.dalravia.elevationearth.MainActivity> mController;
    private ElevEarthViewFragment mFragment;
    /**
     * Read from a static field of the fragment class; the lifecycle test shows it is the same
     * object across activities.
     */
    private PlatformAPI mPlatform;

    @Before
    public void launch() throws Exception
    {
        // A screen whose pixels are taller than wide, so that a rotation shows in the DPIs.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setXdpi(160);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setYdpi(240);
        // The expansion file must exist before launch, or the download screen appears instead of
        // the 3D one.
        Start.putExpansionFile();
        mController = Start.launch();
        mFragment = MainActivity.getEarthViewFragment();
        mPlatform = (PlatformAPI)Engine.field(ElevEarthViewFragment.class, "mPlatformAPI");
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void after(long millis)
    {
        // Advances the main looper's clock by millis, running tasks delayed up to then; the HTML
        // spinner and the share text appear only after such delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private long handle(Object owner, String field) throws Exception
    {
        // Engine handles are kept in long fields; the value is the address whose slots Engine.read
        // reads.
        return (Long)Engine.field(owner, field);
    }

    private View view(String field) throws Exception
    {
        return (View)Engine.field(mFragment, field);
    }

    private static int calls(long function)
    {
        // The CALLS slot counts how often the engine function was invoked.
        return Engine.read(function, Engine.CALLS);
    }

    /** Calls a private method of PlatformAPI's, as the engine does. */
    private void engineCalls(String method, Object... args) throws Exception
    {
        // Every declared method of that name is opened with setAccessible and invoked with the
        // same arguments.
        for (Method m : PlatformAPI.class.getDeclaredMethods())
            if (m.getName().equals(method))
            {
                m.setAccessible(true);
                m.invoke(mPlatform, args);
            }
    }

    @Test
    public void lifecycleReachesTheEngine() throws Exception
    {
        // Native handles of the platform object and of the model view; their ARG and LAST slots
        // hold the newest lifecycle call.
        long platform = mPlatform.getPlatformAPICPP();
        long model = handle(Engine.field(ElevEarthViewFragment.class, "mElevEarthViewImpl"), "mlpElevEarthImplView");
        // Pausing passes kStatePause to the platform and makes the model save its state.
        mController.pause();
        assertEquals(PlatformAPI.kStatePause, Engine.read(platform, Engine.ARG));
        assertEquals(Engine.SAVE_STATE, Engine.read(model, Engine.LAST));
        mController.stop();
        assertEquals(PlatformAPI.kStateStop, Engine.read(platform, Engine.ARG));
        // restart runs onRestart and then onStart, so the last state passed is kStateStart.
        mController.restart();
        assertEquals(PlatformAPI.kStateStart, Engine.read(platform, Engine.ARG));
        mController.resume();
        assertEquals(PlatformAPI.kStateResume, Engine.read(platform, Engine.ARG));

        // A rotation is handled by the activity: the DPIs swap, and the model hears of it.
        Object layout = Engine.field(mFragment, "mMainViewLayout");
        // Before the rotation, the X DPI is the display's 160.
        assertEquals(160, (Float)Engine.field(layout, "mfDPIX"), 0);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(mController.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The activity handles the change itself, so the fragment stays the same and only its
        // layout's DPIs swap.
        mController.configurationChange(landscape);
        assertSame(mFragment, MainActivity.getEarthViewFragment());
        assertEquals(240, (Float)Engine.field(layout, "mfDPIX"), 0);
        assertEquals(160, (Float)Engine.field(layout, "mfDPIY"), 0);
        // After the DPI change, the model's last call is a screen update.
        assertEquals(Engine.UPDATE_SCREEN, Engine.read(model, Engine.LAST));

        // A new activity's fragment keeps the engine and tells it of the new context.
        Start.launch();
        // The second launch builds a new activity and fragment, yet the static PlatformAPI is the
        // same object and the model hears of the new context.
        assertSame(mPlatform, Engine.field(ElevEarthViewFragment.class, "mPlatformAPI"));
        assertEquals(Engine.CONTEXT_CHANGED, Engine.read(model, Engine.LAST));
        // The old activity stops after the new one has started: the engine still reaches the new one.
        mController.pause().stop();
        assertNotNull(MainActivity.getEarthViewFragment());
    }

    @Test
    public void openPanelStaysOnScreenWhenTheActivityIsRecreated() throws Exception
    {
        // An HTML panel is open when the night-mode change arrives.
        openHtml("help/about.html", true);
        Configuration night = new Configuration(mController.get().getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        // Night mode changes uiMode; the same fragment remains, with its open panel.
        mController.configurationChange(night);
        assertSame(mFragment, MainActivity.getEarthViewFragment());
        // visible() attaches the window, after which isShown can report the web view.
        mController.visible();
        assertTrue(view("mWebView").isShown());
    }

    @Test
    public void copiedEnginePointersShareTheirObject() throws Exception
    {
        OsgRefPtr window = (OsgRefPtr)Engine.field(mFragment, "mpGraphicsWindowAndroid");
        // The REFS slot of the window object counts its OsgRefPtr owners.
        int refs = Engine.read(window.get(), Engine.REFS);
        // Cloning adds an owner, so both point at the same object with one more reference;
        // reset(0) takes that reference away again.
        OsgRefPtr windowCopy = window.clone();
        assertEquals(window.get(), windowCopy.get());
        assertEquals(refs + 1, Engine.read(window.get(), Engine.REFS));
        windowCopy.reset(0);
        assertEquals(refs, Engine.read(window.get(), Engine.REFS));

        // newOwnedFunction starts at one owner, so a clone makes two.
        StdSharedPtr function = Engine.newOwnedFunction();
        StdSharedPtr functionCopy = function.clone();
        assertEquals(function.get(), functionCopy.get());
        assertEquals(2, Engine.read(function.get(), Engine.REFS));
        functionCopy.reset();
        assertEquals(1, Engine.read(function.get(), Engine.REFS));
        // Drops the remaining owner that the test created.
        function.reset();
    }

    @Test
    public void surfaceAndTouchesReachTheEngine() throws Exception
    {
        OsgView osgView = (OsgView)view("mOsgView");
        // The view's native handle, whose slots record each surface and touch call.
        long view = handle(osgView, "mlpOsgViewAndroid");
        // The surface callbacks are called directly with the view's own holder.
        osgView.surfaceCreated(osgView.getHolder());
        assertEquals(Engine.SURFACE_SET, Engine.read(view, Engine.LAST));
        assertEquals(1, Engine.read(view, Engine.ARG2)); // with the fragment's graphics window
        // Width and height arrive in ARG and ARG2.
        osgView.surfaceChanged(osgView.getHolder(), 0, 640, 480);
        assertArrayEquals(new int[] {Engine.SURFACE_CHANGED, 640, 480},
            new int[] {Engine.read(view, Engine.LAST), Engine.read(view, Engine.ARG), Engine.read(view, Engine.ARG2)});
        osgView.surfaceRedrawNeeded(osgView.getHolder());
        assertEquals(Engine.REDRAW, Engine.read(view, Engine.LAST));
        // On destroy the surface is set again, now with ARG 0.
        osgView.surfaceDestroyed(osgView.getHolder());
        assertArrayEquals(new int[] {Engine.SURFACE_SET, 0}, new int[] {Engine.read(view, Engine.LAST), Engine.read(view, Engine.ARG)});

        long t = SystemClock.uptimeMillis();
        // Two pointers with ids 5 and 6, at x 0 and x 10; an event with a count of one uses only
        // the first.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; ++i)
        {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = 5 + i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 10 * i;
        }
        // ACTION_POINTER_DOWN with pointer index 1 placed in the index bits above
        // ACTION_POINTER_INDEX_SHIFT.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Each row gives the Android action, the pointer count, the engine call kind expected in
        // LAST and the pointer index expected in ARG; ARG2 must equal the pointer count.
        int[][] expected = {
            {MotionEvent.ACTION_DOWN, 1, Engine.TOUCH_DOWN, 0},
            {secondDown, 2, Engine.TOUCH_DOWN, 1},
            {MotionEvent.ACTION_MOVE, 2, Engine.TOUCH_MOVE, 0},
            {MotionEvent.ACTION_UP, 1, Engine.TOUCH_UP, 0},
            {MotionEvent.ACTION_CANCEL, 1, Engine.TOUCH_CANCEL, 0}};
        for (int[] e : expected)
        {
            // Same down and event time; meta state, buttons, device, edge flags, source and flags
            // all 0, precision 1.
            MotionEvent event = MotionEvent.obtain(t, t, e[0], e[1], ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
            // The view must report each event as consumed.
            assertTrue(osgView.dispatchTouchEvent(event));
            assertArrayEquals(new int[] {e[2], e[3], e[1]},
                new int[] {Engine.read(view, Engine.LAST), Engine.read(view, Engine.ARG), Engine.read(view, Engine.ARG2)});
        }
    }

    @Test
    public void statusBarFollowsTheEngineEvenWhileStopped() throws Exception
    {
        // Hiding the status bar is posted, so it shows only after idling, as FLAG_FULLSCREEN on
        // the window.
        mPlatform.setStatusBarVisibility(false);
        idle();
        assertTrue(fullScreen());
        mPlatform.setStatusBarVisibility(true);
        idle();
        assertFalse(fullScreen());

        // While stopped, the request is held and the window stays as it was until start applies
        // it.
        mController.pause().stop();
        mPlatform.setStatusBarVisibility(false);
        idle();
        assertFalse(fullScreen());
        mController.start();
        assertTrue(fullScreen());
        // Shows the status bar again so the test ends as it began.
        MainActivity.ShowStatusBar(true);
    }

    private boolean fullScreen()
    {
        return (mController.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /** Opens the HTML panel as the engine does; returns the engine function that it calls back. */
    private long openHtml(String address, boolean isFile) throws Exception
    {
        PlatformAPI.OpenHtmlData data = new PlatformAPI.OpenHtmlData();
        // The newline in the title becomes a space in the title view.
        data.m_strTitle = "About\nthe map";
        data.m_strAddress = address;
        data.m_bIsFile = isFile;
        // Sizes are in inches and turned into pixels by the display DPI: at most 3 inches square,
        // at least 1 inch wide, aspect ratio 1.
        data.m_fMaxWidthInches = data.m_fMaxHeightInches = 3;
        data.m_fMinWidthInches = 1;
        data.m_fAspectRatioWH = 1;
        data.m_fMarginInches = data.m_fBorderWidthInches = 0.05f;
        data.m_fTitleHeightInches = 0.3f;
        // A fresh engine function with no owners; its CALLS slot tells whether the panel called
        // back.
        data.m_pCallback_Void__Void = Engine.newFunction();
        mPlatform.openHtmlView(data);
        // openHtmlView posts its work to the UI thread, so the looper must run first.
        idle();
        return data.m_pCallback_Void__Void.get();
    }

    @Test
    public void textFittedToANarrowBoxKeepsInsideIt() throws Exception
    {
        String title = "A long title in a narrow box";
        TextView text = new TextView(mController.get());
        text.setText(title);
        // The text is given 200 and 100 as its box, narrower than the title needs on one line.
        ElevEarthViewFragment.fitTextViewIn(text, 0, 0, 200, 100, 0, 0);
        Rect bounds = new Rect();
        text.getPaint().getTextBounds(title, 0, title.length(), bounds);
        // Measured glyph bounds may reach two pixels past the 200-px width.
        assertTrue(bounds.width() + " px", bounds.width() <= 202);
    }

    @Test
    public void htmlPanelLoadsAFileAssetWithSpinnerAndCloses() throws Exception
    {
        long callback = openHtml("help/about.html", true);
        WebView web = (WebView)view("mWebView");
        // The web view first loads about:blank; the real address follows once that page finishes.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertEquals("About the map", Engine.field(view("mHtmlTitleTextView"), "mString"));
        assertEquals(72, view("mHtmlTitleTextView").getHeight()); // 0.3 inches at 240 dpi

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Finishing about:blank makes the panel load the asset through a file:/android_asset URL.
        client.onPageFinished(web, "about:blank");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("file:/android_asset/help/about.html"));
        // After 250 ms with the page still loading, the spinner is attached while the back button
        // stays off and the web view stays fully opaque.
        after(250);
        assertNotNull(view("mHtmlLoadingView").getParent());
        assertNull(view("mBackButtonView").getParent());
        assertEquals(1, web.getAlpha(), 0);

        // When the asset page finishes, the spinner goes and the back button appears.
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertNull(view("mHtmlLoadingView").getParent());
        assertNotNull(view("mBackButtonView").getParent());

        // Closing removes the web view and calls the engine back once; a second close calls it no
        // more.
        view("mCloseButtonView").performClick();
        assertNull(web.getParent());
        assertEquals(1, calls(callback));
        mFragment.closeHtmlView();
        assertEquals(1, calls(callback));
    }

    @Test
    public void htmlPanelOpensAWebAddressUntilTheEngineCancelsIt() throws Exception
    {
        // A web address is loaded as given once about:blank has finished.
        long callback = openHtml("https://example.org/", false);
        WebView web = (WebView)view("mWebView");
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        assertEquals("https://example.org/", shadowOf(web).getLastLoadedUrl());
        assertNotNull(web.getParent());
        // A link that no installed app opens is dropped.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "unknown:link"));

        // The engine's cancel closes the panel and still calls back once.
        mPlatform.cancelHtmlView();
        idle();
        assertNull(web.getParent());
        assertEquals(1, calls(callback));
    }

    @Test
    public void backKeyLeavesTheActivityWhenNoPageIsOpen() throws Exception
    {
        // With no HTML panel open, back finishes the activity.
        mController.get().onBackPressed();
        assertTrue(mController.get().isFinishing());
    }

    @Test
    public void sharePanelTurnsTheEnginesImageIntoAJpegToShare() throws Exception
    {
        PlatformAPI.OpenShareViewData data = new PlatformAPI.OpenShareViewData();
        data.m_strSubject = "Mount Tarn";
        data.m_strMessage = "Seen from the south";
        data.m_pCallback_Void__Void = Engine.newFunction();
        long callback = data.m_pCallback_Void__Void.get();
        mPlatform.openShareView(data);
        idle();
        // The dimmed background appears at once; the text and the cancel button wait 300 ms.
        assertNotNull(view("mShareBackgroundView").getParent());
        assertNull(view("mShareTextView").getParent());
        after(300);
        assertEquals("Generating image...", Engine.field(view("mShareTextView"), "mString"));
        assertNotNull(view("mShareCancelButton").getParent());

        // A 4 by 2 image as eight ARGB pixels, row by row: red, red, green, green, then blue,
        // blue, white, white.
        engineCalls("setShareImage", 4, 2, new int[] {
            0xffff0000, 0xffff0000, 0xff00ff00, 0xff00ff00, 0xff0000ff, 0xff0000ff, 0xffffffff, 0xffffffff});
        // Once the image arrives, the text is removed, the JPEG is written and a chooser is
        // started.
        idle();
        assertNull(view("mShareTextView").getParent());
        File jpeg = mFragment.getShareFilePath();
        try (FileInputStream in = new FileInputStream(jpeg))
        {
            // A JPEG file begins with the bytes FF D8.
            assertArrayEquals(new byte[] {(byte)0xff, (byte)0xd8}, in.readNBytes(2));
        }
        // The chooser wraps the ACTION_SEND intent, which carries the file's URI and the subject.
        Intent chooser = shadowOf(mController.get()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(jpeg), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Mount Tarn", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The callback waits for the chooser's result.
        assertEquals(0, calls(callback));

        // The returned result closes the panel and calls back once.
        shadowOf(mController.get()).receiveResult(chooser, Activity.RESULT_OK, null);
        assertNull(view("mShareBackgroundView").getParent());
        assertEquals(1, calls(callback));
    }

    @Test
    public void sharePanelClosesWhenTheEngineCancelsIt() throws Exception
    {
        PlatformAPI.OpenShareViewData data = new PlatformAPI.OpenShareViewData();
        data.m_pCallback_Void__Void = Engine.newFunction();
        long callback = data.m_pCallback_Void__Void.get();
        mPlatform.openShareView(data);
        idle();
        // Cancelling before the 300 ms delay ends: the delayed text must not appear afterwards,
        // the background goes, and the callback runs once.
        mPlatform.cancelShareView();
        after(300);
        assertNull(view("mShareBackgroundView").getParent());
        assertNull(view("mShareTextView").getParent());
        assertEquals(1, calls(callback));
    }

    @Test
    public void sendEmailOpensAMailChooserOnlyWithAnAddress() throws Exception
    {
        PlatformAPI.SendEmailData mail = new PlatformAPI.SendEmailData();
        // An empty address starts nothing.
        mail.m_strAddress = "";
        mPlatform.doSendEmail(mail);
        idle();
        assertNull(shadowOf(mController.get()).getNextStartedActivity());

        mail.m_strAddress = "maps@example.org";
        mail.m_strSubject = "Feedback";
        mPlatform.doSendEmail(mail);
        idle();
        // The mail intent sits inside a chooser, with the address as a one-element array.
        Intent email = shadowOf(mController.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"maps@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void reviewOpensTheStorePage() throws Exception
    {
        // Opens the Play Store page for the app's package.
        mPlatform.doReviewApp();
        idle();
        assertEquals(Uri.parse("market://details?id=com.dalravia.elevationearth"),
            shadowOf(mController.get()).getNextStartedActivity().getData());
    }

    @Test
    public void engineFunctionsRunOnTheUiThread() throws Exception
    {
        StdSharedPtr function = Engine.newFunction();
        // Called on the main thread, the function runs at once.
        engineCalls("executeFunctionOnGUIThread", function);
        assertEquals(1, calls(function.get()));

        // Called from another thread, the function is posted to the UI thread, so the count stays
        // at 1 until the looper runs.
        Thread engineThread = new Thread(() -> {
            try
            {
                engineCalls("executeFunctionOnGUIThread", function);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        engineThread.start();
        engineThread.join();
        assertEquals(1, calls(function.get()));
        idle();
        assertEquals(2, calls(function.get()));
    }

    @Test
    public void assetsReachTheEngine() throws Exception
    {
        // An existing asset decodes to a 96-pixel-wide bitmap; a missing one gives null rather
        // than an exception.
        Bitmap back = mPlatform.loadImageAssetAsBitmap("controls/HtmlBack.png");
        assertEquals(96, back.getWidth());
        assertNull(mPlatform.loadImageAssetAsBitmap("controls/None.png"));
        // Names come back without the directory prefix.
        assertArrayEquals(new String[] {"HtmlBack.png", "HtmlClose.png", "HtmlLoading.png"},
            mPlatform.getAssetFileNamesInDir("controls"));
    }

    @Test
    public void lowMemoryDropsOnlyTheViewsOfClosedOverlays() throws Exception
    {
        // An HTML page is loaded to the end, then a share panel is opened and cancelled so that it
        // is closed.
        openHtml("help/about.html", true);
        WebView web = (WebView)view("mWebView");
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        PlatformAPI.OpenShareViewData share = new PlatformAPI.OpenShareViewData();
        share.m_pCallback_Void__Void = new StdSharedPtr();
        mPlatform.openShareView(share);
        mPlatform.cancelShareView();
        // The HTML panel is open again when memory runs low.
        openHtml("help/about.html", true);
        // Only the closed share panel's views are released; the open web view stays attached.
        mFragment.onLowMemory();
        assertNull(view("mShareBackgroundView"));
        assertNotNull(view("mWebView").getParent());

        mFragment.closeHtmlView();
        // With the HTML panel closed too, its web view and title view are released.
        mFragment.onLowMemory();
        assertNull(view("mWebView"));
        assertNull(view("mHtmlTitleTextView"));
        // The page that had loaded is loaded again in the new web view.
        openHtml("help/about.html", true);
        assertEquals("about:blank", shadowOf((WebView)view("mWebView")).getLastLoadedUrl());
    }
}
