/*
 * Handles the report dialog's button: text under 16 characters posts ReportTooShortRunnable to the
 * UI thread. Longer text opens a non-cancelable sending dialog and hands the text and that dialog
 * to ReportSender on a new thread.
 */
package app.settings

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import evbetix.android.apps.adb_mouse.R

internal class ReportClickListener(
    private val activity: SettingsFragment,
    private val input: EditText
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val report = input.text.toString()
        if (report.length < 16) {
            activity.runOnUiThread(ReportTooShortRunnable(activity))
        } else {
            val reportDialog = AlertDialog.Builder(activity.context as Context)
                .setTitle(R.string.sending)
                .setMessage("")
                .setCancelable(false)
                .show()
            Thread(ReportSender(report, activity, reportDialog)).start()
        }
    }
}
