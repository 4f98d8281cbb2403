/*
 * Forty-five view IDs with the 0x7f03 prefix. The low part counts up by one in name order from
 * btnAddPeer at 0x7f030000 to viewDot at 0x7f03002c, so a field's position in the sorted list
 * gives its value.
 */
package com.dradevik.najwa;

public final class R$id {
    /**
     * The btn entries fill 0x00 to 0x09; btnSettings, for example, is the ninth of them, at
     * 0x7f030008.
     */
    public static final int btnAddPeer = 0x7f030000;
    public static final int btnAttach = 0x7f030001;
    public static final int btnBack = 0x7f030002;
    public static final int btnConfirmSas = 0x7f030003;
    public static final int btnFindByCode = 0x7f030004;
    public static final int btnRefresh = 0x7f030005;
    public static final int btnScanQr = 0x7f030006;
    public static final int btnSend = 0x7f030007;
    public static final int btnSettings = 0x7f030008;
    public static final int btnShowCode = 0x7f030009;
    public static final int bubble = 0x7f03000a;
    public static final int edtDeviceName = 0x7f03000b;
    public static final int edtMessage = 0x7f03000c;
    public static final int edtPairCode = 0x7f03000d;
    public static final int emptyState = 0x7f03000e;
    public static final int grpTheme = 0x7f03000f;
    public static final int hostPanel = 0x7f030010;
    public static final int joinPanel = 0x7f030011;
    public static final int listMessages = 0x7f030012;
    public static final int listPeers = 0x7f030013;
    public static final int qrView = 0x7f030014;
    /**
     * rbAuto, rbDark and rbLight are consecutive, 0x15 to 0x17, and share the grpTheme prefix
     * group only by name.
     */
    public static final int rbAuto = 0x7f030015;
    public static final int rbDark = 0x7f030016;
    public static final int rbLight = 0x7f030017;
    public static final int sasCard = 0x7f030018;
    /**
     * surface here (0x7f030019) and R$color.surface (0x7f010010) share a field name but are
     * separate IDs.
     */
    public static final int surface = 0x7f030019;
    public static final int txtAvatar = 0x7f03001a;
    public static final int txtDevice = 0x7f03001b;
    public static final int txtFingerprint = 0x7f03001c;
    public static final int txtIdentity = 0x7f03001d;
    public static final int txtMeta = 0x7f03001e;
    public static final int txtName = 0x7f03001f;
    public static final int txtPairCode = 0x7f030020;
    public static final int txtPairStatus = 0x7f030021;
    public static final int txtPairTimer = 0x7f030022;
    public static final int txtPeerName = 0x7f030023;
    public static final int txtPeerStatus = 0x7f030024;
    public static final int txtPreview = 0x7f030025;
    public static final int txtSas = 0x7f030026;
    public static final int txtScanHint = 0x7f030027;
    public static final int txtStatus = 0x7f030028;
    public static final int txtSub = 0x7f030029;
    public static final int txtText = 0x7f03002a;
    public static final int txtTime = 0x7f03002b;
    /**
     * viewDot is last at 0x2c, which is 44, matching 45 entries counted from zero.
     */
    public static final int viewDot = 0x7f03002c;
}
