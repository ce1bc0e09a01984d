/*
 * The long-running body of a connection thread. It builds the RSA key pair from the stored base64
 * keys, requests the first connect (or reports a missing address), starts the ping thread, and
 * then drives the activity's event processor forever. When the processor's loop throws, pending
 * events are dropped and a fresh connect is queued with the same key pair, so the connection
 * recovers without restarting this thread.
 */
package app.settings;

import android.util.Log;
import android.widget.TextView;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import com.google.common.io.BaseEncoding;
import collections.CollectionUtil;
import config.ConfigUtil;
import hid.gadget.HidEventProcessor;
import evbetix.android.apps.adb_mouse.MainActivity;

public final class ConnectionRunnable implements Runnable {
  public final ConfigUtil configUtil;
  public final Thread pingThread;
  public final MainActivity activity;
  public final TextView statusText;

  @Override
  public final void run() {
    try {
      String privateKeyText = configUtil.getPrivateKey();
      // A missing key becomes an empty string. If decoding or key generation then throws, the
      // outer catch rethrows the exception and the thread ends before any connect is queued.
      if (privateKeyText == null) {
        privateKeyText = "";
      }

      BaseEncoding keyCodec = BaseEncoding.base64();
      PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyCodec.decode(privateKeyText)));
      String publicKeyText = configUtil.getPublicKey();
      publicKeyText = publicKeyText != null ? publicKeyText : "";
      PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyCodec.decode(publicKeyText)));
      KeyPair keyPair = new KeyPair(publicKey, privateKey);
      String ip = configUtil.preferences.getString("ip", "");
      if (ip.equals("")) {
        activity.runOnUiThread(new ResultRunnable(statusText, activity, 0));
      } else {
        activity.eventProcessor.submit(new HidEventProcessor.ConnectEvent(ip, Integer.parseInt(configUtil.getPort()), keyPair));
      }

      // The ping thread is started once, after the first connect has been queued; starting the
      // same Thread again would throw IllegalThreadStateException.
      pingThread.start();

      // Whenever the event loop fails, drop pending events and reconnect.
      while (true) {
        try {
          activity.eventProcessor.runLoop();
        } catch (Exception e) {
          Log.e("ERR", CollectionUtil.stackTraceToString(e));
          activity.eventProcessor.eventQueue.clear();
          // The ip is read again so that an address changed since the failure is used for the
          // retry.
          String currentIp = configUtil.preferences.getString("ip", "");
          if (currentIp.equals("")) {
            activity.runOnUiThread(new ResultRunnable(statusText, activity, 0));
          } else {
            activity.eventProcessor.submit(new HidEventProcessor.ConnectEvent(currentIp, Integer.parseInt(configUtil.getPort()), keyPair));
          }

          // The one-second pause keeps a failing connection from retrying in a tight loop. An
          // interruption during the sleep escapes through the outer catch and ends the thread.
          Thread.sleep(1000L);
        }
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public ConnectionRunnable(ConfigUtil configUtil, Thread pingThread, MainActivity activity, TextView statusText) {
    this.configUtil = configUtil;
    this.pingThread = pingThread;
    this.activity = activity;
    this.statusText = statusText;
  }

  /**
   * Casting to an unchecked type parameter lets checked exceptions leave run() without being
   * declared or wrapped.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
