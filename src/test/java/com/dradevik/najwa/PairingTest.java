/*
 * Covers both pairing roles and their failure paths against the second peer. As host, the app
 * shows a code, a QR payload and a countdown. As joiner, it takes a typed code or a scanned QR
 * code. A pairing becomes trust only after both sides confirm the matching SAS. The shared
 * mesh().pairing() object carries the live session, its code, status, SAS and expiry, and is null
 * when no pairing is in progress; several tests assert that it is cleared on success or expiry.
 * Every wait goes through waitFor, because the handshake runs off the main thread.
 */
package com.dradevik.najwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dradevik.najwa.core.MiniJson;
import com.dradevik.najwa.core.Protocol;
import com.dradevik.najwa.stubs.QrCamera;
import com.dradevik.najwa.ui.PairActivity;
import com.dradevik.najwa.ui.QrView;
import com.dradevik.najwa.ui.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PairingTest extends Harness {

    @Test
    public void hostShowsCodeQrAndCountdownThenPairsAfterBothConfirm() throws Exception {
        // After pairByCode, the host screen must still hold a QR payload with the host's port and
        // a six-character code, and must be finishing with the pairing cleared.
        PairActivity pair = pairByCode();
        Map<String, String> qr = MiniJson.parse(((QrView) pair.findViewById(R.id.qrView)).payload());
        assertEquals("47772", qr.get("port"));
        assertEquals(6, qr.get("code").length());
        assertTrue(pair.isFinishing());
        assertNull(mesh().pairing());
        // The name the peer reported during the handshake is stored with its trust entry.
        assertEquals("Second", mesh().prefs().peer(peer.me.fingerprint).name);
    }

    @Test
    public void hostCountdownRunsAndAnExpiredCodeClosesTheScreen() {
        PairActivity pair = openHostScreen();
        // The countdown is driven from the main looper, so idling it for one simulated second is
        // enough to update the shown time left.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(pair.getString(R.string.pair_time_left, 4L, 59L),
                ((TextView) pair.findViewById(R.id.txtPairTimer)).getText().toString());
        assertFalse(pair.isFinishing());
        // Moving expiresAt into the past lets the next tick treat the code as expired, which
        // closes the screen and clears the pairing.
        mesh().pairing().expiresAt = System.currentTimeMillis() - 1;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(pair.isFinishing());
        assertNull(mesh().pairing());
    }

    @Test
    public void joinByCodeRefusesAMalformedCodeThenPairsWithTheHost() throws Exception {
        startMain();
        startPeer();
        String code = peer.host();
        PairActivity pair = Robolectric.buildActivity(PairActivity.class,
                new Intent().putExtra(PairActivity.EXTRA_MODE, "join")).setup().get();
        EditText edt = pair.findViewById(R.id.edtPairCode);
        // A five-character code is refused on the device itself: it shows a toast and no pairing
        // session is started.
        edt.setText("12345");
        pair.findViewById(R.id.btnFindByCode).performClick();
        assertEquals(pair.getString(R.string.pair_code_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(mesh().pairing());

        edt.setText(code);
        pair.findViewById(R.id.btnFindByCode).performClick();
        waitFor("SAS on the joiner", () -> mesh().pairing() != null && mesh().pairing().sas != null);
        // Once the handshake completes, both sides must derive the same SAS.
        assertEquals(peer.sas, mesh().pairing().sas);
        String shown = ((TextView) pair.findViewById(R.id.txtSas)).getText().toString();
        // The SAS is shown with spaces for display; taking them out must give the peer's digits.
        assertEquals(peer.sas, shown.replace(" ", ""));
        peer.confirm();
        ((Button) pair.findViewById(R.id.btnConfirmSas)).performClick();
        waitFor("trust", () -> mesh().prefs().peer(peer.me.fingerprint) != null && peer.trusts(mesh().identity().fingerprint));
    }

    @Test
    public void hostRefusesAJoinerWithTheWrongCodeThenPairsWithTheRightOne() throws Exception {
        startPeer();
        PairActivity pair = openHostScreen();
        String code = mesh().pairing().code;
        Map<String, String> qr = MiniJson.parse(mesh().hostPairingQrPayload());
        // Picks a code that is sure to differ from the real one: 111111 when the real code is
        // 000000, otherwise 000000.
        qr.put("code", code.equals("000000") ? "111111" : "000000");
        peer.joinQr(MiniJson.obj(qr));
        // The host drops the wrong joiner's link but keeps its pairing and screen open, so a
        // second attempt can still succeed.
        waitFor("the link to be dropped", () -> mesh().pairing().status.startsWith("الاتصال قطع"));
        assertNull(mesh().prefs().peer(peer.me.fingerprint));
        assertNull(peer.sas);
        assertFalse(pair.isFinishing());

        peer.joinQr(mesh().hostPairingQrPayload());
        waitFor("both SAS", () -> peer.sas != null && mesh().pairing().sas != null);
        peer.confirm();
        // Confirming through the mesh directly, without the screen button, must also succeed once
        // the SAS exists.
        assertTrue(mesh().confirmPairing());
        waitFor("trust", () -> mesh().prefs().peer(peer.me.fingerprint) != null);
    }

    @Test
    public void scanningTheHostsQrCodeJoinsIt() throws Exception {
        startMain();
        startPeer();
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("ip", "127.0.0.1");
        payload.put("port", "47782");
        payload.put("code", peer.host());
        PairActivity pair = Robolectric.buildActivity(PairActivity.class,
                new Intent().putExtra(PairActivity.EXTRA_MODE, "join")).setup().get();
        pair.findViewById(R.id.btnScanQr).performClick();
        Intent scanIntent = shadowOf(pair).getNextStartedActivityForResult().intent;
        // The camera permission is granted before ScanActivity is built, so its setup finds it
        // already held.
        shadowOf(pair.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<ScanActivity> scanning = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup();
        ScanActivity scan = scanning.get();
        QrCamera.createSurface(scan);
        // Pausing and resuming after the surface exists runs the resume path again with that
        // surface in place.
        scanning.pause().resume();
        assertTrue(QrCamera.show(scan, MiniJson.obj(payload)));
        waitFor("the scan to finish", scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The scan's result intent is handed back to the pairing screen as the platform would
        // deliver it.
        shadowOf(pair).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        waitFor("SAS", () -> mesh().pairing() != null && mesh().pairing().sas != null && peer.sas != null);
        assertEquals(peer.sas, mesh().pairing().sas);
        peer.confirm();
        assertTrue(mesh().confirmPairing());
        waitFor("trust", () -> mesh().prefs().peer(peer.me.fingerprint) != null);
    }

    @Test
    public void aDeviceStillPairingCannotSendText() throws Exception {
        startPeer();
        openHostScreen();
        peer.joinQr(mesh().hostPairingQrPayload());
        // Waits for the point where the handshake has finished but neither side has confirmed.
        waitFor("SAS", () -> peer.sas != null && peer.pairLink != null);
        // A TEXT frame before pairing completes is not allowed for an unpaired device: the link is
        // dropped, nothing is stored and no trust is recorded.
        peer.pairLink.send(Protocol.TEXT, "{\"mid\":\"0123456789abcdef\",\"text\":\"hi\"}".getBytes("UTF-8"));
        waitFor("the link to be dropped", () -> peer.pairLink == null);
        assertEquals(0, mesh().db().count(peer.me.fingerprint));
        assertNull(mesh().prefs().peer(peer.me.fingerprint));
    }
}
