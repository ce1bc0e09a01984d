/*
 * A Runnable that shows the connected state. It tints the status icon and text with the success
 * color, shows the connected-to message and enables the three buttons. It is the counterpart of
 * ConnectingStatusUpdater, which sets the opposite state. It changes views, which Android allows
 * only on the UI thread.
 */
package app.settings;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import evbetix.android.apps.adb_mouse.MainActivity;
import evbetix.android.apps.adb_mouse.R;

public final class ConnectedStatusUpdater implements Runnable {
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
    statusIcon.setColorFilter(ContextCompat.getColor(activity, R.color.status_success));
    statusText.setTextColor(ContextCompat.getColor(activity, R.color.status_success));
    statusText.setText(activity.getString(R.string.status_text_connected_to, ip + ":" + port));
    button1.setEnabled(true);
    button2.setEnabled(true);
    button3.setEnabled(true);
  }

  public ConnectedStatusUpdater(ImageView statusIcon, MainActivity activity, TextView statusText, String ip, int port, Button button1, Button button2, Button button3) {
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
