/*
 * Robolectric tests that go from the settings screen to the shooting-information switches and then
 * to the sort screen. There they drag a row with real touch events, then check two things: a saved
 * order rebuilds the switch list and shapes the text sign's shooting-info text, and leaving with
 * Up keeps the old order. Navigation reuses SettingsActivityTest's static openers, and each next
 * screen is built from the intent the shadow recorded as started. switchTitles and rowLabels turn
 * the two lists into strings, and titles builds the expected strings from DEFAULT_TITLES indexes.
 */
package jp.garvefen.oipalette.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.EditTextSignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.ExifSortActivity;
import jp.garvefen.oipalette.jorudan.baseAct.PhotoInfoSetting;
import jp.garvefen.oipalette.jorudan.baseAct.SettingsActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;

@RunWith(RobolectricTestRunner.class)
public class ExifSortTest {

	/**
	 * The switch titles in default order; index i belongs to PhotoInfoSetting.exifInfoIds[i], as
	 * eachStoredIdHasItsLabelAndOthersNone checks, and titles() maps index lists through this
	 * array.
	 */
	private static final int[] DEFAULT_TITLES = { R.string.ID_SETTINGS_SHOOTING_INFO_MODEL, R.string.ID_SETTINGS_SHOOTING_INFO_LENS,
			R.string.ID_SETTINGS_SHOOTING_INFO_MODE, R.string.ID_SETTINGS_SHOOTING_INFO_FOCAL_LENGTH,
			R.string.ID_SETTINGS_SHOOTING_INFO_SHUTTER, R.string.ID_SETTINGS_SHOOTING_INFO_FNO,
			R.string.ID_SETTINGS_SHOOTING_INFO_EXPOSURE, R.string.ID_SETTINGS_SHOOTING_INFO_WHITE_BALANCE,
			R.string.ID_SETTINGS_SHOOTING_INFO_ISO };

	@After
	public void forgetPhoto() {
		// Runs after every test, passed or failed, because openTextSign sets a target URI on the
		// shared controller that would otherwise carry into the next test.
		ArtFilterController.clearInstance();
	}

	private static void idle() {
		// Runs every main-looper task that falls due within the next second of virtual time, so
		// activity starts and list builds settle before the asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Lets frames pass until the list's animations stop; they post themselves again at the same time. */
	private static void frames() {
		// The cap of 200 frames (3.2 s of virtual time at 16 ms a frame) ends an animation that
		// keeps reposting itself; the loop stops early once nothing is queued.
		for (int i = 0; i < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			// Virtual time moves one 16 ms frame forward before the next queued task runs, so each
			// animation step sees time pass.
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** Settings -> "Shooting information" row -> PhotoInfoSetting. */
	private static ActivityController<PhotoInfoSetting> openPhotoInfo() {
		SettingsActivity settings = SettingsActivityTest.openSettings();
		SettingsActivityTest.tap(settings, R.string.ID_SETTINGS_SHOOTING_INFO);
		// The tap only records the intent; the next activity has to be built from it here.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(PhotoInfoSetting.class.getName(), intent.getComponent().getClassName());
		// setup() drives create, start, resume and visible; the controller is returned so tests
		// can pause and resume the screen later.
		ActivityController<PhotoInfoSetting> controller = Robolectric.buildActivity(PhotoInfoSetting.class, intent).setup();
		idle();
		return controller;
	}

	private static ExifSortActivity openSort(PhotoInfoSetting info) {
		// The edit menu item is what starts the sort screen.
		shadowOf(info).clickMenuItem(R.id.menu_edit);
		Intent intent = shadowOf(info).getNextStartedActivity();
		assertEquals(ExifSortActivity.class.getName(), intent.getComponent().getClassName());
		ExifSortActivity sort = Robolectric.buildActivity(ExifSortActivity.class, intent).setup().get();
		idle();
		return sort;
	}

	private static List<String> switchTitles(PhotoInfoSetting info) {
		List<String> titles = new ArrayList<>();
		PreferenceScreen screen = info.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			titles.add(screen.getPreference(i).getTitle().toString());
		}
		return titles;
	}

	private static List<String> rowLabels(ExifSortActivity sort) {
		List<String> labels = new ArrayList<>();
		DragSortListView list = sort.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing null as convertView builds a fresh row for each position, so labels come
			// from the adapter's data whether or not the row is laid out on screen.
			View row = list.getAdapter().getView(i, null, list);
			labels.add(((TextView) row.findViewById(R.id.text_name)).getText().toString());
		}
		return labels;
	}

	/**
	 * Example: titles(info, 1, 2, 0) gives the lens, mode and model titles in that order.
	 */
	private static List<String> titles(PhotoInfoSetting info, int... order) {
		List<String> titles = new ArrayList<>();
		for (int i : order) {
			titles.add(info.getString(DEFAULT_TITLES[i]));
		}
		return titles;
	}

	/** Puts a finger on the row at position from and moves it down by rows rows, through the screen. */
	private static void drag(ExifSortActivity sort, int from, int rows) {
		DragSortListView list = sort.getListView();
		// Child views are counted from the first visible row, so the adapter position is shifted
		// by getFirstVisiblePosition.
		View row = list.getChildAt(from - list.getFirstVisiblePosition());
		int[] at = new int[2];
		row.getLocationOnScreen(at);
		// Read before the finger is down: the row then floats and measures 1 px.
		int height = row.getHeight();
		// The touch lands at the row's centre in screen coordinates, because the events go through
		// the decor view.
		float x = at[0] + row.getWidth() / 2f;
		float y = at[1] + height / 2f;
		View screen = sort.getWindow().getDecorView();
		// Every event reuses this down time, which marks them as one gesture.
		long down = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Letting frames pass after the down gives the list time to start the drag before the
		// first move.
		frames();
		// Four moves per row: for rows = 3 and a 100 px row that is 12 moves of 25 px each, ending
		// 300 px below the start.
		int steps = rows * 4;
		for (int i = 1; i <= steps; i++) {
			float step = y + height * rows * i / (float) steps;
			screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, step, 0));
			frames();
		}
		// The finger is lifted at the final point, the centre of the row that lies rows rows
		// below.
		screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x,
				y + height * rows, 0));
		frames();
	}

	@Test
	public void orderDraggedAndSavedIsShownInThatOrder() throws Exception {
		ActivityController<PhotoInfoSetting> controller = openPhotoInfo();
		PhotoInfoSetting info = controller.get();
		// Before any sort is saved, the switches are in default order.
		assertEquals(titles(info, 0, 1, 2, 3, 4, 5, 6, 7, 8), switchTitles(info));

		// Camera model goes below focal length.
		ExifSortActivity sort = openSort(info);
		assertEquals(titles(info, 0, 1, 2, 3, 4, 5, 6, 7, 8), rowLabels(sort));
		// Row 0 moved three rows down ends after focal length, giving the order 1, 2, 3, 0, 4…
		drag(sort, 0, 3);
		assertEquals(titles(info, 1, 2, 3, 0, 4, 5, 6, 7, 8), rowLabels(sort));
		shadowOf(sort).clickMenuItem(R.id.menu_sort_ok);
		assertTrue(sort.isFinishing());

		// Back on the list of switches: it is built again in the saved order.
		controller.pause().resume();
		assertEquals(titles(info, 1, 2, 3, 0, 4, 5, 6, 7, 8), switchTitles(info));
		// The text sign's shooting information follows it.
		File photo = SettingsActivityTest.photo(info, ExifInterface.TAG_MODEL, "Test camera",
				ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, "28");
		EditTextSignActivity sign = SettingsActivityTest.openTextSign(photo);
		sign.findViewById(R.id.shooting_info).performClick();
		assertEquals("28mm\nTest camera", ((TextView) sign.findViewById(R.id.edit_text_sign_input)).getText().toString());
	}

	@Test
	public void leavingWithUpKeepsTheSavedOrder() {
		ActivityController<PhotoInfoSetting> controller = openPhotoInfo();
		PhotoInfoSetting info = controller.get();
		ExifSortActivity sort = openSort(info);
		drag(sort, 0, 2);
		assertEquals(titles(info, 1, 2, 0, 3, 4, 5, 6, 7, 8), rowLabels(sort));
		// Up leaves without saving, so the dragged order is dropped.
		shadowOf(sort).clickMenuItem(android.R.id.home);
		assertTrue(sort.isFinishing());
		controller.pause().resume();
		assertEquals(titles(info, 0, 1, 2, 3, 4, 5, 6, 7, 8), switchTitles(info));
	}

	@Test
	public void switchTurnedOffIsStoredUnderTheKeyTheTextSignReads() {
		PhotoInfoSetting info = openPhotoInfo().get();
		// Index 1 is the lens switch in default order.
		SwitchPreference lens = (SwitchPreference) info.getPreferenceScreen().getPreference(1);
		assertTrue(lens.isChecked());
		SettingsActivityTest.tap(info, R.string.ID_SETTINGS_SHOOTING_INFO_LENS);
		assertFalse(lens.isChecked());
		// EditTextSignActivity.exifInfoClick reads this key with default true.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(info)
				.getBoolean(PhotoInfoSetting.getPrefKey(info, R.string.pref_exif_lens_name_key), true));
		// The ISO switch was not touched, so its key still reads true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(info)
				.getBoolean(PhotoInfoSetting.getPrefKey(info, R.string.pref_exif_iso_key), true));
	}

	@Test
	public void eachStoredIdHasItsLabelAndOthersNone() {
		for (int i = 0; i < PhotoInfoSetting.exifInfoIds.length; i++) {
			assertEquals(DEFAULT_TITLES[i], ExifSortActivity.labelResId(PhotoInfoSetting.exifInfoIds[i]));
		}
		// An id that is not one of the stored ones, such as the version string, maps to 0.
		assertEquals(0, ExifSortActivity.labelResId(R.string.ID_SETTINGS_VERSION));
	}
}
