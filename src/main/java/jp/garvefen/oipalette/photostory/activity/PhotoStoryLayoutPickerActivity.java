/*
 * Shows a picker screen where the user swipes through four photo story layout categories, with a
 * page indicator and a home button that closes the screen. onCreate inflates the layout, looks up
 * the views, wires the button, and then builds the pager. The inner adapter creates one
 * CategoryFragment per page and picks its LayoutMode from the page position. The orientation
 * override repeats the base activity's rule: sensor rotation on large screens with auto-rotate on,
 * otherwise portrait.
 */
package jp.garvefen.oipalette.photostory.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.ImageUtils;
import jp.garvefen.oipalette.photostory.fragment.CategoryFragment;
import jp.garvefen.oipalette.photostory.view.PhotoStoryLayout;
import jp.garvefen.oipalette.view.CirclePageIndicator;

public class PhotoStoryLayoutPickerActivity extends OrientationActivity {

    /** ViewPager with layout categories */
    private ViewPager viewPager;

    /** Home button */
    private ImageView homeButton;

    /** Indicator showing which layout page is current */
    private CirclePageIndicator pageIndicator;

    /** Adapter containing layout categories */
    LayoutPagerAdapter pagerAdapter;


    private void setupPager() {
        pagerAdapter = new LayoutPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // The pager already has its adapter when it is handed to the indicator.
        pageIndicator.setViewPager(viewPager);
    }


    private void setupHomeButton() {
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home only finishes this activity and starts no other screen.
                finish();
            }
        });
    }


    private void findViews() {
        homeButton = (ImageView) findViewById(R.id.image_home);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_story_layout_picker);

        // Order matters here: setupHomeButton and setupPager dereference the fields that findViews
        // fills, so calling them first would throw a NullPointerException.
        findViews();
        setupHomeButton();
        setupPager();
    }


    /**
     * Applies the requested orientation from the device's rotation setting.
     *
     * Same as the base activity.
     *
     * @param hasFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Get accelerometer setting
            boolean accelOn = (Settings.System.getInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, -99) != 0);

            // If the rotation setting is missing, the -99 default is nonzero, so accelOn is true
            // and a large screen still gets SENSOR.
            if (ImageUtils.isLargeScreen(this) && accelOn) {
                // Unlock rotation on large screens when accelerometer is enabled
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                // Lock rotation to portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }


    class LayoutPagerAdapter extends FragmentPagerAdapter {

        public LayoutPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // STANDARD is the fallback for any position outside 0 to 3, although getCount keeps
            // pages within that range.
            PhotoStoryLayout.LayoutMode layoutMode = PhotoStoryLayout.LayoutMode.STANDARD;
            switch (position) {
                case 0:
                    layoutMode = PhotoStoryLayout.LayoutMode.STANDARD;
                    break;
                case 1:
                    layoutMode = PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT;
                    break;
                case 2:
                    layoutMode = PhotoStoryLayout.LayoutMode.LAYOUT;
                    break;
                case 3:
                    layoutMode = PhotoStoryLayout.LayoutMode.FUN_FRAME;
                    break;
            }
            // FragmentPagerAdapter calls getItem only when it has no fragment for that position
            // yet.
            return CategoryFragment.newInstance(layoutMode);
        }

        @Override
        public int getCount() {
            // This count must match the cases in getItem: a fifth page would fall through to
            // STANDARD.
            return 4;
        }
    }
}
