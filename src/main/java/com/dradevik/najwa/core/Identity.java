/*
 * A device's long-term Ed25519 key pair. The fingerprint is the hex SHA-256 of the public key, so
 * it names the key and nothing else; sign and verify prove the key's owner in a handshake.
 */
package com.dradevik.najwa.core;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

import java.security.SecureRandom;

public final class Identity {

    public final String fingerprint;
    public final byte[] pub;
    public final byte[] priv;

    private Identity(byte[] priv) {
        Ed25519PrivateKeyParameters k = new Ed25519PrivateKeyParameters(priv, 0);
        this.priv = k.getEncoded();
        this.pub = k.generatePublicKey().getEncoded();
        this.fingerprint = fingerprintOf(pub);
    }

    public static Identity generate(SecureRandom rnd) {
        return new Identity(new Ed25519PrivateKeyParameters(rnd).getEncoded());
    }

    /** Rebuilds the identity from its 32-byte private key; any other length throws. */
    public static Identity fromPrivate(byte[] priv) {
        if (priv == null || priv.length != Ed25519PrivateKeyParameters.KEY_SIZE)
            throw new IllegalArgumentException("bad private key");
        return new Identity(priv);
    }

    public static String fingerprintOf(byte[] pub) {
        return Hex.enc(Kdf.sha256(pub));
    }

    /** First eight characters of the fingerprint, uppercase. */
    public String shortId() {
        return fingerprint.substring(0, 8).toUpperCase();
    }

    /** The fingerprint in uppercase groups of four, for reading aloud. */
    public String groupedFingerprint() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fingerprint.length(); i += 4) {
            if (i > 0) b.append(' ');
            b.append(fingerprint, i, Math.min(i + 4, fingerprint.length()));
        }
        return b.toString().toUpperCase();
    }

    public byte[] sign(byte[] data) {
        Ed25519Signer s = new Ed25519Signer();
        s.init(true, new Ed25519PrivateKeyParameters(priv, 0));
        s.update(data, 0, data.length);
        return s.generateSignature();
    }

    public static boolean verify(byte[] pub, byte[] data, byte[] sig) {
        try {
            Ed25519Signer s = new Ed25519Signer();
            s.init(false, new Ed25519PublicKeyParameters(pub, 0));
            s.update(data, 0, data.length);
            return s.verifySignature(sig);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
