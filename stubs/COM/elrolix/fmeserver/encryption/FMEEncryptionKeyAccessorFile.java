// Stand-in for the maker's encryption library (not served by any registry): the AES secret keys
// of a PKCS12 key store, as keytool -genseckey makes them. The alias that sorts last is the key
// used for encryption; every alias serves decryption.
package COM.elrolix.fmeserver.encryption;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.Collections;
import java.util.TreeMap;

import javax.crypto.SecretKey;

public class FMEEncryptionKeyAccessorFile implements IFMEEncryptionKeyAccessor {
    private final String file_;
    private final String password_;
    private TreeMap<String, FMEEncryptionKey> keys_;

    /**
     * The file is read when a key is first needed. An empty or null path means no key.
     */
    public FMEEncryptionKeyAccessorFile(String file, String password) {
        file_ = file;
        password_ = password == null ? "" : password;
    }

    @Override
    public FMEEncryptionKey getKeyUsedForEncryption() {
        TreeMap<String, FMEEncryptionKey> keys = keys();
        return keys.isEmpty() ? null : keys.lastEntry().getValue();
    }

    @Override
    public FMEEncryptionKey getKey(String name) {
        return keys().get(name);
    }

    private synchronized TreeMap<String, FMEEncryptionKey> keys() {
        if (keys_ == null) {
            TreeMap<String, FMEEncryptionKey> keys = new TreeMap<>();
            if (file_ != null && !file_.isEmpty()) {
                char[] password = password_.toCharArray();
                try (InputStream in = new FileInputStream(file_)) {
                    KeyStore store = KeyStore.getInstance("PKCS12");
                    store.load(in, password);
                    for (String alias : Collections.list(store.aliases())) {
                        Key key = store.getKey(alias, password);
                        if (key instanceof SecretKey) {
                            keys.put(alias, new FMEEncryptionKey(alias, key.getEncoded()));
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("cannot read the key file " + file_ + ": " + e.getMessage(), e);
                }
            }
            keys_ = keys;
        }
        return keys_;
    }
}
