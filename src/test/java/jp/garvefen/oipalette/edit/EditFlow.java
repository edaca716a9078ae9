package jp.garvefen.oipalette.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import jp.garvefen.oipalette.FilterResult;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.MainTabActivity;
import jp.garvefen.oipalette.jorudan.baseAct.TrimmeActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterService;
import jp.garvefen.oipalette.jorudan.service.ArtFilterThumbnailService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the edit, tone and sign tests: test photos, the bound services, the trimming screen and the edit
 * tabs it opens, the save, and running the main looper.
 */
public final class EditFlow {
    static final String MAKE = "TestMake";
    static final String MODEL = "TestModel";

    /** The system keeps a running service alive; the services hold themselves only weakly. */
    private static final java.util.List<Service> RUNNING = new java.util.ArrayList<>();

    private EditFlow() {
    }

    /** A colourful w x h JPEG carrying camera EXIF and a location. */
    static File writeJpeg(File file, int w, int h) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bitmap.setPixel(x, y, Color.rgb(255 * x / w, 255 * y / h, 128));
            }
        }
        return writeJpeg(file, bitmap, 95, ExifInterface.TAG_MAKE, MAKE, ExifInterface.TAG_MODEL, MODEL,
                ExifInterface.TAG_DATETIME_ORIGINAL, "2020:05:06 07:08:09",
                ExifInterface.TAG_GPS_LATITUDE, "35/1,40/1,0/1", ExifInterface.TAG_GPS_LATITUDE_REF, "N",
                ExifInterface.TAG_GPS_LONGITUDE, "139/1,45/1,0/1", ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
    }

    /** Writes the bitmap to file (its folder made) as a JPEG of the quality, with the EXIF tags given as tag, value pairs. */
    public static File writeJpeg(File file, Bitmap bitmap, int quality, String... exifTags) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        if (exifTags.length > 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            for (int i = 0; i < exifTags.length; i += 2) {
                exif.setAttribute(exifTags[i], exifTags[i + 1]);
            }
            exif.saveAttributes();
        }
        return file;
    }

    /**
     * Robolectric runs no service on bindService: the four services the edit screen binds are
     * created here and their binders handed to the binding.
     */
    public static void provideServices() {
        RUNNING.clear();
        Application app = RuntimeEnvironment.getApplication();
        Class<?>[] types = { ArtFilterService.class, ArtFilterThumbnailService.ArtFilterThumbnailService1.class,
                ArtFilterThumbnailService.ArtFilterThumbnailService2.class, ArtFilterThumbnailService.ArtFilterThumbnailService3.class };
        for (Class<?> type : types) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceType = (Class<? extends Service>) type;
            Intent intent = new Intent(app, serviceType);
            Service service = Robolectric.buildService(serviceType, intent).create().get();
            RUNNING.add(service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceType),
                    service.onBind(intent));
        }
    }

    public static Bitmap decode(File file) throws IOException {
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            return android.graphics.BitmapFactory.decodeStream(in);
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; background work (the save task) runs meanwhile. */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        int rounds = 0;
        do {
            idle(50);
            Thread.sleep(20);
        } while (!done.getAsBoolean() && ++rounds < 300);
    }

    /** No progress dialog of the app is showing: the filter or save work it stood for is done. */
    public static boolean nothingInProgress() {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.ProgressDialog && dialog.isShowing()) {
                return false;
            }
        }
        return true;
    }

    /** The message of the alert dialog shown last. */
    public static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    public static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** A finger put down on the view at the first point, moved through the others and lifted at the last. */
    public static void stroke(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        int last = xy.length - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
    }

    /** The trimming screen as ImageSelectActivity opens it for photo, shown with the focus. */
    public static TrimmeActivity startTrimming(File photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimmeActivity.class)
                .setData(Uri.fromFile(photo)).putExtra("Orientation", 0).putExtra("fromWhichActivity", 1);
        TrimmeActivity trim = Robolectric.buildActivity(TrimmeActivity.class, intent).setup().windowFocusChanged(true).get();
        idle(500);
        return trim;
    }

    /** Presses Done on the trimming screen and opens the edit tabs with the intent it sends, first tab showing. */
    public static ActivityController<MainTabActivity> finishTrimming(TrimmeActivity trim) {
        shadowOf(trim).clickMenuItem(R.id.trimme_menu_done);
        ActivityController<MainTabActivity> tabs = started(trim, MainTabActivity.class);
        idle(1500);
        return tabs;
    }

    /**
     * The trimming screen as ImageSelectActivity opens it for photo, with ratio thumbnail ratio
     * chosen and Done pressed; returns the edit tabs it opens, filter tab showing. The services are provided.
     */
    static ActivityController<MainTabActivity> openFilterScreen(File photo, int ratio) {
        provideServices();
        TrimmeActivity trim = startTrimming(photo);
        ((LinearLayout) trim.findViewById(R.id.filter_thumbnail)).getChildAt(ratio).performClick();
        return finishTrimming(trim);
    }

    /** Clicks the tab at the index and returns its activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tab(MainTabActivity tabs, int index) {
        tabs.getTabWidget().getChildTabViewAt(index).performClick();
        idle(500);
        return (T) tabs.getCurrentActivity();
    }

    /** Mean difference per channel between out and the part of in from (x, y) that out shows, scaled. */
    static int meanDifference(Bitmap out, Bitmap in, int x, int y, float scale) {
        long sum = 0;
        int n = 0;
        for (int v = 0; v < out.getHeight(); v += 8) {
            for (int u = 0; u < out.getWidth(); u += 8) {
                int a = out.getPixel(u, v);
                int b = in.getPixel(Math.min(in.getWidth() - 1, x + (int) (u * scale)), Math.min(in.getHeight() - 1, y + (int) (v * scale)));
                sum += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b));
                n += 3;
            }
        }
        return (int) (sum / n);
    }

    /** Whether each channel of the pixel is within tolerance of the colour's. */
    public static boolean near(int actual, int expected, int tolerance) {
        return Math.abs(Color.red(actual) - Color.red(expected)) <= tolerance
                && Math.abs(Color.green(actual) - Color.green(expected)) <= tolerance
                && Math.abs(Color.blue(actual) - Color.blue(expected)) <= tolerance;
    }

    /** Starts the activity that from has just started, as far as a focused window. */
    public static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("expected " + type.getSimpleName() + " started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
    }

    /** Chooses the action bar item with the id, as a tap on it does. */
    public static void menu(Activity tabs, int id) {
        idle(1100);
        shadowOf(tabs).clickMenuItem(id);
        idle(500);
    }

    /** Chooses Save in the action bar as a user does and confirms it; returns the file the save writes. */
    public static File confirmSave(Activity tabs) {
        menu(tabs, R.id.common_actionbar_save);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("save asks for confirmation", dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return new File(FilterResult.getAppFolderPath(tabs), "OIP000001.jpg");
    }

    /** Saves as a user does, waits while the save shows its progress and returns the one photo written. */
    public static Bitmap save(Activity tabs) throws Exception {
        File saved = confirmSave(tabs);
        idle(100);
        assertTrue("save shows its progress", ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        idleUntil(() -> nothingInProgress() && saved.exists());
        String[] photos = saved.getParentFile().list((dir, name) -> name.startsWith("OIP") && name.endsWith(".jpg"));
        assertEquals("one photo saved", 1, photos == null ? 0 : photos.length);
        Bitmap out = decode(saved);
        assertNotNull("a photo was saved", out);
        return out;
    }
}
