/*
 * Sizes the preview image of the newly attached sign once its view has been laid out, then places
 * the four action buttons around it. It runs once: it unregisters itself first and reads the
 * display width saved in the "SelectFilterActivityPref" preferences. It then builds the preview
 * bitmap by one of three paths, chosen by the focused item's mode and its text-signature tag. The
 * result goes into the contents layer of the preview frame drawable, the sign is scaled and
 * hidden, and the final setup is posted to the fragment's handler as a PreviewSetupTask.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewTreeObserver;

import jp.garvefen.oipalette.R;

class PreviewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    final Activity activity;
    final PreviewAttachTask attachTask;

    PreviewLayoutListener(PreviewAttachTask attachTask, Activity activity) {
        this.attachTask = attachTask;
        this.activity = activity;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onGlobalLayout()
    {
        // Removing the listener first keeps this from running again on every later layout pass;
        // removeGlobalOnLayoutListener is the only form available before Jelly Bean.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            attachTask.fragment.currentSign.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } 
        else {
            attachTask.fragment.currentSign.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        
        SharedPreferences prefs = activity.getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
        // If no width was ever stored this is 0, and every size and scale derived below becomes 0.
        final int dispWidth   = prefs.getInt("dispWidth", 0);

        // store the display width as the preview resource size
        attachTask.fragment.prefs.edit().putInt("sign_image_preview_resource_size", dispWidth).commit();

        // The integer division happens before widening to float, so a width of 1082 gives 270, not
        // 270.5.
        float dispRatio = dispWidth / 4; // 0.25 of screen width
        Resources resources = attachTask.fragment.getResources();
        BitmapDrawable previewDrawable = null;
        float ratio = 0;
        // Mode 0 draws a bundled drawable resource as a square whose side is half the display
        // width.
        if (attachTask.fragment.currentFocus.getMode() == 0) 
        {
            Bitmap bitmap = ((BitmapDrawable) resources.getDrawable(attachTask.fragment.currentFocus.getCurrentPreviewDrawableId())).getBitmap();
            // A mutable ARGB_8888 copy is kept on the fragment; later it is handed to the sign
            // through setSignImageBitmap.
            attachTask.fragment.previewBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

            float imageContentOfPreview = (float)dispWidth * 0.5f;
            // The scale factor comes from the height alone: for dispWidth 1080 the content is 540,
            // so a resource 270 pixels high gives 2.0.
            float scaleFactor = imageContentOfPreview/(float)bitmap.getHeight();
            attachTask.fragment.currentSign.setScaleOfSignPreviewToResouce(scaleFactor);

            // scale the sign image to a square of the preview content size
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) imageContentOfPreview, (int) imageContentOfPreview, false);
            previewDrawable = new BitmapDrawable(resources, scaledBitmap);
            // With dispRatio 270 and a 540-pixel square this is 0.5. The buttons are offset by
            // ±dispRatio/2 on each axis, one sign combination per button.
            ratio = dispRatio / (float) scaledBitmap.getHeight();
            attachTask.fragment.placeButton(attachTask.deleteSign, -dispRatio / 2.0f, -dispRatio / 2.0f);
            attachTask.fragment.placeButton(attachTask.editSign, -dispRatio / 2.0f, dispRatio / 2.0f);
            attachTask.fragment.placeButton(attachTask.rotateSign, dispRatio / 2.0f, -dispRatio / 2.0f);
            attachTask.fragment.placeButton(attachTask.foregroundSign, dispRatio / 2.0f, dispRatio / 2.0f);
        } 
        else if (attachTask.fragment.currentFocus.getMode() == 1) 
        {
            Bitmap bitmap = ((BitmapDrawable) attachTask.fragment.currentFocus.getImageDrawableForPreviewHighRes()).getBitmap();
            attachTask.fragment.previewBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            int srcWidth, srcHeight, destWidth, destHeight;
            // The null check comes before unboxing; an untagged item, or one tagged false, takes
            // the picture branch below.
            if ((Boolean) attachTask.fragment.currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE) != null &&
                   (Boolean) attachTask.fragment.currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE)) 
            {
                // An empty bitmap returns early, so the setup step is never posted and the sign
                // stays hidden from further setup.
                if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    previewDrawable = new BitmapDrawable(resources, bitmap);
                    // The default tag holds the signature id, which is the preference key for the
                    // saved scale. With "_mode" appended it is the key for the image mode, which
                    // defaults to 1.
                    String signetureId = (String) attachTask.fragment.currentFocus.getTag();
                    if (signetureId == null || "".equals(signetureId)) {
                        ratio = 1.0f;
                    } 
                    else {
                        // For example, a saved scale of 1.5 on a 200x100 bitmap gives 300x150. The
                        // integer halving then puts the buttons at ±150 and ±75.
                        ratio = attachTask.fragment.prefs.getFloat(signetureId, 1.0f);
                    }
                    // A null id is concatenated as "null", so the key looked up is "null_mode".
                    int imageMode = attachTask.fragment.prefs.getInt(signetureId + "_mode", 1);
                    attachTask.fragment.currentSign.setSignImageMode(imageMode);
                    attachTask.fragment.currentSign.setScaleOfSignPreviewToResouce(1.0f);
                    srcWidth = bitmap.getWidth();
                    srcHeight = bitmap.getHeight();
                    destWidth = (int) (srcWidth * ratio);
                    destHeight = (int) (srcHeight * ratio);
                    attachTask.fragment.placeButton(attachTask.deleteSign, -destWidth / 2, -destHeight / 2);
                    attachTask.fragment.placeButton(attachTask.editSign, -destWidth / 2, destHeight / 2);
                    attachTask.fragment.placeButton(attachTask.rotateSign, destWidth / 2, -destHeight / 2);
                    attachTask.fragment.placeButton(attachTask.foregroundSign, destWidth / 2, destHeight / 2);
                    
                } 
                else 
                {
                    return;
                }
            } 
            else 
            {
                float contentMax;
                // The longer side is scaled to half the display width: with dispWidth 1080, a
                // 300x600 bitmap gives ratio 0.9 and a size of 270x540.
                if (bitmap.getWidth() <= bitmap.getHeight()) {
                    contentMax = (float) dispWidth * 0.5f;
                    ratio = contentMax / (float) bitmap.getHeight();
                    srcHeight = (int) contentMax;
                    srcWidth = (int) (bitmap.getWidth() * ratio);
                } 
                else 
                {
                    contentMax = (float) dispWidth * 0.5f;
                    ratio = contentMax / (float) bitmap.getWidth();
                    srcWidth = (int) contentMax;
                    srcHeight = (int) (bitmap.getHeight() * ratio);
                }
                attachTask.fragment.currentSign.setScaleOfSignPreviewToResouce(ratio);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, srcWidth, srcHeight, false);
                if (scaledBitmap.getWidth() > 0 && scaledBitmap.getHeight() > 0) {
                    previewDrawable = new BitmapDrawable(resources, scaledBitmap);
                    // ratio is reused here and now maps the scaled longer side to dispRatio:
                    // 270/540 gives 0.5. That makes the sign 135x270 and puts the buttons at ±67.5
                    // and ±135.
                    ratio = dispRatio / (float) (srcHeight >= srcWidth ? srcHeight : srcWidth);
                    float signWidth = (float) srcWidth * ratio;
                    float signHeight = (float) srcHeight * ratio;
                    attachTask.fragment.placeButton(attachTask.deleteSign, -signWidth / 2.0f, -signHeight / 2.0f);
                    attachTask.fragment.placeButton(attachTask.editSign, -signWidth / 2.0f, signHeight / 2.0f);
                    attachTask.fragment.placeButton(attachTask.rotateSign, signWidth / 2.0f, -signHeight / 2.0f);
                    attachTask.fragment.placeButton(attachTask.foregroundSign, signWidth / 2.0f, signHeight / 2.0f);
                } else {
                    return;
                }
            }
        }

        // The bitmap built above replaces the contents layer inside the preview frame drawable.
        LayerDrawable content = (LayerDrawable) resources.getDrawable(R.drawable.parts_preview_frame);
        content.setDrawableByLayerId(R.id.preview_sign_contents, previewDrawable);
        content.invalidateSelf();

        // setup the current sign for our use
        attachTask.fragment.currentSign.setImageDrawable(content);
        // The ratio from whichever branch ran becomes the sign's initial scale.
        attachTask.fragment.currentSign.scaleBy(ratio, true);
        attachTask.fragment.currentSign.setDragMode(false);
        attachTask.fragment.currentSign.setSignImageBitmap(attachTask.fragment.previewBitmap);

        // make it invisible until the preview finishes with layout
        attachTask.fragment.setButtonVisibility(attachTask.fragment.currentSign, View.INVISIBLE);

        // Posting rather than calling inline lets the final setup run after this layout callback
        // has returned.
        attachTask.fragment.handler.postDelayed(new PreviewSetupTask(this), 10L);
    }
};
