/*
 * Implements SecretBox with one AES key held in the Android Keystore under a fixed alias. The
 * constructor loads that key if it exists and otherwise generates it. encrypt and decrypt each
 * build a fresh Cipher. encrypt lets the provider choose the IV and prefixes it, with its length
 * in one byte, to the GCM output. decrypt splits the blob the same way and checks the 128-bit tag,
 * so any change to a stored blob makes it throw.
 */
package com.dradevik.najwa.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Seals data with an AES-256 GCM key held by the Android Keystore on this device.
 *
 * The key is created with no user-authentication requirement.
 *
 * Blob format:  [iv length][iv][ciphertext||tag]
 */
public final class KeystoreSecretBox implements SecretBox {

    private static final String KEYSTORE = "AndroidKeyStore";
    /**
     * Changing the alias makes the constructor generate a new key, and every blob sealed under the
     * old key would then fail to decrypt.
     */
    private static final String ALIAS = "najwa.master.v1";
    private static final int IV_BYTES = 12;

    private final SecretKey key;

    public KeystoreSecretBox() {
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            // An entry under the alias that is not a secret key falls through to generating a new
            // key under the same alias.
            if (ks.containsAlias(ALIAS)) {
                Key k = ks.getKey(ALIAS, null);
                if (k instanceof SecretKey) {
                    key = (SecretKey) k;
                    return;
                }
            }
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
            g.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            key = g.generateKey();
        } catch (Exception e) {
            // Any keystore failure makes the constructor throw, so no box is built without a key.
            throw new IllegalStateException("keystore unavailable", e);
        }
    }

    @Override
    public byte[] encrypt(byte[] plain) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key); // the provider picks the IV
            byte[] iv = c.getIV();
            byte[] body = c.doFinal(plain);
            // Example layout: a 12-byte IV and 5 plain bytes give 1 + 12 + (5 + 16 tag) = 34
            // bytes.
            byte[] out = new byte[1 + iv.length + body.length];
            out[0] = (byte) iv.length;
            System.arraycopy(iv, 0, out, 1, iv.length);
            System.arraycopy(body, 0, out, 1 + iv.length, body.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    @Override
    public byte[] decrypt(byte[] sealed) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        int ivLen = sealed[0] & 0xff;
        // Rejects a length byte of zero or above 32, or a blob with nothing after the IV. An empty
        // array fails earlier, at sealed[0], with an index error.
        if (ivLen <= 0 || ivLen > 32 || sealed.length <= 1 + ivLen)
            throw new IllegalArgumentException("bad sealed blob");
        byte[] iv = new byte[ivLen];
        System.arraycopy(sealed, 1, iv, 0, ivLen);
        byte[] body = new byte[sealed.length - 1 - ivLen];
        System.arraycopy(sealed, 1 + ivLen, body, 0, body.length);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match what encryption produced. doFinal throws
        // AEADBadTagException, a BadPaddingException, when the key, IV or ciphertext does not
        // match.
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        return c.doFinal(body);
    }
}
