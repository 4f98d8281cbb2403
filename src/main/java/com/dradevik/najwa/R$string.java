package com.dradevik.najwa;

/**
 * Sixty-eight string resource IDs with the 0x7f06 prefix. The low part counts up by one in
 * alphabetical field order, from action_clear_history at 0x7f060000 to theme_light at 0x7f060043.
 * Related strings end up adjacent only when their names share a prefix, such as the pair_, peer_,
 * status_ and theme_ groups.
 */
public final class R$string {
    public static final int action_clear_history = 0x7f060000;
    public static final int action_forget = 0x7f060001;
    public static final int action_rename = 0x7f060002;
    /**
     * app_name and app_name_en are two separate entries with consecutive IDs.
     */
    public static final int app_name = 0x7f060003;
    public static final int app_name_en = 0x7f060004;
    public static final int attach = 0x7f060005;
    public static final int back = 0x7f060006;
    public static final int cancel = 0x7f060007;
    public static final int copied = 0x7f060008;
    public static final int copy_name = 0x7f060009;
    public static final int copy_text = 0x7f06000a;
    public static final int empty_body = 0x7f06000b;
    public static final int empty_title = 0x7f06000c;
    public static final int file = 0x7f06000d;
    public static final int file_failed = 0x7f06000e;
    public static final int file_prefix = 0x7f06000f;
    public static final int identity_line = 0x7f060010;
    public static final int message_hint = 0x7f060011;
    public static final int no_app_for_file = 0x7f060012;
    public static final int no_file_picker = 0x7f060013;
    public static final int no_messages_yet = 0x7f060014;
    public static final int open_file = 0x7f060015;
    /**
     * The pair_ strings form one run of sixteen, 0x16 through 0x25.
     */
    public static final int pair_code_invalid = 0x7f060016;
    public static final int pair_code_label = 0x7f060017;
    public static final int pair_confirm = 0x7f060018;
    public static final int pair_confirmed_wait = 0x7f060019;
    public static final int pair_done = 0x7f06001a;
    public static final int pair_expired = 0x7f06001b;
    public static final int pair_find = 0x7f06001c;
    public static final int pair_host_hint = 0x7f06001d;
    public static final int pair_join_hint = 0x7f06001e;
    public static final int pair_new = 0x7f06001f;
    public static final int pair_searching = 0x7f060020;
    public static final int pair_show_code = 0x7f060021;
    /**
     * pair_time_left is 0x7f060022: 0x22 is 34, so thirty-four fields sort before it.
     */
    public static final int pair_time_left = 0x7f060022;
    public static final int pair_title_host = 0x7f060023;
    public static final int pair_title_join = 0x7f060024;
    public static final int pair_wait_peer = 0x7f060025;
    /**
     * The three peer_ strings follow directly after the pair_ run, from 0x26 to 0x28.
     */
    public static final int peer_offline = 0x7f060026;
    public static final int peer_offline_hint = 0x7f060027;
    public static final int peer_online = 0x7f060028;
    public static final int pick_file = 0x7f060029;
    public static final int qr_invalid = 0x7f06002a;
    public static final int sas_hint = 0x7f06002b;
    public static final int sas_title = 0x7f06002c;
    public static final int save = 0x7f06002d;
    public static final int scan = 0x7f06002e;
    public static final int scan_camera_failed = 0x7f06002f;
    public static final int scan_hint = 0x7f060030;
    public static final int scan_no_permission = 0x7f060031;
    public static final int searching = 0x7f060032;
    public static final int send = 0x7f060033;
    public static final int settings = 0x7f060034;
    public static final int settings_device_name = 0x7f060035;
    public static final int settings_fingerprint = 0x7f060036;
    public static final int settings_theme = 0x7f060037;
    /**
     * The eight status_ strings run from 0x38 to 0x3f in name order.
     */
    public static final int status_delivered = 0x7f060038;
    public static final int status_failed = 0x7f060039;
    public static final int status_no_peers = 0x7f06003a;
    public static final int status_online = 0x7f06003b;
    public static final int status_received = 0x7f06003c;
    public static final int status_searching = 0x7f06003d;
    public static final int status_sending = 0x7f06003e;
    public static final int status_sent = 0x7f06003f;
    public static final int tagline = 0x7f060040;
    /**
     * The theme_ strings close the list, and theme_light at 0x43 (67) is the sixty-eighth entry.
     */
    public static final int theme_auto = 0x7f060041;
    public static final int theme_dark = 0x7f060042;
    public static final int theme_light = 0x7f060043;
}
