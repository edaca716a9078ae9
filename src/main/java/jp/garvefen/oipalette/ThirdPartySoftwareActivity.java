/*
 * Shows a static third-party software screen with an action-bar up button that closes it. Each
 * time the window gains focus it sets the orientation. On large screens it follows the sensor, but
 * only when system auto-rotate is on. Smaller screens are held in portrait.
 */
package jp.garvefen.oipalette;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import jp.garvefen.oipalette.jorudan.baseAct.ImageUtils;

public class ThirdPartySoftwareActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_third_party_software);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.actionbar_custom_background));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) { //Backキー処理
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Checked again on each focus gain, so a change to the system auto-rotate setting made
		// while away takes effect on return.
		if (hasFocus == true) {
			boolean isAutoRotate = Utilities.isAutoRotateEnabled(this.getApplication());
			if (ImageUtils.isLargeScreen(this)) {
				// On a large screen with auto-rotate off, no orientation is requested, leaving the
				// one already in effect.
				if (isAutoRotate == true) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
}
