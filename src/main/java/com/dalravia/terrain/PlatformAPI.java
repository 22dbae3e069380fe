/*
 * Gathers device facts (SDK level, screen size and DPI, status bar height, metric locale, settings
 * directory, expansion file) into PlatformAPIData and hands them with the AssetManager to a native
 * object whose pointer is kept for the object's lifetime. Native code then calls back into this
 * class to show UI, share, email or run functions; each such request becomes a Message posted to a
 * Handler whose handleMessage dispatches on msg.what to MainActivity or the earth-view fragment.
 * Asset helpers read bitmaps, directory listings and raw bytes through the same AssetManager.
 */
package com.dalravia.terrain;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

public class PlatformAPI
{
	private static final String LogTag = "PlatformAPI";
	
	// Pointer to the C++ data block
	private final long mlpPlatformAPI;
	
	/**
	 * Kept as a field so the asset helpers below read through the same manager that was given to
	 * native code.
	 */
	private final AssetManager mAssetManager;
	
	/**
	 * The Activity is expected to be a MainActivity, since it is cast to one to read the expansion
	 * file names.
	 */
	public PlatformAPI( Activity obj )
	{
		PlatformAPIData pad = new PlatformAPIData();
		pad.miAndroidVersion = Build.VERSION.SDK_INT;
		pad.mbGooglePlay = true;
		
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = obj.getWindowManager();
		wm.getDefaultDisplay().getMetrics(dm);
		pad.miScreenPixelsX = dm.widthPixels;
		pad.miScreenPixelsY = dm.heightPixels;
		pad.mfScreenDPIX = dm.xdpi;
		pad.mfScreenDPIY = dm.ydpi;
		
		// Looks up the system status bar height resource; when the platform has no such resource
		// the height is 0.
		int iResourceId = obj.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if ( iResourceId > 0 )
		{
			pad.miStatusBarPixelsY = obj.getResources().getDimensionPixelSize(iResourceId);
		}
		else
		{
			pad.miStatusBarPixelsY = 0;
		}
		
		// Only the US locale uses non-metric distances
		Locale l = Locale.getDefault();
		// Compares the three-letter country code, so a default locale of en_US gives "USA" and a
		// non-metric setting, while en_GB gives metric.
		if ( l.getISO3Country().equals("USA") )
		{
			pad.mbMetricLocale = false;
		}
		else
		{
			pad.mbMetricLocale = true;
		}
		
		Context context = obj.getApplicationContext();

		// The app's private files directory path is passed down as the place for settings.
		pad.mstrSettingsDir = context.getFilesDir().getPath();
		
	    // Let's ask the activity for the names of the expansion files
		MainActivity oMainActivity = (MainActivity)obj;
	    if ( oMainActivity != null )
	    {
	    	// Only the first name is passed on, and an empty first name or an empty array both
	    	// give an empty string.
	    	String[] astrExpansionFiles = oMainActivity.getExpansionFilePathNames();

	    	// Only a single expansion file is used
	    	if ( astrExpansionFiles.length > 0 && astrExpansionFiles[0].length() > 0 )
	    	{
	    		pad.mstrExpansionFile1 = astrExpansionFiles[0];
	    	}
	    	else
	    	{
	    		pad.mstrExpansionFile1 = "";
	    	}
	    }
		
		// Stash the AssetManager and pass it down to C++
		mAssetManager = context.getAssets();
		
		// A zero result is only logged; the object is still built and later calls pass the zero
		// pointer on.
		mlpPlatformAPI = createCPPData( pad, mAssetManager );

		if ( mlpPlatformAPI == 0 )
		{
			Log.e( LogTag, "PlatformAPI initialization failed." );
		}

		// Runs after native setup so the handler exists before any request is sent to it.
		CreateHandler();
	}
	
	public void screenPropertiesChanged()
	{
	}
	
    /**
     * Created with Handler's no-argument constructor, so it is bound to the Looper of the thread
     * that constructs PlatformAPI; messages run on that thread.
     */
    private Handler muiThreadHandler; // UIThread handler
    
    /**
     * Each id selects one case in HandlerForUIThread.handleMessage; an id with no case is silently
     * ignored there.
     */
    private final static int kSetStatusMessageId         = 1;
    private final static int kExecuteFunctionOnGUIThread = 2;
    private final static int kOpenHtmlViewMessageId      = 3;
    private final static int kCancelHtmlViewMessageId    = 4;
    private final static int kOpenShareViewMessageId     = 5;
    private final static int kCancelShareViewMessageId   = 6;
    private final static int kSetShareImageMessageId     = 7;
    private final static int kSendEmailMessageId         = 8;
    private final static int kReviewAppMessageId         = 9;
    
    /**
     * Separated from the constructor but only called from it, after the native data is created.
     */
    private void CreateHandler()
    {
        // Create the handler object
        muiThreadHandler = new HandlerForUIThread();
    }

	private native long createCPPData( PlatformAPIData oAPIData, AssetManager mgr );
	private native void destroyCPPData( long lpPlatformAPI );
	/**
	 * Invokes the native function held behind the given pointer; used both directly and from the
	 * handler.
	 */
	public static native void callStdFunction_Void__Void( long p_StdSharedPtr );
	
	/**
	 * Frees the native data block when this object is collected.
	 */
	public void finalize() throws Throwable
	{
		destroyCPPData( mlpPlatformAPI );
		
		super.finalize();
	}
	
	public long getPlatformAPICPP()
	{
		return mlpPlatformAPI;
	}
	
	/**
	 * Values passed unchanged to the native stateChange to report lifecycle steps.
	 */
	public final static int kStateStart = 0;
	public final static int kStateStop = 1;
	public final static int kStatePause = 2;
	public final static int kStateResume = 3;

	private native void stateChange( long lpPlatformAPI, int iStartStopPauseResume );
	
	public void stateChange( int iStartStopPauseResume )
	{
		stateChange( mlpPlatformAPI, iStartStopPauseResume );
	}

	/**
	 * Static so it holds no reference to the PlatformAPI instance; all UI work goes through static
	 * MainActivity accessors.
	 */
	static class HandlerForUIThread extends Handler
	{
		@Override
		public void handleMessage( Message msg )
		{
			switch ( msg.what )
			{
				case kSetStatusMessageId:
				{
					// arg1 carries the visibility flag, 1 for shown and 0 for hidden, as set by
					// setStatusBarVisibility.
					MainActivity.ShowStatusBar( msg.arg1 != 0 );
					return;
				}
				case kExecuteFunctionOnGUIThread:
				{
					// The StdSharedPtr in msg.obj keeps the native function alive until this
					// point; a null object is skipped.
					StdSharedPtr p_StdSharedPtr = (StdSharedPtr)msg.obj;
		            if ( p_StdSharedPtr != null )
		            {
		            	callStdFunction_Void__Void( p_StdSharedPtr.get() );
		            }
		            return;
				}
				case kOpenHtmlViewMessageId:
				{
					// If no fragment is present the data is dropped, and its finalizer still fires
					// the callback when it is collected.
					OpenHtmlData openHtmlData = (OpenHtmlData)msg.obj;
					ElevEarthViewFragment frag = MainActivity.getEarthViewFragment();
					if ( frag != null ) frag.openHtmlView( openHtmlData );
					// OpenHtmlData is now dead, but will call the callback if needed when it gets garbage collected
					return;
				}
				case kCancelHtmlViewMessageId:
				{
					ElevEarthViewFragment frag = MainActivity.getEarthViewFragment();
					if ( frag != null )
					{
						frag.closeHtmlView();
					}
					return;
				}
				case kOpenShareViewMessageId:
				{
					OpenShareViewData openShareViewData = (OpenShareViewData)msg.obj;
					ElevEarthViewFragment frag = MainActivity.getEarthViewFragment();
					if ( frag != null ) frag.openShareView( openShareViewData );
					// OpenShareViewData is now dead, but will call the callback if needed when it gets garbage collected
					return;
				}
				case kCancelShareViewMessageId:
				{
					ElevEarthViewFragment frag = MainActivity.getEarthViewFragment();
					if ( frag != null )
					{
						frag.closeShareView();
					}
					return;
				}
				case kSetShareImageMessageId:
				{
					ElevEarthViewFragment frag = MainActivity.getEarthViewFragment();
					if ( frag != null )
					{
						// The bitmap built in setShareImage; it is discarded when no fragment is
						// present.
						Bitmap bmp = (Bitmap)msg.obj;
						frag.setShareImage( bmp );
					}
					return;
				}
				case kSendEmailMessageId:
				{
		            ElevEarthViewFragment frag = MainActivity.getEarthViewFragment();
		            SendEmailData sendEmailData = (SendEmailData)msg.obj;
		            // Both the fragment and the email data must be present, otherwise the request
		            // is dropped.
		            if ( frag != null && sendEmailData != null )
		            {
		            	frag.sendEmail( sendEmailData );
		            }
		            return;
				}
				case kReviewAppMessageId:
				{
		            ElevEarthViewFragment frag = MainActivity.getEarthViewFragment();
					if ( frag != null ) frag.reviewApp();
					return;
				}
			}
		}
	}
	
	/**
	 * Encodes the flag into arg1 because Message carries ints cheaply without an object.
	 */
	public void setStatusBarVisibility( boolean bVisible )
	{
		Message m = muiThreadHandler.obtainMessage();
		m.what = kSetStatusMessageId;
		m.arg1 = bVisible ? 1 : 0;
		muiThreadHandler.sendMessage( m );
	}
	
	/**
	 * Carries page address, sizing in inches, colours and a completion callback from native code
	 * to the HTML view.
	 */
	public static class OpenHtmlData
	{
	    String m_strTitle;
	    String m_strAddress;
	    
	    float m_fMaxWidthInches;
	    float m_fMinWidthInches;
	    float m_fMaxHeightInches;
	    float m_fAspectRatioWH;
	    float m_fMarginInches;

		boolean m_bIsFile;
		
	    float m_fBorderWidthInches;
	    float m_fTitleHeightInches;
	    
	    int m_nBorderColor;
	    int m_nTitleTextColor;
	    int m_nLoadingColor;

		StdSharedPtr m_pCallback_Void__Void; // C++
		
		// The callback is called when the data gets garbage collected
		protected void finalize() throws Throwable
		{
			super.finalize();
			CallCallback();
		}
		
		/**
		 * Fires the callback at most once: after the call the pointer is reset, so a second call
		 * finds it null.
		 */
		void CallCallback()
		{
			if ( !m_pCallback_Void__Void.isNull() )
			{
				callStdFunction_Void__Void( m_pCallback_Void__Void.get() );
				m_pCallback_Void__Void.reset();
			}
		}
	}

	/**
	 * Queued even when already on the UI thread, so the view opens on a later loop pass.
	 */
	public void openHtmlView( OpenHtmlData openHtmlData )
	{
		Message m = muiThreadHandler.obtainMessage();
		m.what = kOpenHtmlViewMessageId;
		m.obj = openHtmlData;
		muiThreadHandler.sendMessage( m );
	}
	
	public void cancelHtmlView()
	{
		Message m = muiThreadHandler.obtainMessage();
		m.what = kCancelHtmlViewMessageId;
		m.obj = null;
		muiThreadHandler.sendMessage( m );
	}
	
	/**
	 * The callback follows the same rule as OpenHtmlData: it runs when the object is finalized.
	 */
	public static class OpenShareViewData
	{
		StdSharedPtr m_pCallback_Void__Void;
		
	    String m_strLocationName;
	    String m_strSubject;
	    String m_strMessage;

		// The callback is called when the data gets garbage collected
		protected void finalize() throws Throwable
		{
			super.finalize();
			CallCallback();
		}
		
		void CallCallback()
		{
			if ( !m_pCallback_Void__Void.isNull() )
			{
				callStdFunction_Void__Void( m_pCallback_Void__Void.get() );
				m_pCallback_Void__Void.reset();
			}
		}
	}
	
	public void openShareView( OpenShareViewData openShareViewData )
	{
		Message m = muiThreadHandler.obtainMessage();
		m.what = kOpenShareViewMessageId;
		m.obj = openShareViewData;
		muiThreadHandler.sendMessage( m );
	}
	
	public void cancelShareView()
	{
		Message m = muiThreadHandler.obtainMessage();
		m.what = kCancelShareViewMessageId;
		m.obj = null;
		muiThreadHandler.sendMessage( m );
	}
	
	public static class SendEmailData
	{
	    String m_strAddress;
	    String m_strSubject;
	    String m_strMessage;
	}

	/**
	 * Posts the address, subject and message to the fragment's email handling on the handler
	 * thread.
	 */
	public void doSendEmail( SendEmailData sendEmailData )
	{
		Message m = muiThreadHandler.obtainMessage();
		m.what = kSendEmailMessageId;
		m.obj = sendEmailData;
		muiThreadHandler.sendMessage( m );
	}
	
	public void doReviewApp()
	{
		Message m = muiThreadHandler.obtainMessage();
		m.what = kReviewAppMessageId;
		m.obj = null;
		muiThreadHandler.sendMessage( m );
	}
	
	// C++
	private void setShareImage( int iWidth, int iHeight, int[] pPixels )
	{
		// Builds an ARGB_8888 bitmap from width*height packed int pixels, row by row, before
		// handing it to the handler thread.
		Bitmap bmp = Bitmap.createBitmap( pPixels, iWidth, iHeight, Bitmap.Config.ARGB_8888 );

	    // Use the UIThread handler, storing the image in msg.obj
		Message m = muiThreadHandler.obtainMessage();
		m.what = kSetShareImageMessageId;
		m.obj = bmp;
		muiThreadHandler.sendMessage( m );
	}
	
	// C++
	private void executeFunctionOnGUIThread( StdSharedPtr pFunc )
	{
		// Call directly when already on the UI thread, otherwise post it there
		if ( muiThreadHandler.getLooper() == Looper.myLooper() )
		{
			callStdFunction_Void__Void( pFunc.get() );
		}
		else
		{
			// Sending pFunc as msg.obj keeps the Java wrapper, and with it the native shared
			// pointer, reachable until the handler runs it.
			Message m = muiThreadHandler.obtainMessage();
			m.what = kExecuteFunctionOnGUIThread;
			m.obj = pFunc;
			muiThreadHandler.sendMessage( m );
		}
	}
	
	/**
	 * Returns null when the asset cannot be opened, when decoding runs out of memory, or when the
	 * stream does not decode to an image.
	 */
	public Bitmap loadImageAssetAsBitmap( String assetRelPath )
	{
		Bitmap bmp = null;
		try
		{
			InputStream is = mAssetManager.open( assetRelPath );
			bmp = BitmapFactory.decodeStream( is );
			is.close();
		}
		catch ( IOException e )
		{
			Log.e( "TNI", "loadImageAssetAsBitmap: IOException: " + e.toString() );
		}
		catch ( OutOfMemoryError e )
		{
			Log.e( "TNI", "loadImageAssetAsBitmap: Out of Memory: " + e.toString() );
		}
		return bmp;
	}
	
	/**
	 * Returns null if listing fails; a directory that exists but is empty yields an empty array.
	 */
	public String[] getAssetFileNamesInDir( String dir )
	{
		String[] astrFiles = null;
		try
		{
			astrFiles = mAssetManager.list( dir );
		}
		catch ( IOException e )
		{
		}
		return astrFiles;
	}
	
	// Reads the asset into a direct buffer; the number of bytes read is stored
	// big-endian in the last 4 bytes of the buffer
	public ByteBuffer loadRawAsset( String assetRelPath )
	{
		// Example: a 100-byte asset reporting 100 available gets an 8192-byte buffer, bytes 0..99
		// hold the data and bytes 8188..8191 hold 100.
		ByteBuffer buf;
		try
		{
			buf = null;
			InputStream is = mAssetManager.open( assetRelPath );
			int iAvailable = is.available();
			int iBytesRead = 0;
			boolean bDone = false;
			while ( !bDone )
			{
				// Grow the buffer, keeping what has been read so far
				int iReadSize = Math.max( iAvailable + 4, Math.max( iBytesRead, 8192 ) );
				// The read size is at least 8192 and at least what was already read, so a long
				// asset roughly doubles the buffer each pass: 8192, then 16384, then 32768.
				int iBufferSize = iBytesRead + iReadSize;
				ByteBuffer newBuf = ByteBuffer.allocateDirect( iBufferSize );
				if ( buf != null )
				{
					// Copies the earlier contents into the start of the larger buffer so read
					// offsets continue from iBytesRead.
					newBuf.put( buf.array() );
				}
				buf = newBuf;
				while ( iReadSize > 0 )
				{
					// Reads into the space after the data already held, up to the unread part of
					// the current chunk.
					int iRead = is.read( buf.array(), iBytesRead, iReadSize );
					if ( iRead < 0 )
					{
						// Make sure there is room for the length
						if ( iReadSize < 4 )
						{
							// When fewer than 4 free bytes remain at end of stream, the buffer is
							// extended to exactly data length plus 4.
							iBufferSize = iBytesRead + 4;
							newBuf = ByteBuffer.allocateDirect( iBufferSize );
							newBuf.put( buf.array() );
							buf = newBuf;
						}
						// The length is written at the very end of the buffer, so any unused gap
						// between the data and the length is left as allocated.
						buf.put( iBufferSize - 4, (byte)( iBytesRead >> 24 ) );
						buf.put( iBufferSize - 3, (byte)( iBytesRead >> 16 ) );
						buf.put( iBufferSize - 2, (byte)( iBytesRead >> 8 ) );
						buf.put( iBufferSize - 1, (byte)( iBytesRead >> 0 ) );
						iReadSize = 0;
						bDone = true;
					}
					else
					{
						iBytesRead += iRead;
						iReadSize -= iRead;
					}
				}
			}
			is.close();
			return buf;
		}
		catch ( IOException e )
		{
			// On any read error the caller gets null rather than a partial buffer.
			buf = null;
		}
		return buf;
	}

	/**
	 * Plain value holder filled in the constructor and passed once to createCPPData.
	 */
	private static class PlatformAPIData
	{
		int miAndroidVersion;

		int miScreenPixelsX;
		int miScreenPixelsY;
		float mfScreenDPIX;
		float mfScreenDPIY;
		
	    int miStatusBarPixelsY;
	    
		boolean mbGooglePlay;
		boolean mbMetricLocale;
		
		String mstrSettingsDir;
		String mstrExpansionFile1;
	}
}
