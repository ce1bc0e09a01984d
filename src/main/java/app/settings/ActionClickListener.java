/*
 * Turns each click on the attached view into a NavigationEvent with argument 2, and submits it to
 * the event processor owned by the given activity.
 */
package app.settings;

import android.view.View;

import hid.gadget.HidEventProcessor;
import evbetix.android.apps.adb_mouse.MainActivity;

public final class ActionClickListener implements View.OnClickListener {
  public final MainActivity activity;

  @Override
  public final void onClick(View view) {
    activity.eventProcessor.submit(new HidEventProcessor.NavigationEvent(2));
  }

  public ActionClickListener(MainActivity activity) {
    this.activity = activity;
  }
}
