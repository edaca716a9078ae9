/*
 * Runs the whole edit job end to end under Robolectric with native graphics. A 1024x768 JPEG is
 * written to DCIM, and the home screen leads to the photo picker, whose result is handed back to
 * the select screen by hand. The trimming screen then crops the photo square, and the tab screen's
 * filter tab applies a filter before saving. EditFlow's helpers write and decode files, start the
 * next activity and wait for background work, while the TabHosting shadows let the tab screen
 * start its tab activities. The saved file is checked for its shape, its change of colour and the
 * EXIF it keeps.
 */
package jp.garvefen.oipalette.edit;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.view.ViewGroup;

import com.werb.pickphotoview.PickPhotoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.HomeActivity;
import jp.garvefen.oipalette.jorudan.baseAct.ImageSelectActivity;
import jp.garvefen.oipalette.jorudan.baseAct.MainTabActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SelectFilterActivity;
import jp.garvefen.oipalette.jorudan.baseAct.TrimmeActivity;

import static jp.garvefen.oipalette.edit.EditFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { TabHosting.RealTabHost.class, TabHosting.RealTabSpec.class, TabHosting.RealTabActivity.class,
        TabHosting.RealActivityGroup.class, TabHosting.ParentActivity.class, TabHosting.NoSdkSandbox.class })
public class EditJobTest {

    /** Home, pick the DCIM photo, trim it square, choose Gentle sepia, Save: a filtered OIP file with the photo's EXIF but not its location. */
    @Test
    public void photoIsPickedTrimmedFilteredAndSaved() throws Exception {
        // writeJpeg makes the 1024x768 source photo in DCIM/Camera, and the picker is later
        // searched for this same File, so the path must match what the picker lists.
        File photo = writeJpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera/IMG_0001.jpg"), 1024, 768);
        provideServices();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // HomeActivity shows a dialog during setup, and its positive button is pressed before the
        // edit button is touched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        home.findViewById(R.id.edit_photo).performClick();
        ImageSelectActivity select = started(home, ImageSelectActivity.class).get();

        ShadowActivity.IntentForResult pick = shadowOf(select).getNextStartedActivityForResult();
        // The select screen starts the picker for a result under this request code, the same code
        // EditRulesTest expects when a refusal reopens the picker.
        assertEquals(21793, pick.requestCode);
        PickPhotoActivity picker = Robolectric.buildActivity(PickPhotoActivity.class, pick.intent).setup().get();
        // The list is reached by its place in the layout, as the second child of the content
        // view's first child, so a change to PickPhotoActivity's layout breaks these casts.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        int position = 0;
        // Scans the adapter's items until one equals the photo's File; if the photo is not listed,
        // the index runs past the last item.
        while (!photo.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver the picker's result by itself, so the picker's result code
        // and intent are passed to the select screen by hand.
        shadowOf(select).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        ActivityController<TrimmeActivity> trimming = started(select, TrimmeActivity.class);
        idle(500);
        TrimmeActivity trim = trimming.get();
        LinearLayout ratios = trim.findViewById(R.id.filter_thumbnail);
        assertEquals(8, ratios.getChildCount());
        ratios.getChildAt(1).performClick(); // 1:1

        ActivityController<MainTabActivity> tabs = finishTrimming(trim);
        SelectFilterActivity filter = (SelectFilterActivity) tabs.get().getCurrentActivity();
        LinearLayout filters = filter.findViewById(R.id.filter_thumbnail);
        assertEquals(32, filters.getChildCount());
        filters.getChildAt(16).performClick(); // Gentle sepia
        idle(500);
        // The filter's preview must be finished half a second after the tap, before Save is
        // pressed.
        assertTrue(nothingInProgress());
        File saved = confirmSave(tabs.get());
        idleUntil(EditFlow::nothingInProgress);

        assertTrue(saved.exists());
        Bitmap out = decode(saved);
        assertNotNull(out);
        assertEquals(out.getWidth(), out.getHeight());
        // The square middle of the 1024x768 photo, sepia toned: far from the photo's own colours.
        assertTrue(meanDifference(out, decode(photo), 128, 0, 768f / out.getWidth()) > 25);
        ExifInterface exif = new ExifInterface(saved.getPath());
        assertEquals(MAKE, exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals(MODEL, exif.getAttribute(ExifInterface.TAG_MODEL));
        // Location goes only into a shared photo, and only when share_gps_flag is on.
        assertNull(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
    }
}
