package jp.garvefen.oipalette.tone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.BaseEditActivity;
import jp.garvefen.oipalette.jorudan.baseAct.ColorCreatorActivity;
import jp.garvefen.oipalette.jorudan.baseAct.EditImageView;
import jp.garvefen.oipalette.jorudan.baseAct.MainTabActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SelectFilterActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.ToneControlActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;
import jp.garvefen.oipalette.jorudan.service.ArtFilterService;
import jp.garvefen.oipalette.jorudan.service.ArtFilterThumbnailService;

/**
 * Opens the edit screen on a photo as TrimmeActivity does and saves from it as a user does. The tabs' activities start
 * under the shadows of {@link jp.garvefen.oipalette.edit.TabHosting}.
 */
final class EditTabs {

	/** The bound services, held as the system holds running services (their handlers keep only weak references). */
	private static final List<Service> services = new ArrayList<>();

	private EditTabs() {
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A grey ramp from 60 to 200, left to right, saved as a JPEG in the pictures folder. */
	static File photo() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 160; x++) {
			int v = 60 + x * 140 / 159;
			for (int y = 0; y < 120; y++) {
				bitmap.setPixel(x, y, Color.rgb(v, v, v));
			}
		}
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		folder.mkdirs();
		File file = new File(folder, "ramp.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	private static void bind(Class<? extends Service> type) {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, type);
		Service service = Robolectric.setupService(type);
		services.add(service);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, type), service.onBind(intent));
	}

	/**
	 * The edit screen as TrimmeActivity starts it on the photo, its services bound and its first tab shown. The
	 * edit state the app keeps in statics is first cleared as MainTabActivity does on leaving, as a new process has it.
	 */
	static MainTabActivity open(File photo) {
		services.clear();
		ArtFilterController.clearInstance();
		SelectFilterActivity.resetFlags();
		ToneControlActivity.resetChangeFlags();
		ColorCreatorActivity.resetStaticFlags();
		SignActivity.clearPendingFlags();
		bind(ArtFilterService.class);
		bind(ArtFilterThumbnailService.ArtFilterThumbnailService1.class);
		bind(ArtFilterThumbnailService.ArtFilterThumbnailService2.class);
		bind(ArtFilterThumbnailService.ArtFilterThumbnailService3.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).setData(Uri.fromFile(photo));
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
		idle(1500);
		return tabs;
	}

	/** Clicks the tab at the index and returns its activity. */
	@SuppressWarnings("unchecked")
	static <T extends BaseEditActivity> T tab(MainTabActivity tabs, int index) {
		tabs.getTabWidget().getChildTabViewAt(index).performClick();
		idle(500);
		return (T) tabs.getCurrentActivity();
	}

	/** Chooses the action bar item with the id, as a tap on it does. */
	static void menu(MainTabActivity tabs, int id) {
		idle(1100);
		((ShadowActivity) Shadow.extract(tabs)).clickMenuItem(id);
		idle(500);
	}

	/** A finger put down at the first point, moved through the others and lifted at the last. */
	static void drag(View view, float... xy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		int last = xy.length - 2;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
		idle(300);
	}

	/** The bitmap the tab's preview shows. */
	static Bitmap preview(BaseEditActivity tab) {
		EditImageView image = tab.findViewById(R.id.selected_image);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** Saves from the action bar, confirms the dialog and returns the photo written. */
	static Bitmap save(MainTabActivity tabs) throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/OIPalette");
		menu(tabs, R.id.common_actionbar_save);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("save asks for confirmation", dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue("save shows its progress", progress instanceof ProgressDialog);
		for (int i = 0; i < 100 && progress.isShowing(); i++) {
			idle(200);
			Thread.sleep(50);
		}
		File[] saved = folder.listFiles((dir, name) -> name.startsWith("OIP") && name.endsWith(".jpg"));
		if (saved != null && saved.length == 1) {
			byte[] jpeg = Files.readAllBytes(saved[0].toPath());
			return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		}
		throw new AssertionError("no photo saved in " + folder);
	}

	/** Mean of red minus green, and mean of the three channels, over the whole bitmap. */
	static double[] means(Bitmap bitmap) {
		double redOverGreen = 0;
		double level = 0;
		int n = bitmap.getWidth() * bitmap.getHeight();
		int[] pixels = new int[n];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (int c : pixels) {
			redOverGreen += Color.red(c) - Color.green(c);
			level += (Color.red(c) + Color.green(c) + Color.blue(c)) / 3.0;
		}
		return new double[] { redOverGreen / n, level / n };
	}
}
