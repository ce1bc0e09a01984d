package evbetix.android.apps.adb_mouse;

import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: stores -Dip and -Dport where the settings screen stores them, starts
 * MainActivity with Robolectric as its host and prints the status text each time it changes, for
 * -Dseconds seconds. Not part of the test run; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ip", System.getProperty("ip", "")).putString("port", System.getProperty("port", "5555")).commit();
        TextView status = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.status_text);
        String shown = null;
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 10);
        while (System.currentTimeMillis() < end) {
            // One task at a time, so that each status the app shows is seen.
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                if (!status.getText().toString().equals(shown)) {
                    shown = status.getText().toString();
                    System.out.println("status: " + shown);
                }
            }
            Thread.sleep(100);
        }
    }
}
