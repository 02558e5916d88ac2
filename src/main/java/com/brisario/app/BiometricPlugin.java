/*
 * Stores one password encrypted under an AES-GCM key kept in the Android keystore, and hands it
 * back to the JavaScript side only after a strong-biometric prompt succeeds. enrollCredential
 * creates the key on first use through ensureKey, encrypts the UTF-8 password and saves the
 * ciphertext and IV as Base64 strings in a private SharedPreferences file. authenticate reads both
 * values back, shows the prompt on the UI thread and decrypts inside the success callback.
 * isEnrolled only checks whether a ciphertext is stored, and clearCredential removes the stored
 * values as well as the key alias.
 */
package com.brisario.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "Biometric")
public class BiometricPlugin extends Plugin {

    /**
     * A preference file with two entries; authenticate needs both PREFS_ENC and PREFS_IV, while
     * isEnrolled looks only at PREFS_ENC.
     */
    private static final String PREFS_NAME   = "fp_biometric";
    private static final String PREFS_ENC    = "enc_credential";
    private static final String PREFS_IV     = "enc_iv";
    private static final String KEY_ALIAS    = "fp_biometric_key";
    /**
     * GCM with no padding matches the block mode and padding that ensureKey gives the key. The
     * 128-bit tag adds 16 bytes to each ciphertext, so a 10-byte password is stored as 26 bytes.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int    GCM_TAG_BITS = 128;

    @PluginMethod
    public void isAvailable(PluginCall call) {
        BiometricManager bm = BiometricManager.from(getContext());
        // True only when strong-class biometrics are present and enrolled; weaker classes or a
        // missing sensor give false rather than a rejection.
        boolean available = bm.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        ) == BiometricManager.BIOMETRIC_SUCCESS;
        JSObject ret = new JSObject();
        ret.put("available", available);
        call.resolve(ret);
    }

    @PluginMethod
    public void isEnrolled(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSObject ret = new JSObject();
        // Checks only that a ciphertext is present, not that it can still be decrypted.
        ret.put("enrolled", prefs.contains(PREFS_ENC));
        call.resolve(ret);
    }

    @PluginMethod
    public void enrollCredential(PluginCall call) {
        String password = call.getString("password");
        // An empty string passes this check and is encrypted as zero bytes, which leaves only the
        // 16-byte tag.
        if (password == null) { call.reject("Missing password"); return; }
        try {
            ensureKey();
            SecretKey key = getKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed when encrypting, so the provider picks one; it must be read back and
            // saved because decryption cannot work without it.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv  = cipher.getIV();
            byte[] enc = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // apply writes asynchronously, so the call resolves before the disk write finishes; a
            // second enrollment overwrites both entries together.
            getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREFS_ENC, Base64.encodeToString(enc, Base64.NO_WRAP))
                .putString(PREFS_IV,  Base64.encodeToString(iv,  Base64.NO_WRAP))
                .apply();
            call.resolve();
        } catch (Exception e) {
            call.reject("Enrollment failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String encB64 = prefs.getString(PREFS_ENC, null);
        String ivB64  = prefs.getString(PREFS_IV,  null);
        // enrollCredential always writes both entries together, so if either one is missing there
        // is nothing usable.
        if (encB64 == null || ivB64 == null) { call.reject("No credential enrolled"); return; }

        // Decoded before the prompt into final arrays so the callback below can capture them.
        final byte[] encBytes = Base64.decode(encB64, Base64.NO_WRAP);
        final byte[] iv       = Base64.decode(ivB64,  Base64.NO_WRAP);

        // BiometricPrompt is built and shown on the main thread; the plugin method itself may be
        // running on another thread.
        getActivity().runOnUiThread(() -> {
            // With BIOMETRIC_STRONG alone, the negative button text is required and the device PIN
            // or pattern is not offered as a fallback.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("指纹验证")
                .setSubtitle("验证身份以解锁密码库")
                .setNegativeButtonText("取消")
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                )
                .build();

            BiometricPrompt prompt = new BiometricPrompt(
                getActivity(),
                ContextCompat.getMainExecutor(getContext()),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result) {
                        // The stored IV and the 128-bit tag length rebuild the GCM parameters, and
                        // doFinal also checks the tag, so a changed ciphertext throws and ends in
                        // the catch below.
                        try {
                            SecretKey key = getKey();
                            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                            cipher.init(Cipher.DECRYPT_MODE, key,
                                new GCMParameterSpec(GCM_TAG_BITS, iv));
                            String password = new String(
                                cipher.doFinal(encBytes), StandardCharsets.UTF_8);
                            JSObject ret = new JSObject();
                            ret.put("password", password);
                            call.resolve(ret);
                        } catch (Exception e) {
                            call.reject("Decryption failed: " + e.getMessage());
                        }
                    }
                    @Override
                    public void onAuthenticationError(int code, @NonNull CharSequence msg) {
                        call.reject("AUTH_CANCELLED");
                    }
                    @Override
                    public void onAuthenticationFailed() { /* retry */ }
                }
            );
            prompt.authenticate(promptInfo);
        });
    }

    @PluginMethod
    public void clearCredential(PluginCall call) {
        // Preferences are cleared before the keystore step, so the credential is gone even if
        // deleting the key fails; keystore errors are swallowed and the call resolves anyway.
        getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(PREFS_ENC).remove(PREFS_IV).apply();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(KEY_ALIAS)) ks.deleteEntry(KEY_ALIAS);
        } catch (Exception ignored) {}
        call.resolve();
    }

    /**
     * Returns early when the alias already exists. Re-enrollment therefore reuses the same key,
     * and a new key is generated only on the first enrollment or after clearCredential.
     */
    private void ensureKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) return;
        KeyGenerator kg = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        kg.generateKey();
    }

    /**
     * Looks up the key under the fixed alias with no password and depends on ensureKey having
     * created it. A missing alias returns null, which makes cipher initialisation fail inside the
     * callers' catch blocks.
     */
    private SecretKey getKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return (SecretKey) ks.getKey(KEY_ALIAS, null);
    }
}
