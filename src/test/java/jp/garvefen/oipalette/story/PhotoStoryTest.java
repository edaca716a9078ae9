/*
 * Drives the photo story feature under Robolectric: Home opens the layout picker, a template
 * tapped on a category page starts the story screen, and photos are put into cells by answering
 * the screen's picker request. Saved stories are decoded from the pictures folder and sampled at
 * fractional positions. The helpers share main looper idling, a five-colour palette whose nearest
 * match tells which photo landed in a cell, and the save folder, whose last file in sorted order
 * is taken as the newest story. Further tests cover zoom in/out cells, resetting a cell,
 * recreating the screen and giving the frame a new ratio.
 */
package jp.garvefen.oipalette.story;

import static jp.garvefen.oipalette.edit.EditFlow.decode;
import static jp.garvefen.oipalette.edit.EditFlow.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.edit.EditFlow;
import jp.garvefen.oipalette.frame.StoryCache;
import jp.garvefen.oipalette.jorudan.baseAct.HomeActivity;
import jp.garvefen.oipalette.layoutcategory.LayoutCategoryAdapter;
import jp.garvefen.oipalette.photostory.activity.PhotoStoryActivity;
import jp.garvefen.oipalette.photostory.activity.PhotoStoryLayoutPickerActivity;
import jp.garvefen.oipalette.photostory.fragment.CategoryFragment;
import jp.garvefen.oipalette.photostory.view.PhotoStoryLayout;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoStoryTest {

	/**
	 * Runs the main looper tasks due within the next 300 ms, so that the layout passes and delayed
	 * posts the screens make have run before anything is checked.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** A solid JPEG standing for a photo of the gallery. */
	static String photo(String name, int color) throws Exception {
		// A 400x300 bitmap of one colour, so that any pixel of the cell it fills can be matched
		// against that colour.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// Quality 95 keeps JPEG drift small enough for the colour tolerances used later; the
		// returned path is what the picker answer carries.
		return EditFlow.writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg"), bitmap, 95).getPath();
	}

	/** Taps a cell and answers the photo picker it opens with path. */
	static void putPhoto(PhotoStoryActivity story, int cell, String path) {
		PhotoStoryLayout layout = story.findViewById(R.id.photo_story_layout);
		layout.getImageViewAt(cell).performClick();
		// The cell tap must have started an activity for result; if the cell opened a popup
		// instead, pick is null and the next line throws.
		ShadowActivity.IntentForResult pick = shadowOf(story).getNextStartedActivityForResult();
		assertEquals(21793, pick.requestCode);
		// The answer carries a one-element list holding the path, under the extra key the story
		// screen reads.
		Intent data = new Intent().putExtra("intent_img_list_select", new ArrayList<>(List.of(path)));
		// Delivers the answer to the story screen's onActivityResult as if the picker had returned
		// it.
		shadowOf(story).receiveResult(pick.intent, Activity.RESULT_OK, data);
		idle();
	}

	/** The layout picker opened from Home's photo story button. */
	static PhotoStoryLayoutPickerActivity openPicker() {
		// setup() takes Home through create, start and resume, so the photo story button is
		// attached and clickable.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.photo_story).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The picker is built from the very intent Home started, so it gets whatever extras Home
		// put in.
		PhotoStoryLayoutPickerActivity picker = Robolectric.buildActivity(PhotoStoryLayoutPickerActivity.class, intent).setup().get();
		idle();
		return picker;
	}

	static CategoryFragment page(PhotoStoryLayoutPickerActivity picker, int index) {
		// Pager fragments are tagged with their position at the end of the tag, so the suffix
		// ":index" picks the page; ":1" does not match a tag ending ":11".
		for (Fragment f : picker.getSupportFragmentManager().getFragments()) {
			if (f instanceof CategoryFragment && f.getTag().endsWith(":" + index)) {
				return (CategoryFragment) f;
			}
		}
		// Returned when the pager has not yet created that page; callers idle after changing page
		// so that it exists.
		return null;
	}

	/** The story screen the picker starts for template position of the current page. */
	static PhotoStoryActivity pickTemplate(PhotoStoryLayoutPickerActivity picker, int position) {
		CategoryFragment category = page(picker, ((ViewPager) picker.findViewById(R.id.viewpager)).getCurrentItem());
		GridView grid = category.getView().findViewById(R.id.category_gridview);
		// No view is passed: only the position and id reach the grid's item click listener.
		grid.performItemClick(null, position, position);
		ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
		// Masking keeps the low 16 bits, so a request started from inside the page fragment, whose
		// code may carry extra high bits, still compares as 100.
		assertEquals(100, started.requestCode & 0xffff);
		PhotoStoryActivity story = Robolectric.buildActivity(PhotoStoryActivity.class, started.intent).setup().get();
		idle();
		return story;
	}

	/**
	 * x and y are fractions of the width and height, e.g. 0.31 on a 1600-wide image gives column
	 * 496; a fraction of 1 would fall outside the bitmap.
	 */
	static int pixel(Bitmap bitmap, float x, float y) {
		return bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight()));
	}

	/**
	 * Five colours far apart in RGB; a colour's index is also the number of the photo made from it
	 * in the template test.
	 */
	static final int[] PALETTE = { Color.rgb(200, 30, 30), Color.rgb(30, 190, 40), Color.rgb(30, 40, 210), Color.rgb(220, 210, 20),
			Color.rgb(200, 30, 200) };

	/**
	 * Returns the index of the palette colour at the smallest squared RGB distance; ties keep the
	 * lower index because the comparison is strict.
	 */
	static int nearest(int color) {
		int best = 0;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < PALETTE.length; i++) {
			long dr = Color.red(color) - Color.red(PALETTE[i]), dg = Color.green(color) - Color.green(PALETTE[i]),
					db = Color.blue(color) - Color.blue(PALETTE[i]);
			// Example: (190, 40, 35) against (200, 30, 30) gives 100 + 100 + 25 = 225, far below
			// its distance to the other four, so the result is 0.
			if (dr * dr + dg * dg + db * db < bestDistance) {
				bestDistance = dr * dr + dg * dg + db * db;
				best = i;
			}
		}
		return best;
	}

	static File save(PhotoStoryActivity story) {
		// Saving must finish the screen; a story that failed to save would stop the test at the
		// next line.
		story.findViewById(R.id.story_save).performClick();
		assertTrue(story.isFinishing());
		File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/OIPalette");
		File[] files = folder.listFiles();
		// Files compare by path as strings, so with the fixed-width numbered names checked in the
		// first test, e.g. OIP000002.jpg after OIP000001.jpg, the last entry has the highest
		// number. listFiles gives null if the folder was never made.
		Arrays.sort(files);
		return files[files.length - 1];
	}

	static PhotoStoryActivity openStory(LayoutCategoryAdapter.LayoutFrame frame) {
		// Opens the story screen straight from a LayoutFrame extra, skipping Home and the picker.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoStoryActivity.class).putExtra("selectedCategory", frame);
		PhotoStoryActivity story = Robolectric.buildActivity(PhotoStoryActivity.class, intent).setup().get();
		idle();
		return story;
	}

	@Test
	public void storyMadeFromHomeIsSavedWithItsPhotosFilterAndFrame() throws Exception {
		PhotoStoryLayoutPickerActivity picker = openPicker();
		// Standard, first template: two cells side by side, 62 % and 38 % of the width.
		PhotoStoryActivity story = pickTemplate(picker, 0);
		// A red-dominant and a blue-dominant photo, with margins of 60 or more, so that each
		// cell's hue can be told apart after filtering.
		int red = Color.rgb(170, 70, 60);
		int blue = Color.rgb(50, 70, 180);
		putPhoto(story, 0, photo("red", red));
		putPhoto(story, 1, photo("blue", blue));
		PhotoStoryLayout layout = story.findViewById(R.id.photo_story_layout);
		assertEquals(2, layout.getCapturedCount());

		// Art filter "Pop art", then the frame tab and "White frame".
		Fragment filters = story.getSupportFragmentManager().findFragmentByTag("artFilter");
		((LinearLayout) filters.getView().findViewById(R.id.thumbnail_parent)).getChildAt(1).performClick();
		story.findViewById(R.id.story_tab_frame).performClick();
		Fragment frames = story.getSupportFragmentManager().findFragmentByTag("frame");
		assertTrue(filters.isHidden());
		((LinearLayout) frames.getView().findViewById(R.id.thumbnail_parent)).getChildAt(1).performClick();
		idle();

		story.findViewById(R.id.story_save).performClick();
		assertTrue(story.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(story).getResultCode());

		// The name expected for the first story saved in this test run.
		File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/OIPalette/OIP000001.jpg");
		assertTrue(saved.exists());
		Bitmap image = decode(saved);
		assertNotNull(image);
		// The default save size setting, e.g. 1600x1200.
		String size = story.getResources().getStringArray(R.array.setting_save_size)[1];
		assertEquals(size, image.getWidth() + "x" + image.getHeight());
		// White frame around and between the cells.
		assertTrue(near(pixel(image, 0.001f, 0.5f), Color.WHITE, 8));
		// 0.62 of the width is the border between the two cells, which the frame fills with white.
		assertTrue(near(pixel(image, 0.62f, 0.5f), Color.WHITE, 8));
		// The photos in their cells, changed by the art filter but keeping their hue.
		int left = pixel(image, 0.31f, 0.5f);
		int right = pixel(image, 0.81f, 0.5f);
		assertTrue(Color.red(left) > Color.green(left) + 60 && Color.red(left) > Color.blue(left) + 60);
		assertTrue(Color.blue(right) > Color.red(right) + 60 && Color.blue(right) > Color.green(right) + 60);
		// The left cell's colour has moved away from the photo's own, which shows the art filter
		// was applied.
		assertFalse(near(left, red, 12));

		// The story's RESULT_OK also closes the layout picker.
		shadowOf(picker).receiveResult(story.getIntent(), Activity.RESULT_OK, null);
		assertTrue(picker.isFinishing());
	}

	@Test
	public void everyTemplateOfEachCategorySavesItsCellsWhereTheScreenShowsThem() throws Exception {
		// The save size is stored before any screen opens, so every story saved in the loop below
		// is saved with this setting.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("setting_save_size", "2").commit();
		String[] photos = new String[PALETTE.length];
		for (int i = 0; i < PALETTE.length; i++) {
			photos[i] = photo("palette" + i, PALETTE[i]);
		}
		PhotoStoryLayoutPickerActivity picker = openPicker();
		ViewPager pager = picker.findViewById(R.id.viewpager);
		PhotoStoryLayout.LayoutMode[] modes = { PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT,
				PhotoStoryLayout.LayoutMode.LAYOUT, PhotoStoryLayout.LayoutMode.FUN_FRAME };
		// Templates per category page, in pager order; their sum must equal all LayoutFrame
		// values, as checked at the end.
		int[] counts = { 16, 8, 12, 7 };
		int templates = 0;
		for (int page = 0; page < modes.length; page++) {
			pager.setCurrentItem(page, false);
			idle();
			GridView grid = page(picker, page).getView().findViewById(R.id.category_gridview);
			assertEquals(counts[page], grid.getAdapter().getCount());
			for (int position = 0; position < counts[page]; position++) {
				PhotoStoryActivity story = pickTemplate(picker, position);
				LayoutCategoryAdapter.LayoutFrame frame = (LayoutCategoryAdapter.LayoutFrame) story.getIntent().getSerializableExtra("selectedCategory");
				assertEquals(frame, grid.getAdapter().getItem(position));
				assertEquals(modes[page], frame.getType());
				PhotoStoryLayout layout = story.findViewById(R.id.photo_story_layout);
				PhotoStoryLayout.AspectRatio ratio = frame.getFrame().getAspectRatio();
				// The on-screen frame keeps the template's ratio within 0.02, e.g. 4:3 gives
				// 1.333.
				assertEquals(ratio.getWidth() / (float) ratio.getHeight(), layout.getWidth() / (float) layout.getHeight(), 0.02f);
				int slots = frame.getFrame().getSlotCount();
				// The layout holds exactly slots cells: the last index has a view and the next one
				// has none.
				assertNotNull(layout.getImageViewAt(slots - 1));
				assertNull(layout.getImageViewAt(slots));
				if (modes[page] == PhotoStoryLayout.LayoutMode.STANDARD) {
					// Art filter "None", so that the saved colours are the photos' own.
					Fragment filters = story.getSupportFragmentManager().findFragmentByTag("artFilter");
					((LinearLayout) filters.getView().findViewById(R.id.thumbnail_parent)).getChildAt(3).performClick();
				}
				int[] shown = new int[slots];
				for (int cell = 0; cell < slots; cell++) {
					// Only pickable cells get a photo; a zoom in/out cell that cannot be picked is
					// left to its partner.
					if (layout.getImageStateAt(cell) == PhotoStoryLayout.ImageState.NOCAPTURE) {
						putPhoto(story, cell, photos[cell]);
						shown[cell] = cell;
						// In zoom in/out the other cell shows the same photo.
						if (modes[page] == PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT) {
							// Example: at 180 degrees cell 0 is skipped and cell 1 takes
							// photos[1], so both shown[0] and shown[1] become 1.
							shown[1 - cell] = cell;
						}
					}
				}
				// Each cell's centre as a fraction of the layout, measured from the layout's own
				// window position, so it maps onto the saved image of the same ratio.
				float[][] centres = new float[slots][];
				int[] origin = new int[2];
				layout.getLocationInWindow(origin);
				for (int cell = 0; cell < slots; cell++) {
					View view = layout.getImageViewAt(cell);
					int[] at = new int[2];
					view.getLocationInWindow(at);
					// Example: a cell at x 0 to 198 in a 320-wide layout has its centre at 99 /
					// 320, about 0.31.
					centres[cell] = new float[] { (at[0] - origin[0] + view.getWidth() / 2f) / layout.getWidth(),
							(at[1] - origin[1] + view.getHeight() / 2f) / layout.getHeight() };
				}
				// Saving finishes this story screen, so each template in the loop gets a fresh
				// one.
				Bitmap image = decode(save(story));
				assertEquals(ratio.getWidth() / (float) ratio.getHeight(), image.getWidth() / (float) image.getHeight(), 0.02f);
				for (int cell = 0; cell < slots; cell++) {
					// The saved pixel at each cell's centre must match the palette colour of the
					// photo that the screen showed there.
					assertEquals(frame + " cell " + cell, shown[cell], nearest(pixel(image, centres[cell][0], centres[cell][1])));
				}
				templates++;
			}
		}
		assertEquals(LayoutCategoryAdapter.LayoutFrame.values().length, templates);
	}

	@Test
	public void zoomModeShowsThePhotoEnlargedInTheCellThatCannotBePicked() throws Exception {
		String path = photo("zoom", PALETTE[1]);
		// At 0 degrees the first cell takes the photo, at 180 the second.
		for (LayoutCategoryAdapter.LayoutFrame frame : new LayoutCategoryAdapter.LayoutFrame[] {
				LayoutCategoryAdapter.LayoutFrame.layout_frame_zoominout_43_0, LayoutCategoryAdapter.LayoutFrame.layout_frame_zoominout_43_180 }) {
			PhotoStoryActivity story = openStory(frame);
			PhotoStoryLayout layout = story.findViewById(R.id.photo_story_layout);
			// The frame's angle decides which cell takes the photo: angle_0 uses cell 0, any other
			// angle cell 1.
			int photoCell = (frame.getAngle() == PhotoStoryLayout.Angle.angle_0) ? 0 : 1;
			int zoomCell = 1 - photoCell;
			assertEquals(PhotoStoryLayout.ImageState.CANNOTCAPTURE, layout.getImageStateAt(zoomCell));
			layout.getImageViewAt(zoomCell).performClick();
			// Tapping the enlarged cell must start no picker.
			assertNull(shadowOf(story).getNextStartedActivityForResult());

			putPhoto(story, photoCell, path);
			assertEquals(1, layout.getCapturedCount());
			assertEquals(PhotoStoryLayout.ImageState.CANNOTCAPTURE, layout.getImageStateAt(zoomCell));
			// The enlarged cell reports the same photo path as the cell the photo was put into.
			assertEquals(path, layout.getPhotoPaths()[zoomCell]);
			float[] photoValues = new float[9], zoomValues = new float[9];
			layout.getImageViewAt(photoCell).getImageMatrix().getValues(photoValues);
			layout.getImageViewAt(zoomCell).getImageMatrix().getValues(zoomValues);
			// Value 0 of the matrix is its x scale: the photo cell sits at its default scale, the
			// enlarged cell at twice that.
			assertEquals(1f, photoValues[0] / layout.getImageViewAt(photoCell).getDefaultScale()[0], 0.001f);
			assertEquals(2f, zoomValues[0] / layout.getImageViewAt(zoomCell).getDefaultScale()[0], 0.001f);

			// Pinhole (the first zoom filter) lays its overlay over both cells; diorama takes it away.
			View overlay = layout.findViewById(R.id.zoomInOutFilterView);
			// The overlay is already visible before any filter is tapped.
			assertEquals(View.VISIBLE, overlay.getVisibility());
			Fragment filters = story.getSupportFragmentManager().findFragmentByTag("artFilter");
			((LinearLayout) filters.getView().findViewById(R.id.thumbnail_parent)).getChildAt(1).performClick();
			assertEquals(View.GONE, overlay.getVisibility());
		}
	}

	@Test
	public void resetEmptiesTheCellSoThatTheSavedStoryLeavesItOut() throws Exception {
		PhotoStoryActivity story = openStory(LayoutCategoryAdapter.LayoutFrame.layout_frame_funframe_2div_43_0);
		PhotoStoryLayout layout = story.findViewById(R.id.photo_story_layout);
		putPhoto(story, 0, photo("left", PALETTE[0]));
		putPhoto(story, 1, photo("right", PALETTE[2]));

		// Tapping a filled cell opens a popup instead of the picker, as the next lines check.
		layout.getImageViewAt(0).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertNull(shadowOf(story).getNextStartedActivityForResult());
		popup.getContentView().findViewById(R.id.layout_reset_image).performClick();
		assertFalse(popup.isShowing());
		assertEquals(PhotoStoryLayout.ImageState.NOCAPTURE, layout.getImageStateAt(0));
		// After the reset only the right cell still counts as captured.
		assertNull(layout.getPhotoPaths()[0]);
		assertEquals(1, layout.getCapturedCount());

		Bitmap image = decode(save(story));
		// The emptied left cell is saved as black, while the right cell keeps its photo,
		// PALETTE[2].
		assertTrue(near(pixel(image, 0.25f, 0.5f), Color.BLACK, 12));
		assertEquals(2, nearest(pixel(image, 0.75f, 0.5f)));

		// In zoom in/out the enlarged cell is emptied with it, and the empty cell picks a photo again.
		story = openStory(LayoutCategoryAdapter.LayoutFrame.layout_frame_zoominout_169_0);
		layout = story.findViewById(R.id.photo_story_layout);
		putPhoto(story, 0, photo("zoom", PALETTE[3]));
		layout.getImageViewAt(0).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_reset_image).performClick();
		// Resetting cell 0 also empties the enlarged cell 1, which stays unpickable.
		assertEquals(PhotoStoryLayout.ImageState.NOCAPTURE, layout.getImageStateAt(0));
		assertEquals(PhotoStoryLayout.ImageState.CANNOTCAPTURE, layout.getImageStateAt(1));
		assertNull(layout.getPhotoPaths()[1]);
		layout.getImageViewAt(0).performClick();
		// The emptied cell starts the picker again, with the same request code as before.
		assertEquals(21793, shadowOf(story).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void photosAndTheirPlaceComeBackWhenTheScreenIsRecreated() throws Exception {
		// Creates the StoryCache instance before this screen is built; the other tests open
		// screens without this call.
		StoryCache.createInstance();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoStoryActivity.class)
				.putExtra("selectedCategory", LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_2div_11_0);
		ActivityController<PhotoStoryActivity> controller = Robolectric.buildActivity(PhotoStoryActivity.class, intent).setup();
		idle();
		String path = photo("kept", PALETTE[4]);
		putPhoto(controller.get(), 1, path);
		PhotoStoryLayout layout = controller.get().findViewById(R.id.photo_story_layout);
		// Zoomed in by the user.
		float[] before = new float[9];
		// Works on a copy and sets it back, so the view applies the 1.5x zoom through
		// setImageMatrix.
		Matrix zoomed = new Matrix(layout.getImageViewAt(1).getImageMatrix());
		zoomed.postScale(1.5f, 1.5f);
		layout.getImageViewAt(1).setImageMatrix(zoomed);
		layout.getImageViewAt(1).getImageMatrix().getValues(before);

		// recreate destroys the activity and builds a new instance, so the layout has to be looked
		// up again afterwards.
		controller.recreate();
		idle();
		layout = controller.get().findViewById(R.id.photo_story_layout);
		assertEquals(1, layout.getCapturedCount());
		assertEquals(path, layout.getPhotoPaths()[1]);
		float[] after = new float[9];
		layout.getImageViewAt(1).getImageMatrix().getValues(after);
		// Only the x scale is compared, within 0.01, to show the zoom outlived the recreation.
		assertEquals(before[0], after[0], 0.01f);
	}

	/** A ratio given to the story frame once it is laid out takes effect at the next layout. */
	@Test
	public void storyFrameTakesANewRatio() {
		PhotoStoryLayout layout = openStory(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_2div_11_0)
				.findViewById(R.id.photo_story_layout);
		// The ratio is set after the frame has been laid out, so it can only apply at the
		// following layout pass, which idle() lets run.
		layout.setAspectRatio(2, 1);
		idle();
		// The tolerance of one pixel allows for rounding when the height is derived from the
		// width.
		assertEquals(layout.getWidth(), 2 * layout.getHeight(), 1);
	}
}
