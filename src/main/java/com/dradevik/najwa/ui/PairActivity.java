/*
 * Runs device pairing in host or join mode, chosen by the intent extra. Host mode starts a host
 * pairing at once, shows its code and QR, and counts down to its expiry with a one-second tick.
 * Join mode takes a typed six-digit code, or a QR scanned by ScanActivity and returned through
 * onActivityResult. The mesh reports changes through onPairingChanged, which redraws from
 * mesh.pairing(). The hadPairing flag lets render treat a vanished pairing as a finished one. The
 * listener is registered in onCreate and removed, along with the tick, in onDestroy.
 */
package com.dradevik.najwa.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dradevik.najwa.R;
import com.dradevik.najwa.app.Mesh;
import com.dradevik.najwa.app.NajwaApp;

import java.util.Locale;

/** Three-step pairing: show a code + QR / scan / enter a code, then SAS agreement. */
public final class PairActivity extends Activity implements Mesh.Listener {

    /**
     * Intent extra key read in onCreate. Only MODE_HOST selects host mode; any other value, or no
     * extra, gives join mode.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_HOST = "host";
    public static final String MODE_JOIN = "join";

    /**
     * Request code that onActivityResult matches to pick out the scanner's result.
     */
    private static final int REQ_SCAN = 2001;

    Mesh mesh;

    private View hostPanel, joinPanel, sasCard;
    private TextView txtCode, txtStatus, txtSas, txtTimer;
    private QrView qr;
    EditText edtCode;

    private boolean hostMode;
    /**
     * Set once a pairing has been started or seen here. render reads it to tell a pairing that
     * ended from one that never began, so the screen does not close before the user acts.
     */
    private boolean hadPairing;

    /**
     * Main-looper handler, so tick runs on the UI thread where it may touch views. Only host mode
     * posts to it.
     */
    final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Re-reads the state each second instead of keeping it. If a pairing is cleared
            // elsewhere, this blanks the timer and ends the loop by not reposting.
            Mesh.PairState s = mesh.pairing();
            if (s == null || !s.active) {
                txtTimer.setText("");
                return;
            }
            long left = s.expiresAt - System.currentTimeMillis();
            // When time runs out, the activity itself cancels the pairing and closes.
            if (left <= 0) {
                mesh.cancelPairing();
                Toast.makeText(PairActivity.this, R.string.pair_expired, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // Worked example: 125400 ms left gives 125 seconds, shown as 2 minutes and 5 seconds.
            txtTimer.setText(getString(R.string.pair_time_left, (left / 1000) / 60, (left / 1000) % 60));
            // Reposts itself, so the countdown runs until one of the returns above stops it or
            // onDestroy removes it.
            timer.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ui.applyTheme(this);
        mesh = NajwaApp.mesh(this);
        setContentView(R.layout.activity_pair);
        Ui.applyFont(getWindow().getDecorView());

        hostMode = MODE_HOST.equals(getIntent().getStringExtra(EXTRA_MODE));

        txtCode = findViewById(R.id.txtPairCode);
        txtStatus = findViewById(R.id.txtPairStatus);
        txtSas = findViewById(R.id.txtSas);
        txtTimer = findViewById(R.id.txtPairTimer);
        sasCard = findViewById(R.id.sasCard);
        qr = findViewById(R.id.qrView);
        hostPanel = findViewById(R.id.hostPanel);
        joinPanel = findViewById(R.id.joinPanel);
        edtCode = findViewById(R.id.edtPairCode);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { mesh.cancelPairing(); finish(); }
        });
        findViewById(R.id.btnConfirmSas).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A false result is shown as a code mismatch. On success the screen updates only
                // when the mesh reports a change through onPairingChanged.
                if (!mesh.confirmPairing()) {
                    Toast.makeText(PairActivity.this, R.string.sas_mismatch, Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.btnScanQr).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivityForResult(new Intent(PairActivity.this, ScanActivity.class), REQ_SCAN);
            }
        });
        findViewById(R.id.btnFindByCode).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String code = edtCode.getText().toString().trim();
                // Accepts exactly six digits after trimming. For example, " 042917 " passes, while
                // "42917" or "04291a" is rejected before reaching the mesh.
                if (code.length() != 6 || !TextUtils.isDigitsOnly(code)) {
                    Toast.makeText(PairActivity.this, R.string.pair_code_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }
                // hadPairing stays false here; it becomes true on the next render that finds a
                // non-null state.
                mesh.beginJoinPairing(code);
                txtStatus.setText(R.string.pair_searching);
            }
        });

        // Registered before the host pairing starts, so pairing changes from then on reach render.
        mesh.addListener(this);

        if (hostMode) {
            hostPanel.setVisibility(View.VISIBLE);
            joinPanel.setVisibility(View.GONE);
            // The returned state's code is shown straight away; the QR payload is fetched from the
            // mesh separately.
            Mesh.PairState s = mesh.beginHostPairing();
            txtCode.setText(s.code);
            qr.setPayload(mesh.hostPairingQrPayload());
            // Set right away in host mode, so a later null state means the pairing ended and the
            // activity finishes with RESULT_OK.
            hadPairing = true;
            // First tick after half a second, then every second.
            timer.postDelayed(tick, 500);
        } else {
            hostPanel.setVisibility(View.GONE);
            joinPanel.setVisibility(View.VISIBLE);
        }
        // Initial draw. In join mode with no pairing under way, the state is null and hadPairing
        // is false, so render changes nothing.
        render();
    }

    @Override
    protected void onDestroy() {
        // Unregisters and drops pending ticks, so neither the mesh nor the handler calls into a
        // destroyed activity.
        mesh.removeListener(this);
        timer.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SCAN && resultCode == RESULT_OK && data != null) {
            String payload = data.getStringExtra(ScanActivity.EXTRA_RESULT);
            if (payload == null) return;
            // A null result means the payload was rejected. hadPairing is left unchanged, so the
            // screen stays open for another try.
            if (mesh.joinWithQr(payload) == null) {
                Toast.makeText(this, R.string.qr_invalid, Toast.LENGTH_SHORT).show();
                return;
            }
            hadPairing = true;
            txtStatus.setText(R.string.pair_searching);
            render();
        }
    }

    /**
     * Rebuilds the screen from mesh.pairing() on each call. If the state is gone after a pairing
     * existed, it closes with RESULT_OK. Otherwise it shows the status, the host code and QR, and
     * the SAS card.
     */
    private void render() {
        Mesh.PairState s = mesh.pairing();
        if (s == null) {
            // Pairing gone: if one ever existed, treat it as completed.
            if (hadPairing) {
                Toast.makeText(this, R.string.pair_done, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
            return;
        }
        hadPairing = true;
        txtStatus.setText(s.status);
        if (hostMode) {
            txtCode.setText(s.code);
            qr.setPayload(mesh.hostPairingQrPayload());
        }
        if (s.sas != null) {
            sasCard.setVisibility(View.VISIBLE);
            String sas = s.sas; // "123456" -> "123 456"
            // substring needs the SAS to have at least three characters.
            txtSas.setText(String.format(Locale.US, "%s %s", sas.substring(0, 3), sas.substring(3)));
            Button confirm = findViewById(R.id.btnConfirmSas);
            // Once the local side has confirmed, the button is disabled and relabelled, so further
            // taps cannot confirm again.
            confirm.setEnabled(!s.localConfirmed);
            confirm.setText(s.localConfirmed ? R.string.pair_confirmed_wait : R.string.pair_confirm);
        } else {
            sasCard.setVisibility(View.GONE);
        }
    }

    @Override public void onPairingChanged() { render(); }

    /**
     * Only pairing changes matter here; the other listener callbacks do nothing.
     */
    @Override public void onStateChanged() {}

    @Override public void onMessage(String peerFp) {}
}
