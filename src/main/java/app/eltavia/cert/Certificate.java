/*
 * Checks Eltavia certificates, which are text in lines. The first line is the BEGIN line; the last
 * three are the signature marker, a lowercase hex signature and the END line; everything between
 * them is metadata. verify hashes the metadata lines with SHA-512 and compares the result with the
 * signature raised to the CA exponent mod the CA modulus, then checks any expiry line.
 * certificateIsActive asks the server about an id. Every extractor goes through lines, so text in
 * any other shape throws the same "not a certificate" exception.
 */
package app.eltavia.cert;

import app.eltavia.auth.API;
import app.eltavia.utils.Base64Helper;
import app.eltavia.utils.HexHelper;
import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

/**
 * Certificates issued by EltaviaCA: the key=value metadata lines, signed with the CA key.
 */
public class Certificate {
    // Public half of the EltaviaCA key
    private static final BigInteger CA_E = Base64Helper.toBigInteger("AQAB");
    /**
     * The CA modulus as Base64 of its unsigned big-endian bytes, read by
     * Base64Helper.toBigInteger.
     */
    private static final BigInteger CA_N = Base64Helper.toBigInteger("wUhjWhkBfjWcRfPRXDWY09JuePb0E22BDEz3mND5y8RJcZzPReRWyXdo5FpNtW4KPthwpnuwPFHXbKYz7yQr9V0oHksc8nzvWXE3/e7194MXpX14nTTOYcMOY557buT/vpwVF0PTbHzd0aWISuk+cb1MKI3UwzfGW/9rKZyfkRO4QCiZusXi+MSnOOLOuaEuDHyN1++p7YpJa6oKhz8Z/g8K2TEk78llIn6U9Dhhrnlo3DKtaRDKbpH/+UWjrK8P/oopi1DoG3gvD/j7XAA1E+1wBoDqraP7unqCF/3emBKINnJwJ1qR2AP0NEJPS0TE4Uk8OQAqzB1z3w0r/k2/jw==");

    /** {"true", ""} for a certificate signed by EltaviaCA and not expired, else {"false", reason}. */
    public static String[] verify(String text) throws Exception {
        List<String> metadata = extractMetadata(text);
        // The lines are rejoined with "\n" whatever line breaks the file used, so a certificate
        // saved with \r\n hashes the same.
        BigInteger digest = new BigInteger(1, SHADigest.getByteDigest(String.join("\n", metadata).getBytes(StandardCharsets.UTF_8)));
        // Unpadded RSA: the signature raised to e mod n must equal the digest read as an unsigned
        // number. This is the reverse of how the issuer signs, with RSA.encryptWithPrivate.
        if (!HexHelper.toBigInteger(extractSignature(text)).modPow(CA_E, CA_N).equals(digest)) {
            return new String[]{"false", "La firma non corrisponde a EltaviaCA."};
        }
        // The signature is checked first, so a certificate that is both altered and expired
        // reports the bad signature. The text after "expiry=" (7 characters) must be an ISO
        // date-time with an offset, or parse throws. A certificate with no expiry line never
        // expires here.
        for (String line : metadata) {
            if (line.startsWith("expiry=") && OffsetDateTime.parse(line.substring(7)).isBefore(OffsetDateTime.now())) {
                return new String[]{"false", "Certificato scaduto il " + line.substring(7) + "."};
            }
        }
        return new String[]{"true", ""};
    }

    /** Status on the CA: {"true", ""} active, {"false", ""} revoked, {"sconosciuto", reason} unknown id. */
    public static String[] certificateIsActive(String id) throws Exception {
        try {
            // The id is URL-encoded into the path, and the call carries no token.
            JsonObject answer = API.call("/certificates/" + URLEncoder.encode(id, StandardCharsets.UTF_8), null, null, JsonObject.class);
            return new String[]{"" + answer.get("active").getAsBoolean(), ""};
        } catch (FileNotFoundException e) {
            return new String[]{"sconosciuto", e.getMessage()};
        }
    }

    /**
     * The first "id=" line wins, and its value is everything after the 3-character prefix.
     */
    public static String extractCertificateId(String text) throws Exception {
        for (String line : extractMetadata(text)) {
            if (line.startsWith("id=")) return line.substring(3);
        }
        throw new Exception("Il certificato non ha un ID.");
    }

    public static List<String> extractMetadata(String text) throws Exception {
        List<String> lines = lines(text);
        // Drops the BEGIN line and the last three lines. With 8 lines this keeps indexes 1 to 4;
        // with exactly 4 lines it is empty.
        return lines.subList(1, lines.size() - 3);
    }

    public static String extractSignature(String text) throws Exception {
        List<String> lines = lines(text);
        return lines.get(lines.size() - 2);
    }

    private static List<String> lines(String text) throws Exception {
        // trim drops leading and trailing blank text, so a final newline does not add an empty
        // last line.
        List<String> lines = Arrays.asList(text.trim().split("\\R"));
        int size = lines.size();
        // Only lowercase hex is accepted, which is what HexHelper.fromBigInteger produces.
        if (size < 4 || !lines.get(0).equals("-----BEGIN ELTAVIA CERTIFICATE-----") || !lines.get(size - 3).equals("-----BEGIN SIGNATURE-----")
                || !lines.get(size - 2).matches("[0-9a-f]+") || !lines.get(size - 1).equals("-----END ELTAVIA CERTIFICATE-----")) {
            throw new Exception("Il file selezionato non è un certificato Eltavia.");
        }
        return lines;
    }
}
