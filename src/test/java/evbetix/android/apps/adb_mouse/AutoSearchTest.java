/*
 * Runs the search's pieces directly on the test thread. PortScanTask probes one address and port
 * with a fresh key pair and writes the found address into a progress dialog. It also fills foundIp
 * and the connection reference that it shares with ScanMonitor. ScanMonitor then either saves the
 * address into the ip preference or shows a failure dialog. IpAddressComparator is checked on its
 * own.
 */
package evbetix.android.apps.adb_mouse;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import adb.AdbConnection;
import app.settings.IpAddressComparator;
import app.settings.IpToIntFunction;
import app.settings.PortScanTask;
import app.settings.ScanMonitor;
import app.settings.SettingsFragment;
import kotlin.UInt;

import static evbetix.android.apps.adb_mouse.MainScreenTest.latestDialog;
import static evbetix.android.apps.adb_mouse.MainScreenTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The parts of the automatic search, against the device stand-in and a closed port on loopback
 * only: a whole search probes the local /24 networks.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoSearchTest {
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void aProbeFindsTheDeviceAndTheMonitorConfiguresItsIp() throws Exception {
        SettingsFragment settings = SettingsTest.settings();
        EditTextPreference ip = settings.findPreference("ip");
        // An empty-message dialog for the probe to write the found address into.
        AlertDialog dialog = new AlertDialog.Builder(settings.requireContext()).setMessage("").show();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        AtomicReference<AdbConnection> foundConnection = new AtomicReference<>();
        // The search starts foundIp at a boxed 0u.
        AtomicReference foundIp = new AtomicReference(UInt.class.getMethod("box-impl", int.class).invoke(null, 0));
        try (StandIn device = new StandIn("DeviceStandIn", StandIn.freePort())) {
            // A closed port is probed before the device's, so the find is shown even after a
            // failed probe.
            for (int port : new int[]{StandIn.freePort(), device.port}) {
                new PortScanTask(foundConnection, foundIp, IpToIntFunction.instance, "127.0.0.1", settings, port, generator.generateKeyPair(), dialog).run();
            }
            assertEquals("127.0.0.1", message(dialog));
            assertEquals("2130706433", foundIp.get().toString());

            // A one-thread pool is handed in, and run() is called directly; latestDialog idles the
            // main looper so the result dialog is shown before it is read.
            new ScanMonitor(Executors.newFixedThreadPool(1), foundConnection, settings, dialog, ip, device.port).run();
            assertEquals("Found and configured 127.0.0.1:" + device.port, message(latestDialog()));
            assertEquals("127.0.0.1", ip.getText());
            assertEquals("127.0.0.1", ip.getSummary());
        }
    }

    @Test
    public void noDeviceFoundSaysSo() {
        SettingsFragment settings = SettingsTest.settings();
        AlertDialog dialog = new AlertDialog.Builder(settings.requireContext()).setMessage("").show();
        // With nothing in the connection reference, the monitor reports the failure and leaves ip
        // unset.
        new ScanMonitor(Executors.newFixedThreadPool(1), new AtomicReference<>(), settings, dialog, settings.findPreference("ip"), 5555).run();
        assertEquals(settings.getString(R.string.failed_to_find_auto), message(latestDialog()));
        assertNull(((EditTextPreference) settings.findPreference("ip")).getText());
    }

    @Test
    public void addressesAreOrderedByTheirUnsignedValue() {
        List<String> addresses = new ArrayList<>(List.of("200.1.1.1", "10.0.0.2", "192.168.0.1", "10.0.0.10", "9.255.255.255"));
        addresses.sort(new IpAddressComparator(IpToIntFunction.instance));
        assertEquals(List.of("9.255.255.255", "10.0.0.2", "10.0.0.10", "192.168.0.1", "200.1.1.1"), addresses);
    }
}
