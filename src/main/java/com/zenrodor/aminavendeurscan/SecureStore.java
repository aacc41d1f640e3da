/*
 * Keeps one JSON object in SharedPreferences, sealed with AES-GCM under an AndroidKeyStore key
 * that key() creates on first use. save encrypts and commits it. load decrypts it and returns an
 * empty object on any failure, so reading never throws.
 */
package com.zenrodor.aminavendeurscan;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SecureStore {
    private static final String ALIAS = "aminavendeur.scan.session.v1";
    private final Context context;

    SecureStore(Context context) {
        this.context = context;
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded before lookups; the null parameter loads it without a
        // password.
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        // Reached only when no key exists under ALIAS, so later calls reuse the same key.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    // Stored value is the 12-byte IV followed by the GCM ciphertext and tag.
    synchronized JSONObject load() {
        try {
            String text = context.getSharedPreferences("scanner", Context.MODE_PRIVATE).getString("sealed", null);
            if (text == null) {
                return new JSONObject();
            }
            byte[] data = Base64.decode(text, Base64.NO_WRAP);
            // The 12 IV bytes plus the 16-byte tag from the 128-bit tag length make 28, so data
            // must hold at least one byte of text.
            if (data.length < 29) {
                throw new IllegalArgumentException();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
            return new JSONObject(new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    synchronized void save(JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher makes a fresh one, read back with getIV() below.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        byte[] sealed = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, sealed, 0, iv.length);
        System.arraycopy(encrypted, 0, sealed, iv.length, encrypted.length);
        // commit writes synchronously and reports failure, which is turned into an exception.
        boolean committed = context.getSharedPreferences("scanner", Context.MODE_PRIVATE)
                .edit()
                .putString("sealed", Base64.encodeToString(sealed, Base64.NO_WRAP))
                .commit();
        if (!committed) {
            throw new IllegalStateException("secure_store");
        }
    }
}
