// Stand-in for the native SOCKS server (swig-style Start/Stop/fini) that lets the PC reach the
// network through the phone over Wi-Fi Direct. A small SOCKS5 server (no auth, CONNECT only) on a
// free port; only the PC at the target address is served. isRunning/getTargetAddress show what
// the PC would be offered.
package com.taldevo.utils.net;

import android.content.Context;

import com.taldevo.AppLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WindSocks {
    private static final String TAG = "WindSocks";

    private volatile ServerSocket server;
    private volatile String targetAddress;

    public WindSocks(Context context) {
    }

    public synchronized void Start(String targetAddress) {
        Stop();
        this.targetAddress = targetAddress;
        try {
            final ServerSocket serverSocket = new ServerSocket(0);
            server = serverSocket;
            AppLog.d(TAG, "Start: port " + serverSocket.getLocalPort() + " for " + targetAddress);
            startDaemon(() -> {
                while (!serverSocket.isClosed()) {
                    try {
                        Socket client = serverSocket.accept();
                        startDaemon(() -> serve(client));
                    } catch (IOException e) {
                        return;
                    }
                }
            });
        } catch (IOException e) {
            AppLog.e(TAG, "Start: " + e);
        }
    }

    public synchronized void Stop() {
        if (server != null) {
            close(server);
            server = null;
            AppLog.d(TAG, "Stop");
        }
    }

    public void fini() {
        Stop();
    }

    public boolean isRunning() {
        return server != null;
    }

    public String getTargetAddress() {
        return targetAddress;
    }

    private void serve(Socket client) {
        Socket remote = null;
        try {
            if (targetAddress != null && !client.getInetAddress().getHostAddress().equals(targetAddress)) {
                throw new IOException("not the peer: " + client.getInetAddress());
            }
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) throw new IOException("not SOCKS5");
            in.skipBytes(in.readUnsignedByte());
            out.write(new byte[]{5, 0});
            byte[] head = new byte[4];
            in.readFully(head);
            byte[] addr = new byte[head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte()];
            in.readFully(addr);
            int port = in.readUnsignedShort();
            if (head[1] != 1) {
                out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                throw new IOException("command " + head[1] + " not supported");
            }
            String host = head[3] == 3 ? new String(addr, "US-ASCII") : InetAddress.getByAddress(addr).getHostAddress();
            try {
                remote = new Socket(host, port);
            } catch (IOException e) {
                out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                throw e;
            }
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            final Socket r = remote;
            startDaemon(() -> pipe(client, r));
            pipe(r, client);
        } catch (IOException e) {
            AppLog.d(TAG, "serve: " + e.getMessage());
            close(client);
            close(remote);
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException ignored) {
        }
        close(from);
        close(to);
    }

    private static void startDaemon(Runnable r) {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
