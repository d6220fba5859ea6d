/*
 * Hashes strings with MD5 into hex text.
 */
package com.eltenix.core.utils.security;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * Lower-case hex MD5 of the string's UTF-8 bytes.
     */
    public static String getMD5(String toHash) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(toHash.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the BigInteger positive, and %032x pads with leading zeros, so a
            // digest starting below 0x10 still gives 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
