/*
 * Finds devices on the LAN over UDP. Each datagram is one MiniJson object: "hello" announces a
 * device (fingerprint, name, TCP port) and is answered with our own hello marked as a reply,
 * "lookup" asks who shows a pairing code, and "here" answers a lookup. probeSubnet also tries the
 * TCP port of every address in this device's /24 and reports the hosts where it is open.
 *
 * By default datagrams are broadcast. Where several instances share one machine, the system
 * property najwa.host names the address this device is reached at, and najwa.udpPorts the UDP
 * ports of the others on it: datagrams then go there alone, and no subnet is swept.
 */
package com.dradevik.najwa.net;

import com.dradevik.najwa.core.Kdf;
import com.dradevik.najwa.core.MiniJson;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LanDiscovery {

    /**
     * Tag passed to NetLog on every line this class logs.
     */
    private static final String TAG = "LanDiscovery";

    public interface Listener {
        void onPeer(PeerInfo peer);
        void onPairLookup(String code, String seeker);
        void onPairHere(PeerInfo peer);
        void onHostOpen(String host);
    }

    private final String fp, name;
    private final int tcpPort, udpPort;
    private final Listener listener;
    /**
     * Hosts already queued for a TCP probe. Later sweeps skip them until forgetProbed clears the
     * set.
     */
    private final Set<String> probed = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Sixteen probe threads. A full sweep of 253 hosts takes about 16 rounds, and each connect
     * waits at most 300 ms, so a closed subnet takes roughly 5 seconds.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(16);
    /**
     * Written by start and stop, and read from the receive thread and callers' threads, so it is
     * volatile.
     */
    private volatile DatagramSocket socket;

    public LanDiscovery(String fp, String name, int tcpPort, int udpPort, Listener listener) {
        this.fp = fp;
        this.name = name;
        this.tcpPort = tcpPort;
        this.udpPort = udpPort;
        this.listener = listener;
    }

    public void start() {
        try {
            // Created unbound so the reuse and broadcast options are set before bind.
            DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.setBroadcast(true);
            s.bind(new InetSocketAddress(udpPort));
            socket = s;
            new Thread(() -> receive(s), "najwa-discovery").start();
        } catch (IOException e) {
            // On failure the socket stays null, so send and the announce below do nothing.
            NetLog.log(TAG, "discovery unavailable: " + e);
        }
        announceNow();
    }

    public void stop() {
        DatagramSocket s = socket;
        if (s != null) s.close();
        // Interrupts running probes. Later execute calls are rejected, which probeSubnet catches.
        pool.shutdownNow();
    }

    public void announceNow() {
        sendAll(hello(false));
    }

    public void forgetProbed() {
        probed.clear();
    }

    public void probeSubnet() {
        // With a fixed host there is no subnet to sweep, so the sweep becomes a fresh announce.
        if (System.getProperty("najwa.host") != null) {
            announceNow();
            return;
        }
        String ip = localIpv4();
        if (ip == null) return;
        String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
        for (int i = 1; i < 255; i++) {
            final String host = prefix + i;
            // Skips our own address, and any host whose add fails because it is already queued.
            if (host.equals(ip) || !probed.add(host)) continue;
            try {
                pool.execute(() -> {
                    try (Socket s = new Socket()) {
                        s.connect(new InetSocketAddress(host, tcpPort), 300);
                        // Runs on a pool thread, not the caller's.
                        listener.onHostOpen(host);
                    } catch (IOException ignored) { }
                });
            } catch (RuntimeException stopped) {
                return;
            }
        }
    }

    public void sendPairHere(String code, String seeker) {
        Map<String, String> m = hello(true);
        m.put("t", "here");
        m.put("code", code);
        // The seeker is "host:port" as receive builds it. Splitting at the last colon keeps the
        // host part whole.
        int colon = seeker.lastIndexOf(':');
        send(m, seeker.substring(0, colon), Integer.parseInt(seeker.substring(colon + 1)));
    }

    public void sendPairLookup(String code) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("t", "lookup");
        m.put("code", code);
        // A lookup carries no fingerprint, so a device's own lookup is not filtered out by the fp
        // check in receive.
        sendAll(m);
    }

    /** This device's IPv4 address on the LAN, najwa.host where set, or null when there is none. */
    public static String localIpv4() {
        String set = System.getProperty("najwa.host");
        if (set != null) return set;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Takes the first IPv4 address of the first interface that is up and not loopback,
                // in the order the system lists them.
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address) return a.getHostAddress();
            }
        } catch (Exception e) {
            NetLog.log(TAG, "no interfaces: " + e);
        }
        return null;
    }

    private Map<String, String> hello(boolean reply) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("t", "hello");
        m.put("fp", fp);
        m.put("name", name);
        m.put("port", String.valueOf(tcpPort));
        // Marks a reply so the receiver answers it with onPeer only and sends nothing back.
        // Without it, two devices would trade hellos forever.
        if (reply) m.put("re", "1");
        return m;
    }

    private void receive(DatagramSocket s) {
        // A datagram longer than 2048 bytes is cut short, fails to parse, and is logged as a bad
        // datagram.
        byte[] buf = new byte[2048];
        while (!s.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.receive(p);
                Map<String, String> m = MiniJson.parse(new String(p.getData(), 0, p.getLength(), Kdf.UTF8));
                String host = p.getAddress().getHostAddress();
                // Our own broadcasts come back to us; a matching fingerprint drops them.
                if (fp.equals(m.get("fp"))) continue;
                String t = m.get("t");
                if ("lookup".equals(t)) {
                    listener.onPairLookup(m.get("code"), host + ":" + p.getPort());
                } else if ("hello".equals(t) || "here".equals(t)) {
                    // A missing or non-numeric port makes parseInt throw, which is caught below
                    // and logged.
                    PeerInfo peer = new PeerInfo(m.get("fp"), m.get("name"), host, Integer.parseInt(m.get("port")));
                    if ("here".equals(t)) {
                        listener.onPairHere(peer);
                    } else {
                        listener.onPeer(peer);
                        if (!"1".equals(m.get("re")))
                            send(hello(true), host, p.getPort());
                    }
                }
            } catch (IOException e) {
                // Closing the socket in stop makes receive throw. That case is not logged.
                if (!s.isClosed()) NetLog.log(TAG, "receive failed: " + e);
            } catch (RuntimeException bad) {
                NetLog.log(TAG, "bad datagram: " + bad);
            }
        }
    }

    private void sendAll(Map<String, String> m) {
        String host = System.getProperty("najwa.host");
        if (host == null) {
            // Broadcasts go to our own UDP port, so every device is expected to listen on the same
            // port.
            send(m, "255.255.255.255", udpPort);
            return;
        }
        // For example, with najwa.udpPorts "5001,5002" and our port 5001, datagrams go to 5002
        // only. Blank entries are skipped.
        for (String port : System.getProperty("najwa.udpPorts", "").split(",")) {
            if (!port.trim().isEmpty() && Integer.parseInt(port.trim()) != udpPort)
                send(m, host, Integer.parseInt(port.trim()));
        }
    }

    private void send(Map<String, String> m, String host, int port) {
        DatagramSocket s = socket;
        // Before start, after stop, or when binding failed, sending is a no-op.
        if (s == null || s.isClosed()) return;
        byte[] b = MiniJson.obj(m).getBytes(Kdf.UTF8);
        try {
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), port));
        } catch (IOException e) {
            NetLog.log(TAG, "send to " + host + ":" + port + " failed: " + e);
        }
    }
}
