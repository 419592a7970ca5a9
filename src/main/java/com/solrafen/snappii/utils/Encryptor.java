package com.solrafen.snappii.utils;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protocol cipher: AES-128/CBC/PKCS5 with a random 16-byte IV written before the cipher text. The
 * key is the first 16 bytes of SHA-256 of the shared protocol pass phrase (the server uses the same).
 */
public final class Encryptor {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String PASS_PHRASE = "forms-protocol-v1";
    private static final int IV_LENGTH = 16;

    private Encryptor() {
    }

    /** Encrypts UTF-8 text; returns base64 of IV + cipher text. */
    public static String Encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(Charsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return BaseEncoding.base64().encode(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads IV + cipher text (already base64-decoded) and gives the plain bytes. */
    public static InputStream decrypt(InputStream in) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        ByteStreams.readFully(in, iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(iv));
        return new CipherInputStream(in, cipher);
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(PASS_PHRASE.getBytes(Charsets.UTF_8));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
