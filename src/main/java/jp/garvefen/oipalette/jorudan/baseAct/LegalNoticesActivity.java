/*
 * Shows a preference screen with one entry whose intent opens ThirdPartySoftwareActivity, under an
 * action bar whose up button finishes the activity. On focus gain, large screens with auto
 * rotation follow the sensor, and small screens are pinned to portrait.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.ThirdPartySoftwareActivity;
import jp.garvefen.oipalette.Utilities;

public class LegalNoticesActivity extends PreferenceActivity {

    /**
     * The root screen holds a single nested screen with a custom row layout, and tapping it
     * launches the attached intent.
     */
    private PreferenceScreen buildPreferenceScreen() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(this);
        Intent intent = new Intent(this, ThirdPartySoftwareActivity.class);
        pref.setLayoutResource(R.layout.custom_preference);
        pref.setTitle(R.string.ID_SETTINGS_THIRD_PARTY_SOFTWARE);
        pref.setIntent(intent);
        root.addPreference(pref);
        return root;
    }

    @SuppressWarnings("deprecation")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setPreferenceScreen(buildPreferenceScreen());

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_custom_background));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen, and the call still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            return;
        }
        boolean isAutoRotate = Utilities.isAutoRotateEnabled(this.getApplication());
        // A large screen without auto rotation keeps whatever orientation was requested before.
        if (ImageUtils.isLargeScreen(this)) {
            if (isAutoRotate) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
