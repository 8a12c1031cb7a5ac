package core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The threads of the intent chain that wait for a server reply; the reply receiver interrupts them. */
public class ChainHelper implements Iterable<Thread> {

    private final List<Thread> threads = new ArrayList<>();

    public synchronized void add(Thread thread) { threads.add(thread); }

    public synchronized void remove(Thread thread) { threads.remove(thread); }

    public synchronized boolean isEmpty() { return threads.isEmpty(); }

    /** Interrupts every waiting thread of the pool and empties it. */
    public synchronized void removeAll(ChainHelper pool) {
        for (Thread thread : new ArrayList<>(pool.threads)) thread.interrupt();
        threads.removeAll(new ArrayList<>(pool.threads));
    }

    public synchronized String describe() {
        StringBuilder names = new StringBuilder();
        for (Thread thread : threads) names.append(thread.getName()).append(' ');
        return threads.size() + " [" + names.toString().trim() + "]";
    }

    @Override
    public synchronized Iterator<Thread> iterator() { return new ArrayList<>(threads).iterator(); }
}
