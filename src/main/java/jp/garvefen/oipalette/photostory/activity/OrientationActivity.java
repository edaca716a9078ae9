package jp.garvefen.oipalette.photostory.activity;

import android.content.pm.ActivityInfo;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import jp.garvefen.oipalette.jorudan.baseAct.ImageUtils;

/**
 * Base for the photo story screens. Only large screens with auto-rotate on may rotate; everything
 * else stays in portrait.
 */
public class OrientationActivity extends FragmentActivity {

    /**
     * Applies the requested orientation from the device's rotation setting.
     *
     * @param hasFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Get accelerometer setting
            boolean accelOn = (Settings.System.getInt(getContentResolver(), 
                    Settings.System.ACCELEROMETER_ROTATION, -99) != 0);
            // Rotation is unlocked only on large screens with auto-rotate enabled
            if (ImageUtils.isLargeScreen(this) && accelOn) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
}
