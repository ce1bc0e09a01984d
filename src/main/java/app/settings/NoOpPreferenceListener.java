/*
 * A shared-preference listener that ignores every change; its one shared instance serves wherever
 * a listener is required but nothing should happen.
 */
package app.settings;

import android.content.SharedPreferences;

public final class NoOpPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
  public static final NoOpPreferenceListener instance = new NoOpPreferenceListener();

  @Override
  public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
  }
}
