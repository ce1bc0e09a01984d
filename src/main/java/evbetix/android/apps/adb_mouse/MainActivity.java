/*
 * Sets up the main screen. It loads sensitivity and orientation from the preferences, attaches the
 * touch and click listeners and starts the connection thread. The processor's status callbacks
 * carry ip and port back to the status views through runOnUiThread. A daemon ping thread, handed
 * unstarted to ConnectionRunnable, submits a ResetEvent every three seconds. Hardware keys in
 * fixed key code ranges go to the processor as KeyPressEvents.
 */
package evbetix.android.apps.adb_mouse;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.settings.ActionClickListener;
import app.settings.ButtonVisibilityToggle;
import app.settings.ConnectedStatusUpdater;
import app.settings.ConnectingStatusUpdater;
import app.settings.ConnectionRunnable;
import app.settings.DpadTouchListener;
import app.settings.MouseTouchListener;
import app.settings.NoOpPreferenceListener;
import app.settings.PasteLongClickListener;
import app.settings.PasteModeInfoListener;
import app.settings.PreferenceChangeListener;
import app.settings.ReadmeCheckListener;
import app.settings.SettingsOpenListener;
import config.ConfigUtil;
import hid.gadget.HidEventProcessor;
import support.MouseSensitivity;
import util.types.Unit;

/**
 * The main screen: touchpad, d-pad and buttons whose events the event processor sends to the
 * device, with the connection's status on top.
 */
public final class MainActivity extends AppCompatActivity {
    /**
     * The ping thread and onKeyDown submit to this one instance, so submit is called from more
     * than one thread.
     */
    public final HidEventProcessor eventProcessor = new HidEventProcessor();
    /**
     * The same instance goes to PreferenceChangeListener and MouseTouchListener.
     */
    public final MouseSensitivity mouseSensitivity = new MouseSensitivity();
    /**
     * Starts as a no-op, so the field is never null before onCreate replaces it.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = NoOpPreferenceListener.instance;
    public ConfigUtil configUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before any preference is read; on first start it also creates the ADB key
        // pair.
        configUtil = new ConfigUtil(this);
        SharedPreferences preferences = configUtil.preferences;
        mouseSensitivity.value = preferences.getInt("mouse_sensitivity", 50);
        // A false or missing horizontal_orientation gives portrait; true gives landscape.
        setRequestedOrientation(!preferences.getBoolean("horizontal_orientation", false) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        preferenceListener = new PreferenceChangeListener(configUtil, this, mouseSensitivity);
        // Keeping the listener in a field matters: SharedPreferences holds registered listeners
        // only weakly, so a listener with no other reference could be collected and stop getting
        // changes.
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

        ImageView statusIcon = findViewById(R.id.status_icon);
        TextView statusText = findViewById(R.id.status_text);
        Button homeButton = findViewById(R.id.home_button);
        Button pasteModeButton = findViewById(R.id.paste_mode_button);
        Button pasteButton = findViewById(R.id.paste_button);
        findViewById(R.id.touchpad).setOnTouchListener(new MouseTouchListener(this, mouseSensitivity));
        findViewById(R.id.dpad).setOnTouchListener(new DpadTouchListener(this));
        homeButton.setOnClickListener(new ActionClickListener(this));
        pasteModeButton.setOnClickListener(new ButtonVisibilityToggle(pasteButton));
        pasteButton.setOnLongClickListener(new PasteLongClickListener(this));
        // A plain click shows the paste mode help until its box is ticked; the long click goes to
        // PasteLongClickListener.
        pasteButton.setOnClickListener(view -> showInfo(R.string.paste_mode_info, "dont_show_paste_mode_info", new PasteModeInfoListener(configUtil)));
        findViewById(R.id.settings_button).setOnClickListener(new SettingsOpenListener(this));

        // The status updaters change views, so the processor's thread hands them to the UI thread.
        eventProcessor.statusCallback = (ip, port) -> {
            runOnUiThread(new ConnectingStatusUpdater(statusIcon, this, statusText, ip, port, homeButton, pasteModeButton, pasteButton));
            return Unit.INSTANCE;
        };
        eventProcessor.connectedCallback = (ip, port) -> {
            runOnUiThread(new ConnectedStatusUpdater(statusIcon, this, statusText, ip, port, homeButton, pasteModeButton, pasteButton));
            return Unit.INSTANCE;
        };
        // The ping finds a dead link: sending on it fails, and ConnectionRunnable reconnects.
        Thread pingThread = new Thread(() -> {
            // Loops until interrupted; an interrupt is noticed at the next sleep, which then ends
            // the thread.
            while (true) {
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    return;
                }
                eventProcessor.submit(new HidEventProcessor.ResetEvent());
            }
        });
        // Daemon threads do not keep the process alive once all non-daemon threads have ended.
        pingThread.setDaemon(true);
        // Only the connection thread is started here; the ping thread is passed to
        // ConnectionRunnable unstarted.
        Thread connectionThread = new Thread(new ConnectionRunnable(configUtil, pingThread, this, statusText));
        connectionThread.setDaemon(true);
        connectionThread.start();

        // Runs on every onCreate, so the readme appears again on each recreation until its box is
        // ticked.
        showInfo(R.string.readme, "dont_show_readme", new ReadmeCheckListener(configUtil));
    }

    /**
     * Shows the message with a "don't show again" box, unless the box was ticked before.
     */
    private void showInfo(int message, String dontShowKey, CompoundButton.OnCheckedChangeListener listener) {
        // A stored true skips the dialog entirely.
        if (configUtil.preferences.getBoolean(dontShowKey, false)) {
            return;
        }
        CheckBox dontShow = new CheckBox(this);
        dontShow.setText(R.string.dont_show_again);
        dontShow.setOnCheckedChangeListener(listener);
        // The box's listener acts as the box changes; OK with a null listener only dismisses the
        // dialog.
        new AlertDialog.Builder(this).setMessage(message).setView(dontShow).setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key codes that the event processor maps to keyboard usages; the others, Back among
        // them, keep their default handling.
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9
                || keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_PERIOD
                || keyCode == KeyEvent.KEYCODE_SPACE || keyCode >= KeyEvent.KEYCODE_ENTER && keyCode <= KeyEvent.KEYCODE_SLASH) {
            // The ranges follow Android's key code numbers: ENTER to SLASH spans 66 to 76, which
            // includes DEL and the bracket and punctuation keys, while Back is 4 and falls outside
            // every range. Returning true consumes the key.
            eventProcessor.submit(new HidEventProcessor.KeyPressEvent(event));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
