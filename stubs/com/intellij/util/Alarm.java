/* Stand-in for the IDE's Alarm (see README): runs requests on the Swing thread after their delay;
 * disposing it (with its parent) cancels what is pending. */
package com.intellij.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.Timer;
import java.util.ArrayList;
import java.util.List;

public class Alarm implements Disposable {
    public enum ThreadToUse { SWING_THREAD }

    private final List<Timer> pending = new ArrayList<>();
    private boolean disposed;

    public Alarm(ThreadToUse threadToUse, Disposable parent) {
        Disposer.register(parent, this);
    }

    /** Runs [request] on the EDT after [delayMs] milliseconds, unless cancelled first. */
    public void addRequest(Runnable request, long delayMs) {
        Timer[] timer = new Timer[1];
        timer[0] = new Timer((int) Math.min(Math.max(delayMs, 0), Integer.MAX_VALUE), e -> {
            synchronized (pending) {
                if (!pending.remove(timer[0])) return;
            }
            request.run();
        });
        timer[0].setRepeats(false);
        synchronized (pending) {
            if (disposed) return;
            pending.add(timer[0]);
        }
        timer[0].start();
    }

    /** Cancels every pending request; returns how many there were. */
    public int cancelAllRequests() {
        List<Timer> cancelled;
        synchronized (pending) {
            cancelled = new ArrayList<>(pending);
            pending.clear();
        }
        cancelled.forEach(Timer::stop);
        return cancelled.size();
    }

    @Override
    public void dispose() {
        synchronized (pending) {
            disposed = true;
        }
        cancelAllRequests();
    }
}
