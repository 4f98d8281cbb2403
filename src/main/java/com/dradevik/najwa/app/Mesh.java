/*
 * Connects this device to trusted peers on the local network, carries text and files between them,
 * and runs the code-based pairing that adds new peers. start() opens a TCP server on port 47772
 * and a LAN discovery service. Discovery callbacks dial peers, and every new link reports back
 * through onHandshake. A link whose fingerprint is already pinned is registered in links. Any
 * other link can only take over the single active PairState. Incoming messages pass Gate.allowed
 * and are then dispatched by type: text and finished files go into ChatDb and are acked, and the
 * pairing messages move PairState along until both users confirm and the peer's key is pinned. The
 * maps and sets here are written from connection threads and read from the UI, and every Listener
 * callback is posted to the main looper.
 */
package com.dradevik.najwa.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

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
import com.dradevik.najwa.net.NetLog;
import com.dradevik.najwa.net.PeerInfo;
import com.dradevik.najwa.net.PeerLink;

import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The whole service, wired. Owns the LAN server, discovery, live links and
 * the pairing state machine, and persists everything through the stores.
 */
public final class Mesh implements LanServer.Handler, LanDiscovery.Listener {

    private static final String TAG = "Mesh";
    /**
     * 60 MiB, or 62,914,560 bytes. handleFileMeta rejects larger files, and the limit also keeps
     * every chunk offset below 2^31, so it fits the signed 4-byte offset field in chunk frames.
     */
    private static final long MAX_FILE_BYTES = 60L * 1024 * 1024;
    /**
     * Five minutes, added to the current time when a pairing's expiresAt is set.
     */
    private static final long PAIR_TTL_MS = 5 * 60 * 1000L;
    /**
     * Period of the rescan task. Since the subnet sweep runs every fourth tick, a sweep happens at
     * most every 180 seconds.
     */
    private static final long RESCAN_MS = 45_000L;

    private final Context ctx;
    final Prefs prefs;
    final ChatDb db;
    final Identity me;
    final SecureRandom rnd = new SecureRandom();
    final Handler main = new Handler(Looper.getMainLooper());

    private volatile LanServer server;
    volatile LanDiscovery discovery;
    /**
     * Maps a peer fingerprint to its one live link. register keeps a second link for the same
     * fingerprint out while the first is still open.
     */
    private final Map<String, PeerLink> links = new ConcurrentHashMap<>();
    /**
     * Fingerprints registered as connected. onlineCount still checks each one against links,
     * because a closed link may linger here briefly.
     */
    private final Set<String> online = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Holds "host:port" keys of dials in progress or dialed within the last 8 seconds, so one
     * address is not dialed twice at once.
     */
    final Set<String> connecting = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Ids of sent messages whose send call has not returned yet. An ack that comes first takes the
     * id out, so the sender leaves the row at 2 instead of setting 1.
     */
    private final Set<String> sending = Collections.synchronizedSet(new HashSet<String>());
    final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * File transfers in progress, keyed by message id. Each entry is created by a type 2 meta
     * message and removed when the file completes or a chunk fails.
     */
    private final Map<String, FileReceiver> incoming = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * At most one pairing exists at a time. Each begin call replaces it, and it becomes null when
     * pairing finishes or is cancelled.
     */
    volatile PairState pairing;
    volatile boolean running;
    private android.net.wifi.WifiManager.MulticastLock multicastLock;
    /**
     * Only the rescan task updates this count, and that task runs on the main looper.
     */
    int probeTick;

    /**
     * Reposts itself every RESCAN_MS while running. stop also removes it from the handler, so no
     * tick fires after shutdown.
     */
    private final Runnable rescan = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            LanDiscovery d = discovery;
            if (d != null) {
                d.announceNow();
                probeTick++;
                // Every fourth tick, a full subnet sweep, but only when someone we trust is offline.
                if (probeTick % 4 == 0 && hasOfflinePeers()) {
                    d.forgetProbed();
                    d.probeSubnet();
                }
            }
            main.postDelayed(this, RESCAN_MS);
        }
    };

    /**
     * One KeystoreSecretBox is shared by Prefs and ChatDb, so both stores use the same
     * keystore-backed secret. The application context is kept so that holding Mesh does not pin an
     * Activity.
     */
    public Mesh(Context context) {
        this.ctx = context.getApplicationContext();
        KeystoreSecretBox box = new KeystoreSecretBox();
        this.prefs = new Prefs(ctx, box);
        this.db = new ChatDb(ctx, box);
        this.me = prefs.identity();
        // Routes network-layer logging to logcat, with a "Najwa/" prefix on the tag.
        NetLog.setSink(new NetLog.Sink() {
            @Override public void log(String tag, String msg) { Log.d("Najwa/" + tag, msg); }
        });
    }

    // ---- lifecycle ------------------------------------------------------

    public synchronized void start() {
        // Synchronized and guarded by running, so a second call does nothing. The steps run in
        // order: take the multicast lock, start the server, start discovery, sweep the subnet
        // once, then schedule rescans.
        if (running) return;
        running = true;

        // Discovery is multicast; holding this lock keeps beacons flowing.
        try {
            android.net.wifi.WifiManager wm =
                    (android.net.wifi.WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                multicastLock = wm.createMulticastLock("najwa");
                // With reference counting off, the single release() in stop frees the lock however
                // many times acquire ran.
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (RuntimeException e) {
            Log.w("Najwa", "multicast lock unavailable: " + e);
        }

        try {
            // Port 47772 is the TCP listening port. The same number appears in onHostOpen, the QR
            // payload and localAddress.
            LanServer s = new LanServer(me, this, rnd, 47772, prefs.deviceName());
            s.start();
            server = s;
        } catch (Exception e) {
            // Without a listener, peers can find us but cannot dial in.
            Log.e("Najwa", "server start failed", e);
        }

        // Discovery is given the local fingerprint and name, the listening port 47772, and a
        // second port 47771.
        LanDiscovery d = new LanDiscovery(me.fingerprint, prefs.deviceName(),
                47772, 47771, this);
        d.start();
        discovery = d;
        d.probeSubnet();
        main.postDelayed(rescan, RESCAN_MS);
        notifyState();
    }

    public synchronized void stop() {
        // Cleared first, so a rescan tick that is already queued returns at once.
        running = false;
        main.removeCallbacks(rescan);
        LanServer s = server;
        if (s != null) s.stop();
        LanDiscovery d = discovery;
        if (d != null) d.stop();
        // Closing each link and then clearing both collections leaves no fingerprint reported
        // online after stop.
        for (PeerLink l : links.values()) l.close();
        links.clear();
        online.clear();
        android.net.wifi.WifiManager.MulticastLock ml = multicastLock;
        if (ml != null && ml.isHeld()) ml.release();
    }

    public boolean isRunning() { return running; }

    // ---- state ----------------------------------------------------------

    public boolean isOnline(String fp) {
        // A peer counts as online only if its link was registered and reports ready. A link that
        // exists only inside a pairing is not in links until finishPairing.
        PeerLink l = links.get(fp);
        return l != null && l.isReady();
    }

    public int onlineCount() {
        int n = 0;
        // Iterates a copy, because other threads add and remove fingerprints while this loop runs.
        for (String fp : new ArrayList<>(online)) if (isOnline(fp)) n++;
        return n;
    }

    public void addListener(Listener l) {
        // Duplicate registrations are ignored. The copy-on-write list lets the main thread iterate
        // while other threads add or remove listeners.
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) { listeners.remove(l); }

    void notifyMessage(final String fp) {
        // Posting to the main looper means listeners never run on socket or worker threads,
        // whichever thread called this.
        main.post(new Runnable() {
            @Override public void run() {
                for (Listener l : listeners) l.onMessage(fp);
            }
        });
    }

    private void notifyState() {
        main.post(new Runnable() {
            @Override public void run() {
                for (Listener l : listeners) l.onStateChanged();
            }
        });
    }

    private void notifyPairing() {
        main.post(new Runnable() {
            @Override public void run() {
                for (Listener l : listeners) l.onPairingChanged();
            }
        });
    }

    // ---- discovery ------------------------------------------------------

    /** True when at least one trusted peer has no live link. */
    boolean hasOfflinePeers() {
        // Returns false when there are no trusted peers at all, so sweeps and open-host dials stay
        // off until something has been paired.
        for (Prefs.TrustedPeer p : prefs.peers()) if (!isOnline(p.fingerprint)) return true;
        return false;
    }

    @Override
    public void onPeer(PeerInfo peer) {
        // Ignores malformed beacons and our own beacon echoed back by the network.
        if (peer == null || peer.fingerprint == null || peer.fingerprint.equals(me.fingerprint)) return;
        // Only dial peers we already hold a pin for; strangers are ignored.
        if (prefs.peer(peer.fingerprint) == null) return;
        if (isOnline(peer.fingerprint)) return;
        if (connecting.contains(peer.host)) return;
        // Lower fingerprint dials so two phones never open two links.
        if (me.fingerprint.compareTo(peer.fingerprint) < 0) connectTo(peer.host, peer.port);
    }

    @Override
    public void onPairLookup(String code, String seeker) {
        PairState ps = pairing;
        // Only a host-mode pairing answers lookups, and only for the exact code it is showing. The
        // answer is addressed to the seeker that asked.
        if (ps == null || !ps.active || !"host".equals(ps.mode) || ps.code == null) return;
        if (ps.code.equals(code)) {
            LanDiscovery d = discovery;
            if (d != null) d.sendPairHere(code, seeker);
        }
    }

    @Override
    public void onPairHere(PeerInfo peer) {
        PairState ps = pairing;
        if (ps == null || !ps.active || !"join".equals(ps.mode)) return;
        // Once a handshake has claimed the pairing, later replies are ignored so only one host
        // gets dialed.
        if (ps.peerFp != null) return;
        ps.status = "لقيته، بيتصل…";
        notifyPairing();
        connectTo(peer.host, peer.port);
    }

    @Override
    public void onHostOpen(String host) {
        // Dial an open host only while some trusted peer is offline.
        if (!hasOfflinePeers()) return;
        connectTo(host, 47772);
    }

    // ---- connections ----------------------------------------------------

    private void connectTo(final String host, final int port) {
        // add returns false if the key is already present, which drops overlapping dials to the
        // same address.
        final String key = host + ":" + port;
        if (!connecting.add(key)) return;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    Socket s = new Socket();
                    // A 4-second connect timeout keeps a dead address from holding the worker
                    // thread for long.
                    s.connect(new java.net.InetSocketAddress(host, port), 4_000);
                    PeerLink.open(s, me, Mesh.this, rnd, true, prefs.deviceName()).start();
                } catch (Exception e) {
                    Log.d("Najwa", "connect to " + key + " failed: " + e);
                } finally {
                    // The key is released 8 seconds after the attempt ends, whether it succeeded
                    // or failed, so the same address cannot be redialed within that window.
                    main.postDelayed(new Runnable() {
                        @Override public void run() { connecting.remove(key); }
                    }, 8_000L);
                }
            }
        }, "najwa-connect").start();
    }

    @Override
    public void onHandshake(PeerLink link, String fp, String name, Session session, String sas) {
        // For a pinned fingerprint the handshake is enough, and the link goes straight into links.
        if (prefs.peer(fp) != null) {
            register(link, fp);
            notifyState();
            return;
        }
        // Not trusted yet: only an active pairing that has no peer yet may proceed.
        PairState ps = pairing;
        // The first untrusted handshake claims the pairing by setting peerFp. Any later untrusted
        // device is closed here while that link is open.
        if (ps == null || !ps.active || ps.peerFp != null) {
            link.close();
            return;
        }
        ps.link = link;
        ps.peerFp = fp;
        ps.sas = sas;
        // The joiner proves it knows the code by sending a type 6 request with the code and its
        // name. The host side waits for that request in handlePairRequest.
        if ("join".equals(ps.mode)) {
            Map<String, String> req = new LinkedHashMap<>();
            req.put("code", ps.code);
            req.put("name", prefs.deviceName());
            try {
                link.send(Protocol.PAIR_REQUEST, MiniJson.obj(req).getBytes(Kdf.UTF8));
                ps.status = "بعته طلب الربط، مستني الرد";
            } catch (RuntimeException e) {
                ps.status = "الاتصال قطع";
            }
        } else {
            ps.status = "جهاز اتصل، مستني الكود يتأكد";
        }
        notifyPairing();
    }

    private void register(PeerLink link, String fp) {
        // Synchronized on the Mesh instance, the same lock that start and stop hold, so two
        // handshakes for one fingerprint cannot both win.
        synchronized (Mesh.this) {
            PeerLink existing = links.get(fp);
            // The first live link wins and the newer one is closed. A stale entry whose link has
            // already closed is simply replaced.
            if (existing != null && existing != link && !existing.isClosed()) {
                // Two sockets for one peer: keep exactly one live conversation.
                link.close();
                return;
            }
            links.put(fp, link);
            online.add(fp);
        }
    }

    @Override
    public void onClosed(PeerLink link, String why) {
        PairState ps = pairing;
        // Clearing ps.link makes confirmPairing return false instead of sending on a dead socket.
        // Clearing peerFp, the SAS and both confirmations frees the pairing for the next device.
        if (ps != null && link == ps.link && ps.active) {
            ps.status = "الاتصال قطع: " + why;
            ps.link = null;
            ps.peerFp = ps.sas = null;
            ps.peerConfirmed = ps.localConfirmed = false;
            notifyPairing();
        }
        // A file that was still arriving on this link can no longer finish.
        for (FileReceiver r : incoming.values()) {
            if (r.link == link && incoming.remove(r.mid, r)) { r.close(); r.temp.delete(); }
        }
        // Links that closed before the handshake finished have no fingerprint and were never
        // registered.
        if (link.peerFp == null) return;
        // Removes the entry only if it is this exact link. Closing a duplicate that register
        // rejected therefore leaves the live link in place.
        // Held under register's lock, so a new link registering meanwhile is not removed.
        synchronized (Mesh.this) {
            if (links.get(link.peerFp) == link) {
                links.remove(link.peerFp);
                online.remove(link.peerFp);
            }
        }
        notifyState();
    }

    // ---- messages -------------------------------------------------------

    @Override
    public void onMessage(PeerLink link, Msg msg) {
        // A peer counts as trusted only when its handshake fingerprint is pinned in prefs. Gate
        // decides per message type what an unpinned device may send.
        boolean trusted = link.peerFp != null && prefs.peer(link.peerFp) != null;
        if (!Gate.allowed(trusted, msg.type)) {
            // Anything the gate refuses drops the link.
            Log.w("Najwa", "blocked " + Protocol.typeName(msg.type) + " from unpaired device");
            link.close();
            return;
        }
        switch (msg.type) {
            case Protocol.TEXT: handleText(link, msg); break;
            case Protocol.FILE_META: handleFileMeta(link, msg); break;
            case Protocol.FILE_CHUNK: handleFileChunk(link, msg); break;
            case Protocol.ACK: handleAck(msg); notifyMessage(link.peerFp); break;
            case Protocol.PAIR_REQUEST: handlePairRequest(link, msg); break;
            case Protocol.PAIR_OK: handlePairOk(link); break;
            case Protocol.PAIR_CONFIRM: handlePairConfirm(link); break;
            // Type 9 closes the link. Any unknown type is ignored without closing.
            case Protocol.CLOSE: link.close(); break;
            default: break;
        }
    }

    private void handlePairRequest(PeerLink link, Msg msg) {
        // A pair request is accepted only by an active host-mode pairing. Anything else drops the
        // link.
        PairState ps = pairing;
        if (ps == null || !ps.active || !"host".equals(ps.mode)) {
            link.close();
            return;
        }
        String code = null;
        // A body that fails to parse leaves code null, so it is refused the same way as a wrong
        // code.
        try { code = MiniJson.parse(msg.text()).get("code"); } catch (RuntimeException ignored) { }
        if (code == null || !code.equals(ps.code)) {
            ps.status = "حد دخل بكود غلط، اترفض";
            link.close();
            notifyPairing();
            return;
        }
        ps.link = link;
        ps.peerFp = link.peerFp;
        // The short code both screens compare is built from our public key and the key the peer
        // used in its handshake. Errors sending the type 7 reply are ignored here; a broken link
        // shows up through onClosed.
        ps.sas = Session.sas(me.pub, link.peerPub);
        try { link.send(Protocol.PAIR_OK, "{}".getBytes(Kdf.UTF8)); }
        catch (RuntimeException ignored) { }
        ps.status = "اتأكد إن الكود اللي على الشاشتين واحد";
        notifyPairing();
    }

    private void handlePairOk(PeerLink link) {
        // Joiner side: the host's type 7 reply means the code matched, so the joiner now shows the
        // comparison code too.
        PairState ps = pairing;
        if (ps == null || !ps.active) return;
        ps.link = link;
        ps.peerFp = link.peerFp;
        ps.sas = Session.sas(me.pub, link.peerPub);
        ps.status = "اتأكد إن الكود اللي على الشاشتين واحد";
        notifyPairing();
    }

    private void handlePairConfirm(PeerLink link) {
        PairState ps = pairing;
        // A confirmation counts only from the device this pairing is bound to.
        if (ps == null || !ps.active || ps.peerFp == null || !ps.peerFp.equals(link.peerFp)) return;
        ps.peerConfirmed = true;
        ps.link = link;
        // Whichever side confirms second finishes the pairing. Example: the user taps confirm
        // first, so localConfirmed is true; when the peer's type 8 arrives, finishPairing runs
        // here.
        if (ps.localConfirmed) finishPairing(ps);
        else {
            ps.status = "الجهاز التاني أكد، أكد انت كمان";
            notifyPairing();
        }
    }

    private void finishPairing(PairState ps) {
        // Needs both a bound fingerprint and a link. If the link dropped, onClosed has set ps.link
        // to null and pairing stays unfinished.
        if (ps.peerFp == null || ps.link == null) return;
        // Pin the key we actually handshook with, and no other.
        byte[] pub = ps.link.peerPub;
        if (pub == null) {
            ps.status = "مش قادر أتحقق من مفتاح الجهاز التاني";
            notifyPairing();
            return;
        }
        String name = ps.link.peerName != null && !ps.link.peerName.isEmpty()
                ? ps.link.peerName : ps.peerFp.substring(0, 8).toUpperCase();
        prefs.trust(ps.peerFp, name, pub);
        // The link is put in links directly rather than through register, so the socket used for
        // pairing becomes the peer's conversation at once.
        links.put(ps.peerFp, ps.link);
        online.add(ps.peerFp);
        ps.active = false;
        ps.status = "تم الربط";
        // Clearing pairing makes any later untrusted handshake get closed in onHandshake.
        pairing = null;
        notifyPairing();
        notifyState();
    }

    private void handleText(PeerLink link, Msg msg) {
        Map<String, String> obj;
        // Malformed bodies are dropped without an ack.
        try { obj = MiniJson.parse(msg.text()); } catch (RuntimeException bad) { return; }
        String mid = obj.get("mid");
        String text = obj.get("text");
        if (mid == null || text == null) return;
        // A repeated message id is acked again but not stored twice, so a sender that missed the
        // first ack can still mark the message delivered.
        if (db.exists(mid)) { sendAck(link, mid); return; } // duplicate delivery
        Map<String, String> body = new LinkedHashMap<>();
        body.put("text", text);
        db.insert(link.peerFp, mid, StoredMsg.DIR_IN, System.currentTimeMillis(), StoredMsg.KIND_TEXT,
                MiniJson.obj(body), StoredMsg.STATUS_RECEIVED);
        sendAck(link, mid);
        notifyMessage(link.peerFp);
    }

    private void handleAck(Msg msg) {
        try {
            String mid = MiniJson.parse(msg.text()).get("mid");
            // Status 2 marks the sender's copy as acknowledged. Bad JSON is ignored.
            if (mid != null) synchronized (sending) { sending.remove(mid); db.setStatus(mid, StoredMsg.STATUS_DELIVERED); }
        } catch (RuntimeException ignored) { }
    }

    // ---- files ----------------------------------------------------------

    private void handleFileMeta(PeerLink link, Msg msg) {
        // Parses the file announcement and opens a receiver for it. The size must be from 1 up to
        // MAX_FILE_BYTES, and mid, name and sha256 must all be present.
        Map<String, String> obj;
        try { obj = MiniJson.parse(msg.text()); } catch (RuntimeException bad) { return; }
        String mid = obj.get("mid");
        String name = obj.get("name");
        String sha = obj.get("sha256");
        long size;
        try { size = Long.parseLong(obj.get("size")); } catch (RuntimeException bad) { return; }
        if (mid == null || name == null || sha == null || size <= 0 || size > MAX_FILE_BYTES) return;
        try {
            java.io.File dir = receivedDir();
            java.io.File tmp = new java.io.File(dir, mid + ".part");
            // The temp file name comes from the sender's mid. Canonical paths expose ids such as
            // "../x", whose ".part" file would land outside the received directory.
            if (!isInside(dir, tmp)) {
                Log.w("Najwa", "rejected file id " + mid);
                return;
            }
            // A repeated mid replaces the earlier receiver. The display name is sanitized by
            // safeName before use.
            FileReceiver r = new FileReceiver(mid, safeName(name), obj.get("mime"), size, sha, tmp);
            r.link = link;
            incoming.put(mid, r);
        } catch (Exception e) {
            Log.e("Najwa", "cannot open temp file", e);
        }
    }

    private void handleFileChunk(PeerLink link, Msg msg) {
        // Layout: [16 mid][4 offset][data]
        byte[] p = msg.payload;
        // A frame of 20 bytes or fewer holds no data, so it is ignored.
        if (p.length <= 20) return;
        // The first 16 bytes hold the message id, matching the 16 hex characters randomMid
        // produces on the sending side.
        String mid = new String(p, 0, 16, Kdf.UTF8);
        FileReceiver r = incoming.get(mid);
        if (r == null) return;
        // Big-endian offset. Example: header bytes 00 00 80 00 give 32768, the second 32 KiB
        // chunk.
        int offset = ((p[16] & 0xff) << 24) | ((p[17] & 0xff) << 16)
                | ((p[18] & 0xff) << 8) | (p[19] & 0xff);
        try {
            // write throws on any gap or reordering. The catch below then drops the receiver, so
            // the rest of that file is ignored.
            r.write(offset, p, 20, p.length - 20);
            if (r.received >= r.size) {
                incoming.remove(mid);
                String got = r.finish();
                // The hash is compared ignoring case. On a mismatch the temp file is deleted and
                // no ack is sent, so the sender's message never reaches status 2.
                if (!got.equalsIgnoreCase(r.sha)) {
                    r.temp.delete();
                    Log.w("Najwa", "file hash mismatch for " + mid);
                    return;
                }
                // The final name avoids overwriting existing files, and the path is recorded so
                // the UI can open the file.
                java.io.File dest = uniqueFile(receivedDir(), r.name);
                if (!r.temp.renameTo(dest)) { r.temp.delete(); return; }
                Map<String, String> body = new LinkedHashMap<>();
                body.put("name", r.name);
                body.put("path", dest.getAbsolutePath());
                body.put("size", String.valueOf(r.size));
                db.insert(link.peerFp, mid, StoredMsg.DIR_IN, System.currentTimeMillis(),
                        StoredMsg.KIND_FILE, MiniJson.obj(body), StoredMsg.STATUS_RECEIVED);
                sendAck(link, mid);
                notifyMessage(link.peerFp);
            }
        } catch (Exception e) {
            Log.e("Najwa", "file chunk failed", e);
            incoming.remove(mid);
            r.close();
        }
    }

    // ---- sending --------------------------------------------------------

    public StoredMsg sendText(String fp, String text) {
        // Returns null and stores nothing when there is no ready link. Otherwise the row is stored
        // with status 0, then moved to 1 if the send call returns or 3 if it throws.
        // An ack that comes before the send call returns has set 2 already, which stays.
        PeerLink link = links.get(fp);
        if (link == null || !link.isReady()) return null;
        String mid = randomMid();
        Map<String, String> body = new LinkedHashMap<>();
        body.put("text", text);
        long now = System.currentTimeMillis();
        db.insert(fp, mid, StoredMsg.DIR_OUT, now, StoredMsg.KIND_TEXT, MiniJson.obj(body), StoredMsg.STATUS_SENDING);
        Map<String, String> wire = new LinkedHashMap<>();
        wire.put("mid", mid);
        wire.put("text", text);
        sending.add(mid);
        try {
            link.send(Protocol.TEXT, MiniJson.obj(wire).getBytes(Kdf.UTF8));
            synchronized (sending) { if (sending.remove(mid)) db.setStatus(mid, StoredMsg.STATUS_SENT); }
        } catch (RuntimeException e) {
            sending.remove(mid);
            db.setStatus(mid, StoredMsg.STATUS_FAILED);
        }
        notifyMessage(fp);
        // Returns the newest stored row for this peer, which is normally the row just inserted.
        return db.last(fp);
    }

    public void sendFile(String fp, final java.io.File file, final String name, final String mime) {
        // The file row is stored and shown first. Hashing and streaming then run on a worker
        // thread, so large files do not block the caller.
        final PeerLink link = links.get(fp);
        if (link == null || !link.isReady()) return;
        final String mid = randomMid();
        long now = System.currentTimeMillis();
        Map<String, String> body = new LinkedHashMap<>();
        body.put("name", name);
        body.put("path", file.getAbsolutePath());
        body.put("size", String.valueOf(file.length()));
        db.insert(fp, mid, StoredMsg.DIR_OUT, now, StoredMsg.KIND_FILE, MiniJson.obj(body), StoredMsg.STATUS_SENDING);
        sending.add(mid);
        notifyMessage(fp);

        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The whole file is read once to hash it before streaming starts, because the
                    // receiver needs the hash in the meta message.
                    String sha = sha256(file);
                    Map<String, String> meta = new LinkedHashMap<>();
                    meta.put("mid", mid);
                    meta.put("name", name);
                    meta.put("mime", mime == null ? "application/octet-stream" : mime);
                    meta.put("size", String.valueOf(file.length()));
                    meta.put("sha256", sha);
                    link.send(Protocol.FILE_META, MiniJson.obj(meta).getBytes(Kdf.UTF8));

                    byte[] buf = new byte[32 * 1024];
                    java.io.FileInputStream in = new java.io.FileInputStream(file);
                    long offset = 0;
                    try {
                        int read;
                        while ((read = in.read(buf)) > 0) {
                            // Frame layout: 16-byte id, 4-byte big-endian offset, then up to 32
                            // KiB of data. This mirrors what handleFileChunk parses.
                            byte[] frame = new byte[20 + read];
                            byte[] idBytes = mid.getBytes(Kdf.UTF8);
                            // Copies at most 16 bytes. A shorter id leaves the rest of the field
                            // as zero bytes.
                            System.arraycopy(idBytes, 0, frame, 0, Math.min(16, idBytes.length));
                            frame[16] = (byte) (offset >>> 24);
                            frame[17] = (byte) (offset >>> 16);
                            frame[18] = (byte) (offset >>> 8);
                            frame[19] = (byte) offset;
                            System.arraycopy(buf, 0, frame, 20, read);
                            link.send(Protocol.FILE_CHUNK, frame);
                            offset += read;
                        }
                    } finally {
                        in.close();
                    }
                    // Status 1 means every chunk was handed to the link. The receiver's ack later
                    // moves it to 2 through handleAck.
                    // An ack that came before this point has set 2 already, which stays.
                    synchronized (sending) { if (sending.remove(mid)) db.setStatus(mid, StoredMsg.STATUS_SENT); }
                } catch (Exception e) {
                    Log.e("Najwa", "file send failed", e);
                    sending.remove(mid);
                    db.setStatus(mid, StoredMsg.STATUS_FAILED);
                }
                notifyMessage(fp);
            }
        }, "najwa-file-send").start();
    }

    private void sendAck(PeerLink link, String mid) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("mid", mid);
        // Send failures are swallowed. A duplicate delivery triggers another ack anyway.
        try { link.send(Protocol.ACK, MiniJson.obj(body).getBytes(Kdf.UTF8)); }
        catch (RuntimeException ignored) { }
    }

    // ---- pairing --------------------------------------------------------

    public PairState pairing() { return pairing; }

    /** Host side: show a code and wait for the new device. */
    public PairState beginHostPairing() {
        final PairState ps = new PairState();
        ps.mode = "host";
        // Zero-padded to six digits. For example, nextInt returning 4821 gives "004821".
        ps.code = String.format(Locale.US, "%06d", rnd.nextInt(1_000_000));
        ps.expiresAt = System.currentTimeMillis() + PAIR_TTL_MS;
        ps.active = true;
        ps.status = "استنى الجهاز التاني يدخل الكود";
        pairing = ps;
        LanDiscovery d = discovery;
        // Announcing at once lets joiners that are already looking see this device without waiting
        // for the next rescan.
        if (d != null) d.announceNow();
        notifyPairing();
        return ps;
    }

    /** Join side: look on the LAN for the host showing this code. */
    public PairState beginJoinPairing(String codeDigits) {
        final PairState ps = new PairState();
        ps.mode = "join";
        // A null code becomes the empty string, so later equals checks never see null.
        ps.code = codeDigits == null ? "" : codeDigits.trim();
        ps.expiresAt = System.currentTimeMillis() + PAIR_TTL_MS;
        ps.active = true;
        ps.status = "بيدور على الجهاز على الشبكة";
        pairing = ps;
        notifyPairing();

        final String code = ps.code;
        new Thread(new Runnable() {
            @Override public void run() {
                // Ask the LAN for the host a few times, until a peer shows up.
                for (int i = 0; i < 5; i++) {
                    LanDiscovery d = discovery;
                    if (d != null) d.sendPairLookup(code);
                    PairState current = pairing;
                    if (current == null || current.peerFp != null) return;
                    try { Thread.sleep(900); } catch (InterruptedException e) { return; }
                }
            }
        }, "najwa-pair-lookup").start();
        return ps;
    }

    /** Called by the join side after a QR scan names the host directly. */
    public PairState joinWithQr(String qrText) {
        try {
            // Needs ip and port. A missing code still starts a join with an empty code. Bad JSON
            // or a non-numeric port returns null.
            Map<String, String> obj = MiniJson.parse(qrText);
            String ip = obj.get("ip");
            String port = obj.get("port");
            String code = obj.get("code");
            if (ip == null || port == null) return null;
            PairState ps = beginJoinPairing(code);
            connectTo(ip, Integer.parseInt(port));
            return ps;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** JSON blob the host shows as a QR so the joiner can dial straight in. */
    public String hostPairingQrPayload() {
        PairState ps = pairing;
        // Returns the empty string when no pairing is active. A missing local IPv4 is sent as an
        // empty ip.
        if (ps == null) return "";
        String ip = LanDiscovery.localIpv4();
        Map<String, String> o = new LinkedHashMap<>();
        o.put("v", "1");
        o.put("t", "najwa-pair");
        o.put("ip", ip == null ? "" : ip);
        o.put("port", String.valueOf(47772));
        // joinWithQr on the other device reads ip, port and code from this object.
        o.put("pub", Hex.enc(me.pub));
        o.put("name", prefs.deviceName());
        o.put("code", ps.code);
        return MiniJson.obj(o);
    }

    public void cancelPairing() {
        PairState ps = pairing;
        // Closing the link fires onClosed. Setting pairing to null makes later untrusted
        // handshakes be refused.
        if (ps != null && ps.link != null) ps.link.close();
        pairing = null;
        notifyPairing();
    }

    /** User says the SAS matches: tell the peer, and finish once both sides confirmed. */
    public boolean confirmPairing() {
        PairState ps = pairing;
        // Returns false until a device is bound and its link is still open. It also returns false
        // if sending the type 8 confirmation fails.
        if (ps == null || ps.peerFp == null || ps.link == null) return false;
        ps.localConfirmed = true;
        try { ps.link.send(Protocol.PAIR_CONFIRM, "{}".getBytes(Kdf.UTF8)); }
        catch (RuntimeException e) {
            ps.status = "الاتصال قطع قبل التأكيد";
            notifyPairing();
            return false;
        }
        ps.status = "تم التأكيد منك، مستني الجهاز التاني";
        if (ps.peerConfirmed) finishPairing(ps);
        else notifyPairing();
        return true;
    }

    // ---- small helpers --------------------------------------------------

    private String randomMid() {
        // 8 random bytes, hex-encoded to 16 characters, which fills the 16-byte id field of chunk
        // frames exactly.
        byte[] b = new byte[8];
        rnd.nextBytes(b);
        return Hex.enc(b);
    }

    private static String safeName(String name) {
        // Replaces both kinds of path separator, so "../a/b.txt" becomes ".._a_b.txt". An empty
        // result becomes "file", and names are cut to 80 characters.
        String n = name.replace('/', '_').replace('\\', '_').trim();
        if (n.isEmpty()) n = "file";
        if (n.length() > 80) n = n.substring(0, 80);
        return n;
    }

    static String sha256(java.io.File file) throws java.io.IOException, java.security.NoSuchAlgorithmException {
        // Streams the file in 64 KiB blocks, so memory use does not grow with file size.
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        java.io.InputStream in = new java.io.FileInputStream(file);
        try {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        } finally {
            in.close();
        }
        return Hex.enc(md.digest());
    }

    public java.io.File receivedDir() {
        // Prefers the app's external files directory and falls back to internal storage. A failed
        // mkdirs is only logged, and the directory is returned anyway.
        java.io.File d = ctx.getExternalFilesDir("received");
        if (d == null) d = new java.io.File(ctx.getFilesDir(), "received");
        if (!d.exists() && !d.mkdirs()) Log.w("Najwa", "cannot create received dir");
        return d;
    }

    private static boolean isInside(java.io.File dir, java.io.File f) throws java.io.IOException {
        // Canonical paths resolve ".." and links before comparing.
        String base = dir.getCanonicalPath();
        String path = f.getCanonicalPath();
        // The trailing separator stops a sibling such as "/x/received2/f" from matching the base
        // "/x/received".
        return path.startsWith(base.endsWith(java.io.File.separator) ? base : base + java.io.File.separator);
    }

    private static java.io.File uniqueFile(java.io.File dir, String name) {
        java.io.File f = new java.io.File(dir, name);
        if (!f.exists()) return f;
        // Example: if "photo.jpg" exists, this tries "photo (1).jpg", then "photo (2).jpg".
        // Because the dot must be past index 0, ".bashrc" gets no extension split and becomes
        // ".bashrc (1)".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; i < 1000; i++) {
            f = new java.io.File(dir, base + " (" + i + ")" + ext);
            if (!f.exists()) return f;
        }
        // After 999 taken names, a timestamp prefix is used instead.
        return new java.io.File(dir, System.currentTimeMillis() + "-" + name);
    }

    public Prefs prefs() { return prefs; }
    public ChatDb db() { return db; }
    public Identity identity() { return me; }
    /**
     * Shows "—" in place of the address when no IPv4 address is found.
     */
    public String localAddress() { String ip = LanDiscovery.localIpv4(); return (ip == null ? "—" : ip) + ":47772"; }
    public String deviceName() { return prefs.deviceName(); }

    public void setDeviceName(String name) {
        // Announcing right away lets peers see the new name before the next rescan.
        prefs.setDeviceName(name);
        LanDiscovery d = discovery;
        if (d != null) d.announceNow();
        notifyState();
    }

    /** Forces a fresh announce and a full subnet probe. */
    public void refreshDiscovery() {
        LanDiscovery d = discovery;
        if (d != null) {
            // forgetProbed runs first, so probeSubnet contacts hosts it has already tried.
            d.forgetProbed();
            d.announceNow();
            d.probeSubnet();
        }
        notifyState();
    }

    /** UI-facing events. All callbacks arrive on the main thread. */
    public interface Listener {
        void onStateChanged();
        void onMessage(String peerFp);
        void onPairingChanged();
    }

    /** What the pairing screen renders. Mutable on purpose: the service owns it. */
    public static final class PairState {
        /**
         * mode is "host" or "join". peerFp is set by the first untrusted handshake or by the code
         * exchange and cleared when that link closes, and sas is the code both screens compare.
         */
        public String mode = "", code = "", sas, peerFp, status = "";
        public long expiresAt;
        /**
         * A pairing completes only when both confirmation flags are true, and whichever becomes
         * true last triggers finishPairing.
         */
        public boolean active, peerConfirmed, localConfirmed;
        /** The live socket once connected; may die independently of this state. */
        public PeerLink link;
    }

    /** Streams an incoming file to disk while hashing it, so we never hold it in RAM. */
    static final class FileReceiver {
        final String mid, name, mime, sha;
        final long size;
        final java.io.File temp;
        final java.security.MessageDigest digest;
        /**
         * Bytes written so far, which is also the only offset the next chunk may use.
         */
        long received;
        java.io.FileOutputStream out;
        /** The link the file arrives on. */
        PeerLink link;

        /**
         * Opening the output stream creates the temp file or truncates an existing one.
         */
        FileReceiver(String mid, String name, String mime, long size, String sha, java.io.File temp)
                throws java.io.FileNotFoundException, java.security.NoSuchAlgorithmException {
            this.mid = mid;
            this.name = name;
            this.mime = mime;
            this.size = size;
            this.sha = sha;
            this.temp = temp;
            this.digest = java.security.MessageDigest.getInstance("SHA-256");
            this.out = new java.io.FileOutputStream(temp);
        }

        synchronized void write(int offset, byte[] buf, int off, int len) throws java.io.IOException {
            // Chunks must arrive in order with no gaps. Example: with 32768 bytes received, a
            // chunk at offset 65536 throws, which ends the transfer.
            if (offset != received) throw new IllegalStateException("unexpected offset " + offset + " != " + received);
            out.write(buf, off, len);
            digest.update(buf, off, len);
            received += len;
        }

        synchronized String finish() throws java.io.IOException {
            // Closes the stream before the digest is read, so the temp file is complete when it is
            // renamed.
            out.flush();
            out.close();
            return Hex.enc(digest.digest());
        }

        synchronized void close() {
            // Errors while closing are ignored.
            try { out.close(); } catch (Exception ignored) { }
        }
    }
}
