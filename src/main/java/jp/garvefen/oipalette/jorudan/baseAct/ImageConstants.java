/*
 * Holds shared static constants: two enums for photo-selection and signature-input choices, two
 * zero-length int arrays, an ordered list of EXIF tag names built once when the class loads, and
 * several int and String tables plus a thumbnail size. All fields are public and static.
 * Everything except the enums, the two empty arrays and exifTagNames is non-final, so other code
 * can reassign it at run time.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.media.ExifInterface;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class ImageConstants {

    public enum PhotoSelectAction {
        selectPhoto, takePhoto, selectCancel;
    }

    /*************************************************************
     * 手書き署名入力Activity起動の種類
     *************************************************************/
    public enum SignInputType {
        handSign, photoSign, textSign, cancel;
    }

    /**
     * Zero-length array; emptyIntArrayAlt below holds the same content.
     */
    public static final int[] emptyIntArray = new int[] {};

    public static final int[] emptyIntArrayAlt = new int[0];
    /**
     * Filled only by the static block below, in insertion order. That gives 11 tag names on API
     * levels above GINGERBREAD_MR1 and 8 on older ones.
     */
    public static final List<String> exifTagNames = new ArrayList<>();

    static {
        exifTagNames.add(ExifInterface.TAG_DATETIME_ORIGINAL);
        exifTagNames.add(ExifInterface.TAG_MAKE);
        exifTagNames.add(ExifInterface.TAG_MODEL);
        exifTagNames.add(ExifInterface.TAG_FLASH);
        exifTagNames.add(ExifInterface.TAG_IMAGE_WIDTH);
        exifTagNames.add(ExifInterface.TAG_IMAGE_LENGTH);
        // GINGERBREAD_MR1 is API 10, so the three exposure-related tags are added only from API 11
        // up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            exifTagNames.add(ExifInterface.TAG_EXPOSURE_TIME);
            exifTagNames.add(ExifInterface.TAG_F_NUMBER);
            exifTagNames.add(ExifInterface.TAG_ISO_SPEED_RATINGS);
        }
        exifTagNames.add(ExifInterface.TAG_WHITE_BALANCE);
        exifTagNames.add(ExifInterface.TAG_FOCAL_LENGTH);
    }

    public static int unsetValue = -1;
    /**
     * Holds 32 entries, the same count as digitPatterns, with -1 first.
     */
    public static int[] modeCodes = new int[] { -1, 0x101, 0x102, 0x201, 0x301, 0x302, 0x401, 0x601, 0x602, 0x501, 0x502,
            0x503, 0x701, 0x702, 0x801, 0x802, 0x901, 0xa01, 0xa02, 0xb01, 0xb02, 0xc01, 0xc02, 0xd01, 0xd02, 0xd03,
            0xe01, 0xe02, 0xe03, 0xf01, 0xf02, 0x1101 };
    public static int[] flashCodes = new int[] { 0x301, 0x101, 0x601, -1 };
    public static int[] focusCodes = new int[] { 0x501, 0x701 };
    public static int[] shutterCodes = new int[] { 0x501, 0x702 };
    public static int[] colorCodes = new int[] { 0, 0xef0000, 0xef0001, 0xef0002, 0x400, 0xef0004, 0xef0005, 0x700,
            0x800 };
    /**
     * Every entry lists digit characters in ascending order and starts with "0".
     */
    public static String[] digitPatterns = new String[] { "0", "0123456", "0123456", "03", "0123456", "0123456",
            "0456", "0234", "0234", "04", "04", "04", "04", "04", "023456", "023456", "0123456", "023456", "023456",
            "01234", "01234", "01234", "01234", "012345678", "012345678", "012345678", "0123456", "0123456", "0123456",
            "012345678", "012345678", "012345678" };
    public static int[] indexValues = new int[] { 0, 1, 2, 3, 4 };
    /**
     * Each entry equals the indexValues entry at the same position times 16, for example 3 * 16 =
     * 48.
     */
    public static int[] offsetValues = new int[] { 0, 16, 32, 48, 64 };
    public static int thumbnailSize = 200;
}
