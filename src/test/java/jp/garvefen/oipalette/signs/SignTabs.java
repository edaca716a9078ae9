package jp.garvefen.oipalette.signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.garvefen.oipalette.FilterResult;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.MainTabActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.TrimmeActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterService;
import jp.garvefen.oipalette.jorudan.service.ArtFilterThumbnailService;

/**
 * Shared steps of the sign tests: a photo opened as the trimming screen opens it, the sign tab, screens the sign tab
 * starts run in front of it, and the save. Tests using it run with the edit.TabHosting shadows.
 */
final class SignTabs {

	/** Row of the new-sign button and of the first built-in logo in the sign list (with no own signs). */
	static final int NEW_SIGN = 0;
	/** Items of the sign type dialog. */
	static final int HANDWRITING = 0, TEXT = 1, IMAGE = 2;

	/** The system keeps a bound service alive; the services hold themselves only weakly. */
	private static final List<Service> RUNNING = new ArrayList<>();

	/** The edit screen last opened. */
	static ActivityController<MainTabActivity> tabs;

	private SignTabs() {
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets posted work and work posted from the screens' own threads run out. */
	static void settle() {
		for (int i = 0; i < 5; i++) {
			sleep(50);
			idle(300);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** A tap on the view, more than half a second after the one before (the sign list ignores quicker taps). */
	static void tap(View view) {
		sleep(600);
		view.performClick();
		idle(1000);
	}

	/** A 640x480 mid-grey JPEG in the camera folder, shot on 2021:03:04 05:06:07 by a TestCam with ISO 200. */
	static File photo() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(128, 128, 128));
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/grey.jpg");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_MODEL, "TestCam");
		exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2021:03:04 05:06:07");
		exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
		exif.saveAttributes();
		return file;
	}

	/** Robolectric runs no service on bindService: the services the edit screen binds are created here. */
	private static void provideServices() {
		RUNNING.clear();
		Application app = RuntimeEnvironment.getApplication();
		Class<?>[] types = { ArtFilterService.class, ArtFilterThumbnailService.ArtFilterThumbnailService1.class,
				ArtFilterThumbnailService.ArtFilterThumbnailService2.class,
				ArtFilterThumbnailService.ArtFilterThumbnailService3.class };
		for (Class<?> type : types) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> serviceType = (Class<? extends Service>) type;
			Intent intent = new Intent(app, serviceType);
			Service service = Robolectric.buildService(serviceType, intent).create().get();
			RUNNING.add(service);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceType),
					service.onBind(intent));
		}
	}

	/** The photo trimmed as it is (Done on the trimming screen), then the sign tab of the edit screen. */
	static SignActivity openSignTab(File photo) {
		provideServices();
		Intent trimming = new Intent(RuntimeEnvironment.getApplication(), TrimmeActivity.class)
				.setData(Uri.fromFile(photo)).putExtra("Orientation", 0).putExtra("fromWhichActivity", 1);
		TrimmeActivity trim = Robolectric.buildActivity(TrimmeActivity.class, trimming).setup().windowFocusChanged(true).get();
		idle(500);
		shadowOf(trim).clickMenuItem(R.id.trimme_menu_done);
		Intent intent = shadowOf(trim).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), intent.getComponent().getClassName());
		tabs = Robolectric.buildActivity(MainTabActivity.class, intent).setup().windowFocusChanged(true);
		idle(1500);
		tabs.get().getTabWidget().getChildTabViewAt(3).performClick();
		idle(1000);
		return (SignActivity) tabs.get().getCurrentActivity();
	}

	static LinearLayout list(SignActivity sign) {
		return sign.findViewById(R.id.sign_list);
	}

	/** Taps the thumbnail of the row in the sign list. */
	static void tapRow(SignActivity sign, int row) {
		tap(list(sign).getChildAt(row).findViewById(R.id.sign_one_image));
	}

	/** Taps the new-sign button and chooses the item of the sign type dialog. */
	static void newSign(SignActivity sign, int type) {
		tapRow(sign, NEW_SIGN);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("the sign type dialog is shown", dialog);
		dialog.getListView().performItemClick(null, type, type);
		idle(300);
	}

	private static ShadowActivity shadow(Activity activity) {
		return (ShadowActivity) Shadow.extract(activity);
	}

	/**
	 * Runs the screen that activity just started in front of the edit screen, as the system does: the edit screen
	 * pauses, the other screen opens with the focus, act runs on it, then the edit screen comes back.
	 */
	static <T extends Activity> T inFront(Activity activity, Class<T> type, Consumer<T> act) {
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
		Intent intent = shadow(activity).getNextStartedActivity();
		assertNotNull("a screen was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
		settle();
		return screen;
	}

	/** Chooses the action bar item, as a tap on it does. */
	static void menu(int id) {
		idle(1100);
		shadow(tabs.get()).clickMenuItem(id);
		idle(500);
	}

	/** Saves from the action bar as a user does, confirms, and returns the photo written. */
	static Bitmap save() {
		menu(R.id.common_actionbar_save);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File saved = new File(FilterResult.getAppFolderPath(tabs.get()), "OIP000001.jpg");
		for (int i = 0; i < 300 && (inProgress() || !saved.exists()); i++) {
			idle(50);
			sleep(20);
		}
		Bitmap out = BitmapFactory.decodeFile(saved.getPath());
		assertNotNull("a photo was saved", out);
		return out;
	}

	private static boolean inProgress() {
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** Pixels of the bitmap that the test holds for true, counted on every other pixel. */
	static int count(Bitmap bitmap, java.util.function.IntPredicate test) {
		int n = 0;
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
