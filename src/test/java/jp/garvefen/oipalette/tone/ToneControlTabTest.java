/*
 * Robolectric tests of the tone control tab that drag the three handles of highLightShadowView.
 * They check the levels kept in the ArtFilterController singleton, its highlight/shadow tool flag,
 * the visibility of the save and reset menu items, and the brightness of the preview and the saved
 * photo. Each test gets a fresh edit screen from EditTabs.open, so levels never carry over between
 * tests. A drag moves x and y by the same offset, which keeps it on the handle's 45° track. A
 * negative offset (up and left) raises the level by about one step per 4.2 px, and the level is
 * clamped to -7..7.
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
import jp.garvefen.oipalette.jorudan.baseAct.MainTabActivity;
import jp.garvefen.oipalette.jorudan.baseAct.ToneControlActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;

/**
 * The tone control tab: its handles lighten or darken the preview and the saved photo, and reset makes it neutral.
 * Points are in the view's pixels for the mdpi curve base (127 px) and handle (55 px): the curve area starts at
 * (33, 30) and is 118 px wide; a level step is 4.2 px along x.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { TabHosting.ParentActivity.class, TabHosting.RealTabHost.class, TabHosting.RealTabSpec.class,
		TabHosting.RealActivityGroup.class, TabHosting.RealTabActivity.class, TabHosting.NoSdkSandbox.class })
public class ToneControlTabTest {

	/** Level 0 of the middle handle, on the diagonal y = x - 3. */
	private static final float[] MIDDLE = { 92, 89 };
	/** Level 0 of the shadow handle, on y = x + 56. */
	private static final float[] SHADOW = { 62.5f, 118.5f };
	/** Level 0 of the highlight handle, on y = x - 62. */
	private static final float[] HIGHLIGHT = { 121.5f, 59.5f };

	/** Drags the handle from its level 0 along its track by dx pixels. */
	private static void pull(View view, float[] zero, float dx) {
		// Starts the drag exactly at level 0, whatever level the handle is at now.
		pull(view, zero, 0, dx);
	}

	/** Drags along the handle's track from the first to the second x offset from its level 0. */
	private static void pull(View view, float[] zero, float from, float to) {
		// Adding the same offset to x and y keeps both ends on the track. From SHADOW with -8, for
		// example, the drag runs from (62.5, 118.5) to (54.5, 110.5).
		EditFlow.stroke(view, zero[0] + from, zero[1] + from, zero[0] + to, zero[1] + to);
		// Each stroke is followed by idle so the controller holds the new level before a test
		// asserts on it.
		EditFlow.idle(300);
	}

	private MainTabActivity tabs;
	private ToneControlActivity tab;

	/** Each test starts on the tone control tab of the edit screen opened on the ramp photo. */
	@Before
	public void openTab() throws Exception {
		tabs = EditTabs.open(EditTabs.photo());
		// Tab index 2 is taken as the tone control tab. The other tests look up
		// highLightShadowView on it.
		tab = EditFlow.tab(tabs, 2);
	}

	/** The photo is a grey ramp of mean 130. */
	@Test
	public void middleHandleLightensPreviewAndSavedPhotoAndResetMakesItNeutral() throws Exception {
		// Index 1 is the mean channel level, so this is the preview's brightness before any
		// change.
		double plain = EditTabs.means(EditTabs.preview(tab))[1];

		// -35 px is about 8.3 steps up, past the limit, so the middle level stops at 7.
		pull(tab.findViewById(R.id.highLightShadowView), MIDDLE, -35);
		assertEquals(7, ArtFilterController.getInstance().getToneControlMiddle());
		assertTrue("preview lighter", EditTabs.means(EditTabs.preview(tab))[1] > plain + 20);
		// The saved photo is compared with the ramp's known mean of 130, not with the preview,
		// since it is measured at its own size.
		assertTrue("saved photo lighter", EditTabs.means(EditFlow.save(tabs))[1] > 130 + 20);

		EditFlow.menu(tabs, R.id.common_actionbar_reset);
		ArtFilterController edit = ArtFilterController.getInstance();
		assertEquals(0, edit.getToneControlMiddle());
		assertFalse(edit.isToolEnabled(R.string.ID_HIGHLIGHT_SHADOW));
		// With every level back at 0, the preview must return to within 1 of its first brightness.
		assertEquals(plain, EditTabs.means(EditTabs.preview(tab))[1], 1);
	}

	// Checks the clamp at ±7 on each track. It also checks that a drag on one handle leaves the
	// other two levels as they were.
	@Test
	public void levelsStopAtSevenEitherWayAndZeroIsAtTheMiddleOfEachTrack() throws Exception {
		View view = tab.findViewById(R.id.highLightShadowView);
		ArtFilterController edit = ArtFilterController.getInstance();

		pull(view, SHADOW, -60);
		assertEquals(7, edit.getToneControlDark());
		pull(view, SHADOW, 80);
		assertEquals(-7, edit.getToneControlDark());
		pull(view, HIGHLIGHT, -40);
		assertEquals(7, edit.getToneControlHigh());
		// 3 × 4.214 ≈ 12.6 px down the highlight track is three whole steps, so the level reads
		// -3.
		pull(view, HIGHLIGHT, 3 * 4.214f);
		assertEquals(-3, edit.getToneControlHigh());
		// 90 px is about 21 steps down, so the middle level is clamped at -7.
		pull(view, MIDDLE, 90);
		assertEquals(-7, edit.getToneControlMiddle());
		// Each pull starts from a handle's level 0, so the shadow and highlight are still set.
		assertEquals(-7, edit.getToneControlDark());
		assertEquals(-3, edit.getToneControlHigh());
	}

	// The highlight/shadow tool stays on while any one level is nonzero, and the save item follows
	// it. Once every level is 0 the tool goes off and save and reset are both hidden.
	@Test
	public void toneToolIsOnWhileAnyLevelIsSetAndSaveFollowsIt() throws Exception {
		View view = tab.findViewById(R.id.highLightShadowView);
		ArtFilterController edit = ArtFilterController.getInstance();

		// About two steps up the shadow track and two down the highlight track.
		pull(view, SHADOW, -8);
		pull(view, HIGHLIGHT, 8);
		assertEquals(2, edit.getToneControlDark());
		assertEquals(-2, edit.getToneControlHigh());
		assertTrue(edit.isToolEnabled(R.string.ID_HIGHLIGHT_SHADOW));
		assertTrue(tabs.getMenu().findItem(R.id.common_actionbar_save).isVisible());

		// This drag starts where the previous one left the handle, 8 px up, and takes it back to
		// level 0.
		pull(view, SHADOW, -8, 0);
		assertEquals(0, edit.getToneControlDark());
		assertTrue("highlight still set", edit.isToolEnabled(R.string.ID_HIGHLIGHT_SHADOW));
		pull(view, HIGHLIGHT, 8, 0);
		assertFalse(edit.isToolEnabled(R.string.ID_HIGHLIGHT_SHADOW));
		assertFalse(tabs.getMenu().findItem(R.id.common_actionbar_save).isVisible());
		assertFalse(tabs.getMenu().findItem(R.id.common_actionbar_reset).isVisible());
	}
}
