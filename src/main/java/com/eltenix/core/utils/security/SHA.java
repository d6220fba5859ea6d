/*
 * Returns the SHA-256 of a string's UTF-8 bytes as lowercase hex, or null on any failure.
 */
package com.eltenix.core.utils.security;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA {

    public static String calculate256(String toHash) {
        String sha256;
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-256");
            crypt.reset();
            byte[] stringToHash = null;
            try {
                stringToHash =  toHash.getBytes("UTF-8");
                crypt.update(stringToHash);
                byte[] digest = crypt.digest();
                // Sign 1 keeps the value non-negative. %064x restores leading zeros that
                // BigInteger drops, so the result is always 64 characters.
                BigInteger integer = new BigInteger(1, digest);
                sha256 = String.format("%064x", integer);
            } catch (Exception e) {
                // A null input also ends up here and yields null instead of an exception.
                sha256 = null;
                e.printStackTrace();
            }
            return sha256;
        }
        catch(NoSuchAlgorithmException e){
            e.printStackTrace();
            return null;
        }
    }

}
