/*
 * Runs the app's start-up as a Robolectric test. launch opens the manifest's launcher activity.
 * follow then loops on the current activity: it records and pictures each new screen, answers its
 * newest permission request once, closes the update prompt, and moves either to the activity it
 * started or back to the caller waiting for its result. The public screens list is filled by
 * follow and read by other tests afterwards.
 */
package jp.garvefen.oipalette;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import jp.garvefen.oipalette.jorudan.baseAct.PromptUpdateActivity;

/**
 * Starts the app under Robolectric, doing the host's part and no more: it starts the launcher activity that the
 * manifest names, follows the screens that the app itself opens, closes the update prompt and answers each permission
 * request as a user who grants (or denies) it. Each screen's activity name is printed and its picture written to
 * target/screens. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** The activities the start passed through, in order. */
	public final List<Activity> screens = new ArrayList<>();

	@Test
	public void start() throws Exception {
		// Grants every permission and writes a picture of each screen.
		follow(launch(), true, true);
	}

	/** Starts the activity that the manifest names as MAIN/LAUNCHER. */
	public static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return open(intent);
	}

	@SuppressWarnings("unchecked")
	static Activity open(Intent intent) throws Exception {
		// Needs an intent with an explicit component; follow only passes intents whose component
		// is set.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Follows the screens from the given one until none is opened any more; returns the last one. */
	public Activity follow(Activity current, boolean grant, boolean pictures) throws Exception {
		// Two parallel stacks. Each activity that started a child with a request code is pushed
		// with the intent it used, so the child's result can be delivered back to it when the
		// child finishes.
		List<Activity> callers = new ArrayList<>();
		List<Intent> calls = new ArrayList<>();
		// getLastRequestedPermission keeps reporting the same request after it is answered, so
		// this reference stops it from being answered twice.
		ShadowActivity.PermissionsRequest answered = null;
		while (current != null) {
			// An activity is added only when it differs from the last entry. Returning to a caller
			// therefore records that caller again, which is why WelcomActivity shows up twice in
			// StartChainTest.
			if (screens.isEmpty() || screens.get(screens.size() - 1) != current) {
				screens.add(current);
				System.out.println("screen " + screens.size() + ": " + current.getClass().getName());
				if (pictures) {
					picture(current, screens.size());
				}
			}
			// Lets posted work due within 3 seconds, such as a splash delay, run before the
			// activity is inspected.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			ShadowActivity shadow = shadowOf(current);
			ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
			if (request != null && request != answered) {
				answered = request;
				answer(current, request, grant);
				// Inspects the same activity again, because the answer may start another screen or
				// ask for more permissions.
				continue;
			}
			// The finishing check keeps the close button from being clicked again on a prompt that
			// is already closing.
			if (current instanceof PromptUpdateActivity && !current.isFinishing()) {
				current.findViewById(R.id.imageCloaseButton).performClick();
			}
			// Robolectric hands the started intents back newest first; the oldest one that names an activity is next.
			ShadowActivity.IntentForResult next = null;
			for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null;) {
				// Intents without a component, such as implicit ones, are skipped and never
				// opened.
				if (started.intent.getComponent() != null) {
					next = started;
				}
			}
			// Clears the list so the same intents are not found on the next round.
			shadow.clearNextStartedActivities();
			if (next != null) {
				// A plain startActivity reports −1, so only a non-negative code pushes the caller
				// that waits for a result.
				if (next.requestCode >= 0) {
					callers.add(current);
					calls.add(next.intent);
				}
				current = open(next.intent);
			} else if (current.isFinishing() && !callers.isEmpty()) {
				Activity caller = callers.remove(callers.size() - 1);
				// Delivers the child's result code and data to the caller, paired with the intent
				// popped from the same stack depth.
				shadowOf(caller).receiveResult(calls.remove(calls.size() - 1), shadow.getResultCode(), shadow.getResultIntent());
				current = caller;
			} else {
				// Stops at the first activity that neither starts a screen nor finishes back to a
				// waiting caller.
				return current;
			}
		}
		return null;
	}

	/** Answers a permission request as the user would: all granted or all denied. */
	static void answer(Activity activity, ShadowActivity.PermissionsRequest request, boolean grant) {
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) {
			// Also grants the permissions to the shadow application, so later permission checks
			// see them as held.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** Writes the activity's screen as a PNG under target/screens. */
	public static void picture(Activity activity, int number) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A window that was never laid out has no size, and createBitmap rejects a zero width or
		// height.
		if (root.getWidth() <= 0 || root.getHeight() <= 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File folder = new File("target/screens");
		folder.mkdirs();
		// For example, the third screen writes 03-HomeActivity.png.
		File file = new File(folder, String.format("%02d-%s.png", number, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  picture: " + file.getPath());
	}
}
