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
import jp.garvefen.oipalette.edit.EditFlow;
import jp.garvefen.oipalette.jorudan.baseAct.EditTextSignActivity;
import jp.garvefen.oipalette.jorudan.baseView.BackgroundColorPopup;
import jp.garvefen.oipalette.jorudan.baseView.BgColorPopup;
import jp.garvefen.oipalette.jorudan.baseView.BgColorPopupWindow;
import jp.garvefen.oipalette.jorudan.baseView.TextColorPopup;
import jp.garvefen.oipalette.jorudan.baseView.TextColorPopup2;
import jp.garvefen.oipalette.jorudan.baseView.TextColorPopupWindow;

/**
 * The text and background panels of the text sign editor, which phones have in two forms, one for each orientation,
 * and tablets in their own: colours chosen in them reach the saved sign.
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
		app.getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE).edit().putInt("dispWidth", 320)
				.putFloat("previewImagePortScale", 0.5f).putFloat("previewImageLandScale", 0.4f).commit();
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.GRAY);
		try (FileOutputStream out = app.openFileOutput("EDIT_TEXTSIGN_BITMAP", Context.MODE_PRIVATE)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(app, EditTextSignActivity.class).putExtra("textSignImageName", "").putExtra("oriId", 0);
		EditTextSignActivity edit = Robolectric.buildActivity(EditTextSignActivity.class, intent).setup()
				.windowFocusChanged(true).get();
		SignTabs.settle();
		return edit;
	}

	private static void choose(EditTextSignActivity edit, int button, Class<?> type, int swatch) {
		edit.findViewById(button).performClick();
		SignTabs.settle();
		PopupWindow panel = latestPopup();
		assertEquals(type, panel.getClass());
		assertTrue(panel.isShowing());
		panel.getContentView().findViewById(swatch).performClick();
		panel.getContentView().findViewById(R.id.ok).performClick();
		SignTabs.settle();
	}

	/** Writes a sign through the panels, text and background in the colours of the swatches; returns the sign saved. */
	private static Bitmap sign(Class<?> textPanel, int text, Class<?> backgroundPanel, int background) throws Exception {
		EditTextSignActivity edit = openEditor();
		((EditText) edit.findViewById(R.id.edit_text_sign_input)).setText("SIGN");
		SignTabs.settle();
		choose(edit, R.id.text_color, textPanel, text);
		choose(edit, R.id.text_alpha, backgroundPanel, background);
		edit.findViewById(R.id.text_edit_done).performClick();
		String name = edit.getSharedPreferences("edit_sign", Context.MODE_PRIVATE).getString("SIGN_IMAGE_NEW_NAME", "");
		assertTrue(name, name.startsWith("textSignPreview_"));
		return BitmapFactory.decodeFile(edit.getFileStreamPath(name).getPath());
	}

	/** Writes a sign in yellow on red, then one in camel on cream, through the panels and checks their colours. */
	private static void assertPanelsColourTheSign(Class<?> textPanel, Class<?> backgroundPanel) throws Exception {
		Bitmap sign = sign(textPanel, R.drawable.si_31_text_color_yellow, backgroundPanel, R.drawable.si_31_text_color_red);
		assertTrue("red background", SignTabs.count(sign, c -> Color.red(c) > 180 && Color.green(c) < 80) > 100);
		assertTrue("yellow text", SignTabs.count(sign, c -> Color.red(c) > 180 && Color.green(c) > 160 && Color.blue(c) < 100) > 20);
		assertCamelOnCream(sign(textPanel, R.drawable.si_31_text_color_camel, backgroundPanel, R.drawable.si_31_text_color_cream));
	}

	/** The sign has text in the colour named camel on a larger background in the colour named cream. */
	private static void assertCamelOnCream(Bitmap sign) {
		Context app = RuntimeEnvironment.getApplication();
		int camel = app.getColor(R.color.edit_camel), cream = app.getColor(R.color.edit_cream);
		int text = SignTabs.count(sign, c -> EditFlow.near(c, camel, 11));
		assertTrue("camel text " + text, text > 20);
		assertTrue("cream background", SignTabs.count(sign, c -> EditFlow.near(c, cream, 11)) > text);
	}

	@Test
	@Config(qualifiers = "land")
	public void phoneLandscapePanelsColourTheSign() throws Exception {
		assertPanelsColourTheSign(TextColorPopup.class, BgColorPopup.class);
	}

	@Test
	public void phonePortraitPanelsColourTheSign() throws Exception {
		assertCamelOnCream(sign(TextColorPopup2.class, R.drawable.si_31_text_color_camel, BgColorPopupWindow.class,
				R.drawable.si_31_text_color_cream));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletPanelsColourTheSign() throws Exception {
		assertPanelsColourTheSign(TextColorPopupWindow.class, BackgroundColorPopup.class);
	}
}
