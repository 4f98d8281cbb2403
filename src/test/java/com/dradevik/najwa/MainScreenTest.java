/*
 * Exercises the main screen: the peer list and status line through pairing, a dropped link and a
 * manual refresh, the settings dialog, and the long-press options for a paired peer. The tests
 * reach the screen through startMain and the shared harness, and read results back from the mesh's
 * prefs and message database, not only from the views.
 */
package com.dradevik.najwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dradevik.najwa.app.StoredMsg;
import com.dradevik.najwa.core.Identity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.SecureRandom;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Harness {

    /**
     * Reads a TextView on the main screen; only valid after startMain has set main.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void chatsListShowsPairedPeerOnlineAndRediscoversItAfterADrop() throws Exception {
        startMain();
        // Before any pairing, the status line says there are no peers and the empty-state view is
        // visible.
        assertEquals(main.getString(R.string.status_no_peers), text(R.id.txtStatus));
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyState).getVisibility());

        pairByCode();
        // The list fills asynchronously after pairing, so its count is polled before a row is
        // read.
        waitFor("the list", () -> ((ListView) main.findViewById(R.id.listPeers)).getCount() == 1);
        ListView list = main.findViewById(R.id.listPeers);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Second", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        // The status line formats the online count, here one peer.
        assertEquals(main.getString(R.string.status_online, 1), text(R.id.txtStatus));

        // Closing the peer's side of the link makes the app see the peer go offline without
        // forgetting it.
        peer.link.close();
        waitFor("the offline hint", () -> main.getString(R.string.peer_offline_hint).equals(text(R.id.txtStatus)));
        // Refresh shows a searching toast and must find the still-trusted peer again.
        main.findViewById(R.id.btnRefresh).performClick();
        assertEquals(main.getString(R.string.searching), ShadowToast.getTextOfLatestToast());
        waitFor("reconnection", () -> mesh().isOnline(peer.me.fingerprint));
    }

    @Test
    public void settingsSaveNameAndThemeAndShowTheFingerprint() {
        startMain();
        main.findViewById(R.id.btnSettings).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View v = shadowOf(d).getView();
        assertEquals(mesh().identity().groupedFingerprint(),
                ((TextView) v.findViewById(R.id.txtFingerprint)).getText().toString());
        ((EditText) v.findViewById(R.id.edtDeviceName)).setText("  هاتف نجوى ");
        ((RadioGroup) v.findViewById(R.id.grpTheme)).check(R.id.rbDark);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving may post work to the main looper, so it is idled before the stored values are
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("هاتف نجوى", mesh().deviceName());
        // Checking rbDark must be stored as theme mode 2.
        assertEquals(2, mesh().prefs().themeMode());
    }

    @Test
    public void peerOptionsRenameClearAndForget() {
        Identity bob = Identity.generate(new SecureRandom());
        startMain();
        mesh().prefs().trust(bob.fingerprint, "Bob", bob.pub);
        // Trusting and storing a message directly, then calling onStateChanged, fills the list
        // without any network pairing.
        mesh().db().insert(bob.fingerprint, "0123456789abcdef", StoredMsg.DIR_IN, 1L, StoredMsg.KIND_TEXT, "{\"text\":\"hi\"}", StoredMsg.STATUS_RECEIVED);
        main.onStateChanged();
        ListView list = main.findViewById(R.id.listPeers);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Item 0 of the options menu opens a rename dialog whose view is the single EditText.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Robert");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Robert", mesh().prefs().peer(bob.fingerprint).name);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Item 2 deletes the peer's messages but keeps the trust entry.
        assertEquals(0, mesh().db().count(bob.fingerprint));
        assertTrue(mesh().prefs().peer(bob.fingerprint) != null);

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Item 1 forgets the peer, and the status line goes back to no peers.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertNull(mesh().prefs().peer(bob.fingerprint));
        assertEquals(main.getString(R.string.status_no_peers), text(R.id.txtStatus));
    }
}
