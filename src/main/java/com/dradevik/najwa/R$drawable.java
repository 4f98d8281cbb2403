/*
 * Eighteen drawable resource IDs with the 0x7f02 prefix, numbered by one in name order from
 * bg_avatar at 0x7f020000 to ic_settings at 0x7f020011.
 */
package com.dradevik.najwa;

public final class R$drawable {
    public static final int bg_avatar = 0x7f020000;
    public static final int bg_bottom_bar = 0x7f020001;
    public static final int bg_card = 0x7f020002;
    public static final int bg_header = 0x7f020003;
    public static final int bg_identity = 0x7f020004;
    public static final int bg_input = 0x7f020005;
    public static final int btn_primary = 0x7f020006;
    public static final int btn_secondary = 0x7f020007;
    public static final int bubble_in = 0x7f020008;
    public static final int bubble_out = 0x7f020009;
    /**
     * chip has the same field name as R$color.chip (0x7f010007) but is a distinct drawable ID.
     */
    public static final int chip = 0x7f02000a;
    public static final int dot_offline = 0x7f02000b;
    public static final int dot_online = 0x7f02000c;
    /**
     * The ic_ icons run consecutively, 0x0d through 0x11, because they share a prefix in the sort.
     */
    public static final int ic_attach = 0x7f02000d;
    public static final int ic_back = 0x7f02000e;
    public static final int ic_refresh = 0x7f02000f;
    public static final int ic_send = 0x7f020010;
    public static final int ic_settings = 0x7f020011;
}
