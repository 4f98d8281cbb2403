/*
 * One decrypted message from a link: its type number (see Protocol) and its payload bytes.
 */
package com.dradevik.najwa.core;

public final class Msg {

    public final int type;
    public final byte[] payload;

    public Msg(int type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    /** The payload read as UTF-8 text. */
    public String text() {
        return new String(payload, Kdf.UTF8);
    }
}
