/*
 * Checks on a Robolectric host what the app's local storage keeps and how it guards it. A Prefs
 * and ChatDb pair writes an identity, a trusted peer and one message, then a second pair built
 * over the same context must read them back, while the raw database column must not hold the
 * plaintext. KeystoreSecretBox must refuse a sealed blob with one flipped bit and a blob too short
 * to parse. ReceivedFilesProvider must serve a file from the received folder but refuse a URI that
 * climbs out of it.
 */
package com.dradevik.najwa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dradevik.najwa.app.ChatDb;
import com.dradevik.najwa.app.KeystoreSecretBox;
import com.dradevik.najwa.app.Prefs;
import com.dradevik.najwa.app.ReceivedFilesProvider;
import com.dradevik.najwa.app.StoredMsg;
import com.dradevik.najwa.core.Identity;
import com.dradevik.najwa.core.Kdf;
import com.dradevik.najwa.stubs.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void keystore() {
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void identityPeersAndHistorySurviveARestartSealed() throws Exception {
        Identity bob = Identity.generate(new SecureRandom());
        Prefs prefs = new Prefs(ctx, new KeystoreSecretBox());
        ChatDb db = new ChatDb(ctx, new KeystoreSecretBox());
        // Read before closing so it can be compared with the fingerprint from the reopened Prefs;
        // an identity generated anew would fail that comparison.
        String me = prefs.identity().fingerprint;
        prefs.trust(bob.fingerprint, "Bob", bob.pub);
        // The Arabic body gives the raw-column check below a plaintext substring to look for.
        db.insert(bob.fingerprint, "0123456789abcdef", StoredMsg.DIR_OUT, 5L, StoredMsg.KIND_TEXT, "{\"text\":\"سر بيننا\"}", StoredMsg.STATUS_DELIVERED);
        db.close();

        // New instances with new KeystoreSecretBox objects, so the values can only come back from
        // what was stored, not from object state.
        Prefs again = new Prefs(ctx, new KeystoreSecretBox());
        ChatDb dbAgain = new ChatDb(ctx, new KeystoreSecretBox());
        assertEquals(me, again.identity().fingerprint);
        assertArrayEquals(bob.pub, again.publicKey(bob.fingerprint));
        assertEquals("سر بيننا", dbAgain.last(bob.fingerprint).text);
        // Goes around ChatDb's own reading to get the stored bytes of the body column; decoding
        // them as UTF-8 must not show the plaintext word.
        try (Cursor c = dbAgain.getReadableDatabase().rawQuery("SELECT body FROM messages", null)) {
            assertTrue(c.moveToFirst());
            String raw = new String(c.getBlob(0), Kdf.UTF8);
            assertFalse(raw.contains("سر"));
        }
    }

    @Test
    public void aSealedBlobThatWasChangedDoesNotOpen() throws Exception {
        KeystoreSecretBox box = new KeystoreSecretBox();
        byte[] sealed = box.encrypt("hello".getBytes(Kdf.UTF8));
        assertEquals("hello", new String(box.decrypt(sealed), Kdf.UTF8));
        byte[] changed = Arrays.copyOf(sealed, sealed.length);
        // Flipping the lowest bit of the last byte must make decrypt throw AEADBadTagException
        // rather than return altered bytes.
        changed[changed.length - 1] ^= 1;
        assertThrows(AEADBadTagException.class, () -> box.decrypt(changed));
        // Three bytes are expected to be rejected as malformed input (IllegalArgumentException),
        // not reported as a tag failure.
        assertThrows(IllegalArgumentException.class, () -> box.decrypt(new byte[]{0, 1, 2}));
    }

    @Test
    public void providerServesReceivedFilesOnlyFromItsFolder() throws Exception {
        File dir = com.dradevik.najwa.app.NajwaApp.mesh(ctx).receivedDir();
        // The space in the name makes uriFor encode it and the provider decode it again.
        File inside = new File(dir, "a b.txt");
        Files.write(inside.toPath(), "in".getBytes(Kdf.UTF8));
        // Placed in the parent of the received folder, which is the file the escaping URI below
        // points at.
        Files.write(new File(dir.getParentFile(), "secret.txt").toPath(), "out".getBytes(Kdf.UTF8));
        assertEquals("in", new String(ctx.getContentResolver()
                .openInputStream(ReceivedFilesProvider.uriFor(inside)).readAllBytes(), Kdf.UTF8));
        // Uri.encode turns the slash into %2F, so "../secret.txt" arrives as one path segment that
        // the provider is expected to decode and still refuse.
        Uri outside = Uri.parse("content://" + ReceivedFilesProvider.AUTHORITY + "/" + Uri.encode("../secret.txt"));
        assertThrows(FileNotFoundException.class, () -> ctx.getContentResolver().openInputStream(outside));
        // A query on the escaping URI is expected to give null rather than file metadata.
        assertNull(ctx.getContentResolver().query(outside, null, null, null, null));
    }
}
