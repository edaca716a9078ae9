/*
 * Serializable pair of mutable start and end points, both built as new FloatPoints from four
 * coordinates.
 */
package jp.garvefen.oipalette.base.geometry;

import java.io.Serializable;

/**
 * セグメント
 */
public class Segment implements Serializable {

    // 開始点
    public FloatPoint start;

    // 最終点
    public FloatPoint end;

    public Segment(float x1, float y1, float x2, float y2) {
        start = new FloatPoint(x1, y1);
        end = new FloatPoint(x2, y2);
    }

}
