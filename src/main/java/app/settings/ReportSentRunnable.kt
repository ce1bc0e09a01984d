/*
 * Closes the given progress dialog, then shows an OK-only dialog titled as sent; it touches views,
 * so it belongs on the main thread.
 */
package app.settings

import android.content.Context
import androidx.appcompat.app.AlertDialog
import evbetix.android.apps.adb_mouse.R

internal class ReportSentRunnable(
    private val dialog: AlertDialog,
    private val activity: SettingsFragment
) : Runnable {
    override fun run() {
        dialog.dismiss()
        AlertDialog.Builder(activity.context as Context).apply {
            setTitle(R.string.report_sent)
            setPositiveButton(android.R.string.ok, null)
            show()
        }
    }
}
