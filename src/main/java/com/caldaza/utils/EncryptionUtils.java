/*
 * Decrypts the platform server's Blowfish-encrypted payloads with a key built into the SDK, and
 * fingerprints the game's signing certificate. Both methods catch every failure and return null or
 * an empty string instead of throwing.
 */
package com.caldaza.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptionUtils {

    /** Key of the platform server's {"data": ...} envelope; the server holds the same value. */
    private static final String BLOWFISH_KEY = "BLOWFISH_KEY_PLACEHOLDER";

    private EncryptionUtils() {
    }

    /**
     * Blowfish/ECB/PKCS5Padding; the plain text as UTF-8, or null when it does not decrypt.
     */
    public static String decryptionDataBlowfish(byte[] data) {
        try {
            // Under ECB with PKCS5 padding, the input must be a whole number of 8-byte blocks with
            // valid padding. Anything else fails in doFinal and yields null.
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(BLOWFISH_KEY.getBytes("UTF-8"), "Blowfish"));
            return new String(cipher.doFinal(data), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lowercase hex SHA-1 of the game's signing certificate, or "" when it can't be read.
     */
    public static String getSignedString(Context context) {
        try {
            // Only the first signature is hashed. sha1Hex turns it into 40 lowercase hex
            // characters.
            return Utils.sha1Hex(context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures[0].toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
