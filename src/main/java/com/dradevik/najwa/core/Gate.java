/*
 * Which message types a peer may send. A trusted (paired) peer may send any; an unpaired device
 * only the pairing messages and a close.
 */
package com.dradevik.najwa.core;

public final class Gate {

    private Gate() {}

    public static boolean allowed(boolean trusted, int type) {
        if (trusted) return true;
        return type == Protocol.PAIR_REQUEST || type == Protocol.PAIR_OK
                || type == Protocol.PAIR_CONFIRM || type == Protocol.CLOSE;
    }
}
