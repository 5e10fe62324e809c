/*
 * Computes SHA-256 digests and can return one Base64-encoded.
 */
package com.fenbezo.app.tapchampsplugin;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

public class HashUtils {
    public static String base64Sha256String(String value) {
        // getBytes uses the platform default charset; Base64.DEFAULT ends the output with a
        // newline.
        return Base64.encodeToString(sha256Bytes(value.getBytes()), Base64.DEFAULT);
    }

    public static byte[] sha256Bytes(byte[] bytes) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return digest.digest(bytes);
        } catch (Exception ex) {
            Log.d("FenbeZoPlugin", ex.toString());
            ex.printStackTrace();
        }
        // This null is reached only when the digest could not be computed.
        return null;
    }

}
