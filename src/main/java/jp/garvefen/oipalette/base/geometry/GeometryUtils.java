package jp.garvefen.oipalette.base.geometry;

import android.graphics.PointF;

import java.math.BigDecimal;

/**
 * 幾何計算のユーティリティ
 */
public final class GeometryUtils {

    // 直線の式 ax + by + c = 0 の係数のセット
    static class LineEquation {
        public float a;
        public float b;
        public float c;

        public LineEquation(float pa, float pb, float pc) {
            a = pa;
            b = pb;
            c = pc;
        }
    }

    /**
     * Threshold below which distanceToLine treats a side length as zero.
     */
    private static final double Floating_point_error_limit = 1e-06;

    /**
     * 二点を通る直線の式を求める。
     * The solution is represented by three constants [a,b,c] such that:
     * ax + by + c = 0.
     *
     * @param point1 点1座標 (P1)
     * @param point2 点2座標 (P2)
     * @return LineEquationオブジェクト
     */
    public static LineEquation lineEquation(FloatPoint point1, FloatPoint point2) {
        float x1 = point1.posX;
        float y1 = point1.posY;
        float x2 = point2.posX;
        float y2 = point2.posY;

        float deltaX = x1 - x2; // 負の値になりうる

        // Example P1(0,0), P2(2,2): a=2, b=-2, c=0, then flipped to a=-2, b=2, c=0, i.e. y = x. b
        // ends up never negative; for a vertical line b=0 and a is made non-negative. Equal points
        // give all zeros.
        float a = y2 - y1;
        float b = deltaX; // x1 - x2;
        float c = (x2 - x1) * y1 - x1 * (y2 - y1);

        // b が負にならないように係数の符号を調整する
        if (deltaX < 0) {
            a *= -1;
            b *= -1;
            c *= -1;
        } else if (deltaX == 0) {

            // X値が同じ場合は垂直なので、
            // a が負にならないようにする
            if (a < 0) {
                a *= -1;
                c *= -1;
            }
        }
        return new LineEquation(a, b, c);
    }

    /**
     * p1 から p2 への向きの角度（度、0以上360未満）を求める
     *
     * @param p1 始点
     * @param p2 終点
     * @return 角度（度）
     */
    public static float angleDegrees(FloatPoint p1, FloatPoint p2) {
        float angle;
        float x1 = p1.posX;
        float y1 = p1.posY;
        float x2 = p2.posX;
        float y2 = p2.posY;

        // Example (0,0) to (1,1) gives 45, (0,0) to (-1,1) gives 135. For x2 == x1 the division
        // yields infinity, so straight up or down gives 90 or 270.
        if (x2 >= x1) {
            angle = (float) Math.toDegrees(Math.atan((y2 - y1) / (x2 - x1)));
        } else {
            angle = 180 - (float) Math.toDegrees(Math.atan((y2 - y1) / (x1 - x2)));
        }

        if (angle < 0.0f) {
            angle = 360.0f + angle;
        }
        return angle % 360.0f;
    }

    public static float angleAt(FloatPoint intersection, FloatPoint p1, FloatPoint p2) {
        float angle1 = angleDegrees(intersection, p1);
        float angle2 = angleDegrees(intersection, p2);
        // The difference is not normalized and its sign is inverted: angle1=350, angle2=10 gives
        // +340 degrees in radians, not -20.
        return ((float) Math.toRadians(angle2 - angle1)) * -1;
    }

    /**
     * [P1,P2], [P3,P4]の二つの直線の交点を求める
     *
     * @param p1 点1座標 (P1)
     * @param p2 点2座標 (P2)
     * @param p3 点3座標 (P3)
     * @param p4 点4座標 (P4)
     * @return intersection point, or null when the lines are parallel
     */
    public static PointF intersectLines(PointF p1, PointF p2, PointF p3, PointF p4) {
        FloatPoint point1 = new FloatPoint(p1.x, p1.y);
        FloatPoint point2 = new FloatPoint(p2.x, p2.y);
        FloatPoint point3 = new FloatPoint(p3.x, p3.y);
        FloatPoint point4 = new FloatPoint(p4.x, p4.y);

        LineEquation coeffs1 = lineEquation(point1, point2);
        LineEquation coeffs2 = lineEquation(point3, point4);

        FloatPoint intersectPnt = solveIntersection(coeffs1.a, coeffs1.b, coeffs1.c,
                coeffs2.a, coeffs2.b, coeffs2.c);
        if (intersectPnt == null) {
            return null;
        }
        return new PointF(intersectPnt.posX, intersectPnt.posY);
    }


    /**
     * 与えられた二直線（a,b,c)の交点を求める
     *
     * @param a1 係数 a (line1)
     * @param b1 係数 b (line1)
     * @param c1 定数 c (line1)
     * @param a2 係数 a (line2)
     * @param b2 係数 b (line2)
     * @param c2 定数 c (line2)
     * @return 交点の FloatPoint インスタンス（平行な場合は null）
     */
    public static FloatPoint solveIntersection(float a1, float b1, float c1,
                                               float a2, float b2, float c2) {
        // Cramer's rule on ax + by = -c. Only an exactly zero determinant counts as parallel;
        // nearly parallel lines give very large coordinates.
        float det = a1 * b2 - a2 * b1;

        if (det == 0) {
            return null;
        } else {
            return new FloatPoint((b1 * c2 - b2 * c1) / det, (c1 * a2 - c2 * a1) / det);
        }
    }

    /**
     * 与えられた点（point)を、line と lineTo を通る直線を対称軸として反転させた点の座標を返す。
     *
     * @param point  反転されるべき点
     * @param line   対称軸上の点（回転の中心）
     * @param lineTo 対称軸上のもう一つの点
     * @return 結果座標
     */
    public static FloatPoint reflectPoint(FloatPoint point, FloatPoint line, FloatPoint lineTo) {

        // Rotating the point about line by twice its angle to the axis lands on the mirror image.
        float angle = angleAt(line, point, lineTo);

        // 角度の2倍回転させて鏡像を得る
        return rotatePoint(line, point, angle * 2);
    }

    /**
     * P2, P3を結ぶ線分を、P1と直線P2-P3との距離だけ垂直方向に平行移動した線分を求め、seg に設定する。
     *
     * @param p2  線分の端点
     * @param p3  線分の端点
     * @param p1  距離を測る点
     * @param seg 結果を格納するセグメント
     */
    public static void computeParallelSegment(FloatPoint p2, FloatPoint p3, FloatPoint p1, Segment seg) {
        FloatPoint line = null;
        FloatPoint lineTo = null;
        // p2 and p3 must differ; r is the segment length and the divisor below.
        float r = distancePoints(p2, p3);
        float h = distanceToLine(p2, p3, p1);

        // The endpoint with the larger x becomes the pivot line.
        if (p2.posX > p3.posX) {
            line = p2;
            lineTo = p3;
        } else {
            line = p3;
            lineTo = p2;
        }

        float angle = angleAt(line, p1, lineTo);
        if (angle > Math.PI) {
            angle -= (float) (2 * Math.PI);
        } else if (angle <= -Math.PI) {
            angle += (float) (2 * Math.PI);
        }
        int sign = angle > 0 ? -1 : 1;
        // Each endpoint is turned 90 degrees about the other, giving offsets of length r
        // perpendicular to the segment on the same side; scaling by h / r shortens them to h.
        FloatPoint rotatedLine = rotatePoint(line, lineTo, (float) Math.toRadians(sign * 90));
        FloatPoint rotatedLineTo = rotatePoint(lineTo, line, (float) Math.toRadians(sign * -90));

        float hr = h / r;
        seg.start.posX = line.posX + (rotatedLine.posX - line.posX) * hr;
        seg.start.posY = line.posY + (rotatedLine.posY - line.posY) * hr;
        seg.end.posX = lineTo.posX + (rotatedLineTo.posX - lineTo.posX) * hr;
        seg.end.posY = lineTo.posY + (rotatedLineTo.posY - lineTo.posY) * hr;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static float distancePoints(FloatPoint point1, FloatPoint point2) {
        return distance(point1.posX, point1.posY, point2.posX, point2.posY);
    }

    /**
     * Returns the distance from C to line AB, i.e. twice the area over c. Example A(0,0), B(4,0),
     * C(0,3): a=5 and 25 == 9 + 16, so it returns b = 3.
     */
    public static float distanceToLine(float ax, float ay, float bx, float by, float cx, float cy) {

        float c = distance(ax, ay, bx, by);
        float b = distance(ax, ay, cx, cy);
        float a = distance(bx, by, cx, cy);
        // C coinciding with A or B gives 0; A coinciding with B returns the length AC.
        if (a <= Floating_point_error_limit || b <= Floating_point_error_limit)
            return 0.0f;

        if (c <= Floating_point_error_limit)
            return b;

        float c2 = c * c;
        float a2 = a * a;
        float b2 = b * b;
        // Right angles are detected only by exact float equality; other cases go through Heron's
        // formula.
        if (a2 == b2 + c2) { // 直角三角形(a:斜辺)
            return b;
        } else if (b2 == c2 + a2) { // 直角三角形(b:斜辺)
            return a;
        } else {
            float s = (a + b + c) / 2.0f;
            return 2.0f * (float) Math.sqrt((s - c) * s * (s - b) * (s - a)) / c;
        }

    }

    // 点 p3 と、p1, p2 を通る直線との距離を求める
    public static float distanceToLine(FloatPoint p1, FloatPoint p2, FloatPoint p3) {
        // The reflection lies twice as far from p3 as the line does. Example p1(0,0), p2(10,0),
        // p3(3,4): reflection (3,-4), distance 8, result 4, approximate because rotatePoint
        // rounds.
        FloatPoint reflected = reflectPoint(p3, p1, p2);
        return distancePoints(reflected, p3) / 2.0F;
    }


    /**
     * 点を中心に回転する。
     *
     * @param a     軸点
     * @param b     元座標
     * @param angle 角度（ラジアン）
     * @return 結果位置
     */

    public static FloatPoint rotatePoint(FloatPoint a, FloatPoint b, float angle) {
        Double _angle = new Double(angle);

        // With angle pi/2 the offset (1,0) maps to (0,-1); each coordinate is then rounded up at 4
        // decimals.
        Float newRotPntX = new Float((b.posX - a.posX) * Math.cos(_angle) + (b.posY - a.posY) * Math.sin(_angle) + a.posX);

        Float newRotPntY = new Float(-(b.posX - a.posX) * Math.sin(_angle) + (b.posY - a.posY) * Math.cos(_angle) + a.posY);

        return new FloatPoint(roundTo(newRotPntX, 4, BigDecimal.ROUND_CEILING),
                roundTo(newRotPntY, 4, BigDecimal.ROUND_CEILING));
    }

    /**
     * 値を指定した精度に丸める
     *
     * @param value         値
     * @param scale         スケール
     * @param roundingMode  RoundingMode
     * @return 丸められた値
     */
    public static float roundTo(float value, int scale, int roundingMode) {
        // The float is widened to its exact binary value, so ceiling rounding can bump it: 0.1f
        // becomes 0.1001. NaN or infinity throws NumberFormatException.
        return new BigDecimal(value).setScale(scale, roundingMode).floatValue();
    }

}
