/*
 * Forwards every touch on the pad to the event processor as a PointerEvent carrying the
 * sensitivity value current at that moment.
 */
package app.settings;

import android.view.MotionEvent;
import android.view.View;

import hid.gadget.HidEventProcessor;
import support.MouseSensitivity;
import evbetix.android.apps.adb_mouse.MainActivity;

public final class MouseTouchListener implements View.OnTouchListener {
  public final MainActivity activity;
  public final MouseSensitivity mouseSensitivity;

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    view.performClick();
    // MotionEvent.obtain copies the event because the framework may recycle the original after
    // dispatch, while the processor handles the copy later.
    activity.eventProcessor.submit(new HidEventProcessor.PointerEvent(MotionEvent.obtain(event), mouseSensitivity.value));
    // Consuming every event keeps the rest of the gesture's moves coming to this view.
    return true;
  }

  public MouseTouchListener(MainActivity activity, MouseSensitivity mouseSensitivity) {
    this.activity = activity;
    this.mouseSensitivity = mouseSensitivity;
  }
}
