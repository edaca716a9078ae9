/*
 * Robolectric tests of the colour creator tab, run with the TabHosting shadows on the edit screen
 * that EditTabs opens on its test photo. turn converts an angle and a distance into a touch point
 * on the dial and sends a stroke that starts and ends there. The chosen colour index, vivid step
 * and enabled state are then read from the ArtFilterController singleton, and the menu items show
 * whether the tab counts as an edit.
 */
package jp.garvefen.oipalette.tone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.edit.EditFlow;
import jp.garvefen.oipalette.edit.TabHosting;
import jp.garvefen.oipalette.jorudan.baseAct.ColorCreatorActivity;
import jp.garvefen.oipalette.jorudan.baseAct.MainTabActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;

/** The colour creator tab: its dial tints the preview and the saved photo, and reset takes the tint away. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { TabHosting.ParentActivity.class, TabHosting.RealTabHost.class, TabHosting.RealTabSpec.class,
		TabHosting.RealActivityGroup.class, TabHosting.RealTabActivity.class, TabHosting.NoSdkSandbox.class })
public class ColorCreatorTabTest {

	/** Dial centre and the distance between vividness steps, from the mdpi dial (135 px) and handle ring (55 px). */
	private static final float CENTRE = 96f;
	// Ten steps lie 93.05 px from the centre, close to the dial's edge at this density.
	private static final float STEP = 9.305f;

	/** Touches the dial at the angle clockwise from the top and the distance in steps from the centre. */
	private static void turn(View dial, double degrees, double steps) {
		double a = Math.toRadians(degrees);
		// Sine gives x and minus cosine gives y, because screen y grows downward and 0 degrees is
		// straight up. For example, 90 degrees at 5 steps touches (142.5, 96).
		float x = (float) (CENTRE + steps * STEP * Math.sin(a));
		float y = (float) (CENTRE - steps * STEP * Math.cos(a));
		// The stroke starts and ends at the same point, so it is a touch without movement.
		EditFlow.stroke(dial, x, y, x, y);
		EditFlow.idle(300);
	}

	private MainTabActivity tabs;
	private ColorCreatorActivity tab;

	/** Each test starts on the colour creator tab of the edit screen opened on the ramp photo. */
	@Before
	public void openTab() throws Exception {
		tabs = EditTabs.open(EditTabs.photo());
		tab = EditFlow.tab(tabs, 1);
	}

	@Test
	public void dialTintsPreviewAndSavedPhotoAndResetTakesItAway() throws Exception {
		double[] plain = EditTabs.means(EditTabs.preview(tab));
		// On the untinted photo the first mean stays within 3 of 0, which is the baseline the tint
		// must raise above 30.
		assertEquals(0, plain[0], 3);

		// Index 6 (72 degrees) is the red of the dial, taken at full vividness.
		turn(tab.findViewById(R.id.colorCreatorDial), 72, 10);
		assertTrue("preview turns red", EditTabs.means(EditTabs.preview(tab))[0] > 30);
		assertTrue("saved photo turns red", EditTabs.means(EditFlow.save(tabs))[0] > 30);

		EditFlow.menu(tabs, R.id.common_actionbar_reset);
		ArtFilterController edit = ArtFilterController.getInstance();
		assertEquals(0, edit.getColorCreatorColor());
		// After reset the colour is 0 and the vivid step is 4, the same pair that the last test
		// shows leaves the tool off.
		assertEquals(4, edit.getColorCreatorVivid());
		assertFalse(edit.isToolEnabled(R.string.ID_COLOR_CREATOR));
		assertEquals(plain[0], EditTabs.means(EditTabs.preview(tab))[0], 1);
		assertEquals(plain[1], EditTabs.means(EditTabs.preview(tab))[1], 1);
	}

	@Test
	public void dialAngleGivesColourIndexAndDistanceGivesVividStep() throws Exception {
		View dial = tab.findViewById(R.id.colorCreatorDial);
		ArtFilterController edit = ArtFilterController.getInstance();
		// 12 degrees a colour, rounded to the nearest; half a step or more counts as the next step.
		int[][] cases = { { 17, 24, 1, 2 }, { 19, 26, 2, 3 }, { 180, 50, 15, 5 }, { 355, 60, 0, 6 }, { 300, 100, 25, 7 },
				{ 84, 4, 7, 0 } };
		// Each case is degrees, tenths of a step, expected colour and expected vivid step. For
		// example, 19 degrees / 12 = 1.58 rounds to 2. At 355 degrees, 29.58 rounds to 30, which
		// wraps to 0. At 300 degrees and 10 steps the vivid step is 7, not 10.
		for (int[] c : cases) {
			turn(dial, c[0], c[1] / 10.0);
			assertEquals("colour at " + c[0] + " degrees", c[2], edit.getColorCreatorColor());
			assertEquals("vivid at " + c[1] / 10.0 + " steps", c[3], edit.getColorCreatorVivid());
		}
	}

	@Test
	public void onlyNoColourAtMiddleVividLeavesTheToolOffAndSaveHidden() throws Exception {
		View dial = tab.findViewById(R.id.colorCreatorDial);
		ArtFilterController edit = ArtFilterController.getInstance();

		// Colour 0 at 5 steps already counts as an edit. Back at step 4, the reset pair, the tool
		// turns off and Save and Reset disappear.
		turn(dial, 0, 5);
		assertTrue("vivid alone is an edit", edit.isToolEnabled(R.string.ID_COLOR_CREATOR));
		assertTrue(tabs.getMenu().findItem(R.id.common_actionbar_save).isVisible());
		assertTrue(tabs.getMenu().findItem(R.id.common_actionbar_reset).isVisible());

		turn(dial, 0, 4);
		assertFalse(edit.isToolEnabled(R.string.ID_COLOR_CREATOR));
		assertFalse(tabs.getMenu().findItem(R.id.common_actionbar_save).isVisible());
		assertFalse(tabs.getMenu().findItem(R.id.common_actionbar_reset).isVisible());
	}
}
