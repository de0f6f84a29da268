package com.igexin.base.core.task.net.socket;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * The socket's output, buffered, as ChannelFactory writes frames to it.
 */
final class OutputStreamWrapper extends DataOutputStream {
    /**
     * Written bytes may wait in the buffer until it is flushed or fills.
     */
    OutputStreamWrapper(OutputStream out) {
        super(new BufferedOutputStream(out));
    }
}
