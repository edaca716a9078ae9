/*
 * Stand-in for the maker's native tone control library, which can't be had here. It applies a tone
 * curve in place to a packed ARGB int[] (row stride = width): the highlight, shadow and midtone
 * levels (-7..+7, plus brightens) each bend their part of the curve. All three 0 leaves the image
 * as it was.
 */
package jp.garvefen.olynativelib.jpegtonecontrol;

public class JpgToneControlWrapper {

    /** Largest shift of one level, as a fraction of full scale. */
    private static final float STEP = 0.2f / 7f;

    /**
     * Returns false, pixels untouched, for a bad buffer or a level outside -7..+7.
     */
    public boolean ApplyToneControl(int[] argb, int width, int height, short high, short dark, short middle) {
        if (argb == null || width <= 0 || height <= 0 || argb.length < width * height
                || Math.abs(high) > 7 || Math.abs(dark) > 7 || Math.abs(middle) > 7) {
            return false;
        }
        int[] curve = new int[256];
        for (int i = 0; i < 256; i++) {
            float x = i / 255f;
            // Each bump is 0 at both ends and 1 at its peak: shadows at 1/3, midtones at 1/2,
            // highlights at 2/3.
            float shadow = 6.75f * x * (1 - x) * (1 - x);
            float mid = 4f * x * (1 - x);
            float light = 6.75f * x * x * (1 - x);
            float y = x + STEP * (dark * shadow + middle * mid + high * light);
            curve[i] = Math.round(Math.min(1f, Math.max(0f, y)) * 255f);
        }
        for (int i = 0; i < width * height; i++) {
            int c = argb[i];
            argb[i] = (c & 0xFF000000) | (curve[(c >> 16) & 0xFF] << 16) | (curve[(c >> 8) & 0xFF] << 8)
                    | curve[c & 0xFF];
        }
        return true;
    }
}
