/*
 * Serializable mutable paint options defaulting to black, alpha 100, line width 1, and zero mode
 * and flags.
 */
package jp.garvefen.oipalette.textcolor;

import android.graphics.Color;

import java.io.Serializable;

/**
 * ペイントの設定値
 */
public class PaintSettings implements Serializable {
    public int alpha = 100;
    public int color = Color.BLACK;
    public int lineWidth = 1;
    public int mode = 0;
    public int flags = 0;

}
