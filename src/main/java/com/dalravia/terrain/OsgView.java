/*
 * Wraps a native OpenSceneGraph view in an Android SurfaceView and forwards the surface lifecycle
 * and touch input to it. Construction creates the native object and registers the view as its own
 * SurfaceHolder callback, so surface creation, resize, redraw and destruction each reach the
 * native side through the stored pointer. The graphics window handle must be set with
 * setGraphicsWindowAndroid before the surface is created, because surfaceCreated and
 * surfaceDestroyed pass whatever the OsgRefPtr holds at that moment. Touch events are flattened
 * into parallel id and coordinate arrays before the native call.
 */
package com.dalravia.terrain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

public class OsgView extends SurfaceView implements SurfaceHolder.Callback2
{
	private native long createCPPClass();
	private native void destroyCPPClass( long lpOsgViewAndroid );
	private native void setModelView( long lpOsgView, long lpOsgModelView );
	private native void surfaceNeedsRedraw( long lpOsgView );
	private native void animationTimerFired( long lpOsgView );
	private native void surfaceChanged( long lpOsgView, int iWidth, int iHeight );
	private native boolean setSurface( long lpOsgView, long lpOsgGraphicsWindowAndroid, Surface surface );
	
	/**
	 * In every touch call, aTouchIds[i] pairs with coordinates at aTouchPointCoords[2i] and
	 * [2i+1]; with two fingers the arrays are {id0, id1} and {x0, y0, x1, y1}.
	 */
	private native void handleTouchDown( long lpOsgView, int iCount, int[] aTouchIds, float[] aTouchPointCoords );
	private native void handleTouchMove( long lpOsgView, int[] aTouchIds, float[] aTouchPointCoords );
	private native void handleTouchUp( long lpOsgView, int iCount, int[] aTouchIds, float[] aTouchPointCoords );
	private native void handleTouchCancel( long lpOsgView, int[] aTouchIds, float[] aTouchPointCoords );
	
	ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;
	
    public OsgView( Context context ) throws InstantiationException
    {
    	super(context);
    	CommonConstruct();
    }
    
    public OsgView( Context context, AttributeSet attrs ) throws InstantiationException
    {
    	super( context, attrs );
    	CommonConstruct();
    }
    
    public OsgView( Context context, AttributeSet attrs, int defStyle ) throws InstantiationException
    {
    	super( context, attrs, defStyle );
    	CommonConstruct();
    }

	// C++ Data
	private long mlpOsgViewAndroid; // OsgViewAndroid *
	
	/**
	 * Starts as an empty OsgRefPtr and is replaced by setGraphicsWindowAndroid; surfaceCreated
	 * reads it each time the surface appears.
	 */
	private OsgRefPtr mpGraphicsWindowAndroid; // osg::ref_ptr<OsgGraphicsWindowAndroid>

    /**
     * Shared by all three constructors so each one creates the native view and registers the
     * surface callback in the same order.
     */
    private void CommonConstruct() throws InstantiationException
    {
    	mlpOsgViewAndroid = 0;

        mpGraphicsWindowAndroid = new OsgRefPtr();

    	mlpOsgViewAndroid = createCPPClass();
    	// A zero handle means native creation failed; throwing here stops the view from being
    	// built and skips the callback registration below.
    	if ( mlpOsgViewAndroid == 0 )
    	{
			throw new InstantiationException( "Could not initialize C++ version of class" );
    	}
    	
    	// Set myself as the callback for the presence of the underlying surface
        SurfaceHolder pHolder = getHolder();
        // Without this registration the surface* methods below are never called, and the native
        // view never receives a surface or size.
        pHolder.addCallback( this );
    }
    
    public void setGraphicsWindowAndroid( OsgRefPtr pGraphicsWindowAndroid )
    {
    	// Takes effect on the next surfaceCreated; a surface that already exists is not
    	// reattached.
    	mpGraphicsWindowAndroid = pGraphicsWindowAndroid;
    }
    
    public void setModelView( long lpOsgModelView )
    {
    	setModelView( mlpOsgViewAndroid, lpOsgModelView );
    }
    
    /**
     * Releases the native view when the Java object is collected; mlpOsgViewAndroid is not cleared
     * afterwards.
     */
    public void finalize() throws Throwable
    {
    	destroyCPPClass( mlpOsgViewAndroid );
    	
    	super.finalize();
    }
    
    /**
     * Public entry point for the private native staticInit.
     */
    public static void staticInitOSG()
    {
    	staticInit();
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
    	super.onWindowVisibilityChanged(visibility);
    }
    
    public void surfaceChanged( SurfaceHolder holder, int format, int iWidth, int iHeight )
    {
    	surfaceChanged( mlpOsgViewAndroid, iWidth, iHeight );
    }
    
    public void surfaceCreated( SurfaceHolder holder )
    {
    	// Attaches the new Surface to the graphics window held in mpGraphicsWindowAndroid;
    	// surfaceDestroyed later passes null for the same window.
    	setSurface( mlpOsgViewAndroid, mpGraphicsWindowAndroid.get(), holder.getSurface() );
    }
    
    public void surfaceDestroyed( SurfaceHolder holder )
    {
    	// Detach the surface from the graphics window
    	setSurface( mlpOsgViewAndroid, mpGraphicsWindowAndroid.get(), null );
    }

    public void surfaceRedrawNeeded( SurfaceHolder holder )
    {
    	// Let the Osg view know that the surface has to be redrawn
    	surfaceNeedsRedraw( mlpOsgViewAndroid );
    }
    
    private final void logEvent( MotionEvent event )
    {
    }
	
	/**
	 * Returns true for every down, move, up and cancel action so later events of the gesture keep
	 * coming here; any other action goes to the superclass.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int iNumTouches = event.getPointerCount();
		
		// Arrays are sized from the pointer count, so all pointers currently down are reported,
		// not only the one that changed.
		float[] aTouchPointCoords = new float[iNumTouches*2];
		int[] aTouchIds = new int[iNumTouches];
		for ( int i = 0 ; i < iNumTouches ; ++i )
		{
			MotionEvent.PointerCoords pointerCoord = new MotionEvent.PointerCoords();
			event.getPointerCoords( i, pointerCoord );
			aTouchPointCoords[i*2] = pointerCoord.x;
			aTouchPointCoords[i*2+1] = pointerCoord.y;
			aTouchIds[i] = event.getPointerId( i );
		}

		if ( iNumTouches > 0 )
		{
			switch ( event.getActionMasked() )
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
				{
					// The index of the pointer that went down is passed, letting the native side
					// pick it out of the full arrays.
					handleTouchDown( mlpOsgViewAndroid, event.getActionIndex(), aTouchIds, aTouchPointCoords );
					return true;
				}
				case MotionEvent.ACTION_MOVE:
				{
					handleTouchMove( mlpOsgViewAndroid, aTouchIds, aTouchPointCoords );
					return true;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				{
					// As with down, the action index identifies which pointer was lifted.
					handleTouchUp( mlpOsgViewAndroid, event.getActionIndex(), aTouchIds, aTouchPointCoords );				
					// Always respond to an up event
					return true;
				}
				case MotionEvent.ACTION_CANCEL:
				{
					handleTouchCancel( mlpOsgViewAndroid, aTouchIds, aTouchPointCoords );
					return true;
				}
				// Breaks out of the switch so the event reaches super.onTouchEvent.
				case MotionEvent.ACTION_OUTSIDE:
				{
					break;
				}
			}
		}
		
		return super.onTouchEvent( event );
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return super.onKeyUp(keyCode, event);
	}
	
	public static native long newGraphicsWindowAndroid();
	private static native void staticInit();
}
