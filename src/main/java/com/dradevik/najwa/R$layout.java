/*
 * Seven layout resource IDs, numbered 0x7f040000 to 0x7f040006 in name order.
 */
package com.dradevik.najwa;

public final class R$layout {
    public static final int activity_chat = 0x7f040000;
    public static final int activity_main = 0x7f040001;
    public static final int activity_pair = 0x7f040002;
    public static final int activity_scan = 0x7f040003;
    public static final int dialog_settings = 0x7f040004;
    public static final int item_msg = 0x7f040005;
    public static final int item_peer = 0x7f040006;
}
