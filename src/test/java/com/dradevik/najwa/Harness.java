/*
 * Shared test setup: the keystore stand-in, this machine's address for the mesh, a second peer on
 * other ports, a wait that keeps the main looper's clock in step, and pairing through the app's
 * own host screen.
 */
package com.dradevik.najwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.dradevik.najwa.app.Mesh;
import com.dradevik.najwa.app.NajwaApp;
import com.dradevik.najwa.stubs.AndroidKeyStoreStandIn;
import com.dradevik.najwa.stubs.SecondPeer;
import com.dradevik.najwa.ui.MainActivity;
import com.dradevik.najwa.ui.PairActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public abstract class Harness {

    protected SecondPeer peer;
    protected MainActivity main;

    @Before
    public void setUpHarness() {
        AndroidKeyStoreStandIn.install();
        System.setProperty("najwa.host", "127.0.0.1");
        System.setProperty("najwa.udpPorts", "47771,47781");
    }

    @After
    public void tearDownHarness() {
        if (peer != null) peer.stop();
        mesh().stop();
    }

    protected static Mesh mesh() {
        return NajwaApp.mesh(RuntimeEnvironment.getApplication());
    }

    protected MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main;
    }

    protected SecondPeer startPeer() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "second-peer");
        peer = new SecondPeer("Second", 47782, 47781, dir);
        peer.start();
        return peer;
    }

    /** Waits up to 15 s for a condition, running the main looper as time passes. */
    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
        ShadowLooper.idleMainLooper();
    }

    /** Opens the host screen from the main screen, as the button does. */
    protected PairActivity openHostScreen() {
        if (main == null) startMain();
        main.findViewById(R.id.btnShowCode).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(PairActivity.class, next).setup().get();
    }

    /** Pairs the second peer with the app: the app hosts, the peer joins by code, both confirm. */
    protected PairActivity pairByCode() throws Exception {
        if (peer == null) startPeer();
        PairActivity pair = openHostScreen();
        String code = ((TextView) pair.findViewById(R.id.txtPairCode)).getText().toString();
        peer.join(code);
        waitFor("both SAS", () -> peer.sas != null && mesh().pairing() != null && mesh().pairing().sas != null);
        assertEquals(peer.sas, mesh().pairing().sas);
        Button confirm = pair.findViewById(R.id.btnConfirmSas);
        confirm.performClick();
        peer.confirm();
        waitFor("trust on both sides", () -> mesh().prefs().peer(peer.me.fingerprint) != null
                && peer.trusts(mesh().identity().fingerprint) && mesh().isOnline(peer.me.fingerprint));
        return pair;
    }
}
