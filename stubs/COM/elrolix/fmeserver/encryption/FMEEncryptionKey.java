// Stand-in for the maker's encryption library (not served by any registry): a named AES key.
package COM.elrolix.fmeserver.encryption;

public class FMEEncryptionKey {
    private final String name_;
    private final byte[] key_;

    public FMEEncryptionKey(String name, byte[] key) {
        name_ = name;
        key_ = key.clone();
    }

    public String getName() {
        return name_;
    }

    public byte[] getBytes() {
        return key_.clone();
    }
}
