/*
 * Listens for TCP links on the given port and hands each accepted socket to a PeerLink as the
 * responding side. stop closes the listening socket; links already open are left to their owner.
 */
package com.dradevik.najwa.net;

import com.dradevik.najwa.core.Identity;
import com.dradevik.najwa.core.Msg;
import com.dradevik.najwa.core.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;

public final class LanServer {

    /** What a link reports, from its own thread. */
    public interface Handler {
        void onHandshake(PeerLink link, String fp, String name, Session session, String sas);
        void onClosed(PeerLink link, String why);
        void onMessage(PeerLink link, Msg msg);
    }

    private final Identity me;
    private final Handler handler;
    private final SecureRandom rnd;
    private final int port;
    private final String name;
    private volatile ServerSocket server;

    public LanServer(Identity me, Handler handler, SecureRandom rnd, int port, String name) {
        this.me = me;
        this.handler = handler;
        this.rnd = rnd;
        this.port = port;
        this.name = name;
    }

    public void start() throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(port));
        server = ss;
        new Thread(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    PeerLink.open(s, me, handler, rnd, false, name).start();
                } catch (IOException e) {
                    if (!ss.isClosed()) NetLog.log("LanServer", "accept failed: " + e);
                }
            }
        }, "najwa-server").start();
        NetLog.log("LanServer", "listening on " + port);
    }

    public void stop() {
        ServerSocket ss = server;
        if (ss != null) {
            try { ss.close(); } catch (IOException ignored) { }
        }
    }
}
