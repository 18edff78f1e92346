package com.ericsson.MediaFirstUC.core;

/**
 * Class to enable threads to wait
 * for an event to be set.
 *
 */
public class ManualResetEvent
{
    private final Object synchronization;
    /**
     * Volatile so the state can be seen outside the lock. All writes still take the lock so that
     * waiters are notified consistently.
     */
    private volatile boolean state;

    /**
     * Construct the ManualResetEvent with specified state.
     * @param state the state of the event.
     */
    public ManualResetEvent(boolean state)
    {
        synchronization = new Object();
        this.state = state;
    }

    /**
     * Waits for the event to be set.
     * @throws java.lang.InterruptedException
     */
    public void waitOne() throws java.lang.InterruptedException {
        synchronized(synchronization) {
            // The loop re-checks the state after each wake-up, which covers spurious wake-ups and
            // a reset that happens before the waiter runs.
            while(!state) {
                synchronization.wait();
            }
        }
    }

    /**
     * Wait Blocks the current thread until the current event is set or timeout occurs.
     * Once interrupt() method is called for the thread on which this method is
     * called, then InterruptedException is thrown and interrupted status cleared.
     * @param millisecondsTimeout the maximum time to wait in milliseconds
     * @return true if the event is set, false otherwise (timeout).
     * @throws java.lang.InterruptedException
     */
    public boolean waitOne(long millisecondsTimeout) throws java.lang.InterruptedException
    {
        synchronized (synchronization)
        {
            if(state){
                return state;
            }
            // A timeout of zero or less returns the current state at once instead of waiting
            // forever, as wait(0) would.
            if(millisecondsTimeout > 0) {
                // Waits once only, so a spurious wake-up can return false before the timeout has
                // passed.
                synchronization.wait(millisecondsTimeout);
            }
            return state;
        }
    }

    /**
     * Set the event, releasing the thread(s) blocked upon this event.
     */
    public void set() {
        synchronized(synchronization) {
            state = true;
            // Wakes every waiter. The state stays set until reset, so later waitOne calls return
            // at once.
            synchronization.notifyAll();
        }
    }

    /**
     * Reset/Clear the event. Threads calling waitOne will block
     * until the event is set again.
     */
    public void reset() {
        synchronized(synchronization) {
            state = false;
        }
    }
}
