package com.igexin.base.core.task.net.socket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.igexin.push.core.controller.ConnectionController;

/**
 * Runs SocketManager's link changes in order on a thread of its own: code 0 connects, 4
 * disconnects, 5 carries the ready flag.
 */
final class SocketHandler extends Handler {
    private final SocketManager manager;

    SocketHandler(SocketManager manager) {
        super(startLooper());
        this.manager = manager;
    }

    private static Looper startLooper() {
        // All messages run on this one looper thread, so connect and disconnect never overlap.
        HandlerThread thread = new HandlerThread("SocketManager");
        thread.start();
        return thread.getLooper();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Ignored while the link is up or a connect or channel task still runs.
                if (!this.manager.isConnected() && this.manager.isIdle()) {
                    this.manager.reconnectTcp();
                }
                break;
            case 5:
                // A true flag counts only while the link is up and has a writer; otherwise nothing
                // changes.
                if (Boolean.TRUE.equals(msg.obj)) {
                    if (this.manager.isConnected() && this.manager.outputChannel != null) {
                        ConnectionController.getInstance().setConnected(true);
                    }
                    break;
                }
                // Not ready: the link is dropped as on code 4.
            case 4:
                // closeAll first: disconnect only drops the references.
                this.manager.closeAll();
                // Runs whether or not the link was up, so a repeated 4 is harmless.
                this.manager.cancelAllAlarms();
                this.manager.disconnect();
                break;
            default:
                break;
        }
    }
}
