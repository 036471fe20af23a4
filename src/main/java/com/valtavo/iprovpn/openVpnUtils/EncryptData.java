/*
 * Each call to encrypt draws a new IV, so the same text comes out different every time. decrypt
 * splits that IV back off the front, then checks the GCM tag and decrypts the rest.
 */
package com.valtavo.iprovpn.openVpnUtils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the config strings the splash screens store in preferences, and decrypts them for the
 * home screens. AES-GCM under a fixed app key; the output is Base64 of a random 12-byte IV
 * followed by the ciphertext.
 */
public class EncryptData {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;

    public EncryptData() {
        try {
            // The key is the first 16 bytes of a SHA-256 digest of a fixed string, which gives
            // AES-128. Every instance derives the same key, so any instance can decrypt what
            // another encrypted.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest("com.valtavo.iprovpn.EncryptData".getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // For example, 10 bytes of text give 10 bytes of ciphertext plus a 16-byte tag; with the
        // IV that is 38 bytes, which Base64 turns into 52 characters.
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String encoded) throws Exception {
        byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
        // This throws when the tag does not match, as when the stored text was changed or was made
        // under another key.
        byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
