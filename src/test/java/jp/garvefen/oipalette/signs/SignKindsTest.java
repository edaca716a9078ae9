package jp.garvefen.oipalette.signs;

import static jp.garvefen.oipalette.edit.EditFlow.latestPopup;
import static jp.garvefen.oipalette.edit.EditFlow.menu;
import static jp.garvefen.oipalette.edit.EditFlow.save;
import static jp.garvefen.oipalette.edit.EditFlow.stroke;
import static jp.garvefen.oipalette.signs.SignTabs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.edit.EditFlow;
import jp.garvefen.oipalette.edit.TabHosting;
import jp.garvefen.oipalette.jorudan.baseAct.EditImageSignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.EditSignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.EditTextSignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SelectSignImageSourceActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.TrimmeActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;

/**
 * Each kind of sign made in the sign tab, listed, placed on the photo and drawn into the saved photo. The photo is
 * mid grey; a placed sign sits in the middle of the preview at a quarter of the screen width, which is about the
 * middle 200 pixels of the 640x480 photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { TabHosting.RealTabHost.class, TabHosting.RealTabSpec.class, TabHosting.RealTabActivity.class,
		TabHosting.RealActivityGroup.class, TabHosting.ParentActivity.class, TabHosting.NoSdkSandbox.class })
public class SignKindsTest {

	private static boolean white(int c) {
		return Color.red(c) > 220 && Color.green(c) > 220 && Color.blue(c) > 220;
	}

	private static boolean dark(int c) {
		return Color.red(c) < 60 && Color.green(c) < 60 && Color.blue(c) < 60;
	}

	/** Pixels of the middle 200x200 of the photo that the test holds for true (every other pixel). */
	private static int middle(Bitmap photo, java.util.function.IntPredicate test) {
		return count(Bitmap.createBitmap(photo, 220, 140, 200, 200), test);
	}

	/** The placed signs: the sign views in the preview, each with its four handles, and the ones the save draws. */
	private static void assertPlaced(SignActivity sign, int signs) {
		FrameLayout preview = sign.findViewById(R.id.preview_sign);
		assertEquals(signs * 5, preview.getChildCount());
		assertEquals(signs, ArtFilterController.getInstance().getSignActionViewCount());
	}

	/** The new sign is listed first after the new-sign button (8 rows), named with the prefix; returns its name. */
	private static String listedFirst(SignActivity sign, String prefix) {
		assertEquals(8, list(sign).getChildCount());
		String name = (String) list(sign).getChildAt(1).findViewById(R.id.sign_one_image).getTag();
		assertTrue(name, name.startsWith(prefix));
		return name;
	}

	/** Opens the colour panel with the button, picks the swatch and closes the panel with OK. */
	private static void choose(EditTextSignActivity edit, int button, int swatch) {
		edit.findViewById(button).performClick();
		PopupWindow panel = latestPopup();
		panel.getContentView().findViewById(swatch).performClick();
		panel.getContentView().findViewById(R.id.ok).performClick();
	}

	/**
	 * A logo tapped in the list is placed; tapping it again cycles its variants (white, white outline, black). Reset
	 * removes the placed signs.
	 */
	@Test
	public void logoIsPlacedCycledByTappingAndSaved() throws Exception {
		SignActivity sign = openSignTab(photo());
		assertEquals("new sign and six logos", 7, list(sign).getChildCount());

		tapRow(sign, 1);
		assertPlaced(sign, 1);
		assertTrue(tabs.get().getMenu().findItem(R.id.common_actionbar_reset).isVisible());
		tapRow(sign, 1);
		tapRow(sign, 1);
		assertPlaced(sign, 1);

		Bitmap saved = save(tabs.get());
		assertTrue("black logo in the middle", middle(saved, SignKindsTest::dark) > 5000);
		assertEquals("nothing white", 0, count(saved, SignKindsTest::white));
		assertTrue("photo around it", count(saved, c -> Math.abs(Color.red(c) - 128) < 10) > 40000);

		menu(tabs.get(), R.id.common_actionbar_reset);
		assertPlaced(sign, 0);
		assertFalse(tabs.get().getMenu().findItem(R.id.common_actionbar_reset).isVisible());
	}

	/** A hand-drawn sign: drawn with the widest line in camel, listed with its files, placed and saved. */
	@Test
	public void handSignIsDrawnListedPlacedAndSaved() throws Exception {
		SignActivity sign = openSignTab(photo());
		newSign(sign, HANDWRITING);
		inFront(sign, EditSignActivity.class, edit -> {
			edit.findViewById(R.id.line_width).performClick();
			((SeekBar) edit.findViewById(R.id.line_width_seekbar)).setProgress(9);
			edit.findViewById(R.id.line_width_ok_button).performClick();
			edit.findViewById(R.id.line_color_button).performClick();
			edit.findViewById(R.drawable.si_31_text_color_camel).performClick();
			View surface = ((FrameLayout) edit.findViewById(R.id.edit_sign_preview)).getChildAt(0);
			stroke(surface, 20, 20, 160, 160, 300, 300);
			edit.findViewById(R.id.edit_done).performClick();
			assertTrue(edit.isFinishing());
		});

		String name = listedFirst(sign, "handSignPreview_");
		String id = name.substring(name.indexOf('_'));
		for (String file : new String[] { name, "handSignThumb" + id, "handSignPath" + id, "handSignConfig" + id }) {
			assertTrue(file, new File(sign.getFilesDir(), file).exists());
		}
		assertPlaced(sign, 1);

		int camel = sign.getColor(R.color.edit_camel);
		assertTrue("the camel line in the middle", middle(save(tabs.get()), c -> EditFlow.near(c, camel, 11)) > 100);
	}

	/** A text sign in yellow on red, colours chosen in the text and background panels: listed, placed and saved. */
	@Test
	public void textSignIsWrittenListedPlacedAndSaved() throws Exception {
		SignActivity sign = openSignTab(photo());
		newSign(sign, TEXT);
		inFront(sign, EditTextSignActivity.class, edit -> {
			((EditText) edit.findViewById(R.id.edit_text_sign_input)).setText("SIGN");
			settle();
			choose(edit, R.id.text_alpha, R.drawable.si_31_text_color_red);
			choose(edit, R.id.text_color, R.drawable.si_31_text_color_yellow);
			settle();
			edit.findViewById(R.id.text_edit_done).performClick();
			assertTrue(edit.isFinishing());
		});

		listedFirst(sign, "textSignPreview_");
		assertPlaced(sign, 1);

		Bitmap saved = save(tabs.get());
		assertTrue("red background", middle(saved, c -> Color.red(c) > 180 && Color.green(c) < 80) > 100);
		assertTrue("yellow text on it", middle(saved, c -> Color.red(c) > 180 && Color.green(c) > 160 && Color.blue(c) < 100) > 20);
	}

	/** A JPEG of a red square on white, 400x400, in the camera folder. */
	private static File redOnWhite() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(bitmap).drawRect(100, 100, 300, 300, red);
		return EditFlow.writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/red.jpg"), bitmap, 100);
	}

	/**
	 * An image sign: a JPEG picked in the system's document picker, trimmed as it is, its white made transparent by
	 * tapping it; listed, placed and saved with only the red left.
	 */
	@Test
	public void imageSignIsPickedMadeTransparentListedPlacedAndSaved() throws Exception {
		SignActivity sign = openSignTab(photo());
		File picked = redOnWhite();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName picker = new ComponentName("com.android.documentsui", "Picker");
		shadowOf(pm).addActivityIfNotPresent(picker);
		IntentFilter open = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
		open.addCategory(Intent.CATEGORY_DEFAULT);
		open.addCategory(Intent.CATEGORY_OPENABLE);
		open.addDataType("*/*");
		shadowOf(pm).addIntentFilterForActivity(picker, open);
		ComponentName storage = new ComponentName("com.android.externalstorage", "Documents");
		shadowOf(pm).addProviderIfNotPresent(storage).authority = "com.android.externalstorage.documents";
		shadowOf(pm).addIntentFilterForProvider(storage, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));

		newSign(sign, IMAGE);
		inFront(sign, SelectSignImageSourceActivity.class, source -> {
			ShadowActivity.IntentForResult pick = shadowOf(source).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
			Uri document = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM/Camera/red.jpg");
			shadowOf(source).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document));
			settle();
			TrimmeActivity trim = started(source, TrimmeActivity.class);
			shadowOf(trim).clickMenuItem(R.id.trimme_menu_done);
			settle();
			EditImageSignActivity edit = started(trim, EditImageSignActivity.class);
			stroke(edit.findViewById(R.id.edit_sign_preview_image), 5, 5, 5, 5);
			settle();
			edit.findViewById(R.id.image_edit_done).performClick();
			assertTrue(edit.isFinishing());
		});

		listedFirst(sign, "imageSignPreview_");
		assertPlaced(sign, 1);

		Bitmap saved = save(tabs.get());
		assertTrue("the red square", middle(saved, c -> Color.red(c) > 180 && Color.green(c) < 80) > 500);
		assertEquals("its white made transparent", 0, count(saved, SignKindsTest::white));
	}
}
