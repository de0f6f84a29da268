package com.igexin.base.core.task.net.socket;

import java.util.concurrent.TimeUnit;

/**
 * One message for the push server. Once written, a task with a positive timeout and a handler is
 * tracked until its deadline; whoever matches the reply cancels it, and a cancelled task is
 * neither sent nor timed out.
 */
public class SocketTask {
    public final Object data;
    public final long timeoutSeconds;
    public final TimeoutHandler timeoutHandler;
    private volatile long startTime;
    private volatile boolean cancelled;

    public SocketTask(Object data, long timeoutSeconds, TimeoutHandler timeoutHandler) {
        this.data = data;
        this.timeoutSeconds = timeoutSeconds;
        this.timeoutHandler = timeoutHandler;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Example: started at 10000 ms with a 30 s timeout, the deadline is 40000 ms. Before
     * setStartTime it counts from 0.
     */
    long deadline() {
        return this.startTime + TimeUnit.SECONDS.toMillis(this.timeoutSeconds);
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }
}
