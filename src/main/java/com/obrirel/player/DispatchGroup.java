package com.obrirel.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts tasks in flight: notify's runnable runs once every entered task has left, at once when
 * none is pending.
 */
public class DispatchGroup {

    private int pending;
    private final List<Runnable> waiting = new ArrayList<>();

    public synchronized void enter() {
        pending++;
    }

    public void leave() {
        List<Runnable> ready;
        synchronized (this) {
            pending--;
            if (pending > 0) return;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable runnable : ready) runnable.run();
    }

    public void notify(Runnable runnable) {
        synchronized (this) {
            if (pending > 0) {
                waiting.add(runnable);
                return;
            }
        }
        runnable.run();
    }
}
