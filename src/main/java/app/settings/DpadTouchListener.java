package app.settings;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import hid.gadget.HidEventProcessor;
import evbetix.android.apps.adb_mouse.MainActivity;

/**
 * Treats the view as a round pad and sends one key press when the finger lifts.
 */
public final class DpadTouchListener implements View.OnTouchListener {
  public final MainActivity activity;

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    // Half the width is the radius, so the pad is assumed square. Odd widths round down.
    float radius = (float) (view.getWidth() / 2);
    float dx = event.getX() - radius;
    // The y axis is flipped so that up is positive. For example, width 300 and a touch at (150,
    // 30) give dx 0, dy 120 and distance 0.8, which falls in the last branch.
    float dy = radius - event.getY();
    // Distance from the pad center, relative to the pad radius.
    float distance = (float) Math.pow((float) Math.pow(dx, 2) + (float) Math.pow(dy, 2), 0.5F) / radius;
    // Only ACTION_UP inside the circle counts. Touches outside the circle and exact diagonals (|dx|
    // == |dy|) send nothing.
    if (distance <= 1 && event.getAction() == MotionEvent.ACTION_UP) {
      // The center area sends Enter; the four sectors around it send the arrow keys.
      if (distance < 0.23333333F) {
        activity.eventProcessor.submit(new HidEventProcessor.KeyPressEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
      } else if (dx > dy && -dx > dy) {
        activity.eventProcessor.submit(new HidEventProcessor.KeyPressEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
      } else if (dx > dy && -dx < dy) {
        activity.eventProcessor.submit(new HidEventProcessor.KeyPressEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
      } else if (dx < dy && -dx > dy) {
        activity.eventProcessor.submit(new HidEventProcessor.KeyPressEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
      } else if (dx < dy && -dx < dy) {
        activity.eventProcessor.submit(new HidEventProcessor.KeyPressEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
      }
    }

    // Every touch is consumed, including ignored ones.
    return true;
  }

  public DpadTouchListener(MainActivity activity) {
    this.activity = activity;
  }
}
