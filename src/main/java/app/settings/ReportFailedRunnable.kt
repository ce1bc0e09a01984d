/*
 * Closes the given progress dialog and shows an OK-only dialog titled with the failed-to-send
 * message; it touches views, so it belongs on the main thread.
 */
package app.settings

import android.content.Context
import androidx.appcompat.app.AlertDialog
import evbetix.android.apps.adb_mouse.R

internal class ReportFailedRunnable(
    private val dialog: AlertDialog,
    private val activity: SettingsFragment
) : Runnable {
    override fun run() {
        dialog.dismiss()
        AlertDialog.Builder(activity.context as Context).apply {
            setTitle(activity.getString(R.string.failed_to_send_report))
            setPositiveButton(android.R.string.ok, null)
            show()
        }
    }
}
