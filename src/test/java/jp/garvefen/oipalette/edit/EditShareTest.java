/*
 * Checks the share action on the filter tab after a filter has been applied and share_gps_flag has
 * been turned on. Share must write OIP000001.jpg still carrying the photo's latitude, and must
 * start a chooser that wraps a SEND intent pointing at that file. The test waits for EditFlow to
 * report no work in progress before it looks at either.
 */
package jp.garvefen.oipalette.edit;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import jp.garvefen.oipalette.FilterResult;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.MainTabActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SelectFilterActivity;

import static jp.garvefen.oipalette.edit.EditFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { TabHosting.RealTabHost.class, TabHosting.RealTabSpec.class, TabHosting.RealTabActivity.class,
        TabHosting.RealActivityGroup.class, TabHosting.ParentActivity.class, TabHosting.NoSdkSandbox.class })
public class EditShareTest {

    /**
     * Share saves the filtered photo, keeping its location as share_gps_flag asks, then offers it to a chooser as
     * image/jpeg through the FileProvider.
     */
    @Test
    public void shareSavesThenOpensChooser() throws Exception {
        File photo = writeJpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "b.jpg"), 800, 600);
        ActivityController<MainTabActivity> tabs = openFilterScreen(photo, 0);
        SelectFilterActivity filter = (SelectFilterActivity) tabs.get().getCurrentActivity();
        ((LinearLayout) filter.findViewById(R.id.filter_thumbnail)).getChildAt(3).performClick(); // Soft focus
        idleUntil(EditFlow::nothingInProgress);

        // The flag is written before Share is pressed, so the save made by Share sees it.
        PreferenceManager.getDefaultSharedPreferences(filter).edit().putBoolean("share_gps_flag", true).commit();
        shadowOf((Activity) tabs.get()).clickMenuItem(R.id.common_actionbar_share);
        idleUntil(EditFlow::nothingInProgress);

        // No OIP file exists before this test saves, so Share writes the first number.
        File saved = new File(FilterResult.getAppFolderPath(filter), "OIP000001.jpg");
        assertTrue(saved.exists());
        // EXIF stores the latitude as rational degrees, minutes and seconds, and this value must
        // survive into the saved copy.
        assertEquals("35/1,40/1,0/1", new ExifInterface(saved.getPath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        Intent chooser = shadowOf((Activity) tabs.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the app's FileProvider authority rather than a file
        // path, and its path ends with the saved name.
        assertEquals("jp.garvefen.oipalette.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/OIP000001.jpg"));
    }
}
