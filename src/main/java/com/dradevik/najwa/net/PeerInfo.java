/*
 * A device seen on the LAN: its fingerprint, name, and the host and TCP port it listens on.
 */
package com.dradevik.najwa.net;

public final class PeerInfo {

    public final String fingerprint;
    public final String name;
    public final String host;
    public final int port;

    public PeerInfo(String fingerprint, String name, String host, int port) {
        this.fingerprint = fingerprint;
        this.name = name;
        this.host = host;
        this.port = port;
    }
}
