package jp.garvefen.oipalette;

/**
 * Attribute sets read with obtainStyledAttributes. Each array must be sorted by id, ascending.
 */
public class ResourceStyleables {

    /** 0: aspectRatioHeight, 1: aspectRatioWidth (aapt gives attr ids in name order) */
    public static final int[] FixedAspectRatioRelativeLayout = { R.attr.aspectRatioHeight, R.attr.aspectRatioWidth };
}
