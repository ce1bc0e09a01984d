package app.settings

import adb.AdbConnection
import androidx.appcompat.app.AlertDialog
import util.types.UnsignedInt
import java.io.IOException
import java.security.KeyPair
import java.util.concurrent.atomic.AtomicReference

/**
 * Probes one address of the automatic search. The first that connects sets foundIp and
 * foundConnection; a connection that comes second is closed. A failure only means that no device
 * is there.
 */
internal class PortScanTask(
    private val foundConnection: AtomicReference<AdbConnection>,
    private val foundIp: AtomicReference<UInt?>,
    private val ipToIntFunction: IpToIntFunction,
    private val ip: String,
    private val activity: SettingsFragment,
    private val port: Int,
    private val keyPair: KeyPair,
    private val dialog: AlertDialog
) : Runnable {
    override fun run() {
        // The boxed value read here is the one compareAndSet expects below.
        val notFound = foundIp.get()
        if (notFound != 0u) {
            return
        }
        activity.runOnUiThread { dialog.setMessage(ip) }
        val adb = AdbConnection()
        try {
            // Short timeouts; the auth timeout leaves the device's owner time to allow the key.
            adb.connect(ip, port, 1000, 1000, 15000, keyPair)
        } catch (e: IOException) {
            return
        }
        if (foundIp.compareAndSet(notFound, (ipToIntFunction.invoke(ip) as UnsignedInt).value.toUInt())) {
            foundConnection.set(adb)
        } else {
            adb.close()
        }
    }
}
