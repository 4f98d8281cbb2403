/*
 * Message type numbers carried inside an encrypted link, as Mesh dispatches them.
 */
package com.dradevik.najwa.core;

/**
 * The numbers travel as one byte, the first byte of each sealed frame, so they must fit in 0 to
 * 255.
 */
public final class Protocol {

    public static final int TEXT = 1;
    public static final int FILE_META = 2;
    public static final int FILE_CHUNK = 3;
    public static final int ACK = 4;
    /**
     * Gate lets an unpaired peer send only the pairing types and CLOSE.
     */
    public static final int PAIR_REQUEST = 6;
    public static final int PAIR_OK = 7;
    public static final int PAIR_CONFIRM = 8;
    public static final int CLOSE = 9;

    private Protocol() {}

    /**
     * Gives the label used in text output. A number with no constant becomes "type-" plus the
     * number; for example, 5 gives "type-5".
     */
    public static String typeName(int type) {
        switch (type) {
            case TEXT: return "text";
            case FILE_META: return "file-meta";
            case FILE_CHUNK: return "file-chunk";
            case ACK: return "ack";
            case PAIR_REQUEST: return "pair-request";
            case PAIR_OK: return "pair-ok";
            case PAIR_CONFIRM: return "pair-confirm";
            case CLOSE: return "close";
            default: return "type-" + type;
        }
    }
}
