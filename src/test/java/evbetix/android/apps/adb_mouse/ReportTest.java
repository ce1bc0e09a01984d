/*
 * Drives the send_report preference through its dialog and reads the outcome from the title of the
 * dialog that follows. The ReportServer listens on port 8085 for the first send only.
 */
package evbetix.android.apps.adb_mouse;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.settings.SettingsFragment;

import static evbetix.android.apps.adb_mouse.MainScreenTest.latestDialog;
import static evbetix.android.apps.adb_mouse.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Sending a report from the settings screen to the report server stand-in at report_url.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    static String title(Dialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    /**
     * Enters the report in the send-report dialog, presses OK and waits for the dialog that
     * follows.
     */
    static Dialog send(SettingsFragment settings, String report) {
        settings.findPreference("send_report").performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText(report);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The sending dialog comes first; polling until the title changes waits for the request to
        // finish.
        waitFor(() -> !title(latestDialog()).equals(settings.getString(R.string.sending)));
        return latestDialog();
    }

    @Test
    public void aLongEnoughReportIsSentAndAShortOneIsNot() throws Exception {
        SettingsFragment settings = SettingsTest.settings();
        // The server is open only inside this block, so the same kind of send after it fails.
        try (StandIn server = new StandIn("ReportServer", 8085)) {
            assertEquals("Report sent", title(send(settings, "The pointer lags a bit")));
            // The server records the method, path and body it received.
            assertEquals("report POST /report: The pointer lags a bit", server.next("report"));
        }
        assertEquals("Failed to send report", title(send(settings, "The pointer lags again")));

        settings.findPreference("send_report").performClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText("too short");
        // A text this short is refused before any request: the dialog stays the latest and a toast
        // explains why.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertSame(dialog, latestDialog());
        assertEquals(settings.getString(R.string.report_too_short), ShadowToast.getTextOfLatestToast());
    }
}
