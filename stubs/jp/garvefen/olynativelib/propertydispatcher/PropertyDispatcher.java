/*
 * Stand-in for the maker's native property reader, which can't be had here. It reads the EXIF of
 * the image file with android.media.ExifInterface (the lens model, a tag that class doesn't know,
 * with Sanselan) and gives each item as display text, or null when the file has no such item (a
 * file that can't be read has none). The shooting date comes as "yyyy/MM/dd HH:mm:ss", and as
 * "0000/00/00 00:00:00" when absent.
 */
package jp.garvefen.olynativelib.propertydispatcher;

import android.content.Context;
import android.media.ExifInterface;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class PropertyDispatcher {

    private final String path;
    private ExifInterface exif;

    /** The context is not needed to read a file path. */
    public PropertyDispatcher(String path, Context context) {
        this.path = path;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            exif = null;
        }
    }

    private String text(String tag) {
        String value = exif == null ? null : exif.getAttribute(tag);
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    private double number(String tag) {
        return exif == null ? 0 : exif.getAttributeDouble(tag, 0);
    }

    public String DispatchShootingDate() {
        String value = text(ExifInterface.TAG_DATETIME_ORIGINAL);
        if (value == null) {
            value = text(ExifInterface.TAG_DATETIME);
        }
        // EXIF writes "yyyy:MM:dd HH:mm:ss".
        if (value == null || !value.matches("\\d{4}:\\d{2}:\\d{2} \\d{2}:\\d{2}:\\d{2}.*")) {
            return "0000/00/00 00:00:00";
        }
        return value.substring(0, 10).replace(':', '/') + value.substring(10, 19);
    }

    public String DispatchModelName() {
        return text(ExifInterface.TAG_MODEL);
    }

    /** EXIF LensModel (tag 0xA434). */
    public String DispatchLensInfo() {
        try {
            IImageMetadata metadata = Sanselan.getMetadata(new File(path));
            if (metadata instanceof JpegImageMetadata && ((JpegImageMetadata) metadata).getExif() != null) {
                for (Object field : ((JpegImageMetadata) metadata).getExif().getAllFields()) {
                    if (((TiffField) field).tag == 0xA434) {
                        String value = ((TiffField) field).getStringValue();
                        return value == null || value.trim().length() == 0 ? null : value.trim();
                    }
                }
            }
        } catch (Exception e) {
            // unreadable metadata: no lens model
        }
        return null;
    }

    /** e.g. "F2.8". */
    public String DispatchApertureValue() {
        double f = number(ExifInterface.TAG_F_NUMBER);
        return f <= 0 ? null : String.format(Locale.US, "F%.1f", f);
    }

    /** e.g. "1/250", or "2\"" from one second up. */
    public String DispatchShutterSpeed() {
        double t = number(ExifInterface.TAG_EXPOSURE_TIME);
        if (t <= 0) {
            return null;
        }
        if (t < 1) {
            return "1/" + Math.round(1 / t);
        }
        return (t == Math.rint(t) ? String.valueOf((long) t) : String.format(Locale.US, "%.1f", t)) + "\"";
    }

    /** 35mm equivalent focal length, e.g. "28mm". */
    public String DispatchFocusLength35() {
        double f = number(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM);
        return f <= 0 ? null : Math.round(f) + "mm";
    }

    /** e.g. "ISO 200". */
    public String DispatchISO() {
        double iso = number(ExifInterface.TAG_ISO_SPEED_RATINGS);
        return iso <= 0 ? null : "ISO " + Math.round(iso);
    }

    /** Exposure compensation, e.g. "+0.7EV", "0.0EV". */
    public String DispatchExposure() {
        if (text(ExifInterface.TAG_EXPOSURE_BIAS_VALUE) == null) {
            return null;
        }
        double ev = number(ExifInterface.TAG_EXPOSURE_BIAS_VALUE);
        return (ev == 0 ? "0.0" : String.format(Locale.US, "%+.1f", ev)) + "EV";
    }

    /** Exposure program: P, A, S, M or the scene program name. */
    public String DispatchShootMode() {
        int mode = (int) number(ExifInterface.TAG_EXPOSURE_PROGRAM);
        String[] names = { null, "M", "P", "A", "S", "Creative", "Action", "Portrait", "Landscape" };
        return mode > 0 && mode < names.length ? names[mode] : null;
    }

    /** "WB Auto", or for manual white balance the light source when the file names one. */
    public String DispatchWhiteBalance() {
        if (text(ExifInterface.TAG_WHITE_BALANCE) == null) {
            return null;
        }
        if ((int) number(ExifInterface.TAG_WHITE_BALANCE) == 0) {
            return "WB Auto";
        }
        switch ((int) number(ExifInterface.TAG_LIGHT_SOURCE)) {
        case 1:
        case 9:
            return "WB Daylight";
        case 2:
            return "WB Fluorescent";
        case 3:
            return "WB Tungsten";
        case 4:
            return "WB Flash";
        case 10:
            return "WB Cloudy";
        case 11:
            return "WB Shade";
        default:
            return "WB Manual";
        }
    }
}
