// Stand-in for the Eltavia server, for runs and tests on this machine: it answers the API calls
// of app.eltavia.auth.API on 127.0.0.1, with the accounts of stubs/accounts.properties, and issues
// certificates signed with the EltaviaCA private key in stubs/ca.key. Run it from the project root:
//   java -cp target/eltavia-desktop-1.0.0.jar stubs/EltaviaServer.java [port] [folder]

import app.eltavia.algorithms.RSA;
import app.eltavia.cert.EltaviaKeys;
import app.eltavia.cert.SHADigest;
import app.eltavia.utils.Base64Helper;
import app.eltavia.utils.HexHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class EltaviaServer {
    static final Gson GSON = new Gson();
    static final String RSA_MODE = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    static final Map<String, String> accounts = new HashMap<>();
    static final Map<String, List<Map<String, Object>>> keys = new HashMap<>();
    static Path folder;

    /** An error answer with its HTTP status. */
    static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        folder = Files.createDirectories(Path.of(args.length > 1 ? args[1] : "certificates"));
        BigInteger[] ca = EltaviaKeys.privateFromFile(Files.readString(Path.of("stubs/ca.key")));
        Properties tokens = new Properties();
        tokens.load(Files.newBufferedReader(Path.of("stubs/accounts.properties")));
        for (String token : tokens.stringPropertyNames()) {
            String user = tokens.getProperty(token);
            accounts.put(token, user);
            System.out.println("Token " + token + " -> " + user);
            List<Map<String, Object>> list = new ArrayList<>();
            for (int bits : new int[]{1024, 2048}) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(bits);
                RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
                String publicKey = EltaviaKeys.publicToFile(key.getPublicExponent(), key.getModulus());
                list.add(Map.of("name", user + "-" + bits, "bitLength", bits, "publicKey", publicKey,
                        "privateKey", EltaviaKeys.privateToFile(key.getPrivateExponent(), key.getModulus(), key.getPrimeP(), key.getPrimeQ())));
                System.out.println("  certificato " + issue(user, publicKey, ca));
            }
            keys.put(user, list);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", EltaviaServer::handle);
        server.start();
        System.out.println("In ascolto su http://127.0.0.1:" + port + "/api");
    }

    /** Writes <folder>/<id>.crt for the public key, signed with the CA key; returns its path. */
    static Path issue(String owner, String publicKey, BigInteger[] ca) throws Exception {
        String id = UUID.randomUUID().toString();
        Instant created = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String metadata = "id=" + id + "\nowner=" + owner + "\ncreated=" + created + "\nexpiry=" + created.plus(365, ChronoUnit.DAYS)
                + "\npublickey=" + Base64.getEncoder().encodeToString(publicKey.getBytes(StandardCharsets.UTF_8));
        BigInteger digest = new BigInteger(1, SHADigest.getByteDigest(metadata.getBytes(StandardCharsets.UTF_8)));
        Path path = folder.resolve(id + ".crt");
        Files.writeString(path, "-----BEGIN ELTAVIA CERTIFICATE-----\n" + metadata + "\n-----BEGIN SIGNATURE-----\n"
                + HexHelper.fromBigInteger(RSA.encryptWithPrivate(digest, ca[0], ca[1])) + "\n-----END ELTAVIA CERTIFICATE-----\n");
        return path;
    }

    static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            JsonObject body = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            answer = route(exchange.getRequestURI().getPath().substring(4), body, exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (Failure e) {
            status = e.status;
            answer = Map.of("error", e.getMessage());
        } catch (Exception e) {
            status = 400;
            answer = Map.of("error", "Richiesta non valida: " + e);
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static Object route(String path, JsonObject body, String authorization) throws Exception {
        if (path.equals("/ping")) return Map.of();
        if (path.equals("/auth")) {
            String user = accounts.get(body.get("token").getAsString());
            if (user == null) throw new Failure(401, "Token non valido.");
            return Map.of("username", user);
        }
        if (path.startsWith("/certificates/")) {
            String id = path.substring(14);
            if (!Files.exists(folder.resolve(id + ".crt"))) throw new Failure(404, "Certificato sconosciuto alla CA.");
            Path revoked = folder.resolve("revoked");
            return Map.of("active", !(Files.exists(revoked) && Files.readAllLines(revoked).contains(id)));
        }
        String user = authorization == null ? null : accounts.get(authorization.replaceFirst("^Bearer ", ""));
        if (user == null) throw new Failure(401, "Accesso non autorizzato.");
        switch (path) {
            case "/keys":
                return keys.get(user);
            case "/encrypt":
                return Map.of("content", encrypt(body));
            case "/decrypt":
                return decrypt(body);
            default:
                throw new Failure(404, "Chiamata sconosciuta.");
        }
    }

    /** A fresh AES key seals name, type, size and content; the public key seals the AES key. */
    static String encrypt(JsonObject body) throws Exception {
        String[] publicKey = body.remove("publicKey").getAsString().trim().split("\\R");
        body.remove("privateKey");
        byte[] aesKey = new byte[16];
        new SecureRandom().nextBytes(aesKey);
        Cipher rsa = Cipher.getInstance(RSA_MODE);
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(Base64Helper.toBigInteger(publicKey[2]), Base64Helper.toBigInteger(publicKey[1]))));
        return Base64.getEncoder().encodeToString(rsa.doFinal(aesKey)) + "\n"
                + Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, aesKey).doFinal(GSON.toJson(body).getBytes(StandardCharsets.UTF_8)));
    }

    static JsonObject decrypt(JsonObject body) throws Exception {
        BigInteger[] privateKey = EltaviaKeys.privateFromFile(body.get("privateKey").getAsString());
        String[] parts = body.get("content").getAsString().trim().split("\\R");
        try {
            Cipher rsa = Cipher.getInstance(RSA_MODE);
            rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(privateKey[1], privateKey[0])));
            byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(parts[0]));
            return GSON.fromJson(new String(aes(Cipher.DECRYPT_MODE, aesKey).doFinal(Base64.getDecoder().decode(parts[1])), StandardCharsets.UTF_8), JsonObject.class);
        } catch (GeneralSecurityException e) {
            throw new Failure(400, "La chiave selezionata non apre questo file.");
        }
    }

    // Each AES key seals one file only, so a fixed IV is safe.
    static Cipher aes(int mode, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, new byte[12]));
        return cipher;
    }
}
