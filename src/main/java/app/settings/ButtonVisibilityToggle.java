package app.settings;

import android.view.View;
import android.widget.Button;

/**
 * Flips the button between visibility 0 and 4 on each click.
 */
public final class ButtonVisibilityToggle implements View.OnClickListener {
  public final Button button;

  @Override
  public final void onClick(View view) {
    int visibility;
    // Any state other than 0, 8 included, turns into 0.
    if (button.getVisibility() == 0) {
      visibility = 4;
    } else {
      visibility = 0;
    }

    button.setVisibility(visibility);
  }

  public ButtonVisibilityToggle(Button button) {
    this.button = button;
  }
}
