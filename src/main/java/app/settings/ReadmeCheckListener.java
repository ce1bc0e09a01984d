/*
 * Stores the checkbox state under dont_show_readme each time it changes, through an asynchronous
 * apply() on the shared preferences held by ConfigUtil.
 */
package app.settings;

import android.widget.CompoundButton;

import config.ConfigUtil;

public final class ReadmeCheckListener implements CompoundButton.OnCheckedChangeListener {
  public final ConfigUtil configUtil;

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean checked) {
    configUtil.preferences.edit().putBoolean("dont_show_readme", checked).apply();
  }

  public ReadmeCheckListener(ConfigUtil configUtil) {
    this.configUtil = configUtil;
  }
}
