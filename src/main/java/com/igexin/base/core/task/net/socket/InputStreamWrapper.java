package com.igexin.base.core.task.net.socket;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The socket's input, buffered, as ChannelFactory reads frames from it.
 */
final class InputStreamWrapper extends DataInputStream {
    /**
     * Buffering keeps the many small reads of one frame off the socket.
     */
    InputStreamWrapper(InputStream in) {
        super(new BufferedInputStream(in));
    }
}
