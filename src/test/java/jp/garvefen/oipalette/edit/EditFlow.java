package jp.garvefen.oipalette.edit;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.MainTabActivity;
import jp.garvefen.oipalette.jorudan.baseAct.TrimmeActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterService;
import jp.garvefen.oipalette.jorudan.service.ArtFilterThumbnailService;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the edit tests: test photos, the bound services, and running the main looper. */
final class EditFlow {
    static final String MAKE = "TestMake";
    static final String MODEL = "TestModel";

    /** The system keeps a running service alive; the services hold themselves only weakly. */
    private static final java.util.List<Service> RUNNING = new java.util.ArrayList<>();

    private EditFlow() {
    }

    /** A colourful w x h JPEG carrying camera EXIF. */
    static File writeJpeg(File file, int w, int h) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                bitmap.setPixel(x, y, Color.rgb(255 * x / w, 255 * y / h, 128));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_MAKE, MAKE);
        exif.setAttribute(ExifInterface.TAG_MODEL, MODEL);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2020:05:06 07:08:09");
        exif.saveAttributes();
        return file;
    }

    /**
     * Robolectric runs no service on bindService: the four services the filter screen binds are
     * created here and their binders handed to the binding.
     */
    static void provideServices() {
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

    static Bitmap decode(File file) throws IOException {
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            return android.graphics.BitmapFactory.decodeStream(in);
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds; background work (the save task) runs meanwhile. */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        int rounds = 0;
        do {
            idle(50);
            Thread.sleep(20);
        } while (!done.getAsBoolean() && ++rounds < 300);
    }

    /** No progress dialog of the app is showing: the filter or save work it stood for is done. */
    static boolean nothingInProgress() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.ProgressDialog && dialog.isShowing()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The trimming screen as ImageSelectActivity opens it for photo, with ratio thumbnail ratio
     * chosen and Done pressed; returns the edit tabs it opens, filter tab showing.
     */
    static ActivityController<MainTabActivity> openFilterScreen(File photo, int ratio) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimmeActivity.class)
                .setData(Uri.fromFile(photo)).putExtra("Orientation", 0).putExtra("fromWhichActivity", 1);
        TrimmeActivity trim = Robolectric.buildActivity(TrimmeActivity.class, intent).setup().windowFocusChanged(true).get();
        idle(500);
        ((LinearLayout) trim.findViewById(R.id.filter_thumbnail)).getChildAt(ratio).performClick();
        shadowOf(trim).clickMenuItem(R.id.trimme_menu_done);
        ActivityController<MainTabActivity> tabs = started(trim, MainTabActivity.class);
        idle(1500);
        return tabs;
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

    /** Starts the activity that from has just started, as far as a focused window. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
    }
}
