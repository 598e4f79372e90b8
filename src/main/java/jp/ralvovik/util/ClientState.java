/*
 * Holds static helpers for login state: two digest functions that both delegate to one SHA-256 hex
 * encoder, and a reset of the shared web view cookie store; the class has no state and cannot be
 * instantiated.
 */
package jp.ralvovik.util;

import android.webkit.CookieManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Client-side login state helpers.
 *
 * hash(s) and sign(s) both return the lowercase hexadecimal SHA-256 digest of the UTF-8 bytes of
 * s (64 characters). hash builds the push auth key from "companyId:apiKey:authSeed:sessionId";
 * sign builds the push notification authorizationKey from "companyId:loginId:privateKey". The
 * server computes the same digest over the same string to check them.
 *
 * clear() runs on logout and drops the cookies the app's web views hold for the login.
 */
public final class ClientState {

    private ClientState() {
    }

    public static String hash(String s) {
        return sha256Hex(s);
    }

    public static String sign(String s) {
        return sha256Hex(s);
    }

    public static void clear() {
        // Passing null skips the completion callback, and removal runs asynchronously, so cookies
        // may still be present right after this returns.
        CookieManager.getInstance().removeAllCookies(null);
    }

    private static String sha256Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, printed "ff", and
                // %02x pads so 10 prints "0a", keeping exactly two characters per byte.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so the checked exception is rethrown
            // unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
