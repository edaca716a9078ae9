/*
 * Helpers that drive the edit screen under Robolectric for the sign tests, mixing real-time sleeps
 * with runs of the main looper so that work from the screens' own threads gets posted and then
 * run. openSignTab stores the edit screen in the static tabs field, and inFront later pauses and
 * resumes that same screen, so openSignTab must run before inFront. The other helpers find rows in
 * the sign list, tap them, pick from the sign type dialog and sample bitmaps.
 */
package jp.garvefen.oipalette.signs;

import static jp.garvefen.oipalette.edit.EditFlow.finishTrimming;
import static jp.garvefen.oipalette.edit.EditFlow.idle;
import static jp.garvefen.oipalette.edit.EditFlow.provideServices;
import static jp.garvefen.oipalette.edit.EditFlow.startTrimming;
import static jp.garvefen.oipalette.edit.EditFlow.tab;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.util.function.Consumer;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.edit.EditFlow;
import jp.garvefen.oipalette.jorudan.baseAct.MainTabActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SignActivity;

/**
 * Shared steps of the sign tests: a photo opened as the trimming screen opens it, the sign tab, and screens the sign
 * tab starts run in front of it; the rest are the steps of {@link EditFlow}. Tests using it run with the
 * edit.TabHosting shadows.
 */
final class SignTabs {

	/** Row of the new-sign button and of the first built-in logo in the sign list (with no own signs). */
	static final int NEW_SIGN = 0;
	/** Items of the sign type dialog. */
	static final int HANDWRITING = 0, TEXT = 1, IMAGE = 2;

	/** The edit screen last opened. */
	static ActivityController<MainTabActivity> tabs;

	/**
	 * Only static helpers live here, so the class is never instantiated.
	 */
	private SignTabs() {
	}

	/** Lets posted work and work posted from the screens' own threads run out. */
	static void settle() {
		// One round may not be enough, because work posted during one idle can start another
		// thread that posts again. Five rounds of a 50 ms real sleep followed by 300 ms of idling
		// give each such hop time to finish.
		for (int i = 0; i < 5; i++) {
			sleep(50);
			idle(300);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Callers declare no InterruptedException, so an interrupt fails the test as an
			// AssertionError instead.
			throw new AssertionError(e);
		}
	}

	/** A tap on the view, more than half a second after the one before (the sign list ignores quicker taps). */
	static void tap(View view) {
		// The 600 ms real sleep keeps even back-to-back taps more than half a second apart, so the
		// sign list does not drop them.
		sleep(600);
		view.performClick();
		// Runs the work the click posted before the next step looks at the screen.
		idle(1000);
	}

	/** A 640x480 mid-grey JPEG in the camera folder, shot on 2021:03:04 05:06:07 by a TestCam with ISO 200. */
	static File photo() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(128, 128, 128));
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/grey.jpg");
		// The file is written through EditFlow.writeJpeg at quality 100 with the three Exif tags
		// given as name and value pairs.
		return EditFlow.writeJpeg(file, bitmap, 100, ExifInterface.TAG_MODEL, "TestCam",
				ExifInterface.TAG_DATETIME_ORIGINAL, "2021:03:04 05:06:07", ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
	}

	/** The photo trimmed as it is (Done on the trimming screen), then the sign tab of the edit screen. */
	static SignActivity openSignTab(File photo) {
		provideServices();
		// The controller is kept in tabs for inFront. finishTrimming receives the trimming screen
		// that startTrimming opened, so the photo passes through trimming unchanged.
		tabs = finishTrimming(startTrimming(photo));
		// Tab index 3 of the edit screen is the one this helper returns as the SignActivity.
		SignActivity sign = tab(tabs.get(), 3);
		idle(500);
		return sign;
	}

	static LinearLayout list(SignActivity sign) {
		return sign.findViewById(R.id.sign_list);
	}

	/** Taps the thumbnail of the row in the sign list. */
	static void tapRow(SignActivity sign, int row) {
		// getChildAt returns null for a row past the end of the list, so a row number that is too
		// high fails here with a NullPointerException.
		tap(list(sign).getChildAt(row).findViewById(R.id.sign_one_image));
	}

	/** Taps the new-sign button and chooses the item of the sign type dialog. */
	static void newSign(SignActivity sign, int type) {
		tapRow(sign, NEW_SIGN);
		// Takes the latest dialog shown anywhere in the test. The assertion gives a readable
		// failure where a cast or click on null would throw.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("the sign type dialog is shown", dialog);
		// Position and id are both the item index, so HANDWRITING, TEXT and IMAGE select items 0,
		// 1 and 2.
		dialog.getListView().performItemClick(null, type, type);
		idle(300);
	}

	/**
	 * Runs the screen that activity just started in front of the edit screen, as the system does: the edit screen
	 * pauses, the other screen opens with the focus, act runs on it, then the edit screen comes back.
	 */
	static <T extends Activity> T inFront(Activity activity, Class<T> type, Consumer<T> act) {
		// The edit screen is paused before the other screen is created, as the system orders it,
		// and it is resumed only after act and its posted work have settled.
		tabs.pause();
		T screen = started(activity, type);
		act.accept(screen);
		settle();
		tabs.resume();
		settle();
		return screen;
	}

	/** Opens, with the focus, the screen that activity just started. */
	static <T extends Activity> T started(Activity activity, Class<T> type) {
		// EditFlow.started returns a controller for the started screen, and get() takes the
		// activity from it.
		T screen = EditFlow.started(activity, type).get();
		settle();
		return screen;
	}

	/** Pixels of the bitmap that the test holds for true, counted on every other pixel. */
	static int count(Bitmap bitmap, java.util.function.IntPredicate test) {
		int n = 0;
		// Stepping by 2 on both axes samples a quarter of the pixels. For example, a 640x480
		// bitmap is checked at 320x240 = 76,800 points, so thresholds on the count are a quarter
		// of the real pixel area.
		for (int y = 0; y < bitmap.getHeight(); y += 2) {
			for (int x = 0; x < bitmap.getWidth(); x += 2) {
				if (test.test(bitmap.getPixel(x, y))) {
					n++;
				}
			}
		}
		return n;
	}
}
