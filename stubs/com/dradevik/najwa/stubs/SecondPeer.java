/*
 * STAND-IN for a second phone: a small peer built from the app's own core and net classes. It
 * announces itself on the LAN, pairs by code as host or joiner (or from a scanned QR payload),
 * shows the same SAS and confirms it, then sends texts and files, acks what it receives and keeps
 * the received texts and files. Trust lives in memory for the run. The tests give it its ports
 * (47782 / 47781) and point the two at each other with najwa.host and najwa.udpPorts.
 */
package com.dradevik.najwa.stubs;

import com.dradevik.najwa.core.Gate;
import com.dradevik.najwa.core.Hex;
import com.dradevik.najwa.core.Identity;
import com.dradevik.najwa.core.Kdf;
import com.dradevik.najwa.core.MiniJson;
import com.dradevik.najwa.core.Msg;
import com.dradevik.najwa.core.Protocol;
import com.dradevik.najwa.core.Session;
import com.dradevik.najwa.net.LanDiscovery;
import com.dradevik.najwa.net.LanServer;
import com.dradevik.najwa.net.PeerInfo;
import com.dradevik.najwa.net.PeerLink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SecondPeer implements LanServer.Handler, LanDiscovery.Listener {

    public final Identity me;
    private final String name;
    private final int tcpPort, udpPort;
    private final File dir;
    private final SecureRandom rnd = new SecureRandom();
    private final Set<String> trusted = ConcurrentHashMap.newKeySet();
    private final Map<String, Incoming> incoming = new ConcurrentHashMap<>();
    private LanServer server;
    private LanDiscovery discovery;

    /** The trusted link in use, and the one a pairing runs on. */
    public volatile PeerLink link, pairLink;
    private volatile String mode, code;
    private volatile boolean confirmed, peerConfirmed;
    public volatile String sas;
    public final List<String> texts = new CopyOnWriteArrayList<>();
    public final List<File> files = new CopyOnWriteArrayList<>();
    public final Set<String> acked = ConcurrentHashMap.newKeySet();

    public SecondPeer(String name, int tcpPort, int udpPort, File dir) {
        this.me = Identity.generate(rnd);
        this.name = name;
        this.tcpPort = tcpPort;
        this.udpPort = udpPort;
        this.dir = dir;
    }

    public void start() throws IOException {
        dir.mkdirs();
        server = new LanServer(me, this, rnd, tcpPort, name);
        server.start();
        discovery = new LanDiscovery(me.fingerprint, name, tcpPort, udpPort, this);
        discovery.start();
    }

    public void stop() {
        PeerLink l = link, p = pairLink;
        if (l != null) l.close();
        if (p != null) p.close();
        server.stop();
        discovery.stop();
    }

    public boolean trusts(String fp) { return trusted.contains(fp); }

    /** Shows a fresh six-digit code and answers lookups for it. */
    public String host() {
        resetPairing("host", String.format(Locale.US, "%06d", rnd.nextInt(1_000_000)));
        discovery.announceNow();
        return code;
    }

    /** Looks on the LAN for the host showing this code, a few times. */
    public void join(String digits) {
        resetPairing("join", digits);
        new Thread(() -> {
            for (int i = 0; i < 5 && pairLink == null && "join".equals(mode); i++) {
                discovery.sendPairLookup(digits);
                try { Thread.sleep(900); } catch (InterruptedException e) { return; }
            }
        }, "second-peer-lookup").start();
    }

    /** Dials the host a scanned pairing payload names. */
    public void joinQr(String payload) {
        Map<String, String> m = MiniJson.parse(payload);
        resetPairing("join", m.get("code"));
        dial(m.get("ip"), Integer.parseInt(m.get("port")));
    }

    /** The user says the SAS matches. */
    public void confirm() {
        PeerLink p = pairLink;
        if (sas == null || p == null) return;
        confirmed = true;
        p.send(Protocol.PAIR_CONFIRM, "{}".getBytes(Kdf.UTF8));
        maybeFinish();
    }

    public String sendText(String text) {
        String mid = mid();
        Map<String, String> m = new LinkedHashMap<>();
        m.put("mid", mid);
        m.put("text", text);
        link.send(Protocol.TEXT, MiniJson.obj(m).getBytes(Kdf.UTF8));
        return mid;
    }

    public String sendFile(File f, String mime) throws IOException {
        String mid = mid();
        byte[] data = Files.readAllBytes(f.toPath());
        Map<String, String> m = new LinkedHashMap<>();
        m.put("mid", mid);
        m.put("name", f.getName());
        m.put("mime", mime);
        m.put("size", String.valueOf(data.length));
        m.put("sha256", Hex.enc(Kdf.sha256(data)));
        PeerLink l = link;
        l.send(Protocol.FILE_META, MiniJson.obj(m).getBytes(Kdf.UTF8));
        for (int offset = 0; offset < data.length; offset += 32 * 1024) {
            int n = Math.min(32 * 1024, data.length - offset);
            byte[] frame = new byte[20 + n];
            System.arraycopy(mid.getBytes(Kdf.UTF8), 0, frame, 0, 16);
            for (int i = 0; i < 4; i++) frame[16 + i] = (byte) (offset >>> (24 - 8 * i));
            System.arraycopy(data, offset, frame, 20, n);
            l.send(Protocol.FILE_CHUNK, frame);
        }
        return mid;
    }

    // ---- discovery ------------------------------------------------------

    @Override public void onPeer(PeerInfo peer) {
        PeerLink l = link;
        if (trusted.contains(peer.fingerprint) && (l == null || l.isClosed())
                && me.fingerprint.compareTo(peer.fingerprint) < 0) dial(peer.host, peer.port);
    }

    @Override public void onPairLookup(String wanted, String seeker) {
        if ("host".equals(mode) && code.equals(wanted)) discovery.sendPairHere(wanted, seeker);
    }

    @Override public void onPairHere(PeerInfo peer) {
        if ("join".equals(mode) && pairLink == null) dial(peer.host, peer.port);
    }

    @Override public void onHostOpen(String host) { }

    // ---- links ----------------------------------------------------------

    @Override public void onHandshake(PeerLink l, String fp, String peerName, Session session, String s) {
        if (trusted.contains(fp)) {
            link = l;
            log("linked with " + peerName);
        } else if (mode == null || pairLink != null) {
            l.close();
        } else {
            pairLink = l;
            if ("join".equals(mode)) send(l, Protocol.PAIR_REQUEST, "code", code, "name", name);
        }
    }

    @Override public void onClosed(PeerLink l, String why) {
        if (l == link) link = null;
        if (l == pairLink) pairLink = null;
    }

    @Override public void onMessage(PeerLink l, Msg msg) {
        if (!Gate.allowed(l.peerFp != null && trusted.contains(l.peerFp), msg.type)) {
            l.close();
            return;
        }
        try {
            switch (msg.type) {
                case Protocol.TEXT: {
                    Map<String, String> m = MiniJson.parse(msg.text());
                    texts.add(m.get("text"));
                    log("text: " + m.get("text"));
                    send(l, Protocol.ACK, "mid", m.get("mid"));
                    break;
                }
                case Protocol.FILE_META: {
                    Map<String, String> m = MiniJson.parse(msg.text());
                    incoming.put(m.get("mid"), new Incoming(new File(dir, new File(m.get("name")).getName()),
                            Long.parseLong(m.get("size")), m.get("sha256")));
                    break;
                }
                case Protocol.FILE_CHUNK: chunk(l, msg.payload); break;
                case Protocol.ACK: acked.add(MiniJson.parse(msg.text()).get("mid")); break;
                case Protocol.PAIR_REQUEST: {
                    if ("host".equals(mode) && code.equals(MiniJson.parse(msg.text()).get("code"))) {
                        showSas(l);
                        send(l, Protocol.PAIR_OK);
                    } else {
                        l.close();
                    }
                    break;
                }
                case Protocol.PAIR_OK: showSas(l); break;
                case Protocol.PAIR_CONFIRM: peerConfirmed = true; maybeFinish(); break;
                case Protocol.CLOSE: l.close(); break;
                default: break;
            }
        } catch (Exception e) {
            log("bad message " + msg.type + ": " + e);
        }
    }

    private void chunk(PeerLink l, byte[] p) throws IOException {
        String mid = new String(p, 0, 16, Kdf.UTF8);
        Incoming in = incoming.get(mid);
        int offset = ((p[16] & 0xff) << 24) | ((p[17] & 0xff) << 16) | ((p[18] & 0xff) << 8) | (p[19] & 0xff);
        if (in == null || offset != in.received) return;
        try (FileOutputStream out = new FileOutputStream(in.file, offset > 0)) {
            out.write(p, 20, p.length - 20);
        }
        in.received += p.length - 20;
        if (in.received < in.size) return;
        incoming.remove(mid);
        if (Hex.enc(Kdf.sha256(Files.readAllBytes(in.file.toPath()))).equalsIgnoreCase(in.sha)) {
            files.add(in.file);
            log("file: " + in.file);
            send(l, Protocol.ACK, "mid", mid);
        } else {
            in.file.delete();
        }
    }

    // ---- helpers --------------------------------------------------------

    private void resetPairing(String newMode, String newCode) {
        sas = null;
        confirmed = peerConfirmed = false;
        pairLink = null;
        code = newCode == null ? "" : newCode;
        mode = newMode;
    }

    private void showSas(PeerLink l) {
        sas = Session.sas(me.pub, l.peerPub);
        log("SAS " + sas);
    }

    private void maybeFinish() {
        PeerLink p = pairLink;
        if (!confirmed || !peerConfirmed || p == null) return;
        trusted.add(p.peerFp);
        link = p;
        mode = null;
        log("paired with " + p.peerName);
    }

    private void dial(String host, int port) {
        new Thread(() -> {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(host, port), 4_000);
                PeerLink.open(s, me, this, rnd, true, name).start();
            } catch (IOException e) {
                log("dial " + host + ":" + port + " failed: " + e);
            }
        }, "second-peer-dial").start();
    }

    private static void send(PeerLink l, int type, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        l.send(type, MiniJson.obj(m).getBytes(Kdf.UTF8));
    }

    private String mid() {
        byte[] b = new byte[8];
        rnd.nextBytes(b);
        return Hex.enc(b);
    }

    private void log(String s) { System.out.println("[" + name + "] " + s); }

    private static final class Incoming {
        final File file;
        final long size;
        final String sha;
        long received;

        Incoming(File file, long size, String sha) {
            this.file = file;
            this.size = size;
            this.sha = sha;
        }
    }
}
