/*
 * Keeps one process-wide flag, guarded by the class lock, recording whether dasl-android counts as
 * loaded. ensureLoaded loads it once and turns a load Error into a RuntimeException.
 */
package com.obmelia.dasland;

final class NativeLoader
{
    private static boolean loaded = false;

    static synchronized void ensureLoaded() throws RuntimeException
    {
        if (!loaded)
        {
            try
            {
                System.loadLibrary("dasl-android");
                loaded = true;
            }
            catch (Error ex)
            {
                throw new RuntimeException("Could not load dasland native library");
            }
        }
    }

    static synchronized void markLoaded()
    {
        loaded = true;
    }
}
