package com.igexin.base.core.task;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The wire codec of one connection, shared by its input and output channels. A frame is a 4-byte
 * big-endian body length, then the body.
 */
public class ChannelFactory {
    private static final ChannelConfig DEFAULTS = new ChannelConfig();

    /**
     * A byte[] is sent as it is, anything else as the UTF-8 bytes of its string form.
     */
    public void writeFrame(DataOutputStream out, Object data, ChannelConfig config) throws IOException {
        // For example, the string "hi" goes out as the bytes 00 00 00 02, then 68 69.
        byte[] body = data instanceof byte[] ? (byte[]) data
                : String.valueOf(data).getBytes(StandardCharsets.UTF_8);
        // Checked before anything is written, so a body that is too long leaves the stream
        // untouched.
        checkLength(body.length, config);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    public byte[] readFrame(DataInputStream in, ChannelConfig config) throws IOException {
        int length = in.readInt();
        // A negative or oversized length is refused before the array is allocated. The default
        // limit is 1048576 bytes.
        checkLength(length, config);
        byte[] body = new byte[length];
        in.readFully(body);
        return body;
    }

    private static void checkLength(int length, ChannelConfig config) throws IOException {
        int max = (config != null ? config : DEFAULTS).maxFrameLength;
        if (length < 0 || length > max) {
            throw new IOException("frame length " + length + " out of range 0.." + max);
        }
    }
}
