/*
 * Holds one message as plain mutable fields filled by ChatDb.read. The readable columns are copied
 * straight across, and text, fileName, filePath and fileSize are taken from the opened body.
 */
package com.dradevik.najwa.app;

/** A row read back out, with its body opened. */
public final class StoredMsg {
    public static final int DIR_IN = 0, DIR_OUT = 1;
    public static final int KIND_TEXT = 1, KIND_FILE = 2;
    /** Written, not yet sent. */
    public static final int STATUS_SENDING = 0;
    /** Sent, not yet confirmed as delivered. */
    public static final int STATUS_SENT = 1;
    /** Confirmed as delivered. */
    public static final int STATUS_DELIVERED = 2;
    /** Sending failed. */
    public static final int STATUS_FAILED = 3;
    /** An incoming message. */
    public static final int STATUS_RECEIVED = 4;

    public long id;
    public String peer;
    public String mid;
    public int dir;
    public long ts;
    public int kind;
    public String text;
    public String fileName;
    public String filePath;
    /**
     * 0 when the body has no numeric size.
     */
    public long fileSize;
    public int status;

}
