package brinofen.stickermakerwhatsapp.image_editor.utils;

import android.util.Base64;

import brinofen.stickermakerwhatsapp.boilerplate.utils.FbbUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the editor's saved configuration text (drafts and re-editable exports, config.dat)
 * with AES under the app's own key. The result is Base64 text: a random 16-byte IV followed by the
 * AES/CBC cipher text.
 */
public class AESHelper {

    private static final String TAG = "AESHelper";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String APP_KEY_SEED = "brinofen.stickermakerwhatsapp.editor.config";
    private static final int IV_LENGTH = 16;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Failures are unchecked: the callers save inside a try.
     */
    public static String doEncryption(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getAppKey(), new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(UTF_8));
            byte[] output = new byte[IV_LENGTH + cipherText.length];
            System.arraycopy(iv, 0, output, 0, IV_LENGTH);
            System.arraycopy(cipherText, 0, output, IV_LENGTH, cipherText.length);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * The text given to doEncryption. Text that is missing or can't be decrypted gives "", which
     * the JSON parsing of every caller rejects as a JSONException.
     */
    public static String doDecryption(String encryptedText) {
        if (encryptedText == null) {
            FbbUtils.logError(TAG, "doDecryption : no text");
            return "";
        }
        try {
            byte[] input = Base64.decode(encryptedText.trim(), Base64.DEFAULT);
            if (input.length <= IV_LENGTH) {
                FbbUtils.logError(TAG, "doDecryption : text too short");
                return "";
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getAppKey(), new IvParameterSpec(input, 0, IV_LENGTH));
            return new String(cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH), UTF_8);
        } catch (Exception e) {
            FbbUtils.logError(TAG, "doDecryption : " + e);
            return "";
        }
    }

    /**
     * 128-bit key: the first 16 bytes of the SHA-256 of the app's key seed.
     */
    private static SecretKeySpec getAppKey() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(APP_KEY_SEED.getBytes(UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
