/*
 * Hosts a full-screen OsgView and lays an HTML panel and an image-share overlay over it inside a
 * custom ViewGroup that sizes overlay parts in physical inches from the display DPI. The fragment
 * is retained, so its fields survive activity recreation while onCreateView builds a fresh
 * MainViewGroup and moves open overlay views into it. A static PlatformAPI and ElevEarthViewImpl
 * pair is created on the first onCreate and shared by later instances, and the lifecycle callbacks
 * forward state changes to it. An overlay counts as open while mOpenHtmlData or mOpenShareViewData
 * is non-null. Opening either overlay first closes both, and closing calls the data's callback
 * once and detaches the views, which are kept for reuse until onLowMemory drops them.
 */
package com.dalravia.terrain;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class ElevEarthViewFragment extends Fragment
{
	/**
	 * Created once per fragment instance in onCreateView and handed to each OsgView built later,
	 * so the retained fragment reuses it across activity recreation.
	 */
	private OsgRefPtr mpGraphicsWindowAndroid;		
	private OsgView mOsgView;
	private Context mContext;
	/**
	 * Static, so one PlatformAPI and one ElevEarthViewImpl serve every instance of this fragment;
	 * onCreate creates both together while mPlatformAPI is still null.
	 */
	private static PlatformAPI mPlatformAPI;
	private static ElevEarthViewImpl mElevEarthViewImpl;
	private static final String LogTag = "ElevEarthViewFragment";
	
	private MainViewGroup mMainViewLayout;
	private WebView mWebView;
	private View mHtmlBackgroundView;
	private ImageView mHtmlLoadingView;
	private ImageView mBackButtonView;
	private TextLabel mHtmlTitleTextView;
	private ImageView mCloseButtonView;
	/**
	 * Non-null while the HTML panel is open; onLayout, the web view client and htmlBackPressed all
	 * test it.
	 */
	private PlatformAPI.OpenHtmlData mOpenHtmlData;
	
	private View mShareBackgroundView;
	private ImageView mShareCancelButton;
	private TextLabel mShareTextView;
	/**
	 * Non-null while the share overlay is open; onLayout only places the share views when it is
	 * set.
	 */
	private PlatformAPI.OpenShareViewData mOpenShareViewData;
	/**
	 * Set by setShareImage for the current share, so the delayed status runnable in openShareView
	 * does not add the status text and cancel button after the image has arrived.
	 */
	private boolean mbReceivedImage;
	
    public ElevEarthViewFragment()
    {
		// A retained instance is kept across configuration changes, so onCreate and onDestroy run
		// once per instance while onCreateView runs again for each new activity.
		setRetainInstance(true);
		// Empty means the web view holds no finished page; openHtmlView compares it with the
		// requested URL to decide whether to reload.
		mstrLoadedURL = "";
    }

	@Override
	public void finalize()
    {
    }
	
	/**
	 * One-string calls land here and print nothing; Log.e elsewhere still reaches android.util.Log
	 * because a qualified name resolves to the class.
	 */
	private void Log(String str)
	{
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
       	super.onCreate(savedInstanceState);
    	Log("onCreate fragment");
    	    	
        // The application context is taken once and kept, so views built from it are not tied to
        // one activity.
        if(mContext == null)
        {
        	mContext = getActivity().getApplicationContext();
        }
        
		// Only the first onCreate in the process builds the shared pair, passing it the current
		// activity; later instances reuse it and call contextChanged instead.
		if(mPlatformAPI == null)
		{
			mPlatformAPI = new PlatformAPI(getActivity());
			
			mElevEarthViewImpl = new ElevEarthViewImpl();
			mElevEarthViewImpl.initElevEarthViewImpl(mPlatformAPI);
		}
		else
		{
			mElevEarthViewImpl.contextChanged();
		}
    }
    
    private void closeAllOverlayViews()
    {
    	closeHtmlView();
    	closeShareView();
    }
    
    @Override
    public void onDestroy()
    {
    	// Closing both overlays here fires any pending callbacks before the fragment goes away.
    	closeAllOverlayViews();
    	
    	super.onDestroy();
    }
      
    @Override
    public void onStart()
    {
        super.onStart();
        
        mPlatformAPI.stateChange(PlatformAPI.kStateStart);
		Log("onStart fragment");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        
        mPlatformAPI.stateChange(PlatformAPI.kStateStop);
		Log("onStop fragment");
    }

    @Override
    public void onPause()
    {
		Log("onPause fragment");

        super.onPause();
        
        mPlatformAPI.stateChange(PlatformAPI.kStatePause);
        
		mElevEarthViewImpl.saveCurrentState();
    }

    @Override
    public void onResume()
    {
		Log("onResume fragment");

        super.onResume();
        
        mPlatformAPI.stateChange(PlatformAPI.kStateResume);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
                
        // The DPI pair is refreshed first because a rotation swaps which physical axis mfDPIX and
        // mfDPIY describe, and all overlay layout math reads them.
        mMainViewLayout.updateDPI();
        
        mPlatformAPI.screenPropertiesChanged();
        mElevEarthViewImpl.updateForNewScreenProperties();
    }

	static class TextMeasurement
	{
		float mfMarginX;
		float mfAspectWH;
		float mfHeightFactor;
		float mfTextSize;
		float mfWidth;
		float mfHeight;
	}
	
	/**
	 * Scales the text so it fits the box (i0,j0)-(i1,j1) and lays the view out there, with gravity
	 * 0 to 1 placing the leftover space. It measures at 128 px to get size per pixel of line
	 * height and the text's width-to-height ratio, then takes the size limited by width or by
	 * height. Example: line height 150 at 128 gives factor 0.853; text 300 wide gives ratio 2; in
	 * a 100x60 box 2*60 > 100, so the size is 0.853*100/2 = 42.7 px, giving height 50 and width
	 * 100.
	 */
	static void fitTextViewIn(TextView textView, int i0, int j0, int i1, int j1, float fGravityX, float fGravityY)
	{
		final int iWidth = i1 - i0;
		final int iHeight = j1 - j0;

		// Measure the text at a fixed base size to get its proportions
		float fBaseTextSize = 128;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fBaseTextSize);
		Paint paint = textView.getPaint();
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float fTopHeightAtBaseTextSize = fontMetrics.bottom - fontMetrics.top;
		float fHeightFactor = fBaseTextSize / fTopHeightAtBaseTextSize;

		CharSequence sequenceText = textView.getText();
		float fAspectWH = 0;
		float fMarginX = 0;
		Rect rTextBounds = new Rect();
		// Null or empty text leaves the ratio and margin at 0, so the size comes from the box
		// height alone.
		if(sequenceText != null && sequenceText.length() > 0)
		{
			String text = sequenceText.toString();
			paint.getTextBounds(text, 0, text.length(), rTextBounds);
			fAspectWH = rTextBounds.width() / fTopHeightAtBaseTextSize;
			fMarginX = rTextBounds.left / fTopHeightAtBaseTextSize;
		}

		float fTextSize;
		if(fAspectWH * iHeight > iWidth)
			fTextSize = fHeightFactor * iWidth / fAspectWH;
		else
			fTextSize = fHeightFactor * iHeight;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fTextSize);
		textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		float fHeight = fTextSize / fHeightFactor;
		float fWidth = fHeight * fAspectWH;
		// Adding one rounds the float size up past its integer part so the rect is not smaller
		// than the text.
		int iWidthInt = 1 + (int)(fWidth);
		int iHeightInt = 1 + (int)(fHeight);
		// The left edge of the glyph bounds, scaled to the chosen size, widens the rect on both
		// sides; e.g. bounds left 3 at line height 150 and size 42.7 gives ceil(0.85) + 1 = 2 px.
		int iMarginXRight = (int)Math.ceil(fMarginX * fTextSize) + 1;

		// Gravity splits the unused space: 0 puts it all after the text, 1 all before, 0.5 halves
		// it.
		final int iGravityInsideX = (int)((iWidth - iWidthInt) * fGravityX);
		final int iGravityInsideY = (int)((iHeight - iHeightInt) * fGravityY);

		int iInnerLeft = i0 + iGravityInsideX - iMarginXRight;
		int iInnerRight = iInnerLeft + iWidthInt + iMarginXRight * 2;
		int iInnerTop = j0 + iGravityInsideY;
		int iInnerBottom = iInnerTop + iHeightInt;
		textView.layout(iInnerLeft, iInnerTop, iInnerRight, iInnerBottom);
	}


	/**
	 * Positions every child itself in onLayout; overlay sizes come from inches converted through
	 * the density of the current horizontal and vertical axes.
	 */
	class MainViewGroup extends ViewGroup
    {
		private DisplayMetrics mDisplayMetrics;
		/**
		 * Defaults of 100 hold until the view is attached and real display metrics are read.
		 */
		float mfDPIX = 100;
		float mfDPIY = 100;

		public MainViewGroup(Context context)
        {
            super(context);
        }

    	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		Display getDisplay_Compat() {
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
    			return getDisplay();
    		else
    			return getActivity().getWindowManager().getDefaultDisplay();
    	}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// Display metrics are read only here, once per attach; updateDPI later reuses them and
			// rechecks only the rotation.
			mDisplayMetrics = new DisplayMetrics();
			Display display = getDisplay_Compat();
			display.getMetrics(mDisplayMetrics);
			
			updateDPI();
		}
		
		/**
		 * Swaps the two densities when the display is turned a quarter turn, so mfDPIX follows the
		 * current horizontal axis; e.g. xdpi 400 and ydpi 410 at ROTATION_90 give mfDPIX 410.
		 * Before attach the metrics are null and the values stay unchanged.
		 */
		void updateDPI() {
			if(mDisplayMetrics != null) {
				Display display = getDisplay_Compat();
				int iRotation = display == null ? 0 : display.getRotation();
				boolean bRotated = iRotation == Surface.ROTATION_90 || iRotation == Surface.ROTATION_270; 
				mfDPIX = bRotated ? mDisplayMetrics.ydpi : mDisplayMetrics.xdpi;
				mfDPIY = bRotated ? mDisplayMetrics.xdpi : mDisplayMetrics.ydpi; 
			}
		}
		
		/**
		 * Converts a length counted in vertical pixels to the horizontal pixel count of the same
		 * physical length, truncated: 100 px at 400 dpi vertical and 420 dpi horizontal gives 105.
		 */
		int HeightPixelsToWidthPixels(int iPixels) {
			return (int)(iPixels * mfDPIX / mfDPIY);
		}

		int WidthPixelsToHeightPixels(int iPixels) {
			return (int)(iPixels * mfDPIY / mfDPIX);
		}
		

		/**
		 * Products above Integer.MAX_VALUE are capped there; fractions are truncated toward zero.
		 */
		int PixelsFromInchesUsingDPI(float fInches, float fDPI) {
			float fPixels = fInches * fDPI;
			return fPixels <= Integer.MAX_VALUE ? (int)fPixels : Integer.MAX_VALUE;
		}
				
		int PixelsFromInchesX(float fInches) {
			return PixelsFromInchesUsingDPI(fInches, mfDPIX);
		}

		int PixelsFromInchesY(float fInches) {
			return PixelsFromInchesUsingDPI(fInches, mfDPIY);
		}

		float PixelsToInchesX(float PixelsX) {
			return PixelsX / mfDPIX;
		}

		float PixelsToInchesY(float PixelsY) {
			return PixelsY / mfDPIY;
		}
		
		/**
		 * Horizontal pixels per vertical pixel of equal length; a height times this gives the
		 * width of a physically square box.
		 */
		float PixelAspectXY() {
			return mfDPIX / mfDPIY;
		}
		
		/**
		 * Places the open overlays first, then stretches the OsgView over the whole rect; nothing
		 * is measured, positions come straight from l, t, r, b and the overlay data in inches.
		 */
		@Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
			if(mOpenHtmlData != null)
			{
				final float fMargin = mOpenHtmlData.m_fMarginInches;
				final int iMarginX = PixelsFromInchesX(fMargin);
				final int iMarginY = PixelsFromInchesY(fMargin);
				
				final float fBorder = mOpenHtmlData.m_fBorderWidthInches;
				final int iBorderX = PixelsFromInchesX(fBorder);
				final int iBorderY = PixelsFromInchesY(fBorder);
				
				final int iWebViewMinWidth = PixelsFromInchesX(mOpenHtmlData.m_fMinWidthInches);
				final int iWebViewMaxWidth = PixelsFromInchesX(mOpenHtmlData.m_fMaxWidthInches);
				final int iWebViewMaxHeight = PixelsFromInchesY(mOpenHtmlData.m_fMaxHeightInches);
				final float fWebViewAspectRatioWH = mOpenHtmlData.m_fAspectRatioWH;
				
				final int iTitleAreaHeight = PixelsFromInchesY(mOpenHtmlData.m_fTitleHeightInches);
				
				// Vertically the frame holds two margins, three borders (above the title, between
				// title and web view, below the web view) and the title row; horizontally two
				// margins and two borders.
				final int iDecorationHeight = iMarginY * 2 + iBorderY * 3 + iTitleAreaHeight;
				final int iDecorationWidth = iMarginX * 2 + iBorderX * 2;
				
				final int iAvailableHeight = b - t - iDecorationHeight;
				final int iAvailableWidth = r - l - iDecorationWidth;
				// Gravity 0 across and 1 down anchors the panel at the bottom left, leaving spare
				// width to its right and spare height above it.
				final float fGravityX = 0, fGravityY = 1;

				// Both sides start at the space left or their maximum, then the aspect ratio trims
				// one. Example: 1000x800 available, max 900x700, ratio 1.5: 700*1.5 = 1050 > 900,
				// so the height becomes 600. A ratio of 0 or less keeps both clamped sizes.
				int iWebViewWidth = Math.min(iAvailableWidth, iWebViewMaxWidth);
				int iWebViewHeight = Math.min(iAvailableHeight, iWebViewMaxHeight);
				if(fWebViewAspectRatioWH > 0) {
					if(iWebViewHeight * fWebViewAspectRatioWH > iWebViewWidth) {
						// constrained by width
						iWebViewHeight = (int)(iWebViewWidth / fWebViewAspectRatioWH);
					}
					else {
						// When height limits, the width follows the ratio but is raised to the
						// minimum width and capped at the available width, so either bound can
						// override the ratio.
						iWebViewWidth = Math.min(iAvailableWidth, Math.max(iWebViewMinWidth, (int)(iWebViewHeight * fWebViewAspectRatioWH)));
						//constrain by height
					}
				}
				
				final int iExtraSpaceX = iAvailableWidth - iWebViewWidth;
				final int iExtraSpaceY = iAvailableHeight - iWebViewHeight;
				
				// With fGravityY 1 the extra-space term is zero and the panel rests one margin
				// above the bottom edge; the other edges are stacked from there.
				final int iBGBottom = b - iMarginY - (int)(iExtraSpaceY * (1 - fGravityY));
				final int iBGTop = iBGBottom - iBorderY * 3 - iWebViewHeight - iTitleAreaHeight;
				final int iBGLeft = l + iMarginX + (int)(iExtraSpaceX * fGravityX);
				final int iBGRight = iBGLeft + iBorderX * 2 + iWebViewWidth;

				final int iWebViewBottom = iBGBottom - iBorderY;
				final int iWebViewTop = iWebViewBottom - iWebViewHeight;
				final int iWebViewLeft = iBGLeft + iBorderX;
				final int iWebViewRight = iWebViewLeft + iWebViewWidth;

				final int iTitleTop = iBGTop + iBorderY;
				final int iTitleBottom = iTitleTop + iTitleAreaHeight;
				final int iButtonHeight = iTitleAreaHeight;
				// Buttons are physically square: their width is the title height converted to
				// horizontal pixels.
				final int iButtonWidth = HeightPixelsToWidthPixels(iButtonHeight);
				
				int iTextAreaRight = iWebViewRight - iButtonWidth;
				int iTextAreaLeft = iWebViewLeft + iButtonWidth;
				// When the two buttons would overlap, the title area collapses to zero width at
				// their midpoint rather than having its right edge left of its left edge.
				if(iTextAreaLeft > iTextAreaRight) {
					iTextAreaRight = iTextAreaLeft = (iTextAreaLeft + iTextAreaRight) / 2;
				}

				if(mCloseButtonView != null)
					mCloseButtonView.layout(iTextAreaRight, iTitleTop, iWebViewRight, iTitleBottom);
				if(mBackButtonView != null)
					mBackButtonView.layout(iWebViewLeft, iTitleTop, iTextAreaLeft, iTitleBottom);
				if(mWebView != null)
					mWebView.layout(iWebViewLeft, iWebViewTop, iWebViewRight, iWebViewBottom);
				if(mHtmlBackgroundView != null)
					mHtmlBackgroundView.layout(iBGLeft, iBGTop, iBGRight, iBGBottom);

				// The loading image takes the back button's slot; updateLoading attaches one and
				// detaches the other.
				if(mHtmlLoadingView != null)
					mHtmlLoadingView.layout(iWebViewLeft, iTitleTop, iTextAreaLeft, iTitleBottom);
				if(mHtmlTitleTextView != null)
					mHtmlTitleTextView.layout(iTextAreaLeft, iTitleTop, iTextAreaRight, iTitleBottom);
			}
			
			if(mOpenShareViewData != null)
			{
				if(mShareBackgroundView != null)
					mShareBackgroundView.layout(l, t, r, b);

				// The text box is 62.5% of the shorter side wide and centred, with 12.5% of the
				// shorter side above and below. Example: a 3 x 5 inch area gives 1.875 in of text
				// width, 0.5625 in side margins and 0.375 in top and bottom margins.
				final int w = r - l, h = b - t;
				final float widthInches = PixelsToInchesX(w);
				final float heightInches = PixelsToInchesY(h);
				final float minInches = Math.min(widthInches, heightInches);
				final float fTextWidthInches = minInches * 0.625f;
				final float fMarginInchesX = (widthInches - fTextWidthInches) * 0.5f;
				final float fMarginInchesY = minInches * 0.125f;
				final int marginX = PixelsFromInchesX(fMarginInchesX);
				final int marginY = PixelsFromInchesY(fMarginInchesY);
				final int iShareTextTop = t + marginY;
				final int iShareTextLeft = l + marginX;
				final int iShareTextRight = r - marginX;
				final int iShareTextBottom = b - marginY;

				// These stay a zero-size box at the origin when there is no text view.
				int iShareCancelTop = 0, iShareCancelLeft = 0, iShareCancelHeight = 0, iShareCancelWidth = 0;

				if(mShareTextView != null) {
					// A quarter inch is the smallest cancel button allowed.
					final float kfMinButtonHeightPixels = PixelsFromInchesY(0.25f);

					// The first pass reserves a relative right margin beside the text for the
					// button; if the drawn text is shorter than the minimum button, the else
					// branch lays the text out again without the margin and puts the button below
					// it.
					mShareTextView.setRelMargin(0, 0, 1.5f, 0);
					mShareTextView.layout(iShareTextLeft, iShareTextTop, iShareTextRight, iShareTextBottom);
					int iShareTextDrawnHeight = mShareTextView.getDrawnHeight();
					if(iShareTextDrawnHeight >= kfMinButtonHeightPixels) {
						// The button then matches the drawn text height, sits at the right edge of
						// the text box and lines up with the top of the drawn text.
						iShareCancelHeight = iShareTextDrawnHeight;
						iShareCancelWidth = Math.round(iShareCancelHeight * PixelAspectXY());
						iShareCancelLeft = iShareTextRight - iShareCancelWidth;
						iShareCancelTop = iShareTextTop + mShareTextView.getDrawnMinY();
					}
					else
					{
						mShareTextView.setRelMargin(0, 0, 0, 0);
						mShareTextView.layout(iShareTextLeft, iShareTextTop, iShareTextRight, iShareTextBottom);
						// This button is centred on the whole view horizontally and starts where
						// the drawn text ends.
						iShareCancelHeight = (int)Math.ceil(kfMinButtonHeightPixels);
						iShareCancelWidth = Math.round(iShareCancelHeight * PixelAspectXY());
						int iCenterX = (l + r) / 2;
						iShareCancelLeft = iCenterX - (iShareCancelWidth / 2);
						iShareCancelTop = iShareTextTop + mShareTextView.getDrawnMaxY();
					}
				}

				if(mShareCancelButton != null) {
					final int iShareCancelRight = iShareCancelLeft + iShareCancelWidth;
					final int iShareCancelBottom = iShareCancelTop + iShareCancelHeight;
					mShareCancelButton.layout(iShareCancelLeft, iShareCancelTop, iShareCancelRight, iShareCancelBottom);
				}
			}

			// Child order sets drawing order, and the OsgView sits at index 0 beneath the overlays
			// even though it is laid out last.
			if(mOsgView != null)
				mOsgView.layout(l, t, r, b);
        }
    }
	
	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {		
        Log("onCreateView fragment");

        try
        {
        	MainViewGroup previousLayout = mMainViewLayout;
        	mMainViewLayout = new MainViewGroup(mContext);
        	mOsgView = new OsgView(mContext);
        	
        	ViewGroup.LayoutParams paramsOsgView = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        	mMainViewLayout.addView(mOsgView, paramsOsgView);
        	// When the activity is recreated, the views of open overlays move over from the previous
        	// layout, in their order; its OsgView stays at index 0.
        	while(previousLayout != null && previousLayout.getChildCount() > 1) {
        		// Taking index 1 each time keeps the overlays in the same stacking order in the
        		// new layout.
        		View overlayView = previousLayout.getChildAt(1);
        		// Removal must come before addView, which rejects a view that still has a parent.
        		previousLayout.removeViewAt(1);
        		mMainViewLayout.addView(overlayView);
        	}
        }
        catch(java.lang.InstantiationException e)
        {
            // Java accepts this catch because the OsgView constructor declares the checked
            // InstantiationException; returning null leaves the fragment with no view.
            e.printStackTrace();
        	return null;
        }
        
		// Created only once, so the same graphics window is handed to each OsgView built after a
		// recreation.
		if(mpGraphicsWindowAndroid == null)
		{
			mpGraphicsWindowAndroid = new OsgRefPtr();
			mpGraphicsWindowAndroid.reset(OsgView.newGraphicsWindowAndroid());
		}
		
		mOsgView.setGraphicsWindowAndroid(mpGraphicsWindowAndroid);		        
        mOsgView.setModelView(mElevEarthViewImpl.getCPPModelView());
 
        return mMainViewLayout;
    }
	
	/**
	 * Stops any running animation, such as the loading spinner, before detaching; null views and
	 * views without a parent are left alone. The parent is cast to ViewGroup.
	 */
	static void safeRemoveViewFromParent(View v) {
		if(v != null) {
			v.clearAnimation();
			ViewGroup parent = (ViewGroup)v.getParent();
			if(parent != null) parent.removeView(v);
		}
	}
	
	/**
	 * Calls the panel's callback once and clears the data, so a second close only detaches views;
	 * the views themselves are kept for the next openHtmlView.
	 */
	void closeHtmlView() {
		if(mOpenHtmlData != null) {
			mOpenHtmlData.CallCallback();
			mOpenHtmlData = null;
		}
		disconnectHtmlViews();
	}
	
	void disconnectHtmlViews() {
		safeRemoveViewFromParent(mHtmlBackgroundView);
		safeRemoveViewFromParent(mHtmlLoadingView);
		safeRemoveViewFromParent(mBackButtonView);
		safeRemoveViewFromParent(mHtmlTitleTextView);
		safeRemoveViewFromParent(mCloseButtonView);
		safeRemoveViewFromParent(mWebView);
	}
	
	private String mstrLoadedURL;

	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void setViewAlphaIfAvailable(View view) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			view.setAlpha(0.007843138f);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	void openHtmlView(PlatformAPI.OpenHtmlData openHtmlData) {
		closeAllOverlayViews();
		
		if(openHtmlData.m_strAddress!=null && !openHtmlData.m_strAddress.isEmpty()) {			
			String strURL;
			try {
				if(openHtmlData.m_bIsFile) {
					String strFile;
					// Relative file names are read from the asset folder: "help/index.html"
					// becomes the path /android_asset/help/index.html, while absolute paths are
					// kept.
					if(openHtmlData.m_strAddress.charAt(0) != '/')
						strFile = "/android_asset/" + openHtmlData.m_strAddress;
					else
						strFile = openHtmlData.m_strAddress;
					URI uri = new URI("file", "", strFile, "");
					URL url = uri.toURL();
					strURL = url.toString();
				}
				else
					strURL = openHtmlData.m_strAddress;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return;
			}
			// Stored only once the URL is valid, so an invalid address leaves no open panel.
			mOpenHtmlData = openHtmlData;
			
			if(mWebView == null) {
				mWebView = new WebView(mContext);
			    mWebView.getSettings().setJavaScriptEnabled(true);
			}
			
			if(mBackButtonView == null) {
				mBackButtonView = new ImageView(mContext);
				Bitmap bmpBack = mPlatformAPI.loadImageAssetAsBitmap("controls/HtmlBack.png");
				mBackButtonView.setImageBitmap(bmpBack);
				mBackButtonView.setOnClickListener(new View.OnClickListener() {
				     public void onClick(View v) {
				    	 htmlBackPressed();
				     }
				});
			}
			if(mCloseButtonView == null) {
				mCloseButtonView = new ImageView(mContext);
				Bitmap bmpClose = mPlatformAPI.loadImageAssetAsBitmap("controls/HtmlClose.png");
				mCloseButtonView.setImageBitmap(bmpClose);
				mCloseButtonView.setOnClickListener(new View.OnClickListener() {
				     public void onClick(View v) {
				    	 closeHtmlView();
				     }
				});
			}
			if(mHtmlLoadingView == null) {
				mHtmlLoadingView = new ImageView(mContext);
				Bitmap bmpLoading = mPlatformAPI.loadImageAssetAsBitmap("controls/HtmlLoading.png");
				mHtmlLoadingView.setImageBitmap(bmpLoading);
				mHtmlLoadingView.setAdjustViewBounds(true);
			}
			// Border and title colours are applied only when a view is first created; later opens
			// reuse the same views and their colours.
			if(mHtmlBackgroundView == null) {
				mHtmlBackgroundView = new View(mContext);
				mHtmlBackgroundView.setBackgroundColor(mOpenHtmlData.m_nBorderColor);
				// Consuming every touch keeps taps on the panel frame from reaching the OsgView
				// underneath.
				mHtmlBackgroundView.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent e) { return true; }});
			}			
			if(mHtmlTitleTextView == null) {
				mHtmlTitleTextView = new TextLabel(mContext);
				mHtmlTitleTextView.setGravity(0.5f, 0.5f);
				mHtmlTitleTextView.setTextColor(mOpenHtmlData.m_nTitleTextColor);
			}

			String strTitleText = mOpenHtmlData.m_strTitle != null ? mOpenHtmlData.m_strTitle : "";
			// Line breaks become spaces so the title text holds none.
			strTitleText = strTitleText.replace("\n", " ");
			mHtmlTitleTextView.setText(strTitleText);
			
		    // Reopening the page already loaded skips the reload and the whole loading sequence;
		    // mstrLoadedURL is set only when the requested page itself has finished.
		    if(!mstrLoadedURL.equals(strURL)) {
			    final String strInitialURL = strURL;
				mWebView.setWebViewClient(new WebViewClient() {

					// Pending address: non-null while the blank page loads; onPageFinished moves
					// it into mstrLoadingURL and loads it.
					String mstrInitialURL = strInitialURL;
					String mstrLoadingURL;

					// The spinner is wanted while the panel is open and the real address is
					// pending or loading.
					private boolean shouldLoadingBeVisible() {
						return mOpenHtmlData != null &&
								(mstrLoadingURL != null || mstrInitialURL != null);
					}
					
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					private void delayUpdateAlpha() {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mWebView.getAlpha() != 1) {
							// Handler() binds to the looper of the thread it is created on, here
							// the UI thread that runs WebViewClient callbacks.
							Handler handler_alpha = new Handler();
							handler_alpha.postDelayed(new Runnable(){ @Override public void run() {
								if(mOpenHtmlData != null && mWebView != null) {
									mWebView.setAlpha(1);														
								}
							}}, 100);
						}
					}
					
					// Hiding acts at once and brings the back button back; showing waits 250 ms
					// and rechecks, so a page that finishes quickly does not flash the spinner,
					// then swaps the back button for the rotating loading image.
					private void updateLoading() {
						if(!shouldLoadingBeVisible()) {
							safeRemoveViewFromParent(mHtmlLoadingView);
							if(mBackButtonView != null && mBackButtonView.getParent() == null) mMainViewLayout.addView(mBackButtonView);
						}
						else {
							Handler handler_loading = new Handler();
							handler_loading.postDelayed(new Runnable(){ @Override public void run() {
								if(shouldLoadingBeVisible())
								{									
									if(mHtmlLoadingView != null)
									{
										if(mHtmlLoadingView.getParent() == null)
											mMainViewLayout.addView(mHtmlLoadingView);
										else
											mMainViewLayout.bringChildToFront(mHtmlLoadingView);
										
										// One full turn per second around the image centre,
										// repeated until safeRemoveViewFromParent clears the
										// animation.
										RotateAnimation htmlLoadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
										htmlLoadingAnimation.setInterpolator(new LinearInterpolator());
										htmlLoadingAnimation.setRepeatCount(Animation.INFINITE);
										htmlLoadingAnimation.setDuration(1000);
										mHtmlLoadingView.startAnimation(htmlLoadingAnimation);
									}
									safeRemoveViewFromParent(mBackButtonView);
								}
							}}, 250);
						}
					}

					@Override
					public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
						super.onReceivedError(webView, errorCode, description, failingUrl);
						Log.e("WebViewClient", "Received error #" + errorCode + ": \"" + description + "\" for URL: " + failingUrl);
						delayUpdateAlpha();
						updateLoading();
						// After an error a white background replaces the loading colour.
						if(mWebView != null) mWebView.setBackgroundColor(Color.WHITE);
					}
					
					@Override
					public void onPageStarted(WebView webView, String url, Bitmap favicon) {
						super.onPageStarted(webView, url, favicon);
						// A started navigation marks nothing as loaded, so a page left half-loaded
						// is reloaded the next time the same address is opened.
						mstrLoadedURL = "";
					}
					
					@Override
					public void onPageFinished(WebView webView, String url) {
						super.onPageFinished(webView, url);
						if(mOpenHtmlData != null) {
							// The first finish is the blank page: history is cleared and the real
							// address loaded. The next finish records that address as loaded.
							if(mstrInitialURL != null) {
								webView.clearHistory();
								String strToLoad = mstrInitialURL;
								mstrInitialURL = null;
								mstrLoadingURL = strToLoad;
								mstrLoadedURL = "";
								webView.loadUrl(strToLoad);							    
								delayUpdateAlpha();
							}
							else {
								mstrLoadedURL = mstrLoadingURL == null ? "" : mstrLoadingURL;
								mstrLoadingURL = null;
							}
							updateLoading();
						}
					}
					
					@Override
				    public boolean shouldOverrideUrlLoading(WebView wv, String url) {
						boolean bResult;
						// Links followed from a real page open in an external app unless they are
						// file: URLs or about:blank; returning true stops the web view from
						// loading them. While about:blank is the original URL nothing is diverted,
						// and a missing app is only logged.
						if(!url.equals("about:blank") && !wv.getOriginalUrl().equals("about:blank") && !url.startsWith("file:")) {
						    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
						    try {
						    	startActivity(browserIntent);
						    } catch(ActivityNotFoundException e) {
						    	Log.e(LogTag, "No app opens " + url);
						    }
						    bResult = true;
						}
						else { 
							bResult = false;
						}
						return bResult;
				    }
				});
			
				// A blank page is loaded first; the requested address is loaded once it has finished
				mstrLoadedURL = "";
			    mWebView.loadUrl("about:blank");
			    mWebView.measure(10, 10);
			    // The loading colour sits behind the nearly transparent web view until a page or
			    // an error replaces it.
			    mWebView.setBackgroundColor(mOpenHtmlData.m_nLoadingColor);
		
			    setViewAlphaIfAvailable(mWebView);
			}
			
			// Add order sets stacking: background at the bottom, web view on top; updateLoading
			// adds the loading view later and brings it to the front.
			mMainViewLayout.addView(mHtmlBackgroundView);

			mMainViewLayout.addView(mHtmlTitleTextView);
			mMainViewLayout.addView(mBackButtonView); // ideally would only add this when web view is actually displayed.
			mMainViewLayout.addView(mCloseButtonView);
			mMainViewLayout.addView(mWebView);
		}
	}
	
	/**
	 * Goes back only when two steps back exist, because the entry before the first page is the
	 * blank page; with one step the panel closes instead. Returns false when no panel is open or
	 * there is no history, leaving the press to the caller.
	 */
	boolean htmlBackPressed() {
		boolean bResult;
		if(mOpenHtmlData != null && mWebView != null && mWebView.canGoBackOrForward(-2)) {
			mWebView.goBack();
			bResult = true;
		}
		else if(mOpenHtmlData != null && mWebView != null && mWebView.canGoBackOrForward(-1)) {
			closeHtmlView();
			bResult = true;
		}
		else bResult = false;
		return bResult;
	}
	
	/**
	 * Request code that onActivityResult uses to recognise the share chooser returning.
	 */
	private final int kShareActivityRequestId = 1;
	
	/**
	 * Sends the JPEG with the optional subject and message through a chooser, adding the
	 * read-grant flag; onActivityResult closes the overlay when it returns.
	 */
	void startShareActivity(Uri uri) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		if(mOpenShareViewData != null)
		{
			String strSubject = mOpenShareViewData.m_strSubject;
			if(strSubject != null && !strSubject.isEmpty()) {
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
			}
			String strMessage = mOpenShareViewData.m_strMessage;
			if(strMessage != null && !strMessage.isEmpty()) {
				shareIntent.putExtra(Intent.EXTRA_TEXT, strMessage);
			}
		}
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setType("image/jpeg");
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(Intent.createChooser(shareIntent, "Share image with:"), kShareActivityRequestId);
	}
	
	File getShareFilePath()
	{
		// Fixed name in the cache folder, so each share overwrites the previous image.
		return new File(mContext.getCacheDir(), "ElevationEarthImage.jpeg");
	}
	
	/**
	 * Writes the bitmap as JPEG at quality 90 and makes the file readable by all apps; returns
	 * null if the file cannot be opened or written.
	 */
	File createShareImageFile(Bitmap bitmap) {
		File shareFile = getShareFilePath();
	    try {
		    FileOutputStream shareOutputStream = new FileOutputStream(shareFile);
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, shareOutputStream);
		    shareOutputStream.close();
		    shareFile.setReadable(true, false);
		    
		    Log("Saved JPEG image at " + shareFile.toString() + ". Size = " + shareFile.length());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			shareFile = null;
		} catch (IOException e) {
			e.printStackTrace();
			shareFile = null;
		}
	
		return shareFile;
	}
	
	/**
	 * Ignored unless the share overlay is open. The image is marked as received before the status
	 * views are removed, so the delayed runnable in openShareView does not add them back; a write
	 * failure closes the overlay and fires its callback.
	 */
	void setShareImage(Bitmap bitmap) {
		if(mOpenShareViewData != null) {
			mbReceivedImage = true;
			safeRemoveViewFromParent(mShareCancelButton);
			safeRemoveViewFromParent(mShareTextView);
			
			File outputFile = createShareImageFile(bitmap);			
			if(outputFile != null) {
				Uri uri = Uri.fromFile(outputFile);
				startShareActivity(uri);
			}			
			else
				closeShareView();
		}
	}

	/**
	 * Shows the dark backdrop at once; the status text and cancel button follow after 300 ms only
	 * if no image has arrived by then. Views are reused across opens, keeping their first text and
	 * colours.
	 */
	public void openShareView(PlatformAPI.OpenShareViewData openShareViewData) {
		closeAllOverlayViews();
		
		mOpenShareViewData = openShareViewData;
		mbReceivedImage = false;
		
		if(mShareBackgroundView == null) {
			mShareBackgroundView = new View(mContext);
			mShareBackgroundView.setBackgroundColor(0x9f000000);
			// Consuming every touch blocks the OsgView while a share is pending.
			mShareBackgroundView.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent e) { return true; }});
		}
		if(mShareCancelButton == null) {
			mShareCancelButton = new ImageView(mContext);
			Bitmap bmpCancel = mPlatformAPI.loadImageAssetAsBitmap("controls/HtmlClose.png");
			mShareCancelButton.setImageBitmap(bmpCancel);
			mShareCancelButton.setOnClickListener(new View.OnClickListener() {
			     public void onClick(View v) {
			    	 closeShareView();
			     }
			});
		}
		if(mShareTextView == null) {
			mShareTextView = new TextLabel(mContext);
			mShareTextView.setText("Generating image...");
			mShareTextView.setGravity(0.5f, 0.5f);
			mShareTextView.setTextColor(Color.WHITE);
		}

		mMainViewLayout.addView(mShareBackgroundView);
		Handler handler_sharestatus = new Handler();
		handler_sharestatus.postDelayed(new Runnable(){ @Override public void run() {
			if(mOpenShareViewData != null && !mbReceivedImage)
			{									
				if(mShareTextView.getParent() == null) mMainViewLayout.addView(mShareTextView);
				if(mShareCancelButton.getParent() == null) mMainViewLayout.addView(mShareCancelButton);
			}
		}}, 300);
	}
	
	void disconnectShareViews() {
		safeRemoveViewFromParent(mShareBackgroundView);
		safeRemoveViewFromParent(mShareTextView);
		safeRemoveViewFromParent(mShareCancelButton);
	}
	
	/**
	 * The callback fires once per opened share; later calls only detach views.
	 */
	public void closeShareView()
	{
		if(mOpenShareViewData != null) {
			mOpenShareViewData.CallCallback();
			mOpenShareViewData = null;
		}
		disconnectShareViews();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if(requestCode == kShareActivityRequestId)
	    {
	    	Log("Share result received");
	    	closeShareView();
	    }
	}
	
	/**
	 * Returns true when the HTML panel used the back press.
	 */
	boolean onBackPressed() {
		return htmlBackPressed();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		
		if(mOpenHtmlData==null) {
			disconnectHtmlViews();
			mHtmlBackgroundView = null;
			mHtmlLoadingView = null;
			mBackButtonView = null;
			mHtmlTitleTextView = null;
			mCloseButtonView = null;
			mWebView = null;
			// The next web view has loaded nothing.
			mstrLoadedURL = "";
		}
		if(mOpenShareViewData==null) {
			disconnectShareViews();
			mShareBackgroundView = null;
			mShareTextView = null;
			mShareCancelButton = null;
		}
	}
	
	public void sendEmail(PlatformAPI.SendEmailData sendEmailData)
	{
		// Nothing happens without a non-empty address; subject and message are added only when
		// non-empty.
		if(sendEmailData!=null && sendEmailData.m_strAddress!=null && !sendEmailData.m_strAddress.isEmpty())
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{sendEmailData.m_strAddress});
			if(sendEmailData.m_strSubject!=null && !sendEmailData.m_strSubject.isEmpty())
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, sendEmailData.m_strSubject);
			if(sendEmailData.m_strMessage!=null && !sendEmailData.m_strMessage.isEmpty())
				emailIntent.putExtra(Intent.EXTRA_TEXT, sendEmailData.m_strMessage);
			
			try {
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} catch (RuntimeException e) {
	        	Log.e(LogTag, "startActivity for email failed.");
				e.printStackTrace();
			}
		}
	}
	
	public void reviewApp()
	{
		// Opens this package's store page through a market: URI; ActivityNotFoundException, a
		// RuntimeException, is caught when no app handles it.
		Uri uri = Uri.parse("market://details?id="+mContext.getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
        	startActivity(intent);
        }
        catch(RuntimeException e) {
        	Log.e(LogTag, "startActivity for reviewApp failed.");
        	e.printStackTrace();
        }
	}
}
