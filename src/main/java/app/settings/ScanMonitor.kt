/*
 * Runs once the search's probes are queued on service. It lets them finish, then reads the
 * connection that the PortScanTask winning the compareAndSet on foundIp stored in foundConnection.
 * It hands the UI thread either ResultRunnable or a ConfigureIpRunnable built from that
 * connection's host and the search port.
 */
package app.settings

import adb.AdbConnection
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Waits for every probe of the automatic search, then shows its outcome on the UI thread.
 */
internal class ScanMonitor(
    private val service: ExecutorService,
    private val foundConnection: AtomicReference<AdbConnection>,
    private val activity: SettingsFragment,
    private val dialog: AlertDialog,
    private val ipPreference: EditTextPreference,
    private val port: Int
) : Runnable {
    override fun run() {
        // shutdown takes no new probes but lets queued ones finish; without it the pool never
        // terminates and awaitTermination would wait out the full hour.
        service.shutdown()
        service.awaitTermination(1, TimeUnit.HOURS)
        val adb = foundConnection.get()
        // null: no PortScanTask got through the handshake and stored its connection.
        if (adb == null) {
            activity.runOnUiThread(ResultRunnable(dialog, activity, 1))
        } else {
            // The connection only showed that a device answers; it is closed, and only the host
            // that connect recorded is passed on.
            adb.close()
            activity.runOnUiThread(ConfigureIpRunnable(ipPreference, adb.host, dialog, activity, port))
        }
    }
}
