/*
 * Holds one native reference-counted pointer as a long, where 0 means empty. It takes a reference
 * with the native Ref whenever it points at a non-zero address and drops it with Unref when
 * replaced or finalized.
 */
package com.dalravia.terrain;

public class OsgRefPtr implements Cloneable
{
    private long    mlpReferenced = 0;

    public OsgRefPtr()
    {
    }

    @Override
    public void finalize() throws Throwable
    {
        if (mlpReferenced != 0) Unref(mlpReferenced);
    }

    @Override
    public OsgRefPtr clone() throws CloneNotSupportedException
    {
        OsgRefPtr o = (OsgRefPtr) super.clone();
        o.mlpReferenced = this.mlpReferenced;
        // The copy takes its own reference, so the original and the copy can each release once.
        if (mlpReferenced != 0) Ref(mlpReferenced);
        return o;
    }

    public void reset(long lpReferenced)
    {
        if (mlpReferenced != 0) Unref(mlpReferenced);
        mlpReferenced = lpReferenced;
        if (mlpReferenced != 0) Ref(mlpReferenced);
    }

    public long get()
    {
        return mlpReferenced;
    }

    private native void Ref(long lpv);
    private native void Unref(long lpv);
}
