package app.settings

import androidx.appcompat.app.AlertDialog
import evbetix.android.apps.adb_mouse.R
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts the report as UTF-8 text to the report address, then swaps the progress dialog for
 * the outcome on the UI thread: a 2xx answer is sent, anything else or no answer failed.
 */
internal class ReportSender(
    private val report: String,
    private val fragment: SettingsFragment,
    private val dialog: AlertDialog
) : Runnable {
    override fun run() {
        val sent = try {
            val connection = URL(fragment.getString(R.string.report_url)).openConnection() as HttpURLConnection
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
        fragment.runOnUiThread(if (sent) ReportSentRunnable(dialog, fragment) else ReportFailedRunnable(dialog, fragment))
    }
}
