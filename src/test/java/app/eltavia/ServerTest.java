/*
 * End-to-end tests. They start the server in stubs/EltaviaServer.java as a separate Java process
 * on the port of ELTAVIA_API, type commands into the shell through Shell.run, and check the
 * printed output. startServer reads the server's output up to its listening line and collects the
 * .crt paths it prints; later tests use these as certificates 0, 1 and 2. The server's folder is
 * shared by every test, so writing its "revoked" file changes later answers. serverDown kills the
 * server and is therefore ordered last.
 */
package app.eltavia;

import app.eltavia.algorithms.RSA;
import app.eltavia.auth.API;
import app.eltavia.auth.Auth;
import app.eltavia.cert.Certificate;
import app.eltavia.cert.EltaviaKeys;
import app.eltavia.cert.SHADigest;
import app.eltavia.utils.Base64Helper;
import app.eltavia.utils.HexHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static app.eltavia.ShellTest.assertSigned;
import static app.eltavia.ShellTest.count;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The account and certificate jobs against stubs/EltaviaServer.java, at ELTAVIA_API. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerTest {
    /**
     * The typed lines for auth with a token the server accepts; tests append their commands after
     * it.
     */
    static final String LOGIN = "auth\ndemo-token-mario\n";
    static Process server;
    static Path folder;
    /**
     * The certificate files in the order the server printed them at startup.
     */
    static final List<File> certificates = new ArrayList<>();

    /**
     * dir is a fresh folder for each test, while folder belongs to the whole class and is handed
     * to the server.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startServer(@TempDir Path tmp) throws Exception {
        folder = tmp;
        // ELTAVIA_API must be set and must carry an explicit port. API reads the same variable, so
        // the shell and the server meet on that port.
        String port = "" + URI.create(System.getenv("ELTAVIA_API")).getPort();
        // Runs the current JDK's java in single-file source mode with the test class path, so the
        // server can use the app classes and Gson. Its relative paths, such as stubs/ca.key,
        // require the working directory to be the project root. stderr is merged so that startup
        // errors reach the same reader.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "stubs/EltaviaServer.java", port, folder.toString()).redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the server reports it is listening, so no test sends a request before the
        // port is open. If the process ends first, readLine returns null and setup fails.
        for (String line = lines.readLine(); !line.startsWith("In ascolto"); line = lines.readLine()) {
            // The path is taken from the first '/' in the line onward.
            if (line.endsWith(".crt")) certificates.add(new File(line.substring(line.indexOf('/'))));
        }
    }

    @AfterAll
    static void stopServer() {
        // Also runs after serverDown has stopped the process; destroying a process that has
        // already ended has no effect.
        server.destroy();
    }

    @Test
    void pingAuthAndSync() {
        // "sbagliato" and an empty token are both rejected, giving 2 "Token non valido." lines.
        // The sync typed before login gives the one request to authenticate first. The 2 in the
        // sync message is the key count: the server makes a 1024-bit and a 2048-bit pair for each
        // account.
        String out = Shell.run("ping\nauth\nsbagliato\nauth\n\nsync\n" + LOGIN + "sync\n");
        assertTrue(out.contains("Connessione al server Eltavia riuscita!"));
        assertEquals(2, count(out, "Token non valido."));
        assertEquals(1, count(out, "Devi prima autenticarti"));
        assertTrue(out.contains("Accesso effettuato come mario"));
        assertEquals(2, count(out, "Chiavi RSA sincronizzate: 2"));
        assertTrue(out.contains("mario@eltavia"));
    }

    @Test
    void logoutEndsTheSession() {
        // After logout the session is back to guest, so encrypt, decrypt and sync each refuse,
        // giving 3 messages.
        String out = Shell.run(LOGIN + "logout\nencrypt\ndecrypt\nsync\n");
        assertTrue(out.contains("Disconnessione effettuata!\n\n" + Commands.GREEN + "ospite@eltavia"));
        assertEquals(3, count(out, "Devi prima autenticarti"));
    }

    @Test
    void signWithARemoteKey() throws Exception {
        File data = Files.writeString(dir.resolve("contratto.txt"), "firmato").toFile();
        // "9" and "x" are refused, giving 2 messages, and "1" picks the key listed as #1, the
        // 2048-bit pair. The one file pick answers the data chooser.
        String out = Shell.run(LOGIN + "sign\nremota\n9\nx\n1\n", data);
        assertTrue(out.contains(" #1\t2048\tmario-2048"));
        assertEquals(2, count(out, "Scelta non valida, riprova!"));

        // A separate session fetches the same key list, so the signature can be checked against
        // the public half of key 1.
        Auth user = new Auth();
        API.auth("demo-token-mario", user);
        API.keys(user);
        String[] publicKey = user.getKeys()[1].getPublicKey().split("\n");
        assertSigned(out, "firmato".getBytes(StandardCharsets.UTF_8), Base64Helper.toBigInteger(publicKey[1]), Base64Helper.toBigInteger(publicKey[2]));
    }

    @Test
    void encryptAndDecryptOnlyWithTheMatchingKey() throws Exception {
        byte[] text = "ciao mondo".getBytes(StandardCharsets.UTF_8);
        // 3000 bytes in the pattern i*7, cut to a byte, so the content is binary and not text.
        byte[] binary = new byte[3000];
        for (int i = 0; i < binary.length; i++) binary[i] = (byte) (i * 7);
        Path note = Files.write(dir.resolve("nota.txt"), text), blob = Files.write(dir.resolve("dati.bin"), binary);
        // The note is encrypted with key 0 and the blob with key 1; each encrypt uses one file
        // pick, in order.
        String out = Shell.run(LOGIN + "encrypt\n0\nencrypt\n1\n", note.toFile(), blob.toFile());
        assertTrue(out.contains("salvato in " + dir.resolve("dati.bin.enc")));
        // The originals are deleted, so the files read after decrypting can only be what decrypt
        // wrote.
        Files.delete(note);
        Files.delete(blob);

        // The blob is tried first with key 0, the wrong key, which gives the error, then with key
        // 1. The note is decrypted with key 0, the key it was encrypted with.
        out = Shell.run(LOGIN + "decrypt\n0\ndecrypt\n1\ndecrypt\n0\n",
                dir.resolve("dati.bin.enc").toFile(), dir.resolve("dati.bin.enc").toFile(), dir.resolve("nota.txt.enc").toFile());
        assertTrue(out.contains("La chiave selezionata non apre questo file."));
        // Both files come back under their original names with exactly the original bytes.
        assertArrayEquals(binary, Files.readAllBytes(blob));
        assertArrayEquals(text, Files.readAllBytes(note));
    }

    @Test
    void verifyIssuedCertificates() {
        // Certificates 0 and 1 are untouched, so each should be both valid and active.
        String out = Shell.run("verify\nverify\n", certificates.get(0), certificates.get(1));
        assertEquals(2, count(out, "CERTIFICATO VALIDO"));
        assertEquals(2, count(out, "CERTIFICATO ATTIVO SULLA CA"));
        assertTrue(out.contains("OWNER:"));
        // The created date should print with a year in the 2000s.
        assertTrue(out.contains("CREATED: \t20"));
        assertTrue(out.contains("FINGERPRINT SHA-512"));
    }

    @Test
    void verifyRejectsRevokedChangedExpiredAndOtherFiles() throws Exception {
        // Certificate 2 is made revoked by listing its id in the server's "revoked" file, which
        // the server reads on every status query. Its signature still matches.
        File certificate = certificates.get(2);
        String text = Files.readString(certificate.toPath());
        Files.writeString(folder.resolve("revoked"), Certificate.extractCertificateId(text) + "\n");
        // Changing the first character of the id both breaks the signature and gives an id the
        // server does not know.
        File changed = Files.writeString(dir.resolve("cambiato.crt"), text.replaceFirst("id=.", "id=x")).toFile();
        String expiry = "expiry=2020-01-01T00:00:00Z";
        // The metadata is re-signed with the expiry set in the past, using the CA private key,
        // with k at index 0 and n at index 1. The signature therefore matches, and only the expiry
        // fails.
        String metadata = String.join("\n", Certificate.extractMetadata(text)).replaceFirst("expiry=.*", expiry);
        BigInteger[] ca = EltaviaKeys.privateFromFile(Files.readString(Path.of("stubs/ca.key")));
        String signature = HexHelper.fromBigInteger(RSA.encryptWithPrivate(
                new BigInteger(1, SHADigest.getByteDigest(metadata.getBytes(StandardCharsets.UTF_8))), ca[0], ca[1]));
        File expired = Files.writeString(dir.resolve("scaduto.crt"),
                text.replaceFirst("expiry=.*", expiry).replace(Certificate.extractSignature(text), signature)).toFile();

        File other = Files.writeString(dir.resolve("nota.txt"), "non un certificato").toFile();
        // Five verifies: revoked, changed, expired, not a certificate, and a cancelled pick
        // (null).
        String out = Shell.run("verify\nverify\nverify\nverify\nverify\n", certificate, changed, expired, other, null);
        // A valid signature is still followed by the CA status, here revoked.
        assertTrue(out.contains("CERTIFICATO VALIDO" + Commands.RESET + "\n\n" + Commands.YELLOW + "CERTIFICATO REVOCATO SULLA CA"));
        // A failed signature also goes on to ask the CA, which does not know the changed id.
        assertTrue(out.contains("La firma non corrisponde a EltaviaCA.\n\n" + Commands.YELLOW + "STATO CERTIFICATO SCONOSCIUTO SULLA CA"));
        assertTrue(out.contains("Motivo: Certificato scaduto il 2020-01-01T00:00:00Z."));
        assertTrue(out.contains("non è un certificato Eltavia."));
        assertTrue(out.contains("Nessun file selezionato."));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void serverDown() throws Exception {
        server.destroy();
        // Waits for the process to end so that the port is closed before the shell tries to
        // connect.
        server.waitFor();
        // ping, auth and verify's status query each fail to connect, giving 3 messages. verify
        // still prints the metadata and the fingerprint, which need no server, and without a login
        // the prompt stays guest.
        String out = Shell.run("ping\nauth\ndemo-token-mario\nverify\n", certificates.get(0));
        assertEquals(3, count(out, "Impossibile contattare il server Eltavia"));
        assertTrue(out.contains("METADATI"));
        assertTrue(out.contains("FINGERPRINT SHA-512"));
        assertFalse(out.contains("mario@eltavia"));
    }
}
