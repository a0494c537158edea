/*
 * Tests of the shell commands that need no server: the prompt loop and how it ends, help, convert
 * on keys typed in three encodings, and sign with local key files. count and assertSigned are also
 * used by ServerTest. count counts non-overlapping occurrences of a literal text. assertSigned
 * checks the first printed hex signature against the SHA-512 digest of the data using unpadded
 * RSA.
 */
package app.eltavia;

import app.eltavia.cert.SHADigest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShellTest {
    @TempDir
    Path dir;

    static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so pieces minus one equals the number of
        // matches. For example, "abab" split on "ab" gives three empty pieces, so the count is 2.
        // quote makes the search literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** The hex signature that sign printed, raised to e mod n, is the SHA-512 digest of the data. */
    static void assertSigned(String out, byte[] data, BigInteger e, BigInteger n) throws Exception {
        // Takes the line right after the heading and its blank line; index 1 selects the first
        // signature printed.
        BigInteger signature = new BigInteger(out.split("FIRMA DIGITALE \\(HEX\\)\n\n")[1].split("\n")[0], 16);
        assertEquals(new BigInteger(1, SHADigest.getByteDigest(data)), signature.modPow(e, n));
    }

    @Test
    void shellRunsUntilExitOrEndOfInput() {
        // The unknown command and clear are handled, then exit stops the loop, so "help" is never
        // read. This path prints no Ctrl+C hint.
        String out = Shell.run("foo\nclear\nexit\nhelp\n");
        assertTrue(out.contains(Commands.GREEN + "ospite@eltavia" + Commands.RESET + " ~ $ "));
        assertTrue(out.contains("foo: comando non trovato"));
        assertFalse(out.contains("GUIDA"));
        assertFalse(out.contains("Ctrl+C"));
        assertTrue(out.contains("A presto!"));

        // Here input ends without exit. The end-of-input path prints the Ctrl+C hint and the
        // farewell, and logout works even as guest.
        out = Shell.run("logout\n");
        assertTrue(out.contains("Disconnessione effettuata!\n\n" + Commands.GREEN + "ospite@eltavia"));
        assertTrue(out.contains("Ctrl+C"));
        assertTrue(out.contains("A presto!"));
    }

    @Test
    void helpPrintsTheGuide() {
        // "help" and "h" both print the guide.
        assertEquals(2, count(Shell.run("help\nh\n"), "GUIDA DI UTILIZZO"));
    }

    @Test
    void convertGivesOneTextForTheThreeEncodings() {
        String key = "-----BEGIN ELTAVIA PUBLIC KEY-----\nEQ==\njKE=\n-----END ELTAVIA PUBLIC KEY-----";
        // The same key, e=17 and n=36001, typed three ways: hex 11 and 8ca1 (0x8ca1 = 36001),
        // decimal, and Base64 (EQ== is the byte 17, jKE= the bytes 0x8c 0xa1). All three must
        // print the identical key text. Names such as "BigInt" and "PUBKEY" show that case does
        // not matter.
        String out = Shell.run("convert\nhex\npubkey\n11\n8ca1\nconvert\nBigInt\nPUBKEY\n17\n36001\nconvert\nbase64\npubkey\nEQ==\njKE=\n");
        assertEquals(3, count(out, key));

        // "oct" is not a known format, "x" is neither pubkey nor privkey, and "12a" is not
        // decimal, so its NumberFormatException message is printed.
        out = Shell.run("convert\noct\nconvert\nhex\nx\nconvert\nBigInt\npubkey\n17\n12a\n");
        assertTrue(out.contains("Formato non riconosciuto."));
        assertTrue(out.contains("Selezione non valida."));
        assertTrue(out.contains("ERRORE" + Commands.RESET + "] For input string: \"12a\""));
    }

    @Test
    void signWithAConvertedLocalKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A real 1024-bit key, typed in decimal as k, n, p and q in the order privateToFile uses.
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        String converted = Shell.run("convert\nBigInt\nprivkey\n" + key.getPrivateExponent() + "\n" + key.getModulus()
                + "\n" + key.getPrimeP() + "\n" + key.getPrimeQ() + "\n");
        // The key text is cut from its BEGIN line through "PRIVATE KEY-----", which is 16
        // characters. This assumes a blank line follows the key in the output.
        File keyFile = Files.writeString(dir.resolve("mia.key"), converted.substring(converted.indexOf("-----BEGIN"), converted.indexOf("PRIVATE KEY-----\n\n") + 16)).toFile();
        // Includes 0xff and 0, so the data is not text.
        File data = Files.write(dir.resolve("dati.bin"), new byte[]{(byte) 0xff, 0, 1, 2}).toFile();

        // The picks answer the key chooser first, then the data chooser.
        String out = Shell.run("sign\nlocale\n", keyFile, data);
        // The check uses the generated key's public exponent, which was never typed into the
        // shell.
        assertSigned(out, Files.readAllBytes(data.toPath()), key.getPublicExponent(), key.getModulus());
    }

    @Test
    void signRejectsWrongKeysAndChoices() throws Exception {
        File publicKey = Files.writeString(dir.resolve("pub.key"), "-----BEGIN ELTAVIA PUBLIC KEY-----\nEQ==\nDKE=\n-----END ELTAVIA PUBLIC KEY-----\n").toFile();
        // A public key offered where a private key is expected is refused, and a null pick cancels
        // a chooser. "boh" is neither locale nor remota, and remota as guest asks for a login.
        String out = Shell.run("sign\nlocale\nsign\nlocale\nsign\nboh\nsign\nremota\n", publicKey, publicKey, null);
        assertTrue(out.contains("non è una chiave privata Eltavia."));
        assertTrue(out.contains("Nessun file selezionato."));
        assertTrue(out.contains("Scelta non valida.\n"));
        assertTrue(out.contains("Devi prima autenticarti"));
    }
}
