/*
 * Implements each shell command as a static method that prompts on the console through
 * LetturaInput, picks files or key text through OpenFile, and hands the work to Certificate,
 * EltaviaKeys, RSA, SHADigest or the API class. The server-backed commands share one Auth object
 * passed in by the caller. auth fills it with a token and then a key list, sync refreshes the
 * list, and logout calls its logout. encrypt, decrypt and the remote branch of sign read its token
 * and keys, and they stop early while the token is null. Most failures are caught and printed as a
 * red ERRORE line, so the method returns normally.
 */
package app.eltavia;

import app.eltavia.algorithms.RSA;
import app.eltavia.auth.API;
import app.eltavia.auth.Auth;
import app.eltavia.auth.KeyFormat;
import app.eltavia.cert.Certificate;
import app.eltavia.cert.EltaviaKeys;
import app.eltavia.cert.SHADigest;
import app.eltavia.utils.Base64Helper;
import app.eltavia.utils.HexHelper;
import app.eltavia.utils.LetturaInput;
import app.eltavia.utils.OpenFile;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.time.OffsetDateTime;

/**
 * Console commands for the Eltavia desktop shell, one static method per command; each prints its
 * own errors and returns instead of throwing, so the shell loop in Main keeps running.
 */
public class Commands {

    /**
     * ANSI escape sequences: text placed between a colour code and RESET is coloured only on
     * terminals that honour ANSI codes. They are public because Main also uses them for the prompt
     * and the farewell.
     */
    public static final String RED = "\u001B[31m";
    public static final String GREEN = "\u001B[32m";
    public static final String YELLOW = "\u001B[33m";
    public static final String BLUE = "\u001B[34m";
    public static final String RESET = "\u001B[0m";

    /**
     * Prints a fixed guide that lists the commands Main's switch accepts, and it reads no state.
     * When a case is added to or removed from that switch, this text has to be edited by hand to
     * match.
     */
    public static void help() {
        System.out.println("");
        System.out.println(BLUE + "GUIDA DI UTILIZZO" + RESET);
        System.out.println("Eltavia Desktop Edition\n");
        System.out.println(BLUE + "DESCRIZIONE" + RESET);
        System.out.println("L'app Eltavia Desktop è finalizzata per l'utilizzo locale di RSA. Nello specifico, permette di:\n");
        System.out.println(" - Verificare certificati emessi da EltaviaCA (la nostra Certification Authority)");
        System.out.println(" - Firmare documenti o file locali");
        System.out.println(" - Autenticarsi con il server Eltavia per ottenere certificati e chiavi RSA\n");
        System.out.println(BLUE + "COMANDI" + RESET);
        System.out.println(" auth\n  > Permette l'autenticazione dal server Eltavia utilizzando un token.");
        System.out.println(" convert\n  > Converte i parametri RSA generati nel formato Eltavia");
        System.out.println(" decrypt\n  > Decifratura di un file utilizzando le chiavi RSA.");
        System.out.println(" encrypt\n  > Cifratura con token di un file utilizzando le chiavi RSA.");
        System.out.println(" logout\n  > Effetta la disconnessione dall'account Eltavia.");
        System.out.println(" sign\n  > Firma digitalmente un documento o un file utilizzando una coppia di chiavi.");
        System.out.println(" sync\n  > Sincronizza le chiavi RSA nell'applicazione dall'account Eltavia.");
        System.out.println(" verify\n  > Esegue la verifica locale e remota del certificato selezionato.\n");
        System.out.println(BLUE + "ALTRE OPZIONI" + RESET);
        System.out.println(" clear\n  > Pulisce il terminale.");
        System.out.println(" ping\n  > Effettua un test di connessione alla nostra CA.");
        System.out.println(" exit\n  > Chiude l'applicazione.\n");
        System.out.println(BLUE + "GUIDA" + RESET);
        System.out.println("Per una guida completa, consulta il nostro sito web!");
        System.out.println(" >> https://eltavia.example/docs");
        System.out.println("");
    }

    /**
     * Picks a certificate file, checks it locally, asks the CA for its status, and then prints its
     * metadata and fingerprint. The CA query has its own try, so a network failure is reported
     * without skipping the metadata and fingerprint that follow.
     */
    public static void verify() {
        System.out.println("");
        System.out.print(" >> Seleziona certificato... ");

        String certificato = null;
        File file = null;

        // Opening and reading share one try, and if either throws, the method returns here. The
        // code below therefore runs only after both calls have returned.
        try {
            file = OpenFile.openCert();
            certificato = OpenFile.read(file);
        } catch (Exception e) {
            System.out.println("\n[" + RED + "ERRORE" + RESET + "] " + e.getMessage());
            System.out.println("");
            return;
        }

        System.out.println("");
        System.out.print(" >> Selezionato: " + file.getName());
        System.out.println("\n\n");

        try {
            // The result is read as a flag string in res[0], compared with the literal "true". A
            // reason in res[1] is printed only when the flag is any other value.
            String[] res = Certificate.verify(certificato);

            if(res[0].equals("true")) {
                System.out.println(GREEN + "CERTIFICATO VALIDO" + RESET);
            }
            else {
                System.out.println(RED + "CERTIFICATO NON VALIDO" + RESET);
                System.out.println("Motivo: " + res[1]);
            }

            try {
                // The ID taken from the certificate text drives the remote lookup. ocsp[0] is read
                // three ways: "true" means active, "false" means revoked, and any other value
                // means unknown, with a reason in ocsp[1].
                String[] ocsp = Certificate.certificateIsActive(Certificate.extractCertificateId(certificato));
                if(ocsp[0].equals("true")) System.out.println("\n" + GREEN + "CERTIFICATO ATTIVO SULLA CA" + RESET);
                else if (ocsp[0].equals("false")) System.out.println("\n" + YELLOW + "CERTIFICATO REVOCATO SULLA CA" + RESET);
                else {
                    System.out.println("\n" + YELLOW + "STATO CERTIFICATO SCONOSCIUTO SULLA CA" + RESET);
                    System.out.println("Motivo: " + ocsp[1]);
                }
            } catch (Exception e) {
                // This inner catch keeps a failed status lookup from reaching the outer catch, so
                // the metadata and fingerprint are still printed. The finally adds the blank line
                // in both cases.
                System.out.println("[" + RED + "ERRORE" + RESET + "] " + e.getMessage());
            } finally {
                System.out.println("");
            }
            System.out.println("\nMETADATI\n");
            for(String meta : Certificate.extractMetadata(certificato)) {
                // Each metadata entry is split on "=". data[0] picks the label and layout, and
                // data[1] is the value. For example, "id=42" prints "ID:" followed by two tabs and
                // 42.
                String[] data = meta.split("\\=");
                // created and expiry are parsed as ISO-8601 offset date-times. A malformed value
                // throws, lands in the outer catch and stops the remaining output, including the
                // fingerprint. The differing tab runs after each label roughly align the values,
                // and the short "ID" label gets two tabs.
                if(data[0].equals("created") || data[0].equals("expiry")) System.out.println(data[0].toUpperCase() + ": \t" + OffsetDateTime.parse(data[1]).toString());
                else if (data[0].equals("id")) System.out.println(data[0].toUpperCase() + ":\t\t" + data[1]);
                else System.out.println(data[0].toUpperCase() + ":   \t" + data[1]);
            }
            System.out.println("\n\nFINGERPRINT SHA-512\n");
            // Any exception from the metadata loop skips this line, because the whole block shares
            // the outer try.
            System.out.println(" " + Certificate.extractSignature(certificato));

        } catch (Exception e) {
            System.out.println("[" + RED + "ERRORE" + RESET + "] " + e.getMessage());
        } finally {
            System.out.println("");
        }
    }

    /**
     * Turns raw RSA numbers typed in one of three encodings into the Eltavia key text, printed to
     * the console rather than written to disk.
     */
    public static void convert() {

        try {

            System.out.println("");
            System.out.print(" >> Seleziona formato input [HEX / BigInt / Base64]: ");
            // The format is upper-cased, so "hex", "Hex" and "HEX" all match. BIGINT means plain
            // decimal digits.
            String formato = LetturaInput.nextLine().toUpperCase();

            // An unknown format returns before any number is asked for, so the user is not
            // prompted for values that could not be decoded.
            if(!(formato.equals("HEX")) && !(formato.equals("BIGINT")) && !(formato.equals("BASE64"))) {
                System.out.println("\n[" + RED + "ERRORE" + RESET + "] Formato non riconosciuto.\n");
                return;
            }

            System.out.print("\n >> Cosa vuoi convertire [pubkey / privkey]? ");
            String choose = LetturaInput.nextLine();

            // The key kind is upper-cased only for the switch, so "pubkey" and "PUBKEY" select the
            // same case.
            switch(choose.toUpperCase()) {

                case "PUBKEY":
                    System.out.print("\n >> Inserisci Esponente \"e\": ");
                    String e = LetturaInput.nextLine();

                    System.out.print("\n >> Inserisci Modulo \"n\": ");
                    String n = LetturaInput.nextLine();

                    System.out.println("\n");

                    // The decoder matches the chosen format: HexHelper, Base64Helper, or
                    // BigInteger's decimal constructor for BIGINT. The constructor throws
                    // NumberFormatException on input such as "12a". That exception, like any
                    // decoding error, ends in the outer catch, which prints its message.
                    if (formato.equals("HEX")) System.out.println(EltaviaKeys.publicToFile(HexHelper.toBigInteger(e), HexHelper.toBigInteger(n)));
                    else if (formato.equals("BASE64")) System.out.println(EltaviaKeys.publicToFile(Base64Helper.toBigInteger(e), Base64Helper.toBigInteger(n)));
                    else System.out.println(EltaviaKeys.publicToFile(new BigInteger(e), new BigInteger(n)));

                    break;

                case "PRIVKEY":
                    System.out.print("\n >> Inserisci Esponente \"k\": ");
                    String k = LetturaInput.nextLine();

                    System.out.print("\n >> Inserisci Modulo \"n\": ");
                    String nPriv = LetturaInput.nextLine();

                    System.out.print("\n >> Inserisci Numero primo \"p\": ");
                    String p = LetturaInput.nextLine();

                    System.out.print("\n >> Inserisci Numero primo \"q\": ");
                    String q = LetturaInput.nextLine();

                    System.out.println("\n");

                    // The four values are passed to privateToFile in the order they were prompted:
                    // k, n, p, q. Changing the prompts means keeping this argument order in step.
                    if (formato.equals("HEX")) System.out.println(EltaviaKeys.privateToFile(HexHelper.toBigInteger(k), HexHelper.toBigInteger(nPriv), HexHelper.toBigInteger(p), HexHelper.toBigInteger(q)));
                    else if (formato.equals("BASE64")) System.out.println(EltaviaKeys.privateToFile(Base64Helper.toBigInteger(k), Base64Helper.toBigInteger(nPriv), Base64Helper.toBigInteger(p), Base64Helper.toBigInteger(q)));
                    else System.out.println(EltaviaKeys.privateToFile(new BigInteger(k), new BigInteger(nPriv), new BigInteger(p), new BigInteger(q)));

                    break;

                // An unrecognised key kind returns here, so the trailing blank line after the
                // switch is printed only after a successful conversion.
                default:
                    System.out.println("\n[" + RED + "ERRORE" + RESET + "] Selezione non valida.\n");
                    return;
            }

            System.out.println("");

        } catch (Exception e) {
            System.out.println("\n[" + RED + "ERRORE" + RESET +"] " + e.getMessage() + "\n");
            return;
        }

    }

    /**
     * API.ping prints its own result, and this method only adds blank lines around it. Nothing
     * here catches, so an exception thrown by API.ping reaches Main's loop.
     */
    public static void ping() {
        System.out.println("");
        API.ping();
        System.out.println("");
    }

    /**
     * Signs a file with a private key taken either from a local key file or from the logged-in
     * account. The signature is the RSA private-key operation applied to the file's SHA-512
     * digest. It is printed as hex and as Base64, and nothing is written to disk.
     */
    public static void sign(Auth user) {
        System.out.println("");
        System.out.print(" >> Seleziona chiave privata [locale / remota]: ");
        // The answer is lower-cased, so "Locale" or "REMOTA" still choose a branch. Any other word
        // ends the command.
        String keytype = LetturaInput.nextLine().toLowerCase();
        File selectedKeyFile = null;
        String selectedKey = null;

        if(keytype.equals("locale")) {
            try {
                selectedKeyFile = OpenFile.openKey();
                selectedKey = OpenFile.read(selectedKeyFile);
            } catch (Exception e) {
                System.out.println("\n[" + RED + "ERRORE" + RESET +"] " + e.getMessage());
                System.out.println("");
                return;
            }
        } else if (keytype.equals("remota")) {

            // The remote branch needs a token and at least one stored key, the same checks encrypt
            // and decrypt make.
            if(user.getToken() == null) {
                System.out.println("\n[" + RED + "ERRORE" + RESET +"] Devi prima autenticarti con il comando \"auth\"!");
                System.out.println("");
                return;
            }

            if(user.getKeys().length == 0) {
                System.out.println("\n[" + RED + "ERRORE" + RESET +"] Non ci sono chiavi RSA generate nel tuo account! Premi qui https://eltavia.example/app/keys");
                System.out.println("");
                return;
            }

            System.out.println("\n >> Seleziona chiave remota...\n");
            System.out.println("----------------------------------------------");
            System.out.println("  ID\tTIPO\tNOME                        ");
            System.out.println("----------------------------------------------");
            // The displayed number is the array index, so the ID typed below maps directly to
            // user.getKeys()[id].
            int counter = 0;
            for(KeyFormat key : user.getKeys()) {
                System.out.println(" #" + counter + "\t" + key.getBitLength() + "\t" + key.getName());
                counter++;
            }

            // Repeats until a valid index is entered. With 3 keys, "2" is accepted, "3" or "-1" is
            // rejected, and "x" makes parseInt throw, which is caught and retried. nextLine sits
            // outside the try, so running out of input leaves this loop by propagating to Main.
            while(true) {
                System.out.print("\n >> Seleziona ID: ");
                String id = LetturaInput.nextLine();
                try {
                    if(Integer.parseInt(id) >= 0 && Integer.parseInt(id) < user.getKeys().length) {
                        // Only the private key text is taken, because signing needs nothing else.
                        selectedKey = user.getKeys()[Integer.parseInt(id)].getPrivateKey();
                        break;
                    } else {
                        System.out.println("\n[" + RED + "ERRORE" + RESET +"] Scelta non valida, riprova!\n");
                    }
                } catch (Exception e) {
                    System.out.println("\n[" + RED + "ERRORE" + RESET +"] Scelta non valida, riprova!\n");
                }
            }

        } else {
            System.out.println("\n[" + RED + "ERRORE" + RESET +"] Scelta non valida.\n");
            return;
        }

        System.out.print("\n >> Seleziona file da firmare... ");

        byte[] fileBytes = null;
        File file = null;

        try {
            file = OpenFile.open();
            fileBytes = OpenFile.readBytes(file);
        } catch (Exception e) {
            System.out.println("\n[" + RED + "ERRORE" + RESET +"] " + e.getMessage());
            System.out.println("");
            return;
        }

        System.out.println("");
        System.out.print(" >> Selezionato: " + file.getName());

        try {
            // The digest is computed twice from the same bytes: once as raw bytes for the
            // signature and once as a printable string for display.
            byte[] hash = SHADigest.getByteDigest(fileBytes);
            String hashes = SHADigest.getStringDigest(fileBytes);
            // The first two values returned by privateFromFile are passed to encryptWithPrivate as
            // its key parameters.
            BigInteger[] kPr = EltaviaKeys.privateFromFile(selectedKey);
            // The signum argument 1 makes the digest bytes an unsigned magnitude, so a digest
            // whose first byte has its high bit set still gives a positive number.
            BigInteger signature = RSA.encryptWithPrivate(new BigInteger(1, hash), kPr[0], kPr[1]);
            System.out.println("\n\n\nFINGERPRINT SHA-512\n");
            System.out.println(hashes);
            System.out.println("\n\nFIRMA DIGITALE (HEX)\n");
            // The same signature value is printed in two encodings, so either can be copied.
            System.out.println(HexHelper.fromBigInteger(signature));
            System.out.println("\n\nFIRMA DIGITALE (Base64)\n");
            System.out.println(Base64Helper.fromBigInteger(signature));
        } catch (Exception e) {
            System.out.println("\n[" + RED + "ERRORE" + RESET +"] " + e.getMessage() + "\n");
            return;
        }

        System.out.println("");
    }

    /**
     * The token goes to API.auth, which updates user. The key list is fetched only if that step
     * did not throw. If API.keys then fails, the method returns after the auth step has already
     * run.
     */
    public static void auth(Auth user) {
        System.out.println("");
        System.out.print(" >> Inserisci token: ");
        String token = LetturaInput.nextLine();
        try {
            API.auth(token, user);
        } catch (Exception e) {
            System.out.println("\n[" + RED + "ERRORE" + RESET +"] " + e.getMessage() + "\n");
            return;
        }

        try {
            API.keys(user);
        } catch (Exception e) {
            System.out.println("\n[" + RED + "ERRORE" + RESET +"] " + e.getMessage() + "\n");
            return;
        }

        System.out.println("");
    }

    /**
     * No prompt or confirmation is given. Whatever Auth.logout resets takes effect for every later
     * command, since Main shares this one object.
     */
    public static void logout(Auth user) {
        user.logout();
        System.out.println("\n >> Disconnessione effettuata!\n");
    }

    /**
     * Encrypts a file through the Eltavia API with a chosen remote key pair; it needs a login and
     * at least one stored key.
     */
    public static void encrypt(Auth user) {
        // The token check comes before the key check, so a user who is not logged in always gets
        // the authentication message first.
        if(user.getToken() == null) {
            System.out.println("\n[" + RED + "ERRORE" + RESET +"] Devi prima autenticarti con il comando \"auth\"!");
            System.out.println("");
            return;
        }

        if(user.getKeys().length == 0) {
            System.out.println("\n[" + RED + "ERRORE" + RESET +"] Non ci sono chiavi RSA generate nel tuo account! Premi qui https://eltavia.example/app/keys");
            System.out.println("");
            return;
        }

        System.out.println("");
        String selectedPrivKey = null;
        String selectedPubKey = null;

        System.out.println(" >> Seleziona chiavi remote...\n");
        System.out.println("----------------------------------------------");
        System.out.println("  ID\tTIPO\tNOME                        ");
        System.out.println("----------------------------------------------");
        int counter = 0;
        for(KeyFormat key : user.getKeys()) {
            System.out.println(" #" + counter + "\t" + key.getBitLength() + "\t" + key.getName());
            counter++;
        }

        while(true) {
            System.out.print("\n >> Seleziona ID: ");
            String id = LetturaInput.nextLine();
            try {
                // Both key strings come from the same entry, so the pair sent to the server always
                // belongs together.
                if(Integer.parseInt(id) >= 0 && Integer.parseInt(id) < user.getKeys().length) {
                    selectedPrivKey = user.getKeys()[Integer.parseInt(id)].getPrivateKey();
                    selectedPubKey = user.getKeys()[Integer.parseInt(id)].getPublicKey();
                    break;
                } else {
                    System.out.println("\n[" + RED + "ERRORE" + RESET +"] Scelta non valida, riprova!\n");
                }
            } catch (Exception e) {
                System.out.println("\n[" + RED + "ERRORE" + RESET +"] Scelta non valida, riprova!\n");
            }
        }

        // The key is chosen before the file, so the dialog opens only after a valid key index has
        // been entered.
        System.out.print("\n >> Seleziona file da cifrare... ");

        byte[] fileBytes = null;
        File file = null;

        try {
            file = OpenFile.open();
            fileBytes = OpenFile.readBytes(file);
        } catch (Exception e) {
            System.out.println("\n[" + RED + "ERRORE" + RESET +"] " + e.getMessage());
            System.out.println("");
            return;
        }

        System.out.println("");
        System.out.print(" >> Selezionato: " + file.getName());

        try {
            // The file bytes are turned into Base64 text so binary content can be sent as a
            // string. The byte count is passed as a decimal string.
            String fileContent = Base64Helper.fromBytes(fileBytes);
            // probeContentType may return null when the type cannot be detected; the encrypted
            // file is saved in the parent folder.
            API.encrypt(file.getName(), Files.probeContentType(file.toPath()), ""+fileBytes.length, fileContent, user, selectedPubKey, selectedPrivKey, file.getParent());
        } catch (Exception e) {
            System.out.println("\n\n[" + RED + "ERRORE" + RESET +"] " + e.getMessage() + "\n");
            return;
        }

        System.out.println("");
    }

    /**
     * Decrypts a file through the Eltavia API with a chosen remote key pair; the file is read as
     * text, not bytes.
     */
    public static void decrypt(Auth user) {
        // The guards and key selection below mirror encrypt, so a change to one usually has to be
        // made in the other.
        if(user.getToken() == null) {
            System.out.println("\n[" + RED + "ERRORE" + RESET +"] Devi prima autenticarti con il comando \"auth\"!");
            System.out.println("");
            return;
        }

        if(user.getKeys().length == 0) {
            System.out.println("\n[" + RED + "ERRORE" + RESET +"] Non ci sono chiavi RSA generate nel tuo account! Premi qui https://eltavia.example/app/keys");
            System.out.println("");
            return;
        }

        System.out.println("");
        String selectedPrivKey = null;
        String selectedPubKey = null;

        System.out.println(" >> Seleziona chiavi remote...\n");
        System.out.println("----------------------------------------------");
        System.out.println("  ID\tTIPO\tNOME                        ");
        System.out.println("----------------------------------------------");
        int counter = 0;
        for(KeyFormat key : user.getKeys()) {
            System.out.println(" #" + counter + "\t" + key.getBitLength() + "\t" + key.getName());
            counter++;
        }

        while(true) {
            System.out.print("\n >> Seleziona ID: ");
            String id = LetturaInput.nextLine();
            try {
                if(Integer.parseInt(id) >= 0 && Integer.parseInt(id) < user.getKeys().length) {
                    selectedPrivKey = user.getKeys()[Integer.parseInt(id)].getPrivateKey();
                    selectedPubKey = user.getKeys()[Integer.parseInt(id)].getPublicKey();
                    break;
                } else {
                    System.out.println("\n[" + RED + "ERRORE" + RESET +"] Scelta non valida, riprova!\n");
                }
            } catch (Exception e) {
                System.out.println("\n[" + RED + "ERRORE" + RESET +"] Scelta non valida, riprova!\n");
            }
        }

        System.out.print("\n >> Seleziona file da decifrare... ");

        String fileEncr = null;
        File file = null;

        try {
            file = OpenFile.open();
            // Unlike encrypt, the chosen file is read as text and handed to the API unchanged.
            fileEncr = OpenFile.read(file);
        } catch (Exception e) {
            System.out.println("\n[" + RED + "ERRORE" + RESET +"] " + e.getMessage());
            System.out.println("");
            return;
        }

        System.out.println("");
        System.out.print(" >> Selezionato: " + file.getName());

        try {
            // The folder of the chosen file is passed as the last argument, as in encrypt.
            API.decrypt(fileEncr, user, selectedPubKey, selectedPrivKey, file.getParent());
        } catch (Exception e) {
            System.out.println("\n\n[" + RED + "ERRORE" + RESET +"] " + e.getMessage() + "\n");
            return;
        }

        System.out.println("");
    }

    /**
     * Fetches the account's key list again, for example after keys are created on the account. It
     * needs an existing token but, unlike auth, sends no new one.
     */
    public static void sync(Auth user) {
        if(user.getToken() == null) {
            System.out.println("\n[" + RED + "ERRORE" + RESET +"] Devi prima autenticarti con il comando \"auth\"!");
            System.out.println("");
            return;
        }

        try {
            API.keys(user);
        } catch (Exception e) {
            System.out.println("\n[" + RED + "ERRORE" + RESET +"] " + e.getMessage() + "\n");
            return;
        }

        System.out.println("");
    }

}
