/*
 * Static helpers for view geometry and photo metadata: dp-to-pixel conversion, distance and
 * midpoint between points, and reading a photo's shooting date as yyyy/MM/dd. None of them keep
 * state.
 */
package jp.garvefen.oipalette.frame;

import android.content.Context;
import android.graphics.PointF;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.garvefen.olynativelib.propertydispatcher.PropertyDispatcher;

/**
 * View関連のユーティリティ
 *
 */
public class ViewUtils {

    /**
     * DPをピクセルに変換
     */
    public static int dpToPx(Context context, float dp){
    	float scale = context.getResources().getDisplayMetrics().density;
    	// Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values: 3 dp
    	// at density 1.5 gives 4.5 + 0.5 = 5.0, cast to 5.
    	return (int) (dp * scale + 0.5f) ;
    }
    
    /**
     * ポイント間の距離を決定
     * @param p1 ポイント１
     * @param p2 ポイント２
     * @return 距離
     */
    public static float distance(PointF p1, PointF p2) { 
        float x = p1.x - p2.x; 
        float y = p1.y - p2.y; 
        return (float) Math.sqrt(x * x + y * y); 
    } 

    /**
     * 撮影日を yyyy/MM/dd 形式で取得する（失敗時は空文字）
     */
    public static String getShootingDate(Context context, String fileName) {
		String chageShootingDate="";
		try {
			PropertyDispatcher disp = new PropertyDispatcher(fileName, context);
			String strDate = disp.DispatchShootingDate();
			SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			// Strict, so that the "0000/00/00 00:00:00" of a photo without a date throws too.
			sdfIn.setLenient(false);
			SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy/MM/dd");
			// Any failure, whether reading the property or parsing the date, goes to the catch and
			// leaves the empty string as the result.
			Date date = sdfIn.parse(strDate);
			chageShootingDate = sdfOut.format(date);
		} catch (Exception e){
			e.printStackTrace();
		}
        return chageShootingDate;
    }

    /**
     * ポイントの中間とる
     */
    public static PointF midpoint(PointF p1, PointF p2) { 
        float x = (p1.x + p2.x) / 2; 
        float y = (p1.y + p2.y) / 2; 
        return new PointF(x, y); 
    } 
}
