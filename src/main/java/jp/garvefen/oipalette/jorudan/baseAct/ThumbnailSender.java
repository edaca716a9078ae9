/*
 * Packs a thumbnail request into a Message with what = 778 and sends it through a Messenger. The
 * Bundle carries the path, hue, pixel array, size, rotation and cache key. replyTo is set so the
 * receiver can answer to fromMessenger. The method does nothing when toMessenger is null, and it
 * logs a failed send instead of throwing.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import jp.garvefen.oipalette.AppLog;

public class ThumbnailSender {
    private static final String logTag = "a";

    public static void sendThumbnailMessage(BaseEditActivity activity, Messenger fromMessenger, Messenger toMessenger, String path,
                                            byte partColorHue, Point size, int[] pixels, int rotation, int cacheKey) {
        if (toMessenger != null) {
            // Passing a null handler gives a pooled Message with no target; the receiving
            // Messenger dispatches it by what = 778.
            Message message = Message.obtain(null, 778);
            // The activity's class loader is used when the bundle's contents are unparcelled.
            Bundle bundle = new Bundle(activity.getClassLoader());
            bundle.putString("keyArtFilterTargetPath", path);
            // This sender always reports the film flag as false.
            bundle.putBoolean("keyArtFilterIsFilm03", false);
            bundle.putByte("keyArtFilterPartColorHue", partColorHue);
            bundle.putIntArray("keyArtFilterThumbPixels", pixels);
            // size must not be null: x and y are read directly as the thumbnail width and height.
            bundle.putInt("keyArtFilterThumbnailWidth", size.x);
            bundle.putInt("keyArtFilterThumbnailHeight", size.y);
            bundle.putInt("keyArtFilterRotate", rotation);
            bundle.putInt("keyArtFilterCacheName", cacheKey);
            message.setData(bundle);
            // The receiver sends any reply here; fromMessenger may be null, in which case no reply
            // path is set.
            message.replyTo = fromMessenger;
            try {
                toMessenger.send(message);
            } catch (RemoteException e) {
                AppLog.errorLog(logTag, "sendMessageForThumbnail." + path);
            }
        }
    }
}
