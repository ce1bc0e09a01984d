package app.settings;

import android.view.View;
import android.widget.Button;

/**
 * Flips the button between VISIBLE and INVISIBLE on each click.
 */
public final class ButtonVisibilityToggle implements View.OnClickListener {
  public final Button button;

  @Override
  public final void onClick(View view) {
    int visibility;
    // Any state other than VISIBLE, GONE included, turns into VISIBLE.
    if (button.getVisibility() == View.VISIBLE) {
      visibility = View.INVISIBLE;
    } else {
      visibility = View.VISIBLE;
    }

    button.setVisibility(visibility);
  }

  public ButtonVisibilityToggle(Button button) {
    this.button = button;
  }
}
