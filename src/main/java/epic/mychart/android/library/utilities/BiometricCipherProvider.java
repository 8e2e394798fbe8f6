package epic.mychart.android.library.utilities;

import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.PrivateKey;

import javax.crypto.Cipher;

/**
 * The Cipher a biometric login unlocks: it decrypts the biometric token with the private key of
 * the biometric token key, which the key store releases only after the user authenticates.
 */
final class BiometricCipherProvider {
    private static final String BIOMETRIC_TOKEN_KEY = "MyChart_BiometricTokenKey";

    private BiometricCipherProvider() {}

    /**
     * @throws KeyPermanentlyInvalidatedException when the biometrics enrolled on the device changed
     * since the key was made.
     */
    static Cipher getLoginCipher() throws KeyPermanentlyInvalidatedException, KeyStoreException {
        try {
            PrivateKey key = (PrivateKey) CryptoHelper.getKeyStore().getKey(BIOMETRIC_TOKEN_KEY, null);
            if (key == null) {
                throw new KeyStoreException("No key " + BIOMETRIC_TOKEN_KEY);
            }
            Cipher cipher = Cipher.getInstance(CryptoHelper.RSA_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, CryptoHelper.oaepSpec());
            return cipher;
        } catch (KeyPermanentlyInvalidatedException | KeyStoreException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
    }
}
