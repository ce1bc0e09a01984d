package androidx.emoji2.text

import androidx.appcompat.app.AlertDialog
import app.settings.ReportFailedRunnable
import app.settings.ReportSentRunnable
import app.settings.SettingsFragment
import evbetix.android.apps.adb_mouse.R
import java.net.HttpURLConnection
import java.net.URL

/**
 * Type 1 posts the report as UTF-8 text to the report address, then swaps the progress dialog for
 * the outcome on the UI thread: a 2xx answer is sent, anything else or no answer failed.
 */
internal class TripleArgRunnable(
    private val report: String,
    private val activity: SettingsFragment,
    private val dialog: AlertDialog,
    private val type: Int
) : Runnable {
    override fun run() {
        val sent = try {
            val connection = URL(activity.getString(R.string.report_url)).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            connection.outputStream.use { it.write(report.toByteArray(Charsets.UTF_8)) }
            connection.responseCode in 200..299
        } catch (e: Exception) {
            false
        }
        activity.runOnUiThread(if (sent) ReportSentRunnable(dialog, activity) else ReportFailedRunnable(dialog, activity))
    }
}
