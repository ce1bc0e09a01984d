/*
 * Checks a newly entered ip against the fragment's address pattern and, when it matches, writes it
 * into the currently selected named config.
 */
package app.settings;

import androidx.preference.Preference;

import config.ConfigUtil;
import evbetix.android.apps.adb_mouse.R;

public final class IpAddressChangeListener implements Preference.OnPreferenceChangeListener {
  public final SettingsFragment settingsFragment;
  public final ConfigUtil configUtil;

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    // A non-String value or a failed match shows the invalid-address message and returns false, so
    // the preference keeps its old text.
    if (!(newValue instanceof String)) {
      settingsFragment.showMessage(settingsFragment.getString(R.string.invalid_ip_address));
      return false;
    } else if (settingsFragment.ipAddressPattern.matches((CharSequence) newValue)) {
      String configName = configUtil.getConfigName();
      // Mask 11 keeps every field of the stored config except the ip.
      configUtil.saveConfig(configName, Config.copy(configUtil.loadConfig(configName), 0, false, (String) newValue, null, 11));
      // Returning true lets the preference store the value only after the config has been saved.
      return true;
    } else {
      settingsFragment.showMessage(settingsFragment.getString(R.string.invalid_ip_address));
      return false;
    }
  }

  public IpAddressChangeListener(SettingsFragment settingsFragment, ConfigUtil configUtil) {
    this.settingsFragment = settingsFragment;
    this.configUtil = configUtil;
  }
}
