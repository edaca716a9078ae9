package jp.garvefen.oipalette.jorudan.baseAct;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.ViewConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.FilterResult;
import jp.garvefen.oipalette.Utilities;

import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;

/**
 * Static helpers for decoding thumbnails, reading and writing EXIF data, and querying display and
 * navigation bar metrics. Every method is stateless and logs through AppLog under TAG.
 */
public class ImageUtils {
    private static final String TAG = "f";

    /**
     * Encodes the bitmap as JPEG bytes in memory. quality follows Bitmap.compress, from 0 to 100.
     */
    private static byte[] compressToJpeg(Bitmap bitmap, int quality) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Serializing start");
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data;
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            data = byteArrayOutputStream.toByteArray();
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                AppLog.errorLogWithThrowable(TAG, "IOException", e);
            }
        }
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "Serializing done");
        }
        return data;
    }

    /**
     * Maps 0..99 percent linearly onto 0..252. For example, 50 gives 127 (127.5 truncated). 100 or
     * more is pinned to 255.
     */
    public static final int percentToByte(int percent) {
        if (percent < 100) {
            return (percent * 255) / 100;
        }
        return 255;
    }

    public static final float percentToFraction(int percent) {
        return percent / 100.0f;
    }

    /**
     * Overwrites width, length and orientation in the file's EXIF data in place. Returns false
     * instead of throwing when reading or writing fails.
     */
    public static boolean saveExif(String str, int orientation, int width, int height) {
        try {
            ExifInterface exifInterface = new ExifInterface(str);
            exifInterface.setAttribute("ImageWidth", String.valueOf(width));
            exifInterface.setAttribute("ImageLength", String.valueOf(height));
            exifInterface.setAttribute("Orientation", String.valueOf(orientation));
            exifInterface.saveAttributes();
            return true;
        } catch (IOException e) {
            AppLog.errorLogWithThrowable(TAG, "Error:Save Exif filePath: " + str, e);
            return false;
        }
    }

    public static Bitmap createThumbnail(String str, Activity activity, SharedPreferences sharedPreferences) {
        try {
            // The first decode only reads the bounds and consumes the stream, so the file is
            // opened again for the real decode.
            FileInputStream fileInputStream2 = new FileInputStream(new File(str));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fileInputStream2, null, options);
            fileInputStream2.close();
            // The display size is shrunk to fit a 160 pixel box, keeping its aspect ratio. For a
            // 1080x1920 screen the first step gives 160x284, and the second gives 90x160. Both box
            // sides must end up non-zero, or the integer division below throws.
            Point displaySize = getDisplaySize(activity);
            int displayWidth = displaySize.x;
            if (displayWidth > 160) {
                displaySize.y = (int) (displaySize.y * (160.0f / displayWidth));
                displaySize.x = 160;
            }
            int displayHeight = displaySize.y;
            if (displayHeight > 160) {
                displaySize.x = (int) (displaySize.x * (160.0f / displayHeight));
                displaySize.y = 160;
            }
            // Adding 1 keeps the sample size at least 1, even for images smaller than the box. For
            // a 4000x3000 image and a 90x160 box this gives max(45, 19) = 45. BitmapFactory rounds
            // that down to a power of two, 32, so the image decodes at about 125x93.
            int scaleWidth = (options.outWidth / displaySize.x) + 1;
            int scaleHeight = (options.outHeight / displaySize.y) + 1;
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "scale width:" + scaleWidth + " height:" + scaleHeight);
            }
            int sampleSize = Math.max(scaleWidth, scaleHeight);
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = sampleSize;
            options2.inPurgeable = true;
            // RGB_565 uses two bytes per pixel and has no alpha, which keeps a thumbnail's memory
            // low.
            options2.inPreferredConfig = Bitmap.Config.RGB_565;
            options2.inJustDecodeBounds = false;
            FileInputStream fileInputStream = new FileInputStream(new File(str));
            Bitmap bitmapDecodeStream = BitmapFactory.decodeStream(fileInputStream, null, options2);
            fileInputStream.close();
            System.gc();
            if (bitmapDecodeStream == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            float thumbnailWidth = sharedPreferences.getFloat("thumbnailWidth", 0.0f);
            int width = bitmapDecodeStream.getWidth();
            int height = bitmapDecodeStream.getHeight();
            // The larger ratio makes the shorter side reach thumbnailWidth, so the square cropped
            // below is about thumbnailWidth wide. For 125x93 and a width of 100, scale = max(0.8,
            // 1.075) = 1.075. A missing preference reads as 0, which gives scale 0 and falls back
            // to 1.
            float scale = Math.max(thumbnailWidth / width, thumbnailWidth / height);
            if (scale <= 0.0f) {
                scale = 1.0f;
            }
            matrix.postScale(scale, scale);
            // Crop a centered square from the decoded image
            Bitmap bitmapCreateBitmap = height > width ? Bitmap.createBitmap(bitmapDecodeStream, 0, (height - width) / 2, width, width, matrix, true) : Bitmap.createBitmap(bitmapDecodeStream, (width - height) / 2, 0, height, height, matrix, true);
            System.gc();
            return bitmapCreateBitmap;
        } catch (FileNotFoundException e) {
            AppLog.errorLogWithThrowable(TAG, "FileNotFoundException", e);
            return null;
        } catch (IOException e) {
            AppLog.errorLogWithThrowable(TAG, "IOException", e);
            return null;
        }
    }

    public static byte[] createThumbnailData(File file, int maxWidth, int maxHeight) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "createThumbnailData");
        }
        FileInputStream fileInputStream = null;
        Bitmap bitmapDecodeStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;
            // Integer ratio of source to target. A 4000x3000 file with a 640x480 limit gives 6,
            // and the decoder uses 4, giving 1000x750. A maxWidth or maxHeight of 0 throws inside
            // the try, and the method returns null. BitmapFactory treats sample sizes of 1 or less
            // as 1.
            int sampleSize = Math.max(outWidth / maxWidth, outHeight / maxHeight);
            if (sampleSize != 0 || sampleSize != 1) {
                options.inSampleSize = sampleSize;
            }
            options.inJustDecodeBounds = false;
            fileInputStream = new FileInputStream(file);
            bitmapDecodeStream = BitmapFactory.decodeStream(fileInputStream, null, options);
            if (bitmapDecodeStream == null) {
                return null;
            }
            // The smaller ratio fits both limits. 1000x750 into 640x480 gives min(0.64, 0.64) =
            // 0.64, giving 640x480.
            float scale = Math.min((float) maxWidth / bitmapDecodeStream.getWidth(), (float) maxHeight / bitmapDecodeStream.getHeight());
            // Only shrink, never enlarge
            if (scale <= 1.0f) {
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                bitmapDecodeStream = Bitmap.createBitmap(bitmapDecodeStream, 0, 0, bitmapDecodeStream.getWidth(), bitmapDecodeStream.getHeight(), matrix, false);
            }
        } catch (FileNotFoundException e) {
            AppLog.errorLogWithThrowable(TAG, "FileNotFoundException", e);
        } catch (Exception e) {
            AppLog.errorLogWithThrowable(TAG, "Exception", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    AppLog.errorLogWithThrowable(TAG, "IOException", e);
                }
            }
        }
        // Any decode failure or exception leaves the bitmap null, so the result is either JPEG
        // bytes at quality 80 or null.
        if (bitmapDecodeStream != null) {
            byte[] byteArrayCompressToJpeg = compressToJpeg(bitmapDecodeStream, 80);
            if (byteArrayCompressToJpeg != null) {
                if (AppLog.isDebugLoggable()) {
                    AppLog.debugLog(TAG, "thumbnail return");
                }
                return byteArrayCompressToJpeg;
            }
        }
        return null;
    }

    /**
     * Same decode as createThumbnail, but the whole scaled image is returned instead of a centered
     * square.
     */
    public static Bitmap createScaledThumbnail(String str, Activity activity, SharedPreferences sharedPreferences) {
        try {
            FileInputStream fileInputStream = new FileInputStream(new File(str));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fileInputStream, null, options);
            fileInputStream.close();
            Point displaySize = getDisplaySize(activity);
            int displayWidth = displaySize.x;
            if (displayWidth > 160) {
                displaySize.y = (int) (displaySize.y * (160.0f / displayWidth));
                displaySize.x = 160;
            }
            int displayHeight = displaySize.y;
            if (displayHeight > 160) {
                displaySize.x = (int) (displaySize.x * (160.0f / displayHeight));
                displaySize.y = 160;
            }
            int scaleWidth = (options.outWidth / displaySize.x) + 1;
            int scaleHeight = (options.outHeight / displaySize.y) + 1;
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "scale width:" + scaleWidth + " height:" + scaleHeight);
            }
            int sampleSize = Math.max(scaleWidth, scaleHeight);
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = sampleSize;
            options2.inPurgeable = true;
            options2.inPreferredConfig = Bitmap.Config.RGB_565;
            options2.inJustDecodeBounds = false;
            FileInputStream fileInputStream2 = new FileInputStream(new File(str));
            Bitmap bitmapDecodeStream = BitmapFactory.decodeStream(fileInputStream2, null, options2);
            fileInputStream2.close();
            System.gc();
            if (bitmapDecodeStream == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            float thumbnailWidth = sharedPreferences.getFloat("thumbnailWidth", 0.0f);
            int width = bitmapDecodeStream.getWidth();
            int height = bitmapDecodeStream.getHeight();
            float scale = Math.max(thumbnailWidth / width, thumbnailWidth / height);
            if (scale <= 0.0f) {
                scale = 1.0f;
            }
            matrix.postScale(scale, scale);
            Bitmap bitmapCreateBitmap = Bitmap.createBitmap(bitmapDecodeStream, 0, 0, width, height, matrix, true);
            System.gc();
            return bitmapCreateBitmap;
        } catch (FileNotFoundException e) {
            AppLog.errorLogWithThrowable(TAG, "FileNotFoundException", e);
            return null;
        } catch (IOException e) {
            AppLog.errorLogWithThrowable(TAG, "IOException", e);
            return null;
        }
    }

    /**
     * Maps EXIF orientation to clockwise degrees: 6 gives 90, 3 gives 180 and 8 gives 270. A
     * missing tag, any other value, or an unreadable file gives 0.
     */
    public static int getExifRotation(String str) {
        try {
            int attributeInt = new ExifInterface(str).getAttributeInt("Orientation", 0);
            int degree = attributeInt == 6 ? 90 : attributeInt == 3 ? 180 : attributeInt == 8 ? 270 : 0;
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "degree:" + degree);
            }
            return degree;
        } catch (IOException e) {
            AppLog.errorLogWithThrowable(TAG, "Error:Save Exif", e);
            return 0;
        }
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * orientation 1 is treated as portrait, which uses the bar height. In landscape, large screens
     * still read a height, while smaller ones read navigation_bar_width. Returns 0 when there is
     * no bar or the resource is not found.
     */
    public static int getNavigationBarSize(Activity activity, int orientation) {
        int identifier;
        if (hasNavigationBar(activity)) {
            Resources resources = activity.getResources();
            if (isLargeScreen(activity)) {
                identifier = resources.getIdentifier(orientation == 1 ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            } else {
                identifier = resources.getIdentifier(orientation == 1 ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
            }
            if (identifier > 0) {
                return activity.getResources().getDimensionPixelSize(identifier);
            }
        }
        return 0;
    }

    public static String getFilePathFromUri(Context context, Uri uri) {
        return FilterResult.getFilePath(context, uri);
    }

    /**
     * Only URIs starting with "content" are queried for the single column str. Any other URI
     * returns its path. Returns null when the query gives no cursor or no row.
     */
    public static String getColumnValue(Context context, Uri uri, String str) {
        String path = null;
        if (uri.toString().startsWith("content")) {
            Cursor cursorQuery = context.getContentResolver().query(uri, new String[]{str}, null, null, null);
            if (cursorQuery != null) {
                if (cursorQuery.moveToFirst()) {
                    path = cursorQuery.getString(0);
                }
                cursorQuery.close();
            }
        } else {
            path = uri.getPath();
        }
        System.gc();
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "get path : " + path);
        }
        return path;
    }

    /**
     * point is an output parameter that receives the size after rotation. The returned array holds
     * width*height ARGB ints, row by row. The file must decode, since a null thumbnail is
     * dereferenced.
     */
    public static int[] getRotatedPixels(String str, Activity activity, SharedPreferences sharedPreferences, Point point) {
        Bitmap bitmapCreateThumbnail = createThumbnail(str, activity, sharedPreferences);
        Matrix matrix = new Matrix();
        matrix.postRotate(sharedPreferences.getInt("Orientation", 0));
        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(bitmapCreateThumbnail, 0, 0, bitmapCreateThumbnail.getWidth(), bitmapCreateThumbnail.getHeight(), matrix, false);
        int width = bitmapCreateBitmap.getWidth();
        int height = bitmapCreateBitmap.getHeight();
        point.x = width;
        point.y = height;
        int[] pixels = new int[width * height];
        bitmapCreateBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmapCreateBitmap.isRecycled();
        return pixels;
    }

    public static Point getDisplaySize(Activity activity) {
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        try {
            // Display.getSize is looked up by reflection; without it the older getWidth/getHeight are used
            Display.class.getMethod("getSize", Class.forName("android.graphics.Point")).invoke(defaultDisplay, point);
        } catch (NoSuchMethodException e) {
            // Only a missing getSize falls back to getWidth/getHeight. The other reflection errors
            // are only logged, and the point stays at (0,0).
            point.x = defaultDisplay.getWidth();
            point.y = defaultDisplay.getHeight();
        } catch (ClassNotFoundException e) {
            AppLog.errorLogWithThrowable(TAG, "ClassNotFoundException", e);
        } catch (IllegalArgumentException e) {
            AppLog.errorLogWithThrowable(TAG, "IllegalArgumentException", e);
        } catch (IllegalAccessException e) {
            AppLog.errorLogWithThrowable(TAG, "IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            AppLog.errorLogWithThrowable(TAG, "InvocationTargetException", e);
        } finally {
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, "overrideGetSize:(width,height) = (" + point.x + "," + point.y + ")");
            }
        }
        AppLog.logIfDebug(TAG, "getSize:" + point.x + "/" + point.y);
        return point;
    }

    /**
     * Only the last dot counts, and the dot is not included. With no dot the whole string comes
     * back, so "jpg" alone is treated as a JPEG name. A trailing dot gives "".
     */
    public static String getFileExtension(String str) {
        if (str == null) {
            return null;
        }
        int dotIndex = str.lastIndexOf(".");
        String string = dotIndex != -1 ? str.substring(dotIndex + 1).toString() : str;
        return string;
    }

    /**
     * Checks the extension only, case-insensitively. A null name returns false.
     */
    public static boolean isJpegFile(String str) {
        String fileExtension = getFileExtension(str);
        if (fileExtension == null) {
            return false;
        }
        for (String jpegExtension : new String[]{"jpeg", "jpg"}) {
            if (jpegExtension.equalsIgnoreCase(fileExtension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * On API 17 and later, a bar is assumed when the real display height differs from the usable
     * height. Earlier, a bar is assumed only when there is neither a permanent menu key nor a back
     * key.
     */
    public static boolean hasNavigationBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= 17) {
            Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            Point realPoint = new Point();
            defaultDisplay.getSize(point);
            defaultDisplay.getRealSize(realPoint);
            return realPoint.y != point.y;
        }
        boolean hasPermanentMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(4);
        return (hasPermanentMenuKey || hasBackKey) ? false : true;
    }

    public static boolean isLargeScreen(Context context) {
        // 15 masks the screen size bits of screenLayout. 3 or more means large or xlarge.
        return (context.getResources().getConfiguration().screenLayout & 15) >= 3;
    }

    public static Uri toMediaUri(String str, Context context) {
        if (str.startsWith("content://")) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, str);
            }
            return Uri.parse(str);
        }
        String local = getLocalPath(str);
        Cursor cursorQuery = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data = ?", new String[]{local}, null);
        if (cursorQuery == null) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debugLog(TAG, str + ":not add gallery");
            }
            return Uri.fromFile(new File(str));
        }
        if (cursorQuery.moveToFirst()) {
            String mediaUri = "content://media/external/images/media/" + cursorQuery.getInt(cursorQuery.getColumnIndex("_id"));
            cursorQuery.close();
            return Uri.parse(mediaUri);
        }
        cursorQuery.close();
        return Uri.fromFile(new File(str));
    }

    private static String getLocalPath(String str) {
        String[] parts = str.split("://", 1);
        if (parts != null) {
            return str.split(str, 1)[parts.length - 1].toString();
        }
        return str;
    }

    public static boolean saveExifForUri(Context context, Uri uri, String str, int orientation, int width, int height) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "EditUtilities.saveExif degree: " + orientation);
        }
        return saveExifToFile(context, getFilePathFromUri(context, uri), str, orientation, width, height);
    }

    /**
     * For a JPEG whose EXIF can be read, the EXIF of str is copied to str2, overriding width and
     * length. Orientation is overridden only when it is 0 or more. Targets under the app's files
     * directory are copied file to file, and others go through FilterResult. Non-JPEG sources, or
     * unreadable EXIF, fall back to writing the three tags into str2 directly. An exception
     * returns false without that fallback.
     */
    public static boolean saveExifToFile(Context context, String str, String str2, int orientation, int width, int height) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(TAG, "EditUtilities.saveExif degree: " + orientation);
        }
        if (isJpegFile(str)) {
            try {
                if (Utilities.getSanselanOutputSet(Files.readAllBytes(new File(str).toPath())) != null) {
                    List<String> arrayList = new ArrayList<>();
                    TagInfo tagInfo = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH;
                    arrayList.add(tagInfo.name);
                    TagInfo tagInfo2 = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH;
                    arrayList.add(tagInfo2.name);
                    Map<TagInfo, Number> map = new HashMap<>();
                    map.put(tagInfo, width);
                    map.put(tagInfo2, height);
                    if (orientation >= 0) {
                        TagInfo tagInfo3 = ExifTagConstants.EXIF_TAG_ORIENTATION;
                        arrayList.add(tagInfo3.name);
                        map.put(tagInfo3, orientation);
                    }
                    return str2.startsWith(context.getFilesDir().getAbsolutePath()) ? Utilities.copyExif(new File(str), new File(str2), arrayList, map, false, true) : Utilities.copyExifBetween(context, new FilterResult(context, str), new FilterResult(context, str2), arrayList, map, false, true);
                }
            } catch (Exception e) {
                AppLog.errorLogWithThrowable(TAG, "Exception", e);
                return false;
            }
        }
        return saveExif(str2, orientation, width, height);
    }

    /**
     * Same rules as saveExifToFile, but between two FilterResults. deleteGps is passed on to the
     * copy. The fallback writes to the target's file path.
     */
    public static boolean saveExifBetween(Context context, FilterResult source, FilterResult target, int orientation, boolean deleteGps, int width, int height) {
        StringBuilder sb = new StringBuilder();
        String tag = TAG;
        sb.append(tag);
        sb.append(".saveExif isDeleteGps=");
        sb.append(deleteGps);
        sb.append(" width=");
        sb.append(width);
        sb.append(" height=");
        sb.append(height);
        AppLog.logIfDebug(tag, sb.toString());
        if (isJpegFile(source.getFile().getAbsolutePath())) {
            AppLog.logIfDebug(tag, tag + ".saveExif isJpeg=true");
            try {
                if (Utilities.getSanselanOutputSet(context, source) != null) {
                    AppLog.logIfDebug(tag, tag + ".saveExif getSanselanOutputSet != null");
                    List<String> arrayList = new ArrayList<>();
                    TagInfo tagInfo = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH;
                    arrayList.add(tagInfo.name);
                    TagInfo tagInfo2 = ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH;
                    arrayList.add(tagInfo2.name);
                    Map<TagInfo, Number> map = new HashMap<>();
                    map.put(tagInfo, width);
                    map.put(tagInfo2, height);
                    if (orientation >= 0) {
                        TagInfo tagInfo3 = ExifTagConstants.EXIF_TAG_ORIENTATION;
                        arrayList.add(tagInfo3.name);
                        map.put(tagInfo3, orientation);
                    }
                    boolean copied = Utilities.copyExifBetween(context, source, target, arrayList, map, deleteGps, true);
                    AppLog.logIfDebug(tag, tag + ".saveExif copyExif=" + copied);
                    return copied;
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logIfDebug(TAG, TAG + ".saveExif Exception");
                return false;
            }
        }
        boolean saved = saveExif(target.getFile().getAbsolutePath(), orientation, width, height);
        AppLog.logIfDebug(TAG, TAG + ".saveExif copyExif Exif情報生成 =" + saved);
        return saved;
    }

    /**
     * Debug logging of date and GPS tags for JPEG names only. Missing tags print as "null", and
     * read errors produce no output.
     */
    public static void logExifTags(String str) {
        if (!isJpegFile(str)) {
            return;
        }
        try {
            ExifInterface exifInterface = new ExifInterface(str);
            String dateTime = exifInterface.getAttribute("DateTime");
            String latitude = exifInterface.getAttribute("GPSLatitude");
            String longitude = exifInterface.getAttribute("GPSLongitude");
            String latitudeRef = exifInterface.getAttribute("GPSLatitudeRef");
            String longitudeRef = exifInterface.getAttribute("GPSLongitudeRef");
            String gpsDateStamp = exifInterface.getAttribute("GPSDateStamp");
            String gpsTimeStamp = exifInterface.getAttribute("GPSTimeStamp");
            if (latitude == null) {
                latitude = "null";
            }
            if (longitude == null) {
                longitude = "null";
            }
            if (latitudeRef == null) {
                latitudeRef = "null";
            }
            if (longitudeRef == null) {
                longitudeRef = "null";
            }
            if (gpsDateStamp == null) {
                gpsDateStamp = "null";
            }
            if (gpsTimeStamp == null) {
                gpsTimeStamp = "null";
            }
            AppLog.logIfDebug("ExifReading...", "TAG_DATETIME = " + (dateTime == null ? "null" : dateTime));
            AppLog.logIfDebug("ExifReading...", "TAG_GPS_LATITUDE = " + latitude);
            AppLog.logIfDebug("ExifReading...", "TAG_GPS_LONGITUDE = " + longitude);
            AppLog.logIfDebug("ExifReading...", "TAG_GPS_LATITUDE_REF = " + latitudeRef);
            AppLog.logIfDebug("ExifReading...", "TAG_GPS_LONGITUDE_REF = " + longitudeRef);
            AppLog.logIfDebug("ExifReading...", "TAG_GPS_DATESTAMP = " + gpsDateStamp);
            AppLog.logIfDebug("ExifReading...", "TAG_GPS_TIMESTAMP = " + gpsTimeStamp);
        } catch (IOException e) {
        }
    }
}
