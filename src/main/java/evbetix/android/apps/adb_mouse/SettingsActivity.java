/*
 * Shows SettingsFragment as the activity's whole content.
 */
package evbetix.android.apps.adb_mouse;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.SettingsFragment;

/**
 * Shows the settings screen.
 */
public final class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the old fragment itself; replacing it
        // here again would be needless.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
