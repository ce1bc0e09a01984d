/*
 * Runs when the selected config name changes. It loads the config stored under the new name and
 * pushes its sensitivity, orientation flag, ip and port into the four preference widgets, so the
 * screen shows the chosen config's values.
 */
package app.settings;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import config.ConfigUtil;

public final class ConfigSyncListener implements Preference.OnPreferenceChangeListener {
  public final ConfigUtil configUtil;
  public final SeekBarPreference mouseSensitivityPreference;
  public final SwitchPreference horizontalOrientationPreference;
  public final EditTextPreference ipPreference;
  public final EditTextPreference portPreference;

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    if (newValue instanceof String) {
      // The name is taken from newValue rather than from configUtil because the preference has not
      // stored the new value yet when its change listener runs.
      Config config = configUtil.loadConfig((String) newValue);
      mouseSensitivityPreference.setValue(config.mouseSensitivity);
      horizontalOrientationPreference.setChecked(config.horizontalOrientation);
      ipPreference.setText(config.ip);
      portPreference.setText(config.port);
      // Returning true lets the preference store the new name; any non-String value is refused
      // with false and nothing is loaded.
      return true;
    } else {
      return false;
    }
  }

  public ConfigSyncListener(ConfigUtil configUtil, SeekBarPreference mouseSensitivityPreference, SwitchPreference horizontalOrientationPreference, EditTextPreference ipPreference, EditTextPreference portPreference) {
    this.configUtil = configUtil;
    this.mouseSensitivityPreference = mouseSensitivityPreference;
    this.horizontalOrientationPreference = horizontalOrientationPreference;
    this.ipPreference = ipPreference;
    this.portPreference = portPreference;
  }
}
