package jp.garvefen.oipalette.tone;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Service;
import android.app.TabActivity;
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
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.BaseEditActivity;
import jp.garvefen.oipalette.jorudan.baseAct.EditImageView;
import jp.garvefen.oipalette.jorudan.baseAct.MainTabActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterService;
import jp.garvefen.oipalette.jorudan.service.ArtFilterThumbnailService;

/**
 * Opens the edit screen on a photo as TrimmeActivity does, with its tabs' activities really started, and saves from
 * it as a user does. Robolectric fakes TabHost and the tab activity group (no tab activity is ever started) and hides
 * the parent a LocalActivityManager gives; the shadows below let the platform code run instead.
 */
final class EditTabs {

	/** Shadows that let TabHost, TabActivity and ActivityGroup run their own code. */
	static final Class<?>[] SHADOWS = { ParentActivity.class, RealTabHost.class, RealTabSpec.class, RealGroup.class,
			RealTabActivity.class, NoSdkSandbox.class };

	@Implements(Activity.class)
	public static class ParentActivity extends ShadowActivity {
		@RealObject
		Activity real;

		@Implementation
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(real, "mParent");
		}
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealGroup extends ParentActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ParentActivity {
	}

	/** The platform asks a package manager Robolectric lacks whether a started activity belongs to an SDK sandbox. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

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
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, type), Robolectric.setupService(type).onBind(intent));
	}

	/** The edit screen as TrimmeActivity starts it on the photo, its services bound and its first tab shown. */
	static MainTabActivity open(File photo) {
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
		shadowOf(tabs).clickMenuItem(id);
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
		for (int i = 0; i < 100; i++) {
			idle(200);
			File[] saved = folder.listFiles((dir, name) -> name.startsWith("OIP") && name.endsWith(".jpg"));
			if (saved != null && saved.length > 0 && saved[0].length() > 0) {
				idle(1000);
				Thread.sleep(700);
				idle(1000);
				return BitmapFactory.decodeFile(saved[0].getPath());
			}
			Thread.sleep(50);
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
