package core;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC cipher of the PACEMAKER payload the apps with the SDK send each other (BroadcastSender
 * encrypts, PacemakerPackagesHandler decrypts). The AES key is the SHA-256 of a shared secret and salt; the IV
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
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(secret.getBytes("UTF-8"));
            byte[] key = Arrays.copyOf(digest.digest(salt), 16);
            return new PayloadCipher(new SecretKeySpec(key, "AES"), iv);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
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
