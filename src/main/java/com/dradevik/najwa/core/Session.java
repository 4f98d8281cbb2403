/*
 * The keys of one link after its handshake: one AES-256-GCM key for each direction, derived with
 * HKDF from the X25519 secret and the handshake transcript. Each side seals with a counter nonce,
 * so a replayed, reordered or altered frame fails to open. sas gives the six digits both users
 * compare while pairing.
 */
package com.dradevik.najwa.core;

import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Session {

    private final SecretKeySpec sendKey, recvKey;
    private long sendCounter, recvCounter;

    public Session(byte[] sharedSecret, byte[] transcript, boolean initiator) {
        byte[] keys = Kdf.hkdf(sharedSecret, transcript, "najwa link keys".getBytes(Kdf.UTF8), 64);
        SecretKeySpec a = new SecretKeySpec(Arrays.copyOfRange(keys, 0, 32), "AES");
        SecretKeySpec b = new SecretKeySpec(Arrays.copyOfRange(keys, 32, 64), "AES");
        sendKey = initiator ? a : b;
        recvKey = initiator ? b : a;
    }

    public synchronized byte[] seal(byte[] plain) {
        return run(Cipher.ENCRYPT_MODE, sendKey, sendCounter++, plain);
    }

    /** Opens the next frame from the peer; throws if it was altered or is out of order. */
    public synchronized byte[] open(byte[] sealed) {
        return run(Cipher.DECRYPT_MODE, recvKey, recvCounter++, sealed);
    }

    private static byte[] run(int mode, SecretKeySpec key, long counter, byte[] in) {
        byte[] nonce = new byte[12];
        for (int i = 0; i < 8; i++) nonce[11 - i] = (byte) (counter >>> (8 * i));
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(mode, key, new GCMParameterSpec(128, nonce));
            return c.doFinal(in);
        } catch (Exception e) {
            throw new IllegalStateException("frame rejected", e);
        }
    }

    /** Six digits from both public keys, the same whichever order they are given in. */
    public static String sas(byte[] a, byte[] b) {
        boolean aFirst = Arrays.compareUnsigned(a, b) <= 0;
        byte[] first = aFirst ? a : b, second = aFirst ? b : a;
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        byte[] h = Kdf.sha256(both);
        long v = ((h[0] & 0xffL) << 24) | ((h[1] & 0xff) << 16) | ((h[2] & 0xff) << 8) | (h[3] & 0xff);
        return String.format(Locale.US, "%06d", v % 1_000_000);
    }
}
