package com.dormelio.platform;

/**
 * Native helper providing system-wide mutual exclusion.
 *
 * @see PlatformAPI#createNativeMutex()
 */
public interface MutexAPI
{
    /**
     * Creates a native mutex object.
     *
     * @return the mutex, or <tt>null</tt> if it could not be created.
     */
    Object createNativeMutex();

    /**
     * Disposes of a mutex once it is no longer needed.
     *
     * @param mutex the mutex to dispose
     */
    void disposeNativeMutex(Object mutex);

    /**
     * Locks the given mutex non-recursively.
     *
     * @param mutex the mutex to lock
     * @return a positive lock id if successful, else a negative id; either
     *      must be passed to <tt>unlockNativeMutex()</tt>.
     */
    int lockNativeMutex(Object mutex);

    /**
     * Unlocks the given mutex.
     *
     * @param mutex the mutex to unlock
     * @param lockID the ID returned from <tt>lockNativeMutex()</tt>
     * @return the ID passed in, or a negative number on error
     */
    int unlockNativeMutex(Object mutex, int lockID);
}
