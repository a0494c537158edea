/*
 * Talks to the Eltavia server over HTTP with JSON bodies: each public method builds its request
 * through call and body, then stores, writes or prints what comes back. call sends a GET when
 * there is no body and a POST otherwise, adds a Bearer header when a token is given, and turns any
 * status of 400 or more into an exception carrying the server's "error" text. keys, encrypt and
 * decrypt send user.token, which auth sets, so a session must go through auth first. encrypt and
 * decrypt save their results into the given folder.
 */
package app.eltavia.auth;

import app.eltavia.Commands;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

/**
 * Client of the Eltavia server API, whose base URL is the ELTAVIA_API environment variable.
 */
public class API {
    /**
     * Read once, when the class loads. Paths such as "/ping" are appended directly to this value,
     * so a value ending in a slash would give a double slash in every URL.
     */
    private static final String BASE = System.getenv().getOrDefault("ELTAVIA_API", "https://eltavia.example/api");
    /**
     * One client is shared by all calls. The 10-second limit covers only opening the connection;
     * call sets a separate 60-second limit on each request.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final Gson GSON = new Gson();

    /**
     * Any failure, whether it cannot connect or gets an error answer, is printed here rather than
     * thrown to the caller.
     */
    public static void ping() {
        try {
            call("/ping", null, null, JsonObject.class);
            System.out.println(" >> " + Commands.GREEN + "Connessione al server Eltavia riuscita!" + Commands.RESET);
        } catch (Exception e) {
            System.out.println("[" + Commands.RED + "ERRORE" + Commands.RESET + "] " + e.getMessage());
        }
    }

    /**
     * The name comes from the answer's "username" field. user is changed only after call returns,
     * so a rejected token leaves the session as it was.
     */
    public static void auth(String token, Auth user) throws Exception {
        String username = call("/auth", body("token", token), null, JsonObject.class).get("username").getAsString();
        user.username = username;
        user.token = token;
        System.out.println("\n >> Accesso effettuato come " + username);
    }

    /**
     * Replaces the whole key list with the server's array. Gson fills the KeyFormat fields by
     * their names: name, bitLength, publicKey and privateKey.
     */
    public static void keys(Auth user) throws Exception {
        user.keys = call("/keys", null, user.token, KeyFormat[].class);
        System.out.println("\n >> Chiavi RSA sincronizzate: " + user.keys.length);
    }

    /**
     * Every argument travels as a JSON string, the private key included. The answer's "content" is
     * written as text to folder/name.enc, for example nota.txt becomes nota.txt.enc, replacing any
     * file already there.
     */
    public static void encrypt(String name, String type, String size, String content, Auth user, String publicKey, String privateKey, String folder) throws Exception {
        JsonObject answer = call("/encrypt", body("name", name, "type", type, "size", size, "content", content, "publicKey", publicKey, "privateKey", privateKey), user.token, JsonObject.class);
        Path path = Path.of(folder, name + ".enc");
        Files.writeString(path, answer.get("content").getAsString());
        System.out.println("\n\n >> File cifrato salvato in " + path);
    }

    /**
     * The output name comes from the server's "name" field, and the bytes come from
     * Base64-decoding "content". Because the bytes are decoded here, binary files come back
     * exactly; an existing file of that name is overwritten.
     */
    public static void decrypt(String content, Auth user, String publicKey, String privateKey, String folder) throws Exception {
        JsonObject answer = call("/decrypt", body("content", content, "publicKey", publicKey, "privateKey", privateKey), user.token, JsonObject.class);
        Path path = Path.of(folder, answer.get("name").getAsString());
        Files.write(path, Base64.getDecoder().decode(answer.get("content").getAsString()));
        System.out.println("\n\n >> File decifrato salvato in " + path);
    }

    /**
     * Sends a GET, or a POST of the body when there is one, and reads the answer as the given
     * type. An error answer throws its message; 404 as a FileNotFoundException.
     */
    public static <T> T call(String path, JsonObject body, String token, Class<T> type) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path)).timeout(Duration.ofSeconds(60));
        // Without a token the request carries no Authorization header at all.
        if (token != null) request.header("Authorization", "Bearer " + token);
        // POST is set only when there is a body. The builder's default is GET, so null-body calls
        // such as /ping, /keys and /certificates are GETs.
        if (body != null) request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        HttpResponse<String> response;
        try {
            response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            // Only I/O failures, including connection refusals and timeouts, get this message; the
            // original exception is not attached.
            throw new Exception("Impossibile contattare il server Eltavia (" + BASE + ").");
        }
        // An error answer is expected to be a JSON object with an "error" string field.
        if (response.statusCode() >= 400) {
            String error = GSON.fromJson(response.body(), JsonObject.class).get("error").getAsString();
            // 404 is singled out so that callers such as Certificate.certificateIsActive can tell
            // an unknown resource from other failures.
            if (response.statusCode() == 404) throw new FileNotFoundException(error);
            throw new Exception(error);
        }
        // Any status below 400 counts as success, and Gson maps the body onto the requested type.
        return GSON.fromJson(response.body(), type);
    }

    /**
     * Builds a JSON object from alternating key and value arguments: body("token", "t") gives
     * {"token":"t"}.
     */
    private static JsonObject body(String... pairs) {
        JsonObject body = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) body.addProperty(pairs[i], pairs[i + 1]);
        return body;
    }
}
