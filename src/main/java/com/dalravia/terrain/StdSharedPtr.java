/*
 * Java handle for a native shared pointer: mlpPointer is the raw object address,
 * mlppStdSharedPointerVoid a native holder that keeps it alive. reset releases the holder via
 * deallocSharedPtr, reset(other) takes a copy through copySharedPtr, and finalize releases on
 * collection.
 */
package com.dalravia.terrain;

public class StdSharedPtr implements Cloneable
{
    public static final long kNullPtr = 0;

    private long mlpPointer = kNullPtr;

    /**
     * Non-zero only while this object holds a native holder; reset() frees it exactly when it is
     * non-zero.
     */
    private long mlppStdSharedPointerVoid = kNullPtr;
	
    public StdSharedPtr()
    {
    	// Defaults already assigned
    }
    
    private StdSharedPtr( long lpPointer, long lppStdSharedPointerVoid )
    {
    	mlpPointer = lpPointer;
    	mlppStdSharedPointerVoid = lppStdSharedPointerVoid;
    }
	
    public void finalize() throws Throwable
    {
    	reset();
    }
    
    public StdSharedPtr clone() throws CloneNotSupportedException
    {
    	// The clone shares ownership of the native pointer through a holder of its own
    	StdSharedPtr clone = (StdSharedPtr) super.clone();
    	// super.clone copied the original's holder handle; clearing it means the two objects never
    	// both free the same holder when finalized.
    	clone.mlppStdSharedPointerVoid = kNullPtr;
    	clone.reset( this );
    	return clone;
    }

    public void reset()
    {
    	if ( mlppStdSharedPointerVoid != kNullPtr )
    	{
    		deallocSharedPtr( mlppStdSharedPointerVoid );
    		mlppStdSharedPointerVoid = kNullPtr;
    	}
    	mlpPointer = kNullPtr;
    }
    
    public void reset( StdSharedPtr other )
    {
    	if ( other == null || other.mlppStdSharedPointerVoid == kNullPtr )
    	{
    		reset();
    	}
    	else
    	{
    		// The current holder is passed in along with the other one, and the returned handle
    		// replaces it.
    		mlppStdSharedPointerVoid = copySharedPtr( mlppStdSharedPointerVoid, other.mlppStdSharedPointerVoid );
    		mlpPointer = other.mlpPointer;
    	}
    }
    
    public long get()
    {
    	return mlpPointer;
    }
    
    public boolean isNull()
    {
    	return mlpPointer == kNullPtr;
    }
    
    private native void deallocSharedPtr( long lppCurrent );
	private native long copySharedPtr( long lppCurrent, long lppOther );
}
