/*
 * Reads and writes the app's settings under fixed keys, with a default for each absent key. A
 * stored config named N uses keys prefixed config_N_, so loadConfig and saveConfig round-trip
 * through the same four keys. The constructor makes sure a key pair is stored before any getter is
 * used.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.common.io.BaseEncoding;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import app.settings.Config;

/**
 * The app's settings in its default SharedPreferences, where the settings screen stores them: the
 * selected config, the stored configs and the ADB key pair, which is made once and kept.
 */
public final class ConfigUtil {
    public final SharedPreferences preferences;

    public ConfigUtil(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the private key is checked; when it is missing, both keys are written anew.
        if (getPrivateKey() == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // A 2048-bit modulus gives (2048 + 31) / 32 = 64 words, so AdbConnection's key
                // payload carries 64 words each of modulus and rr.
                generator.initialize(2048);
                KeyPair keyPair = generator.generateKeyPair();
                BaseEncoding base64 = BaseEncoding.base64();
                // commit writes synchronously, so the keys are stored before the constructor
                // returns; saveConfig uses apply instead.
                preferences.edit()
                        .putString("private_key", base64.encode(keyPair.getPrivate().getEncoded()))
                        .putString("public_key", base64.encode(keyPair.getPublic().getEncoded()))
                        .commit();
            } catch (NoSuchAlgorithmException e) {
                // Wraps the checked exception in an unchecked one, so callers of the constructor
                // need no catch.
                throw new IllegalStateException(e);
            }
        }
    }

    public String getPort() {
        // The port is kept as a string; "5555" is returned when none was saved.
        return preferences.getString("port", "5555");
    }

    /**
     * Base64 of the private key's PKCS#8 encoding.
     */
    public String getPrivateKey() {
        // null, not an empty string, means that no key is stored; the constructor relies on that.
        return preferences.getString("private_key", null);
    }

    /**
     * Base64 of the public key's X.509 encoding.
     */
    public String getPublicKey() {
        return preferences.getString("public_key", null);
    }

    public String getConfigName() {
        // Config names are strings; "1" is used when none is selected.
        return preferences.getString("config", "1");
    }

    public Config loadConfig(String name) {
        // For example, name "2" gives keys such as config_2_ip and config_2_port.
        String prefix = "config_" + name + "_";
        return new Config(preferences.getInt(prefix + "mouse_sensitivity", 50),
                preferences.getBoolean(prefix + "horizontal_orientation", false),
                preferences.getString(prefix + "ip", ""),
                preferences.getString(prefix + "port", "5555"));
    }

    public void saveConfig(String name, Config config) {
        String prefix = "config_" + name + "_";
        // apply updates the in-memory values at once and writes to disk in the background.
        preferences.edit()
                .putInt(prefix + "mouse_sensitivity", config.mouseSensitivity)
                .putBoolean(prefix + "horizontal_orientation", config.horizontalOrientation)
                .putString(prefix + "ip", config.ip)
                .putString(prefix + "port", config.port)
                .apply();
    }
}
