/*
 * Opens SettingsActivity on each click through an explicit intent started from the given activity,
 * which stays on the back stack beneath the new screen.
 */
package app.settings;

import android.content.Intent;
import android.view.View;

import evbetix.android.apps.adb_mouse.MainActivity;
import evbetix.android.apps.adb_mouse.SettingsActivity;

public final class SettingsOpenListener implements View.OnClickListener {
  public final MainActivity activity;

  @Override
  public final void onClick(View view) {
    activity.startActivity(new Intent(activity, SettingsActivity.class));
  }

  public SettingsOpenListener(MainActivity activity) {
    this.activity = activity;
  }
}
