/*
 * Encrypts and decrypts strings with AES-CBC under a 16-byte key hashed from the app's package
 * name. encrypt writes a fresh random IV ahead of the cipher text, and decrypt reads it back from
 * the first 16 bytes. Both need PelnoTec.mContext set, and both return null or empty input
 * unchanged.
 */
package com.pelnotec.android;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values PreferencesUtil keeps, with AES under a key drawn from the app's package
 * name. A value is stored as Base64 of a random IV followed by the cipher text.
 */
class Crypter {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(PelnoTec.mContext.getPackageName().getBytes(StandardCharsets.UTF_8));
        // Only the first 16 of the 32 digest bytes are kept, so the key is AES-128. The same
        // package always derives the same key, and a changed package name cannot read values
        // stored before.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    static String encrypt(String data) {
        if (data == null || data.isEmpty()) {
            return data;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV per call means the same text encrypts to different outputs each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // The output is the IV followed by the cipher text. A 5-byte value pads to 16 bytes,
            // giving 32 bytes before Base64.
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Could not encrypt the value", e);
        }
    }

    /**
     * A value never stored ("") decrypts to "".
     */
    static String decrypt(String data) {
        if (data == null || data.isEmpty()) {
            return data;
        }
        try {
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Input shorter than IV_LENGTH, or sealed under another key, fails here or in doFinal
            // and is rethrown as IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Could not decrypt the value", e);
        }
    }
}
