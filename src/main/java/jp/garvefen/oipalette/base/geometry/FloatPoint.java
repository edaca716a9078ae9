/*
 * Mutable serializable point with float coordinates plus free-form tag and label strings, both
 * empty by default; toString prints only coordinates.
 */
package jp.garvefen.oipalette.base.geometry;

/**
 * 座標を表す
 */
public class FloatPoint extends BasePoint {

    // 座標
    public float posX;
    public float posY;
    public String tag = "";
    public String label = "";

    /**
     * コンストラクタ
     *
     * @param aPosX X座標
     * @param aPosY Y座標
     */
    public FloatPoint(float aPosX, float aPosY) {
        posX = aPosX;
        posY = aPosY;
    }

    @Override
    public String toString() {
        return "Point[" + posX + ", " + posY + "]";
    }
}
