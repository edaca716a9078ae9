/*
 * Runs photo art filters inside a bound service that takes requests through a Messenger. For each
 * message, the handler reads filter settings from the Bundle and then does one of four things:
 * caches a downscaled preview's pixels, renders a filtered preview PNG, renders a full-size
 * filtered PNG, or drops the cache. A preview render clones the cached pixel array, so the cache
 * must be filled by message 525 or by an implicit load before filtering. A full-size render clears
 * that cache and reads the output size back from shared preferences written during decoding.
 * Pixels pass through native wrappers and Java shade, frame and film-strip code, and the output
 * file name is returned in the reply Bundle.
 */
package jp.garvefen.oipalette.jorudan.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.view.ToastUtil;
import jp.garvefen.olynativelib.jpegart.JpegArtWrapper;
import jp.garvefen.olynativelib.jpegcolorcreator.ColorCreatorWrapper;
import jp.garvefen.olynativelib.jpegtonecontrol.JpgToneControlWrapper;

/**
 * アートフィルターを実行するためのサービス
 **/
public class ArtFilterService extends Service
{
    private static final String logTag = ArtFilterService.class.getSimpleName();

    /**
     * Pixels of the most recent rotated, downscaled preview, stored row by row with a stride equal
     * to the preview width. loadPreviewBitmap fills it, savePreview clones it, and message 524 and
     * clearCache set it to null.
     */
    private int[] cachedPixels;

    /**
     * One native wrapper is shared by every message. The part colour hue and rough monochrome
     * values pushed onto it stay in effect for later filter calls until another message overwrites
     * them.
     */
    private JpegArtWrapper jpegArtWrapper = new JpegArtWrapper();

    /**
     * The handler is created in onCreate with no Looper argument, so it uses that thread's Looper
     * and requests run one at a time in arrival order.
     */
    private Messenger messenger;

    @Override
    public void onCreate()
    {
        super.onCreate();
        messenger = new Messenger(new ServiceHandler(this));
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every client binds to the same messenger. A client must set replyTo on its messages,
        // because the handler discards messages without it.
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    /**
     * サービスへのメッセージを処理するハンドラ
     */
    private static final class ServiceHandler extends Handler
    {
        /** サービス */
        WeakReference<ArtFilterService> serviceRef;

        /**
         * The service is held weakly, so a queued message does not keep the service reachable. A
         * message handled after the service is gone is dropped.
         */
        public ServiceHandler(ArtFilterService service)
        {
            serviceRef = new WeakReference<ArtFilterService>(service);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // A reply is the only way a result reaches the client, so a message without a return
            // address is ignored, even for the cache-only codes 524 and 525.
            if (msg.replyTo == null)
            {
                // 返信先がnullなので処理を続行しない。
                return;
            }
            // If the service has been collected, nothing is processed and no reply is sent.
            ArtFilterService service = serviceRef.get();
            if (service == null)
            {
                return;
            }

            // メッセージからアートフィルター処理に必要な値を取得する。
            Bundle extras = msg.getData();
            // パートカラーの色相を設定する
            byte partColorHue = extras.getByte(
                    "keyArtFilterPartColorHue");
            // These three values are pushed to the native wrapper before the switch, so they are
            // set for every message code, including 524 and 525.
            service.jpegArtWrapper.setPartColorHue(partColorHue);
            // (一括補正用調整値の設定) ﾌｨﾙﾀ効果(ﾗﾌ白黒)
            byte roughMonochromeFilterEffect = extras.getByte(
                    "keyArtFilterRoughMonochromeFilterEffect");
            service.jpegArtWrapper.setmFilterEffect(roughMonochromeFilterEffect);
            // (一括補正用調整値の設定) 色調(ﾗﾌ白黒)
            byte roughMonochromeColorTone = extras.getByte(
                    "keyArtFilterRoughMonochromeColorTone");
            service.jpegArtWrapper.setmColorTone(roughMonochromeColorTone);
            // フィルター番号
            int artFilterNumber = extras.getInt(
                    "keyArtFilterNumber", -1);
            // 入力ファイル対象
            String targetPath = extras
                    .getString("keyArtFilterTargetPath");
            // 保存フラグ
            boolean isSave = extras.getBoolean("keyArtFilterIsSave",
                    false);
            // フィルム03フラグ
            boolean isFilm03 = extras.getBoolean(
                    "keyArtFilterIsFilm03", false);
            // サムネイル幅
            float thumbnailWidth = extras.getFloat(
                    "keyArtFilterThumbnailWidth", 0);
            // A filter number of -1 (also the default when the key is missing) means no art
            // filter; the render methods then skip the native filter and treat that step as
            // successful.
            int rotate = extras.getInt("keyArtFilterRotate", 0);


            boolean isSuccess;

            // 522 renders and replies, 525 only loads and caches preview pixels, 524 drops the
            // cache, and any other code does nothing and sends no reply.
            switch (msg.what)
            {
            case 522:
                // アート画像の生成
                String saveSize = extras.getString("keyArtFilterSaveSize");
                // processFilter stores the output file name in extras under keyArtFilterCacheName,
                // and that same Bundle is sent back as the reply data, so the client gets its own
                // parameters plus the name.
                isSuccess = service.processFilter(isSave, isFilm03, saveSize, artFilterNumber, targetPath,
                        rotate, thumbnailWidth, partColorHue, extras);
                // On failure the error is only logged and no reply is sent, so a client waiting
                // for 522 hears nothing.
                if (isSuccess)
                {
                    try
                    {
                        Message replyMsg = new Message();
                        replyMsg.what = 522;
                        replyMsg.setData(extras);
                        // Sending fails with RemoteException when the client's messenger is no
                        // longer reachable; that case is logged and the request ends.
                        msg.replyTo.send(replyMsg);
                        if (AppLog.isDebugLoggable())
                        {
                            AppLog.debugLog(logTag, "ArtFilter end and send message.");
                        }
                    }
                    catch (RemoteException e)
                    {
                        AppLog.errorLogWithThrowable(logTag, "handleMessage", e);
                    }
                }
                else
                {
                    AppLog.errorLog(logTag, "ArtFilter faild.");
                }
                break;

            case 525:
                // プレビュー画像を読み込み、ピクセルをキャッシュする
                Bitmap resizeBitmap = service.loadPreviewBitmap(targetPath, extras);
                if (resizeBitmap != null)
                {
                    resizeBitmap.recycle();
                }
                break;

            // Clearing the reference makes the next preview request decode the file again.
            case 524:
                // キャッシュ内容をクリアする
                service.cachedPixels = null;
                break;

            default:
                break;
            }

        }

    }

    /**
     * Chooses the preview path or the full-size path from isSave; only the full-size path uses
     * isFilm03 and saveSize. Returns true exactly when a file name came back, after putting that
     * name into extras.
     */
    private boolean processFilter(boolean isSave, boolean isFilm03,
            String saveSize, int artFilterNumber, String targetPath,
            int rotate, float thumbnailWidth, byte partColorHue, Bundle extras)
    {
        if (!isSave)
        {
            // アート(プレビュー)画像の生成
            String cacheName = this.savePreview(targetPath, extras, artFilterNumber, partColorHue);
            if (cacheName != null)
            {
                extras.putString("keyArtFilterCacheName", cacheName);
            }
            return cacheName != null;
        }
        // アート画像の生成(保存)
        String cacheName = this.saveFilteredImage(targetPath, extras, artFilterNumber, isFilm03, saveSize);

        if (cacheName != null)
        {
            extras.putString("keyArtFilterCacheName", cacheName);
        }
        return cacheName != null;
    }

    /**
     * Creates a fresh native tone-control instance for each call. saveFilteredImage rebuilds its
     * bitmap from the same src array when this returns true, so the result is expected in src
     * itself.
     */
    private boolean applyToneControl(
    		int[] src,
    		int width,
    		int height,
    		short high,
    		short dark,
    		short middle
    		)
    {
		return new JpgToneControlWrapper().ApplyToneControl( src, width, height, high, dark, middle );
    }

    /**
     * Same pattern as applyToneControl, for colour creation; note that vivid is passed before
     * color.
     */
    private boolean applyColorCreator(
    		int[] src,
    		int width,
    		int height,
    		int vivid,
    		int color
    		)
    {
    	return new ColorCreatorWrapper().ApplyColorCreator( src, width, height, vivid, color );
    }

    /**
     * アート(プレビュー)画像生成
     *
     * @param targetPath
     *            対象パス
     * @param extras
     *            データ
     * @param artFilterNumber
     *            フィルターNO
     * @return キャッシュ名
     */
    private String savePreview(String targetPath, Bundle extras,
            int artFilterNumber, byte partColorHue)
    {
        // When the cache is present, switching filters on the same photo skips decoding. Only the
        // first request, or one after 524 or after a full-size save, reads the file.
        if (cachedPixels == null)
        {
            // 画像データが存在しない場合
            Bitmap resizeBitmap = this.loadPreviewBitmap(targetPath, extras);
            if (resizeBitmap == null)
            {
                return null;
            }

            // Only the pixel array is kept; the decoded bitmap is released straight away to limit
            // memory.
            if (!resizeBitmap.isRecycled())
            {
                resizeBitmap.recycle();
                System.gc();
            }
        }

        // Width and height come from extras, not from the cache. When the cache was filled by an
        // earlier message, this request's Bundle must still carry values that describe that array,
        // because loadPreviewBitmap wrote them only into the Bundle it was given.
        int width = extras.getInt("resize_width", 0);
        int height = extras.getInt("resize_height", 0);

        // Each request filters its own clone, so the cache keeps the unfiltered pixels for the
        // next request. Filtering the cache directly would stack effects across requests.
        int[] dstPixels = cachedPixels.clone();

        // With filter -1 the native call is skipped and the flag is set to true, so the effect
        // step below still runs on unfiltered pixels.
        boolean isEffected = false;
        // フィルター番号
        if (-1 != artFilterNumber)
        {
            isEffected = jpegArtWrapper.doArtFilterThumb(artFilterNumber,
                    dstPixels, width, height, true);
        }
        else
        {
            isEffected = true;
        }
        // アートエフェクト番号
        int artEffectNumber = extras.getInt("keyArtFilterArtEffectNumber", 0);
        // フィルム・シェード以外のアートエフェクトはネイティブ処理で適用する
        if (artEffectNumber != 0 && isEffected == true
                && artEffectNumber != 1024
                && artEffectNumber != 1792
                && artEffectNumber != 2048)
        {
            // Effects 1024, 1792 and 2048 are handled in Java below (film frame, top/bottom shade,
            // left/right shade). Any other nonzero effect goes through the same native thumbnail
            // call and is applied on top of the filter output. Effect 0 means none, and nothing
            // runs here if the filter step failed.
            isEffected = jpegArtWrapper.doArtFilterThumb(artEffectNumber, dstPixels,
                    width, height, true);
        }

        String cacheName = null;
        // The pixels are packed into an RGB_565 bitmap, so the preview loses its alpha. The outer
        // createBitmap takes the full area of that bitmap.
        if (isEffected)
        {
            // アートファイルタ処理に成功する場合
            Bitmap thumbBitmap = Bitmap.createBitmap(
                    Bitmap.createBitmap(dstPixels, width, height,
                            Bitmap.Config.RGB_565), 0, 0, width, height);

            // 加工処理を行う
            switch( artEffectNumber )
        	{
            	// ﾌｨﾙﾑ枠
            	case 1024:
                    // For the film frame effect the thumbnail itself is not changed. saveFrame
                    // builds a frame bitmap with the thumbnail's size and writes it to its own
                    // file, while the thumbnail saved below stays unframed.
                    this.saveFrame(thumbBitmap.getWidth(),
                            thumbBitmap.getHeight());
        					break;

            	// 上下シェード
            	case 1792:
            		// Both shade helpers recycle the bitmap they are given and return a new
            		// ARGB_8888 copy, so only the returned reference may be used afterwards.
            		thumbBitmap = applyShadeTopBottom( thumbBitmap );
        		break;
            	// 左右シェード
            	case 2048:
            		thumbBitmap = applyShadeLeftRight( thumbBitmap );
        		break;
        	}

            System.gc();
            // The file is named "preview." plus the filter number, for example preview.-1 for no
            // filter. Each filter therefore has one file that later renders overwrite, and the
            // effect number is not part of the name.
            cacheName = new StringBuffer("preview.")
                    .append(artFilterNumber).toString();
            FileOutputStream fos = null;

            try
            {
                fos = new FileOutputStream(getFileStreamPath(cacheName));
                // PNG is lossless, and Android ignores the quality argument for it.
                thumbBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            catch (FileNotFoundException e)
            {
                // A failure to open the file is logged and not propagated. cacheName was already
                // assigned above, so the name is still returned.
                AppLog.errorLogWithThrowable(logTag, targetPath, e);
            }
            finally
            {
                if (null != fos)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (IOException e)
                    {
                        AppLog.errorLogWithThrowable(logTag, targetPath, e);
                    }
                }
            }
        }

        // Null here means loading failed or a native step reported failure.
        return cacheName;
    }

    /**
     * アート画像生成(保存)
     *
     * @param targetPath
     *            対象パス
     * @param extras
     *            データ
     * @param artFilterNumber
     *            フィルタNO
     * @param isFilm03
     *            フィルム03フラグ
     * @return キャッシュ名
     */
    private String saveFilteredImage(String targetPath, Bundle extras,
            int artFilterNumber, boolean isFilm03, String saveSize)
    {
        // キャッシュをクリアする
        clearCache();

        // The preview cache is dropped before the full-size arrays are allocated; the next preview
        // request reloads from disk.
        boolean isEffected = false;
        Bitmap wBitmap;
        FileOutputStream fos = null;
        String cacheName;
        boolean colorCreatorSuccess = false;

        // The output size is not passed back by loadSavedBitmap. It is read from these
        // preferences, which that method commits just before returning, so the reads below must
        // come after that call.
        SharedPreferences prefs = getSharedPreferences(
                "SelectFilterActivityPref", Context.MODE_PRIVATE);

        // saveSize is a "WxH" string and Orientation is a rotation in degrees; a null return means
        // decoding failed, and no file is written.
        Bitmap currentBitmap = loadSavedBitmap(
                targetPath,
                saveSize,
                extras.getInt(
                        "Orientation", 0)
                );
        if (currentBitmap == null)
        {
            return null;
        }
        // A missing key gives 0, which produces an empty array. loadSavedBitmap always writes both
        // keys when it returns a bitmap.
        int wWidth = prefs
                .getInt("original_width", 0);
        int wHeight = prefs
                .getInt("original_height", 0);
        // The array size grows with the pixel count; for example, 4000x3000 needs 12,000,000 ints,
        // about 48 MB.
        int[] dstPixels = new int[wWidth * wHeight];

        // Stride and copied region both use the stored size, which matches the bitmap because both
        // came from the same decode.
        currentBitmap.getPixels(dstPixels, 0, wWidth, 0, 0, wWidth, wHeight);
        if (!currentBitmap.isRecycled())
        {
            currentBitmap.recycle();
        }
        // When isFilm03 is set, film strips are drawn into the pixel array before any filter, so
        // the art filter and effects also apply to the strips.
        System.gc();

        // フィルム03の処理
        if (isFilm03)
        {
            // フィルム03フラグが立っている場合
            this.composeFilmFrames(dstPixels, wWidth, wHeight,
            		Bitmap.Config.ARGB_8888);
        }

        // The full-size path uses doArtFilter; the preview path uses doArtFilterThumb.
        if (-1 != artFilterNumber)
        {
            // 正常なアートフィルターが選択された場合
            isEffected = jpegArtWrapper.doArtFilter(artFilterNumber,
                    dstPixels, wWidth, wHeight, true);
        }
        else
        {
            // フィルター非選択の場合
            isEffected = true;
        }

        // フィルム・シェード以外のアートエフェクトはネイティブ処理で適用する
        int artEffectNumber = extras.getInt("keyArtFilterArtEffectNumber", 0);
        if (artEffectNumber != 0 && isEffected == true
                && artEffectNumber != 1024
                && artEffectNumber != 1792
                && artEffectNumber != 2048)
        {
            // Native effects use the thumbnail entry point here too, with the full-size width and
            // height.
            isEffected = jpegArtWrapper.doArtFilterThumb(artEffectNumber, dstPixels,
                    wWidth, wHeight, true);
        }

        // The full-size result is ARGB_8888 and keeps alpha. There is no 1024 case here, so the
        // film frame effect adds nothing to a full-size save.
        if (isEffected)
        {
            // アートフィルタ処理が成功した場合
            wBitmap = Bitmap.createBitmap(dstPixels, wWidth, wHeight,
                    Bitmap.Config.ARGB_8888);

            // 加工処理を行う
            switch( artEffectNumber )
        	{
            	// 上下シェード
            	case 1792:
            		wBitmap = applyShadeTopBottom( wBitmap );
        		break;
            	// 左右シェード
            	case 2048:
            		wBitmap = applyShadeLeftRight( wBitmap );
        		break;
        	}
        }
        else
        {
            wBitmap = null;
        }

        // wBitmap is null only when a native step returned false.
        if (wBitmap == null)
        {
            // アートフィルタ処理に失敗した場合は保存しない
            return null;
        }

        // The three tone values are high, dark and middle. When all three are zero, tone control
        // is skipped.
        short tone [] = new short[3];

        // 色調補正
        tone[0] = extras.getShort( "keyToneControlHigh", (short) 0 );
        tone[1] = extras.getShort( "keyToneControlDark", (short) 0 );
        tone[2] = extras.getShort( "keyToneControlMiddle", (short) 0 );

        // Missing keys default to 0 for both colour and vivid; see the condition below for what
        // that triggers.
        int colorTone = extras.getInt( "keyColorCreatorColor", 0 );
        int colorVivid = extras.getInt( "keyColorCreatorVivid", 0 );

        if(
        	   0 != tone[0]
        	|| 0 != tone[1]
        	|| 0 != tone[2]
        )
        {
            // The array is reloaded from the bitmap because a shade step may have drawn into a new
            // bitmap that dstPixels does not reflect.
            wBitmap.getPixels(dstPixels, 0, wWidth, 0, 0, wWidth, wHeight);

            Log.e( logTag, "applyToneControl..." );

        	// The success flag is shared: it records whether either native adjustment succeeded
        	// and decides whether the bitmap is rebuilt from dstPixels.
        	colorCreatorSuccess = applyToneControl(
        			dstPixels,
        			wWidth,
        			wHeight,
        			tone[0],
        			tone[1],
        			tone[2]
        			);
        }

        // The colour step runs when colour is nonzero or vivid is not 4. Colour 0 with vivid 4
        // skips it, but a request without keyColorCreatorVivid gets vivid 0 and runs it.
        if( ( 0 != colorTone )	||
        	( 4 != colorVivid )
        )
        {
            // After a successful tone step, dstPixels already holds its output and is not
            // reloaded, so colour is applied on top of tone. Otherwise the pixels are refreshed
            // from the bitmap.
            if(!colorCreatorSuccess)
            {
            	wBitmap.getPixels(dstPixels, 0, wWidth, 0, 0, wWidth, wHeight);
            }

        	// The single | evaluates both sides, so applyColorCreator still runs when tone control
        	// already succeeded; the flag ends up true if either step succeeded.
        	colorCreatorSuccess = colorCreatorSuccess | applyColorCreator(
        			dstPixels,
        			wWidth,
        			wHeight,
        			colorVivid,
        			colorTone
        			);
        }

        // When neither adjustment ran or succeeded, the bitmap from the filter and shade steps is
        // saved unchanged.
        if( colorCreatorSuccess )
        {
            wBitmap = Bitmap.createBitmap(dstPixels, wWidth, wHeight,
                    Bitmap.Config.ARGB_8888);
        }

        cacheName = null;
        try
        {
            // Full-size output is written to "save." plus the filter number in the app's private
            // files directory and overwrites the previous file of that name.
            fos = new FileOutputStream(getFileStreamPath("save."
                    + artFilterNumber));
            wBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

        }
        catch (FileNotFoundException e)
        {
            AppLog.errorLogWithThrowable(logTag, targetPath, e);
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    AppLog.errorLogWithThrowable(logTag, targetPath, e);
                }
            }
        }

        // isEffected is always true here, because a false value returned null above. The name is
        // therefore returned even when the file could not be opened.
        if (isEffected)
        {
            cacheName = "save."
                    + artFilterNumber;
        }

        return cacheName;
    }

    /**
     * Draws shade_t along the top edge and shade_b along the bottom, each scaled to the bitmap's
     * width. Example: for a 640x480 bitmap and a 1280x200 shade, the scale is 0.5 and the target
     * is 640x100. calcSampleSize gives 2, the decoded shade is 640x100, and rScale is 1.0.
     */
    private Bitmap applyShadeTopBottom(Bitmap wBitmap)
    {
    	float outputWidth = wBitmap.getWidth();
        float outputHeight = wBitmap.getHeight();
        float sampleScale;
        float outputRatio;

        outputRatio = outputWidth / outputHeight;

        // リソースビットマップの表示サイズを取得する
        BitmapFactory.Options bitOptions;
        bitOptions = new BitmapFactory.Options();
        bitOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.shade_t,
                bitOptions);

        int inputWidth = bitOptions.outWidth;
        int inputHeight = bitOptions.outHeight;

        // サンプリングサイズを算出する
        sampleScale = outputWidth / inputWidth;

        float sampleWidth = inputWidth * sampleScale;
        float sampleHeight = sampleScale * inputHeight;

        // The first decode only read the size; this sample factor makes the real decode coarse,
        // and the matrix below finishes the scaling.
        bitOptions.inSampleSize = calcSampleSize(inputWidth, inputHeight,
                sampleWidth, sampleHeight);
        bitOptions.inJustDecodeBounds = false;

        Bitmap resourceBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.shade_t, bitOptions);

        Matrix matrix = new Matrix();
        // rScale maps the decoded width exactly onto the bitmap width, whatever subsampling the
        // decoder actually applied.
        float rScale = sampleWidth / (float)resourceBitmap.getWidth();

        // A bitmap wider than 16:9 gets shades only 85% as tall; for example, 1920x800 (ratio 2.4)
        // qualifies, while 640x480 (1.33) keeps uniform scale.
        if( outputRatio > (16.0f/9.0f))
        {
            // 16:9より横長の場合は縦方向を縮める
            matrix.postScale( rScale, rScale * 0.85f );
        }
        else{
        	matrix.postScale( rScale, rScale );
        }

        Bitmap shadeTopBitmap = Bitmap.createBitmap(resourceBitmap, 0, 0,
                resourceBitmap.getWidth(), resourceBitmap.getHeight(), matrix,
                true);
        resourceBitmap.recycle();

        // The bottom shade reuses the options and matrix computed from shade_t.
        resourceBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.shade_b, bitOptions);
        Bitmap shadeBottomBitmap = Bitmap.createBitmap(resourceBitmap, 0, 0,
                resourceBitmap.getWidth(), resourceBitmap.getHeight(), matrix,
                true);
        resourceBitmap.recycle();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // Drawing needs a mutable copy. The input is recycled afterwards and the copy is returned
        // in its place.
        Bitmap editBitmap = wBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(editBitmap);

        canvas.drawBitmap(shadeTopBitmap, 0.0f, 0.0f, paint );
        // The bottom shade's y position is the bitmap height minus the shade's scaled height, so
        // the shade ends flush with the bottom edge.
        canvas.drawBitmap(shadeBottomBitmap, 0.0f, outputHeight - shadeBottomBitmap.getHeight(), paint );

        // オリジナルbitmapは破棄して、新たに作成したものをもらう
        wBitmap.recycle();
        wBitmap = editBitmap;

        return wBitmap;
	}

	/**
	 * Mirror of applyShadeTopBottom: it draws shade_l and shade_r at the left and right edges,
	 * each scaled to the bitmap's height.
	 */
	private Bitmap applyShadeLeftRight(Bitmap wBitmap)
    {
    	float outputWidth = wBitmap.getWidth();
        float outputHeight = wBitmap.getHeight();
        float sampleScale;
        float outputRatio;

        outputRatio = outputWidth / outputHeight;

        // リソースビットマップの表示サイズを取得する
        BitmapFactory.Options bitOptions;
        bitOptions = new BitmapFactory.Options();
        bitOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.shade_l,
                bitOptions);

        int inputWidth = bitOptions.outWidth;
        int inputHeight = bitOptions.outHeight;

        // サンプリングサイズを算出する
        sampleScale = outputHeight / inputHeight;

        // sampleHeight equals the bitmap height, and the width keeps the shade's own proportions.
        float sampleWidth = inputWidth * sampleScale;
        float sampleHeight = sampleScale * inputHeight;

        bitOptions.inSampleSize = calcSampleSize(inputWidth, inputHeight,
                sampleWidth, sampleHeight);
        bitOptions.inJustDecodeBounds = false;

        Bitmap resourceBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.shade_l, bitOptions);

        Matrix matrix = new Matrix();
        float rScale = sampleWidth / (float)resourceBitmap.getWidth();

        // A portrait bitmap narrower than 3:4 gets shades at 65% width; for example, 480x1000
        // (0.48) qualifies, while 480x640 (exactly 0.75) does not.
        if( outputRatio < (3.0f/4.0f))
        {
        	matrix.postScale( rScale * 0.65f, rScale );
        }
        else{
        	matrix.postScale( rScale, rScale );
        }

        Bitmap shadeLeftBitmap = Bitmap.createBitmap(resourceBitmap, 0, 0,
                resourceBitmap.getWidth(), resourceBitmap.getHeight(), matrix,
                true);
        resourceBitmap.recycle();

        resourceBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.shade_r, bitOptions);
        Bitmap shadeRightBitmap = Bitmap.createBitmap(resourceBitmap, 0, 0,
                resourceBitmap.getWidth(), resourceBitmap.getHeight(), matrix,
                true);
        resourceBitmap.recycle();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        Bitmap editBitmap = wBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(editBitmap);

        canvas.drawBitmap(shadeLeftBitmap, 0.0f, 0.0f, paint );
        // The right shade's x position is the bitmap width minus the shade's scaled width, so it
        // ends flush with the right edge.
        canvas.drawBitmap(shadeRightBitmap, (outputWidth - shadeRightBitmap.getWidth()), 0.0f, paint );

        // オリジナルbitmapは破棄して、新たに作成したものをもらう
        wBitmap.recycle();
        wBitmap = editBitmap;

        return wBitmap;
	}

    // サンプリングサイズ算出
    private static int calcSampleSize(float sourceWidth, float sourceHeight,
            float wantWidth, float wantHeight)
    {
        // Returns 1 when the source already fits, which also covers enlargement. Otherwise it
        // rounds the ratio along the longer source side; for example, 1280x200 wanting 640x100
        // gives 2, and 300x900 wanting 200x600 gives round(1.5) = 2.
        if (sourceWidth <= wantWidth && sourceHeight <= wantHeight)
        {
            return 1;
        }
        else if (sourceWidth > sourceHeight)
        {
            return Math.round(sourceWidth / wantWidth);
        }
        return Math.round(sourceHeight / wantHeight);
    }

    //枠を生成
    private void saveFrame(float originalWidth, float originalHeigth)
    {
        // Builds a frame from eight pieces (four corners and four edges) at the given size and
        // writes it to a private file. A square counts as landscape.
        float outputWidth = originalWidth;
        float outputHeight = originalHeigth;
        float sampleScale;
        int inputWidth;
        int inputHeight;

        // 長辺4608pxを基準に枠画像を縮小する
        sampleScale = Math.max(outputWidth, outputHeight) / 4608.0f;

        // The size is truncated to ints here, and these values set the canvas size and the
        // stretched edge lengths.
        inputWidth = (int) outputWidth;
        inputHeight = (int) outputHeight;
        // Frame pieces are chosen by aspect ratio. For portrait the ids come back already remapped
        // to match the 90 degree rotation applied when decoding.
        int[] frameId = selectFrameDrawables(inputWidth, inputHeight);

        // The piece size scales with the long side against 4608 px; for example, 640x480 gives
        // about 0.139, so a 400 px corner becomes about 56 px.
        boolean isPortrait = outputWidth < outputHeight ? true : false;

        Bitmap lefttop = decodeScaledBitmap( this, frameId[0], sampleScale,
				isPortrait );
        Bitmap top     = decodeScaledBitmap( this, frameId[1], sampleScale,
				isPortrait );
        Bitmap righttop        = decodeScaledBitmap( this, frameId[2], sampleScale,
				isPortrait );
        Bitmap right  = decodeScaledBitmap( this, frameId[3], sampleScale,
				isPortrait );
        Bitmap rightbottom = decodeScaledBitmap( this, frameId[4], sampleScale,
				isPortrait );
        Bitmap bottom  = decodeScaledBitmap( this, frameId[5], sampleScale,
				isPortrait );
        Bitmap leftbottom  = decodeScaledBitmap( this, frameId[6], sampleScale,
				isPortrait );
        Bitmap left  = decodeScaledBitmap( this, frameId[7], sampleScale,
				isPortrait );

        // コーナーの絵を差し引き、残りのエリアに辺のフレームを引き延ばす
        top = scaleBitmap( top, inputWidth - lefttop.getWidth() - righttop.getWidth(), top.getHeight() );
        // Each edge piece is stretched to fill the gap between its two corners; for example, width
        // 640 with 40 px corners leaves 560 px for the top strip. These lengths must stay
        // positive, so the corners have to be smaller than the image.
        bottom = scaleBitmap( bottom, inputWidth - leftbottom.getWidth() - rightbottom.getWidth(), bottom.getHeight() );
        left = scaleBitmap( left, left.getWidth(), inputHeight - lefttop.getHeight() - leftbottom.getHeight() );
        right = scaleBitmap( right, right.getWidth(), inputHeight - righttop.getHeight() - rightbottom.getHeight() );

        // 各絵のサイズから描画位置を計算する
        float LT_x = 0.0f;
        float LT_y = 0.0f;
        // Corners sit at the four image corners, and each edge starts right after the corner
        // before it.
        float RT_x = outputWidth - righttop.getWidth();
        float RT_y = 0.0f;
        float LB_x = 0.0f;
        float LB_y = outputHeight - leftbottom.getHeight();
        float RB_x = outputWidth - rightbottom.getWidth();
        float RB_y = outputHeight - rightbottom.getHeight();
        float T_x  = lefttop.getWidth();
        float T_y  = 0.0f;
        float B_x  = leftbottom.getWidth();
        float B_y  = outputHeight - bottom.getHeight();
        float L_x  = 0.0f;
        float L_y  = lefttop.getHeight();
        float R_x  = outputWidth - right.getWidth();
        float R_y  = righttop.getHeight();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // 合成したものを保存する
        FileOutputStream fos = null;
        // The new bitmap starts fully transparent and only the frame pieces are drawn onto it, so
        // the centre stays transparent.
        Bitmap editBitmap = Bitmap.createBitmap(inputWidth, inputHeight,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(editBitmap);

        canvas.drawBitmap(lefttop, LT_x, LT_y, paint);
        canvas.drawBitmap(top, T_x, T_y, paint);
        canvas.drawBitmap(righttop, RT_x, RT_y, paint);
        canvas.drawBitmap(left, L_x, L_y, paint);
        canvas.drawBitmap(right, R_x, R_y, paint);
        canvas.drawBitmap(leftbottom, LB_x, LB_y, paint);
        canvas.drawBitmap(bottom, B_x, B_y, paint);
        canvas.drawBitmap(rightbottom, RB_x, RB_y, paint);

        try
        {
            // The file name is fixed, so each call overwrites the previous frame. Nothing is
            // returned, and write failures are only logged.
            fos = new FileOutputStream(getFileStreamPath("FrameFileName"));
                editBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        catch (FileNotFoundException e)
        {
            AppLog.errorLogWithThrowable(logTag, "frameErr", e);
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    AppLog.errorLogWithThrowable(logTag, "frameErr", e);
                }
            }
        }

    }

    /**
     * Decodes a drawable at sampleScale times its natural size: a bounds pass, coarse subsampling
     * in the decoder, then an exact matrix scale. Example: a 400x200 piece at 0.25 wants 100x50,
     * so calcSampleSize gives 4 and rScale is 1.0. With isPortrait the result is also turned 90
     * degrees, which swaps its width and height.
     */
    public static Bitmap decodeScaledBitmap( Context context, int drawableResId,
			float sampleScale, boolean isPortrait)
	{
    	//サンプリングしてリソースから読み出す
    	BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), drawableResId,
                options);

        int inputWidth = options.outWidth;
        int inputHeight = options.outHeight;

        //最終的な出力幅を計算
        float sampleWidth  = inputWidth * sampleScale;
        float sampleHeight = sampleScale * inputHeight;

        //変換
        options.inSampleSize = calcSampleSize(inputWidth, inputHeight, sampleWidth, sampleHeight);
        options.inJustDecodeBounds = false;

        Bitmap sourceBitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId,
                options);

        // inSampleSize is only a coarse step, and the decoder may round it down to a power of two,
        // so rScale finishes the scaling from the decoded width.
        float rScale = sampleWidth / (float)sourceBitmap.getWidth();

        Matrix matrix = new Matrix();
        matrix.postScale( rScale, rScale );
        // 縦長の場合は90度回転させる
        if( isPortrait == true )
        {
        	// Bitmap.createBitmap with a matrix shifts the transformed result back to the origin,
        	// so rotating about (0,0) still produces a normal bitmap.
        	matrix.postRotate( 90.0f );
        }

        return Bitmap.createBitmap(sourceBitmap, 0, 0,
        	sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix,
                true);
	}

    /**
     * Stretches to an exact size with separate x and y factors; for example, a 30x10 strip sent to
     * 560x10 scales by about 18.67 horizontally and 1 vertically.
     */
    public static Bitmap scaleBitmap(Bitmap sourceBitmap, int middleWidth,
            int height)
    {
        float scaleW = (float)middleWidth / (float)sourceBitmap.getWidth();
        float scaleH = (float)height / (float)sourceBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale( scaleW, scaleH );

        return Bitmap.createBitmap(sourceBitmap, 0, 0,
                sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix,
                true);
    }

    // 下側フィルムの描画領域 {幅, 高さ, 左端X, 上端Y}
    private int [] computeBottomRect( float sampleScale )
	{

        // Bounding box of the lower film strip, in points defined at a reference width of 2048. At
        // scale 1 the points are A(24,1378), B(28,1463), C(2048,1293) and D(2048,1378), giving
        // {2024, 170, 24, 1293}. These are the same points renderFilmLeft uses, so the box matches
        // that patch's array size.
        int [] mAjpoint = new int [ 2 ];
        mAjpoint[0]    = (int) (24.0f * sampleScale);
        mAjpoint[1]    = (int) (1378.0f * sampleScale);
        int [] mBjpoint  = { (int) (28.0f * sampleScale), (int) (1463.0f * sampleScale)};
        int [] mCjpoint   = new int [ 2 ];
        mCjpoint[0]   = (int) (2048.0f * sampleScale);
        mCjpoint[1]   = (int) (1293.0f * sampleScale);
        int [] mDjpoint    = { mCjpoint[0], mAjpoint[1] };

		// The width is the rightmost x minus the leftmost x, and the height is the lowest y minus
		// the highest y; the last two entries are that top-left corner.
		int[] Bottom = {
				Math.max(mCjpoint[0], mDjpoint[0]) - Math.min(mAjpoint[0], mBjpoint[0]),
				Math.max(mBjpoint[1], mDjpoint[1]) - Math.min(mAjpoint[1], mCjpoint[1]),
				Math.min(mAjpoint[0], mBjpoint[0]),
				Math.min(mAjpoint[1], mCjpoint[1]) };

		return Bottom;

	}


	// 上側フィルムの描画領域 {幅, 高さ, 左端X, 上端Y}
	private int [] computeTopRect(float sampleScale)
	{

        // Bounding box of the upper strip, using the same points as renderFilmRight. At scale 1,
        // A(0,150), B(0,235), C(2022,66) and D(2024,151) give {2024, 169, 0, 66}.
        int [] mAjpoint = { (int) (0.0f * sampleScale), (int) (150.0f * sampleScale)};
        int [] mBjpoint = { (int) (0.0f * sampleScale), (int) (235.0f * sampleScale)};
        int [] mCjpoint   = { (int) (2022.0f * sampleScale), (int) (66.0f * sampleScale)};
        int [] mDjpoint   = { (int) (2024.0f * sampleScale), (int) (151.0f * sampleScale)};

		int[] Top = {
				Math.max(mCjpoint[0], mDjpoint[0]) - Math.min(mAjpoint[0], mBjpoint[0]),
				Math.max(mBjpoint[1], mDjpoint[1]) - Math.min(mAjpoint[1], mCjpoint[1]),
				Math.min(mAjpoint[0], mBjpoint[0]),
				Math.min(mAjpoint[1], mCjpoint[1]) };

		return Top;

	}

    // アスペクト比に合う枠画像を選択する
    // {左上, 上, 右上, 右, 右下, 下, 左下, 左}
    public static int[] selectFrameDrawables(int inWidth, int inHeight)
    {
        // Picks the frame set whose ratio is closest to long side over short side, so portrait and
        // landscape share the same table.
        float outputWidth = inWidth;
        float outputHeight = inHeight;
        float ratio;

        // Ratios are in ascending order, and the loop below relies on that to compare against
        // midpoints between neighbours.
        float[] ratioArray = { 1.0f/1.0f, 7.0f/6.0f, 6.0f/5.0f, 5.0f/4.0f, 4.0f/3.0f, 7.0f/5.0f, 3.0f/2.0f, 16.0f/9.0f };

        // Every switch case, including the default, overwrites all eight entries.
        int[] frameId = {
        		0, 0, 0,
        		0,    0,
        		0, 0, 0
        	};

        // For example, 4000x3000 gives 1.333. That is below the midpoint 1.367 between 4:3 and
        // 7:5, so index 4 (4:3) is chosen.
        if( outputWidth >= outputHeight )
        {
        	ratio = outputWidth/outputHeight;
        }
        else{
        	ratio = outputHeight/outputWidth;
        }

        int i;
        int matchIndex = -1;
        // The loop stops one short of the end because each step compares against the next ratio.
        for( i = 0; i < (ratioArray.length - 1 ); i++ )
        {
        	// 隣り合う比率の中間値より小さければその比率とする
        	if( ratio < (ratioArray[i] + ratioArray[i+1])/2.0f )
        	{
        		matchIndex = i;
        		break;
        	}
        }
        //該当なし？
        if( matchIndex == -1 )
        {
        	// Any ratio at or above the last midpoint, about 1.639, gets 16:9; 1920x1080 (1.778)
        	// lands here.
        	matchIndex = ratioArray.length - 1;
        }

        switch(matchIndex)
        {
        	case 0:

            	// 1:1
                frameId[ 0 ] = R.drawable.f_6_6_lt;
                frameId[ 1 ] = R.drawable.f_6_6_t;
                frameId[ 2 ] = R.drawable.f_6_6_rt;

                frameId[ 3 ] = R.drawable.f_6_6_r;

                frameId[ 4 ] = R.drawable.f_6_6_rb;
                frameId[ 5 ] = R.drawable.f_6_6_b;
                frameId[ 6 ] = R.drawable.f_6_6_lb;

                frameId[ 7 ] = R.drawable.f_6_6_l;

        		break;
        	case 1:
            // 7:6
                frameId[ 0 ] = R.drawable.f_7_6_lt;
                frameId[ 1 ] = R.drawable.f_7_6_t;
                frameId[ 2 ] = R.drawable.f_7_6_rt;

                frameId[ 3 ] = R.drawable.f_7_6_r;

                frameId[ 4 ] = R.drawable.f_7_6_rb;
                frameId[ 5 ] = R.drawable.f_7_6_b;
                frameId[ 6 ] = R.drawable.f_7_6_lb;

                frameId[ 7 ] = R.drawable.f_7_6_l;

        		break;
        	case 2:
                // 6:5
                frameId[ 0 ] = R.drawable.f_6_5_lt;
                frameId[ 1 ] = R.drawable.f_6_5_t;
                frameId[ 2 ] = R.drawable.f_6_5_rt;

                frameId[ 3 ] = R.drawable.f_6_5_r;

                frameId[ 4 ] = R.drawable.f_6_5_rb;
                frameId[ 5 ] = R.drawable.f_6_5_b;
                frameId[ 6 ] = R.drawable.f_6_5_lb;

                frameId[ 7 ] = R.drawable.f_6_5_l;
        		break;
        	case 3:
                // 5:4
                frameId[ 0 ] = R.drawable.f_5_4_lt;
                frameId[ 1 ] = R.drawable.f_5_4_t;
                frameId[ 2 ] = R.drawable.f_5_4_rt;

                frameId[ 3 ] = R.drawable.f_5_4_r;

                frameId[ 4 ] = R.drawable.f_5_4_rb;
                frameId[ 5 ] = R.drawable.f_5_4_b;
                frameId[ 6 ] = R.drawable.f_5_4_lb;

                frameId[ 7 ] = R.drawable.f_5_4_l;

        		break;
        	case 4:
                // 4:3
                frameId[ 0 ] = R.drawable.f_4_3_lt;
                frameId[ 1 ] = R.drawable.f_4_3_t;
                frameId[ 2 ] = R.drawable.f_4_3_rt;

                frameId[ 3 ] = R.drawable.f_4_3_r;

                frameId[ 4 ] = R.drawable.f_4_3_rb;
                frameId[ 5 ] = R.drawable.f_4_3_b;
                frameId[ 6 ] = R.drawable.f_4_3_lb;

                frameId[ 7 ] = R.drawable.f_4_3_l;


        		break;
        	case 5:
                // 7:5
                frameId[ 0 ] = R.drawable.f_7_5_lt;
                frameId[ 1 ] = R.drawable.f_7_5_t;
                frameId[ 2 ] = R.drawable.f_7_5_rt;

                frameId[ 3 ] = R.drawable.f_7_5_r;

                frameId[ 4 ] = R.drawable.f_7_5_rb;
                frameId[ 5 ] = R.drawable.f_7_5_b;
                frameId[ 6 ] = R.drawable.f_7_5_lb;

                frameId[ 7 ] = R.drawable.f_7_5_l;

        		break;
        	case 6:

                // 3:2
                frameId[ 0 ] = R.drawable.f_3_2_lt;
                frameId[ 1 ] = R.drawable.f_3_2_t;
                frameId[ 2 ] = R.drawable.f_3_2_rt;

                frameId[ 3 ] = R.drawable.f_3_2_r;

                frameId[ 4 ] = R.drawable.f_3_2_rb;
                frameId[ 5 ] = R.drawable.f_3_2_b;
                frameId[ 6 ] = R.drawable.f_3_2_lb;

                frameId[ 7 ] = R.drawable.f_3_2_l;

        		break;
        	case 7:
        	default:

                // 16:9
                frameId[ 0 ] = R.drawable.f_16_9_lt;
                frameId[ 1 ] = R.drawable.f_16_9_t;
                frameId[ 2 ] = R.drawable.f_16_9_rt;

                frameId[ 3 ] = R.drawable.f_16_9_r;

                frameId[ 4 ] = R.drawable.f_16_9_rb;
                frameId[ 5 ] = R.drawable.f_16_9_b;
                frameId[ 6 ] = R.drawable.f_16_9_lb;

                frameId[ 7 ] = R.drawable.f_16_9_l;


        		break;
        }

        // Landscape pieces rotated 90 degrees clockwise take new places: old bottom-left becomes
        // top-left, old left becomes top, old top-left becomes top-right, and so on around the
        // frame. Each slot in portrait order therefore takes the id two positions earlier in the
        // clockwise list.
        if( outputHeight > outputWidth )
        {
        	int[] rotatedFrameId = {
        			frameId[6],
        			frameId[7],
                	frameId[0],
                	frameId[1],
                	frameId[2],

                	frameId[3],

                	frameId[4],
                	frameId[5]
        		};

        	// 縦長の場合は90度回転した位置の枠を使う
        	frameId = rotatedFrameId;
        }

        return frameId;
    }

    /** キャッシュをクリアする */
    private void clearCache()
    {
        // Releases the preview cache so the next preview request decodes again; saveFilteredImage
        // calls this before allocating full-size arrays.
        cachedPixels = null;
        System.gc();
    }

    /**
     * Copies the bounding box of the quadrilateral A (top-left), B (bottom-left), C (top-right)
     * and D (bottom-right) from the image into a new array. It then zeroes pixels outside the
     * slanted edges, flips the patch vertically, rotates it slightly, crops the centre back to the
     * box size and blurs it. The result has outputWidth*outputHeight entries.
     */
    private int[] renderFilmPatch(
			int[] dstPixels, int wWidth, int wHeight, float sampleScale,
			int[] Ajpoint, int[] Bjpoint,
			int[] Cjpoint, int[] Djpoint,
			boolean mirrorAspect
			) {
		//上辺の幅(x)
        int AC_dis = Cjpoint[0] - Ajpoint[0];
        //下辺の幅(x)
        int BD_dis = Djpoint[0] - Bjpoint[0];
        //上辺の高さ(y)
        int AC_dis_y = Cjpoint[1] - Ajpoint[1];
        //下辺の高さ(y)
        int BD_dis_y = Djpoint[1] - Bjpoint[1];

        //左辺の幅(x)
        int AB_dis_x = Ajpoint[0] - Bjpoint[0];
        //右辺の幅(x)
        int CD_dis_x = Cjpoint[0] - Djpoint[0];
        //左辺の高さ(y)
        int AB_dis_y = Bjpoint[1] - Ajpoint[1];
        //右辺の高さ(y)
        int CD_dis_y = Djpoint[1] - Cjpoint[1];

        //ビットマップ変換後の幅
        int outputWidth = Math.max(Cjpoint[0], Djpoint[0])
                - Math.min(Ajpoint[0], Bjpoint[0]);
        //ビットマップ変換後の高さ
        int outputHeight = Math.max(Bjpoint[1], Djpoint[1])
                - Math.min(Ajpoint[1], Cjpoint[1]);

        // The box size equals the matching computeTopRect or computeBottomRect size, because the
        // same points produce both; composeFilmFrames relies on this for its stride.
        int outputSize = outputWidth * outputHeight;

        int[] dstPixelFrame = new int[outputSize];

        AppLog.logIfDebug(logTag + "Film", "outputSize:" + outputWidth + ":"
                + outputHeight);
        int tmpX;
        int tmpY;
        int color;
        boolean isLeftTop;
        boolean isRightTop;
        boolean isLeftBottom;
        boolean isRightBottom;

        //吸出し
        for (tmpX = Math.min(Ajpoint[0], Bjpoint[0]); tmpX < Math.max(
                Cjpoint[0], Djpoint[0]); tmpX++)
        {
            // The outer loop walks columns and the inner loop walks rows, so a break ends only the
            // current column.
            for (tmpY = Math.min(Ajpoint[1], Cjpoint[1]); tmpY < Math.max(
                    Bjpoint[1], Djpoint[1]); tmpY++)
            {
                // The source is read with stride wWidth. For the lower strip, rows reach just
                // under 1463*sampleScale, so the image height must exceed that; for example, a
                // 2048 px wide image needs more than 1463 rows.
                color = dstPixels[tmpY * wWidth + tmpX];

                // 4コーナーの部分の判定作成
                isLeftTop = (tmpX < Ajpoint[0] && tmpY < Ajpoint[1]);
                isRightTop = (tmpX > Cjpoint[0] && tmpY < Cjpoint[1]);
                isLeftBottom = (tmpX < Bjpoint[0] && tmpY > Bjpoint[1]);
                isRightBottom = (tmpX > Djpoint[0] && tmpY > Djpoint[1]);

                // Pixels in the two top corner regions are skipped and stay zero, which is fully
                // transparent.
                if (isLeftTop == false && isRightTop == false)
                {
                    // 下側のコーナーまたは範囲外に達したらこの列を終える
                    if (isRightBottom || isLeftBottom
                            || (tmpY - Math.min(Ajpoint[1], Cjpoint[1]))
                                * outputWidth
                                + (tmpX - Math.min(Ajpoint[0], Bjpoint[0])) > outputSize)
                    {
                        break;
                    }

                    // The destination index is relative to the box's top-left corner, with row
                    // stride equal to the box width.
                    dstPixelFrame[(tmpY - Math.min(Ajpoint[1], Cjpoint[1]))
                            * outputWidth
                            + (tmpX - Math.min(Ajpoint[0], Bjpoint[0]))] = color;
                }
            }
        }

        //切り取り

        //上
        clearFilmTop(dstPixelFrame, outputWidth, Ajpoint[0],
                Cjpoint[0], AC_dis, AC_dis_y);

        //下
        clearFilmBottom(dstPixelFrame, outputWidth, outputHeight,
                Bjpoint[0], Djpoint[0], BD_dis,
                BD_dis_y);

        //左辺
        if (Ajpoint[0] > Bjpoint[0])
        {
            // Which helper trims a side edge depends on which way that edge leans. When the two x
            // values are equal, neither helper runs.
            clearFilmTop(dstPixelFrame, outputWidth, Bjpoint[0],
                    Ajpoint[0], AB_dis_x, AB_dis_y);
        }
        else if (Ajpoint[0] != Bjpoint[0])
        {
            clearFilmBottom(dstPixelFrame, outputWidth, outputHeight,
                    Ajpoint[0], Bjpoint[0], -AB_dis_x,
                    AB_dis_y);
        }

        //右辺
        if (Cjpoint[0] > Djpoint[0])
        {
            // The right edge uses the same pattern as the left edge with C and D. In every helper
            // call, deltaX equals endX minus startX.
            clearFilmBottom(dstPixelFrame, outputWidth, outputHeight,
                    Djpoint[0], Cjpoint[0],
                    CD_dis_x, CD_dis_y);
        }
        else if (Djpoint[0] != Cjpoint[0])
        {
            clearFilmTop(dstPixelFrame, outputWidth, Cjpoint[0],
                    Djpoint[0], -CD_dis_x, CD_dis_y);
        }

        // ARGB_4444 keeps four bits per channel, so colour precision drops before the flip and
        // rotation.
        Bitmap editBitmap = Bitmap.createBitmap(dstPixelFrame, outputWidth,
                outputHeight, Bitmap.Config.ARGB_4444);

        // 上下反転
        Matrix flipMatrix = new Matrix();
        // Scaling y by -1 mirrors the patch vertically.
        flipMatrix.postScale(1, -1);
        Bitmap symBitmap = Bitmap.createBitmap(editBitmap, 0, 0, outputWidth,
                outputHeight, flipMatrix, true);
        Matrix rotateMatrix = new Matrix();

        //フィルム回転
        if (mirrorAspect)
        {
            // The patch is rotated about its centre, by -5 degrees for the upper strip and -4.7
            // degrees for the lower one; the rotated bitmap is larger than the box.
            rotateMatrix.postRotate(-5, outputWidth / 2, outputHeight / 2);
        }
        else
        {
            rotateMatrix.postRotate(-4.7f, outputWidth / 2, outputHeight / 2);
        }

        Bitmap rotatedBitmap = Bitmap.createBitmap(symBitmap, 0, 0, outputWidth,
                outputHeight, rotateMatrix, true);

        // The centre is cropped back to the box size. For a 2024x170 box turned 5 degrees, the
        // rotated bounds are about 2031x346, so the crop starts near (3, 88).
        int rotatedWidth = rotatedBitmap.getWidth();
        int rotatedHeight = rotatedBitmap.getHeight();

        // 回転後の画像の中央部分を取り出す
        rotatedBitmap.getPixels(dstPixelFrame, 0, outputWidth,
                (rotatedWidth - outputWidth) / 2,
                (rotatedHeight - outputHeight) / 2, outputWidth,
                outputHeight);
        rotatedBitmap.recycle();
        System.gc();

        //フィルムぼかし
        blurPixels(dstPixelFrame, outputWidth, outputHeight, 2);

        // Two blur passes run, and the second one also cuts alpha to a quarter, which makes the
        // strip translucent.
        return dstPixelFrame;
	}

    /**
     * Supplies the corners of the lower strip at the 2048 reference width. D shares C's x and A's
     * y, so the right edge is vertical.
     */
    public int[] renderFilmLeft(int[] dstPixels, int wWidth, int wHeight,
            float sampleScale)
    {
        int[] Ajpoint = new int[2];
        Ajpoint[0] = (int) (24.0f * sampleScale);
        Ajpoint[1] = (int) (1378.0f * sampleScale);
        int[] Bjpoint = {(int) (28.0f * sampleScale), (int) (1463.0f * sampleScale)};
        int[] Cjpoint = new int[2];
        Cjpoint[0] = (int) (2048.0f * sampleScale);
        Cjpoint[1] = (int) (1293.0f * sampleScale);
        // These points must match computeBottomRect, because composeFilmFrames uses that rect as
        // the stride and size of this array.
        int[] Djpoint = { Cjpoint[0], Ajpoint[1] };

        return renderFilmPatch(dstPixels, wWidth, wHeight, sampleScale, Ajpoint, Bjpoint, Cjpoint, Djpoint,
				false);
    }

    /**
     * Supplies the upper strip's corners; the points must match computeTopRect for the same
     * reason.
     */
    public int[] renderFilmRight(int[] dstPixels, int wWidth, int wHeight,
            float sampleScale)
    {
        int[] Ajpoint = { 0, (int) (150.0f * sampleScale)};
        int[] Bjpoint = { 0, (int) (235.0f * sampleScale)};
        int[] Cjpoint = { (int) (2022.0f * sampleScale), (int) (66.0f * sampleScale)};
        int[] Djpoint = { (int) (2024.0f * sampleScale), (int) (151.0f * sampleScale)};

        return renderFilmPatch(dstPixels, wWidth, wHeight, sampleScale, Ajpoint, Bjpoint, Cjpoint, Djpoint,
				true);
    }

    //フレーム合成
    public void composeFilmFrames(int[] dstPixels, float originalWidth,
            float originalHeight, Bitmap.Config filmConfig)
    {
        // Draws the two film strips onto the image pixels in place. The scale is width / 2048; for
        // example, a 4096 px wide image gets sampleScale 2.0 and a vertical offset of 80 px.
        float outputWidth = originalWidth;
        float outputHeight = originalHeight;
        float sampleScale;
        int wWidth;
        int wHeight;

        AppLog.logIfDebug(logTag, "Oheight:" + outputHeight);

        // 幅2048pxを基準にする
        sampleScale = outputWidth / 2048.0f;

        // The strips are moved apart from their source boxes by this offset: the upper strip up
        // and the lower strip down.
        int OFFSET_Y = (int) (40.0f * sampleScale);
        wWidth = (int) outputWidth;
        wHeight = (int) outputHeight;

        // Both strips are cut from the original pixels before anything is drawn, so neither strip
        // contains the other.
        int[] topStrip = renderFilmRight(dstPixels, wWidth, wHeight, sampleScale);

        int[] Rjpoint = computeTopRect(sampleScale);
        // At scale 1 the upper strip is drawn at (0, 26), its box top of 66 minus 40.
        int TOP_Y = Rjpoint[3] - OFFSET_Y;

        System.gc();

        int[] bottomStrip = renderFilmLeft(dstPixels, wWidth, wHeight, sampleScale);

        int[] Ljpoint = computeBottomRect(sampleScale);
        // At scale 1 the lower strip is drawn at (24, 1333), its box top of 1293 plus 40.
        int BOTTOM_Y = Ljpoint[3] + OFFSET_Y;
        System.gc();

        //半透明画像を合成
        Bitmap canvasBase = Bitmap.createBitmap(wWidth, wHeight,
                Bitmap.Config.ARGB_8888);

        Canvas tempCanvas = new Canvas(canvasBase);
        System.gc();
        // The original pixels are drawn first as the base. The strips follow with hasAlpha true,
        // so their zeroed corners let the base show through.
        tempCanvas.drawBitmap(dstPixels, 0, wWidth, 0, 0, wWidth, wHeight,
                true, null);
        System.gc();

        // The rect width serves as both the stride and the width, which works because the strip
        // arrays are exactly box-sized.
        tempCanvas.drawBitmap(topStrip, 0, Rjpoint[0], Rjpoint[2], TOP_Y,
                Rjpoint[0], Rjpoint[1], true, null);
        tempCanvas.drawBitmap(bottomStrip, 0, Ljpoint[0], Ljpoint[2], BOTTOM_Y,
                Ljpoint[0], Ljpoint[1], true, null);
        //ピクセルデータを取得
        canvasBase.getPixels(dstPixels, 0, wWidth, 0, 0, wWidth, wHeight);
        // The result has already been copied back into the caller's array, so only this temporary
        // bitmap is released.
        canvasBase.recycle();
        System.gc();
    }

    /**
     * Decodes the image subsampled by an integer factor from the save size, rotates it by the
     * orientation, and scales it so its long side matches the long side of saveSize. Example: a
     * 4608x3456 file with saveSize "1920x1080" decodes at factor 2 to 2304x1728, and rotateScale
     * min(0.833, 1.111) = 0.833 gives 1920x1440.
     */
    public Bitmap loadSavedBitmap(String filePath, String saveSize, int orientation)
    {
        InputStream is = null;
        Bitmap bitmap = null;

        System.gc();

        SharedPreferences prefs = this.getSharedPreferences("SelectFilterActivityPref", MODE_PRIVATE);

        if (AppLog.isDebugLoggable())
        {
            AppLog.debugLog(logTag, "get save bitmap");
        }

        try
        {
            // 画像サイズを取得
            is = new FileInputStream(new File(filePath));
            BitmapFactory.Options options;
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            is.close();

            // saveSize must look like "1920x1080". A missing part or a non-numeric part throws a
            // runtime exception that these catch clauses do not handle.
            String[] sizeParts = saveSize.split("x");

            float saveWidth = Integer.parseInt(sizeParts[0].trim());
            float saveHeight = Integer.parseInt(sizeParts[1].trim());

            float maxSaveSide = Math.max(saveWidth, saveHeight);

            // Integer division gives 0 when the file is smaller than the save size. The decoder
            // treats inSampleSize values of 1 or less as 1.
            int widthScale = options.outWidth / (int)maxSaveSide;
            int heightScale = options.outHeight / (int)maxSaveSide;
            // Below API 14 each factor is raised by one, which makes the decode coarser on those
            // versions.
            widthScale = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                    (widthScale + 1) : widthScale;
            heightScale = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                    (heightScale + 1) : heightScale;

            int samplingSize = Math.max(widthScale, heightScale);

            if (AppLog.isDebugLoggable())
            {
                AppLog.debugLog(logTag, "samplingSize:" + samplingSize);
                AppLog.debugLog(logTag, "saveWidth:" + saveWidth);
                AppLog.debugLog(logTag, "saveHeight:" + saveHeight);
            }

            is = new FileInputStream(new File(filePath));
            options.inJustDecodeBounds = false;

            // At factor 1 the option is left at its default.
            if (1 != samplingSize)
            {
                options.inSampleSize = samplingSize;
            }

            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            if (bitmap == null)
            {
                return null;
            }

            if (AppLog.isDebugLoggable())
            {
                AppLog.debugLog(logTag, "get bitmap");
            }

            // The scale is computed on the unrotated size. A 90 degree rotation swaps the sides
            // but keeps the long side, so the target still holds.
            float rotateScale = Math.min( maxSaveSide / (float)bitmap.getWidth(), maxSaveSide/ (float)bitmap.getHeight());


            Matrix matrix = new Matrix();
            matrix.postRotate( (float)orientation );
            // Scaling is skipped when the image already fits and was not subsampled, so small
            // images are never enlarged.
            if( rotateScale >= 1.0f
            &&  samplingSize < 2
            )
            {
            	// 拡大はしない
            }
            else{
            	matrix.postScale( rotateScale, rotateScale );
            }

            // The decoded bitmap is replaced by its rotated and scaled copy, created without
            // filtering.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

            int fixedHeight = bitmap.getHeight();
            int fixedWidth = bitmap.getWidth();

            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt( "original_width", fixedWidth );
            edit.putInt( "original_height", fixedHeight );
            // commit writes synchronously, so saveFilteredImage can read the dimensions as soon as
            // this returns.
            edit.commit();

            System.gc();

            if (AppLog.isDebugLoggable())
            {
                AppLog.debugLog(logTag, "width&height:" + fixedWidth
                        + "&" + fixedHeight);
            }

            return bitmap;
        }
        catch (FileNotFoundException e)
        {
            AppLog.errorLogWithThrowable(logTag, "FileNotFoundException", e);
        }
        catch (IOException e)
        {
            AppLog.errorLogWithThrowable(logTag, "IOException", e);
        }
        catch (OutOfMemoryError e)
        {
            // Running out of memory during decoding is caught and turned into a null return, so
            // the save request fails without a reply.
            AppLog.errorLogWithThrowable(logTag, "OutOfMemoryError", e);
        }
        finally
        {
            if (null != is)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    AppLog.errorLogWithThrowable(logTag, "IOException", e);
                }
            }
        }
        return null;
    }


    /**
     * Zeroes pixels below a slanted line in columns counted from startX, measuring rows up from
     * the bottom of the patch. Callers pass deltaX = endX - startX, and a zero ls_deltaY does
     * nothing.
     */
    private void clearFilmBottom(int[] pixels, int dstPixelWidth,
            int dstPixelHeight, int startX, int endX, int deltaX,
            int ls_deltaY)
    {
        int tmpX;
        int tmpY;
        float deltaY;

        AppLog.logIfDebug(logTag + "Film", "outputWidth:" + dstPixelWidth);
        AppLog.logIfDebug(logTag + "Film", "leftX:" + startX);
        AppLog.logIfDebug(logTag + "Film", "rightX:" + endX);
        AppLog.logIfDebug(logTag + "Film", "xDistance:" + deltaX);
        AppLog.logIfDebug(logTag + "Film", "yDistance:" + ls_deltaY);

        if( ls_deltaY != 0 )
        {
	        if( (float)ls_deltaY/(float)deltaX  > 0 )
	        {
	            //切り取り
	            // 変化量が0より大きい場合
	            for( tmpX = startX; tmpX < endX ; tmpX++ )
	            {
	                // Positive slope: at column k the number of cleared rows is about ls_deltaY -
	                // (k+1)*slope. For deltaX 4 and ls_deltaY 2 the counts are 2, 1, 1, 0.
	                deltaY = (tmpX - startX + 1) * ((float)ls_deltaY/(float)deltaX);
	                for( tmpY = 0; tmpY < ls_deltaY - deltaY; tmpY++ )
	                {
	                	pixels[(dstPixelHeight - tmpY - 1) * dstPixelWidth + (tmpX - startX)] = 0;
	                }
	            }
	        }
	        else{
	        	// 変化量が0以下の場合
	            //切り取り
	            for( tmpX = startX; tmpX < endX ; tmpX++ )
	            {
	                // Negative slope: rows are counted as a negative offset from the bottom. For
	                // deltaX 4 and ls_deltaY -2 the counts are 0, 0, 1, 1, so the cleared area
	                // grows toward higher columns.
	                deltaY = (tmpX - startX + 1) * ((float)ls_deltaY/(float)deltaX);
	                AppLog.logIfDebug(logTag + "Film","deltaTopY:" + deltaY);
	                // tmpY runs downward from 0 while it stays above deltaY + 1, and each step
	                // clears one more row up from the bottom.
	                for( tmpY = 0; tmpY > deltaY + 1; tmpY--)
	                {
	                	pixels[(dstPixelHeight + tmpY - 1) * dstPixelWidth + (tmpX - startX)] = 0;
	                }
	            }

	        }
        }
    }

    /**
     * Zeroes pixels from the top row down to a slanted line, in columns counted from startX, with
     * the same deltaX convention as clearFilmBottom.
     */
    private void clearFilmTop(int[] pixels, int dstPixelWidth,
            int startX, int endX, int deltaX, int ls_deltaY)
    {
        float deltaY;
        int tmpX;
        int tmpY;
        AppLog.logIfDebug(logTag + "Film", "outputWidth:" + dstPixelWidth);
        AppLog.logIfDebug(logTag + "Film", "leftX:" + startX);
        AppLog.logIfDebug(logTag + "Film", "rightX:" + endX);
        AppLog.logIfDebug(logTag + "Film", "xDistance:" + deltaX);
        AppLog.logIfDebug(logTag + "Film", "yDistance:" + ls_deltaY);

        if( ls_deltaY != 0 )
        {
        	if( (float)ls_deltaY/(float)deltaX  > 0 )
	        {
        		//切り取り
	            for( tmpX = startX; tmpX < endX ; tmpX++ )
	            {
	                // Positive slope: column k clears rows below k*slope. For deltaX 4 and
	                // ls_deltaY 2 the counts are 0, 1, 1, 2.
	                deltaY = (tmpX - startX) * ( (float)ls_deltaY / (float)deltaX );	//上辺
	                for( tmpY = 0; tmpY < deltaY;  tmpY++)
	                {
		                pixels[(tmpY) * dstPixelWidth + (tmpX - startX)] = 0;
	                }
	            }
	        }
	        else{
        		//切り取り
	            for( tmpX = startX; tmpX < endX ; tmpX++ )
	            {
	                deltaY = (tmpX - startX) * ( (float)ls_deltaY / (float)deltaX );	//上辺
                    // 変化量が0以下の場合
	                AppLog.logIfDebug(logTag + "Film","deltaTopY:" + deltaY);
	                // Negative slope: column k clears rows 0 through (int)(k*slope - ls_deltaY) -
	                // 1. For deltaX 4 and ls_deltaY -2 the counts are 2, 1, 1, 0; for the upper
	                // strip's top edge (-84 over 2022) this removes the triangle above the line
	                // from A to C.
	                for( tmpY = (((int)(deltaY - ls_deltaY) - 1) ); tmpY >= 0;  tmpY--)
	                {
	                	pixels[(tmpY) * dstPixelWidth + (tmpX - startX)] = 0;
	                }
	            }
	        }
        }
    }

	/**
	 * Decodes a small RGB_565 preview, rotates it, and both caches its pixels and returns it. It
	 * also writes the preview's size and aspect ratio into extras, where savePreview reads them.
	 */
	public Bitmap loadPreviewBitmap(String srcImagePath, Bundle extras)
    {
        BitmapFactory.Options options;

        // 撮影画像情報を取得する
        if (AppLog.isDebugLoggable())
        {
            AppLog.debugLog(logTag, "get preview bitmap");
        }
        try
        {
            InputStream is = new FileInputStream(new File(srcImagePath));
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            int orientation = extras.getInt(
                    "Orientation", 0);

            int widthScale;
            int heightScale;

            // The factor per side is side / 640 + 1; for example, 4608x3456 gives 8 and 6, so the
            // larger factor 8 decodes 576x432.
            widthScale = (options.outWidth / 640) + 1;

            heightScale = (options.outHeight / 640) + 1;

            if (AppLog.isDebugLoggable())
            {
                AppLog.debugLog(logTag, "scale width:" + widthScale
                        + " height:" + heightScale);
            }

            int samplingSize = Math.max(widthScale, heightScale);
            options = new BitmapFactory.Options();
            options.inSampleSize = samplingSize;
            options.inPurgeable = true;
            // RGB_565 halves the memory of ARGB_8888 and has no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = false;

            is = new FileInputStream(new File(srcImagePath));
            Bitmap currentBitmap = BitmapFactory
                    .decodeStream(is, null, options);
            is.close();

            if (currentBitmap == null)
            {
                return null;
            }
            Matrix matrix = new Matrix();
            // Rotation uses the Orientation degrees from extras, and filtering smooths non-right
            // angles.
            matrix.postRotate(orientation);
            Bitmap wBitmap = Bitmap.createBitmap(currentBitmap, 0, 0,
                    currentBitmap.getWidth(), currentBitmap.getHeight(), matrix,
                    true /* フィルタリング */);

            // These are the dimensions after rotation, so a 90 degree turn swaps them; savePreview
            // must use these values, not the file's.
            extras.putInt("resize_width",
                    wBitmap.getWidth());
            extras.putInt("resize_height",
                    wBitmap.getHeight());

            // The cache is replaced on every load, with a stride equal to the rotated width.
            cachedPixels = new int[wBitmap.getWidth() * wBitmap.getHeight()];
            wBitmap.getPixels(cachedPixels, 0, wBitmap.getWidth(), 0, 0,
                    wBitmap.getWidth(), wBitmap.getHeight());

            // The aspect ratio is stored as width over height; for example, 576x432 gives 1.333.
            extras.putFloat("previewAspect",
                    (float) wBitmap.getWidth() / (float) wBitmap.getHeight());

            if (AppLog.isDebugLoggable())
            {
                AppLog.debugLog(
                        logTag,
                        logTag + "resized width: " + wBitmap.getWidth()
                                + "resized height : " + wBitmap.getHeight());
            }
            return wBitmap;

        }
        catch (FileNotFoundException e)
        {
            // File errors show a toast and return null, so the preview request fails without a
            // reply.
            AppLog.errorLogWithThrowable(logTag, "FileNotFoundException", e);
            ToastUtil.makeText(
                    this.getApplicationContext(),
                    R.string.ID_EDIT_ERROR_FAIL_TO_EDIT_PHOTO, Toast.LENGTH_LONG)
                    .show();
        }
        catch (IOException e)
        {
            AppLog.errorLogWithThrowable(logTag, "IOException", e);
            ToastUtil.makeText(
                    this.getApplicationContext(),
                    R.string.ID_EDIT_ERROR_FAIL_TO_EDIT_PHOTO, Toast.LENGTH_LONG)
                    .show();
        }

        return null;
    }

    /**
     * Applies nCount passes of a 7x7 Gaussian-shaped blur with weights exp(-(i^2 + j^2) / 0.72),
     * for example 1 at the centre and about 0.25 at the four nearest neighbours. The method
     * recurses until nCount reaches 0.
     */
    private void blurPixels(int[] pixels, int wWidth, int wHeight, int nCount)
    {
        double dSubt;
        int[] nSrcArray;
        int nSa, nSr, nSg, nSb;
        // 7x7のガウスカーネル
        double[][] dCurve = new double[7][7];

        /* end condition */
        if (nCount == 0)
        {
            return;
        }

        /* pixel copy */
        nSrcArray = pixels.clone();

        /* making filter  */
        for (int i = -3; i < 4; i++)
        {
            for (int j = -3; j < 4; j++)
            {
                // i and j are offsets from -3 to 3; adding 3 maps them to array indices 0 to 6.
                dSubt = i * i + j * j;
                dSubt = -dSubt;
                dSubt = dSubt / 0.72;
                dSubt = Math.exp(dSubt);
                dCurve[i + 3][j + 3] = dSubt;
            }
        }

        /* calc blur  */
        for (int i = 0; i < wHeight; i++)
        {
            for (int j = 0; j < wWidth; j++)
            {
                nSa = 0;
                nSr = 0;
                nSg = 0;
                nSb = 0;

                for (int y = -3; y < 4; y++)
                {
                    for (int x = -3; x < 4; x++)
                    {
                        int srcOffset;

                        // A kernel row that falls outside the image ends that row's inner loop,
                        // and so does an out-of-range column, so edge pixels sum fewer weights.
                        if (i + y < 0 || i + y > wHeight - 1)
                        {
                            break;
                        }
                        if (j + x < 0 || j + x > wWidth - 1)
                        {
                            break;
                        }

                        srcOffset = ((i + y) * wWidth) + (j + x);

                        // The accumulators are ints, so each compound += truncates the running
                        // sum; every pass reads from the clone, never from pixels already written
                        // in that pass.
                        nSa += dCurve[y + 3][x + 3] * Color
                                .alpha(nSrcArray[srcOffset]);
                        nSr += dCurve[y + 3][x + 3] * Color
                                .red(nSrcArray[srcOffset]);
                        nSb += dCurve[y + 3][x + 3] * Color
                                .blue(nSrcArray[srcOffset]);
                        nSg += dCurve[y + 3][x + 3] * Color
                                .green(nSrcArray[srcOffset]);
                    }
                }

                // カーネルの正規化
                nSa = (int) (nSa / 2.261946710584651) / 7;
                // The sums are divided by the same two constants for every channel before being
                // written back.
                nSr = (int) (nSr / 2.261946710584651) / 7;
                nSb = (int) (nSb / 2.261946710584651) / 7;
                nSg = (int) (nSg / 2.261946710584651) / 7;

                // Only the final pass (nCount 1) cuts alpha to a quarter. With nCount 2, the first
                // pass keeps alpha and the second quarters it, and the recursion then stops at 0.
                if (nCount != 1)
                {
                    pixels[(i * wWidth) + j] = Color.argb(nSa, nSr, nSg, nSb);
                }
                else
                {
                    pixels[(i * wWidth) + j] = Color.argb(
                            (int) (nSa * 0.25f), nSr, nSg, nSb);
                }
            }
        }

        /* 再帰呼び出し */
        blurPixels(pixels, wWidth, wHeight, nCount - 1);
    }
}
