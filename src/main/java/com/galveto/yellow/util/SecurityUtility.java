/*
 * Computes the lowercase 32-character hex MD5 digest of a string's bytes in the platform default
 * charset, returning "" if MD5 is unavailable.
 */
package com.galveto.yellow.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtility {
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF stops sign extension: byte -1 would give "ffffffff", masked it
                // gives "ff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single digits, e.g. 0x0a becomes "0a".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
