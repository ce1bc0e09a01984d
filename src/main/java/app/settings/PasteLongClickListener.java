/*
 * A long click opens a paste dialog with a text field. OK passes that field to
 * PasteTextClickListener, which reads its text only when the button is pressed, and Cancel just
 * closes the dialog.
 */
package app.settings;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import evbetix.android.apps.adb_mouse.MainActivity;
import evbetix.android.apps.adb_mouse.R;

public final class PasteLongClickListener implements View.OnLongClickListener {
  public final MainActivity activity;

  @Override
  public final boolean onLongClick(View view) {
    View dialogView = View.inflate(activity, R.layout.edit_text_dialog_layout, null);
    EditText text = dialogView.findViewById(R.id.dialog_edit_text);
    new AlertDialog.Builder(activity).setTitle(R.string.paste_text).setView(dialogView).setPositiveButton(android.R.string.ok, new PasteTextClickListener(text, activity)).setNegativeButton(android.R.string.cancel, null).show();
    // Returning true consumes the long click, so no ordinary click follows it.
    return true;
  }

  public PasteLongClickListener(MainActivity activity) {
    this.activity = activity;
  }
}
