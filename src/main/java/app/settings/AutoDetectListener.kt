/*
 * Builds candidate addresses from this device's IPv4 addresses on Wi-Fi and Ethernet-style
 * interfaces plus the connected Wi-Fi address. For each candidate it submits one PortScanTask per
 * host .1 to .254 of its /24 subnet to a 32-thread pool. All tasks share one AtomicReference for a
 * found connection, one for a found IP, the RSA key pair rebuilt from the stored keys and a
 * non-cancelable progress dialog. A ScanMonitor on its own thread receives the pool, the
 * connection reference, the dialog and the IP preference. With no addresses at all, only a
 * not-connected dialog is shown.
 */
package app.settings

import android.content.Context
import android.net.wifi.WifiManager
import android.text.format.Formatter
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import adb.AdbConnection
import com.google.common.io.BaseEncoding
import config.ConfigUtil
import evbetix.android.apps.adb_mouse.R
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.KeyFactory
import java.security.KeyPair
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern

internal class AutoDetectListener(
    private val activity: SettingsFragment,
    private val ipPreference: EditTextPreference,
    private val configUtil: ConfigUtil
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        // Thirty-two threads share the per-host tasks, so two candidate addresses queue 508 tasks
        // on them.
        val service: ExecutorService = Executors.newFixedThreadPool(32)
        val foundConnection = AtomicReference<AdbConnection>()
        val foundIp: AtomicReference<UInt?> = AtomicReference(0u)
        val port = configUtil.port.toInt()

        // Rebuilds the RSA key pair from the stored Base64 keys, PKCS#8 for the private key and
        // X.509 for the public one; malformed stored keys make decoding or key generation throw
        // here, before any dialog appears.
        val keyPair: KeyPair = BaseEncoding.base64().decode(configUtil.privateKey ?: "")
            .let { d -> KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(d)) }
            .let { privateKey ->
                KeyPair(
                    BaseEncoding.base64().decode(configUtil.publicKey ?: "")
                        .let { d -> KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(d)) },
                    privateKey
                )
            }

        val ipToIntFunction = IpToIntFunction.instance

        val interfaces = NetworkInterface.getNetworkInterfaces().toList()
        // Keeps only interfaces whose names start with wl, swl, en or eth, and of their addresses
        // only the IPv4 ones.
        val pattern = Pattern.compile("^wl.*|^swl.*|^en.*|^eth.*")
        val addressList = interfaces.filter{ n -> pattern.matcher(n.name).matches() }
            .flatMap { networkInterface -> networkInterface.inetAddresses.toList() }
            .filter { inetAddress -> inetAddress is Inet4Address } // IPv4 only
        val interfacesAddresses = addressList.map { ipv4Address -> ipv4Address.hostAddress!! }
            .toSet()

        val wifiManager = activity.requireActivity().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val connectedWifis = if (wifiManager.isWifiEnabled) {
            val wifiInfo = wifiManager.connectionInfo
            val ip = wifiInfo.ipAddress
            // formatIpAddress takes the int in the byte order WifiManager reports. An address of 0
            // means that Wi-Fi is on but not connected.
            if (ip == 0) emptySet() else setOf(Formatter.formatIpAddress(ip))
        } else {
            emptySet<String>()
        }

        // The linked set keeps interface addresses first and drops the Wi-Fi address when an
        // interface already reported it.
        val ipPrefixes = LinkedHashSet<String>(interfacesAddresses.size + connectedWifis.size)
        ipPrefixes.addAll(interfacesAddresses)
        ipPrefixes.addAll(connectedWifis)

        if (ipPrefixes.isEmpty()) {
            AlertDialog.Builder(activity.context as Context).apply {
                setTitle(R.string.automatic_search)
                setMessage(activity.getString(R.string.not_connected_to_wifi))
                setPositiveButton(android.R.string.ok, null)
                show()
            }
        } else {
            val alertDialog = AlertDialog.Builder(activity.context as Context).apply {
                setTitle(activity.getString(R.string.automatic_search))
                setMessage("")
                setCancelable(false)
            }.show()
            val ipAddressComparator = IpAddressComparator(ipToIntFunction)
            (if (ipPrefixes.size <= 1) ipPrefixes.toList() else ipPrefixes.sortedWith(ipAddressComparator))
                .forEach { ipAddressCandidate ->
                    (1..254) // every host in the candidate's /24 subnet
                        .forEach { z ->
                            val portScanTask = PortScanTask(
                                foundConnection,
                                foundIp,
                                ipToIntFunction,
                                "(\\d+\\.\\d+\\.\\d+\\.)\\d+".toRegex().replace(ipAddressCandidate, "\$1" + z),
                                activity,
                                port,
                                keyPair,
                                alertDialog
                            )
                            service.submit(portScanTask)
                        }
                }

            // Started only after every task is submitted, so the monitor receives the pool with
            // its full queue.
            Thread(ScanMonitor(service, foundConnection, activity, alertDialog, ipPreference, port) ).start()
        }
        // Returning true marks the click as handled.
        return true
    }
}
