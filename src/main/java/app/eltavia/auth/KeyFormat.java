package app.eltavia.auth;

/**
 * One RSA key pair of the account, as the server lists it; the keys are in the Eltavia text format.
 */
public class KeyFormat {
    /**
     * Gson fills these from the /keys answer by field name, so renaming a field stops it being
     * read.
     */
    private String name;
    private int bitLength;
    private String publicKey;
    private String privateKey;

    public String getName() {
        return name;
    }

    public int getBitLength() {
        return bitLength;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }
}
