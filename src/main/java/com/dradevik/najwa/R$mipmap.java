package com.dradevik.najwa;

/**
 * Three launcher icon IDs, 0x7f050000 through 0x7f050002 in name order.
 */
public final class R$mipmap {
    public static final int ic_launcher = 0x7f050000;
    public static final int ic_launcher_foreground = 0x7f050001;
    public static final int ic_launcher_round = 0x7f050002;
}
