/*
 * Stores the checkbox state under dont_show_paste_mode_info each time it changes; apply() writes
 * it asynchronously without blocking the UI thread.
 */
package app.settings;

import android.widget.CompoundButton;

import config.ConfigUtil;

public final class PasteModeInfoListener implements CompoundButton.OnCheckedChangeListener {
  public final ConfigUtil configUtil;

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean checked) {
    configUtil.preferences.edit().putBoolean("dont_show_paste_mode_info", checked).apply();
  }

  public PasteModeInfoListener(ConfigUtil configUtil) {
    this.configUtil = configUtil;
  }
}
