package jp.garvefen.oipalette.signs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import jp.garvefen.oipalette.jorudan.baseAct.ColorCreatorActivity;
import jp.garvefen.oipalette.jorudan.baseAct.MainTabActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SelectFilterActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.ToneControlActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;
import jp.garvefen.oipalette.jorudan.service.ArtFilterService;
import jp.garvefen.oipalette.jorudan.service.ArtFilterThumbnailService;

/**
 * The edit screen opened on a photo as TrimmeActivity opens it, with its tab activities really started. Robolectric
 * fakes TabHost and the tab activity group and hides the parent a LocalActivityManager gives; these shadows let the
 * platform code run instead.
 */
final class SignTabs {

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

	/** The edit screen last opened. */
	static org.robolectric.android.controller.ActivityController<MainTabActivity> controller;

	/**
	 * Runs the screen the edit screen started (its intent taken from the recorded starts) in front of it, as the
	 * system does: the edit screen pauses, the other one is set up, act runs on it, then the edit screen resumes.
	 */
	static <T extends Activity> T inFront(Class<T> type, java.util.function.Consumer<T> act) {
		Intent intent = ((ShadowActivity) org.robolectric.shadow.api.Shadow.extract(controller.get())).getNextStartedActivity();
		org.junit.Assert.assertNotNull("a screen was started", intent);
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		controller.pause();
		T screen = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
		settle();
		act.accept(screen);
		idle(600);
		controller.resume();
		settle();
		return screen;
	}

	private SignTabs() {
	}

	/** Lets posted and background work (some screens post from their own threads) run out. */
	static void settle() {
		for (int i = 0; i < 5; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle(300);
		}
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A mid grey photo saved as a JPEG in the camera folder. */
	static File photo() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(128, 128, 128));
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		folder.mkdirs();
		File file = new File(folder, "grey.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	/** A tap on the view, more than half a second after the last one (the sign list ignores quicker taps). */
	static void tap(android.view.View view) throws InterruptedException {
		Thread.sleep(600);
		view.performClick();
		idle(1000);
	}

	private static void bind(Class<? extends Service> type) {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, type);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, type), Robolectric.setupService(type).onBind(intent));
	}

	/** The edit screen on the photo with its services bound, showing the sign tab. */
	static SignActivity openSignTab(File photo) {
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
		controller = Robolectric.buildActivity(MainTabActivity.class, intent).setup();
		MainTabActivity tabs = controller.get();
		idle(1500);
		controller.windowFocusChanged(true);
		idle(500);
		tabs.getTabWidget().getChildTabViewAt(3).performClick();
		idle(500);
		return (SignActivity) tabs.getCurrentActivity();
	}
}
