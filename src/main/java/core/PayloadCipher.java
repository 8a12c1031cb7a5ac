package core;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC cipher of the PACEMAKER payload the apps with the SDK send each other (BroadcastSender
 * encrypts, PacemakerPackagesHandler decrypts). The key comes from a shared secret and salt; the IV
 * travels with the payload.
 */
public class PayloadCipher {

    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    private PayloadCipher(SecretKeySpec key, byte[] iv) {
        this.key = key;
        this.iv = new IvParameterSpec(iv);
    }

    public static PayloadCipher create(String secret, byte[] salt, byte[] iv) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = factory.generateSecret(new PBEKeySpec(secret.toCharArray(), salt, 1000, 128)).getEncoded();
            return new PayloadCipher(new SecretKeySpec(key, "AES"), iv);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(byte[] data) { return run(Cipher.ENCRYPT_MODE, data); }

    /** The plain bytes, or null when the data don't decrypt with this key. */
    public byte[] decrypt(byte[] data) {
        try {
            return run(Cipher.DECRYPT_MODE, data);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    private byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, iv);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
