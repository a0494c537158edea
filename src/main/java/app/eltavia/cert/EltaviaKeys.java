/*
 * Writes and reads RSA keys as text: a BEGIN line naming the type, one Base64 number per line,
 * then an END line. A public key holds e and n; a private key holds k, n, p and q in that order.
 * privateFromFile is the only reader, and it accepts exactly six lines.
 */
package app.eltavia.cert;

import app.eltavia.utils.Base64Helper;

import java.math.BigInteger;

/**
 * RSA keys in the Eltavia text format: one Base64 number a line between BEGIN and END lines.
 */
public class EltaviaKeys {
    private static final String PUBLIC = "ELTAVIA PUBLIC KEY";
    private static final String PRIVATE = "ELTAVIA PRIVATE KEY";

    public static String publicToFile(BigInteger e, BigInteger n) {
        return toFile(PUBLIC, e, n);
    }

    public static String privateToFile(BigInteger k, BigInteger n, BigInteger p, BigInteger q) {
        return toFile(PRIVATE, k, n, p, q);
    }

    /** Returns {k, n, p, q}. */
    public static BigInteger[] privateFromFile(String text) throws Exception {
        // trim lets a key saved with a final newline still count as six lines.
        String[] lines = text.trim().split("\\R");
        if (lines.length == 6 && lines[0].equals("-----BEGIN " + PRIVATE + "-----") && lines[5].equals("-----END " + PRIVATE + "-----")) {
            try {
                BigInteger[] values = new BigInteger[4];
                // The Base64 decoder throws IllegalArgumentException on bad text, which falls
                // through to the common error.
                for (int i = 0; i < 4; i++) values[i] = Base64Helper.toBigInteger(lines[i + 1]);
                return values;
            } catch (IllegalArgumentException e) {
                // not Base64: reported below like any other text
            }
        }
        throw new Exception("Il file selezionato non è una chiave privata Eltavia.");
    }

    private static String toFile(String type, BigInteger... values) {
        StringBuilder text = new StringBuilder("-----BEGIN " + type + "-----\n");
        for (BigInteger value : values) text.append(Base64Helper.fromBigInteger(value)).append("\n");
        // No newline follows the END line.
        return text + "-----END " + type + "-----";
    }
}
