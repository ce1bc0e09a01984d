/*
 * Stores the given IP in the preference's text and summary, closes the search dialog and shows a
 * confirmation with ip:port. Because it changes views and shows a dialog, it must run on the main
 * thread.
 */
package app.settings

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import evbetix.android.apps.adb_mouse.R

internal class ConfigureIpRunnable(
    private val ipPreference: EditTextPreference,
    private val ip: String,
    private val dialog: AlertDialog,
    private val activity: SettingsFragment,
    private val port: Int
) : Runnable {
    override fun run() {
            ipPreference.text = ip
            ipPreference.summary = ip
            dialog.dismiss()
            AlertDialog.Builder(activity.context as Context)
                .setTitle(R.string.automatic_search)
                .setMessage(
                    activity.resources.getString(R.string.found_and_configured, "$ip:$port")
                )
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }
}
