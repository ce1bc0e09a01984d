/*
 * Picks its job from type. A type of 0 expects target to be a TextView and owner a MainActivity,
 * and sets the not-configured status text. Any other value expects an AlertDialog and a
 * SettingsFragment, dismisses the dialog and reports that automatic search found nothing.
 * Arguments of the wrong kind make the casts throw ClassCastException.
 */
package app.settings

import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import evbetix.android.apps.adb_mouse.MainActivity
import evbetix.android.apps.adb_mouse.R

internal class ResultRunnable(
    private val target: Any,
    private val owner: Any,
    private val type: Int
) : Runnable {
    override fun run() {
        when (type) {
            0 -> {
                val tv = target
                val main = owner
                tv as TextView
                main as MainActivity
                tv.text = main.getString(R.string.status_text_not_configured)
            }
            else -> {
                val dialog = target
                val fragment = owner
                dialog as AlertDialog
                fragment as SettingsFragment
                dialog.dismiss()
                AlertDialog.Builder(fragment.context as Context)
                    .setTitle(R.string.automatic_search)
                    .setMessage(R.string.failed_to_find_auto)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }
}
