/*
 * Reads and creates engine objects in native memory directly. Each object is a row of 32-bit int
 * slots starting at its handle, where the engine library writes a call's kind, arguments and
 * count. Tests take handles from app fields through field(), then read slots with read().
 * newFunction and newOwnedFunction allocate zeroed objects wrapped in StdSharedPtr for the app to
 * call back. Memory is reached through sun.misc.Unsafe, taken from its private singleton field.
 */
package com.dalravia.terrain;

import sun.misc.Unsafe;

import java.lang.reflect.Field;

/** Reads what the engine stand-in (stubs/native/Terrain.c) noted in one of its objects. */
final class Engine
{
    // Slots of an object, and the kinds of call noted in LAST, as Terrain.c lays them out.
    static final int REFS = 0, CALLS = 1, LAST = 2, ARG = 3, ARG2 = 4;
    /**
     * Values of the LAST slot, naming the engine call last made on the object.
     */
    static final int INIT = 1, MODEL_VIEW = 2, UPDATE_SCREEN = 3, CONTEXT_CHANGED = 4, SAVE_STATE = 5,
        STATE_CHANGE = 6, SURFACE_CHANGED = 7, SURFACE_SET = 8, REDRAW = 9, ANIMATION_TIMER = 10,
        TOUCH_DOWN = 11, TOUCH_MOVE = 12, TOUCH_UP = 13, TOUCH_CANCEL = 14, FUNCTION_CALL = 15;

    /**
     * Unsafe.getUnsafe refuses ordinary callers, so the instance is read from its theUnsafe field
     * instead.
     */
    private static final Unsafe UNSAFE;
    static
    {
        try
        {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (Unsafe)f.get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    static int read(long handle, int slot)
    {
        // Slot n lies 4n bytes past the handle; for ARG2 (4) that is handle + 16.
        return UNSAFE.getInt(handle + 4L * slot);
    }

    /** A new engine function object for a StdSharedPtr; FUNCTION_CALL notes each call in it. */
    static StdSharedPtr newFunction() throws ReflectiveOperationException
    {
        return sharedPtr(0);
    }

    /** The same as the engine hands it out, owned by a holder: its REFS slot counts the owners. */
    static StdSharedPtr newOwnedFunction() throws ReflectiveOperationException
    {
        return sharedPtr(1);
    }

    private static StdSharedPtr sharedPtr(int owners) throws ReflectiveOperationException
    {
        // 20 bytes are the five int slots REFS through ARG2, all zeroed before REFS is set.
        long f = UNSAFE.allocateMemory(20);
        UNSAFE.setMemory(f, 20, (byte)0);
        UNSAFE.putInt(f + 4L * REFS, owners);
        long holder = 0;
        // Only an owned function gets a holder: eight bytes holding the object's address; with no
        // owners the holder handle stays 0.
        if (owners > 0)
        {
            holder = UNSAFE.allocateMemory(8);
            UNSAFE.putLong(holder, f);
        }
        // StdSharedPtr's private (object, holder) constructor wraps both handles.
        java.lang.reflect.Constructor<StdSharedPtr> c = StdSharedPtr.class.getDeclaredConstructor(long.class, long.class);
        c.setAccessible(true);
        return c.newInstance(f, holder);
    }

    /** A field of the app's: of owner, or static when owner is a Class. */
    static Object field(Object owner, String name) throws ReflectiveOperationException
    {
        Class<?> c = owner instanceof Class ? (Class<?>)owner : owner.getClass();
        // Searches the class and then its superclasses for the first that declares the name.
        while (!java.util.Arrays.stream(c.getDeclaredFields()).anyMatch(d -> d.getName().equals(name)))
            c = c.getSuperclass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // For a static field the owner argument is ignored, so passing the Class works.
        return f.get(owner);
    }
}
