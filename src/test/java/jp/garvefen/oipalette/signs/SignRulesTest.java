package jp.garvefen.oipalette.signs;

import static jp.garvefen.oipalette.edit.EditFlow.dialogMessage;
import static jp.garvefen.oipalette.signs.SignTabs.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.edit.TabHosting;
import jp.garvefen.oipalette.jorudan.baseAct.EditSignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.EditTextSignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SignActionImageView;
import jp.garvefen.oipalette.jorudan.baseAct.SignActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;
import jp.garvefen.oipalette.textcolor.IntListHolder;

/**
 * The rules the sign tab rests on: no sign from empty text, at most 20 signs, delete mode, the shooting-info text, the
 * hand sign editor before its surface is built, and the placed sign's hit area and images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { TabHosting.RealTabHost.class, TabHosting.RealTabSpec.class, TabHosting.RealTabActivity.class,
		TabHosting.RealActivityGroup.class, TabHosting.ParentActivity.class, TabHosting.NoSdkSandbox.class })
public class SignRulesTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences signPrefs() {
		return app().getSharedPreferences("edit_sign", Context.MODE_PRIVATE);
	}

	private static void write(String file, byte[] bytes) throws Exception {
		try (FileOutputStream out = app().openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write(bytes);
		}
	}

	private static void writePng(String file, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = app().openFileOutput(file, Context.MODE_PRIVATE)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Signs made in earlier sessions, as the sign editors leave them: their files and the list of names. */
	private static void stored(String... names) throws Exception {
		for (String name : names) {
			writePng(name, Color.BLUE);
			if (name.startsWith("handSignPreview_")) {
				String id = name.substring(name.indexOf('_'));
				writePng("handSignThumb" + id, Color.BLUE);
				write("handSignPath" + id, new byte[] { 1 });
				write("handSignConfig" + id, new byte[] { 1 });
			}
		}
		signPrefs().edit().putString("SIGN_IMAGE_NAMES", String.join(",", names)).commit();
	}

	private static int placed(SignActivity sign) {
		assertEquals(ArtFilterController.getInstance().getSignActionViewCount() * 5,
				((FrameLayout) sign.findViewById(R.id.preview_sign)).getChildCount());
		return ArtFilterController.getInstance().getSignActionViewCount();
	}

	@Test
	public void emptyTextMakesNoSign() throws Exception {
		SignActivity sign = openSignTab(photo());
		newSign(sign, TEXT);
		inFront(sign, EditTextSignActivity.class, edit -> {
			edit.findViewById(R.id.text_edit_done).performClick();
			assertTrue(edit.isFinishing());
		});

		assertEquals(7, list(sign).getChildCount());
		assertEquals(0, placed(sign));
		assertEquals("", signPrefs().getString("SIGN_IMAGE_NAMES", ""));
		assertEquals(0, sign.getFilesDir().list((dir, name) -> name.startsWith("textSign")).length);
	}

	/** With 20 signs stored no new one can be made, and at most 20 can be placed on the photo. */
	@Test
	public void atMostTwentySignsAreStoredAndPlaced() throws Exception {
		String[] names = new String[20];
		for (int i = 0; i < names.length; i++) {
			names[i] = "imageSignPreview_" + (1000 + i);
		}
		stored(names);
		SignActivity sign = openSignTab(photo());
		assertEquals(27, list(sign).getChildCount());
		String full = sign.getString(R.string.ID_SIGN_ERROR_FULL);

		tapRow(sign, NEW_SIGN);
		assertEquals(full, dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		for (int i = 0; i < 20; i++) {
			tapRow(sign, 1);
		}
		assertEquals(20, placed(sign));
		ShadowAlertDialog.reset();
		tapRow(sign, 1);
		assertEquals(full, dialogMessage());
		assertEquals(20, placed(sign));
	}

	/**
	 * A long press on an own sign enters delete mode: the own signs show their delete flag, a tap deletes one with
	 * its files and its placed copies, and a tap on a logo only leaves the mode.
	 */
	@Test
	public void deleteModeRemovesAnOwnSignWithItsFiles() throws Exception {
		stored("handSignPreview_1", "handSignPreview_2");
		SignActivity sign = openSignTab(photo());
		LinearLayout list = list(sign);
		assertEquals("new sign, the newest own sign first, then the logos", "handSignPreview_1",
				list.getChildAt(2).findViewById(R.id.sign_one_image).getTag());
		tapRow(sign, 2);
		assertEquals(1, placed(sign));

		assertTrue(list.getChildAt(1).findViewById(R.id.sign_one_image).performLongClick());
		for (int row = 0; row < list.getChildCount(); row++) {
			int flag = list.getChildAt(row).findViewById(R.id.del_flag).getVisibility();
			assertEquals("delete flag of row " + row, row == 1 || row == 2 ? View.VISIBLE : View.INVISIBLE, flag);
		}

		tapRow(sign, 2);
		assertEquals(8, list.getChildCount());
		assertEquals(0, placed(sign));
		assertEquals("handSignPreview_2", signPrefs().getString("SIGN_IMAGE_NAMES", ""));
		for (String file : new String[] { "handSignPreview_1", "handSignThumb_1", "handSignPath_1", "handSignConfig_1" }) {
			assertFalse(file, new File(sign.getFilesDir(), file).exists());
		}
		assertTrue(new File(sign.getFilesDir(), "handSignPath_2").exists());
		assertEquals("still in delete mode", View.VISIBLE, list.getChildAt(1).findViewById(R.id.del_flag).getVisibility());

		tapRow(sign, 2);
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.del_flag).getVisibility());
		assertEquals("the logo tap only left delete mode", 0, placed(sign));
	}

	/**
	 * The shooting date and info buttons of the text editor fill in the photo's EXIF: the info in the order set in
	 * the settings, items switched off or missing from the photo left out.
	 */
	@Test
	public void shootingInfoFollowsTheSetOrder() throws Exception {
		File photo = photo();
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_F_NUMBER, "28/10");
		exif.saveAttributes();
		IntListHolder order = new IntListHolder();
		order.values = new ArrayList<>(Arrays.asList(R.string.pref_exif_iso_key, R.string.pref_exif_aperture_key,
				R.string.pref_exif_lens_name_key, R.string.pref_exif_model_name_key, R.string.pref_exif_photo_mode_key,
				R.string.pref_exif_focal_key, R.string.pref_exif_shutter_key, R.string.pref_exif_exposure_key,
				R.string.pref_exif_white_balance_key));
		try (ObjectOutputStream out = new ObjectOutputStream(app().openFileOutput("exif_sort_config_name", Context.MODE_PRIVATE))) {
			out.writeObject(order);
		}
		app().getSharedPreferences("exif_sort_config", Context.MODE_PRIVATE).edit().putBoolean("setting_exif_sort", true).commit();
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putBoolean(app().getString(R.string.pref_exif_aperture_key), false).commit();

		SignActivity sign = openSignTab(photo);
		newSign(sign, TEXT);
		inFront(sign, EditTextSignActivity.class, edit -> {
			EditText input = edit.findViewById(R.id.edit_text_sign_input);
			edit.findViewById(R.id.shooting_date).performClick();
			assertEquals("2021/03/04", input.getText().toString());
			edit.findViewById(R.id.shooting_info).performClick();
			assertEquals("ISO 200\nTestCam", input.getText().toString());
			edit.findViewById(R.id.text_edit_cancel).performClick();
		});
	}

	/** Done tapped before the hand sign editor has built its drawing surface (400 ms after it opens) does nothing. */
	@Test
	public void handSignDoneBeforeTheSurfaceIsBuiltDoesNothing() {
		Intent intent = new Intent(app(), EditSignActivity.class).putExtra("handSignImageName", "handSignPreview_1");
		EditSignActivity edit = Robolectric.buildActivity(EditSignActivity.class, intent).setup().get();
		edit.findViewById(R.id.edit_done).performClick();
		assertFalse(edit.isFinishing());
	}

	/**
	 * A placed sign other than the one being made is hit only over its own image, 100x40 here; its image can be
	 * cleared or be one that is not a bitmap.
	 */
	@Test
	public void placedSignIsHitOverItsImageAndTakesAnyImage() {
		SignActionImageView view = new SignActionImageView(app());
		view.setImageBitmap(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888));
		assertTrue(view.checkTouchPoint(50, 30));
		assertFalse("below the image", view.checkTouchPoint(50, 60));

		view.setImageDrawable(new ColorDrawable(Color.RED));
		view.setImageBitmap(null);
		view.setImageDrawable(null);
		assertNull(view.getDrawable());
	}
}
