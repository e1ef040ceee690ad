package com.solrafen.snappii.utils;

import com.google.common.io.BaseEncoding;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The backend protocol's encoding, shared by the app and the backend: the request query and the
 * response body travel as AES-128/GCM ciphertext under the protocol key, a random 12-byte nonce
 * first, written as URL-safe Base64 without padding (so it needs no further URL escaping).
 * GCM authenticates the text, so anything that is not such a ciphertext fails to decrypt.
 */
public class Encryptor {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final SecretKeySpec KEY = new SecretKeySpec(new byte[] {
            0x53, 0x6e, 0x61, 0x70, 0x70, 0x69, 0x69, 0x2d, 0x52, 0x50, 0x2d, 0x4b, 0x65, 0x79, 0x2d, 0x31 }, "AES");
    private static final BaseEncoding TEXT = BaseEncoding.base64Url().omitPadding();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String Encrypt(String plainText) {
        return encrypt(plainText.getBytes(UTF_8));
    }

    public static String encrypt(byte[] data) {
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_LENGTH_BITS, nonce));
            byte[] sealed = cipher.doFinal(data);
            byte[] out = new byte[NONCE_LENGTH + sealed.length];
            System.arraycopy(nonce, 0, out, 0, NONCE_LENGTH);
            System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
            return TEXT.encode(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES/GCM is not available", e);
        }
    }

    /**
     * @throws IllegalArgumentException when the text is not Base64 of a nonce and a sealed block
     * @throws GeneralSecurityException when the text was not sealed with the protocol key
     */
    public static byte[] decrypt(String cipherText) throws GeneralSecurityException {
        byte[] in = TEXT.decode(cipherText.trim());
        if (in.length < NONCE_LENGTH + TAG_LENGTH_BITS / 8) {
            throw new IllegalArgumentException("Too short for a protocol ciphertext");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_LENGTH_BITS, in, 0, NONCE_LENGTH));
        return cipher.doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH);
    }

    /**
     * @throws IllegalArgumentException when the text is not a protocol ciphertext (callers then
     *         keep the text as it is)
     */
    public static String decryptToString(String cipherText) {
        try {
            return new String(decrypt(cipherText), UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Not a protocol ciphertext", e);
        }
    }
}
