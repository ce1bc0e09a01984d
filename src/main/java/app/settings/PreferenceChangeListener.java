/*
 * Applies shared-preference changes to the running activity. The orientation flag sets the
 * requested screen orientation, and the sensitivity updates the held MouseSensitivity object. A
 * new ip or port drops queued events and queues a fresh connect built from the stored keys. Any
 * other key is only logged.
 */
package app.settings;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.util.Log;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import com.google.common.io.BaseEncoding;
import config.ConfigUtil;
import hid.gadget.HidEventProcessor;
import support.MouseSensitivity;
import evbetix.android.apps.adb_mouse.MainActivity;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
  public final ConfigUtil configUtil;
  public final MainActivity activity;
  public final MouseSensitivity mouseSensitivity;

  @Override
  public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    try {
      Log.d("CFG", "Changed " + key);
      // The case is picked by the key's hash and then confirmed with equals, because unrelated
      // keys can share a hash. A null key maps to -1, which matches no case.
      switch (key != null ? key.hashCode() : -1) {
        case -1571829195:
          if (key.equals("horizontal_orientation")) {
            Log.d("CFG", key + " " + preferences.getBoolean(key, false));
            // A false or missing flag requests portrait; true requests landscape.
            activity.setRequestedOrientation(!preferences.getBoolean(key, false) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          }
          break;
        case -994186747:
          if (key.equals("mouse_sensitivity")) {
            Log.d("CFG", key + " " + preferences.getInt(key, 0));
            // An absent key reads as 0. A MouseTouchListener built with the same object uses the
            // new value on its next touch, because it reads the value at each event.
            mouseSensitivity.value = preferences.getInt(key, 0);
          }
          break;
        case 3367:
        case 3446913:
          // A change to either key rebuilds the connect from both stored values. The port defaults
          // to "5555"; the settings screen refuses a non-numeric port, which would throw
          // NumberFormatException here.
          if (key.equals("ip") || key.equals("port")) {
            Log.d("CFG", key + " " + preferences.getString(key, null));
            String ip = preferences.getString("ip", "");
            String portText = preferences.getString("port", "5555");
            int port = Integer.parseInt(portText);
            // The key pair is rebuilt from the stored base64 keys in the same way as in
            // ConnectionRunnable; a decoding or key failure propagates out of the listener through
            // sneakyThrow.
            String privateKeyText = configUtil.getPrivateKey();
            if (privateKeyText == null) {
              privateKeyText = "";
            }

            BaseEncoding keyCodec = BaseEncoding.base64();
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(keyCodec.decode(privateKeyText));
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(privateKeySpec);
            String publicKeyText = configUtil.getPublicKey();
            publicKeyText = publicKeyText != null ? publicKeyText : "";
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(keyCodec.decode(publicKeyText));
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);
            KeyPair keyPair = new KeyPair(publicKey, privateKey);
            // Clearing before submitting leaves the new ConnectEvent as the only pending event at
            // that moment.
            activity.eventProcessor.eventQueue.clear();
            activity.eventProcessor.submit(new HidEventProcessor.ConnectEvent(ip, port, keyPair));
          }
          break;
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public PreferenceChangeListener(ConfigUtil configUtil, MainActivity activity, MouseSensitivity mouseSensitivity) {
    this.configUtil = configUtil;
    this.activity = activity;
    this.mouseSensitivity = mouseSensitivity;
  }

  /**
   * Casting to an unchecked type parameter lets checked exceptions such as
   * NoSuchAlgorithmException escape the listener without being declared or wrapped.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
