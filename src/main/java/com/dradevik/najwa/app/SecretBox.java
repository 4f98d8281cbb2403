/*
 * Declares the two operations stored data goes through. encrypt returns a sealed array, and
 * decrypt takes an array that encrypt produced and returns the original bytes or throws one of the
 * listed cryptographic exceptions.
 */
package com.dradevik.najwa.app;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/** At-rest encryption for stored data. One method out, one back; no keys visible. */
public interface SecretBox {
    byte[] decrypt(byte[] sealed) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;
    byte[] encrypt(byte[] plain);
}
