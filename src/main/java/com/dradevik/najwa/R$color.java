/*
 * Integer IDs for color resources, all sharing the 0x7f01 prefix. The low part counts up by one in
 * alphabetical field order, from accent at 0x7f010000 to text_on_accent at 0x7f010014.
 */
package com.dradevik.najwa;

public final class R$color {
    public static final int accent = 0x7f010000;
    public static final int accent2 = 0x7f010001;
    public static final int bg = 0x7f010002;
    /**
     * bubble_in also exists in R$drawable as 0x7f020008; the two are separate resources, told
     * apart by their class and ID.
     */
    public static final int bubble_in = 0x7f010003;
    public static final int bubble_in_text = 0x7f010004;
    public static final int bubble_out = 0x7f010005;
    public static final int bubble_out_text = 0x7f010006;
    public static final int chip = 0x7f010007;
    public static final int divider = 0x7f010008;
    public static final int header_end = 0x7f010009;
    public static final int header_start = 0x7f01000a;
    public static final int icon = 0x7f01000b;
    public static final int icon_bg = 0x7f01000c;
    public static final int input_bg = 0x7f01000d;
    /**
     * offline and online sit next to each other only because the order follows the name sort.
     */
    public static final int offline = 0x7f01000e;
    public static final int online = 0x7f01000f;
    public static final int surface = 0x7f010010;
    public static final int surface_alt = 0x7f010011;
    public static final int text = 0x7f010012;
    public static final int text_dim = 0x7f010013;
    public static final int text_on_accent = 0x7f010014;
}
