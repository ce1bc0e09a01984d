/*
 * Persists a switch preference's new Boolean value into the currently selected named config. It
 * loads that config, copies it with the new flag in place, and saves it back under the same name.
 */
package app.settings;

import androidx.preference.Preference;

import config.ConfigUtil;
import evbetix.android.apps.adb_mouse.R;

public final class BooleanConfigListener implements Preference.OnPreferenceChangeListener {
  public final ConfigUtil configUtil;
  public final SettingsFragment settingsFragment;

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    // Returning false for a non-Boolean value makes the preference reject the change and keep its
    // previous state.
    if (newValue instanceof Boolean) {
      String configName = configUtil.getConfigName();
      // Mask 13 keeps every field of the stored config except the orientation flag.
      configUtil.saveConfig(configName, Config.copy(configUtil.loadConfig(configName), 0, (Boolean) newValue, null, null, 13));
      // Returning true lets the preference store the value after the config has been saved.
      return true;
    } else {
      settingsFragment.showMessage(settingsFragment.getString(R.string.invalid_ip_address));
      return false;
    }
  }

  public BooleanConfigListener(ConfigUtil configUtil, SettingsFragment settingsFragment) {
    this.configUtil = configUtil;
    this.settingsFragment = settingsFragment;
  }
}
