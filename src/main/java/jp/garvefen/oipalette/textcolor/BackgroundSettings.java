/*
 * Serializable, mutable set of background drawing options: text, font family, fill, color and
 * alpha, shadow, paint and layout ids, and bold. isSameAs and the copy constructor each cover all
 * twelve fields, so any new field must be added to both to keep comparison and copying in step.
 */
package jp.garvefen.oipalette.textcolor;

import android.graphics.Color;

import java.io.Serializable;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.TypefaceList;

public class BackgroundSettings implements Serializable {

    public String text = "";
    public TypefaceList.FontFamily fillType = TypefaceList.FontFamily.Default;
    public int fillMode = 0;
    public int color = Color.BLACK;
    public int alpha = 100;
    public boolean hasShadow = false;
    public int shadowRadius = 0;
    public int paintId = R.id.bg_paint_whole;
    public int layoutId = R.id.bg_layout_fit;
    public int shadowColor = 0xFFFFFF;
    public int shadowAlpha = 100;
    public boolean bold = false;

    public BackgroundSettings() {

    }

    public boolean isSameAs(BackgroundSettings aDst) {

        // Compares text with equals and every other field with ==, which for the enum fillType is
        // identity; a null aDst or null aDst.text throws NullPointerException.
        return (
                aDst.text.equals(text) &&
                        aDst.fillType == fillType &&
                        aDst.fillMode == fillMode &&
                        aDst.color == color &&
                        aDst.alpha == alpha &&
                        aDst.hasShadow == hasShadow &&
                        aDst.shadowRadius == shadowRadius &&
                        aDst.paintId == paintId &&
                        aDst.layoutId == layoutId &&
                        aDst.shadowColor == shadowColor &&
                        aDst.shadowAlpha == shadowAlpha &&
                        aDst.bold == bold
        );
    }

    /**
     * コピーコンストラクタ
     *
     * @param src コピー元
     */
    public BackgroundSettings(BackgroundSettings src) {
        // Copies field by field; text is copied as a reference, so both objects share the same
        // immutable string.
        text = src.text;
        fillType = src.fillType;
        fillMode = src.fillMode;
        color = src.color;
        alpha = src.alpha;
        hasShadow = src.hasShadow;
        shadowRadius = src.shadowRadius;
        paintId = src.paintId;
        layoutId = src.layoutId;
        shadowColor = src.shadowColor;
        shadowAlpha = src.shadowAlpha;
        bold = src.bold;
    }


}
