/*
 * Runs once on a pool thread. It connects with a 20-second timeout, turns on no-delay and
 * keep-alive, and reports to ConnectCallback unless stop() was called first. finished is set
 * whatever the outcome.
 */
package com.igexin.base.core.task.net.socket;

import com.igexin.base.core.config.SdkConfig;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Connects a new socket to SdkConfig.socketHost:socketPort and hands it to the callback. stop()
 * closes the socket, which also aborts a connect in progress.
 */
final class ConnectTask implements Runnable {
    private static final int CONNECT_TIMEOUT_MS = 20000;
    private final ConnectCallback callback;
    /**
     * The socket is created with the task, so each task connects at most once.
     */
    private final Socket socket = new Socket();
    private volatile boolean stopped;
    volatile boolean finished;

    ConnectTask(ConnectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            this.socket.connect(new InetSocketAddress(SdkConfig.socketHost, SdkConfig.socketPort),
                    CONNECT_TIMEOUT_MS);
            this.socket.setTcpNoDelay(true);
            this.socket.setKeepAlive(true);
            // A stop that lands during the connect suppresses onConnected.
            if (!this.stopped) {
                this.callback.onConnected(this.socket);
            }
        } catch (Exception e) {
            // The socket is closed on any failure. A failure caused by stop() is not reported,
            // because stopped is already set.
            this.close();
            if (!this.stopped) {
                this.callback.onFailed(e);
            }
        } finally {
            this.finished = true;
        }
    }

    boolean isStopped() {
        return this.stopped;
    }

    void stop() {
        this.stopped = true;
        this.close();
    }

    private void close() {
        try {
            this.socket.close();
        } catch (Exception ignored) {
            ;
        }
    }
}
