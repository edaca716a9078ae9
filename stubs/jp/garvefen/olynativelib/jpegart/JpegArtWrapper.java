/*
 * Stand-in for the maker's native art filter library, which can't be had here. It works in Java on
 * the packed ARGB int[] it is given (row stride = width) and changes it in place: every filter code
 * the app uses gets its own simple pixel transform (monochrome, sepia, contrast, tints, vignette,
 * soft focus, grain, edges, blur bands). Part colour hue, B&W filter effect and colour tone set
 * through the setters change the filters that use them. An unknown code or a bad buffer returns
 * false and leaves the pixels as they were.
 */
package jp.garvefen.olynativelib.jpegart;

public class JpegArtWrapper {

    /** Part colour dial level 0..17 (20 degree steps). */
    private byte partColorHue;
    /** B&W filter index 0..4: neutral, yellow, orange, red, green. */
    private byte filterEffect;
    /** Colour tone 0, 16, 32, 48, 64: neutral, sepia, blue, purple, green. */
    private byte colorTone;

    /** Channel weights of the B&W filters, in the order of filterEffect. */
    private static final float[][] BW_WEIGHTS = {
            { 0.299f, 0.587f, 0.114f }, { 0.40f, 0.52f, 0.08f }, { 0.55f, 0.40f, 0.05f },
            { 0.75f, 0.25f, 0.00f }, { 0.20f, 0.70f, 0.10f } };
    /** Tint colours of the colour tones, in the order of colorTone / 16 (neutral is no tint). */
    private static final int[] TONES = { 0x808080, 0xC89664, 0x6E8CC8, 0xA078B4, 0x82B482 };

    public JpegArtWrapper() {
    }

    public void setPartColorHue(byte hue) {
        this.partColorHue = hue;
    }

    public void setmFilterEffect(byte effect) {
        this.filterEffect = effect;
    }

    public void setmColorTone(byte tone) {
        this.colorTone = tone;
    }

    /** Filters a full-size image in place. Returns false, pixels untouched, for an unknown code. */
    public boolean doArtFilter(int code, int[] argb, int width, int height, boolean keepAlpha) {
        return apply(code, argb, width, height, keepAlpha);
    }

    /**
     * Filters a preview or thumbnail in place. Blur, grain and vignette sizes follow the image size,
     * so the result looks like the full-size one.
     */
    public boolean doArtFilterThumb(int code, int[] argb, int width, int height, boolean keepAlpha) {
        return apply(code, argb, width, height, keepAlpha);
    }

    private boolean apply(int code, int[] p, int w, int h, boolean keepAlpha) {
        if (p == null || w <= 0 || h <= 0 || p.length < w * h) {
            return false;
        }
        int n = w * h;
        int r = Math.max(1, Math.max(w, h) / 100);
        switch (code) {
        case 0x101: // pop: vivid and punchy
            saturate(p, n, 1.6f);
            contrast(p, n, 1.15f, 0);
            break;
        case 0x102:
            saturate(p, n, 1.6f);
            contrast(p, n, 1.15f, 0);
            edge(p, w, h, 0, 0.5f);
            break;
        case 0x201: // soft focus
            mix(p, blur(p, w, h, r * 2), n, 0.5f);
            contrast(p, n, 1.0f, 8);
            break;
        case 0x301: // pale, cool light
            contrast(p, n, 0.75f, 40);
            saturate(p, n, 0.7f);
            tint(p, n, 0x7890C8, 0.3f);
            break;
        case 0x302: // pale, warm light
            contrast(p, n, 0.75f, 40);
            saturate(p, n, 0.7f);
            tint(p, n, 0xC8A078, 0.3f);
            edge(p, w, h, 0xFFFFFF, 0.4f);
            break;
        case 0x401: // flat light tone
            contrast(p, n, 0.65f, 10);
            break;
        case 0x501: // pinhole: dark corners
            saturate(p, n, 1.2f);
            contrast(p, n, 1.1f, 0);
            edge(p, w, h, 0, 0.9f);
            break;
        case 0x502:
            tint(p, n, 0xC8B464, 0.4f);
            edge(p, w, h, 0, 0.9f);
            break;
        case 0x503:
            saturate(p, n, 0.5f);
            tint(p, n, 0x64B4A0, 0.4f);
            edge(p, w, h, 0, 0.9f);
            break;
        case 0x601: // rough monochrome: hard, grainy
            mono(p, n);
            contrast(p, n, 1.5f, 0);
            grain(p, w, h, 40);
            tone(p, n);
            break;
        case 0x602:
            mono(p, n);
            contrast(p, n, 1.3f, 0);
            grain(p, w, h, 20);
            edge(p, w, h, 0, 0.4f);
            tone(p, n);
            break;
        case 0x701: // miniature: sharp horizontal band, blurred top and bottom
            band(p, blur(p, w, h, r * 2), w, h, true);
            saturate(p, n, 1.3f);
            contrast(p, n, 1.1f, 0);
            break;
        case 0x702: // miniature: sharp vertical band
            band(p, blur(p, w, h, r * 2), w, h, false);
            saturate(p, n, 1.3f);
            contrast(p, n, 1.1f, 0);
            break;
        case 0x801: // cross process: yellow-green cast
            cross(p, n, 1.2f, 1.1f, 0.8f);
            break;
        case 0x802: // cross process: magenta cast
            cross(p, n, 1.15f, 0.85f, 1.1f);
            break;
        case 0x901: // gentle sepia
            saturate(p, n, 0.0f);
            tint(p, n, TONES[1], 0.6f);
            contrast(p, n, 0.85f, 12);
            mix(p, blur(p, w, h, r), n, 0.3f);
            break;
        case 0xa01: // dramatic: strong local contrast
            localContrast(p, w, h, r * 4);
            saturate(p, n, 1.2f);
            edge(p, w, h, 0, 0.3f);
            break;
        case 0xa02:
            mono(p, n);
            localContrast(p, w, h, r * 4);
            edge(p, w, h, 0, 0.3f);
            tone(p, n);
            break;
        case 0xb01: // key line: dark outlines
            lines(p, w, h);
            saturate(p, n, 1.2f);
            break;
        case 0xb02:
            posterize(p, n, 5);
            lines(p, w, h);
            break;
        case 0xc01: // watercolour
            System.arraycopy(blur(p, w, h, r), 0, p, 0, n);
            posterize(p, n, 6);
            contrast(p, n, 0.8f, 45);
            break;
        case 0xc02:
            System.arraycopy(blur(p, w, h, r), 0, p, 0, n);
            posterize(p, n, 6);
            saturate(p, n, 0.8f);
            contrast(p, n, 0.7f, 60);
            break;
        case 0xd01: // vintage: faded, tinted, darker corners
        case 0xd02:
        case 0xd03:
            contrast(p, n, 0.85f, 20);
            tint(p, n, code == 0xd01 ? 0xC8B464 : code == 0xd02 ? 0xC87864 : 0x78B48C, 0.4f);
            edge(p, w, h, 0, 0.3f);
            break;
        case 0xe01: // part colour: only the chosen hue keeps its colour
        case 0xe02:
        case 0xe03:
            partColor(p, n, code == 0xe03 ? 0.4f : 0f);
            if (code == 0xe02) {
                edge(p, w, h, 0, 0.5f);
            }
            break;
        case 0xf01: // bleach bypass
            saturate(p, n, 0.4f);
            contrast(p, n, 1.4f, 0);
            break;
        case 0xf02:
            saturate(p, n, 0.4f);
            contrast(p, n, 1.4f, 0);
            tint(p, n, 0x6EA0B4, 0.3f);
            edge(p, w, h, 0, 0.4f);
            break;
        case 0x1101: // instant film: faded, cyan shadows, warm highlights
            contrast(p, n, 0.85f, 18);
            saturate(p, n, 0.85f);
            splitTone(p, n);
            break;
        case 0xef0000: // effect: soft focus
            mix(p, blur(p, w, h, r * 2), n, 0.4f);
            break;
        case 0xef0001: // effect: pinhole
            edge(p, w, h, 0, 0.8f);
            break;
        case 0xef0002: // effect: white edge
            edge(p, w, h, 0xFFFFFF, 1.0f);
            break;
        case 0xef0003: // effect: cream edge (white edge on sepia)
            edge(p, w, h, 0xF0E6D2, 1.0f);
            break;
        case 0xef0004: // effect: top and bottom blur
            band(p, blur(p, w, h, r * 2), w, h, true);
            break;
        case 0xef0005: // effect: left and right blur
            band(p, blur(p, w, h, r * 2), w, h, false);
            break;
        default:
            return false;
        }
        if (!keepAlpha) {
            for (int i = 0; i < n; i++) {
                p[i] |= 0xFF000000;
            }
        }
        return true;
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5f);
    }

    private static int luma(int c) {
        return (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
    }

    private static int rgb(int c, float r, float g, float b) {
        return (c & 0xFF000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /** s 0 gives grey, 1 leaves the colour, above 1 makes it more vivid. */
    private static void saturate(int[] p, int n, float s) {
        for (int i = 0; i < n; i++) {
            int c = p[i];
            int y = luma(c);
            p[i] = rgb(c, y + (((c >> 16) & 0xFF) - y) * s, y + (((c >> 8) & 0xFF) - y) * s,
                    y + ((c & 0xFF) - y) * s);
        }
    }

    /** Scales each channel around mid grey by k, then adds lift. */
    private static void contrast(int[] p, int n, float k, int lift) {
        for (int i = 0; i < n; i++) {
            int c = p[i];
            p[i] = rgb(c, 128 + (((c >> 16) & 0xFF) - 128) * k + lift,
                    128 + (((c >> 8) & 0xFF) - 128) * k + lift, 128 + ((c & 0xFF) - 128) * k + lift);
        }
    }

    /** Shifts each channel toward the tint colour by amount (grey 0x808080 shifts nothing). */
    private static void tint(int[] p, int n, int color, float amount) {
        float dr = (((color >> 16) & 0xFF) - 128) * amount;
        float dg = (((color >> 8) & 0xFF) - 128) * amount;
        float db = ((color & 0xFF) - 128) * amount;
        for (int i = 0; i < n; i++) {
            int c = p[i];
            p[i] = rgb(c, ((c >> 16) & 0xFF) + dr, ((c >> 8) & 0xFF) + dg, (c & 0xFF) + db);
        }
    }

    /** Grey through the B&W filter chosen by setmFilterEffect. */
    private void mono(int[] p, int n) {
        float[] wt = BW_WEIGHTS[filterEffect >= 0 && filterEffect < BW_WEIGHTS.length ? filterEffect : 0];
        for (int i = 0; i < n; i++) {
            int c = p[i];
            float y = ((c >> 16) & 0xFF) * wt[0] + ((c >> 8) & 0xFF) * wt[1] + (c & 0xFF) * wt[2];
            p[i] = rgb(c, y, y, y);
        }
    }

    /** Tints with the colour tone chosen by setmColorTone. */
    private void tone(int[] p, int n) {
        int index = colorTone / 16;
        if (index > 0 && index < TONES.length) {
            tint(p, n, TONES[index], 0.5f);
        }
    }

    /** Blends pixels toward color by amount, more the farther they lie from the centre. */
    private static void edge(int[] p, int w, int h, int color, float amount) {
        float er = (color >> 16) & 0xFF, eg = (color >> 8) & 0xFF, eb = color & 0xFF;
        for (int y = 0; y < h; y++) {
            float dy = (2f * y / h) - 1f;
            for (int x = 0; x < w; x++) {
                float dx = (2f * x / w) - 1f;
                float d = (dx * dx + dy * dy) / 2f; // 0 centre, 1 corners
                float t = amount * d * d * 2f;
                if (t > 1f) {
                    t = 1f;
                }
                int c = p[y * w + x];
                p[y * w + x] = rgb(c, ((c >> 16) & 0xFF) * (1 - t) + er * t,
                        ((c >> 8) & 0xFF) * (1 - t) + eg * t, (c & 0xFF) * (1 - t) + eb * t);
            }
        }
    }

    /** p = p * (1 - t) + q * t. */
    private static void mix(int[] p, int[] q, int n, float t) {
        for (int i = 0; i < n; i++) {
            p[i] = blend(p[i], q[i], t);
        }
    }

    private static int blend(int a, int b, float t) {
        return rgb(a, ((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t,
                ((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t, (a & 0xFF) * (1 - t) + (b & 0xFF) * t);
    }

    /** Two passes of a separable box blur of radius rad; returns a new array. */
    private static int[] blur(int[] src, int w, int h, int rad) {
        int[] a = boxPass(src, w, h, rad, true);
        a = boxPass(a, w, h, rad, false);
        a = boxPass(a, w, h, rad, true);
        return boxPass(a, w, h, rad, false);
    }

    private static int[] boxPass(int[] src, int w, int h, int rad, boolean horizontal) {
        int[] out = new int[w * h];
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        for (int l = 0; l < lines; l++) {
            int base = horizontal ? l * w : l;
            int sr = 0, sg = 0, sb = 0;
            for (int k = -rad; k <= rad; k++) {
                int c = src[base + Math.min(Math.max(k, 0), len - 1) * step];
                sr += (c >> 16) & 0xFF;
                sg += (c >> 8) & 0xFF;
                sb += c & 0xFF;
            }
            int count = 2 * rad + 1;
            for (int i = 0; i < len; i++) {
                out[base + i * step] = (src[base + i * step] & 0xFF000000)
                        | ((sr / count) << 16) | ((sg / count) << 8) | (sb / count);
                int cOut = src[base + Math.max(i - rad, 0) * step];
                int cIn = src[base + Math.min(i + rad + 1, len - 1) * step];
                sr += ((cIn >> 16) & 0xFF) - ((cOut >> 16) & 0xFF);
                sg += ((cIn >> 8) & 0xFF) - ((cOut >> 8) & 0xFF);
                sb += (cIn & 0xFF) - (cOut & 0xFF);
            }
        }
        return out;
    }

    /** Keeps a sharp band through the middle and fades to the blurred copy toward two sides. */
    private static void band(int[] p, int[] blurred, int w, int h, boolean topBottom) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float d = topBottom ? Math.abs(2f * y / h - 1f) : Math.abs(2f * x / w - 1f);
                float t = Math.min(1f, Math.max(0f, (d - 0.3f) / 0.5f));
                p[y * w + x] = blend(p[y * w + x], blurred[y * w + x], t);
            }
        }
    }

    /** Same noise for the same pixel position, so previews do not flicker. */
    private static void grain(int[] p, int w, int h, int amount) {
        int cell = Math.max(1, Math.max(w, h) / 800);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int s = (x / cell) * 73856093 ^ (y / cell) * 19349663;
                s ^= s >>> 13;
                s *= 0x5bd1e995;
                s ^= s >>> 15;
                int d = (s & 0xFFFF) % (2 * amount + 1) - amount;
                int c = p[y * w + x];
                p[y * w + x] = rgb(c, ((c >> 16) & 0xFF) + d, ((c >> 8) & 0xFF) + d, (c & 0xFF) + d);
            }
        }
    }

    /** Channel gains around mid grey, with lifted blue shadows, like mismatched film processing. */
    private static void cross(int[] p, int n, float kr, float kg, float kb) {
        for (int i = 0; i < n; i++) {
            int c = p[i];
            float b = c & 0xFF;
            p[i] = rgb(c, 128 + (((c >> 16) & 0xFF) - 128) * kr, 128 + (((c >> 8) & 0xFF) - 128) * kg,
                    40 + (128 + (b - 128) * kb) * 0.8f);
        }
    }

    /** Adds the difference to a wide blur, which deepens local contrast. */
    private static void localContrast(int[] p, int w, int h, int rad) {
        int[] b = blur(p, w, h, rad);
        for (int i = 0; i < w * h; i++) {
            int c = p[i], q = b[i];
            p[i] = rgb(c, 2 * ((c >> 16) & 0xFF) - ((q >> 16) & 0xFF),
                    2 * ((c >> 8) & 0xFF) - ((q >> 8) & 0xFF), 2 * (c & 0xFF) - (q & 0xFF));
        }
    }

    /** Darkens pixels by the strength of the brightness edge (Sobel) through them. */
    private static void lines(int[] p, int w, int h) {
        int[] y = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            y[i] = luma(p[i]);
        }
        for (int j = 1; j < h - 1; j++) {
            for (int i = 1; i < w - 1; i++) {
                int o = j * w + i;
                int gx = y[o - w + 1] + 2 * y[o + 1] + y[o + w + 1] - y[o - w - 1] - 2 * y[o - 1] - y[o + w - 1];
                int gy = y[o + w - 1] + 2 * y[o + w] + y[o + w + 1] - y[o - w - 1] - 2 * y[o - w] - y[o - w + 1];
                float t = Math.min(1f, (Math.abs(gx) + Math.abs(gy)) / 300f);
                int c = p[o];
                p[o] = rgb(c, ((c >> 16) & 0xFF) * (1 - t), ((c >> 8) & 0xFF) * (1 - t), (c & 0xFF) * (1 - t));
            }
        }
    }

    private static void posterize(int[] p, int n, int levels) {
        float step = 255f / (levels - 1);
        for (int i = 0; i < n; i++) {
            int c = p[i];
            p[i] = rgb(c, Math.round(((c >> 16) & 0xFF) / step) * step,
                    Math.round(((c >> 8) & 0xFF) / step) * step, Math.round((c & 0xFF) / step) * step);
        }
    }

    /** Cyan-green into the shadows, warm yellow into the highlights. */
    private static void splitTone(int[] p, int n) {
        for (int i = 0; i < n; i++) {
            int c = p[i];
            float t = luma(c) / 255f - 0.5f; // -0.5 shadow .. 0.5 highlight
            p[i] = rgb(c, ((c >> 16) & 0xFF) + 30 * t, ((c >> 8) & 0xFF) + 6, (c & 0xFF) - 30 * t);
        }
    }

    /**
     * Pixels near the hue of the part colour dial keep their colour, the rest fade to grey (rest
     * keeps this much of its colour). Dial level L shows hue 65 - 20 * L degrees.
     */
    private void partColor(int[] p, int n, float rest) {
        int target = ((65 - 20 * partColorHue) % 360 + 360) % 360;
        for (int i = 0; i < n; i++) {
            int c = p[i];
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
            float keep = 0f;
            if (max - min > 24) {
                float hue;
                if (max == r) {
                    hue = 60f * (g - b) / (max - min);
                } else if (max == g) {
                    hue = 120f + 60f * (b - r) / (max - min);
                } else {
                    hue = 240f + 60f * (r - g) / (max - min);
                }
                float diff = Math.abs(((hue - target) % 360 + 540) % 360 - 180);
                keep = Math.min(1f, Math.max(0f, (40f - diff) / 20f));
            }
            float s = rest + (1f - rest) * keep;
            int y = luma(c);
            p[i] = rgb(c, y + (r - y) * s, y + (g - y) * s, y + (b - y) * s);
        }
    }
}
