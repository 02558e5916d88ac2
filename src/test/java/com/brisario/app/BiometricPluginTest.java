/*
 * Drives the Biometric plugin the way the page does, through AppBridge: each test sends a call by
 * plugin id and method name and reads the JSON reply that reached the web view. Robolectric's
 * shadows play the sensor and the prompt. setUp installs AndroidKeyStoreProvider before the
 * activity starts, so AndroidKeyStore lookups find a provider. The tests then inspect
 * SharedPreferences and the key store directly, decrypting the saved password to prove that it is
 * kept as AES-GCM ciphertext.
 */
package com.brisario.app;

import static com.brisario.app.AppBridge.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.util.Base64;

import com.brisario.stubs.AndroidKeyStoreProvider;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BiometricPluginTest {

    private AppBridge app;

    @Before
    public void setUp() throws Exception {
        // Security.addProvider ignores a provider whose name is already installed, so later setUp
        // calls in the same JVM keep the first instance.
        Security.addProvider(new AndroidKeyStoreProvider());
        app = new AppBridge();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        // Fixes the plugin id, so each test names only the method; the variant below sends empty
        // options.
        return app.call("Biometric", method, options);
    }

    private JSONObject call(String method) throws Exception {
        return app.call("Biometric", method);
    }

    private boolean enrolled() throws Exception {
        // Reads data.enrolled from a resolved reply; a rejected reply has no data, so
        // getJSONObject throws.
        return call("isEnrolled").getJSONObject("data").getBoolean("enrolled");
    }

    private void enroll(String password) throws Exception {
        assertTrue(call("enrollCredential", new JSONObject().put("password", password)).getBoolean("success"));
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore throws KeyStoreException until load has been called, even for an in-memory
        // store.
        keyStore.load(null);
        return keyStore;
    }

    /** Starts authenticate as the page does; returns its callback id once the prompt shows. */
    private String authenticate() throws Exception {
        // Not app.call: authenticate answers only after the prompt ends, so call's
        // replies(...).get(0) would find nothing and throw.
        String callbackId = app.send("Biometric", "authenticate", new JSONObject());
        app.idle();
        return callbackId;
    }

    @Test
    public void isAvailableFollowsTheSensor() throws Exception {
        // Shadow.extract gives Robolectric's shadow of the system BiometricManager, whose
        // canAuthenticate answer the test sets.
        ShadowBiometricManager sensor = Shadow.extract(
            RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        assertTrue(call("isAvailable").getJSONObject("data").getBoolean("available"));
        sensor.setCanAuthenticate(false);
        assertFalse(call("isAvailable").getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void enrollCredentialStoresThePasswordEncrypted() throws Exception {
        // With no options the call is rejected and nothing is stored, so isEnrolled stays false.
        assertEquals("Missing password", error(call("enrollCredential")));
        assertFalse(enrolled());

        enroll("s3cret-pw");

        assertTrue(enrolled());
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("fp_biometric", Context.MODE_PRIVATE);
        // The strings were written Base64 with NO_WRAP, so the same flag must be used to decode
        // them.
        byte[] enc = Base64.decode(prefs.getString("enc_credential", null), Base64.NO_WRAP);
        byte[] iv = Base64.decode(prefs.getString("enc_iv", null), Base64.NO_WRAP);
        assertNotEquals("s3cret-pw", new String(enc, StandardCharsets.UTF_8));
        // The key is readable here because the test provider hands out plain key bytes. Decrypting
        // with a 128-bit GCM tag and the saved IV proves the plugin used AES/GCM; doFinal would
        // throw AEADBadTagException on any mismatch.
        Key key = keyStore().getKey("fp_biometric_key", null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        assertEquals("s3cret-pw", new String(cipher.doFinal(enc), StandardCharsets.UTF_8));
    }

    @Test
    public void authenticateGivesThePasswordOnlyToAnAcceptedFingerprint() throws Exception {
        // Before enrollment the rejection comes at once, so call can be used here.
        assertEquals("No credential enrolled", error(call("authenticate")));
        enroll("s3cret-pw");

        String accepted = authenticate();
        // The prompt exists only after authenticate has run on the plugin thread.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Idling delivers the success callback, whose reply carries the decrypted password.
        app.idle();
        JSONObject reply = app.replies(accepted).get(0);
        assertEquals("s3cret-pw", reply.getJSONObject("data").getString("password"));

        String cancelled = authenticate();
        // A second prompt on the same enrollment; cancelling it rejects with the code
        // AUTH_CANCELLED instead of a password.
        ShadowBiometricPrompt.cancelCurrentSession();
        app.idle();
        assertEquals("AUTH_CANCELLED", error(app.replies(cancelled).get(0)));
    }

    @Test
    public void clearCredentialForgetsPasswordAndKey() throws Exception {
        enroll("s3cret-pw");

        assertTrue(call("clearCredential").getBoolean("success"));

        assertFalse(enrolled());
        // Clearing removes the key alias as well as the preferences, so authenticate fails as if
        // nothing had ever been enrolled.
        assertFalse(keyStore().containsAlias("fp_biometric_key"));
        assertEquals("No credential enrolled", error(call("authenticate")));
    }
}
