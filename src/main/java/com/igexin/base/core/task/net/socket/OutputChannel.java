package com.igexin.base.core.task.net.socket;

import com.igexin.base.core.task.ChannelConfig;
import com.igexin.base.core.task.ChannelFactory;

/**
 * Takes SocketManager's pending tasks in order, writes each one that is not cancelled and tells
 * its callback, until stopped. A write error of a channel that was not stopped goes to the
 * callback.
 */
final class OutputChannel implements Runnable {
    private final ChannelFactory factory;
    private OutputChannelCallback callback;
    private volatile boolean stopped;
    volatile OutputStreamWrapper outputStream;
    volatile ChannelConfig config;
    volatile boolean finished;

    OutputChannel(OutputStreamWrapper outputStream, ChannelConfig config, ChannelFactory factory) {
        this.outputStream = outputStream;
        this.config = config;
        this.factory = factory;
    }

    void setCallback(OutputChannelCallback callback) {
        this.callback = callback;
    }

    /**
     * Also wakes the thread that waits for a task, so it ends.
     */
    void stop() {
        // The flag is set before the signal, so a woken nextTask sees it and returns null.
        this.stopped = true;
        SocketManager manager = SocketManager.getInstance();
        manager.taskLock.lock();
        try {
            manager.taskAvailable.signalAll();
        } finally {
            manager.taskLock.unlock();
        }
    }

    @Override
    public void run() {
        // resetConnections may drop the field while this runs.
        OutputStreamWrapper out = this.outputStream;
        try {
            SocketTask task;
            // A null task means stopped; the loop has no other normal exit.
            while ((task = this.nextTask()) != null) {
                // A task cancelled while it was pending is dropped unsent and gets no timer.
                if (!task.isCancelled()) {
                    this.factory.writeFrame(out, task.data, this.config);
                    // Reached only after a write that did not throw.
                    this.callback.onSent(task);
                }
            }
        } catch (Exception e) {
            if (!this.stopped) {
                this.callback.onError(e);
            }
        } finally {
            this.finished = true;
        }
    }

    /**
     * Waits for the next pending task; null once stopped.
     */
    private SocketTask nextTask() throws InterruptedException {
        SocketManager manager = SocketManager.getInstance();
        manager.taskLock.lock();
        try {
            // The flag is read under the lock that stop signals with, so a stop cannot fall
            // between this check and the await.
            while (!this.stopped) {
                SocketTask task = (SocketTask) manager.pendingTasks.poll();
                if (task != null) {
                    return task;
                }
                // An interrupt here leaves run through its catch; any other wakeup polls the queue
                // again.
                manager.taskAvailable.await();
            }
            return null;
        } finally {
            manager.taskLock.unlock();
        }
    }
}
