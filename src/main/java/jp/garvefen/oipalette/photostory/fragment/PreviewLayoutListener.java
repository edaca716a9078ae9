/*
 * One-shot layout listener that, once the sign image has been laid out, builds the scaled preview
 * drawable, places the four buttons and applies the display scale. It reads the preview width from
 * preferences or the fragment and stores it. It then picks a branch by the focused item's mode: 0
 * for a capture image, 1 for a sign or a memo. Each branch sets fscale and places the buttons at
 * plus or minus half of the scaled size around the centre. The drawable goes into a layered frame,
 * and PreviewPostRunnable is scheduled 10 ms later to show everything.
 */
package jp.garvefen.oipalette.photostory.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import jp.garvefen.oipalette.R;

/**
 * レイアウト完了後にプレビュー画像とボタンを設定する
 *
 *
 */
class PreviewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final PreviewAddRunnable addRunnable;
    private final Activity activity;

    PreviewLayoutListener(PreviewAddRunnable addRunnable, Activity activity) {
        this.addRunnable = addRunnable;
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // removeOnGlobalLayoutListener exists from API 16, and older versions only have the
        // deprecated name. Removing first keeps later layout passes from running this again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.addRunnable.fragment.signImage.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this);
        } else {
            this.addRunnable.fragment.signImage.getViewTreeObserver()
                    .removeGlobalOnLayoutListener(this);

        }

        //画像本体のサイズ取得
        int previewSize;
        // Gives 0 when no width was stored, which triggers the fallback below.
        previewSize = this.activity.getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE).getInt("dispWidth", 0);

        //このpreviewSize自分で取得
        Point size = new Point();
        this.addRunnable.fragment.readDisplaySize(this.addRunnable.fragment.display, size);
            
        if (previewSize == 0) {
            previewSize = this.addRunnable.fragment.getPreviewWidth();
        }

        //プレビューサイズを保存
        this.addRunnable.fragment.prefs.edit().putInt("sign_image_preview_resource_size", previewSize).commit();


        // The division is done in int before the float conversion, so the remainder is dropped.
        // For example, 1080 and 1082 both give 270.0. resSize is the button span used by the
        // capture branch and the sign branch.
        float resSize = previewSize / 4;

        Resources res = this.addRunnable.fragment.getResources();
        BitmapDrawable signImageDrawable = null;
        float fscale = 0f;

        if (this.addRunnable.fragment.currentFocus.getMode() == 0) {//キャプチャモードの場合

            //キャプチャ画像の場合、正方形で入ってくるはず。
            Bitmap origiBitmap = ((BitmapDrawable) res.getDrawable(this.addRunnable.fragment.currentFocus.getCurrentPreviewDrawableId())).getBitmap();
            // A mutable ARGB_8888 copy is kept on the fragment and handed to the image at the end
            // with setSignImageBitmap.
            this.addRunnable.fragment.signBitmap = origiBitmap.copy(Bitmap.Config.ARGB_8888, true);

            float newSize = previewSize * 0.5f;
            // Example: with previewSize 1080 and a source 200 high, newSize is 540 and scale is
            // 2.7. The scaled bitmap is 540x540, so fscale is 270/540 = 0.5, and the buttons sit
            // 135 from the centre on each axis.
            float scale = newSize / origiBitmap.getHeight();

            this.addRunnable.fragment.signImage.setScaleOfSignPreviewToResouce(scale);

            Bitmap bitmap = Bitmap.createScaledBitmap(origiBitmap, (int) newSize, (int) newSize, false);
            signImageDrawable = new BitmapDrawable(res, bitmap);

            fscale = resSize / bitmap.getHeight();

            this.addRunnable.fragment.positionButton(this.addRunnable.topLeftButton, -resSize / 2f, -resSize / 2f);
            this.addRunnable.fragment.positionButton(this.addRunnable.bottomLeftButton, -resSize / 2f, resSize / 2f);
            this.addRunnable.fragment.positionButton(this.addRunnable.topRightButton, resSize / 2f, -resSize / 2f);
            this.addRunnable.fragment.positionButton(this.addRunnable.bottomRightButton, resSize / 2f, resSize / 2f);

        } else if (this.addRunnable.fragment.currentFocus.getMode() == 1) {//サイン及びメモの場合

            //大サイズの方を渡す
            Bitmap updateBitmap = ((BitmapDrawable) this.addRunnable.fragment.currentFocus.getImageDrawableForPreviewHighRes()).getBitmap();

            this.addRunnable.fragment.signBitmap = updateBitmap.copy(Bitmap.Config.ARGB_8888, true);

            // The null check comes first because unboxing a null Boolean would throw a
            // NullPointerException.
            if ((Boolean) this.addRunnable.fragment.currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE) != null
                    && (Boolean) this.addRunnable.fragment.currentFocus.getTag(R.string.IDS_TEXT_SIGNETURE)) {//メモの場合

                // An empty bitmap returns here after signBitmap has already been replaced. No post
                // step is scheduled, so the image and buttons are not made visible.
                if (updateBitmap.getWidth() <= 0 || updateBitmap.getHeight() <= 0) {
                    return;
                }

                signImageDrawable = new BitmapDrawable(res, updateBitmap);
                String signKey = (String) this.addRunnable.fragment.currentFocus.getTag();
                if (signKey == null || "".equals(signKey)) {
                    fscale = 1f;
                } else {
                    // A memo shows at full size, scaled by the factor saved under its tag key,
                    // with 1 as the default.
                    fscale = this.addRunnable.fragment.prefs.getFloat(signKey, 1f);    //保存ファイルにfloat値で読み込む
                }
                // With a null tag the key becomes "null_mode" by string concatenation. The default
                // mode is 1.
                int mode = this.addRunnable.fragment.prefs.getInt(signKey + "_mode", 1);  //保存ファイルからから読み込む

                this.addRunnable.fragment.signImage.setSignImageMode(mode);

                this.addRunnable.fragment.signImage.setScaleOfSignPreviewToResouce(1f);

                int availableWidth = updateBitmap.getWidth();
                int availableHeight = updateBitmap.getHeight();
                int presentWidth = (int) (availableWidth * fscale);
                // Example: a 400x100 memo with fscale 0.5 gives 200x50, so the buttons go 100
                // across and 25 up or down from the centre. The halving is integer division.
                int presentHeight = (int) (availableHeight * fscale);

                this.addRunnable.fragment.positionButton(this.addRunnable.topLeftButton, -presentWidth / 2, -presentHeight / 2);
                this.addRunnable.fragment.positionButton(this.addRunnable.bottomLeftButton, -presentWidth / 2, presentHeight / 2);
                this.addRunnable.fragment.positionButton(this.addRunnable.topRightButton, presentWidth / 2, -presentHeight / 2);
                this.addRunnable.fragment.positionButton(this.addRunnable.bottomRightButton, presentWidth / 2, presentHeight / 2);

            } else {

                int nwidth = 0;
                int nheight = 0;
                float scale = 0;
                // The longer side is fitted to half the preview. Example: previewSize 1080 and a
                // 300x600 bitmap give halfSize 540, scale 0.9, nheight 540 and nwidth 270. Then
                // fscale is 270/540 = 0.5, and the buttons sit at ±67.5 across and ±135 up or
                // down.
                if (updateBitmap.getWidth() <= updateBitmap.getHeight()) {
                    float halfSize = previewSize * 0.5f;
                    scale = halfSize / updateBitmap.getHeight();
                    nheight = (int) halfSize;
                    nwidth = (int) (updateBitmap.getWidth() * scale);
                } else {
                    float halfSize = previewSize * 0.5f;
                    scale = halfSize / updateBitmap.getWidth();
                    nwidth = (int) halfSize;
                    nheight = (int) (updateBitmap.getHeight() * scale);
                }

                this.addRunnable.fragment.signImage.setScaleOfSignPreviewToResouce(scale);

                Bitmap bitmap = Bitmap.createScaledBitmap(updateBitmap, nwidth, nheight, false);

                // As with the memo case, an empty result ends the listener without scheduling the
                // post step.
                if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                    return;
                }

                signImageDrawable = new BitmapDrawable(res,bitmap);

                // 長辺をボタン配置の基準にする
                fscale = resSize / (nheight >= nwidth ? (float) nheight : nwidth);

                this.addRunnable.fragment.positionButton(this.addRunnable.topLeftButton, -(nwidth * fscale) / 2f, -(nheight * fscale) / 2f);
                this.addRunnable.fragment.positionButton(this.addRunnable.bottomLeftButton, -(nwidth * fscale) / 2f, (nheight * fscale) / 2f);
                this.addRunnable.fragment.positionButton(this.addRunnable.topRightButton, (nwidth * fscale) / 2f, -(nheight * fscale) / 2f);
                this.addRunnable.fragment.positionButton(this.addRunnable.bottomRightButton, (nwidth * fscale) / 2f, (nheight * fscale) / 2f);

            }

        }

        LayerDrawable preview = (LayerDrawable) res.getDrawable(R.drawable.parts_preview_frame);
        // Only the content layer is swapped; the other layers of the frame drawable stay as
        // defined in the resource.
        preview.setDrawableByLayerId(R.id.preview_sign_contents, signImageDrawable);
        preview.invalidateSelf();
        this.addRunnable.fragment.signImage.setImageDrawable(preview);

        //onGlobalLayoutでのsetImageDrawable後に
        this.addRunnable.fragment.signImage.scaleBy(fscale,true);

        // Drag mode is turned off, and the four buttons are hidden until the delayed step turns
        // them back on.
        this.addRunnable.fragment.signImage.setDragMode(false);

        this.addRunnable.fragment.signImage.setSignImageBitmap(this.addRunnable.fragment.signBitmap);
        this.addRunnable.fragment.setButtonVisibility(this.addRunnable.fragment.signImage, View.INVISIBLE);

        // The delay lets the new drawable and scale settle before the post step shows the image
        // and buttons.
        this.addRunnable.fragment.uiHandler.postDelayed(new PreviewPostRunnable(this), 10L);
    }

}
