package app.eltavia.algorithms;

import java.math.BigInteger;

public class RSA {

    /** m^k mod n: signs m with the private exponent k. */
    public static BigInteger encryptWithPrivate(BigInteger m, BigInteger k, BigInteger n) {
        // modPow throws ArithmeticException when n is zero or negative.
        return m.modPow(k, n);
    }
}
