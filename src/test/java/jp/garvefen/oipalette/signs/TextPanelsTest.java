/*
 * Robolectric tests with native graphics that open the text sign editor directly, with the
 * preferences and background file it reads already in place. They choose a text colour and a
 * background colour through the panel that the landscape or xlarge-land configuration shows, then
 * press Done and decode the image the editor saved. yellowOnRed chains openEditor, choose and the
 * save, and assertYellowOnRed checks the result by counting sampled pixels.
 */
package jp.garvefen.oipalette.signs;

import static jp.garvefen.oipalette.edit.EditFlow.latestPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.EditTextSignActivity;
import jp.garvefen.oipalette.jorudan.baseView.BackgroundColorPopup;
import jp.garvefen.oipalette.jorudan.baseView.BgColorPopup;
import jp.garvefen.oipalette.jorudan.baseView.TextColorPopup;
import jp.garvefen.oipalette.jorudan.baseView.TextColorPopupWindow;

/**
 * The text and background panels of the text sign editor in landscape, where phones use the landscape panels and
 * tablets their own: colours chosen in them reach the saved sign.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextPanelsTest {

	/**
	 * The editor as the sign tab opens it for a new text sign: the photo behind it written, and the preview sizes the
	 * edit screen measures stored.
	 */
	private static EditTextSignActivity openEditor() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the editor reads a display width of 320 and both
		// preview scales when it is built.
		app.getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE).edit().putInt("dispWidth", 320)
				.putFloat("previewImagePortScale", 0.5f).putFloat("previewImageLandScale", 0.4f).commit();
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GRAY);
		// The grey photo goes to the app-private file EDIT_TEXTSIGN_BITMAP as a PNG before the
		// activity starts, because the editor reads it from there.
		try (FileOutputStream out = app.openFileOutput("EDIT_TEXTSIGN_BITMAP", Context.MODE_PRIVATE)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(app, EditTextSignActivity.class).putExtra("textSignImageName", "").putExtra("oriId", 0);
		// After setup, window focus is given explicitly, as a real screen would receive it. The
		// editor then settles so that its posted work has run.
		EditTextSignActivity edit = Robolectric.buildActivity(EditTextSignActivity.class, intent).setup()
				.windowFocusChanged(true).get();
		SignTabs.settle();
		return edit;
	}

	private static void choose(EditTextSignActivity edit, int button, Class<?> type, int swatch) {
		edit.findViewById(button).performClick();
		SignTabs.settle();
		// latestPopup is the most recently shown popup. Checking its exact class proves the
		// configuration picked the expected panel variant, not just any panel.
		PopupWindow panel = latestPopup();
		assertEquals(type, panel.getClass());
		assertTrue(panel.isShowing());
		// The swatch is clicked first and OK second. The settle afterwards lets the editor apply
		// the colour before the next step.
		panel.getContentView().findViewById(swatch).performClick();
		panel.getContentView().findViewById(R.id.ok).performClick();
		SignTabs.settle();
	}

	/** Writes a sign in yellow on red through the panels and returns the sign image saved. */
	private static Bitmap yellowOnRed(Class<?> textPanel, Class<?> backgroundPanel) throws Exception {
		EditTextSignActivity edit = openEditor();
		((EditText) edit.findViewById(R.id.edit_text_sign_input)).setText("SIGN");
		SignTabs.settle();
		choose(edit, R.id.text_color, textPanel, R.drawable.si_31_text_color_yellow);
		// The background panel is opened from the text_alpha button.
		choose(edit, R.id.text_alpha, backgroundPanel, R.drawable.si_31_text_color_red);
		edit.findViewById(R.id.text_edit_done).performClick();
		// The editor records the saved file name under SIGN_IMAGE_NEW_NAME in the edit_sign
		// preferences. If it is missing, the default "" fails the prefix check, with the name as
		// the message.
		String name = edit.getSharedPreferences("edit_sign", Context.MODE_PRIVATE).getString("SIGN_IMAGE_NEW_NAME", "");
		assertTrue(name, name.startsWith("textSignPreview_"));
		return BitmapFactory.decodeFile(edit.getFileStreamPath(name).getPath());
	}

	private static void assertYellowOnRed(Bitmap sign) {
		// Red is R above 180 with G below 80, and yellow is R above 180, G above 160 and B below
		// 100, so neither test matches the other's colour. Since count samples every other pixel,
		// more than 100 red samples means roughly 400 real pixels.
		assertTrue("red background", SignTabs.count(sign, c -> Color.red(c) > 180 && Color.green(c) < 80) > 100);
		assertTrue("yellow text", SignTabs.count(sign, c -> Color.red(c) > 180 && Color.green(c) > 160 && Color.blue(c) < 100) > 20);
	}

	@Test
	@Config(qualifiers = "land")
	public void phoneLandscapePanelsColourTheSign() throws Exception {
		assertYellowOnRed(yellowOnRed(TextColorPopup.class, BgColorPopup.class));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletPanelsColourTheSign() throws Exception {
		assertYellowOnRed(yellowOnRed(TextColorPopupWindow.class, BackgroundColorPopup.class));
	}
}
