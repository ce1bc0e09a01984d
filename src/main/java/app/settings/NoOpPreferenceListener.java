package app.settings;

import android.content.SharedPreferences;

import evbetix.android.apps.adb_mouse.MainActivity;

/**
 * Ignores every preference change. It keeps no state, so one shared instance serves every use.
 */
public final class NoOpPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
  public static final NoOpPreferenceListener instance;

  @Override
  public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    int marker = MainActivity.initMarker;
  }

  static {
    NoOpPreferenceListener listener = new NoOpPreferenceListener();
    instance = listener;
  }
}
