package jp.garvefen.oipalette.base.geometry;

import android.graphics.PointF;

/**
 * PointFからFloatPointへの変換
 */
public class PointFConverter {

    /**
     * 座標の変換
     *
     * @param aPointF PointF
     * @return FloatPoint
     */
    public static FloatPoint toPoint(final PointF aPointF) {
        // Creates a new FloatPoint; tag and label keep their empty defaults.
        return new FloatPoint(aPointF.x, aPointF.y);
    }

}
