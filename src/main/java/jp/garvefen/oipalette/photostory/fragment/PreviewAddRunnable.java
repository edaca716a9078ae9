/*
 * Puts the fragment's sign image and its four corner buttons into the host activity's preview
 * frame and registers the image with the fragment's registry. It then attaches a
 * PreviewLayoutListener, which does the sizing and later steps once the image has been laid out.
 * The fragment and the buttons held here are read by every later step in the chain.
 */
package jp.garvefen.oipalette.photostory.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.SignActionImageView;

/**
 * プレビューの表示
 *
 *
 */
class PreviewAddRunnable implements Runnable {

    /**
     * Read by PreviewLayoutListener and PreviewPostRunnable through their reference to this
     * object, so these fields are the state shared by the whole chain.
     */
    final SignFragment fragment;
    final SignActionImageView topLeftButton;
    final SignActionImageView bottomLeftButton;
    final SignActionImageView bottomRightButton;
    final SignActionImageView topRightButton;
    /**
     * Only used at the end of the chain, where PreviewPostRunnable resets two edit flags in it.
     */
    final SharedPreferences preferences;

    PreviewAddRunnable(SignFragment fragment, SignActionImageView topLeftButton,
                       SignActionImageView bottomLeftButton, SignActionImageView bottomRightButton,
                       SignActionImageView topRightButton, SharedPreferences preferences) {
        this.fragment = fragment;
        this.topLeftButton = topLeftButton;
        this.bottomLeftButton = bottomLeftButton;
        this.bottomRightButton = bottomRightButton;
        this.topRightButton = topRightButton;
        this.preferences = preferences;
    }

    @Override
    public void run() {

        Activity act = this.fragment.getActivity();
        // A detached fragment has no activity, and the preview frame cannot be looked up, so
        // nothing is added.
        if (act == null) {
            AppLog.logIfDebug(SignFragment.TAG, "setPreviewImage inner-post skip (activity is null)");
            return;
        }

        FrameLayout preview = (FrameLayout) act.findViewById(R.id.preview_sign);

        android.widget.FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // If any addView throws, for example because a view already has a parent, the method
        // returns. Views added before the failure stay in the frame, and no registration or layout
        // listener follows.
        try {
            preview.addView(this.fragment.signImage, layoutParams);
            preview.addView(this.topLeftButton);
            preview.addView(this.bottomLeftButton);
            preview.addView(this.bottomRightButton);
            preview.addView(this.topRightButton);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        this.fragment.signRegistry.addSignActionView(this.fragment.signImage);

        // The listener removes itself on its first call, so the sizing work runs once per image
        // add.
        this.fragment.signImage.getViewTreeObserver().addOnGlobalLayoutListener(new PreviewLayoutListener(this, act));

    }

}
