/*
 * Starts a MainActivity and a SettingsActivity side by side and changes preferences the way their
 * dialogs would, through each preference's change listener. It then checks the main screen's
 * status, touch reports and orientation, and the config stored by ConfigUtil. The device from
 * WithDevice receives the reports; ports with nothing listening show the reconnecting state.
 */
package evbetix.android.apps.adb_mouse;

import android.view.MotionEvent;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.settings.Config;
import app.settings.SettingsFragment;
import config.ConfigUtil;

import static evbetix.android.apps.adb_mouse.MainScreenTest.preferences;
import static evbetix.android.apps.adb_mouse.MainScreenTest.status;
import static evbetix.android.apps.adb_mouse.MainScreenTest.touch;
import static evbetix.android.apps.adb_mouse.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The settings screen's jobs; each change takes effect on the main screen at once.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends WithDevice {
    static SettingsFragment settings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings fragment is the one placed in the activity's content view.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * What the preference's dialog does with a value that the user enters.
     */
    static boolean enter(EditTextPreference preference, String value) {
        // A refused value is never stored, so a failed check leaves the old text in place.
        boolean taken = preference.callChangeListener(value);
        if (taken) {
            preference.setText(value);
        }
        return taken;
    }

    static Config selectedConfig() {
        ConfigUtil configUtil = new ConfigUtil(RuntimeEnvironment.getApplication());
        // Loads the config whose name ConfigUtil reports as the current one.
        return configUtil.loadConfig(configUtil.getConfigName());
    }

    @Test
    public void ipIsCheckedSavedAndConnectedToAndPortAndSensitivityTakeEffect() throws Exception {
        // The port is stored first, so entering the ip below is what makes the main screen
        // connect.
        preferences().edit().putString("port", String.valueOf(device.port)).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = settings();
        EditTextPreference ip = settings.findPreference("ip");
        // An octet over 255, letters, and only three parts each fail the check with a toast.
        for (String bad : new String[]{"192.168.1.300", "abc", "1.2.3"}) {
            assertFalse(enter(ip, bad));
            assertEquals("Invalid ip address", ShadowToast.getTextOfLatestToast());
        }
        // None of them was stored.
        assertEquals(null, ip.getText());

        assertTrue(enter(ip, "127.0.0.1"));
        // The accepted ip is saved into the current config as well as the preference.
        assertEquals("127.0.0.1", selectedConfig().ip);
        waitFor(() -> status(main).equals("Connected to 127.0.0.1:" + device.port));

        ((SeekBarPreference) settings.findPreference("mouse_sensitivity")).setValue(90);
        View touchpad = main.findViewById(R.id.touchpad);
        touch(touchpad, MotionEvent.ACTION_DOWN, 100F, 100F);
        touch(touchpad, MotionEvent.ACTION_MOVE, 110F, 105F);
        assertEquals("report id=1 [0, 20, 10, 0]", device.next("report"));
        touch(touchpad, MotionEvent.ACTION_UP, 110F, 105F);

        int closedPort = StandIn.freePort();
        // Changing the port reconnects at once, here to a port with nothing listening.
        enter(settings.findPreference("port"), String.valueOf(closedPort));
        waitFor(() -> status(main).equals("Connecting to 127.0.0.1:" + closedPort));
        // A cleared port is refused, and the last one stays.
        assertFalse(enter(settings.findPreference("port"), ""));
        assertEquals(String.valueOf(closedPort), preferences().getString("port", null));
    }

    @Test
    public void orientationTurnsTheMainScreenAndIsSavedInTheConfig() throws Exception {
        preferences().edit().putString("port", String.valueOf(StandIn.freePort())).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, and the 0 below is
        // SCREEN_ORIENTATION_LANDSCAPE.
        assertEquals(1, main.getRequestedOrientation());
        SettingsFragment settings = settings();
        enter(settings.findPreference("ip"), "127.0.0.1");
        SwitchPreference orientation = settings.findPreference("horizontal_orientation");
        // Listener first, then setChecked, as the switch itself would do.
        assertTrue(orientation.callChangeListener(true));
        orientation.setChecked(true);
        assertEquals(0, main.getRequestedOrientation());
        // Each listener replaces its own field of the stored config and keeps the others.
        assertTrue(selectedConfig().horizontalOrientation);
        assertEquals("127.0.0.1", selectedConfig().ip);
        // A new main screen reads the saved orientation and starts in landscape too.
        assertEquals(0, Robolectric.buildActivity(MainActivity.class).setup().get().getRequestedOrientation());
    }

    @Test
    public void choosingAConfigFillsTheWidgetsWithItsValues() {
        SettingsFragment settings = settings();
        // Config arguments in the order the asserts read them: sensitivity 70, horizontal true,
        // ip, port 5556.
        new ConfigUtil(settings.requireContext()).saveConfig("2", new Config(70, true, "127.0.0.1", "5556"));
        Preference config = settings.findPreference("config");
        // The listener accepts the chosen name and copies each value of that config into its
        // widget.
        assertTrue(config.callChangeListener("2"));
        assertEquals(70, ((SeekBarPreference) settings.findPreference("mouse_sensitivity")).getValue());
        assertTrue(((SwitchPreference) settings.findPreference("horizontal_orientation")).isChecked());
        assertEquals("127.0.0.1", ((EditTextPreference) settings.findPreference("ip")).getText());
        assertEquals("5556", ((EditTextPreference) settings.findPreference("port")).getText());

        // A config never saved has the defaults.
        assertTrue(config.callChangeListener("3"));
        // The defaults are sensitivity 50 and port 5555.
        assertEquals(50, ((SeekBarPreference) settings.findPreference("mouse_sensitivity")).getValue());
        assertEquals("5555", ((EditTextPreference) settings.findPreference("port")).getText());
    }
}
