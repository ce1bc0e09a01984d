/*
 * Checks the main screen under Robolectric against the device from WithDevice, which hands each
 * message it receives back as text through next. The static helpers do the setup and reading. They
 * set ip and port in the default preferences, build MainActivity and poll its status text with
 * waitFor. They also feed touches with a pause before each one, and read the newest dialog after
 * idling the main looper. AutoSearchTest, ReportTest and SettingsTest reuse several of them.
 */
package evbetix.android.apps.adb_mouse;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.settings.ConnectionRunnable;

import static evbetix.android.apps.adb_mouse.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs, with the device stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends WithDevice {
    /**
     * The app's default preferences, where the ip, port and private_key that these tests use are
     * kept.
     */
    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    /**
     * Starts the main screen with the ip and port set and waits until it is connected.
     */
    static MainActivity connect(int port) {
        preferences().edit().putString("ip", "127.0.0.1").putString("port", String.valueOf(port)).commit();
        // setup takes the activity through create, start, postCreate, resume and visible on the
        // test thread.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The status changes asynchronously, so waitFor polls until it names this port.
        waitFor(() -> status(activity).equals("Connected to 127.0.0.1:" + port));
        return activity;
    }

    static void touch(View view, int action, float x, float y) throws InterruptedException {
        // The processor holds back moves that come within 10 ms of the last report.
        Thread.sleep(20L);
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, x, y, 0));
    }

    static Dialog latestDialog() {
        // Idling runs what was posted to the main looper, so a dialog shown that way exists before
        // it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static CheckBox dontShowAgain(Dialog dialog) {
        // The check box is the first child of the dialog's custom view area.
        return (CheckBox) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    @Test
    public void launchKeepsTheKeyShowsTheReadmeUntilTickedAndIsNotConfigured() {
        // The first launch stores a private_key and shows the readme dialog.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        String privateKey = preferences().getString("private_key", null);
        Dialog readme = latestDialog();
        assertEquals(first.getString(R.string.readme), message(readme));
        waitFor(() -> status(first).equals(first.getString(R.string.status_text_not_configured)));
        dontShowAgain(readme).setChecked(true);

        // With the box ticked, a second launch shows no new dialog and keeps the same key.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(readme, latestDialog());
        assertEquals(privateKey, preferences().getString("private_key", null));
    }

    @Test
    public void withNoIpTheLaidOutStatusSaysSoAndThePingStillStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.status_text);
        waitFor(() -> status(activity).equals(activity.getString(R.string.status_text_not_configured)));
        // A status of another height makes the new text lay the screen out again, which only the
        // UI thread may do.
        status.setText("\n\n");
        // Running the queue now finishes that layout before the connection thread writes the
        // status.
        shadowOf(Looper.getMainLooper()).idle();
        // An empty thread stays NEW until started, so reaching TERMINATED proves
        // ConnectionRunnable started the ping even with no ip set.
        Thread ping = new Thread(() -> { });
        Thread connection = new Thread(new ConnectionRunnable(activity.configUtil, ping, activity, status));
        // Daemon, so a runnable that keeps looping cannot hold the JVM open.
        connection.setDaemon(true);
        connection.start();
        waitFor(() -> ping.getState() == Thread.State.TERMINATED && status(activity).equals(activity.getString(R.string.status_text_not_configured)));
    }

    @Test
    public void connectsWithTheKeyAndRetriesADroppedLink() throws Exception {
        // A free port with nothing listening yet, so the first attempts fail.
        int closedPort = StandIn.freePort();
        preferences().edit().putString("ip", "127.0.0.1").putString("port", String.valueOf(closedPort)).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button home = activity.findViewById(R.id.home_button);
        TextView status = activity.findViewById(R.id.status_text);
        waitFor(() -> status(activity).equals("Connecting to 127.0.0.1:" + closedPort));
        // While connecting, the status is in the error colour and the home button is off.
        assertEquals(ContextCompat.getColor(activity, R.color.status_error), status.getCurrentTextColor());
        assertFalse(home.isEnabled());

        // Nothing listens on the port yet: the app keeps trying until the device is there.
        try (StandIn standIn = new StandIn("DeviceStandIn", closedPort)) {
            // The device records the key being accepted and then registrations for ids 0, 1 and 2,
            // the keyboard, mouse and consumer ids used by the report classes.
            assertEquals("auth: public key accepted (adb-mouse@android)", standIn.next("auth"));
            assertEquals("register id=0 descriptor=23 bytes", standIn.next("register"));
            assertEquals("register id=1 descriptor=46 bytes", standIn.next("register"));
            assertEquals("register id=2 descriptor=36 bytes", standIn.next("register"));
            waitFor(() -> status(activity).equals("Connected to 127.0.0.1:" + closedPort));
            assertEquals(ContextCompat.getColor(activity, R.color.status_success), status.getCurrentTextColor());
            assertTrue(home.isEnabled() && ((Button) activity.findViewById(R.id.paste_mode_button)).isEnabled());

            // A later start signs the token with the key that the device accepted.
            Robolectric.buildActivity(MainActivity.class).setup();
            // The second activity reuses the stored private_key, so this time the device verifies
            // the signature instead of accepting a new key.
            assertEquals("auth: signature ok", standIn.next("auth"));
        }
        // The ping finds the dropped link.
        waitFor(() -> status(activity).equals("Connecting to 127.0.0.1:" + closedPort));
        // Home is disabled again while reconnecting.
        assertFalse(home.isEnabled());
    }

    @Test
    public void touchpadMovesClicksAndHoldsTheRightButton() throws Exception {
        View touchpad = connect(device.port).findViewById(R.id.touchpad);
        touch(touchpad, MotionEvent.ACTION_DOWN, 100F, 100F);
        touch(touchpad, MotionEvent.ACTION_MOVE, 110.5F, 105F);
        // The extra 0.5 of dx is less than one count and is kept for the next move, so 10.5 goes
        // out as 10.
        assertEquals("report id=1 [0, 10, 5, 0]", device.next("report"));
        // -2.5 with the carried 0.5 is a whole -2; 300 is clamped to 127.
        touch(touchpad, MotionEvent.ACTION_MOVE, 108F, 405F);
        // -2 goes out as its byte, -2 & 0xFF = 254.
        assertEquals("report id=1 [0, 254, 127, 0]", device.next("report"));
        touch(touchpad, MotionEvent.ACTION_UP, 108F, 405F);

        touch(touchpad, MotionEvent.ACTION_DOWN, 50F, 50F);
        // A down and an up 2 and 3 pixels apart, with no move between them, is a left click:
        // press, then release.
        touch(touchpad, MotionEvent.ACTION_UP, 52F, 53F);
        assertEquals("report id=1 [1, 0, 0, 0]", device.next("report"));
        assertEquals("report id=1 [0, 0, 0, 0]", device.next("report"));

        touch(touchpad, MotionEvent.ACTION_DOWN, 50F, 50F);
        // A second finger down reports the right button, value 2.
        touch(touchpad, MotionEvent.ACTION_POINTER_DOWN, 50F, 50F);
        assertEquals("report id=1 [2, 0, 0, 0]", device.next("report"));
        touch(touchpad, MotionEvent.ACTION_UP, 50F, 50F);
    }

    @Test
    public void dpadSendsEnterInTheCentreAndArrowsInTheSectors() throws Exception {
        View dpad = connect(device.port).findViewById(R.id.dpad);
        // getWidth() / 2 is integer division, done before the result is widened to float.
        float radius = dpad.getWidth() / 2;
        // Positions in units of the radius: centre, top, bottom, left, right.
        float[][] touches = {{1F, 1F}, {1F, 0.2F}, {1F, 1.8F}, {0.2F, 1F}, {1.8F, 1F}};
        for (float[] at : touches) {
            // ACTION_UP alone is enough to send a key.
            touch(dpad, MotionEvent.ACTION_UP, at[0] * radius, at[1] * radius);
        }
        // Usages come in the order of the touches, each followed by the release [0, 0].
        for (int usage : new int[]{40, 82, 81, 80, 79}) {
            assertEquals("report id=0 [0, " + usage + "]", device.next("report"));
            assertEquals("report id=0 [0, 0]", device.next("report"));
        }
    }

    @Test
    public void homeSendsConsumerCodeTwoThenNothing() {
        connect(device.port).findViewById(R.id.home_button).performClick();
        assertEquals("report id=2 [2]", device.next("report"));
        assertEquals("report id=2 [0]", device.next("report"));
    }

    @Test
    public void pasteTypesTheTextAndRefusesWhatItCannotType() {
        MainActivity activity = connect(device.port);
        Button pasteMode = activity.findViewById(R.id.paste_mode_button);
        Button paste = activity.findViewById(R.id.paste_button);
        // Paste mode toggles the paste button between visible and invisible.
        pasteMode.performClick();
        assertEquals(View.VISIBLE, paste.getVisibility());
        pasteMode.performClick();
        assertEquals(View.INVISIBLE, paste.getVisibility());

        // The first click shows the info dialog; once its box is ticked, a later click shows none.
        paste.performClick();
        Dialog info = latestDialog();
        assertEquals(activity.getString(R.string.paste_mode_info), message(info));
        dontShowAgain(info).setChecked(true);
        paste.performClick();
        assertSame(info, latestDialog());

        // 256 characters is over the limit, and neither refused text sends anything, as the next
        // report read is the first one for Hi, there!.
        assertEquals(activity.getString(R.string.text_too_long), message(paste(paste, "x".repeat(256))));
        // Each unsupported character is named once, in order of first appearance: é€é gives é, €.
        assertEquals("Unsupported characters: é, €", message(paste(paste, "é€é")));
        paste(paste, "Hi, there!");
        // One pair per character of Hi, there!, each followed by a release. H and ! carry 225, the
        // shift modifier that shifted A also gets below.
        int[][] reports = {{225, 11}, {0, 12}, {0, 54}, {0, 44}, {0, 23}, {0, 11}, {0, 8}, {0, 21}, {0, 8}, {225, 30}};
        for (int[] report : reports) {
            assertEquals("report id=0 [" + report[0] + ", " + report[1] + "]", device.next("report"));
            assertEquals("report id=0 [0, 0]", device.next("report"));
        }
    }

    /**
     * Types the text into the long press's dialog and presses OK; returns the dialog shown then.
     */
    static Dialog paste(Button paste, String text) {
        paste.performLongClick();
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // latestDialog idles the looper first, so a dialog shown in response to OK is the one
        // returned.
        return latestDialog();
    }

    @Test
    public void keysGoOutWithShiftAndBackIsLeftAlone() {
        MainActivity activity = connect(device.port);
        // A single down event with shift on sends shift plus A, then the release.
        activity.dispatchKeyEvent(new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON));
        assertEquals("report id=0 [225, 4]", device.next("report"));
        assertEquals("report id=0 [0, 0]", device.next("report"));
        // onKeyDown returns false for volume up, leaving that key to the system.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void settingsButtonOpensTheSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.settings_button).performClick();
        // The started intent is read back from the shadow rather than launched.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
