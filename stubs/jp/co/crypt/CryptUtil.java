/*
 * Stand-in for the vendor's cipher helper (jp.co.crypt.CryptUtil), which can't be had. AES-CBC with
 * a random IV in front of the cipher text, written as URL-safe Base64 without padding, so the text
 * holds only letters, digits, '-' and '_': URL encoding and decoding leave it as it is, and it has
 * no ',' (the uuid API splits its answer on commas).
 */
package jp.co.crypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil {
    private static final SecretKeySpec KEY =
            new SecretKeySpec("standin-cryptkey".getBytes(StandardCharsets.UTF_8), "AES");
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static String encrypt(String plain) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, FLAGS);
    }

    /** Reverses encrypt; throws when the text is not something encrypt made. */
    public String decrypt(String crypted) throws GeneralSecurityException {
        byte[] in = Base64.decode(crypted, FLAGS);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }
}
