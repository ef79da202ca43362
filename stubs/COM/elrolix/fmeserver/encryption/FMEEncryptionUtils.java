// Stand-in for the maker's encryption library (not served by any registry). Encrypted text is
// "fme_encrypt:" + key name + ":" + Base64(iv + AES-GCM ciphertext).
package COM.elrolix.fmeserver.encryption;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FMEEncryptionUtils {
    private static final String kPrefix = "fme_encrypt:";
    private static final int kIvLength = 12;
    private static final int kTagBits = 128;
    private static final SecureRandom random_ = new SecureRandom();

    public static boolean isEncrypted(String data) {
        return data != null && data.startsWith(kPrefix);
    }

    /**
     * Data that is already encrypted is decrypted first, so the call re-encrypts it with the
     * current key. Empty data, or no key, leaves the data unchanged.
     */
    public static String AESencryptData(String data, IFMEEncryptionKeyAccessor accessor) throws GeneralSecurityException {
        if (data == null || data.isEmpty() || accessor == null) {
            return data;
        }
        FMEEncryptionKey key = accessor.getKeyUsedForEncryption();
        if (key == null) {
            return data;
        }
        String plain = AESdecryptData(data, accessor);
        byte[] iv = new byte[kIvLength];
        random_.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new GCMParameterSpec(kTagBits, iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
        return kPrefix + key.getName() + ":" + Base64.getEncoder().encodeToString(all);
    }

    /**
     * Data that is not encrypted comes back unchanged.
     */
    public static String AESdecryptData(String data, IFMEEncryptionKeyAccessor accessor) throws GeneralSecurityException {
        if (!isEncrypted(data)) {
            return data;
        }
        String name = keyName(data);
        if (name == null) {
            throw new GeneralSecurityException("damaged encrypted text");
        }
        FMEEncryptionKey key = accessor == null ? null : accessor.getKey(name);
        if (key == null) {
            throw new GeneralSecurityException("no key named " + name);
        }
        byte[] all;
        try {
            all = Base64.getDecoder().decode(data.substring(kPrefix.length() + name.length() + 1));
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("damaged encrypted text", e);
        }
        if (all.length < kIvLength) {
            throw new GeneralSecurityException("damaged encrypted text");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new GCMParameterSpec(kTagBits, all, 0, kIvLength));
        return new String(cipher.doFinal(all, kIvLength, all.length - kIvLength), StandardCharsets.UTF_8);
    }

    /**
     * True when the data is encrypted with the accessor's current key.
     */
    public static boolean AESalreadyEncryptedWithKey(String data, IFMEEncryptionKeyAccessor accessor) {
        FMEEncryptionKey key = accessor == null ? null : accessor.getKeyUsedForEncryption();
        return isEncrypted(data) && key != null && key.getName().equals(keyName(data));
    }

    private static String keyName(String data) {
        int end = data.indexOf(':', kPrefix.length());
        return end < 0 ? null : data.substring(kPrefix.length(), end);
    }
}
