package jp.garvefen.oipalette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.garvefen.oipalette.jorudan.baseAct.CheckPermissionsActivity;
import jp.garvefen.oipalette.jorudan.baseAct.HomeActivity;
import jp.garvefen.oipalette.jorudan.baseAct.PromptUpdateActivity;
import jp.garvefen.oipalette.jorudan.baseAct.WelcomActivity;

/**
 * Tests the start-up path. Two tests use Start.follow: the granted run goes splash, update prompt,
 * splash again, permission check, home; the denied run ends on a permission screen that is
 * finishing. Two tests build activities directly: back on the splash cancels its delayed start,
 * and home needs a second back press to close. Each test builds its own Start, so its screens list
 * starts empty.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

	/**
	 * Reduces the recorded activities to their classes, so the order can be compared with a list
	 * of classes.
	 */
	private static List<Class<?>> names(Start start) {
		List<Class<?>> names = new ArrayList<>();
		for (Activity a : start.screens) {
			names.add(a.getClass());
		}
		return names;
	}

	@Test
	public void launcherReachesHomeThroughSplashPromptAndPermissions() throws Exception {
		Start start = new Start();
		// Grants every permission and skips pictures, so the test writes no files.
		Activity last = start.follow(Start.launch(), true, false);
		assertEquals(List.of(WelcomActivity.class, PromptUpdateActivity.class, WelcomActivity.class,
				CheckPermissionsActivity.class, HomeActivity.class), names(start));
		assertTrue(last instanceof HomeActivity);
		// Home counts as reached only if all three entry views are visible.
		for (int id : new int[] { R.id.edit_photo, R.id.photo_story, R.id.image_settings }) {
			assertEquals(View.VISIBLE, last.findViewById(id).getVisibility());
		}
	}

	@Test
	public void deniedStoragePermissionClosesWithoutHome() throws Exception {
		Start start = new Start();
		// Denies every permission request.
		Activity last = start.follow(Start.launch(), false, false);
		// follow stops here because this screen finishes after the denial and opens nothing
		// further.
		assertTrue(last instanceof CheckPermissionsActivity);
		assertTrue(last.isFinishing());
		assertFalse(names(start).contains(HomeActivity.class));
	}

	@Test
	public void backOnSplashStopsTheChain() {
		WelcomActivity splash = Robolectric.buildActivity(WelcomActivity.class).setup().get();
		// Calls onKeyUp directly, so the back press reaches the splash without key dispatch.
		splash.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(splash.isFinishing());
		// Idles for the same 3 seconds that follow allows, so the splash's delayed start would
		// have run by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The update prompt that the splash opens after its delay is not started.
		assertNull(shadowOf(splash).getNextStartedActivityForResult());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void homeLeavesOnlyOnSecondBack() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Sends both down and up, as a real key press does, so handling on either event is
		// covered.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(home.isFinishing());
		// The first press only shows the exit message and leaves home open.
		assertEquals(home.getString(R.string.ID_EXIT_APP_MESSAGE), ShadowToast.getTextOfLatestToast());
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}
}
