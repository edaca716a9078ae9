package jp.garvefen.oipalette.edit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;

import jp.garvefen.oipalette.FilterResult;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.base.geometry.GeometryUtils;
import jp.garvefen.oipalette.jorudan.baseAct.ImageConstants;
import jp.garvefen.oipalette.jorudan.baseAct.ImageSelectActivity;
import jp.garvefen.oipalette.jorudan.baseAct.MainTabActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SelectFilterActivity;
import jp.garvefen.oipalette.jorudan.baseAct.TrimmeActivity;
import jp.garvefen.oipalette.jorudan.baseView.ArtEffectTabletPopup;
import jp.garvefen.oipalette.jorudan.baseView.CropOverlayView;
import jp.garvefen.oipalette.jorudan.baseView.EffectPopupWindow;
import jp.garvefen.oipalette.jorudan.baseView.FilterColorToneLandPopupWindow;
import jp.garvefen.oipalette.jorudan.baseView.FilterEffectPopup;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;

import static jp.garvefen.oipalette.edit.EditFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { TabHosting.RealTabHost.class, TabHosting.RealTabSpec.class, TabHosting.RealTabActivity.class,
        TabHosting.RealActivityGroup.class, TabHosting.ParentActivity.class, TabHosting.NoSdkSandbox.class })
public class EditRulesTest {
    private final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

    private ImageSelectActivity select(File photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSelectActivity.class).setData(Uri.fromFile(photo));
        return Robolectric.buildActivity(ImageSelectActivity.class, intent).setup().get();
    }

    /** Both sides must be 320 or more and the file a JPEG; a refusal says why and OK reopens the picker. */
    @Test
    public void selectRefusesSmallAndNonJpegPhotos() throws Exception {
        ImageSelectActivity small = select(writeJpeg(new File(dcim, "small.jpg"), 319, 400));
        assertEquals(small.getString(R.string.ID_SELECT_PHOTO_ERROR_IMAGE_SIZE_NOT_SUPPORTED), dialogMessage());
        assertNull(shadowOf(small).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(21793, shadowOf(small).getNextStartedActivityForResult().requestCode);

        File png = new File(dcim, "shot.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        select(png);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ID_SELECT_PHOTO_ERROR_FORMAT_NOT_SUPPORTED), dialogMessage());

        ImageSelectActivity least = select(writeJpeg(new File(dcim, "least.jpg"), 320, 320));
        Intent trim = shadowOf(least).getNextStartedActivity();
        assertEquals(TrimmeActivity.class.getName(), trim.getComponent().getClassName());
        assertTrue(least.isFinishing());
    }

    /** The trimming screen on photo with ratio thumbnail ratio chosen, the steps done and Done pressed: the photo it hands on. */
    private Bitmap trimmed(File photo, int ratio, Consumer<TrimmeActivity> steps) throws Exception {
        TrimmeActivity trim = startTrimming(photo);
        if (ratio > 0) {
            ((LinearLayout) trim.findViewById(R.id.filter_thumbnail)).getChildAt(ratio).performClick();
        }
        steps.accept(trim);
        shadowOf(trim).clickMenuItem(R.id.trimme_menu_done);
        Intent next = shadowOf(trim).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        return decode(new File(next.getData().getPath()));
    }

    /** A finger put on the screen at (x, y) of the view with the id and moved by (dx, dy) in four steps. */
    private static void drag(TrimmeActivity trim, int id, float x, float y, float dx, float dy) {
        int[] at = new int[2];
        trim.findViewById(id).getLocationOnScreen(at);
        float[] xy = new float[10];
        for (int i = 0; i <= 4; i++) {
            xy[2 * i] = at[0] + x + dx * i / 4;
            xy[2 * i + 1] = at[1] + y + dy * i / 4;
        }
        stroke(trim.getWindow().getDecorView(), xy);
    }

    /**
     * The ratio thumbnails crop to their w:h, a dragged corner crops to the frame it leaves, a stroke on the dial
     * turns the photo by its angle, and a quarter turn turns the saved crop clockwise.
     */
    @Test
    public void trimCropsToRatioAndRotates() throws Exception {
        File photo = writeJpeg(new File(dcim, "c.jpg"), 1024, 768);
        Bitmap wide = trimmed(photo, 4, trim -> { }); // 16:9
        assertEquals(1024, wide.getWidth());
        assertEquals(576, wide.getHeight());
        Bitmap square = trimmed(photo, 1, trim -> { }); // 1:1
        assertEquals(square.getWidth(), square.getHeight());

        // The 16:9 frame's bottom right corner dragged in by a quarter: its top left three quarters are handed on.
        Bitmap dragged = trimmed(photo, 4, trim -> {
            RectF frame = ((CropOverlayView) trim.findViewById(R.id.cropOverlayView)).getCropOverlayRect();
            drag(trim, R.id.cropOverlayView, frame.right, frame.bottom, -frame.width() / 4, -frame.height() / 4);
        });
        assertEquals(768, dragged.getWidth(), 2);
        assertEquals(432, dragged.getHeight(), 2);
        assertTrue(meanDifference(dragged, decode(photo), 0, 96, 1f) < 10);

        // The dial shows below the frame; a stroke of 20 px along its top turns the 16:9 crop by the angle it covers,
        // which the crop's width follows.
        double[] angle = new double[1];
        Bitmap turnedFine = trimmed(photo, 4, trim -> {
            View dial = trim.findViewById(R.id.fineAdjustScaleView);
            Rect shown = new Rect();
            Rect frame = new Rect();
            assertTrue(dial.getGlobalVisibleRect(shown));
            trim.findViewById(R.id.cropOverlayView).getGlobalVisibleRect(frame);
            assertFalse(Rect.intersects(shown, frame));
            float centre = dial.getWidth() / 2f;
            drag(trim, R.id.fineAdjustScaleView, centre - 10, 10, 20, 0);
            angle[0] = 2 * Math.atan(10 / (centre - 10));
        });
        assertEquals(1024 / (Math.cos(angle[0]) + 9 / 16f * Math.sin(angle[0])), turnedFine.getWidth(), 3);

        Bitmap turned = trimmed(photo, 0, trim -> shadowOf(trim).clickMenuItem(R.id.trimme_menu_rotate90));
        assertEquals(768, turned.getWidth());
        assertEquals(1024, turned.getHeight());
        int topLeft = turned.getPixel(4, 4); // was the photo's bottom left: green
        int topRight = turned.getPixel(turned.getWidth() - 5, 4); // was its top left: dark
        assertTrue(Color.green(topLeft) > 200 && Color.red(topLeft) < 40);
        assertTrue(Color.green(topRight) < 40 && Color.red(topRight) < 40);

        // The geometry the frame rests on: parallel lines have no intersection.
        assertNull(GeometryUtils.intersectLines(new PointF(0, 0), new PointF(10, 0), new PointF(0, 5), new PointF(10, 5)));
    }

    /** The next OIP number is the first one missing; names that are no number do not count. */
    @Test
    public void fileCounterTakesFirstFreeNumber() throws Exception {
        File folder = new File(FilterResult.getAppFolderPath(RuntimeEnvironment.getApplication()));
        for (String name : new String[] { "OIP000001.jpg", "OIP000002.jpg", "OIP000004.jpg", "OIP.jpg", "OIPX.jpg", "IMG_0003.jpg" }) {
            new File(folder, name).createNewFile();
        }
        assertEquals(2, Utilities.countOipFiles(RuntimeEnvironment.getApplication()));
        new File(folder, "OIP000003.jpg").createNewFile();
        assertEquals(4, Utilities.countOipFiles(RuntimeEnvironment.getApplication()));
    }

    private static void waitForPreview() throws InterruptedException {
        idleUntil(EditFlow::nothingInProgress);
    }

    /** The filter tab of the edit screen opened on an 800x600 photo of the name, trimmed as it is. */
    private SelectFilterActivity filterScreen(String name) throws Exception {
        return (SelectFilterActivity) openFilterScreen(writeJpeg(new File(dcim, name), 800, 600), 0).get().getCurrentActivity();
    }

    /** Taps the filter thumbnail at the index and waits for the preview. */
    private static void pick(SelectFilterActivity filter, int index) throws InterruptedException {
        ((LinearLayout) filter.findViewById(R.id.filter_thumbnail)).getChildAt(index).performClick();
        waitForPreview();
    }

    /**
     * Each thumbnail sets its filter code and its controls: monochrome filters get the effect and
     * the B&W filter / tone popup, part colour the dial; the effect popup lists the filter's effects.
     */
    @Test
    public void filterCodesAndTheirPopups() throws Exception {
        SelectFilterActivity filter = filterScreen("d.jpg");
        View toneTrigger = filter.findViewById(R.id.filterE_colorT_triggler);
        ImageView effectTrigger = filter.findViewById(R.id.artFilter_effect_triggler);
        View dial = filter.findViewById(R.id.partcolor_dial);
        ArtFilterController controller = ArtFilterController.getInstance();

        pick(filter, 7); // Rough monochrome I
        assertEquals(0x601, controller.getArtFilterNumber());
        assertEquals(View.VISIBLE, toneTrigger.getVisibility());
        assertEquals(View.VISIBLE, effectTrigger.getVisibility());
        assertEquals(View.GONE, dial.getVisibility());

        effectTrigger.performClick();
        PopupWindow effects = latestPopup();
        LinearLayout items = effects.getContentView().findViewById(R.id.arteffect_root);
        for (int i = 0; i < items.getChildCount(); i++) {
            assertEquals("effect " + i, ImageConstants.digitPatterns[7].contains("" + i), items.getChildAt(i).getVisibility() == View.VISIBLE);
        }
        items.getChildAt(2).performClick(); // pin hole
        waitForPreview();
        assertEquals(ImageConstants.colorCodes[2], controller.getArtEffectNumber());
        effects.getContentView().findViewById(R.id.popupWindow_switch).performClick();
        assertFalse(effects.isShowing());
        assertEquals(View.VISIBLE, ((View) effectTrigger.getParent()).getVisibility());

        toneTrigger.performClick();
        PopupWindow tones = latestPopup();
        ((LinearLayout) tones.getContentView().findViewById(R.id.filterEffect_root)).getChildAt(3).performClick(); // red
        waitForPreview();
        ((LinearLayout) tones.getContentView().findViewById(R.id.colorTone_root)).getChildAt(2).performClick(); // blue
        waitForPreview();
        assertEquals(3, controller.getRoughMonochromeFilterEffect());
        assertEquals(32, controller.getRoughMonochromeColorTone());
        tones.getContentView().findViewById(R.id.popup_close_trigger).performClick();
        assertFalse(tones.isShowing());

        pick(filter, 26); // Part colour I
        assertEquals(0xe01, controller.getArtFilterNumber());
        assertEquals(View.VISIBLE, dial.getVisibility());
        assertEquals(View.GONE, toneTrigger.getVisibility());
        assertEquals(0, controller.getRoughMonochromeFilterEffect());

        // Dramatic tone II keeps its B&W filter / tone popup after a look at the original.
        pick(filter, 18);
        menu(filter.getParent(), R.id.common_actionbar_compare);
        assertEquals(View.GONE, toneTrigger.getVisibility());
        menu(filter.getParent(), R.id.common_actionbar_compare);
        assertEquals(View.VISIBLE, toneTrigger.getVisibility());

        pick(filter, 16); // Gentle sepia takes its own code for effect 3
        effectTrigger.performClick();
        ((LinearLayout) latestPopup().getContentView().findViewById(R.id.arteffect_root)).getChildAt(3).performClick();
        waitForPreview();
        assertEquals(0xef0003, controller.getArtEffectNumber());
    }

    /** The popups of the other screen kinds: their choices reach the filter the same way. */
    private void popupVariant(Class<?> effectPopup, Class<?> tonePopup) throws Exception {
        SelectFilterActivity filter = filterScreen("f.jpg");
        pick(filter, 18); // Dramatic tone II
        ArtFilterController controller = ArtFilterController.getInstance();
        assertEquals(0xa02, controller.getArtFilterNumber());

        filter.findViewById(R.id.artFilter_effect_triggler).performClick();
        PopupWindow effects = latestPopup();
        assertEquals(effectPopup, effects.getClass());
        ((LinearLayout) effects.getContentView().findViewById(R.id.arteffect_root)).getChildAt(1).performClick();
        waitForPreview();
        assertEquals(ImageConstants.colorCodes[1], controller.getArtEffectNumber());
        effects.getContentView().findViewById(R.id.popupWindow_switch).performClick();

        filter.findViewById(R.id.filterE_colorT_triggler).performClick();
        PopupWindow tones = latestPopup();
        assertEquals(tonePopup, tones.getClass());
        ((LinearLayout) tones.getContentView().findViewById(R.id.colorTone_root)).getChildAt(4).performClick();
        waitForPreview();
        assertEquals(64, controller.getRoughMonochromeColorTone());
        tones.getContentView().findViewById(R.id.popup_close_trigger).performClick();
        assertFalse(tones.isShowing());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletPopups() throws Exception {
        popupVariant(ArtEffectTabletPopup.class, FilterEffectPopup.class);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePopups() throws Exception {
        popupVariant(EffectPopupWindow.class, FilterColorToneLandPopupWindow.class);
    }

    /**
     * Compare shows the original until the cover is tapped, Reset goes back to the original, and
     * Select after an edit asks before it drops the edit for a new photo.
     */
    @Test
    public void compareResetAndReselect() throws Exception {
        ActivityController<MainTabActivity> tabs = openFilterScreen(writeJpeg(new File(dcim, "e.jpg"), 800, 600), 0);
        MainTabActivity main = tabs.get();
        SelectFilterActivity filter = (SelectFilterActivity) main.getCurrentActivity();
        ShadowActivity menu = shadowOf((Activity) main);
        ArtFilterController controller = ArtFilterController.getInstance();
        pick(filter, 1); // Pop art I
        assertTrue(main.getMenu().findItem(R.id.common_actionbar_reset).isVisible());

        menu.clickMenuItem(R.id.common_actionbar_compare);
        assertTrue(filter.isShowOriginal());
        View cover = main.findViewById(R.id.hide_layout);
        assertEquals(View.VISIBLE, cover.getVisibility());
        cover.performClick();
        assertFalse(filter.isShowOriginal());
        assertEquals(View.GONE, cover.getVisibility());

        menu.clickMenuItem(R.id.common_actionbar_reset);
        waitForPreview();
        assertEquals(-1, controller.getArtFilterNumber());
        assertFalse(controller.isToolEnabled(R.string.ID_ART_FILTER));

        pick(filter, 5);
        menu.clickMenuItem(R.id.common_actionbar_select);
        assertNull(menu.getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(ImageSelectActivity.class.getName(), menu.getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNotSame(controller, ArtFilterController.getInstance());
    }
}
