/*
 * Shows the home screen, which has a settings button and two tiles that open the image picker and
 * the photo story layout picker. onCreate inflates the layout and then calls setupViews, which
 * fills the fields and chooses sizes and images for large or small screens. Only after that does
 * setupClickListeners use those fields, so that order must hold. Each resume shows a one-time save
 * location notice before StoryCache.createInstance runs. A first back press only shows an exit
 * hint, and focus changes fix the screen orientation.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.garvefen.oipalette.AppPreferences;
import jp.garvefen.oipalette.OIShareApplication;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.frame.StoryCache;
import jp.garvefen.oipalette.photostory.activity.PhotoStoryLayoutPickerActivity;
import jp.garvefen.oipalette.view.ToastUtil;

public class HomeActivity extends androidx.appcompat.app.AppCompatActivity {
    private ImageView settingsButton;
    /**
     * Set by the first back press, and cleared when the exit hint toast hides, on pause and in
     * onCreate. While it is true, the next back press goes to the default handling.
     */
    private boolean exitPending;
    private RelativeLayout photoStoryLayout;
    private RelativeLayout editPhotoLayout;

    /**
     * Converts dp to whole pixels by adding 0.5 before the int cast. For example, 40 dp at density
     * 2.0 gives 80.5 and then 80, and at density 1.5 gives 60.5 and then 60. Rounding to nearest
     * holds for non-negative results, because the cast truncates toward zero.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) ((context.getResources().getDisplayMetrics().density * dp) + 0.5f);
    }

    private void resetExitFlag() {
        this.exitPending = false;
    }

    private void setupClickListeners() {
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        editPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, ImageSelectActivity.class);
                startActivity(intent);
            }
        });

        photoStoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, PhotoStoryLayoutPickerActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Must run after setContentView, because every lookup reads the inflated layout. It also
     * assigns the three fields that setupClickListeners later dereferences.
     */
    private void setupViews() {
        ImageView titleImage = findViewById(R.id.image_title);
        settingsButton = findViewById(R.id.image_settings);
        editPhotoLayout = findViewById(R.id.edit_photo);
        photoStoryLayout = findViewById(R.id.photo_story);
        ImageView imageEditPhoto = findViewById(R.id.image_edit_photo);
        ImageView imagePhotoStory = findViewById(R.id.image_photo_story);
        LinearLayout layoutEditPhoto = findViewById(R.id.layout_edit_photo);
        LinearLayout layoutPhotoStory = findViewById(R.id.layout_photo_story);
        TextView tvEditPhoto = findViewById(R.id.tv_edit_photo);
        TextView tvEditPhotoDescribe = findViewById(R.id.tv_edit_photo_describe);
        TextView tvPhotoStory = findViewById(R.id.tv_photo_story);
        TextView tvPhotoStoryDescribe = findViewById(R.id.tv_photo_story_describe);
        float tabletTitleSize = 20f;
        float tabletDescribeSize = 12f;
        float phoneTitleSize = 16f;
        float phoneDescribeSize = 10f;
        int tabletPadding = dpToPx(this, 40f);

        // Large screens get left padding on both text columns, larger text and tablet images.
        // Their tile backgrounds are left to applyTabletBackgrounds because they depend on
        // orientation. Small screens keep the layout's own padding and use one fixed background
        // for both tiles.
        if (ImageUtils.isLargeScreen(this)) {
            layoutEditPhoto.setPadding(tabletPadding, 0, 0, 0);
            layoutPhotoStory.setPadding(tabletPadding, 0, 0, 0);
            tvEditPhoto.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tabletTitleSize);
            tvPhotoStory.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tabletTitleSize);
            tvEditPhotoDescribe.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tabletDescribeSize);
            tvPhotoStoryDescribe.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tabletDescribeSize);
            titleImage.setImageResource(R.drawable.hm_01_title_tablet);
            settingsButton.setImageResource(R.drawable.topbtn_setting_selector_tablet);
            imageEditPhoto.setImageResource(R.drawable.hm_11_editphoto_tablet);
            imagePhotoStory.setImageResource(R.drawable.hm_12_photostory_tablet);
            applyTabletBackgrounds();
        } else {
            tvEditPhoto.setTextSize(TypedValue.COMPLEX_UNIT_DIP, phoneTitleSize);
            tvPhotoStory.setTextSize(TypedValue.COMPLEX_UNIT_DIP, phoneTitleSize);
            tvEditPhotoDescribe.setTextSize(TypedValue.COMPLEX_UNIT_DIP, phoneDescribeSize);
            tvPhotoStoryDescribe.setTextSize(TypedValue.COMPLEX_UNIT_DIP, phoneDescribeSize);
            titleImage.setImageResource(R.drawable.hm_01_title_phone);
            settingsButton.setImageResource(R.drawable.topbtn_setting_selector_phone);
            editPhotoLayout.setBackgroundResource(R.drawable.home_edit_photo_selector_phone);
            photoStoryLayout.setBackgroundResource(R.drawable.home_edit_photo_selector_phone);
            imageEditPhoto.setImageResource(R.drawable.hm_11_editphoto_phone);
            imagePhotoStory.setImageResource(R.drawable.hm_12_photostory_phone);
        }
    }

    /**
     * The preference flag makes the notice appear once. The first call sets the flag before
     * showing the dialog, and StoryCache.createInstance waits for the close button. Every later
     * call skips the dialog and calls createInstance at once.
     */
    private void showSaveLocationDialog() {
        AppPreferences appPreferences = ((OIShareApplication) getApplication()).getPreference();
        if (appPreferences.getBoolean("is.ChangeSaveDestinationMessage")) {
            StoryCache.createInstance();
            return;
        }
        appPreferences.setBoolean("is.ChangeSaveDestinationMessage", true);
        // Neither back nor an outside touch dismisses the dialog, so the close button is the only
        // path to createInstance.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setCancelable(false);
        builder.setMessage(R.string.IDS_MSG_CHANGE_SAVE_LOCATION);
        builder.setPositiveButton(R.string.ID_CLOSE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                StoryCache.createInstance();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The font size is adjusted in the show listener, once the dialog is displayed.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Utilities.setDialogFontSize(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Chooses the tile background by orientation, on large screens only. Landscape uses the
     * horizontal variant and portrait the vertical one. Any other orientation value keeps the
     * current backgrounds.
     */
    private void applyTabletBackgrounds() {
        if (!ImageUtils.isLargeScreen(this)) {
            return;
        }
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                editPhotoLayout.setBackgroundResource(R.drawable.home_edit_photo_selector_tablet_v);
                photoStoryLayout.setBackgroundResource(R.drawable.home_edit_photo_selector_tablet_v);
                return;
            }
            return;
        }
        editPhotoLayout.setBackgroundResource(R.drawable.home_edit_photo_selector_tablet_h);
        photoStoryLayout.setBackgroundResource(R.drawable.home_edit_photo_selector_tablet_h);
    }

    /**
     * When the activity receives a configuration change itself, the tablet backgrounds are
     * refreshed for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyTabletBackgrounds();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setupViews();
        setupClickListeners();
        resetExitFlag();
    }

    /**
     * Handles back as press twice to exit. A back release with no hint pending shows the exit
     * toast, sets exitPending and consumes the event. A back release while the hint is pending, or
     * any other key, goes to the superclass. The flag clears when the toast hides, so the second
     * press must come while the toast is still visible.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || this.exitPending) {
            return super.onKeyUp(keyCode, event);
        }
        Toast toast = ToastUtil.makeToast(this, getResources().getString(R.string.ID_EXIT_APP_MESSAGE), Toast.LENGTH_SHORT);
        // Toast.addCallback exists only from API 30, so older versions detect the hiding through
        // the view wrapper instead.
        if (Build.VERSION_CODES.R > Build.VERSION.SDK_INT) {
            // Wrap the toast's view so its detachment signals that the toast was hidden
            toast.setView(new FrameLayout(this) {
                {
                    addView(toast.getView());
                }

                @Override
                public void onDetachedFromWindow() {
                    super.onDetachedFromWindow();
                    exitPending = false;
                }
            });
        } else {
            toast.addCallback(new Toast.Callback() {
                @Override
                public void onToastHidden() {
                    super.onToastHidden();
                    exitPending = false;
                }
            });
        }
        toast.show();
        // The flag is set right after show, while the hide callbacks fire only later, so they
        // cannot clear it before it is set.
        this.exitPending = true;
        return true;
    }

    /**
     * Leaving the screen drops a pending exit, so a back press after returning shows the hint
     * again.
     */
    protected void onPause() {
        super.onPause();
        resetExitFlag();
    }

    /**
     * Runs on every resume, so the notice check and StoryCache.createInstance repeat each time the
     * screen returns to the foreground.
     */
    protected void onResume() {
        super.onResume();
        showSaveLocationDialog();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // A missing setting yields the default -99, which is not 0 and therefore counts as
            // auto rotation on. Only an explicit 0 means rotation is locked.
            int autoRotationState = Settings.System.getInt(getContentResolver(), "accelerometer_rotation", -99);
            boolean isAutoRotation = autoRotationState != 0;

            // Only large screens with auto rotation follow the sensor. Every small screen, and any
            // large screen with rotation locked, is pinned to portrait.
            if (ImageUtils.isLargeScreen(this) && isAutoRotation) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
}
