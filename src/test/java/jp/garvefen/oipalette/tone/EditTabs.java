/*
 * Helpers that put the edit screen on a known photo and measure what it shows. photo() writes a
 * 160×120 grey ramp JPEG into the shared DCIM folder. open() clears the static edit state,
 * provides the services and builds MainTabActivity on that file's URI. preview() and means() then
 * read and measure a tab's preview bitmap. Call photo() before open(), and call open() before any
 * tab or preview lookup, because each open() starts from cleared statics and a fresh
 * ArtFilterController.
 */
package jp.garvefen.oipalette.tone;

import static jp.garvefen.oipalette.edit.EditFlow.idle;
import static jp.garvefen.oipalette.edit.EditFlow.provideServices;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.edit.EditFlow;
import jp.garvefen.oipalette.jorudan.baseAct.BaseEditActivity;
import jp.garvefen.oipalette.jorudan.baseAct.ColorCreatorActivity;
import jp.garvefen.oipalette.jorudan.baseAct.EditImageView;
import jp.garvefen.oipalette.jorudan.baseAct.MainTabActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SelectFilterActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.ToneControlActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;

/**
 * Opens the edit screen on a photo as TrimmeActivity does; tabs, menu and save are the steps of {@link EditFlow}. The tabs'
 * activities start under the shadows of {@link jp.garvefen.oipalette.edit.TabHosting}.
 */
final class EditTabs {

	private EditTabs() {
	}

	/** A grey ramp from 60 to 200, left to right, saved as a JPEG in the pictures folder. */
	static File photo() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 160; x++) {
			// Integer division spreads 60..200 over the 160 columns: x = 0 gives 60, x = 80 gives
			// 60 + 11200 / 159 = 130, and x = 159 gives 200, so the photo's mean level is about
			// 130.
			int v = 60 + x * 140 / 159;
			for (int y = 0; y < 120; y++) {
				bitmap.setPixel(x, y, Color.rgb(v, v, v));
			}
		}
		// The file goes into DCIM, not Pictures, under the fixed name ramp.jpg, so each call
		// writes over the previous ramp.
		return EditFlow.writeJpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ramp.jpg"),
				bitmap, 100);
	}

	/**
	 * The edit screen as TrimmeActivity starts it on the photo, its services bound and its first tab shown. The
	 * edit state the app keeps in statics is first cleared as MainTabActivity does on leaving, as a new process has it.
	 */
	static MainTabActivity open(File photo) {
		// These resets run before provideServices() and before the activity is built, so levels or
		// flags left by an earlier test can't show up in onCreate.
		ArtFilterController.clearInstance();
		SelectFilterActivity.resetFlags();
		ToneControlActivity.resetChangeFlags();
		ColorCreatorActivity.resetStaticFlags();
		SignActivity.clearPendingFlags();
		provideServices();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).setData(Uri.fromFile(photo));
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
		// Lets the work posted during setup run, so the first tab's preview is loaded before the
		// activity is handed back.
		idle(1500);
		return tabs;
	}

	/** The bitmap the tab's preview shows. */
	static Bitmap preview(BaseEditActivity tab) {
		EditImageView image = tab.findViewById(R.id.selected_image);
		// Throws a ClassCastException if the preview's drawable is not a BitmapDrawable, and a
		// NullPointerException if the view shows none.
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** Mean of red minus green, and mean of the three channels, over the whole bitmap. */
	static double[] means(Bitmap bitmap) {
		double redOverGreen = 0;
		double level = 0;
		int n = bitmap.getWidth() * bitmap.getHeight();
		int[] pixels = new int[n];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (int c : pixels) {
			// A pure grey pixel adds 0 here, so this mean stays near 0 on the ramp and turns
			// positive only when red gains on green.
			redOverGreen += Color.red(c) - Color.green(c);
			// Dividing by 3.0 keeps the fraction, so a grey pixel of 130 adds exactly 130.
			level += (Color.red(c) + Color.green(c) + Color.blue(c)) / 3.0;
		}
		return new double[] { redOverGreen / n, level / n };
	}
}
