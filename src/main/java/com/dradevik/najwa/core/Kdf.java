/*
 * Hashing and key derivation: SHA-256, HMAC-SHA256 and HKDF (RFC 5869) over it.
 */
package com.dradevik.najwa.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Kdf {

    /**
     * Fixed to UTF-8 so text is encoded the same way on every device, whatever its default
     * charset.
     */
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private Kdf() {}

    public static byte[] sha256(byte[] data) {
        try {
            // A new MessageDigest is made per call, so concurrent callers share no digest state.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            // Java platforms must provide SHA-256 and HmacSHA256, so checked failures are rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key, "HmacSHA256"));
            return m.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** HKDF-SHA256: extract with the salt, then expand to length bytes under info. */
    public static byte[] hkdf(byte[] secret, byte[] salt, byte[] info, int length) {
        // Extract step: the salt is the HMAC key and the secret the message, giving a 32-byte
        // pseudorandom key.
        byte[] prk = hmac(salt, secret);
        byte[] out = new byte[length];
        byte[] t = new byte[0];
        // Expand step: block i is HMAC(prk, previous block + info + i), starting from an empty
        // block. The counter is cast to one byte, so length must stay within 255 × 32 = 8160
        // bytes.
        for (int done = 0, i = 1; done < length; i++) {
            byte[] in = new byte[t.length + info.length + 1];
            System.arraycopy(t, 0, in, 0, t.length);
            System.arraycopy(info, 0, in, t.length, info.length);
            in[in.length - 1] = (byte) i;
            t = hmac(prk, in);
            // The last block is cut to what is still needed; for example, length 40 takes all 32
            // bytes of block 1, then 8 of block 2.
            int n = Math.min(t.length, length - done);
            System.arraycopy(t, 0, out, done, n);
            done += n;
        }
        return out;
    }
}
