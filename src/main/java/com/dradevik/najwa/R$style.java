package com.dradevik.najwa;

/**
 * Five style IDs from 0x7f070000: two button styles, then the base theme and its Dark and Light
 * variants in name order.
 */
public final class R$style {
    public static final int NajwaButton = 0x7f070000;
    public static final int NajwaButtonSecondary = 0x7f070001;
    public static final int Theme_Najwa = 0x7f070002;
    public static final int Theme_Najwa_Dark = 0x7f070003;
    public static final int Theme_Najwa_Light = 0x7f070004;
}
