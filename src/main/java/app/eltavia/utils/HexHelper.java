/*
 * BigIntegers to and from base-16 text, lowercase, unpadded, unprefixed.
 */
package app.eltavia.utils;

import java.math.BigInteger;

public class HexHelper {

    public static BigInteger toBigInteger(String hex) {
        return new BigInteger(hex.trim(), 16);
    }

    public static String fromBigInteger(BigInteger number) {
        return number.toString(16);
    }
}
