package com.igexin.base.core.task.net.socket;

import com.igexin.base.core.log.Logger;

final class OutputChannelCallback {
    private final SocketManager manager;

    OutputChannelCallback(SocketManager manager) {
        this.manager = manager;
    }

    /**
     * A written task starts its timeout, if it has one.
     */
    void onSent(SocketTask task) {
        this.manager.addTimerTask(task);
    }

    /**
     * A write failure of a running channel drops the link, the same as a read failure.
     */
    void onError(Exception e) {
        Logger.log("SocketManager|write : " + e.toString());
        this.manager.sendDisconnect();
    }
}
