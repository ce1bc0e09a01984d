/*
 * Handles OK in the paste dialog by checking the entered text and then either sending it or
 * explaining why it was refused. Text longer than 255 characters gets a too-long dialog. Text the
 * supported pattern rejects gets a dialog listing the offending characters. Anything else is
 * queued as a single TextEvent.
 */
package app.settings;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import collections.CollectionUtil;
import hid.gadget.HidEventProcessor;
import hid.gadget.InputValidator;
import sets.EmptyReadOnlySet;
import evbetix.android.apps.adb_mouse.MainActivity;
import evbetix.android.apps.adb_mouse.R;

public final class PasteTextClickListener implements DialogInterface.OnClickListener {
  public final EditText inputField;
  public final MainActivity activity;

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    String text = inputField.getText().toString();
    // Exactly 255 characters still passes. Length is checked first, so over-long text is refused
    // even when all of its characters are supported.
    if (text.length() > 255) {
      new AlertDialog.Builder(activity).setTitle(R.string.invalid_input).setMessage(R.string.text_too_long).setPositiveButton(android.R.string.ok, null).show();
    } else if (!InputValidator.supportedTextPattern.matches(text)) {
      // Removing the supported characters leaves only the unsupported ones.
      String unsupported = InputValidator.supportedCharPattern.replace(text, "");
      // Each unsupported character appears once, in order of first appearance. For example, a
      // leftover of "#&#" yields the set of # and &, which is listed as "#, &".
      Set chars;
      switch (unsupported.length()) {
        // An empty leftover gives an empty set, so the message lists no characters.
        case 0:
          chars = EmptyReadOnlySet.instance;
          break;
        case 1:
          chars = CollectionUtil.setOf(unsupported.charAt(0));
          break;
        default:
          int length = unsupported.length();
          // The initial capacity is capped at 128 entries; the set still grows if more distinct
          // characters appear.
          chars = new LinkedHashSet<>(CollectionUtil.mapCapacity(length > 128 ? 128 : length));
          int index = 0;
          while (index < unsupported.length()) {
            char character = unsupported.charAt(index);
            index++;
            chars.add(character);
          }
      }

      StringBuilder builder = new StringBuilder();
      int count = 0;
      Iterator iterator = chars.iterator();

      while (iterator.hasNext()) {
        Object element = iterator.next();
        ++count;
        if (count > 1) {
          builder.append(", ");
        }

        CharSequence elementText;
        if (element == null || element instanceof CharSequence) {
          elementText = (CharSequence) element;
        } else {
          // Elements here are always boxed Characters, so this branch appends each one directly
          // and skips the generic conversion below.
          if (element instanceof Character) {
            builder.append(((Character) element).charValue());
            continue;
          }

          elementText = String.valueOf(element);
        }

        builder.append(elementText);
      }

      String joined = builder.toString();
      new AlertDialog.Builder(activity).setTitle(R.string.invalid_input).setMessage(activity.getString(R.string.unsupported_characters, joined)).setPositiveButton(android.R.string.ok, null).show();
    } else {
      activity.eventProcessor.submit(new HidEventProcessor.TextEvent(text));
    }
  }

  public PasteTextClickListener(EditText inputField, MainActivity activity) {
    this.inputField = inputField;
    this.activity = activity;
  }
}
