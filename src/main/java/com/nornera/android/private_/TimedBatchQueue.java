package com.nornera.android.private_;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds items until their delay is due, then flushes every item due at that moment as one batch,
 * on the given thread. Items are added and removed on that thread too.
 */
public abstract class TimedBatchQueue<T>
{
    private final MessageHandlerThread thread;
    /**
     * Insertion order gives batches in add order. Re-adding an item changes its due time but keeps
     * its place.
     */
    private final Map<T, Long> dueTimes = new LinkedHashMap<T, Long>();
    private final Runnable flushDue = new Runnable()
    {
        @Override
        public void run()
        {
            List<T> due = new ArrayList<T>();
            // The same clock as the due times set in add.
            long now = SystemClock.uptimeMillis();
            for (Iterator<Map.Entry<T, Long>> it = dueTimes.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry<T, Long> entry = it.next();
                if (entry.getValue() <= now)
                {
                    due.add(entry.getKey());
                    it.remove();
                }
            }
            if (!due.isEmpty())
            {
                flush(due);
            }
        }
    };

    public TimedBatchQueue(MessageHandlerThread thread)
    {
        this.thread = thread;
    }

    public abstract void flush(List<T> items);

    public void add(long delayMs, T item)
    {
        dueTimes.put(item, SystemClock.uptimeMillis() + delayMs);
        // One run is posted per add. Items due together leave with the first run, so later runs
        // find nothing and flush nothing.
        thread.postDelayed(flushDue, delayMs, TimeUnit.MILLISECONDS);
    }

    public void remove(T item)
    {
        // A removed item is never flushed; its posted run still happens and skips it.
        dueTimes.remove(item);
    }
}
