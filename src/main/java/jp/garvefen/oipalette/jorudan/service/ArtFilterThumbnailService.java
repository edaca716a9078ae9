/*
 * A bound service that renders filtered thumbnails on Messenger requests and writes them as PNG
 * files in the app's private storage. onCreate wraps a ServiceHandler in the Messenger returned by
 * onBind, and the handler keeps only a weak reference to the service. For a request with code 778
 * or 779 it sets the part-color hue on the service's JpegArtWrapper, then walks every third entry
 * of ImageConstants.modeCodes from a start index. For each entry, saveThumbnail filters a fresh
 * copy of the pixels, and the handler replies with code 778 for each file written. The three empty
 * subclasses are separate Service classes with this same behavior, each with its own wrapper and
 * Messenger.
 */
package jp.garvefen.oipalette.jorudan.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.ImageConstants;
import jp.garvefen.olynativelib.jpegart.JpegArtWrapper;

/**
 * ArtFilterを実行するサービスを提供する。
 */
public abstract class ArtFilterThumbnailService extends Service {

    /** ログタグ。 */
    private final static String logTag = ArtFilterThumbnailService.class.getSimpleName();


    /** メッセージング為のMessenger。 */
    private Messenger messenger;

    /** {@link JpegArtWrapper} インスタンス。 */
    private JpegArtWrapper artFilterWrapper = new JpegArtWrapper();

    /**
     * {@link ArtFilterThumbnailService}のハンドラ。
     */
    private static final class ServiceHandler extends Handler {

        /** {@link ArtFilterThumbnailService} への弱参照 . */
        WeakReference<ArtFilterThumbnailService> serviceRef;

        /**
         * インスタンス化。
         *
         * @param service
         *            {@link ArtFilterThumbnailService} のインスタンス
         */
        public ServiceHandler(final ArtFilterThumbnailService service) {
            // The weak reference lets the service be collected even while the Messenger and its
            // handler are still referenced.
            this.serviceRef = new WeakReference<ArtFilterThumbnailService>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg.replyTo == null) {
                // メッセージの送信元がない場合には何もしない。
                return;
            }
            // Once the service has been collected, messages are dropped without a reply.
            ArtFilterThumbnailService service = this.serviceRef.get();
            if (service == null) {

                return;
            }
            Bundle bundle = msg.getData();
            final byte partColorHue = bundle.getByte("keyArtFilterPartColorHue");
            // The hue is set on the wrapper before the loop, so every thumbnail in this request
            // uses the same hue.
            service.artFilterWrapper.setPartColorHue(partColorHue);
            final int[] thumbPixels = bundle.getIntArray("keyArtFilterThumbPixels");
            final int rotate = bundle.getInt("keyArtFilterRotate", 0);
            final Point thumbnailSize = new Point(bundle.getInt("keyArtFilterThumbnailWidth"),
                    bundle.getInt("keyArtFilterThumbnailHeight"));

            int[] modeCodes = ImageConstants.modeCodes;
            int modeNum = modeCodes.length;
            // In a request, the cache-name key carries the start index, defaulting to 1; the
            // replies reuse the same key for the file name.
            int start = bundle.getInt("keyArtFilterCacheName", 1);
            int msgCode = msg.what;
            if ((msgCode == 778) || (msgCode == 779)) {

                // Steps through the mode codes by 3 from start; for example, start 1 with 8 mode
                // codes visits indices 1, 4 and 7. Each iteration filters a clone, because the
                // filter writes its output into the array it receives and the next mode needs the
                // original pixels.
                for (int i = start; i < modeNum; i += 3) {
                    final int modeCode = modeCodes[i];
                    final String cacheName = service.saveThumbnail(thumbPixels.clone(), thumbnailSize, modeCode,
                            rotate, partColorHue);
                    final Bundle result = new Bundle();
                    // The reply reports the index into modeCodes, not the mode code itself.
                    result.putInt("keyArtFilterNumber", i);
                    result.putString("keyArtFilterCacheName", cacheName);
                    if (cacheName != null) {
                        // run() is called directly, so each reply is sent synchronously on the
                        // handler's thread before the next mode is processed. Replies always use
                        // code 778, even for a 779 request.
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final Message message = new Message();
                                    message.what = 778;
                                    message.setData(result);
                                    msg.replyTo.send(message);
                                    if (AppLog.isDebugLoggable()) {
                                        AppLog.debugLog(logTag, "ArtFilter end and send message.");
                                    }
                                } catch (RemoteException e) {
                                    AppLog.errorLogWithThrowable(logTag, "handleMessage", e);
                                }
                            }
                        }.run();
                    } else {
                        // A failed mode is only logged, so no reply is sent for it and the loop
                        // continues.
                        AppLog.errorLog(logTag, "ArtFilter faild.");
                    }
                }
            }
        }
    }

    /**
     * アートフィルター処理を行う。
     *
     * @param buffer
     *            バッファ
     * @param bufferSize
     *            ({@link Point}(width,height)でのbufferのサイズ)
     * @param number
     *            番号
     * @param rotate
     *            回転角度
     * @param partColorHue
     *            部分フィルタの色相 パーティカラーの場合のみ。
     * @return 出力ファイル名
     */
    private String saveThumbnail(final int[] buffer, final Point bufferSize, final int number, final int rotate,
            final byte partColorHue) {
        boolean isSuccess = true;
        // A number of -1 skips filtering, and the pixels are saved unchanged.
        if (number != -1) {
            isSuccess = this.artFilterWrapper.doArtFilterThumb(number, buffer, bufferSize.x, bufferSize.y, true);
        }
        if (isSuccess) {
            // The int pixels become an RGB_565 bitmap of the given width and height, so the array
            // must hold at least width times height values.
            Bitmap thumbnail = Bitmap.createBitmap(buffer, bufferSize.x, bufferSize.y, Bitmap.Config.RGB_565);
            thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), new Matrix(), false);
            // The name is "thumb." plus the number, plus "." and the hue for the part-color type.
            // The byte hue prints as a signed decimal, so number 9 with hue -3 gives "thumb.9.-3".
            StringBuffer fileNameBuffer = new StringBuffer("thumb.");
            fileNameBuffer.append(number);
            if (number == getResources().getInteger(R.integer.artfilter_type_partcolor)) {
                fileNameBuffer.append(".").append(partColorHue);
            }
            String fileName = fileNameBuffer.toString();

            FileOutputStream fos = null;
            try {
                // getFileStreamPath puts the file in the app's private files directory, so the
                // reply needs to carry only the name. PNG output ignores the quality value 80.
                fos = new FileOutputStream(getFileStreamPath(fileName));
                thumbnail.compress(Bitmap.CompressFormat.PNG, 80, fos);
            } catch (FileNotFoundException e) {
                AppLog.errorLogWithThrowable(logTag, "NotFound", e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        AppLog.errorLogWithThrowable(logTag, "FileOutPutStream close.", e);
                    }
                }
            }
            // The name is returned once filtering has succeeded, whether or not the output stream
            // opened.
            return fileName;
        }
        return null;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return this.messenger.getBinder();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler is created on the thread running onCreate, the main thread, so requests are
        // handled there one at a time.
        this.messenger = new Messenger(new ServiceHandler(ArtFilterThumbnailService.this));
    }

    /**
     * 本アプリ独自サービスを複数使用の対応。
     */
    public static class ArtFilterThumbnailService1 extends ArtFilterThumbnailService {
    }

    /**
     * 本アプリ独自サービスを複数使用の対応。
     */
    public static class ArtFilterThumbnailService2 extends ArtFilterThumbnailService {
    }

    /**
     * 本アプリ独自サービスを複数使用の対応。
     */
    public static class ArtFilterThumbnailService3 extends ArtFilterThumbnailService {
    }
}
