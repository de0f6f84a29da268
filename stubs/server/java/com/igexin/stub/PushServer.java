package com.igexin.stub;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push server that SocketManager connects to: a TCP server on 127.0.0.1 that
 * reads frames (a 4-byte big-endian length, then the body) and answers each with "re:" and its
 * body, except bodies that start with "noreply". It can also send an unasked frame to its clients
 * or close their connections.
 */
public class PushServer implements Closeable {
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    /** Starts listening at once; port 0 takes a free one. */
    public PushServer(int port) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept);
    }

    public int getPort() {
        return this.server.getLocalPort();
    }

    public void send(String text) throws IOException, InterruptedException {
        for (Socket client : this.awaitClients()) {
            write(client, text);
        }
    }

    public void closeClients() throws IOException, InterruptedException {
        for (Socket client : this.awaitClients()) {
            client.close();
        }
    }

    @Override
    public void close() throws IOException {
        this.server.close();
        for (Socket client : this.clients) {
            client.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = this.server.accept();
                this.clients.add(client);
                daemon(() -> this.serve(client));
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            while (true) {
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                String text = new String(body, StandardCharsets.UTF_8);
                if (!text.startsWith("noreply")) {
                    write(c, "re:" + text);
                }
            }
        } catch (IOException endOfStream) {
            this.clients.remove(client);
        }
    }

    /** A client that has just connected may not be accepted yet. */
    private List<Socket> awaitClients() throws InterruptedException {
        for (int i = 0; i < 500 && this.clients.isEmpty(); i++) {
            Thread.sleep(10);
        }
        return this.clients;
    }

    private static void write(Socket client, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        synchronized (client) {
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "PushServer");
        t.setDaemon(true);
        t.start();
    }
}
