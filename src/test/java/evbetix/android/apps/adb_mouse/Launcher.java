package evbetix.android.apps.adb_mouse;

import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: stores -Dip and -Dport where the settings screen stores them, starts
 * MainActivity with Robolectric as its host, runs its main looper for -Dseconds seconds and prints
 * the status text each time it changes. Not part of the test run; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher implements TextWatcher {
    private String shown = "";

    @Test
    public void start() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ip", System.getProperty("ip", "")).putString("port", System.getProperty("port", "5555")).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        TextView status = controller.get().findViewById(R.id.status_text);
        status.addTextChangedListener(this);
        controller.start().postCreate(null).resume().visible();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 10);
        while (System.currentTimeMillis() < end) {
            // A text set before the watcher was added is seen here.
            afterTextChanged(new SpannableStringBuilder(status.getText()));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Override
    public synchronized void afterTextChanged(Editable text) {
        if (!text.toString().equals(shown)) {
            shown = text.toString();
            System.out.println("status: " + shown);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }
}
