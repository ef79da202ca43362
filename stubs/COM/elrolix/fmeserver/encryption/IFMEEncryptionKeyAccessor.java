// Stand-in for the maker's encryption library (not served by any registry): the keys that
// encrypt and decrypt secrets.
package COM.elrolix.fmeserver.encryption;

public interface IFMEEncryptionKeyAccessor {
    /**
     * The current key, or null when there is none.
     */
    FMEEncryptionKey getKeyUsedForEncryption();

    /**
     * The key of that name for decryption, or null when there is none.
     */
    FMEEncryptionKey getKey(String name);
}
