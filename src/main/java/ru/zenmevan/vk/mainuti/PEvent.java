/*
 * Signal flag: Set raises Signaled under the object lock and wakes a waiter, and IsSet checks it
 * or waits up to a timeout in milliseconds.
 */
package ru.zenmevan.vk.mainuti;

import android.os.SystemClock;

public class PEvent {
    public boolean Signaled;

    public boolean IsSet(long timeout) {
        if (Signaled) return true;
        if (timeout == 0) return false;
        synchronized (this) {
            try {
                long startTime;
                do {
                    if (Signaled)
                        return true;
                    // The remaining timeout shrinks by the time actually waited, so a wake-up
                    // after 200 of 500 ms loops with 300 left; an interrupt counts as signaled.
                    startTime = SystemClock.elapsedRealtime();
                    wait(timeout);
                    timeout -= SystemClock.elapsedRealtime() - startTime;
                } while (timeout > 0);
                return false;
            } catch (InterruptedException e) {
                return true;
            }
        }
    }

    // флаг не сбрасывается после получения события
    public void Set() {
        synchronized (this) {
            Signaled = true;
            notify();
        }
    }
}
