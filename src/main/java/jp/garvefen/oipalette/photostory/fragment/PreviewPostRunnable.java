/*
 * Last step of adding a preview, run from the fragment's UI handler after the layout listener. It
 * shows the image, buttons and frame, prepares the touch area, and links each button and the image
 * to one another. It also switches all five views to matrix scaling. It marks the sign as new and,
 * in landscape, rescales it by the ratio of the stored landscape and portrait scales. Last, it
 * clears the fragment's settingPreview flag, saves the current image matrix and resets two edit
 * flags in the preferences.
 */
package jp.garvefen.oipalette.photostory.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;

import jp.garvefen.oipalette.AppLog;

/**
 * プレビューの表示
 *
 *
 */
class PreviewPostRunnable implements Runnable {

    private final PreviewLayoutListener layoutListener;

    PreviewPostRunnable(PreviewLayoutListener layoutListener) {
        this.layoutListener = layoutListener;
    }

    @Override
    public void run() {
        // The fragment can be detached during the 10 ms delay. Skipping here leaves the views
        // hidden and settingPreview unchanged.
        if (this.layoutListener.addRunnable.fragment.getActivity() == null) {
            AppLog.logIfDebug(SignFragment.TAG, "setPreviewImage inner-post2 skip (activity is null)");
            return;
        }
        this.layoutListener.addRunnable.fragment.signImage.setVisibility(View.VISIBLE);
        this.layoutListener.addRunnable.fragment.setButtonVisibility(this.layoutListener.addRunnable.fragment.signImage, View.VISIBLE);
        this.layoutListener.addRunnable.fragment.setPreviewFrameVisibility(this.layoutListener.addRunnable.fragment.signImage, View.VISIBLE);
        this.layoutListener.addRunnable.fragment.signImage.refreshDrawableState();	//再描画

        //透明領域のタッチ判定処理
        this.layoutListener.addRunnable.fragment.signImage.initTouchArea();
        
        //ファミリー
        this.layoutListener.addRunnable.fragment.signImage.addToFamily(this.layoutListener.addRunnable.topLeftButton);
        // Each button is added to the image's family and also gets a back-reference to the image,
        // so the two are linked both ways.
        this.layoutListener.addRunnable.fragment.signImage.addToFamily(this.layoutListener.addRunnable.bottomLeftButton);
        this.layoutListener.addRunnable.fragment.signImage.addToFamily(this.layoutListener.addRunnable.bottomRightButton);
        this.layoutListener.addRunnable.fragment.signImage.addToFamily(this.layoutListener.addRunnable.topRightButton);
        this.layoutListener.addRunnable.topLeftButton.setSignImage(this.layoutListener.addRunnable.fragment.signImage);
        this.layoutListener.addRunnable.bottomLeftButton.setSignImage(this.layoutListener.addRunnable.fragment.signImage);
        this.layoutListener.addRunnable.bottomRightButton.setSignImage(this.layoutListener.addRunnable.fragment.signImage);
        this.layoutListener.addRunnable.topRightButton.setSignImage(this.layoutListener.addRunnable.fragment.signImage);

        // MATRIX makes each ImageView draw its drawable through its image matrix instead of
        // fitting it to the view bounds.
        this.layoutListener.addRunnable.fragment.signImage.setScaleType(ImageView.ScaleType.MATRIX);
        this.layoutListener.addRunnable.bottomRightButton.setScaleType(ImageView.ScaleType.MATRIX);
        this.layoutListener.addRunnable.bottomLeftButton.setScaleType(ImageView.ScaleType.MATRIX);
        this.layoutListener.addRunnable.topRightButton.setScaleType(ImageView.ScaleType.MATRIX);
        this.layoutListener.addRunnable.topLeftButton.setScaleType(ImageView.ScaleType.MATRIX);


        //新規追加
        int orientation = this.layoutListener.addRunnable.fragment.getResources().getConfiguration().orientation;
        // Set in both orientations. Only the landscape case also flags the item as added while in
        // landscape.
        this.layoutListener.addRunnable.fragment.signImage.setNewSign(true);
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.layoutListener.addRunnable.fragment.signImage.setPortToLandNewAdd(true);
            SharedPreferences savePointPrefs = this.layoutListener.addRunnable.fragment.getActivity().getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
            float portScale = savePointPrefs.getFloat("previewImagePortScale", 0);
            float landScale = savePointPrefs.getFloat("previewImageLandScale", 0);
            // Both values default to 0 when unsaved, so the ratio is applied only when both exist,
            // which also avoids dividing by zero. Example: port 0.8 and land 0.6 give
            // scaleBy(0.75).
            if(!(portScale == 0 || landScale == 0)){
                this.layoutListener.addRunnable.fragment.signImage.scaleBy(landScale/portScale,true);
            }
        }else{
            this.layoutListener.addRunnable.fragment.signImage.setPortToLandNewAdd(false);
        }

        // Cleared only here at the end of the chain. Every early return before this point leaves
        // it as it was.
        this.layoutListener.addRunnable.fragment.settingPreview = false;
        // Saved after the landscape rescale, so the stored matrix includes it.
        this.layoutListener.addRunnable.fragment.saveCurrentImageMatrix();

        // Each flag is written with its own commit, which writes synchronously.
        this.layoutListener.addRunnable.preferences.edit().putBoolean("isEditTextSign", false).commit();
        this.layoutListener.addRunnable.preferences.edit().putBoolean("isEditTextSignCancel", false).commit();
    }

}
