/*
 * Builds a fixed list of typeface entries for four built-in families in normal style and finds one
 * by family and style. The constructor adds Default, Monospace, SansSerif and Serif in that order
 * through addTypeface. findTypeface scans the entries linearly, and each entry's toString gives a
 * display label of the family name plus a style suffix.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.graphics.Typeface;

import java.util.ArrayList;

public class TypefaceList {

    private ArrayList<TypefaceEntry> typefaces;

    public TypefaceList() {
        this.typefaces = new ArrayList<>();
        addTypeface(this.typefaces, FontFamily.Default, Typeface.NORMAL);
        addTypeface(this.typefaces, FontFamily.Monospace, Typeface.NORMAL);
        addTypeface(this.typefaces, FontFamily.SansSerif, Typeface.NORMAL);
        addTypeface(this.typefaces, FontFamily.Serif, Typeface.NORMAL);
    }

    private void addTypeface(ArrayList<TypefaceEntry> typefaceList, FontFamily fontFamily, int style) {
        // Stays null only when the family matches no case, and then nothing is added.
        Typeface typeface = null;
        switch (fontFamily) {
            case Default:
                typeface = Typeface.create(Typeface.DEFAULT, style);
                break;
            case Monospace:
                typeface = Typeface.create(Typeface.MONOSPACE, style);
                break;
            case SansSerif:
                typeface = Typeface.create(Typeface.SANS_SERIF, style);
                break;
            case Serif:
                typeface = Typeface.create(Typeface.SERIF, style);
                break;
        }
        if (typeface != null) {
            // NORMAL is always accepted; any other style is kept only if the created typeface
            // actually reports that style.
            if (style == Typeface.NORMAL || typeface.getStyle() == style) {
                TypefaceEntry entry = new TypefaceEntry(fontFamily, style, typeface);
                typefaceList.add(entry);
            }
        }
    }

    public ArrayList<TypefaceEntry> getTypefaces() {
        // Returns the list itself, so a caller that changes it also changes what findTypeface
        // finds.
        return this.typefaces;
    }

    /**
     * Returns the first entry whose family and style both match, or null; findTypeface(Serif,
     * Typeface.BOLD) gives null because the constructor adds NORMAL only.
     */
    public Typeface findTypeface(final FontFamily fontFamily, final int style) {
        Typeface takeTypeface = null;
        for (TypefaceEntry typefaceEntry : this.typefaces) {
            if (typefaceEntry.family.equals(fontFamily) && typefaceEntry.style == style) {
                takeTypeface = typefaceEntry.typeface;
                break;
            }
        }
        return takeTypeface;
    }

    public static class TypefaceEntry {
        public FontFamily family;
        public int style;
        public Typeface typeface;

        public TypefaceEntry(FontFamily fontFamily, int style, Typeface typeface) {
            this.family = fontFamily;
            this.style = style;
            this.typeface = typeface;
        }

        /**
         * Styles other than the three listed, NORMAL included, add no suffix.
         */
        private String styleSuffix() {
            String suffix;
            switch (this.style) {
                case Typeface.BOLD:
                    suffix = " / Bold";
                    break;
                case Typeface.ITALIC:
                    suffix = " / Italic";
                    break;
                case Typeface.BOLD_ITALIC:
                    suffix = " / Bold Italic";
                    break;
                default:
                    suffix = "";
            }
            return suffix;
        }

        @Override
        public String toString() {
            // For example a Serif entry with BOLD gives "Serif / Bold" and a Monospace NORMAL
            // entry gives "Monospace".
            return this.family.toString() + styleSuffix();
        }
    }

    public enum FontFamily {
        Default,
        SansSerif,
        Serif,
        Monospace
    }
}
