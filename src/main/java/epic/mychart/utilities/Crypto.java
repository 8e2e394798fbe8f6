package epic.mychart.utilities;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A class that provides encryption utilities.
 */
public class Crypto {
    /**
     * The Cipher algorithm.
     */
    public static final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";
    public static final byte[] iv = new byte[16];
    
    /**
     * Encrypts a string value using a secret key.
     * 
     * @param valueToEncrypt
     *            The string value to encrypt.
     * @param secret
     *            The secret key.
     * @return The encoded encrypted string, "" for empty input, or null on failure.
     */
    @SuppressLint("TrulyRandom")
    public static String encrypt(String valueToEncrypt, SecretKey secret) {
        if (WPString.isNullOrEmpty(valueToEncrypt)) {
            return "";
        }
        String encodedString = null;
        Cipher encryptionCipher;
        try {
            encryptionCipher = Cipher.getInstance(CIPHER_ALGORITHM);
            IvParameterSpec ivspec = new IvParameterSpec(iv);

            // Mode value Cipher.ENCRYPT_MODE
            encryptionCipher.init(Cipher.ENCRYPT_MODE, secret, ivspec);
            byte[] encryptedString = encryptionCipher.doFinal(valueToEncrypt
                    .getBytes("UTF-8"));
            encodedString = WPUtil.encodeToString(encryptedString, encryptedString.length);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return encodedString;
    }

    /**
     * Encrypt a given string using a byte array key.
     *
     * @param valueToEncrypt
     *            The string value to encrypt.
     * @param scrambleKey
     *            The key material; it is hashed into a 16-byte AES key.
     * @return The encoded encrypted string.
     */
    public static String encrypt(String valueToEncrypt, byte[] scrambleKey) {
        if (WPString.isNullOrEmpty(valueToEncrypt)) {
            return "";
        }
        String encryptedValue = "";
        try {
            SecretKey secret = new SecretKeySpec(getKeyBytes(scrambleKey), "AES");
            encryptedValue = encrypt(valueToEncrypt, secret);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return encryptedValue;
    }

    /** Derives a 16-byte key from the SHA-1 hash of the key, padded with 0x36 and 0x5C. */
    private static byte[] getKeyBytes(byte[] scrambleKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        byte[] baseData = ComputeHash(scrambleKey);
        byte[] buffer1 = new byte[64];
        byte[] buffer2 = new byte[64];
        
        for (int i = 0; i < 64; i++) {
            buffer1[i] = 0x36;
            buffer2[i] = 0x5C;
            if (i < baseData.length) {
                buffer1[i] = (byte) (buffer1[i] ^ baseData[i]);
                buffer2[i] = (byte) (buffer2[i] ^ baseData[i]);
            }
        }

        byte[] buffer1Hash = ComputeHash(buffer1);
        byte[] buffer2Hash = ComputeHash(buffer2);

        byte[] concatHash = new byte[buffer1Hash.length + buffer2Hash.length];
        System.arraycopy(buffer1Hash, 0, concatHash, 0, buffer1Hash.length);
        System.arraycopy(concatHash, 0, concatHash, buffer1Hash.length,
                buffer2Hash.length);

        byte[] keyBytes = new byte[16];
        System.arraycopy(concatHash, 0, keyBytes, 0,
                Math.min(concatHash.length, keyBytes.length));

        return keyBytes;
    }


    public static byte[] ComputeHash(byte[] bytesToHash) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(bytesToHash, 0, bytesToHash.length);
        byte[] sha1hash = md.digest();

        return sha1hash;
    }
}
