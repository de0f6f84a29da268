package com.igexin.base.core.task;

/**
 * Settings of the channels of one connection; SocketManager.setConfig swaps them while the
 * connection is live. A null config means these defaults.
 */
public class ChannelConfig {
    /** The largest frame body, in bytes, read or written. */
    public int maxFrameLength = 1024 * 1024;
}
