/*
 * Builds the settings screen from the preferences resource and gives each preference its listener:
 * config switching, ip checks, port parsing, orientation, automatic search and the report dialog.
 * Background tasks such as PortScanTask and ReportSender reach the screen again through
 * runOnUiThread and showMessage.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import config.ConfigUtil;
import evbetix.android.apps.adb_mouse.R;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * The settings screen; its listeners check and store what the user changes.
 */
public final class SettingsFragment extends PreferenceFragmentCompat {
  /**
   * A dotted IPv4 address, each part 0 to 255.
   */
  public final Regex ipAddressPattern = new Regex("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // The preferences must be inflated before findPreference; each key below must exist in that
    // resource, or findPreference returns null and the setter call on it throws.
    setPreferencesFromResource(R.xml.preferences, rootKey);
    // Building a ConfigUtil may generate and store the RSA key pair if none is saved yet.
    ConfigUtil configUtil = new ConfigUtil(requireContext());
    EditTextPreference ipPreference = findPreference("ip");
    EditTextPreference portPreference = findPreference("port");
    SeekBarPreference mouseSensitivityPreference = findPreference("mouse_sensitivity");
    SwitchPreference horizontalOrientationPreference = findPreference("horizontal_orientation");
    findPreference("config").setOnPreferenceChangeListener(new ConfigSyncListener(configUtil, mouseSensitivityPreference, horizontalOrientationPreference, ipPreference, portPreference));
    ipPreference.setOnPreferenceChangeListener(new IpAddressChangeListener(this, configUtil));
    // A port that is not a number is refused, as the connection parses it.
    portPreference.setOnPreferenceChangeListener((preference, newValue) -> StringsKt.toIntOrNull((String) newValue) != null);
    horizontalOrientationPreference.setOnPreferenceChangeListener(new BooleanConfigListener(configUtil, this));
    findPreference("automatic_search").setOnPreferenceClickListener(new AutoDetectListener(this, ipPreference, configUtil));
    // Returning true marks the click as handled.
    findPreference("send_report").setOnPreferenceClickListener(preference -> {
      View dialogView = View.inflate(requireContext(), R.layout.edit_text_dialog_layout, null);
      EditText field = dialogView.findViewById(R.id.dialog_edit_text);
      // ReportClickListener receives the field itself, so it can read the text when OK is pressed;
      // Cancel's null listener only dismisses the dialog.
      new AlertDialog.Builder(requireContext()).setTitle(R.string.send_report).setView(dialogView).setPositiveButton(android.R.string.ok, new ReportClickListener(this, field)).setNegativeButton(android.R.string.cancel, null).show();
      return true;
    });
  }

  /**
   * A short message on screen.
   */
  public void showMessage(String message) {
    // requireContext throws IllegalStateException once the fragment is detached, so a late call
    // from a background task fails instead of showing a toast.
    Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
  }

  public void runOnUiThread(Runnable runnable) {
    // requireActivity throws IllegalStateException once the fragment has left its activity.
    requireActivity().runOnUiThread(runnable);
  }
}
