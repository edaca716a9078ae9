/*
 * Runs the photo story editor for the LayoutFrame passed in the intent. onCreate builds the cells
 * and the tool fragments. Tapping an empty cell goes to the photo picker, and onActivityResult
 * decodes the chosen file into that cell. The tool fragments call selectArtFilter and selectFrame
 * to re-render the previews. photos holds the unfiltered previews and storyLayout holds the paths;
 * saving decodes each path again at full size, filters it, and passes it with each cell's matrix
 * to FrameComposer. Across recreation, paths go into the Bundle and cell attributes into
 * StoryCache.
 */
package jp.garvefen.oipalette.photostory.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.FilterResult;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.frame.FrameComposer;
import jp.garvefen.oipalette.frame.StoryCache;
import jp.garvefen.oipalette.jorudan.baseAct.ImageSelectActivity;
import jp.garvefen.oipalette.jorudan.baseAct.ImageUtils;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;
import jp.garvefen.oipalette.layoutcategory.LayoutCategoryAdapter;
import jp.garvefen.oipalette.photostory.fragment.ArtFilterFragment;
import jp.garvefen.oipalette.photostory.fragment.FrameFragment;
import jp.garvefen.oipalette.photostory.fragment.SignFragment;
import jp.garvefen.oipalette.photostory.view.PhotoStoryImageView;
import jp.garvefen.oipalette.photostory.view.PhotoStoryLayout;
import jp.garvefen.oipalette.photostory.view.ResetPhotoPopup;
import jp.garvefen.oipalette.view.ToastUtil;
import jp.garvefen.olynativelib.jpegart.JpegArtWrapper;

/**
 * Photo story screen: the layout picked in CategoryFragment ("selectedCategory"), a photo per cell,
 * an art filter, a frame and signs. Save composes the story with FrameComposer into an OIP*.jpg of
 * the app folder and returns RESULT_OK, which also closes the layout picker.
 */
public class PhotoStoryActivity extends OrientationActivity implements PhotoStoryLayout.PhotoStoryEventListener {

    private static final String TAG = PhotoStoryActivity.class.getSimpleName();

    /** Request code of PickPhotoView */
    private static final int REQUEST_PICK_PHOTO = 21793;

    /** Art filter code of the zoom in/out pinhole, drawn as an overlay instead of on the photos */
    private static final int ZOOM_PINHOLE = 0x501;

    /** Frame styles in the order of the FrameFragment thumbnails */
    private static final PhotoStoryLayout.FrameStyle[] FRAME_STYLES = {
            PhotoStoryLayout.FrameStyle.black_frame, PhotoStoryLayout.FrameStyle.white_frame,
            PhotoStoryLayout.FrameStyle.pinhole, PhotoStoryLayout.FrameStyle.white_edge };

    /** Long side of the story in FrameComposer's pmoMode 0..4 */
    private static final int[] STORY_LONG_SIDES = { 2560, 2048, 1920, 1600, 1024 };

    /**
     * Tags by tool index, used both to add the fragments and to find them after recreation, so the
     * order must match tools and the tab ids.
     */
    private static final String[] TOOL_TAGS = { "artFilter", "frame", "sign" };

    private LayoutCategoryAdapter.LayoutFrame layoutFrame;
    private PhotoStoryLayout storyLayout;
    private Fragment[] tools;

    /** Art filter code, -1 for none */
    private int artFilter = -1;

    /** Index of the selected FrameFragment thumbnail */
    private int frameIndex = 0;

    /** Cell waiting for the picked photo */
    private int pickIndex = -1;

    /** Unfiltered preview bitmap of each cell */
    private Bitmap[] photos;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_story);

        // Without this extra, layoutFrame is null and the next line throws.
        layoutFrame = (LayoutCategoryAdapter.LayoutFrame) getIntent().getSerializableExtra("selectedCategory");
        PhotoStoryLayout.LayoutMode mode = layoutFrame.getType();
        storyLayout = (PhotoStoryLayout) findViewById(R.id.photo_story_layout);
        storyLayout.applyLayout(mode, layoutFrame.getFrame(), layoutFrame.getAngle(), FRAME_STYLES[frameIndex]);
        storyLayout.setPhotoStoryEventListener(this);
        // One slot per cell of the frame type, indexed like storyLayout's cells and photo paths.
        photos = new Bitmap[layoutFrame.getFrame().getSlotCount()];

        // After a configuration change, findTool returns the restored fragment, so no second copy
        // is added and the new instance goes unused.
        tools = new Fragment[] {
                findTool(0, ArtFilterFragment.newInstance(mode, layoutFrame.getAngle().getDegrees())),
                findTool(1, FrameFragment.newInstance(mode)),
                findTool(2, new SignFragment()) };
        int[] tabIds = { R.id.story_tab_filter, R.id.story_tab_frame, R.id.story_tab_sign };
        for (int i = 0; i < tabIds.length; i++) {
            final int index = i;
            findViewById(tabIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTool(index);
                }
            });
        }
        findViewById(R.id.story_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveStory();
            }
        });

        // Only standard and zoom in/out stories have art filters and frames.
        boolean filtered = (mode == PhotoStoryLayout.LayoutMode.STANDARD) || (mode == PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT);
        if (!filtered) {
            findViewById(R.id.story_tab_filter).setVisibility(View.GONE);
            findViewById(R.id.story_tab_frame).setVisibility(View.GONE);
        }
        if (savedInstanceState == null) {
            // A new story starts without the signs of an earlier edit.
            ArtFilterController.clearInstance();
            // The first tool shown is the art filter where it is offered, otherwise the sign tool
            // at index 2.
            showTool(filtered ? 0 : 2);
        } else {
            // Back after a configuration change: the photos come back once the cells have a size.
            final String[] paths = savedInstanceState.getStringArray("photoPaths");
            pickIndex = savedInstanceState.getInt("pickIndex");
            // Posted so that it runs after the first layout pass, because decodePhoto sizes the
            // photo from storyLayout's width and height.
            storyLayout.post(new Runnable() {
                @Override
                public void run() {
                    restorePhotos(paths);
                }
            });
        }
    }


    /**
     * A tool fragment restored by the fragment manager, else the new one.
     */
    private Fragment findTool(int index, Fragment created) {
        // The same tags are used by showTool when it adds a fragment, so lookups here find it.
        Fragment restored = getSupportFragmentManager().findFragmentByTag(TOOL_TAGS[index]);
        return (restored != null) ? restored : created;
    }


    /**
     * Shows one tool under the story; a tool is added the first time it is shown.
     */
    private void showTool(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tools.length; i++) {
            if (i == index) {
                if (tools[i].isAdded()) {
                    transaction.show(tools[i]);
                } else {
                    transaction.add(R.id.story_tools, tools[i], TOOL_TAGS[i]);
                }
            } else if (tools[i].isAdded()) {
                transaction.hide(tools[i]);
            }
        }
        // Applied at once, so isAdded is already current the next time a tab is tapped.
        transaction.commitNow();
    }


    /**
     * An empty cell opens the photo picker, a cell with a photo offers to reset it.
     */
    @Override
    public void onImageClicked(final int index) {
        PhotoStoryLayout.ImageState state = storyLayout.getImageStateAt(index);
        // Other states, such as the CANNOTCAPTURE partner that resetPhoto leaves in zoom in/out,
        // ignore the click.
        if (state == PhotoStoryLayout.ImageState.NOCAPTURE) {
            // Remembers the cell across the picker round trip; it is also kept in
            // onSaveInstanceState.
            pickIndex = index;
            ImageSelectActivity.startPhotoPicker(this);
        } else if (state == PhotoStoryLayout.ImageState.CAPTURED) {
            final ResetPhotoPopup popup = new ResetPhotoPopup(this);
            popup.setResetListener(new ResetPhotoPopup.OnResetListener() {
                @Override
                public void onReset() {
                    popup.dismiss();
                    resetPhoto(index);
                }
            });
            View cell = storyLayout.getImageViewAt(index);
            int[] size = popup.getPopupSize();
            // Centres the popup on the cell. Example: a 400x300 cell and a 200x100 popup give
            // offsets (100, -200) from the cell's bottom, which puts the popup's centre on the
            // cell's centre.
            popup.showAsDropDown(cell, (cell.getWidth() - size[0]) / 2, -(cell.getHeight() + size[1]) / 2);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
            // Only the first path of the returned list is used.
            ArrayList<String> list = (ArrayList<String>) data.getSerializableExtra("intent_img_list_select");
            if (list != null && !list.isEmpty()) {
                loadPhoto(pickIndex, list.get(0));
            }
        }
    }


    /**
     * Puts the photo of path into the cell. In zoom in/out the other cell shows the same photo
     * enlarged.
     */
    private void loadPhoto(int index, String path) {
        // Decoded just large enough for the layout's longer side; for example, 1350 for a
        // 1080x1350 layout.
        Bitmap bitmap = decodePhoto(path, Math.max(storyLayout.getWidth(), storyLayout.getHeight()));
        if (bitmap == null) {
            ToastUtil.makeText(this, R.string.ID_SELECT_PHOTO_ERROR_FAILE_TO_LOAD_IMAGE, Toast.LENGTH_LONG).show();
            return;
        }
        // In zoom in/out cells 0 and 1 form a pair, so 1 - index is the other cell.
        int[] cells = (layoutFrame.getType() == PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT) ? new int[] { index, 1 - index } : new int[] { index };
        for (int cell : cells) {
            // Both cells keep the same unfiltered bitmap. Each gets its own applyArtFilter result,
            // which is that same bitmap when no filter applies.
            photos[cell] = bitmap;
            storyLayout.setPhotoPath(cell, path);
            storyLayout.setPhotoBitmap(cell, applyArtFilter(bitmap, false));
        }
        // Only the picked cell is marked CAPTURED; the zoom partner keeps its state.
        storyLayout.setImageState(index, PhotoStoryLayout.ImageState.CAPTURED);
    }


    /**
     * Empties the cell (and in zoom in/out the enlarged one with it).
     */
    private void resetPhoto(int index) {
        boolean zoom = layoutFrame.getType() == PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT;
        int[] cells = zoom ? new int[] { index, 1 - index } : new int[] { index };
        for (int cell : cells) {
            photos[cell] = null;
            storyLayout.getPhotoPaths()[cell] = null;
            storyLayout.getImageViewAt(cell).resetState();
            // The picked cell can be filled again, while its zoom partner becomes CANNOTCAPTURE
            // and ignores clicks.
            storyLayout.setImageState(cell, (cell == index) ? PhotoStoryLayout.ImageState.NOCAPTURE : PhotoStoryLayout.ImageState.CANNOTCAPTURE);
        }
    }


    /**
     * Called by ArtFilterFragment with the code of the chosen filter.
     */
    public void selectArtFilter(int code) {
        artFilter = code;
        showZoomFilter();
        for (int i = 0; i < photos.length; i++) {
            if (photos[i] != null) {
                // The cell keeps the user's zoom and position.
                storyLayout.getImageViewAt(i).saveMatrix();
                // Filters from the unfiltered preview every time, so switching filters never
                // stacks effects.
                storyLayout.setPhotoBitmap(i, applyArtFilter(photos[i], false));
            }
        }
    }


    /**
     * Called by FrameFragment with the index of the chosen frame.
     */
    public void selectFrame(int index) {
        frameIndex = index;
        storyLayout.setFrameStyle(FRAME_STYLES[index]);
        // The pinhole overlay's drawable depends on frameIndex, so it is refreshed on a frame
        // change too.
        showZoomFilter();
    }


    /**
     * The zoom in/out pinhole is an overlay in the colour of the frame.
     */
    private void showZoomFilter() {
        // Any other filter removes a pinhole overlay left from before.
        if (artFilter != ZOOM_PINHOLE) {
            storyLayout.hideZoomFilter();
            return;
        }
        PhotoStoryLayout.AspectRatio ratio = storyLayout.getAspectRatio();
        boolean wide = (ratio == PhotoStoryLayout.AspectRatio.W16H9) || (ratio == PhotoStoryLayout.AspectRatio.W9H16);
        // frameIndex 0 uses the pinhole drawables and any other frame uses the white-edge ones.
        // 16:9 and 9:16 share the wide drawables; every other ratio uses the 4:3 ones.
        if (frameIndex == 0) {
            storyLayout.showZoomFilter(wide ? R.drawable.zoominout_pinhole_preview_169 : R.drawable.zoominout_pinhole_preview_43);
        } else {
            storyLayout.showZoomFilter(wide ? R.drawable.zoominout_whiteedge_preview_169 : R.drawable.zoominout_whiteedge_preview_43);
        }
    }


    /**
     * The photo with the art filter of a standard story, or of the zoom in/out diorama (that one
     * FrameComposer applies itself when saving).
     */
    private Bitmap applyArtFilter(Bitmap bitmap, boolean saving) {
        boolean composerFilter = layoutFrame.getType() == PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT;
        // Nothing is done for a null bitmap, for no filter, or for the pinhole code. When saving a
        // zoom in/out story, FrameComposer receives artFilter and applies it itself.
        if (bitmap == null || artFilter == -1 || artFilter == ZOOM_PINHOLE || (saving && composerFilter)) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Pixels are copied out as ARGB ints and filtered in the array, which then becomes a new
        // bitmap, so the input bitmap is left unfiltered. A 2560x1920 photo needs 4,915,200 ints.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        JpegArtWrapper jpegArt = new JpegArtWrapper();
        // Saving uses the full filter and previews use the thumbnail variant; a false result falls
        // back to the unfiltered bitmap.
        boolean done = saving ? jpegArt.doArtFilter(artFilter, pixels, width, height, true)
                : jpegArt.doArtFilterThumb(artFilter, pixels, width, height, true);
        return done ? Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888) : bitmap;
    }


    /**
     * Decodes the photo upright, subsampled as far as its long side stays at least longSide.
     */
    private Bitmap decodePhoto(String path, int longSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size.
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
        // Takes the largest power of two not above the ratio of the long sides, so the decoded
        // long side stays at or above longSide. Example: a 4000x3000 photo with longSide 1350
        // gives 4000/1350 = 2, so it decodes at 2000x1500. A ratio of zero or below, as when the
        // bounds pass fails, gives 1.
        options.inSampleSize = Math.max(1, Integer.highestOneBit(Math.max(options.outWidth, options.outHeight) / Math.max(longSide, 1)));
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decodeFile(path, options);
        // BitmapFactory does not apply the EXIF orientation, so it is read from the file and
        // applied here.
        int degrees = ImageUtils.getExifRotation(path);
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        // For 90 or 270 degrees the new bitmap has width and height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        // The stream is closed after each of the two passes. A missing file is logged and gives
        // null, which decodePhoto passes on.
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            AppLog.errorLogWithThrowable(TAG, "decodeFile", e);
            return null;
        }
    }


    /**
     * Placement of the photo in a cell as FrameComposer takes it: the scale over the cover fit and
     * the offset against the shown width.
     */
    private FrameComposer.MatrixInfo matrixInfo(PhotoStoryImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // Scale times bitmap size gives the shown size. The zoom divides the x scale by the view's
        // default scale, so 1.0 means the photo has not been zoomed. Example: a bitmap 2000 wide
        // at scale 0.6, with a default of 0.5, gives a shown width of 1200 and a zoom of 1.2. The
        // translations pass through in view pixels.
        return new FrameComposer.MatrixInfo((int) (view.getBitmapWidth() * values[Matrix.MSCALE_X]),
                (int) (view.getBitmapHeight() * values[Matrix.MSCALE_Y]), values[Matrix.MSCALE_X] / view.getDefaultScale()[0],
                values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
    }


    /**
     * The frame drawn over the cells (pinhole, white edge), null when there is none.
     */
    private Bitmap frameOverlay() {
        View frameLayer = storyLayout.findViewById(R.id.frameLayer);
        // There is no frame when the layer is absent, has no background, or has not been laid out
        // yet; a zero-size bitmap cannot be created.
        if (frameLayer == null || frameLayer.getBackground() == null || frameLayer.getWidth() == 0) {
            return null;
        }
        Bitmap overlay = Bitmap.createBitmap(frameLayer.getWidth(), frameLayer.getHeight(), Bitmap.Config.ARGB_8888);
        // The background is rendered at the layer's on-screen size, and FrameComposer gets it at
        // that size.
        frameLayer.getBackground().setBounds(0, 0, overlay.getWidth(), overlay.getHeight());
        frameLayer.getBackground().draw(new Canvas(overlay));
        return overlay;
    }


    /**
     * Composes the story at the save size (pmoMode 0..4), signs included.
     */
    private Bitmap composeStory(int pmoMode) {
        String[] paths = storyLayout.getPhotoPaths();
        ArrayList<Bitmap> images = new ArrayList<Bitmap>();
        List<FrameComposer.MatrixInfo> matrixInfoList = new ArrayList<FrameComposer.MatrixInfo>();
        for (int i = 0; i < paths.length; i++) {
            // Decoded from the file again, with a long side of at least 2560 when the photo is
            // that large, rather than reusing the preview, and filtered with the full filter.
            // Empty cells add null, so both lists keep one entry per cell.
            images.add((paths[i] == null) ? null : applyArtFilter(decodePhoto(paths[i], 2560), true));
            matrixInfoList.add(matrixInfo(storyLayout.getImageViewAt(i)));
        }
        PhotoStoryLayout.FrameType type = layoutFrame.getFrame();
        PhotoStoryLayout.AspectRatio ratio = type.getAspectRatio();
        int degrees = layoutFrame.getAngle().getDegrees();
        Bitmap story;
        switch (layoutFrame.getType()) {
            case STANDARD:
                // Packs the slot count, ratio width and ratio height into decimal digits; for
                // example, 2 slots at 4:3 give 243.
                int standardType = type.getSlotCount() * 100 + ratio.getWidth() * 10 + ratio.getHeight();
                story = FrameComposer.createBitmapWithFrame(pmoMode, images, standardType, frameIndex, degrees, matrixInfoList, frameOverlay());
                break;
            case ZOOM_IN_OUT:
                // Maps the ratio to an index: 4:3 gives 0, 3:4 gives 1, 16:9 gives 2, and any
                // other ratio gives 3.
                int zoomRatio = (ratio == PhotoStoryLayout.AspectRatio.W4H3) ? 0 : (ratio == PhotoStoryLayout.AspectRatio.W3H4) ? 1
                        : (ratio == PhotoStoryLayout.AspectRatio.W16H9) ? 2 : 3;
                story = FrameComposer.createZoomPreviewBitmap(getResources(), pmoMode, images, artFilter, zoomRatio, frameIndex, degrees, matrixInfoList);
                break;
            case LAYOUT:
                // Any 3-slot layout gives 0, the lay2pp pair 1, the lay2pl pair 2, and all others
                // 3.
                int layoutIndex = (type.getSlotCount() == 3) ? 0
                        : (type == PhotoStoryLayout.FrameType.frame_lay2pp || type == PhotoStoryLayout.FrameType.frame_lay2pp_90) ? 1
                        : (type == PhotoStoryLayout.FrameType.frame_lay2pl || type == PhotoStoryLayout.FrameType.frame_lay2pl_90) ? 2 : 3;
                story = FrameComposer.createLayoutBitmap(pmoMode, images, layoutIndex, degrees, matrixInfoList);
                break;
            default:
                // Instant gives 0 and film 1; otherwise the slot count decides: 5 gives 2, 2 gives
                // 3, and any other count gives 4.
                int funType = (type == PhotoStoryLayout.FrameType.frame_instant) ? 0 : (type == PhotoStoryLayout.FrameType.frame_film) ? 1
                        : (type.getSlotCount() == 5) ? 2 : (type.getSlotCount() == 2) ? 3 : 4;
                TextView message = (TextView) storyLayout.findViewById(R.id.textMessage);
                // The text uses the message view's typeface at normal style; without that view the
                // default typeface is used.
                Typeface typeface = Typeface.create((message != null) ? message.getTypeface() : null, Typeface.NORMAL);
                story = FrameComposer.createFramedBitmap(pmoMode, images, funType, frameOverlay(), storyLayout.getTextMessage(), typeface, degrees, matrixInfoList);
                break;
        }
        // Signs come from the ArtFilterController instance and are drawn last, over the composed
        // story. The layout's on-screen size and position are passed as the reference.
        FrameComposer.drawSignImages(story, new Point(storyLayout.getWidth(), storyLayout.getHeight()),
                new Point(storyLayout.getLeft(), storyLayout.getTop()), ArtFilterController.getInstance().getSignActionViews());
        return story;
    }


    /**
     * Saves the story as the next OIP*.jpg of the app folder and closes the screen with RESULT_OK.
     */
    private void saveStory() {
        int count = Utilities.countOipFiles(getApplicationContext());
        // The count of existing files sets the next number; at 99999 or more the save is refused.
        if (count >= 99999) {
            ToastUtil.makeText(this, R.string.ID_SAVE_ERROR_FULL, Toast.LENGTH_LONG).show();
            return;
        }
        // Example: a count of 41 gives OIP000042.jpg.
        String fileName = String.format("%s%06d.jpg", "OIP", count + 1);
        // The save size setting as the edit job reads it, as the largest story size not above it.
        String[] saveSizes = getResources().getStringArray(R.array.setting_save_size);
        // The preference holds an index into the setting_save_size array, with "1" as the default;
        // each entry starts with its long side before an "x".
        String saveSize = saveSizes[Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("setting_save_size", "1"))];
        int longSide = Integer.valueOf(saveSize.split("x")[0]);
        int pmoMode = 0;
        // Example: a setting of 2000 skips 2560 and 2048 and stops at 1920, which is pmoMode 2.
        // Settings below 1024 end at the last index, 4.
        while (pmoMode < STORY_LONG_SIDES.length - 1 && STORY_LONG_SIDES[pmoMode] > longSide) {
            pmoMode++;
        }
        Bitmap story = composeStory(pmoMode);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        story.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // The story bitmap is recycled as soon as the JPEG bytes exist; only the byte stream is
        // used after this.
        story.recycle();

        // A plain file name, so the file goes into the app folder.
        FilterResult result = new FilterResult(getApplicationContext(), fileName);
        boolean success = result.writeBytes(jpeg.toByteArray(), 0, jpeg.size());
        try {
            // finishWrite and close run even after a failed writeBytes, so the stream gets closed;
            // a failure in either marks the save as failed.
            result.finishWrite();
            result.close();
        } catch (IOException e) {
            AppLog.errorLogWithThrowable(TAG, "save", e);
            success = false;
        }
        if (!success) {
            // A failed save deletes the partial file and its media entry, so no partial file is
            // left in the folder.
            result.delete(true);
            ToastUtil.makeText(this, R.string.ID_SAVE_ERROR_FAIL_TO_SAVE, Toast.LENGTH_LONG).show();
            return;
        }
        ToastUtil.makeToast(this, result.getFile().getPath(), Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_OK);
        finish();
    }


    /**
     * The cell attributes, which a Bundle cannot hold, wait in StoryCache for the new screen.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String[] paths = storyLayout.getPhotoPaths();
        // Empty cells are stored as null entries.
        outState.putStringArray("photoPaths", paths);
        outState.putInt("pickIndex", pickIndex);
        StoryCache cache = StoryCache.getInstance();
        // Without a StoryCache instance nothing is cached, and restorePhotos then passes null
        // attributes.
        for (int i = 0; (cache != null) && (i < paths.length); i++) {
            if (storyLayout.isCapturedAt(i)) {
                // Keyed by path, so two cells with the same photo share one entry, and the later
                // cell's attributes are the ones kept.
                cache.getViews().put(paths[i], storyLayout.getImageViewAt(i).getImageAttr());
            }
        }
    }


    private void restorePhotos(String[] paths) {
        StoryCache cache = StoryCache.getInstance();
        for (int i = 0; i < paths.length; i++) {
            if (paths[i] != null && storyLayout.getImageStateAt(i) == PhotoStoryLayout.ImageState.NOCAPTURE) {
                loadPhoto(i, paths[i]);
                // Applied after loadPhoto has set the bitmap; a path with no cache entry gives
                // null.
                storyLayout.getImageViewAt(i).setImageAttr((cache != null) ? cache.getViews().get(paths[i]) : null);
            }
        }
    }
}
