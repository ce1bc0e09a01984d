package hid.gadget;

import kotlin.text.Regex;

import reports.KeyboardReport;

/**
 * Owns the keyboard report and says which text the TextEvent branch of HidEventProcessor can type.
 */
public final class InputValidator {
    /** Digits, letters, space, newline, tab and the punctuation HidEventProcessor maps to keys. */
    private static final String SUPPORTED_CHAR = "[0-9A-Za-z \\n\\t,<.>`~_=+{}|;:'\"/?!@#$%^&*()\\[\\]\\\\-]";
    /** Exactly one supported character. */
    public static final Regex supportedCharPattern = new Regex(SUPPORTED_CHAR);
    /** A whole text of supported characters; the empty text matches. */
    public static final Regex supportedTextPattern = new Regex(SUPPORTED_CHAR + "*");

    public final KeyboardReport report = new KeyboardReport();
}
