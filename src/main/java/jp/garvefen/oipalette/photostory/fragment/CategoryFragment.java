/*
 * Shows one photo-story category as a header image, a name, a description and a grid of template
 * thumbnails, and opens PhotoStoryActivity for the template the user taps. newInstance stores the
 * category in the arguments, and onCreate reads it back. onCreateView then binds the views, picks
 * the column count and spacing by screen size, sizes the grid and attaches the click listener.
 * onActivityCreated fills the grid through populateTemplates, which needs both the category and
 * the bound views. When the started activity returns RESULT_OK, the host activity is finished.
 */
package jp.garvefen.oipalette.photostory.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.HomeActivity;
import jp.garvefen.oipalette.jorudan.baseAct.ImageUtils;
import jp.garvefen.oipalette.jorudan.baseAct.TrimmeActivity;
import jp.garvefen.oipalette.layoutcategory.LayoutCategoryAdapter;
import jp.garvefen.oipalette.frame.ViewUtils;
import jp.garvefen.oipalette.photostory.activity.PhotoStoryActivity;
import jp.garvefen.oipalette.photostory.view.PhotoStoryLayout;

/**
 * ストーリー種類選択画面
 */
public class CategoryFragment extends Fragment {

    /**
     * The view fields are null until bindViews runs from onCreateView, and every later method
     * writes through them.
     */
    private TextView categoryName;
    private TextView categoryDescribe;
    private ImageView categoryImage;
    private GridView categoryGridView;
    /**
     * Set in onCreate from the "layoutCategory" argument; it stays null when the fragment was
     * created without arguments.
     */
    private PhotoStoryLayout.LayoutMode category;
    /**
     * Created in populateTemplates; the click listener reads the tapped template from it by grid
     * position, so clicks depend on populateTemplates having run.
     */
    private LayoutCategoryAdapter adapter;

    /**
     * These initial values only hold until bindViews replaces them: a phone gets 4 columns with
     * spacing 1, and a large screen gets 8 columns with spacing 14.
     */
    private int columnCount = 4;
    private int spacing = 2;

    /**
     * Takes the top of the window's visible display frame as the status bar height and falls back
     * to the platform "dimen" resources only when that top is 0. It needs an attached activity
     * because it calls getActivity().getWindow().
     */
    private int getStatusBarHeight() {
        Rect rectangle = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        // A top of 0 is the only case that reaches the resource lookup; an identifier of 0 means
        // the resource is missing, so its height stays 0.
        if (statusBarHeight == 0) {
            Resources resources = getResources();

            int statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeightPixelSize = 0;
            if (statusBarHeightId > 0) {
                statusBarHeightPixelSize = resources.getDimensionPixelSize(statusBarHeightId);
            }
            statusBarHeight = statusBarHeightPixelSize;
            int systemBarHeight = 0;
            int systemBarHeightId = resources.getIdentifier("system_bar_height", "dimen", "android");
            if(systemBarHeightId > 0) {
                systemBarHeight = resources.getDimensionPixelSize(systemBarHeightId);
            }
            int navigationBarHeight = 0;
            int navigationBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if(navigationBarHeightId > 0) {
                navigationBarHeight = resources.getDimensionPixelSize(navigationBarHeightId);
            }

            // When the status, system and navigation bar dimensions are all equal, for example all
            // 0 because none was found, the fallback result is forced to 0.
            if (statusBarHeightPixelSize == systemBarHeight
                    && statusBarHeightPixelSize == navigationBarHeight
                    && systemBarHeight == navigationBarHeight) {
                statusBarHeight = 0;
            }
            // A system bar dimension with no positive navigation bar dimension also yields 0, even
            // if status_bar_height was found.
            if ((systemBarHeight > 0) && (navigationBarHeight <= 0)) {
                statusBarHeight = 0;
            }
        }
        AppLog.logIfDebug(TrimmeActivity.TAG, "statusBarHeight = " + statusBarHeight);
        return statusBarHeight;
    }

    /**
     * Needs category and the bound views, so it must run after onCreate and onCreateView. Switching on a null
     * category throws NullPointerException. The order of the adds is the grid order, and item
     * clicks look templates up by that position. The name and description default to the STANDARD
     * strings, which only that case leaves unchanged.
     */
    private void populateTemplates() {
        List<LayoutCategoryAdapter.LayoutFrame> images = new ArrayList<>();
        int nameId = R.string.ID_STORY_TEMPLATE_STANDARD;
        int describeId = R.string.ID_STORY_TEMPLATE_STANDARD_DESCRIPTION;
        int imageId = R.drawable.ps_01_standard_phone;

        // STANDARD adds 16 templates, ZOOM_IN_OUT 8, LAYOUT 12 and FUN_FRAME 7. A LayoutMode value
        // with no case here leaves the grid empty and shows the STANDARD texts with the phone
        // image.
        switch (category){
            case STANDARD:
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_2div_43_0);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_3div_43_0);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_2div_11_0);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_3div_11_0);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_2div_43_90);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_3div_43_90);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_2div_11_90);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_3div_11_90);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_2div_43_180);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_3div_43_180);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_2div_11_180);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_3div_11_180);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_2div_43_270);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_3div_43_270);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_2div_11_270);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_standard_3div_11_270);

                imageId = ImageUtils.isLargeScreen(getActivity())
                ? R.drawable.ps_01_standard_tablet : R.drawable.ps_01_standard_phone;
            break;

            case ZOOM_IN_OUT:
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_zoominout_43_0);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_zoominout_43_90);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_zoominout_43_180);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_zoominout_43_270);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_zoominout_169_0);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_zoominout_169_90);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_zoominout_169_180);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_zoominout_169_270);

                imageId = ImageUtils.isLargeScreen(getActivity()) ? R.drawable.ps_01_zoominout_tablet
                        : R.drawable.ps_01_zoominout_phone;
                nameId = R.string.ID_STORY_TEMPLATE_ZOOMIN_OUT;
                describeId = R.string.ID_STORY_TEMPLATE_ZOOMIN_OUT_DESCRIPTION;
                break;

            case LAYOUT:
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_layout1_3div_32_0);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_layout1_3div_32_90);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_layout2_2div_32_0);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_layout2_2div_32_90);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_layout3_2div_32_0);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_layout3_2div_32_90);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_layout3_2div_32_180);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_layout3_2div_32_270);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_layout4_2div_32_0);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_layout4_2div_32_90);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_layout4_2div_32_180);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_layout4_2div_32_270);
                imageId = ImageUtils.isLargeScreen(getActivity()) ? R.drawable.ps_01_layout_tablet
                        : R.drawable.ps_01_layout_phone;
                nameId = R.string.ID_STORY_TEMPLATE_LAYOUT;
                describeId = R.string.ID_STORY_TEMPLATE_LAYOUT_DESCRIPTION;
                break;

            case FUN_FRAME:
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_funframe_instant);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_funframe_film);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_funframe_2div_43_0);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_funframe_2div_43_90);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_funframe_4div_11);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_funframe_5div_169_0);
                images.add(LayoutCategoryAdapter.LayoutFrame.layout_frame_funframe_5div_169_90);
                imageId = ImageUtils.isLargeScreen(getActivity()) ? R.drawable.ps_01_funframe_tablet
                        : R.drawable.ps_01_funframe_phone;
                nameId = R.string.ID_STORY_TEMPLATE_FUNFRAME;
                describeId = R.string.ID_STORY_TEMPLATE_FUNFRAME_DESCRIPTION;
                break;
        }

        categoryImage.setImageResource(imageId);
        categoryName.setText(nameId);
        categoryDescribe.setText(describeId);
        // The header height is 278 dp on a large screen and 185 dp otherwise, converted to pixels;
        // the cast requires the image's parent to be a LinearLayout, or it throws
        // ClassCastException.
        int cateImageHeight = ImageUtils.isLargeScreen(getActivity()) ? ViewUtils.dpToPx(getActivity(), 278) : ViewUtils.dpToPx(getActivity(), 185);
        LinearLayout.LayoutParams cateImageHeightParams = (LinearLayout.LayoutParams) categoryImage.getLayoutParams();
        cateImageHeightParams.height = cateImageHeight;
        categoryImage.setLayoutParams(cateImageHeightParams);
        adapter = new LayoutCategoryAdapter(images);
        categoryGridView.setAdapter(adapter);
    }

    /**
     * Derives a side margin from the screen width left over after one row of thumbnails, then
     * narrows the grid and the description by that margin. It must run after bindViews has set
     * columnCount and spacing.
     */
    private void adjustGridSize() {
        Bitmap bitmap;
        // Only the width of this one drawable is read, and it stands for the width of every
        // thumbnail in the grid.
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ps_02_standard_2div_43_0);
        int thumbnailWidth = bitmap.getWidth();
        int spaceWidth = (columnCount + spacing) * 2;

        // The added (columnCount + spacing) * 2 cancels out below, so space depends only on
        // thumbnailWidth * columnCount.
        int itemWidth = (thumbnailWidth * columnCount) + (columnCount + spacing) * 2;
        Point displaySize = ImageUtils.getDisplaySize(getActivity());

        int gridViewWidth = displaySize.x;
        // In landscape the width is rebuilt as displaySize.y plus the navigation and status bar
        // heights, and displaySize.x is overwritten so the grid width below uses the same value.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            int navBarHeight = ImageUtils.getNavigationBarSize(getActivity(), getResources().getConfiguration().orientation);
            int statusBarHeight = getStatusBarHeight();
            displaySize.x = displaySize.y + navBarHeight + statusBarHeight;
            gridViewWidth = displaySize.x;
        }

        // Phone example: thumbnail width 200, screen width 1080, 4 columns and spacing 1 give
        // space = (1080 - 800) / 10 = 28, with integer division dropping any remainder.
        int space =  (gridViewWidth - (itemWidth - (columnCount + spacing) * 2)) / spaceWidth;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) categoryGridView.getLayoutParams();
        // Continuing the example, the grid width becomes 1080 - 28 * 2 * 1 = 1024 pixels.
        params.width = displaySize.x - (space * 2 * spacing);
        categoryGridView.setLayoutParams(params);

        LinearLayout.LayoutParams describeParams = (LinearLayout.LayoutParams) categoryDescribe.getLayoutParams();
        // The description is narrower than the grid by one margin on each side; in the example
        // that is 1024 - 56 = 968 pixels.
        describeParams.width = params.width - (2 * space);
        categoryDescribe.setLayoutParams(describeParams);
    }

    private void setupItemClick() {
        // The position passed to the listener indexes the adapter list built in populateTemplates,
        // so the tapped thumbnail and the template sent match.
        categoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LayoutCategoryAdapter.LayoutFrame template = (LayoutCategoryAdapter.LayoutFrame) adapter.getItem(position);
                Intent intent = new Intent(getActivity(), PhotoStoryActivity.class);
                intent.putExtra("selectedCategory", template);
                // Request code 100 must match the check in onActivityResult.
                startActivityForResult(intent, 100);
            }
        });
    }

    /**
     * Binds the four views from the inflated layout, then sets columnCount and spacing, which
     * adjustGridSize reads; setNumColumns must be given the same count as columnCount or the
     * margin math no longer fits the grid.
     */
    private void bindViews(View view) {
        categoryName = (TextView) view.findViewById(R.id.category_name);
        categoryDescribe = (TextView) view.findViewById(R.id.category_describe);
        categoryImage = (ImageView) view.findViewById(R.id.category_image);
        categoryGridView = (GridView) view.findViewById(R.id.category_gridview);

        // A large screen also gets 30 dp of padding above and below the header image.
        if (ImageUtils.isLargeScreen(getActivity())) {
            columnCount = 8;
            spacing = 14;
            categoryGridView.setNumColumns(8);
            int topBottom = HomeActivity.dpToPx(getActivity(), 30);
            categoryImage.setPadding(0, topBottom, 0, topBottom);
        } else {
            columnCount = 4;
            spacing = 1;
            categoryGridView.setNumColumns(4);
        }
        // Called last so it sees the column count and spacing chosen just above.
        adjustGridSize();
    }

    /**
     *  Photo Story 選択画面のフラグメントを生成する
     */
    public static CategoryFragment newInstance(PhotoStoryLayout.LayoutMode category) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        // The key "layoutCategory" must match the one read in onCreate.
        args.putSerializable("layoutCategory", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        populateTemplates();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 100 calls finish on getActivity(); a cancel or any other result
        // keeps this screen.
        if(requestCode == 100 && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = (PhotoStoryLayout.LayoutMode) getArguments().getSerializable("layoutCategory");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_category, container, false);
        bindViews(view);
        setupItemClick();

        return view;
    }
}
