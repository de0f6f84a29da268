/*
 * Routes what InputChannel reads: each frame goes to ConnectionController, and a read error of a
 * channel not stopped, end of stream included, is logged and asks SocketManager to disconnect.
 */
package com.igexin.base.core.task.net.socket;

import com.igexin.base.core.log.Logger;
import com.igexin.push.core.controller.ConnectionController;

final class InputChannelCallback {
    private final SocketManager manager;

    InputChannelCallback(SocketManager manager) {
        this.manager = manager;
    }

    void onReceive(Object frame) {
        ConnectionController.getInstance().onReceive(frame);
    }

    void onError(Exception e) {
        Logger.log("SocketManager|read : " + e.toString());
        this.manager.sendDisconnect();
    }
}
