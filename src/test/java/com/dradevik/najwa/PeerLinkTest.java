/*
 * Checks one encrypted link over real sockets: a LanServer and a client PeerLink complete a
 * handshake through a relay that alters client frames after the third, exchange identities, and
 * the server then rejects the first altered frame and closes the link. Side records callbacks with
 * latches, so the test thread can wait on them.
 */
package com.dradevik.najwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dradevik.najwa.core.Identity;
import com.dradevik.najwa.core.Msg;
import com.dradevik.najwa.core.Protocol;
import com.dradevik.najwa.core.Session;
import com.dradevik.najwa.net.LanServer;
import com.dradevik.najwa.net.PeerLink;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PeerLinkTest {

    /** Records what one side of a link reports. */
    static final class Side implements LanServer.Handler {
        /**
         * ready fires once on handshake and closed once on close; the test thread awaits each
         * latch with a timeout.
         */
        final CountDownLatch ready = new CountDownLatch(1), closed = new CountDownLatch(1);
        final List<String> got = new CopyOnWriteArrayList<>();
        volatile String fp;
        /**
         * fp is written before the countdown, so after await returns the fingerprint is visible to
         * the test thread.
         */
        @Override public void onHandshake(PeerLink l, String f, String n, Session s, String sas) { fp = f; ready.countDown(); }
        @Override public void onClosed(PeerLink l, String why) { closed.countDown(); }
        @Override public void onMessage(PeerLink l, Msg m) { got.add(m.text()); }
    }

    /** Relays one connection to the server, flipping a byte in each client frame after the third. */
    private static int tamperingRelay(int serverPort) throws Exception {
        ServerSocket relay = new ServerSocket(0);
        new Thread(() -> {
            try (Socket client = relay.accept(); Socket server = new Socket("127.0.0.1", serverPort)) {
                // Server-to-client bytes are copied unchanged on a separate thread; only the
                // client's frames are rewritten.
                new Thread(() -> { try { server.getInputStream().transferTo(client.getOutputStream()); } catch (Exception ignored) { } }).start();
                DataInputStream in = new DataInputStream(client.getInputStream());
                DataOutputStream out = new DataOutputStream(server.getOutputStream());
                // Each frame is a 4-byte length followed by that many bytes. Flipping the final
                // bit of frames 4 and later leaves the handshake and the first text intact. The
                // assertions show that "first" is the client's third frame and "second" its
                // fourth.
                for (int frame = 1; ; frame++) {
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    if (frame > 3) b[b.length - 1] ^= 1;
                    out.writeInt(b.length);
                    out.write(b);
                }
            } catch (Exception ignored) { }
        }).start();
        return relay.getLocalPort();
    }

    @Test
    public void linkCarriesMessagesAndDropsAnAlteredFrame() throws Exception {
        SecureRandom r = new SecureRandom();
        Identity alice = Identity.generate(r), bob = Identity.generate(r);
        Side server = new Side(), client = new Side();
        int port;
        // Borrows a free ephemeral port, then releases it for the LanServer to bind.
        try (ServerSocket probe = new ServerSocket(0)) { port = probe.getLocalPort(); }
        LanServer lan = new LanServer(bob, server, r, port, "bob");
        lan.start();
        try {
            Socket s = new Socket("127.0.0.1", tamperingRelay(port));
            PeerLink link = PeerLink.open(s, alice, client, r, true, "alice");
            link.start();
            assertTrue(server.ready.await(10, TimeUnit.SECONDS));
            assertTrue(client.ready.await(10, TimeUnit.SECONDS));
            assertEquals(alice.fingerprint, server.fp);
            assertEquals(bob.fingerprint, client.fp);
            link.send(Protocol.TEXT, "first".getBytes());
            link.send(Protocol.TEXT, "second".getBytes());
            // The altered "second" frame must make the server close the link, having delivered
            // only "first".
            assertTrue(server.closed.await(10, TimeUnit.SECONDS));
            assertEquals(List.of("first"), server.got);
        } finally {
            lan.stop();
        }
    }
}
