/*
 * Builds composite bitmaps: multi-image photo frames, free layouts, two-cell zoom previews, and
 * signature stamps drawn onto an existing bitmap. Each public builder first looks up an output
 * size in the FrameSize table by pmoMode and a size index. It then fills the canvas with a solid
 * colour and works out one rectangle per image. Each non-null image goes, with the MatrixInfo at
 * the same index, to drawImageIntoCell, or to drawFilteredImageIntoCell for the two art-filter
 * values in the preview path. Masks, border bars, text and an optional overlay bitmap are drawn
 * after the images, so they sit on top. The only shared state is the static size table, which
 * nothing here modifies after it is built.
 */
package jp.garvefen.oipalette.frame;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.SignActionImageView;
import jp.garvefen.olynativelib.jpegart.JpegArtWrapper;

/**
 * 这是一个合成类，用于合成各种效果图
 *
 */
public class FrameComposer {

    /**
     * 向指定区域绘制图片(创意效果图时绘制图片)
     *
     * @param dst           绘制目标画布
     * @param img           图片
     * @param rect          区域
     * @param matrixInfo    矩阵信息
     */
    private static void drawImageIntoCell(Canvas dst, Bitmap img, RectF rect, MatrixInfo matrixInfo) {
        // The four edges are copied into locals before any drawing, and the caller's RectF is
        // never written in this method.
        final float top = rect.top;
        final float left = rect.left;
        final float right = rect.right;
        final float bottom = rect.bottom;

        // save and clipRect confine every pixel of the image to the cell, including the overflow
        // left by the cover fit and the one-pixel snap below. The matching restore at the end
        // returns the canvas to the caller's clip.
        dst.save();
        dst.clipRect(left, top, right, bottom);

        try {
            // Cell sizes are rounded up, so the scaled image is never a fraction of a pixel short
            // of the cell's right or bottom edge.
            int targetWidth = (int) Math.ceil(right - left);
            int targetHeight = (int) Math.ceil(bottom - top);

            // 保持宽高比，缩放到能覆盖整个区域的大小
            final int scaledWidth = (int) Math.ceil((double) targetHeight / img.getHeight() * img.getWidth());
            // Cover fit keeping the aspect ratio. The code first tries matching the cell height;
            // if the resulting width still reaches the cell width, that size covers the cell.
            // Otherwise it matches the width and derives the height, so the image overflows
            // vertically instead. Example: a 3000x4000 image in an 800x600 cell gives scaledWidth
            // ceil(600/4000*3000) = 450 < 800, so the target becomes 800 x ceil(800/3000*4000) =
            // 1067.
            if (scaledWidth >= targetWidth) {
                targetWidth = scaledWidth;
            } else {
                targetHeight = (int) Math.ceil((double) targetWidth / img.getWidth() * img.getHeight());
            }
            // The resample is skipped when the image already has the covering size, so img can
            // still be the caller's bitmap at this point. The false flag means no bilinear
            // filtering in this step.
            if (img.getWidth() != targetWidth || img.getHeight() != targetHeight) {
                img = Bitmap.createScaledBitmap(img, targetWidth, targetHeight, false);
            }


            // The user's zoom is a second, uniform scale applied on top of the cover size, with
            // filtering on. A scale of exactly 1.0 skips creating another bitmap. For example,
            // scale 1.5 turns an 800x1067 cover image into roughly 1200x1600.
            if (matrixInfo.scale != 1.0f) {
                Matrix mx = new Matrix();
                mx.postScale(matrixInfo.scale, matrixInfo.scale);
                img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), mx, true);
            }
            // Offsets are stored in units of the reference width; ratio converts them to pixels of
            // the bitmap as it is now, after both resize steps. With referenceWidth 400 and a
            // bitmap now 1200 wide, ratio is 3.0.
            final float ratio = img.getWidth() / Float.valueOf(matrixInfo.referenceWidth);
            // The scaled offset is added to the cell's top-left corner. Continuing the example,
            // offsetX -50 becomes -150, so the image starts 150 pixels left of the cell.
            final float x = left + matrixInfo.offsetX * ratio;
            final float y = top + matrixInfo.offsetY * ratio;

            // 图像未覆盖到区域的右端、下端时，贴靠到该端
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            // If the image, placed at x, would end before the cell's right edge, it is pulled
            // right so its right edge lies one pixel past the cell's; the bottom is handled the
            // same way. That extra pixel falls outside the clip. Example: right 800, image width
            // 1200, x -500 gives 700 < 800, so the image is drawn at 800 - 1200 + 1 = -399.
            dst.drawBitmap(img, img.getWidth() + x < right ? right - img.getWidth() + 1.0f : x,
                    img.getHeight() + y < bottom ? bottom - img.getHeight() + 1.0f : y,
                    paint);
            // Recycles whichever bitmap img refers to now. That is the resized copy, or, when
            // neither resize step replaced it, the bitmap the caller passed in.
            img.recycle();
        } catch (Exception e) {
            throw e;
        }
        // Pops the clip pushed at the start, so the next cell's drawing starts from the caller's
        // canvas state.
        dst.restore();
    }


    /**
     * 向指定区域绘制图片，必要时先应用艺术滤镜
     *
     * @param dst           绘制目标画布
     * @param img           图片
     * @param rect          区域
     * @param matrixInfo    矩阵信息
     * @param filter        滤镜
     */
    private static void drawFilteredImageIntoCell(Canvas dst, Bitmap img, RectF rect, MatrixInfo matrixInfo, int filter) {
        // Uses the same cover-fit and zoom steps as drawImageIntoCell. Here, though, the offsets
        // pick a crop window instead of a draw position, and the result is stretched into the
        // cell. The only calls in this class pass filter 1793 or 1794, so the crop-and-filter
        // branch always runs for them.
        final float top = rect.top;
        final float left = rect.left;
        final float right = rect.right;
        final float bottom = rect.bottom;

        dst.save();
        dst.clipRect(left, top, right, bottom);

        try {
            // Cell dimensions are rounded up. They also serve as the exact size of the crop window
            // taken from the covering image.
            final int cellWidth = (int) Math.ceil(right - left);
            final int cellHeight = (int) Math.ceil(bottom - top);

            // 保持宽高比，缩放到能覆盖整个区域的大小
            int targetWidth = (int) Math.ceil((double) cellHeight / img.getHeight() * img.getWidth());
            int targetHeight;
            // Unlike drawImageIntoCell, both branches assign both target dimensions, so one side
            // always equals the cell side and the other at least covers it.
            if (targetWidth >= cellWidth) {
                targetHeight = cellHeight;
            } else {
                targetHeight = (int) Math.ceil((double) cellWidth / img.getWidth() * img.getHeight());
                targetWidth = cellWidth;
            }
            if (img.getWidth() != targetWidth || img.getHeight() != targetHeight) {
                img = Bitmap.createScaledBitmap(img, targetWidth, targetHeight, false);
            }


            // Same optional extra zoom as in drawImageIntoCell. It enlarges the bitmap the crop
            // window is taken from.
            if (matrixInfo.scale != 1.0f) {
                Matrix mx = new Matrix();
                mx.postScale(matrixInfo.scale, matrixInfo.scale);
                img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), mx, true);
            }
            // ratio converts reference-width offsets into pixels of the zoomed bitmap, as in
            // drawImageIntoCell.
            final float ratio = img.getWidth() / Float.valueOf(matrixInfo.referenceWidth);
            // x and y are not added to the cell corner; below they are used only, by absolute
            // value, as the origin of the crop.
            final float x = matrixInfo.offsetX * ratio;
            final float y = matrixInfo.offsetY * ratio;

            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            // 艺术滤镜时，先按区域大小裁剪，再交给原生库处理
            if (filter == 1793 || filter == 1794) {
                // The crop origin is the magnitude of the offset, so an offset of -120 pixels
                // starts the window 120 pixels into the image.
                final int cropLeft = (int) Math.abs(x);
                final int cropTop = (int) Math.abs(y);
                // Each origin is clamped so the cell-sized window ends at the image edge rather
                // than past it. Example: image width 1200, cell width 800, cropLeft 500 gives 500
                // + 800 > 1200, so the crop starts at 400 instead.
                img = Bitmap.createBitmap(img,
                        cropLeft + cellWidth > img.getWidth() ? img.getWidth() - cellWidth : cropLeft,
                        cropTop + cellHeight > img.getHeight() ? img.getHeight() - cellHeight : cropTop,
                        cellWidth, cellHeight);
                // The native wrapper gets the crop as packed ARGB ints in row-major order, with a
                // stride equal to the crop width.
                JpegArtWrapper jpegArt = new JpegArtWrapper();

                int width  = img.getWidth();
                int height = img.getHeight();
                // One int per pixel of the crop: an 800x600 cell needs 480000 entries.
                int[] pixcels = new int[img.getWidth() * img.getHeight()];
                img.getPixels(pixcels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
                // When doArtFilter returns true, the filtered result is read back from the same
                // array into a new ARGB_8888 bitmap. When it returns false, the unfiltered crop is
                // drawn.
                if (jpegArt.doArtFilter(filter, pixcels, width, height, true)) {
                    img = Bitmap.createBitmap(pixcels, width, height, Bitmap.Config.ARGB_8888);
                }
            }
            // These lines widen the RectF object the caller passed in by one pixel on every side,
            // and the caller's rectangle stays changed after the call. The clip set earlier still
            // uses the original bounds, so the stretched image reaches just past each clipped
            // edge.
            rect.left -= 1.0f;
            rect.top -= 1.0f;
            rect.right += 1.0f;
            rect.bottom += 1.0f;
            // A null source rectangle scales the whole bitmap into the destination. After the
            // crop, this is close to a one-to-one draw with a one-pixel stretch.
            dst.drawBitmap(img, null, rect, paint);
            // Recycles the filtered or cropped bitmap that was just drawn.
            img.recycle();
        } catch (Exception e) {
            throw e;
        }
        dst.restore();
    }

    /**
     * 绘制签章
     *
     * @param dst           绘制目标
     * @param screenSize    签章定义时的画布大小
     * @param offset        签章时的图片坐标偏移量
     * @param views         包含签章信息的View
     */
    public static void drawSignImages(Bitmap dst, Point screenSize,  Point offset, List<SignActionImageView> views) {
        // Draws straight onto dst through a new Canvas, so dst must be a mutable bitmap. Each view
        // supplies its sign image and the on-screen matrix it was placed with.
        Canvas canvas = new Canvas(dst);
        Paint paint;
        // An empty list draws nothing. Views whose sign bitmap is null are skipped without
        // touching the canvas.
        for (SignActionImageView signView : views) {
            if (signView.getSignImageBitmap() == null) {
                continue;
            }
            // The view's image matrix is copied, so the adjustments below never change the view
            // itself. Subtracting offset moves the sign from view coordinates into the picture's
            // own coordinates.
            Matrix mx = new Matrix(signView.getImageMatrix());
            mx.postTranslate(-offset.x, -offset.y);
            float[] mv = new float[9];
            mx.getValues(mv);
            // The translation is where the sign's top-left lands.
            float px = mv[Matrix.MTRANS_X];
            // px and py are the sign's top-left corner in screen-sized picture coordinates. They
            // serve as the pivot for the scale below.
            float py = mv[Matrix.MTRANS_Y];

            // The total scale combines the view's preview-to-resource factor with screenRatio.
            // screenRatio is the output bitmap width divided by the width of the canvas the sign
            // was placed on.
            float previewScale = signView.getScaleOfSignPreviewToResouce();
            float screenRatio = dst.getWidth() * 1.0f / screenSize.x;
            float ratio = previewScale * screenRatio;
            // Scaling about the sign's own corner resizes the sign without moving that corner.
            mx.postScale(ratio, ratio, px, py);
            // Positions must scale with the canvas too, so the corner is moved from px to px *
            // screenRatio. Example: screen width 1080 and output width 2160 give screenRatio 2,
            // and a corner at (100, 50) is shifted by (100, 50) to (200, 100).
            float shift = screenRatio - 1.0f;
            mx.postTranslate(px * shift, py * shift);

            mx.getValues(mv);
            px = mv[Matrix.MTRANS_X];
            py = mv[Matrix.MTRANS_Y];
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The sign bitmap is drawn through the full matrix, with anti-aliasing smoothing its
            // scaled edges.
            canvas.drawBitmap(signView.getSignImageBitmap(), mx, paint);
        }
    }
    /**
     * 创建相框图视图
     *
     * @param pmoMode          画面模式（决定输出尺寸）
     * @param imageList        图像列表, 其Bitmap可以为null
     * @param frameType        相框类型（0:2张, 1:3张, 2:5张, 3:2张, 4:4张）
     * @param resultBitmap     最后叠加绘制在最上层的图像，可以为null
     * @param text             相框类型不为0时，此值不使用
     * @param typeface         相框类型不为0时，此值不使用
     * @param orientation      相框的方向
     * @param matrixInfoList   各图像的矩阵信息
     * @return                 返回包含图像的Bitmap
     */
    public static Bitmap createFramedBitmap(final int pmoMode, final ArrayList<Bitmap> imageList, final int frameType, final Bitmap resultBitmap,
                                            final String text, final Typeface typeface, final int orientation, final List<MatrixInfo> matrixInfoList) {
        // division is the number of images each frame type needs. Types 0 and 3 both take two
        // images but differ in layout and canvas size. Any other type is rejected before anything
        // is allocated.
        final int division;
        switch (frameType) {
            case 0:
            case 3:
                division = 2;
                break;
            case 1:
                division = 3;
                break;
            case 2:
                division = 5;
                break;
            case 4:
                division = 4;
                break;
            default:
                throw new IllegalArgumentException("frameType");
        }
        // imageList must have exactly division entries, though any entry may be null. A null image
        // leaves its area showing the background or a white mask.
        if (imageList == null || imageList.size() != division) {
            throw new IllegalArgumentException("imageList");
        }

        // matrixInfoList is only checked for being non-empty. Each drawn image reads the entry at
        // its own index, so the list needs an entry for every non-null image.
        if (matrixInfoList == null || matrixInfoList.isEmpty()) {
            throw new IllegalArgumentException("matrixInfoList");
        }

        final Bitmap result;
        switch (frameType) {
            case 0: {
                // Type 0 always uses size index 0, the 4:3 landscape canvas, for example 2560x1920
                // for pmoMode 0. Orientation is not read in this case.
                final FrameSize size = FrameSize.forLayout(pmoMode, 0);

                final int resultWidth = size.getWidth();
                final int resultHeight = size.getHeight();

                result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
                final Canvas dst = new Canvas(result);
                { // 背景を白に設定
                    Paint paint = new Paint();
                    // SRC mode replaces every pixel including alpha, so the newly allocated,
                    // transparent bitmap becomes fully opaque white.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    paint.setColor(Color.WHITE);
                    dst.drawPaint(paint);
                }
                // bkgd write

                final Bitmap frameBase = imageList.get(0);
                // Image 0 is cover-fitted to the whole canvas and forms the background scene.
                if (frameBase != null) {
                    drawImageIntoCell(dst, frameBase, new RectF(0.0f, 0.0f, resultWidth, resultHeight), matrixInfoList.get(0));
                }
                final Bitmap frameFore = imageList.get(1);
                // The second image's cell is the bounding area of the quad mask below. The cover
                // fit fills this rectangle and the path trims it to the tilted shape. At 2560x1920
                // the cell spans roughly (1538.56, 750.72) to (2503.68, 1716.48).
                final RectF frameForeRect = new RectF(resultWidth * 0.601f, resultHeight * 0.391f, resultWidth * 0.978f, resultHeight * 0.894f);

                // 相対座標で保持する
                final Path foreFrameMaskClip = new Path() {
                    {
                        // Corners are fractions of the width and height, so one path shape serves
                        // every pmoMode size.
                        moveTo(0.60859376f, 0.45677084f);
                        lineTo(0.93359375f, 0.40052083f);
                        lineTo(0.9765625f, 0.83125f);
                        lineTo(0.65117186f, 0.8921875f);
                        close();
                    }
                };

                {
                    // ピクセル単位に変換し、クリップする。
                    Matrix mtx = new Matrix();
                    // setScale turns the fractions into pixels. For example, x 0.60859376 becomes
                    // about 1558 on a 2560-wide canvas.
                    mtx.setScale(resultWidth, resultHeight);
                    foreFrameMaskClip.transform(mtx);
                    dst.save();
                    // This path clip is intersected with the rectangle clip set inside
                    // drawImageIntoCell, so image 1 is bounded by both.
                    dst.clipPath(foreFrameMaskClip);
                    if (frameFore != null) {
                        drawImageIntoCell(dst, frameFore, frameForeRect, matrixInfoList.get(1));
                    } else {
                        // Without a second image, the quad is painted white. drawColor respects
                        // the current clip, so only the masked area changes.
                        dst.drawColor(Color.WHITE);
                    }
                    dst.restore();
                }

                { // 合成画像の記入
                    // The overlay is optional. When present, it is drawn after both images and
                    // before the caption.
                    if (resultBitmap != null) {
                        dst.save();
                        // The overlay is stretched to the canvas in each axis separately, so its
                        // aspect ratio is not kept. The save/restore pair drops the scale before
                        // the text is drawn.
                        dst.scale((float) dst.getWidth() / resultBitmap.getWidth(), (float) dst.getHeight() / resultBitmap.getHeight());
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setFilterBitmap(true);
                        dst.drawBitmap(resultBitmap, 0, 0, paint);
                        dst.restore();
                    }
                }

                if (text != null && typeface != null) { // 文字の記入
                    // The caption box sits in the lower right of the canvas, below the tilted
                    // mask. It is used only to find a centre point and a width; the text is not
                    // clipped to it.
                    final RectF textRect = new RectF(resultWidth * 0.664f, resultHeight * 0.854f, resultWidth * 0.980f, resultHeight * 0.945f);
                    // The text height is 3% of the canvas height, for example 57.6 pixels at 1920.
                    final float textHeight = resultHeight * 0.03f;

                    dst.save();
                    // Rotates the canvas 8 degrees counter-clockwise about the centre of the
                    // caption box, so the text is drawn tilted.
                    dst.rotate(-8, textRect.left + (textRect.width() * 0.5f), textRect.top + (textRect.height() * 0.5f));

                    final Paint textPaint = new Paint();
                    textPaint.setAntiAlias(true);
                    textPaint.setHinting(Paint.HINTING_ON);
                    textPaint.setColor(Color.BLACK);
                    // With right alignment, the x passed to drawText is where the string ends
                    // rather than where it starts.
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    textPaint.setTextSize(textHeight);
                    textPaint.setTypeface(typeface);
                    // The x end point lies half of 0.31594333 of the canvas width right of the box
                    // centre. The baseline sits half the text height below the centre, so the
                    // glyphs end up roughly centred on it vertically.
                    dst.drawText(text, textRect.left + (textRect.width() * 0.5f) + (resultWidth * 0.31594333f * 0.5f), textRect.top + (textRect.height() * 0.5f) + (textHeight * 0.5f), textPaint);
                    dst.restore();
                }
                break;
            }

            case 1: {
                final FrameSize size = FrameSize.forLayout(pmoMode, 0);

                final int resultWidth = size.getWidth();
                final int resultHeight = size.getHeight();

                result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
                final Canvas dst = new Canvas(result);
                { // 白で塗りつぶす
                    final Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    paint.setColor(Color.WHITE);
                    dst.drawPaint(paint);
                }

                // The middle cell is 39.2% of the width and centred: middleLeft = (W - 0.392W) / 2
                // = 0.304W, which is 778.24 at W 2560. The three rectangles overlap (0-0.347,
                // 0.304-0.696 and 0.653-1.0 of the width), and the masks decide which image shows
                // where.
                final float middleWidth = resultWidth * 0.392f;
                final float middleLeft = (resultWidth - middleWidth) * 0.5f;
                final RectF[] drawRects = new RectF[]{
                        new RectF(resultWidth * 0.0f, 0.0f, resultWidth * 0.347f, resultHeight),
                        new RectF(middleLeft, 0.0f, middleWidth + middleLeft, resultHeight),
                        new RectF(resultWidth * 0.653f, 0.0f, resultWidth * 1.0f, resultHeight)
                };

                // 相対座標で保持する
                final Path[] foreFrameMaskClips = new Path[]{
                        new Path() {
                            {
                                // Neighbouring quads share their inner edges exactly. The three
                                // masks therefore meet without gaps between their top and bottom
                                // edges, and only the white background shows above and below them.
                                moveTo(0.0f, 0.061458334f);
                                lineTo(0.31640625f, 0.0515625f);
                                lineTo(0.34414062f, 0.95885414f);
                                lineTo(0.0f, 0.9796875f);
                                close();
                            }
                        },
                        new Path() {
                            {
                                moveTo(0.31640625f, 0.0515625f);
                                lineTo(0.6539062f, 0.027083334f);
                                lineTo(0.6828125f, 0.9390625f);
                                lineTo(0.34414062f, 0.95885414f);
                                close();
                            }
                        },
                        new Path() {
                            {
                                moveTo(0.6539062f, 0.027083334f);
                                lineTo(1.0f, 0.0109375f);
                                lineTo(1.0f, 0.9401042f);
                                lineTo(0.6828125f, 0.9390625f);
                                close();
                            }
                        }
                };

                { // ピクセル単位に変換
                    // All three paths are scaled in place to pixel coordinates. They are created
                    // fresh on every call, so nothing is scaled twice.
                    final Matrix mtx = new Matrix();
                    mtx.setScale(resultWidth, resultHeight);
                    for (int index = 0, count = 3; index < count; ++index) {
                        foreFrameMaskClips[index].transform(mtx);
                    }
                }

                // Image i is sized to rectangle i and clipped to mask i. A null image leaves its
                // mask area white.
                for (int index = 0; index < division; ++index) {
                    final Bitmap img = imageList.get(index);
                    if (img == null) {
                        continue;
                    }
                    dst.save();
                    dst.clipPath(foreFrameMaskClips[index]);
                    drawImageIntoCell(dst, img, drawRects[index], matrixInfoList.get(index));
                    dst.restore();
                }

                { // 合成画像の記入
                    if (resultBitmap != null) {
                        dst.save();
                        dst.scale((float) dst.getWidth() / resultBitmap.getWidth(), (float) dst.getHeight() / resultBitmap.getHeight());
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setFilterBitmap(true);
                        dst.drawBitmap(resultBitmap, 0, 0, paint);
                        dst.restore();
                    }
                }
                break;
            }

            case 2: {
                // Five strips: orientation 90 uses size index 5 (9:16 portrait), and every other
                // value uses index 1 (16:9 landscape). The background is black.
                FrameSize size = FrameSize.forLayout(pmoMode, 1);
                if (orientation == 90) {
                    size = FrameSize.forLayout(pmoMode, 5);
                }

                final int resultWidth = size.getWidth();
                final int resultHeight = size.getHeight();
                result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
                final Canvas dst = new Canvas(result);

                { // 黒で塗りつぶし
                    final Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    paint.setColor(Color.BLACK);
                    dst.drawPaint(paint);
                }

                final RectF[] drawRects;
                // Only orientation 0 places the strips side by side. Every other value stacks
                // them, including values that kept the landscape canvas.
                if (orientation == 0) { // 横型
                    drawRects = new RectF[]{
                            new RectF(0.0052f, 0.0052f, 0.19765f, 0.9948f),
                            new RectF(0.20235f, 0.0052f, 0.39765f, 0.9948f),
                            new RectF(0.40235f, 0.0052f, 0.59765005f, 0.9948f),
                            new RectF(0.60235f, 0.0052f, 0.79765004f, 0.9948f),
                            new RectF(0.80235f, 0.0052f, 0.9948f, 0.9948f)
                    };
                } else { // 縦型
                    drawRects = new RectF[]{
                            new RectF(0.0052f, 0.0052f, 0.9948f, 0.19765f),
                            new RectF(0.0052f, 0.20235f, 0.9948f, 0.39765f),
                            new RectF(0.0052f, 0.40235f, 0.9948f, 0.59765005f),
                            new RectF(0.0052f, 0.60235f, 0.9948f, 0.79765004f),
                            new RectF(0.0052f, 0.80235f, 0.9948f, 0.9948f)
                    };
                }
                for (int index = 0; index < division; ++index) {
                    final Bitmap img = imageList.get(index);
                    if (img == null) {
                        continue;
                    }
                    // The strip rectangles are fractions. Each one is copied before scaling to
                    // pixels, so the arrays stay fractional. Example at 2560x1440: strip 1 spans x
                    // 518.02 to 1017.98.
                    final RectF rectInner = new RectF(drawRects[index]);
                    rectInner.left *= resultWidth;
                    rectInner.top *= resultHeight;
                    rectInner.right *= resultWidth;
                    rectInner.bottom *= resultHeight;
                    drawImageIntoCell(dst, img, rectInner, matrixInfoList.get(index));
                }

                // 枠線の描画
                final float borderSize;
                // The outer border is 0.52% of the width, or of the height for orientation 90.
                // This matches the 0.0052 margin left by the strip rectangles, so the bars cover
                // exactly that margin.
                if (orientation == 90) {
                    borderSize = resultHeight * 0.0052f;
                } else {
                    borderSize = resultWidth * 0.0052f;
                }
                { // 外枠線の描画
                    final Paint borderPaint = new Paint();
                    borderPaint.setColor(Color.BLACK); // 枠線色
                    borderPaint.setStyle(Paint.Style.FILL);
                    // The four outer bars are full-length strips that overlap at the corners. They
                    // are drawn after the images and cover nothing the clips let through.
                    dst.drawRect(0.0f, 0.0f, resultWidth, borderSize, borderPaint);
                    dst.drawRect(0.0f, 0.0f, borderSize, resultHeight, borderPaint);
                    dst.drawRect(resultWidth - borderSize, 0.0f, resultWidth, resultHeight, borderPaint);
                    dst.drawRect(0.0f, resultHeight - borderSize, resultWidth, resultHeight, borderPaint);
                }
                { // 内枠線の描画
                    // Inner bars sit at every 20% of the strip axis and are 0.47% thick, the same
                    // as the gap between strip rectangles (0.19765 to 0.20235). At index 0 the bar
                    // is centred on the canvas edge, with half of it off canvas. Example at width
                    // 2560: bar 1 spans 505.98 to 518.02.
                    float innerBorderSize = 0.0047f * resultWidth;
                    final Paint borderPaintInner = new Paint();
                    borderPaintInner.setColor(Color.BLACK); // 枠線色
                    borderPaintInner.setStyle(Paint.Style.FILL);
                    for (int index = 0; index < division; ++index) {
                        if (orientation == 0) {
                            final float borderDisplacement = index * 0.2000f * resultWidth;
                            dst.drawRect(borderDisplacement - (innerBorderSize * 0.5f), 0, borderDisplacement + (innerBorderSize * 0.5f), resultHeight, borderPaintInner);
                        } else {
                            // For stacked strips, the thickness is recomputed from the height each
                            // time round, so bars match the vertical gaps.
                            innerBorderSize = 0.0047f * resultHeight;
                            final float borderDisplacement = index * 0.2000f * resultHeight;
                            dst.drawRect(0, borderDisplacement - (innerBorderSize * 0.5f), resultWidth, borderDisplacement + (innerBorderSize * 0.5f), borderPaintInner);
                        }
                    }
                }

                break;
            }

            case 3: {
                // Two images: size index 4 (3:4 portrait) for orientation 90, otherwise index 0
                // (4:3 landscape). No bars are drawn; the black background shows through the 0.65%
                // margins and the 0.32% gap between the cells.
                FrameSize size = FrameSize.forLayout(pmoMode, 0);
                if (orientation == 90) {
                    size = FrameSize.forLayout(pmoMode, 4);
                }

                final int resultWidth = size.getWidth();
                final int resultHeight = size.getHeight();
                result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
                final Canvas dst = new Canvas(result);

                { //黒で塗りつぶし
                    final Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    paint.setColor(Color.BLACK);
                    dst.drawPaint(paint);
                }

                final RectF[] drawRects;
                // Only orientation 0 splits the canvas left and right. All other values split it
                // top and bottom.
                if (orientation == 0) {
                    drawRects = new RectF[]{
                            new RectF(0.0065f, 0.0065f, 0.4984f, 0.9935f),
                            new RectF(0.5016f, 0.0065f, 0.9935f, 0.9935f)
                    };
                } else {
                    drawRects = new RectF[]{
                            new RectF(0.0065f, 0.0065f, 0.9935f, 0.4984f),
                            new RectF(0.0065f, 0.5016f, 0.9935f, 0.9935f)
                    };
                }
                for (int index = 0; index < division; ++index) {
                    final Bitmap img = imageList.get(index);
                    if (img == null) {
                        continue;
                    }
                    final RectF rectInner = new RectF(drawRects[index]);
                    rectInner.left *= resultWidth;
                    rectInner.top *= resultHeight;
                    rectInner.right *= resultWidth;
                    rectInner.bottom *= resultHeight;
                    drawImageIntoCell(dst, img, rectInner, matrixInfoList.get(index));
                }
                break;
            }

            case 4: {
                // Four images go in a 2x2 grid on the square size index 3, ordered top-left,
                // top-right, bottom-left, bottom-right. Margins and gaps show the black
                // background.
                final FrameSize size = FrameSize.forLayout(pmoMode, 3);

                final int resultWidth = size.getWidth();
                final int resultHeight = size.getHeight();
                result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
                final Canvas dst = new Canvas(result);

                { //黒で塗りつぶし
                    final Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    paint.setColor(Color.BLACK);
                    dst.drawPaint(paint);
                }

                final RectF[] drawRects = new RectF[]{
                        new RectF(0.0083f, 0.0083f, 0.4979f, 0.4958f),
                        new RectF(0.5021f, 0.0083f, 0.9917f, 0.4979f),
                        new RectF(0.0083f, 0.5021f, 0.4979f, 0.9917f),
                        new RectF(0.5021f, 0.5021f, 0.9917f, 0.9917f)
                };
                // As in the other grids, fractional rectangles are copied and scaled to pixels
                // before drawing. Null images leave black cells.
                for (int index = 0; index < division; ++index) {
                    final Bitmap img = imageList.get(index);
                    if (img == null) {
                        continue;
                    }
                    final RectF rectInner = new RectF(drawRects[index]);
                    rectInner.left *= resultWidth;
                    rectInner.top *= resultHeight;
                    rectInner.right *= resultWidth;
                    rectInner.bottom *= resultHeight;
                    drawImageIntoCell(dst, img, rectInner, matrixInfoList.get(index));
                }
                break;
            }

            default:
                // Not reachable with valid input: the first switch has already rejected every
                // other frame type.
                throw new AssertionError();
        }
        return result;
    }

    /**
     * 创建组合图视图
     *
     * @param rotation 组合图的旋转角度
     * @return 返回包含图像的Bitmap
     */
    public static Bitmap createLayoutBitmap(final int pmoMode, final ArrayList<Bitmap> imageList, final int layoutIndex, final int rotation, final List<MatrixInfo> matrixInfoList) {
        // The image count is not fixed here. Each layoutIndex branch checks imageList.size()
        // itself, after the canvas has been allocated.
        if (imageList == null) {
            throw new IllegalArgumentException("imageList");
        }

        if (matrixInfoList == null || matrixInfoList.isEmpty()) {
            throw new IllegalArgumentException("matrixInfoList");
        }

        final FrameSize size;
        // A rotation whose remainder modulo 180 is 90 (90, 270, 450 and so on) selects the 2:3
        // portrait size index 6. Anything else selects the 3:2 landscape index 2. Java's % keeps
        // the sign, so -90 gives -90 and picks the landscape size.
        if (rotation % 180 == 90) {
            size = FrameSize.forLayout(pmoMode, 6);
        } else {
            size = FrameSize.forLayout(pmoMode, 2);
        }
        final int resultWidth = size.getWidth();
        final int resultHeight = size.getHeight();
        // Every layout starts from a white canvas, and any image left null keeps its area white.
        Bitmap result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
        final Canvas dst = new Canvas(result);

        { //白で塗りつぶし
            final Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            paint.setColor(Color.WHITE);
            dst.drawPaint(paint);
        }

        if (layoutIndex == 0) {
            if (imageList.size() != 3) {
                throw new IllegalArgumentException("imageList and layout");
            }

            RectF[] drawRects = new RectF[3];

            // Layout 0 uses three equal squares, each a third of the canvas height, centred
            // vertically. The outer squares are inset 6.5% of the width from the sides, and the
            // middle one is centred.
            float cellSize = resultHeight / 3.0f;
            float top = (resultHeight - cellSize) * 0.5f;
            float shift = resultWidth * 0.13f * 0.5f;

            if (rotation == 0) {
                drawRects[0] = new RectF(shift, top, shift + cellSize, top + cellSize);
                // Example at 2544x1696: side 565.33, top 565.33, inset 165.36. The squares start
                // at x 165.36, 989.33 and 1813.31.
                drawRects[1] = new RectF((resultWidth - cellSize) * 0.5f, top, 0.5f * (resultWidth + cellSize), top + cellSize);
                drawRects[2] = new RectF(resultWidth - shift - cellSize, top, resultWidth - shift, top + cellSize);
            } else if (rotation == 90) {
                // Rotation 90 transposes the scheme: squares are a third of the width, centred
                // horizontally and stacked, with the outer two inset 6.5% of the height. The last
                // square's right edge, W - left, equals left + tempCellSize because the column is
                // centred.
                float tempCellSize = resultWidth / 3.0f;
                float left = (resultWidth - tempCellSize) * 0.5f;
                float tempShift = 0.13f * resultHeight * 0.5f;

                drawRects[0] = new RectF(left, tempShift, left + tempCellSize, tempShift + tempCellSize);
                drawRects[1] = new RectF(left, (resultHeight - tempCellSize) * 0.5f, left + tempCellSize, 0.5f * (resultHeight + tempCellSize));
                drawRects[2] = new RectF(left, resultHeight - tempShift - tempCellSize, resultWidth - left, resultHeight - tempShift);
            }

            for (int index = 0; index < 3; ++index) {
                final Bitmap img = imageList.get(index);
                if (img == null) {
                    continue;
                }
                drawImageIntoCell(dst, img, drawRects[index], matrixInfoList.get(index));
            }
        } else if (layoutIndex == 1) {
            if (imageList.size() != 2) {
                throw new IllegalArgumentException("imageList and layout");
            }

            RectF[] drawRects = new RectF[2];

            // Layout 1 uses two 4:3 cells, each 40% of the width wide and centred vertically, and
            // each inset 7.5% of the width (0.14999998 * 0.5) from its side.
            float width3to4 = resultWidth * 0.40f;
            float height3to4 = width3to4 * 3 / 4;

            float top = (resultHeight - height3to4) * 0.5f;
            float shift = resultWidth * 0.14999998f * 0.5f;

            // Example at 2544x1696: cells of 1017.6 x 763.2 at top 466.4, starting 190.8 in from
            // each side.
            if (rotation == 0) {
                float left = shift;
                drawRects[0] = new RectF(left, top, left + width3to4, top + height3to4);
                left = resultWidth - shift;
                drawRects[1] = new RectF(left - width3to4,  top, left, top + height3to4);
            } else if (rotation == 90) {
                // Rotation 90 uses two 3:4 cells, 40% of the height tall, centred horizontally and
                // inset 7.5% of the height from the top and bottom.
                float tempHeight3to4 = resultHeight * 0.40f;
                float tempWidth3to4 = 3 * tempHeight3to4 / 4;

                float left = (resultWidth - tempWidth3to4) * 0.5f;
                float tempTop = resultHeight * 0.14999998f * 0.5f;

                drawRects[0] = new RectF(left, tempTop, left + tempWidth3to4, tempTop + tempHeight3to4);
                drawRects[1] = new RectF(left, resultHeight - tempTop - tempHeight3to4, left + tempWidth3to4, resultHeight - tempTop);
            }

            for (int index = 0; index < 2; ++index) {
                final Bitmap img = imageList.get(index);
                if (img == null) {
                    continue;
                }
                drawImageIntoCell(dst, img, drawRects[index], matrixInfoList.get(index));
            }
        } else if (layoutIndex == 2) {
            if (imageList.size() != 2) {
                throw new IllegalArgumentException("imageList and layout");
            }
            RectF[] drawRects = new RectF[2];
            // Layout 2 pairs a wide 4:3 cell with a tall 3:4 cell, both 40% of the width wide and
            // each centred vertically. At rotation 0, image 0 gets the wide cell and image 1 the
            // tall one; rotation 180 swaps them.
            if (rotation == 0) {
                float cellWidth = resultWidth * 0.40f;
                float shift = resultWidth * 0.14999998f * 0.5f;
                float height3to4 = cellWidth * 3 / 4;
                float top3to4 = (resultHeight - height3to4) * 0.5f;
                // Example at 2544x1696: the tall cell is 1017.6 x 1356.8 at top 169.6, and the
                // wide cell is 1017.6 x 763.2 at top 466.4.
                float height4to3 = 4 * cellWidth / 3;
                float top4to3 = (resultHeight - height4to3) * 0.5f;
                drawRects[0] = new RectF(shift, top3to4, shift + cellWidth, height3to4 + top3to4);
                drawRects[1] = new RectF(resultWidth - shift - cellWidth, top4to3, resultWidth - shift, height4to3 + top4to3);
            } else if (rotation == 90) {
                // Rotations 90 and 270 stack the pair vertically, with cell heights 40% of the
                // canvas height. At 90, image 0 gets the narrow cell and image 1 the wide one; at
                // 270 it is the reverse.
                float cellHeight = resultHeight * 0.40f;
                float shift = resultHeight * 0.14999998f * 0.5f;
                float width3to4 = cellHeight * 3 / 4;
                float left3to4 = (resultWidth - width3to4) * 0.5f;
                float left4to3 = (resultWidth - 4 * cellHeight / 3) * 0.5f;
                drawRects[0] = new RectF(left3to4, shift, width3to4 + left3to4, shift + cellHeight);
                drawRects[1] = new RectF(left4to3, resultHeight - shift - cellHeight, resultWidth - left4to3, resultHeight - shift);
            } else if (rotation == 180) {
                float cellWidth = resultWidth * 0.40f;
                float shift = resultWidth * 0.14999998f * 0.5f;
                float height3to4 = cellWidth * 3 / 4;
                float top3to4 = (resultHeight - height3to4) * 0.5f;
                float height4to3 = 4 * cellWidth / 3;
                float top4to3 = (resultHeight - height4to3) * 0.5f;
                drawRects[0] = new RectF(shift, top4to3, shift + cellWidth, height4to3 + top4to3);
                drawRects[1] = new RectF(resultWidth - shift - cellWidth, top3to4, resultWidth - shift, height3to4 + top3to4);
            } else if (rotation == 270) {
                float cellHeight = resultHeight * 0.40f;
                float shift = resultHeight * 0.14999998f * 0.5f;
                float left3to4 = (resultWidth - cellHeight * 3 / 4) * 0.5f;
                float width4to3 = 4 * cellHeight / 3;
                float left4to3 = (resultWidth - width4to3) * 0.5f;
                drawRects[0] = new RectF(left4to3, shift, width4to3 + left4to3, shift + cellHeight);
                drawRects[1] = new RectF(left3to4, resultHeight - shift - cellHeight, resultWidth - left3to4, resultHeight - shift);
            }
            for (int index = 0; index < 2; ++index) {
                final Bitmap img = imageList.get(index);
                if (img == null) {
                    continue;
                }
                drawImageIntoCell(dst, img, drawRects[index], matrixInfoList.get(index));
            }
        } else if (layoutIndex == 3) {
            if (imageList.size() != 2) {
                throw new IllegalArgumentException("imageList and layout");
            }

            RectF[] drawRects = new RectF[2];

            // Layout 3 uses two squares 40% of the width on a side, inset 7.5% from the sides. At
            // rotation 0 they sit 10% of the height below the top edge. Example at 2544x1696: side
            // 1017.6, top 169.6, bottom 1187.2.
            float cellSize = resultWidth * 0.40f;
            float verticalShift = resultHeight * 0.10f;
            float shift = resultWidth * 0.14999998f * 0.5f;
            if (rotation == 0) {
                drawRects[0] = new RectF(shift, verticalShift, shift + cellSize, verticalShift + cellSize);
                drawRects[1] = new RectF(resultWidth - shift - cellSize, verticalShift, resultWidth - shift, verticalShift + cellSize);
            } else if (rotation == 90) {
                float tempCellSize = resultHeight * 0.40f;
                float tempShift = resultHeight * 0.14999998f * 0.5f;
                // Rotation 90 places a column of squares, 40% of the height on a side, ending 10%
                // of the width from the right edge.
                float right = resultWidth - 0.10f * resultWidth;
                float left = right - tempCellSize;

                drawRects[0] = new RectF(left, tempShift, right, tempShift + tempCellSize);
                drawRects[1] = new RectF(left, resultHeight - tempShift - tempCellSize, right, resultHeight - tempShift);
            } else if (rotation == 180) {
                // Rotation 180 keeps the landscape square size but anchors the pair 10% of the
                // height above the bottom edge.
                float bottom = resultHeight - verticalShift;
                float top = bottom - cellSize;
                drawRects[0] = new RectF(shift, top, shift + cellSize, bottom);
                drawRects[1] = new RectF(resultWidth - shift - cellSize, top, resultWidth - shift, bottom);
            } else if (rotation == 270) {
                float tempCellSize = resultHeight * 0.40f;
                // Rotation 270 mirrors rotation 90: the column starts 10% of the width from the
                // left edge.
                float left = resultWidth * 0.10f;
                float tempShift = resultHeight * 0.14999998f * 0.5f;

                drawRects[0] = new RectF(left, tempShift, left + tempCellSize, tempShift + tempCellSize);
                drawRects[1] = new RectF(left, resultHeight - tempShift - tempCellSize, left + tempCellSize, resultHeight - tempShift);
            }
            for (int index = 0; index < 2; ++index) {
                final Bitmap img = imageList.get(index);
                if (img == null) {
                    continue;
                }
                drawImageIntoCell(dst, img, drawRects[index], matrixInfoList.get(index));
            }
        } else {
            // Any other layoutIndex is rejected, after the canvas has already been allocated.
            throw new AssertionError();
        }
        return result;
    }

    /**
     * 创建相框视图
     *
     * @param imageList    图像列表
     * @param filterIndex  相框类型（243、234、211为2分割，343、334、311为3分割）
     * @param matrixInfoList 变形矩阵
     * @param frameEffect 边框效果（0、2为黑色，1、3为白色）
     * @param orientation 相框的方向（横向或纵向）
     * @param resultBitmap 最后叠加绘制在最上层的图像，可以为null
     * @return 返回包含图像的Bitmap
     */
    public static Bitmap createBitmapWithFrame(final int pmoMode, final ArrayList<Bitmap> imageList, final int filterIndex, final int frameEffect, final int orientation, final List<MatrixInfo> matrixInfoList, Bitmap resultBitmap) {
        final int division, layoutIndex;
        // The filter value fixes the image count: 243, 234 and 211 take two images, while 343, 334
        // and 311 take three. Other values throw before the layout switch.
        switch (filterIndex) {
            case 243:
            case 234:
            case 211:
                division = 2;
                break;
            case 343:
            case 334:
            case 311:
                division = 3;
                break;
            default:
                throw new IllegalArgumentException("frameType");
        }

        // Layout 0 (243, 343) gets the 4:3 landscape size, layout 1 (211, 311) the square size,
        // and layout 2 (234, 334) the 3:4 portrait size, as chosen further down.
        switch (filterIndex) {
            case 243:
            case 343:
                layoutIndex = 0;
                break;
            case 211:
            case 311:
                layoutIndex = 1;
                break;
            case 234:
            case 334:
                layoutIndex = 2;
                break;
            default:
                throw new IllegalArgumentException("frameType");
        }

        // The list and the expected count are logged before throwing, so a mismatch is visible in
        // the log.
        if (imageList == null || imageList.size() != division) {
            AppLog.errorLog("makeBitmapWithStandard", String.format("imagelist = %s, division = %d", imageList, division));
            throw new IllegalArgumentException("imageList and divition");
        }

        final int frameColor;
        // Effects 0 and 2 both give black bars, and effects 1 and 3 give white bars. Any other
        // value throws.
        switch (frameEffect) {
            case 0: frameColor = Color.BLACK;       break;
            case 1: frameColor = Color.WHITE;       break;
            case 2: frameColor = Color.BLACK;       break;
            case 3: frameColor = Color.WHITE; 		break;
            default:
                throw new IllegalArgumentException("frameEffect");
        }

        if (matrixInfoList == null || matrixInfoList.isEmpty()) {
            throw new IllegalArgumentException("matrixInfoList");
        }

        final int resultWidth;
        final int resultHeight;
        final float borderThickness;
        // Border thickness scales with the canvas. For the landscape size it is 0.65% of the
        // width, 16.64 pixels at 2560.
        if (layoutIndex == 0) {
            final FrameSize size = FrameSize.forLayout(pmoMode, 0);
            resultWidth = size.getWidth();
            resultHeight = size.getHeight();
            borderThickness = resultWidth * 0.0065f;
        } else if (layoutIndex == 1) {
            final FrameSize size = FrameSize.forLayout(pmoMode, 3);
            resultWidth = size.getWidth();
            resultHeight = size.getHeight();
            // For the square size it is 0.86% of the width, 16.512 pixels at 1920.
            borderThickness = 0.0086f * resultWidth;
        } else {
            if (layoutIndex != 2) {
                throw new AssertionError();
            }
            // For the portrait size it is 0.65% of the height, 16.64 pixels at 2560.
            final FrameSize size = FrameSize.forLayout(pmoMode, 4);
            resultWidth = size.getWidth();
            resultHeight = size.getHeight();
            borderThickness = resultHeight * 0.0065f;
        }

        final Bitmap result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
        final Canvas dst = new Canvas(result);
        { //黒で塗りつぶし
            // The background is black whatever frameColor is. The bars below are painted in
            // frameColor over the margins and gaps.
            final Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            paint.setColor(Color.BLACK);
            dst.drawPaint(paint);
        }

        // 画像の位置、サイズを向き別に分ける。
        // ピクセル単位で保持する。
        final RectF[] drawRects = new RectF[division];
        // Two images: the first cell takes 62% of the split axis for orientations 0 and 90, and
        // 38% for 180 and 270. The gap between the cells is exactly borderThickness, and
        // borderDivider fills it.
        if (division == 2) {
            final RectF borderLeft = new RectF();
            final RectF borderTop = new RectF();
            final RectF borderRight = new RectF();
            final RectF borderBottom = new RectF();
            final RectF borderDivider = new RectF();
            borderLeft.set(0, 0, borderThickness, resultHeight);
            borderTop.set(0, 0, resultWidth, borderThickness);
            borderRight.set(resultWidth - borderThickness, 0, resultWidth, resultHeight);
            borderBottom.set(0, resultHeight - borderThickness, resultWidth, resultHeight);
            if (orientation == 0) { // 横型
                // Example at 2560x1920 with thickness 16.64: cell 0 spans x 16.64 to 1578.88, and
                // cell 1 spans 1595.52 to 2543.36, so the divider is 16.64 wide.
                drawRects[0] = new RectF(borderThickness, borderThickness, resultWidth * 0.62f - (borderThickness * 0.5f), resultHeight - borderThickness);
                drawRects[1] = new RectF(resultWidth * 0.62f + (borderThickness * 0.5f), borderThickness, resultWidth - borderThickness, resultHeight - borderThickness);
                borderDivider.set(drawRects[0].right, borderThickness, drawRects[1].left, resultHeight - borderThickness);
            } else if (orientation == 90) { // 縦型
                drawRects[0] = new RectF(borderThickness, borderThickness, resultWidth - borderThickness, resultHeight * 0.62f - (borderThickness * 0.5f));
                drawRects[1] = new RectF(borderThickness, resultHeight * 0.62f + (borderThickness * 0.5f), resultWidth - borderThickness, resultHeight - borderThickness);
                borderDivider.set(borderThickness, drawRects[0].bottom, resultWidth - borderThickness, drawRects[1].top);
            } else if (orientation == 180) {
                // For 180 and 270, the second cell starts one thickness after the first ends,
                // instead of being measured from the 38% line.
                drawRects[0] = new RectF(borderThickness, borderThickness, resultWidth * 0.38f - (borderThickness * 0.5f), resultHeight - borderThickness);
                drawRects[1] = new RectF(drawRects[0].right + borderThickness, borderThickness, resultWidth - borderThickness, resultHeight - borderThickness);
                borderDivider.set(drawRects[0].right, borderThickness, drawRects[1].left, resultHeight - borderThickness);
            } else if (orientation == 270) {
                drawRects[0] = new RectF(borderThickness, borderThickness, resultWidth - borderThickness, resultHeight * 0.38f - (borderThickness * 0.5f));
                drawRects[1] = new RectF(borderThickness, drawRects[0].bottom + borderThickness, resultWidth - borderThickness, resultHeight - borderThickness);
                borderDivider.set(borderThickness, drawRects[0].bottom, resultWidth - borderThickness, drawRects[1].top);
            }

            // Images are drawn before the bars. Each image is clipped to its own cell, so the bars
            // only cover margins and gaps.
            for (int index = 0; index < division; ++index) {
                final Bitmap img = imageList.get(index);
                if (img == null) {
                    continue;
                }
                drawImageIntoCell(dst, img, drawRects[index], matrixInfoList.get(index));
            }

            // The outer bars and the divider share one fill paint in frameColor.
            final Paint borderPaint = new Paint();
            borderPaint.setColor(frameColor); // 枠線色
            borderPaint.setStyle(Paint.Style.FILL);
            dst.drawRect(borderLeft, borderPaint);
            dst.drawRect(borderTop, borderPaint);
            dst.drawRect(borderRight, borderPaint);
            dst.drawRect(borderBottom, borderPaint);
            dst.drawRect(borderDivider, borderPaint);
        } else {
            if (division != 3) {
                throw new AssertionError();
            }
            final RectF borderMain = new RectF();
            final RectF borderSub = new RectF();
            if (orientation == 0) { // 横型
                // Three images, orientation 0: image 0 fills the left 62%, and images 1 and 2
                // stack in the right column, split at 38% of the height. borderMain is the
                // full-height vertical gap, and borderSub is the horizontal gap inside the right
                // column.
                drawRects[0] = new RectF(borderThickness, borderThickness, resultWidth * 0.62f - (borderThickness * 0.5f), resultHeight - borderThickness);
                drawRects[1] = new RectF(drawRects[0].right + borderThickness, borderThickness, resultWidth - borderThickness, resultHeight * 0.38f - (borderThickness * 0.5f));
                drawRects[2] = new RectF(drawRects[0].right + borderThickness, drawRects[1].bottom + borderThickness, resultWidth - borderThickness, resultHeight - borderThickness);
                borderMain.set(drawRects[0].right, 0, drawRects[1].left, resultHeight);
                borderSub.set(drawRects[1].left, drawRects[1].bottom, drawRects[1].right, drawRects[2].top);
            } else if (orientation == 90) { // 縦型
                // Orientation 90: image 0 fills the top 62%, and the bottom row holds image 2 on
                // the left (62% of the width) with image 1 on the right. drawRects[2] is built
                // first because image 1's left edge depends on it.
                drawRects[0] = new RectF(borderThickness, borderThickness, resultWidth - borderThickness, resultHeight * 0.62f - (borderThickness * 0.5f));
                drawRects[2] = new RectF(borderThickness, drawRects[0].bottom + borderThickness, resultWidth * 0.62f - (borderThickness * 0.5f), resultHeight - borderThickness);
                drawRects[1] = new RectF(drawRects[2].right + borderThickness, drawRects[0].bottom + borderThickness, resultWidth - borderThickness, resultHeight - borderThickness);
                borderMain.set(0, drawRects[0].bottom, resultWidth, drawRects[1].top);
                borderSub.set(drawRects[2].right, drawRects[1].top, drawRects[1].left, drawRects[1].bottom);
            } else if (orientation == 180) {
                // Orientation 180: image 0 is the top-left cell (38% wide, 62% tall), image 2 sits
                // below it, and image 1 fills the whole right side.
                drawRects[0] = new RectF(borderThickness, borderThickness, resultWidth * 0.38f - (borderThickness * 0.5f), resultHeight * 0.62f - (borderThickness * 0.5f));
                drawRects[1] = new RectF(drawRects[0].right + borderThickness, borderThickness, resultWidth - borderThickness, resultHeight - borderThickness);
                drawRects[2] = new RectF(borderThickness, drawRects[0].bottom + borderThickness, drawRects[0].right, resultHeight - borderThickness);
                borderMain.set(drawRects[0].right, borderThickness, drawRects[1].left, resultHeight - borderThickness);
                borderSub.set(drawRects[0].left, drawRects[0].bottom, drawRects[0].right, drawRects[2].top);
            } else if (orientation == 270) {
                // Orientation 270: images 0 and 1 share the top 38% of the height, split at 38% of
                // the width, and image 2 fills the bottom. Here borderMain is the horizontal gap
                // and borderSub the vertical gap between images 0 and 1.
                drawRects[0] = new RectF(borderThickness, borderThickness, resultWidth * 0.38f - (borderThickness * 0.5f), resultHeight * 0.38f - (borderThickness * 0.5f));
                drawRects[1] = new RectF(drawRects[0].right + borderThickness, borderThickness, resultWidth - borderThickness, drawRects[0].bottom);
                drawRects[2] = new RectF(borderThickness, drawRects[0].bottom + borderThickness, resultWidth - borderThickness, resultHeight - borderThickness);
                borderMain.set(borderThickness, drawRects[0].bottom, resultWidth - borderThickness, drawRects[2].top);
                borderSub.set(drawRects[0].right, drawRects[0].top, drawRects[1].left, drawRects[0].bottom);
            }

            // Null images leave their cell black.
            for (int index = 0; index < division; ++index) {
                final Bitmap img = imageList.get(index);
                if (img == null) {
                    continue;
                }
                drawImageIntoCell(dst, img, drawRects[index], matrixInfoList.get(index));
            }

            final Paint borderPaint = new Paint();
            borderPaint.setColor(frameColor); // 枠線色
            borderPaint.setStyle(Paint.Style.FILL);
            // The four outer bars are full-length strips that overlap at the corners. The two
            // inner bars come after them.
            dst.drawRect(0.0f, 0.0f, resultWidth, borderThickness, borderPaint);
            dst.drawRect(0.0f, 0.0f, borderThickness, resultHeight, borderPaint);
            dst.drawRect(resultWidth - borderThickness, 0.0f, resultWidth, resultHeight, borderPaint);
            dst.drawRect(0.0f, resultHeight - borderThickness, resultWidth, resultHeight, borderPaint);
            dst.drawRect(borderMain, borderPaint);
            dst.drawRect(borderSub, borderPaint);
        }

        { // 合成画像の記入
            // The optional overlay is stretched to the full canvas in each axis and drawn last,
            // above the bars.
            if (resultBitmap != null) {
                dst.save();
                dst.scale((float) dst.getWidth() / resultBitmap.getWidth(), (float) dst.getHeight() / resultBitmap.getHeight());
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                dst.drawBitmap(resultBitmap, 0, 0, paint);
                dst.restore();
            }
        }

        return result;
    }

    /**
     * 创建两分割的预览图
     *
     * @param resources    资源
     * @param imageList    图像列表
     * @param filterIndex  滤镜（1793、1794时应用艺术滤镜，1281时叠加预览框图）
     * @param aspectRatio  输出尺寸的种类（0、1或2、3）
     * @param frameEffect 边框效果（0为黑色，1为白色）
     * @param orientation 相框的方向（横向或纵向）
     * @param matrixInfoList 变形矩阵
     * @return 返回包含图像的Bitmap
     */
    public static Bitmap createZoomPreviewBitmap(final Resources resources, final int pmoMode, final ArrayList<Bitmap> imageList, final int filterIndex, final int aspectRatio, final int frameEffect, final int orientation, final List<MatrixInfo> matrixInfoList) {
        // The preview always takes exactly two images.
        final int division = 2;
        if (imageList == null || imageList.size() != division) {
            AppLog.errorLog("makeBitmapWithStandard", String.format("imagelist = %s, division = %d", imageList, division));
            throw new IllegalArgumentException("imageList and division");
        }

        final int frameColor;
        // Only effects 0 and 1 are accepted here. Effect 0 gives black bars and effect 1 white.
        switch (frameEffect) {
            case 0: frameColor = Color.BLACK;       break;
            case 1: frameColor = Color.WHITE;       break;
            default: throw new IllegalArgumentException("frameEffect");
        }

        if (matrixInfoList == null || matrixInfoList.isEmpty()) {
            throw new IllegalArgumentException("matrixInfoList");
        }

        final Bitmap result;

        // aspectRatio 2 and 3 select 16:9 sizes (index 1 landscape, index 5 portrait), with two
        // equal halves. Values 0 and 1 fall through to the 4:3 branch with a 62/38 split. Anything
        // else throws AssertionError.
        if (aspectRatio != 0 && aspectRatio != 1) {
            if (aspectRatio != 2 && aspectRatio != 3) {
                throw new AssertionError();
            }
            final int resultWidth;
            final int resultHeight;
            final float baseLength;
            if (aspectRatio == 2) {
                final FrameSize size = FrameSize.forLayout(pmoMode, 1);
                resultWidth = size.getWidth();
                resultHeight = size.getHeight();
                baseLength = resultWidth;
            } else {
                if (aspectRatio != 3) {
                    throw new AssertionError();
                }
                final FrameSize size = FrameSize.forLayout(pmoMode, 5);
                resultWidth = size.getWidth();
                resultHeight = size.getHeight();
                baseLength = resultHeight;
            }
            // The border is 0.65% of the long side, for example 16.64 pixels on a 2560 side.
            final float borderThickness = baseLength * 0.0065f;
            result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
            final Canvas dst = new Canvas(result);
            { //白で塗りつぶし
                // Unlike createBitmapWithFrame, the preview canvas starts white before the images
                // and bars are drawn.
                final Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                paint.setColor(Color.WHITE);
                dst.drawPaint(paint);
            }

            final RectF borderLeft = new RectF();
            final RectF borderTop = new RectF();
            final RectF borderRight = new RectF();
            final RectF borderBottom = new RectF();
            final RectF borderDivider = new RectF();
            borderLeft.set(0, 0, borderThickness, resultHeight);
            borderTop.set(0, 0, resultWidth, borderThickness);
            borderRight.set(resultWidth - borderThickness, 0, resultWidth, resultHeight);
            borderBottom.set(0, resultHeight - borderThickness, resultWidth, resultHeight);
            // 画像の位置、サイズを向き別に分ける。
            // ピクセル単位で保持する。
            final RectF[] drawRects = new RectF[division];

            if (orientation == 0 || orientation == 180) { // 横型
                // Equal halves: cell 0 ends at (W - b) / 2 and cell 1 starts b later, so both are
                // (W - 3b) / 2 wide. Example at width 2560 with b 16.64: 16.64 to 1271.68, then
                // 1288.32 to 2543.36, each 1255.04 wide. Orientations 180 and 270 are treated like
                // 0 and 90.
                drawRects[0] = new RectF(borderThickness, borderThickness, (resultWidth - borderThickness) * 0.5f, resultHeight - borderThickness);
                drawRects[1] = new RectF(drawRects[0].right + borderThickness, borderThickness, resultWidth - borderThickness, resultHeight - borderThickness);
                borderDivider.set(drawRects[0].right, borderThickness, drawRects[1].left, resultHeight - borderThickness);
            } else if (orientation == 90 || orientation == 270) { // 縦型
                drawRects[0] = new RectF(borderThickness, borderThickness, resultWidth - borderThickness, (resultHeight - borderThickness) * 0.5f);
                drawRects[1] = new RectF(borderThickness, drawRects[0].bottom + borderThickness, resultWidth - borderThickness, resultHeight - borderThickness);
                borderDivider.set(borderThickness, drawRects[0].bottom, resultWidth - borderThickness, drawRects[1].top);
            }

            for (int index = 0; index < division; ++index) {
                final Bitmap img = imageList.get(index);
                if (img == null) {
                    continue;
                }
                // The two art-filter values go through drawFilteredImageIntoCell, which crops and
                // filters. Every other value, including 1281, uses the plain cover fit.
                if (filterIndex != 1793 && filterIndex != 1794) {
                    drawImageIntoCell(dst, img, drawRects[index], matrixInfoList.get(index));
                } else {
                    drawFilteredImageIntoCell(dst, img, drawRects[index], matrixInfoList.get(index), filterIndex);
                }
            }

            final Paint borderPaint = new Paint();
            borderPaint.setColor(frameColor); // 枠線色
            borderPaint.setStyle(Paint.Style.FILL);
            dst.drawRect(borderLeft, borderPaint);
            dst.drawRect(borderTop, borderPaint);
            dst.drawRect(borderRight, borderPaint);
            dst.drawRect(borderBottom, borderPaint);
            dst.drawRect(borderDivider, borderPaint);
            // For 1281, a resource picture is drawn over the preview after the bars. The resource
            // is chosen by frame colour, from the 16:9 pair.
            if (filterIndex == 1281) {
                // The overlay rectangle is inset by the border thickness truncated to int, and
                // reaches one pixel past the inset on the right and bottom. Example at 2560x1440
                // with b 16.64: inset 16, giving dstRect (16, 16, 2545, 1425).
                final int inset = (int) borderThickness;
                final Rect dstRect = new Rect(inset, inset, resultWidth - inset + 1, resultHeight - inset + 1);
                Bitmap bitmap;
                if (frameColor == Color.BLACK) {
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.zoominout_pinhole_preview_169);
                } else {
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.zoominout_whiteedge_preview_169);
                }
                // For portrait orientations, the decoded bitmap is rotated by 90 or 270 degrees
                // before being stretched into dstRect.
                if (orientation == 90 || orientation == 270) {
                    final Matrix mtx = new Matrix();
                    mtx.setRotate(orientation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, false);
                }
                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                // The whole decoded bitmap is scaled into dstRect with filtering, whatever its own
                // size.
                dst.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dstRect, paint);
            }
        } else {
            final int resultWidth;
            final int resultHeight;
            final float baseLength;
            // aspectRatio 0 picks the 4:3 landscape size and 1 the 3:4 portrait size. The border
            // is 0.65% of the longer side in both cases.
            if (aspectRatio == 0) {
                final FrameSize size = FrameSize.forLayout(pmoMode, 0);
                resultWidth = size.getWidth();
                resultHeight = size.getHeight();
                baseLength = resultWidth;
            } else {
                if (aspectRatio != 1) {
                    throw new AssertionError();
                }
                final FrameSize size = FrameSize.forLayout(pmoMode, 4);
                resultWidth = size.getWidth();
                resultHeight = size.getHeight();
                baseLength = resultHeight;
            }
            final float borderThickness = baseLength * 0.0065f;
            result = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
            final Canvas dst = new Canvas(result);
            { //白で塗りつぶし
                final Paint paint = new Paint();
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                paint.setColor(Color.WHITE);
                dst.drawPaint(paint);
            }

            final RectF borderLeft = new RectF();
            final RectF borderTop = new RectF();
            final RectF borderRight = new RectF();
            final RectF borderBottom = new RectF();
            final RectF borderDivider = new RectF();
            borderLeft.set(0, 0, borderThickness, resultHeight);
            borderTop.set(0, 0, resultWidth, borderThickness);
            borderRight.set(resultWidth - borderThickness, 0, resultWidth, resultHeight);
            borderBottom.set(0, resultHeight - borderThickness, resultWidth, resultHeight);
            // 画像の位置、サイズを向き別に分ける。
            // ピクセル単位で保持する。
            final RectF[] drawRects = new RectF[division];

            // Same 62/38 split as the two-image case of createBitmapWithFrame, but on a white
            // background. Orientations 180 and 270 give the first image the smaller 38% cell.
            if (orientation == 0) { // 横型
                drawRects[0] = new RectF(borderThickness, borderThickness, resultWidth * 0.62f - (borderThickness * 0.5f), resultHeight - borderThickness);
                drawRects[1] = new RectF(resultWidth * 0.62f + (borderThickness * 0.5f), borderThickness, resultWidth - borderThickness, resultHeight - borderThickness);
                borderDivider.set(drawRects[0].right, borderThickness, drawRects[1].left, resultHeight - borderThickness);
            } else if (orientation == 90) { // 縦型
                drawRects[0] = new RectF(borderThickness, borderThickness, resultWidth - borderThickness, resultHeight * 0.62f - (borderThickness * 0.5f));
                drawRects[1] = new RectF(borderThickness, resultHeight * 0.62f + (borderThickness * 0.5f), resultWidth - borderThickness, resultHeight - borderThickness);
                borderDivider.set(borderThickness, drawRects[0].bottom, resultWidth - borderThickness, drawRects[1].top);
            } else if (orientation == 180) {
                drawRects[0] = new RectF(borderThickness, borderThickness, resultWidth * 0.38f - (borderThickness * 0.5f), resultHeight - borderThickness);
                drawRects[1] = new RectF(drawRects[0].right + borderThickness, borderThickness, resultWidth - borderThickness, resultHeight - borderThickness);
                borderDivider.set(drawRects[0].right, borderThickness, drawRects[1].left, resultHeight - borderThickness);
            } else if (orientation == 270) {
                drawRects[0] = new RectF(borderThickness, borderThickness, resultWidth - borderThickness, resultHeight * 0.38f - (borderThickness * 0.5f));
                drawRects[1] = new RectF(borderThickness, drawRects[0].bottom + borderThickness, resultWidth - borderThickness, resultHeight - borderThickness);
                borderDivider.set(borderThickness, drawRects[0].bottom, resultWidth - borderThickness, drawRects[1].top);
            }

            for (int index = 0; index < division; ++index) {
                final Bitmap img = imageList.get(index);
                if (img == null) {
                    continue;
                }
                if (filterIndex != 1793 && filterIndex != 1794) {
                    drawImageIntoCell(dst, img, drawRects[index], matrixInfoList.get(index));
                } else {
                    drawFilteredImageIntoCell(dst, img, drawRects[index], matrixInfoList.get(index), filterIndex);
                }
            }

            final Paint borderPaint = new Paint();
            borderPaint.setColor(frameColor); // 枠線色
            borderPaint.setStyle(Paint.Style.FILL);
            dst.drawRect(borderLeft, borderPaint);
            dst.drawRect(borderTop, borderPaint);
            dst.drawRect(borderRight, borderPaint);
            dst.drawRect(borderBottom, borderPaint);
            dst.drawRect(borderDivider, borderPaint);
            // Same overlay step as in the 16:9 branch, using the 4:3 pair of resources.
            if (filterIndex == 1281) {
                final int inset = (int) borderThickness;
                final Rect dstRect = new Rect(inset, inset, resultWidth - inset + 1, resultHeight - inset + 1);
                Bitmap bitmap;
                if (frameColor == Color.BLACK) {
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.zoominout_pinhole_preview_43);
                } else {
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.zoominout_whiteedge_preview_43);
                }
                if (orientation == 90 || orientation == 270) {
                    final Matrix mtx = new Matrix();
                    mtx.setRotate(orientation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, false);
                }
                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                dst.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dstRect, paint);
            }
        }
        return result;
    }

    /**
     * Placement of one image, passed to the draw helpers: an extra zoom factor and an offset, both
     * measured against a reference width.
     */
    public static class MatrixInfo {

        /**
         * The width the offsets were measured against. drawImageIntoCell divides the current
         * bitmap width by it, so a zero value makes the ratio infinite.
         */
        int referenceWidth;
        int referenceHeight;
        /**
         * The extra uniform zoom applied after the cover fit. Exactly 1.0 means no additional
         * bitmap is created.
         */
        float scale;
        /**
         * Offsets in reference-width units. drawImageIntoCell adds them, scaled, to the cell's
         * top-left corner; drawFilteredImageIntoCell uses their absolute values as the crop
         * origin.
         */
        float offsetX;
        float offsetY;

        public MatrixInfo(final int referenceWidth, final int referenceHeight, final float scale, final float offsetX, final float offsetY) {
            this.referenceWidth = referenceWidth;
            this.referenceHeight = referenceHeight;
            this.scale = scale;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    /**
     * Immutable width and height pair. All instances come from the static table below.
     */
    private static final class FrameSize {

        /**
         * The outer key is pmoMode 0-4, and the inner key is a size index 0-6 with the same shape
         * in every mode. Index 0 is 4:3 landscape, 1 is 16:9, 2 is 3:2 and 3 is square; 4, 5 and 6
         * are the portrait forms of 0, 1 and 2. Higher modes are smaller: index 0 goes from
         * 2560x1920 in mode 0 down to 1024x768 in mode 4.
         */
        private static Map<Integer/*pmoMode*/, Map<Integer /*FrameTypeIndex*/, FrameSize>> SIZES = new HashMap<Integer, Map<Integer, FrameSize>>() {
            {
                put(0, new HashMap<Integer, FrameSize>() {
                    {
                        put(0, new FrameSize(2560, 1920));
                        put(1, new FrameSize(2560, 1440));
                        put(2, new FrameSize(2544, 1696));
                        put(3, new FrameSize(1920, 1920));
                        put(4, new FrameSize(1920, 2560));
                        put(5, new FrameSize(1440, 2560));
                        put(6, new FrameSize(1696, 2544));
                    }
                });
                put(1, new HashMap<Integer, FrameSize>() {
                    {
                        put(0, new FrameSize(2048, 1536));
                        put(1, new FrameSize(2048, 1152));
                        put(2, new FrameSize(2034, 1356));
                        put(3, new FrameSize(1536, 1536));
                        put(4, new FrameSize(1536, 2048));
                        put(5, new FrameSize(1152, 2048));
                        put(6, new FrameSize(1356, 2034));
                    }
                });
                put(2, new HashMap<Integer, FrameSize>() {
                    {
                        put(0, new FrameSize(1920, 1440));
                        put(1, new FrameSize(1920, 1080));
                        put(2, new FrameSize(1920, 1280));
                        put(3, new FrameSize(1440, 1440));
                        put(4, new FrameSize(1440, 1920));
                        put(5, new FrameSize(1080, 1920));
                        put(6, new FrameSize(1280, 1920));
                    }
                });
                put(3, new HashMap<Integer, FrameSize>() {
                    {
                        put(0, new FrameSize(1600, 1200));
                        put(1, new FrameSize(1600, 900));
                        put(2, new FrameSize(1584, 1056));
                        put(3, new FrameSize(1200, 1200));
                        put(4, new FrameSize(1200, 1600));
                        put(5, new FrameSize(900, 1600));
                        put(6, new FrameSize(1056, 1584));
                    }
                });
                put(4, new HashMap<Integer, FrameSize>() {
                    {
                        put(0, new FrameSize(1024, 768));
                        put(1, new FrameSize(1024, 576));
                        put(2, new FrameSize(1008, 672));
                        put(3, new FrameSize(768, 768));
                        put(4, new FrameSize(768, 1024));
                        put(5, new FrameSize(576, 1024));
                        put(6, new FrameSize(672, 1008));
                    }
                });
            }
        };

        private int width;

        private int height;

        public static FrameSize forLayout(final int pmoMode, final int frameType) {
            // With an unknown pmoMode, the outer get returns null and the chained get throws
            // NullPointerException. With an unknown index, the result is null, and callers then
            // fail on getWidth.
            return SIZES.get(pmoMode).get(frameType);
        }

        public int getHeight() {
            return this.height;
        }

        public int getWidth() {
            return this.width;
        }

        private FrameSize(final int width, final int height) {
            this.width = width;
            this.height = height;
        }
    }
}
