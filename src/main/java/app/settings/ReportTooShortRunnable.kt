package app.settings

import evbetix.android.apps.adb_mouse.R

/**
 * Tells the user that the report is too short to be sent.
 */
internal class ReportTooShortRunnable(
    private val fragment: SettingsFragment
) : Runnable {
    override fun run() {
        fragment.showMessage(fragment.getString(R.string.report_too_short))
    }
}
