package androidx.emoji2.text

import app.settings.SettingsFragment
import evbetix.android.apps.adb_mouse.R

/**
 * Type 1 tells the user that the report is too short to be sent.
 */
internal class SingleArgRunnable(
    private val activity: SettingsFragment,
    private val type: Int
) : Runnable {
    override fun run() {
        activity.showMessage(activity.getString(R.string.report_too_short))
    }
}
