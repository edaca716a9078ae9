/*
 * Splash screen at launch. onCreate ends at once if the task was only brought to the front.
 * Otherwise it picks the splash image for the current orientation, rescales the image view to the
 * screen width after layout, and installs a crash handler. After splashDelayMs it opens
 * PromptUpdateActivity for result 1010. Result 1 opens a store page, result 2 launches another
 * installed app, and any other result moves on to the permission check or the home screen. A back
 * press sets backPressed, which stops both the delayed prompt and the next-screen launch.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.garvefen.oipalette.CrashDumpHandler;
import jp.garvefen.oipalette.OIShareApplication;
import jp.garvefen.oipalette.R;

public class WelcomActivity extends Activity {

    private RelativeLayout rootLayout;
    private ImageView splashImage;
    
    /**
     * Delay in milliseconds before the update prompt opens.
     */
    private int splashDelayMs = 2000;
    /**
     * Recomputed each time the window gains focus.
     */
    private boolean autoRotate = false;
    /**
     * Read by the delayed runnable and by launchNextScreen, so one back press prevents any later
     * screen from opening.
     */
    private boolean backPressed = false;
    private boolean hasLaunched = false;

    private void finishWelcome() {
        WelcomActivity.this.finish();
    }

    /**
     * API 23 (M) and higher go through CheckPermissionsActivity first; lower levels open
     * HomeActivity directly. The splash finishes in both cases.
     */
    private void launchNextScreen() {
        if (!backPressed) {
            if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                Intent intent = new Intent(WelcomActivity.this, CheckPermissionsActivity.class);
                startActivity(intent);
                finishWelcome();
            } else {
                Intent intent = new Intent(WelcomActivity.this, HomeActivity.class);
                startActivity(intent);
                finishWelcome();
            }
        }
    }

    /**
     * Only when the bitmap is narrower than the screen does it keep the bottom part that matches
     * the screen's aspect ratio. Example: a 1000x800 bitmap on a 1280x800 screen gives ratio
     * 0.625, cropHeight 625 and top 175, so rows 175 to 799 are kept. If the bitmap is too short
     * (top < 0), the full height is kept instead.
     */
    private void setLandscapeImage() {
        Bitmap origBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.landscape);
        Display display = getWindowManager().getDefaultDisplay();
        int splashLargeScreenWidth = display.getWidth();
        int splashLargeScreenHeight = display.getHeight();

        int cropHeight;

        if (origBitmap.getWidth() < splashLargeScreenWidth) {
            float ratio = splashLargeScreenHeight * 1.0f / splashLargeScreenWidth;
            cropHeight = (int) (origBitmap.getWidth() * ratio);
            int top = origBitmap.getHeight() - cropHeight;
            if (top < 0) {
                top = 0;
                cropHeight = origBitmap.getHeight();
            }
            origBitmap = Bitmap.createBitmap(origBitmap, 0, top, origBitmap.getWidth(), cropHeight);
            splashImage.setImageBitmap(origBitmap);
        } else {
            splashImage.setImageBitmap(origBitmap);
        }
    }

    /**
     * Landscape on a screen that is not large leaves the current image unchanged, and so does an
     * undefined orientation.
     */
    private void updateSplashLayout() {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // large screen
                if(ImageUtils.isLargeScreen(this)) {
                    setLandscapeImage();
                }
            } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                splashImage.setImageResource(R.drawable.portrait);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1010 matches the request code used by the delayed launch in onCreate.
        if ( 1010 == requestCode) {
            if(1 == resultCode) {
                // update
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The market: URI is tried first. If no app handles it, startActivity
                        // throws and the https store URL is tried. If that also fails, only a
                        // stack trace is printed.
                        try {
                            intent.setData(Uri.parse("market://details?id=com.omdigitalsolutions.oishare"));
                            startActivity(intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.omdigitalsolutions.oishare"));
                                startActivity(intent);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }

                }, 100);
                finish();
            } else if (2 == resultCode) {
                // open
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Returns null when that package is not installed; then nothing opens, and
                        // the splash has already finished.
                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.omdigitalsolutions.oishare");
                        if (intent != null) {
                            intent.putExtra("IntentDataStartFromModule", getPackageName());
                            // The launched app starts in a fresh task, and the extra tells it
                            // which package started it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }

                }, 100);
                finish();
            } else {
                // Any other code, including RESULT_CANCELED (0) and RESULT_OK (-1), continues the
                // normal start-up path.
                launchNextScreen();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-picks the splash image for the new orientation without recreating the activity.
        updateSplashLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcom);
        // Set when the app is relaunched while its task already exists; finishing here avoids
        // showing a second splash over the existing screens.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
            finish();
            return;
        }

        rootLayout = (RelativeLayout) findViewById(R.id.welcom_root);
        splashImage = (ImageView) findViewById(R.id.imageView_splash);
        backPressed = false;

        updateSplashLayout();

        // Waits for a layout pass where the screen width and both view sizes are positive, then
        // scales the view by screenWidth / viewWidth while keeping its aspect ratio. Example: a
        // 540x960 view on a 1080-wide screen gives multiple 2.0 and a size of 1080x1920. Passes
        // with zero sizes leave the listener registered.
        splashImage.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        Display display = getWindowManager().getDefaultDisplay();
                        int splashLargeScreenWidth = display.getWidth();
                        ViewGroup.LayoutParams imageParams = splashImage.getLayoutParams();

                        int splashWidth = splashImage.getWidth();
                        int splashHeight = splashImage.getHeight();
                        if (splashLargeScreenWidth > 0 && splashWidth > 0 && splashHeight > 0) {
                            double multiple = splashLargeScreenWidth / (double) splashWidth;
                            imageParams.width = (int) (splashWidth * multiple);
                            imageParams.height = (int) (splashHeight * multiple);

                            splashImage.setLayoutParams(imageParams);

                            ViewTreeObserver obs = getWindow().getDecorView().getViewTreeObserver();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                obs.removeOnGlobalLayoutListener(this);
                            } else {
                                obs.removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                });

        OIShareApplication application = (OIShareApplication) getApplication();
        // From here on, uncaught exceptions on every thread in the process go to CrashDumpHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashDumpHandler(application));

        // The Handler binds to the main looper. Finishing the activity does not cancel this
        // runnable, so the backPressed check is what stops it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (backPressed) {
                    return;
                }
                Intent intent = new Intent(WelcomActivity.this, PromptUpdateActivity.class);
                startActivityForResult(intent, 1010);
            }

        }, splashDelayMs);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the first back press acts; the key is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && !backPressed) {
            backPressed = true;
            finishWelcome();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // A missing setting reads as -99, which counts as auto-rotate on, like any non-zero
            // value.
            if (android.provider.Settings.System.getInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, -99) != 0) {
                autoRotate = true;
            } else {
                autoRotate = false;
            }

            // Large screens follow the sensor only when auto-rotate is on and otherwise keep their
            // current request; all other screens are locked to portrait.
            if (ImageUtils.isLargeScreen(this)) {
                if (autoRotate) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }
}
