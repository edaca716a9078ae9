package jp.garvefen.oipalette.photostory.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The container for the photo story,
 * which saves the preview size for the current orientation.
 *
 */
public class PhotoStoryFrameLayout extends FrameLayout {

    private SizeChangeListener sizeChangeListener;


    public PhotoStoryFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * Square or undefined orientations store nothing.
     */
    private void dispatchOrientationPrefs(int newW, int newH) {
        int orientation = getResources().getConfiguration().orientation;

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                savePortraitPreview(newW, newH);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                saveLandscapePreview(newW, newH);
                break;
            default:
                // Ignore square or undefined orientations
                break;
        }
    }


    /**
     * Pivot is the center: 1920x1080 stores 960 and 540. commit writes synchronously on this
     * thread.
     */
    protected void saveLandscapePreview(int newW, int newH) {
        SharedPreferences.Editor editor = getContext().getSharedPreferences(
                "SelectFilterActivityPref", Context.MODE_PRIVATE).edit();
        editor.putInt("landPreviewHeight", newH);
        editor.putInt("landPreviewWidth", newW);
        editor.putInt("landPreviewPivotX", newW / 2);
        editor.putInt("landPreviewPivotY", newH / 2);
        // Clearing the flag records that a landscape size has been stored at least once.
        editor.putBoolean("isFirstOrientationLand", false);
        editor.commit();
    }


    protected void savePortraitPreview(int newW, int newH) {
        SharedPreferences.Editor editor = getContext().getSharedPreferences(
                "SelectFilterActivityPref", Context.MODE_PRIVATE).edit();
        editor.putInt("portPreviewHeight", newH);
        editor.putInt("portPreviewWidth", newW);
        editor.putInt("portPreviewPivotX", newW / 2);
        editor.putInt("portPreviewPivotY", newH / 2);
        // Clearing the flag records that a portrait size has been stored at least once.
        editor.putBoolean("isFirstOrientationPort", false);
        editor.commit();
    }


    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Post on a delay to run once the view has settled into final dimensions
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dispatchOrientationPrefs(w, h);
                // If old sizes are 0 then no view existed previously,
                // and thus the image view needn't bother attempting to refit its image
                if (sizeChangeListener != null && oldh != 0 && oldw != 0) {
                    sizeChangeListener.onSizeSettled();
                }
            }
        }, 50);
    }


    public void setSizeChangeListener(SizeChangeListener listener) {
        sizeChangeListener = listener;
    }


    public PhotoStoryFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Interface for listening to changes in the frame's size.
     *
     */
    public interface SizeChangeListener {

        public void onSizeSettled();
    }
}
