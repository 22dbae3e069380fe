/*
 * Java wrapper around a native view object: field initialization creates it, each public method
 * forwards its handle to a matching native call, and finalization destroys it.
 */
package com.dalravia.terrain;

public class ElevEarthViewImpl {

	/**
	 * Opaque native pointer, assigned once at construction and never reassigned.
	 */
	private long mlpElevEarthImplView = createCPPClass();
	
	@Override
	public void finalize() throws Throwable {
		// Native object is freed before the superclass finalizer runs.
		destroyCPPClass(mlpElevEarthImplView);
		super.finalize();
	}
	
	public boolean initElevEarthViewImpl(PlatformAPI platformAPI) {
		// platformAPI must be non-null; only its native handle crosses over.
		return initElevEarthViewImpl(mlpElevEarthImplView, platformAPI.getPlatformAPICPP());
	}
	
	public long getCPPModelView() {
		return getCPPModelView(mlpElevEarthImplView);
	}
	
	public void updateForNewScreenProperties() {
		updateForNewScreenProperties(mlpElevEarthImplView);
	}
	
	public void contextChanged() {
		 contextChanged(mlpElevEarthImplView);
	}
	
	public void saveCurrentState() {
		saveCurrentStateCPP(mlpElevEarthImplView);
	}
	
	// Native methods
	private native long createCPPClass();

	private native void destroyCPPClass(long lpElevEarthImplView);

	private native boolean initElevEarthViewImpl(long lpElevEarthImplView, long lpPlatformAPI);	

	private native long getCPPModelView(long lpElevEarthImplView);	
	
	private native void updateForNewScreenProperties(long lpElevEarthImplView);	
	
	private native void contextChanged(long lpElevEarthImplView);	
	
	private native void saveCurrentStateCPP(long lpElevEarthImplView);
	
}
