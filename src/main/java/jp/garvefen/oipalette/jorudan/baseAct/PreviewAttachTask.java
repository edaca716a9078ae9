/*
 * Places a newly created sign and its four action buttons into the preview layout, as the first of
 * three chained steps. It finds the layout with id preview_sign, adds the sign view so it fills
 * that layout, then adds the four buttons. It registers the sign with the fragment's sign store
 * and installs a PreviewLayoutListener, which does the sizing once layout has happened. The later
 * steps read this object's fields through their references back to it.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;

class PreviewAttachTask implements Runnable
{
    final SignFragment fragment;
    final SignActionImageView deleteSign;
    final SignActionImageView editSign;
    final SignActionImageView foregroundSign;
    final SignActionImageView rotateSign;
    final SharedPreferences prefs;

    PreviewAttachTask(SignFragment signFragment, SignActionImageView deleteSign, SignActionImageView editSign, SignActionImageView foregroundSign, SignActionImageView rotateSign, SharedPreferences sharedPreferences) {
        this.fragment = signFragment;
        this.deleteSign = deleteSign;
        this.editSign = editSign;
        this.foregroundSign = foregroundSign;
        this.rotateSign = rotateSign;
        this.prefs = sharedPreferences;
    }
    
    @Override
    public void run() {
        Activity activity = fragment.getActivity();
        // The fragment may have been detached by the time this runnable runs, so with no activity
        // nothing is added or registered.
        if (activity == null) {
            AppLog.logIfDebug(SignFragment.TAG, "setPreviewImage inner-post skip (activity is null)");
            return;
        }
        FrameLayout previewSignLayout = (FrameLayout) activity.findViewById(R.id.preview_sign);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        try {
            previewSignLayout.addView(this.fragment.currentSign, frameLayoutParams);
            previewSignLayout.addView(this.deleteSign);
            previewSignLayout.addView(this.editSign);
            previewSignLayout.addView(this.foregroundSign);
            previewSignLayout.addView(this.rotateSign);
        } 
        catch (Exception e) {
            // addView throws when a view already has a parent. In that case the task stops before
            // registering the sign or the listener, and views added before the failure stay in the
            // layout.
            e.printStackTrace(); 
            return;
        }

        fragment.signStore.addSignActionView(fragment.currentSign);

        // Sizing needs the laid-out views, so it waits for the next global layout instead of
        // running here.
        fragment.currentSign.getViewTreeObserver().addOnGlobalLayoutListener(new PreviewLayoutListener(this, activity));
    }
};
