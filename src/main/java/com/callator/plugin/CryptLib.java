package com.callator.plugin;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of values the plugin stores: AES/CBC/PKCS5Padding with the SHA-256 of the key as
 * the 256-bit key and the first 16 bytes of the SHA-256 of the seed as the IV; Base64 output.
 */
public class CryptLib {

    public String encrypt(String value, String seed, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256(key), "AES"),
                new IvParameterSpec(Arrays.copyOf(sha256(seed), 16)));
        return Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }
}
