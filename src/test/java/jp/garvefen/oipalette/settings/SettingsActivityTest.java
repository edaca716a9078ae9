/*
 * Robolectric tests of the main settings screen, along with static helpers that the other test
 * classes call. The helpers open settings from Home, find and tap a preference row by title, pick
 * a list-dialog entry, write a JPEG with EXIF tags and open the text sign editor on it. The tests
 * check the stored defaults and summaries, that the chosen date format reaches the text sign, and
 * that a stored value outside the entries leaves no summary. They also check the tell-a-friend
 * mail chooser and the legal notice screens. The @After hook clears the ArtFilterController
 * singleton, because openTextSign sets its target URI.
 */
package jp.garvefen.oipalette.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.ThirdPartySoftwareActivity;
import jp.garvefen.oipalette.jorudan.baseAct.EditTextSignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.HomeActivity;
import jp.garvefen.oipalette.jorudan.baseAct.LegalNoticesActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SettingsActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@After
	public void forgetPhoto() {
		ArtFilterController.clearInstance();
	}

	/** Opens the settings screen the way a user does: Home's settings button. */
	static SettingsActivity openSettings() {
		// setup() runs Home through resume, so its settings button can take a click.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.image_settings).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Running the queued main-looper tasks lets the preference list fill its adapter before
		// rows are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	/** The row whose title is the given string, or null. */
	static Preference row(PreferenceActivity activity, int title) {
		// The search goes through the adapter's items, not the child views, so rows off screen are
		// found too; non-Preference items are skipped and the first title match wins.
		ListAdapter adapter = activity.getListView().getAdapter();
		String text = activity.getString(title);
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// String.valueOf turns a null title into "null", so a row without a title is passed
			// over instead of throwing.
			if (item instanceof Preference && text.equals(String.valueOf(((Preference) item).getTitle()))) {
				return (Preference) item;
			}
		}
		return null;
	}

	/** Taps the row with the given title. */
	static void tap(PreferenceActivity activity, int title) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		Preference preference = row(activity, title);
		// The title string is the failure message, so a failed lookup names the missing row.
		assertNotNull(activity.getString(title), preference);
		for (int i = 0; i < adapter.getCount(); i++) {
			// Identity comparison finds the adapter position of that exact Preference;
			// performItemClick gets both that position and the child view, counted from the first
			// visible row.
			if (adapter.getItem(i) == preference) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, adapter.getItemId(i));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a list row, then the given entry in the list dialog it opens. */
	static void choose(PreferenceActivity activity, int title, int entry) {
		tap(activity, title);
		// The tapped row must open an AlertDialog with a list, or the cast throws.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Position and id are both the entry index; the dialog's list listener is given no view.
		dialog.getListView().performItemClick(null, entry, entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A small JPEG in the app's files with the given EXIF tags (tag, value, tag, value...). */
	static File photo(Context context, String... tags) throws Exception {
		// The file name is always the same, so each call overwrites the previous photo.
		File photo = new File(context.getFilesDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A blank 40x30 bitmap is enough, because ExifInterface only needs a real JPEG to
			// write tags into.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(photo.getPath());
		// Tags come in pairs; an odd count throws ArrayIndexOutOfBoundsException at tags[i + 1].
		for (int i = 0; i < tags.length; i += 2) {
			exif.setAttribute(tags[i], tags[i + 1]);
		}
		// The tags reach the file only when saveAttributes rewrites it.
		exif.saveAttributes();
		return photo;
	}

	/** The text sign screen, editing a sign on the given photo; its caller leaves the picture behind the sign in a file. */
	static EditTextSignActivity openTextSign(File photo) throws Exception {
		// The editor takes its photo from the controller singleton, which the @After hook clears.
		ArtFilterController.getInstance().setTargetUri(Uri.fromFile(photo));
		// The picture behind the sign is read from this app-private file name, so it is written
		// before the editor starts.
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("EDIT_TEXTSIGN_BITMAP", Context.MODE_PRIVATE)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTextSignActivity.class).putExtra("textSignImageName", "");
		EditTextSignActivity sign = Robolectric.buildActivity(EditTextSignActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return sign;
	}

	@Test
	public void rowsShowStoredChoicesAndTheVersion() {
		SettingsActivity settings = openSettings();
		// First opening stores the defaults that the readers also fall back to.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// The stored values are what the summaries map to labels: "1" shows as Medium for save
		// size and as Bottom right for panel location, and "0" shows as YYYY/MM/DD.
		assertEquals("1", prefs.getString("setting_save_size", null));
		assertEquals("1", prefs.getString("setting_panel_location", null));
		assertEquals("0", prefs.getString("setting_input_date", null));
		assertEquals("Medium (1600 x 1200)", row(settings, R.string.setting_save_size_title).getSummary().toString());
		assertEquals("Bottom right", row(settings, R.string.setting_panel_location_title).getSummary().toString());
		assertEquals("YYYY/MM/DD", row(settings, R.string.ID_SETTINGS_SHOOTING_DATE).getSummary().toString());
		assertEquals("1.0", row(settings, R.string.ID_SETTINGS_VERSION).getSummary().toString());

		// Entry 0 stores "0", and the summary updates at once without reopening the screen.
		choose(settings, R.string.setting_panel_location_title, 0);
		assertEquals("0", prefs.getString("setting_panel_location", null));
		assertEquals("Bottom left", row(settings, R.string.setting_panel_location_title).getSummary().toString());

		// The summary shows the stored choice when the screen is opened again.
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Bottom left", row(again, R.string.setting_panel_location_title).getSummary().toString());
	}

	@Test
	public void dateFormatChosenInSettingsIsUsedForTheShootingDate() throws Exception {
		SettingsActivity settings = openSettings();
		// Entry 2 is the day-first format.
		choose(settings, R.string.ID_SETTINGS_SHOOTING_DATE, 2);
		assertEquals("DD/MM/YYYY", row(settings, R.string.ID_SETTINGS_SHOOTING_DATE).getSummary().toString());

		// A photo taken on 31 Dec 2019, opened in the text sign screen.
		EditTextSignActivity sign = openTextSign(photo(settings, ExifInterface.TAG_DATETIME_ORIGINAL, "2019:12:31 18:30:05"));
		sign.findViewById(R.id.shooting_date).performClick();
		assertEquals("31/12/2019", ((TextView) sign.findViewById(R.id.edit_text_sign_input)).getText().toString());
	}

	@Test
	public void storedValueOutsideTheEntriesLeavesNoSummary() {
		// commit() writes synchronously, so "9", which matches no entry value, is stored before
		// the screen reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("setting_save_size", "9").commit();
		SettingsActivity settings = openSettings();
		assertNull(row(settings, R.string.setting_save_size_title).getSummary());
	}

	@Test
	public void tellAFriendOpensAMailChooserWithNameAndInvite() {
		SettingsActivity settings = openSettings();
		tap(settings, R.string.ID_SETTINGS_FRIENDS);
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(settings.getString(R.string.ID_SHARE), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The mail intent is nested in the chooser under EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// A bare "mailto:" carries no address, so the recipient is left empty.
		assertEquals("mailto:", mail.getDataString());
		assertEquals("OI.Palette", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(settings.getString(R.string.ID_SETTINGS_FRIENDS_INVITE), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void legalNoticesLeadToTheThirdPartySoftwareNotice() {
		SettingsActivity settings = openSettings();
		tap(settings, R.string.ID_SETTINGS_LEGAL_NOTICE);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(LegalNoticesActivity.class.getName(), intent.getComponent().getClassName());
		LegalNoticesActivity legal = Robolectric.buildActivity(LegalNoticesActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		tap(legal, R.string.ID_SETTINGS_THIRD_PARTY_SOFTWARE);
		intent = shadowOf(legal).getNextStartedActivity();
		assertEquals(ThirdPartySoftwareActivity.class.getName(), intent.getComponent().getClassName());
		Activity notice = Robolectric.buildActivity(ThirdPartySoftwareActivity.class, intent).setup().get();
		String text = ((TextView) notice.findViewById(R.id.third_party_software_text)).getText().toString();
		// The notice text is the failure message, so a missing name shows the whole text.
		assertTrue(text, text.contains("DragSortListView") && text.contains("Apache License, Version 2.0"));

		// Up closes each screen.
		shadowOf(notice).clickMenuItem(android.R.id.home);
		assertTrue(notice.isFinishing());
		shadowOf(legal).clickMenuItem(android.R.id.home);
		assertTrue(legal.isFinishing());
	}
}
