package app.eltavia.auth;

/**
 * The login session of the shell, filled in by API.auth and API.keys.
 */
public class Auth {
    static final String GUEST = "ospite";

    /**
     * A new Auth and logout() give the same state: guest name, no token, empty key array, never
     * null.
     */
    String username = GUEST;
    String token;
    KeyFormat[] keys = new KeyFormat[0];

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public KeyFormat[] getKeys() {
        return keys;
    }

    public void logout() {
        username = GUEST;
        token = null;
        keys = new KeyFormat[0];
    }
}
