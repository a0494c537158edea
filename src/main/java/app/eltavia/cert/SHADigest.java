/*
 * SHA-512 digests, as the raw 64 bytes or as exactly 128 lowercase hex digits.
 */
package app.eltavia.cert;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * SHA-512 digests.
 */
public class SHADigest {

    public static byte[] getByteDigest(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-512").digest(data);
    }

    public static String getStringDigest(byte[] data) throws Exception {
        // Zero-padding keeps digests with leading zero bytes at 128 digits.
        return String.format("%0128x", new BigInteger(1, getByteDigest(data)));
    }
}
