/*
 * One TCP connection to another device. Frames are a 4-byte big-endian length and a body. Both
 * sides first send a hello (version, Ed25519 identity key, X25519 ephemeral key, name); the X25519
 * secret and both hellos give the Session keys. Each side then sends, sealed, its signature over
 * both hellos and its role, which proves it holds the identity key it named. Only then is the link
 * ready and handed to onHandshake with the peer's real fingerprint. After that every frame is a
 * sealed [type][payload]; a frame that fails to open closes the link.
 */
package com.dradevik.najwa.net;

import com.dradevik.najwa.core.Identity;
import com.dradevik.najwa.core.Kdf;
import com.dradevik.najwa.core.MiniJson;
import com.dradevik.najwa.core.Msg;
import com.dradevik.najwa.core.Session;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PeerLink {

    private static final String TAG = "PeerLink";
    /**
     * 1 MiB (1,048,576 bytes). A larger declared length is rejected before anything is allocated.
     */
    private static final int MAX_FRAME = 1 << 20;
    /**
     * Limits each read until the handshake is proven. The limit is cleared once the link is ready.
     */
    private static final int HANDSHAKE_TIMEOUT_MS = 10_000;

    private final Socket socket;
    private final Identity me;
    private final LanServer.Handler handler;
    private final SecureRandom rnd;
    private final boolean initiator;
    private final String name;
    private DataInputStream in;
    private DataOutputStream out;
    private Session session;
    /**
     * Read from other threads through isReady and isClosed, so they are volatile.
     */
    private volatile boolean ready, closed;

    /**
     * Set only after the peer's signature checks out, so a non-null value names a proven key.
     */
    public volatile String peerFp;
    public volatile byte[] peerPub;
    public volatile String peerName;

    private PeerLink(Socket socket, Identity me, LanServer.Handler handler, SecureRandom rnd,
                     boolean initiator, String name) {
        this.socket = socket;
        this.me = me;
        this.handler = handler;
        this.rnd = rnd;
        this.initiator = initiator;
        // A null name is sent as "".
        this.name = name == null ? "" : name;
    }

    public static PeerLink open(Socket s, Identity me, LanServer.Handler handler, SecureRandom rnd,
                                boolean initiator, String name) throws IOException {
        PeerLink l = new PeerLink(s, me, handler, rnd, initiator, name);
        // Frames are small and flushed one by one, so Nagle delay is turned off.
        s.setTcpNoDelay(true);
        l.in = new DataInputStream(new java.io.BufferedInputStream(s.getInputStream()));
        // Buffered; writeFrame flushes after each frame so nothing waits in the buffer.
        l.out = new DataOutputStream(new java.io.BufferedOutputStream(s.getOutputStream()));
        return l;
    }

    /** Runs the handshake and then the read loop on a thread of its own. */
    public void start() {
        new Thread(this::run, "najwa-link").start();
    }

    public boolean isReady() { return ready && !closed; }

    public boolean isClosed() { return closed; }

    public void send(int type, byte[] payload) {
        if (!isReady()) throw new IllegalStateException("link not ready");
        // The type is stored as one byte, so values above 255 keep only their low 8 bits.
        byte[] plain = new byte[1 + payload.length];
        plain[0] = (byte) type;
        System.arraycopy(payload, 0, plain, 1, payload.length);
        try {
            // Sealing and writing share one lock, so counter order matches wire order. Otherwise
            // the peer's recvCounter would not match and open would fail.
            synchronized (this) { writeFrame(session.seal(plain)); }
        } catch (IOException e) {
            // Closes the link first, then reports the failure to the caller.
            close("write failed: " + e.getMessage());
            throw new IllegalStateException("send failed", e);
        }
    }

    public void close() { close("closed"); }

    private void close(String why) {
        // The check and set happen under the lock, so onClosed runs at most once per link.
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        // Closing the socket makes the blocked read in run throw, which ends the read loop.
        try { socket.close(); } catch (IOException ignored) { }
        NetLog.log(TAG, "link " + peerFp + " closed: " + why);
        handler.onClosed(this, why);
    }

    private void run() {
        try {
            socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            // A fresh X25519 key for each link, used only for this handshake.
            X25519PrivateKeyParameters eph = new X25519PrivateKeyParameters(rnd);
            Map<String, String> hello = new LinkedHashMap<>();
            hello.put("v", "1");
            hello.put("id", com.dradevik.najwa.core.Hex.enc(me.pub));
            hello.put("eph", com.dradevik.najwa.core.Hex.enc(eph.generatePublicKey().getEncoded()));
            hello.put("name", name);
            byte[] mine = MiniJson.obj(hello).getBytes(Kdf.UTF8);
            // Each side writes its hello before reading, so neither waits on the other to go
            // first.
            synchronized (this) { writeFrame(mine); }
            byte[] theirs = readFrame();
            Map<String, String> peer = MiniJson.parse(new String(theirs, Kdf.UTF8));
            // A missing id or eph field makes Hex.dec throw. The catch below then closes the link.
            byte[] peerId = com.dradevik.najwa.core.Hex.dec(peer.get("id"));
            byte[] peerEph = com.dradevik.najwa.core.Hex.dec(peer.get("eph"));

            byte[] secret = new byte[32];
            X25519Agreement agree = new X25519Agreement();
            agree.init(eph);
            agree.calculateAgreement(new X25519PublicKeyParameters(peerEph, 0), secret, 0);
            // The initiator's hello always goes first, so both sides hash the same bytes.
            byte[] transcript = Kdf.sha256(concat(initiator ? mine : theirs, initiator ? theirs : mine));
            session = new Session(secret, transcript, initiator);

            // Role byte 1 means initiator and 2 means responder. A peer cannot send back our own
            // signature as its proof, because its proof must cover the other role byte.
            byte[] ownRole = concat(transcript, new byte[]{(byte) (initiator ? 1 : 2)});
            // The first sealed frame in each direction, so it uses counter 0.
            synchronized (this) { writeFrame(session.seal(me.sign(ownRole))); }
            byte[] peerRole = concat(transcript, new byte[]{(byte) (initiator ? 2 : 1)});
            // A proof that fails to open makes session.open throw, and a bad signature throws
            // here. Both end in close.
            if (!Identity.verify(peerId, peerRole, session.open(readFrame())))
                throw new IOException("peer did not prove its identity");

            peerPub = peerId;
            peerName = peer.containsKey("name") ? peer.get("name") : "";
            peerFp = Identity.fingerprintOf(peerId);
            // No read timeout once ready, because a link may sit idle for long periods.
            socket.setSoTimeout(0);
            ready = true;
            NetLog.log(TAG, "handshake done with " + peerFp);
            // Called on the link thread before the read loop starts, so it runs before any
            // onMessage for this link.
            handler.onHandshake(this, peerFp, peerName, session, Session.sas(me.pub, peerId));

            while (!closed) {
                byte[] plain = session.open(readFrame());
                // Every message needs at least its type byte.
                if (plain.length == 0) throw new IOException("empty frame");
                // The & 0xff mask turns the signed byte into a type from 0 to 255.
                handler.onMessage(this, new Msg(plain[0] & 0xff, Arrays.copyOfRange(plain, 1, plain.length)));
            }
        } catch (Exception e) {
            // Any failure ends the link, with the exception message as the reason where there is
            // one.
            close(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private void writeFrame(byte[] body) throws IOException {
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    private byte[] readFrame() throws IOException {
        int n = in.readInt();
        // A negative length or one above MAX_FRAME is refused.
        if (n < 0 || n > MAX_FRAME) throw new IOException("bad frame length " + n);
        byte[] b = new byte[n];
        // Blocks until all n bytes arrive. An end of stream first throws EOFException.
        in.readFully(b);
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] o = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, o, a.length, b.length);
        return o;
    }
}
