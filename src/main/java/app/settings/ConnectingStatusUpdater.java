/*
 * A Runnable that shows the not-yet-connected state. It puts the error color on the icon and text,
 * sets a status message and disables the three buttons. Like ConnectedStatusUpdater, it changes
 * views and so must run on the UI thread.
 */
package app.settings;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import evbetix.android.apps.adb_mouse.MainActivity;
import evbetix.android.apps.adb_mouse.R;

public final class ConnectingStatusUpdater implements Runnable {
  public final ImageView statusIcon;
  public final MainActivity activity;
  public final TextView statusText;
  public final String ip;
  public final int port;
  public final Button button1;
  public final Button button2;
  public final Button button3;

  @Override
  public final void run() {
    statusIcon.setColorFilter(ContextCompat.getColor(activity, R.color.status_error));
    statusText.setTextColor(ContextCompat.getColor(activity, R.color.status_error));
    String status;
    // An empty ip means no address is set, so the not-configured text replaces the connecting
    // message. The ip must not be null, or length() throws.
    if (ip.length() == 0) {
      status = activity.getString(R.string.status_text_not_configured);
    } else {
      status = activity.getString(R.string.status_text_connecting_to, ip + ":" + port);
    }

    statusText.setText(status);
    button1.setEnabled(false);
    button2.setEnabled(false);
    button3.setEnabled(false);
  }

  public ConnectingStatusUpdater(ImageView statusIcon, MainActivity activity, TextView statusText, String ip, int port, Button button1, Button button2, Button button3) {
    this.statusIcon = statusIcon;
    this.activity = activity;
    this.statusText = statusText;
    this.ip = ip;
    this.port = port;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
  }
}
