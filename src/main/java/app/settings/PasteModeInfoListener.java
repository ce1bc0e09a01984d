package app.settings;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

import config.ConfigUtil;
import evbetix.android.apps.adb_mouse.MainActivity;

/**
 * Saves the checkbox state under "dont_show_paste_mode_info". apply() writes in the background, so
 * the UI thread does not wait.
 */
public final class PasteModeInfoListener implements CompoundButton.OnCheckedChangeListener {
  public final ConfigUtil configUtil;

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean checked) {
    ConfigUtil configUtil = this.configUtil;
    int marker = MainActivity.initMarker;
    ((SharedPreferences) configUtil.preferences).edit().putBoolean("dont_show_paste_mode_info", checked).apply();
  }

  public PasteModeInfoListener(ConfigUtil configUtil) {
    this.configUtil = configUtil;
  }
}
