/*
 * Stand-in for the maker's native colour creator library, which can't be had here. It changes a
 * packed ARGB int[] (row stride = width) in place: vivid 0..7 sets the saturation (4 keeps it, 0 is
 * grey, 7 is strongest) and color 1..29 tints toward a hue of the app's colour dial (index i shows
 * hue 75 - 12 * i degrees); color 0 adds no tint. Color 0 with vivid 4 leaves the image as it was.
 */
package jp.garvefen.olynativelib.jpegcolorcreator;

public class ColorCreatorWrapper {

    /**
     * Returns false, pixels untouched, for a bad buffer, vivid outside 0..7 or color outside 0..29.
     */
    public boolean ApplyColorCreator(int[] argb, int width, int height, int vivid, int color) {
        if (argb == null || width <= 0 || height <= 0 || argb.length < width * height
                || vivid < 0 || vivid > 7 || color < 0 || color > 29) {
            return false;
        }
        float saturation = vivid / 4f;
        // Tint as a shift per channel, from the fully saturated colour of the hue.
        float dr = 0, dg = 0, db = 0;
        if (color != 0) {
            float hue = (((75 - 12 * color) % 360) + 360) % 360;
            dr = 0.3f * (hueChannel(hue + 120) - 128);
            dg = 0.3f * (hueChannel(hue) - 128);
            db = 0.3f * (hueChannel(hue - 120) - 128);
        }
        for (int i = 0; i < width * height; i++) {
            int c = argb[i];
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            int y = (r * 299 + g * 587 + b * 114) / 1000;
            argb[i] = (c & 0xFF000000) | (clamp(y + (r - y) * saturation + dr) << 16)
                    | (clamp(y + (g - y) * saturation + dg) << 8) | clamp(y + (b - y) * saturation + db);
        }
        return true;
    }

    /**
     * One channel of the fully saturated colour of a hue: hueChannel(h + 120) is red, hueChannel(h)
     * green and hueChannel(h - 120) blue.
     */
    private static float hueChannel(float h) {
        float d = Math.abs(((h - 120) % 360 + 540) % 360 - 180); // distance from this channel's hue
        return d <= 60 ? 255 : d >= 120 ? 0 : 255 * (120 - d) / 60;
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5f);
    }
}
