package com.igexin.push.core.controller;

/**
 * The push layer's view of the link. Its listener hears every change of the link state and every
 * frame the server sends.
 */
public class ConnectionController {
    private static ConnectionController instance;
    private volatile boolean connected;
    private volatile Listener listener;

    public interface Listener {
        void onConnectionChanged(boolean connected);

        void onReceive(Object frame);
    }

    /**
     * Created on first use; synchronized so two threads never make two instances.
     */
    public static synchronized ConnectionController getInstance() {
        if (instance == null) {
            instance = new ConnectionController();
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void setConnected(boolean connected) {
        // The listener hears every call, even one that repeats the current state.
        this.connected = connected;
        // Copied to a local so a concurrent setListener(null) cannot clear it between the check
        // and the call.
        Listener l = this.listener;
        if (l != null) {
            l.onConnectionChanged(connected);
        }
    }

    public void onReceive(Object frame) {
        Listener l = this.listener;
        if (l != null) {
            l.onReceive(frame);
        }
    }
}
