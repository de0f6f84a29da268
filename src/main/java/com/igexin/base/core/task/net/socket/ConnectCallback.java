package com.igexin.base.core.task.net.socket;

import com.igexin.base.core.log.Logger;

import java.net.Socket;

/**
 * Passes the outcome of a ConnectTask on to SocketManager.
 */
final class ConnectCallback {
    private final SocketManager manager;

    ConnectCallback(SocketManager manager) {
        this.manager = manager;
    }

    /**
     * If setupSocket fails it has already asked for a disconnect, and the ready flag then finds no
     * live link.
     */
    void onConnected(Socket socket) {
        this.manager.setupSocket(socket);
        this.manager.sendFlag(true);
    }

    /**
     * A failed connect is logged, then handled as a disconnect.
     */
    void onFailed(Exception e) {
        Logger.log("SocketManager|connect failed : " + e.toString());
        this.manager.sendDisconnect();
    }
}
