/*
 * Shows the settings layout and, when the user goes back, returns RESULT_OK with the keys the
 * settings fragment reports as changed, under the extra "pref_names".
 */
package com.elnodor.craft.beautifulchess;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity_layout);
    }
    @Override
    public void onBackPressed() {
        // return the preference names through setResult
        Intent data = new Intent();

        FragmentManager fm = getFragmentManager();
        // The cast requires that the fragment with id my_app_settings in this layout is a
        // SettingsFragment.
        ChessGameFragment.SettingsFragment preferencesFragment =
            (ChessGameFragment.SettingsFragment) fm.findFragmentById(R.id.my_app_settings);
        data.putExtra("pref_names", preferencesFragment.getChangedKeys());
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }
}
