package com.igexin.base.core.task.net.socket;

import com.igexin.base.core.task.ChannelConfig;
import com.igexin.base.core.task.ChannelFactory;

/**
 * Reads frames off the socket until stopped and hands each to its callback. An error of a channel
 * that was not stopped, end of stream included, goes to the callback too.
 */
final class InputChannel implements Runnable {
    private final ChannelFactory factory;
    private InputChannelCallback callback;
    private volatile boolean stopped;
    volatile InputStreamWrapper inputStream;
    volatile ChannelConfig config;
    volatile boolean finished;

    InputChannel(InputStreamWrapper inputStream, ChannelConfig config, ChannelFactory factory) {
        this.inputStream = inputStream;
        this.config = config;
        this.factory = factory;
    }

    void setCallback(InputChannelCallback callback) {
        this.callback = callback;
    }

    void stop() {
        this.stopped = true;
    }

    @Override
    public void run() {
        // resetConnections may drop the field while this runs.
        InputStreamWrapper in = this.inputStream;
        try {
            while (!this.stopped) {
                // The stop flag is checked only between frames, so a read that blocks ends the
                // loop only when it returns or throws.
                this.callback.onReceive(this.factory.readFrame(in, this.config));
            }
        } catch (Exception e) {
            // An error after stop is not reported, so only an unrequested failure reaches onError.
            if (!this.stopped) {
                this.callback.onError(e);
            }
        } finally {
            // Set on every exit, normal or by error, so finished means run has returned.
            this.finished = true;
        }
    }
}
