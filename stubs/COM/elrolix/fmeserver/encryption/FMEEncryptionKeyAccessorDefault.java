// Stand-in for the maker's encryption library (not served by any registry): exactly one key.
package COM.elrolix.fmeserver.encryption;

public class FMEEncryptionKeyAccessorDefault implements IFMEEncryptionKeyAccessor {
    private final FMEEncryptionKey key_;

    public FMEEncryptionKeyAccessorDefault(FMEEncryptionKey key) {
        key_ = key;
    }

    @Override
    public FMEEncryptionKey getKeyUsedForEncryption() {
        return key_;
    }

    @Override
    public FMEEncryptionKey getKey(String name) {
        return key_ != null && key_.getName().equals(name) ? key_ : null;
    }
}
