/*
 * Draws a circular hue dial whose pointer snaps to one of 18 positions 20 degrees apart, with
 * position 0 at the top, and reports that position as a level when the finger lifts. initialize
 * decodes the bitmaps and derives the dial size, radius, centre and paints. onTouchEvent passes
 * move events to onTouch, which snaps the touch angle to a level, moves the pointer and swaps its
 * bitmap. Along the way, angleFromXY and interpColor update currentSelectedColor as a side effect.
 * onDraw reads the two flags, the pointer position and that colour; setLevel places the pointer
 * without touch, and setCallback registers the listener.
 */
package jp.garvefen.oipalette.jorudan.baseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.garvefen.oipalette.R;

public class PartColorDial extends View {
	
	//コンテクスト
	private Context context;
		
	//ピッカーサイズ
	private int size = 540;
	
	//選択有無
	private boolean flg_selected = false;
	/**
	 * flg_selected is set by any move inside the dial and stays set until release, where it
	 * triggers the listener and picks the selected background. flg_selected_range tracks only
	 * whether the latest move was inside and controls drawing the thumb ring.
	 */
	private boolean flg_selected_range = false;
	
	//タッチ判定範囲[pix]
	private float touch_padding = 40;
	
	//外周部パディング
	private float padding;

	//中心座標
	private float cx;
	private float cy;
	
	//中心からの半径
	private float radius;
	
	//表示点座標
	private float px = 0;
	private float py = 0;
	
	//角度刻み
	private int step = 0;
		
	//ドット半径
	private float dotRadius;
	
	private int dotsize;
	private int linewidth;
	
	private int half_thumb_size;
	private int selector_size;

	//現在のカラーピッカーの色
	private int currentSelectedColor;
	
	//レベル
	private int level=0;
	
	//リスナー
	private OnLevelSelectedListener listener = null;
    /**
     * diff receives the chosen level, 0–17, as a byte.
     */
    public interface OnLevelSelectedListener {
        void onLevelSelected(byte diff);
    }
    
	//ビットマップ
	private Bitmap pointer = null;
	private Bitmap openBg = null;
	private Bitmap closeBg = null;
	private Bitmap thumb = null;
	
	private RectF rectF = null;
	private RectF pointRect = null;
	
	//描画ペイント
	private Paint fillPaint = null;
	private Paint linePaint = null;
	private Paint pointPaint = null;
	
    //カラーパレット用の色配列
    private static final int[] hueColors = {
    	0xFFFF0000,					//赤 
        0xFFFF00FF, 					//紫
        0xFF0000FF, 					//青
        0xFF00FFFF,					//水色
        0xFF00FF00,					//緑
        0xFFFFFF00, 					//黄色
        0xFFFF0000,					//赤
    };
    
	/**
	 * コンストラクタ
	 */
	public PartColorDial(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	/**
	 * 線形補間処理
	 *  @param a   始点値
	 *  @param b   終点値
	 *  @param val 割合
	 *  @return 補間処理後の値
	 */
	private int lerp(int a, int b, float val) 
	{
        // Rounds the scaled difference; e.g. a = 0, b = 255, val = 0.5 gives 0 + round(127.5) =
        // 128.
        return a + Math.round(val * (b - a));
    }

	/**
	 * 色補間処理
	 *  @param angle    角度[rad]
	 *  @return 補間処理後の色
	 */
	private int interpColor(float angle) 
	{
		//角度を0～1の補間値に変換
		float unit = (float)((angle + Math.toRadians(25)) / (2 * Math.PI));
		// unit is the angle shifted by 25 degrees as a fraction of a full turn; atan2 angles down
		// to −π can make it negative, so it is wrapped once by adding 1.
		if (unit < 0) {
			unit += 1;
		}
		// The ends of the range take the first and last palette entries directly; both are red, so
		// the ring meets without a jump.
		if (unit <= 0) {
			currentSelectedColor = hueColors[0];
			return hueColors[0];
		}
		if (unit >= 1) {
			currentSelectedColor = hueColors[hueColors.length - 1];
			return hueColors[hueColors.length - 1];
		}
		
    	// Six segments lie between the seven stops. E.g. the initial angle −π/2 gives unit = (−90
    	// + 25)/360 + 1 ≈ 0.819 and p ≈ 4.917, so i = 4 (green) to 5 (yellow) at 0.917. Red is
    	// then round(0.917 × 255) = 234, about 0xFFEAFF00.
    	float p = unit * (hueColors.length-1);
    	
        int i = (int) p;
        p -= i;

        // now p is just the fractional part [0...1) and i is the index
        int c0 = hueColors[i];
        int c1 = hueColors[i+1];
        
        int a = lerp(Color.alpha(c0), Color.alpha(c1), p);
        int r = lerp(Color.red(c0)  , Color.red(c1)  , p);
        int g = lerp(Color.green(c0), Color.green(c1), p);
        int b = lerp(Color.blue(c0) , Color.blue(c1) , p);

        // Stored as well as returned; this is how angleFromXY changes the colour onDraw uses.
        currentSelectedColor = Color.argb(a, r, g, b);
        return Color.argb(a, r, g, b);
    }

	/**
	 * Levels 0–17 each have their own pointer drawable; any other value leaves the id at 0.
	 */
	private Bitmap PointerFromLeveltoBitmap(int level)
	{
	    int pointerId = 0;
	    
	    switch(level){

	    case 0:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step0;
	    	break;
	    case 1:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step1;
	    	break;
	    case 2:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step2;
	    	break;
	    case 3:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step3;
	    	break;
	    case 4:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step4;
	    	break;
	    case 5:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step5;
	    	break;
	    case 6:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step6;
	    	break;
	    case 7:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step7;
	    	break;
	    case 8:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step8;
	    	break;
	    case 9:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step9;
	    	break;
	    case 10:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step10;
	    	break;
	    case 11:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step11;
	    	break;
	    case 12:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step12;
	    	break;
	    case 13:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step13;
	    	break;
	    case 14:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step14;
	    	break;
	    case 15:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step15;
	    	break;
	    case 16:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step16;
	    	break;
	    case 17:
	        pointerId = R.drawable.af_72_partialcolor_pointer_step17;
	    	break;
	    default:
	    	break;

	    }
		
		return BitmapFactory.decodeResource(getResources(), pointerId);
		
	}

	/**
	 * 初期化処理
	 *  @param context コンテクスト
	 */
	private void initialize(Context context) {

		//コンテクスト保持
		this.context = context;
		
		//レベルを初期値"0"に設定
		level=0;
		
		//ビットマップ取得
		openBg = BitmapFactory.decodeResource(getResources(),R.drawable.af_71_partialcolor, null);
		closeBg = BitmapFactory.decodeResource(getResources(),R.drawable.af_71_partialcolor_selected, null);
		thumb = BitmapFactory.decodeResource(getResources(), R.drawable.cc_06_colorcreator_circle);
		pointer = PointerFromLeveltoBitmap(level);
		
		//サイズセット
		size = Math.max(openBg.getWidth(), openBg.getHeight());
		// The dial's base size is the background's larger side, at most 540 px.
		if(size >= 540) size = 540;

		half_thumb_size = thumb.getHeight()/2;
		
		//描画プロパティセット
		dotsize = dotsizeFromThumbnailImage(thumb.getHeight());
		linewidth = dotsize;
		// Radius of the ring drawn inside the thumb; e.g. a 110 px thumb gives dotsize 6 and 55 −
		// 8.4, truncated to 46.
		selector_size = (int)(half_thumb_size - dotsize * 1.4f);

		//↓ウインドウサイズ=円ドット中心にしたい(サイズ比較による差の半分だけRect調整)
		//外周を設定
		dotRadius = (float)(pointer.getWidth()-2) * 0.45f / 2.0f;
		
		//ダイヤルサイズ変更
		size = size + half_thumb_size*2;
		
		//外周を設定
		radius = size/2 - half_thumb_size;
		
		// The background is inset by half a thumb on each side, so a thumb centred on the rim
		// stays inside the view. E.g. a 540 px background with a 110 px thumb gives size 650,
		// radius 270 and a drawing rectangle from 55 to 595.
		rectF = new RectF(half_thumb_size, half_thumb_size, size-half_thumb_size, size-half_thumb_size);
		pointRect = new RectF();
	
		//サイズ設定
		cx = size/2.0f;
		cy = size/2.0f;
		// padding is 3% of size and pulls the snapped pointer inward from the rim; the initial
		// pointer sits on the vertical centre line at y = padding.
		padding = size * 0.03f;
		px = cx;
		py = padding;
		
		//ステップ刻み
		step = 20;
		
        //タッチ色をセット(開始時は"0"レベルの色)
        currentSelectedColor = interpColor(-1.5707964f); 
        
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		// −1.5707964 rad is −90°, the top of the dial, so all three starting colours are the
		// level-0 colour.
		fillPaint.setColor(interpColor(-1.5707964f));

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(linewidth);
		linePaint.setColor(Color.WHITE);
		
		pointPaint = new Paint();
		pointPaint.setAntiAlias(true);
		pointPaint.setStyle(Paint.Style.STROKE);
		// The pointer and ring stroke is 1.7 times the white line width.
		pointPaint.setStrokeWidth( linewidth * 1.7f);
		pointPaint.setColor(interpColor(-1.5707964f));
		
	}
	
	/**
	 * タッチ処理
	 *  @param x x座標
	 *  @param y y座標
	 */
	private void onTouch(float x, float y) {
		
		//中心からの距離を求める
		float distanceFromCenter = distance(x, y, cx, cy);

		//距離の判定
		if(distanceFromCenter <= radius + touch_padding){
			
			// Reached when the touch is within radius plus touch_padding (40 px) of the centre. A
			// touch farther out only clears flg_selected_range, leaving the pointer, level and
			// flg_selected as they were.
			flg_selected = true;
			flg_selected_range = true;
			
			// angleFromXY also recolours currentSelectedColor from the raw, unsnapped touch angle.
			float touchAngle = angleFromXY(cx, cy, x, y);
			
			// Adding 90 makes the top of the dial 0 and runs clockwise; straight up is 270 from
			// atan2 in screen coordinates, which becomes 360 and wraps to 0.
			touchAngle += 90; //角度反転
			int polar_degree = 0;
			
			if(touchAngle >= 360) touchAngle = touchAngle - 360;

            // Divides by 20 and rounds up when the truncated remainder exceeds 10. E.g. 45 gives 2
            // (remainder 5), while 355 gives 17, then 18 (remainder 15). 30.9 stays at 1 because
            // its remainder truncates to 10.
            polar_degree =  (int)(touchAngle / step); //補正前極座標を刻みで商とる
            if(Math.abs((int)(touchAngle  % step)) > step / 2) //刻みの半分を超えたら丸める
            {
            	if((int)(touchAngle  % step) > 0) //プラス値のときは+1
            	{
                    polar_degree = polar_degree + 1; //商に＋1
            	}
            	
            	else if (polar_degree < 0) //マイナス値のときは-1
                {
                    polar_degree = polar_degree - 1;//商に-1
                }
            }

            /* "サークル"は”0”レベルにキャッチされるようにする */
            if( polar_degree == 18){polar_degree = 0; }

            // Level 18 is the same spot as 0 and was folded to it just above; level angles are
            // measured from the top, hence the −90 before cos and sin.
            double rad = Math.toRadians((polar_degree * step) - 90);
            
            //拇指点補正
            px = (int)(cx + Math.cos(rad)*(radius-padding));
            // The pointer snaps onto the circle of radius radius − padding at the level's angle,
            // cast to whole pixels.
            py = (int)(cy + Math.sin(rad)*(radius-padding));
            
            // The bitmap is decoded again only when the level actually changes.
            if(level != polar_degree){
                level = polar_degree;
                pointer = PointerFromLeveltoBitmap(polar_degree);
            }
				
			invalidate();
			
		}else{
			
			flg_selected_range = false;
			invalidate();

		}
		
	}

	/**
	 * 中心から見たタッチ位置の角度を求める(現在の色も更新)
	 *  @param centerX 中心x座標
	 *  @param centerY 中心y座標
	 *  @param touchX タッチx座標
	 *  @param touchY タッチy座標
	 *  @return 角度[0～359]
	 */
	private int angleFromXY(float centerX, float centerY, float touchX, float touchY) {  
		//角度を求める
		double angleRadians = Math.atan2(touchY - centerY, touchX - centerX);
    	interpColor((float) angleRadians);
		// The cast truncates toward zero and % keeps the sign, so −89.7° becomes −89 and then 271.
		int angle = (int) Math.toDegrees(angleRadians) % 360;

		if (angle < 0) {
			angle = (int) (angle + 360.0f);
		}
	    
	    return angle;  
	}

	/**
	 * ２点間の距離を求める
	 *  @param x1 点1のx座標
	 *  @param y1 点1のy座標
	 *  @param x2 点2のx座標
	 *  @param y2 点2のy座標
	 */
	private float distance(float x1, float y1, float x2, float y2)
	{
		return (float)Math.sqrt(((x1 - x2)*(x1 - x2))+((y1 - y2)*(y1 - y2)));
	}

	/**
	 * 描画処理
	 *  @param canvas キャンバス
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The selected background shows from the first in-range move until release.
		if(flg_selected)canvas.drawBitmap(closeBg, null, rectF, fillPaint);
		else			canvas.drawBitmap(openBg, null, rectF, fillPaint);
				
		//拇指点描画
		fillPaint.setColor(currentSelectedColor);

		//○タッチ位置に追従する色設定
		pointPaint.setColor(currentSelectedColor);

		//○軌跡
		canvas.drawCircle(px, py, dotRadius, fillPaint);
		// The thumb image and its ring show only while the latest move is inside the touch area.
		if(flg_selected_range){
			canvas.drawBitmap(thumb, px-half_thumb_size, py-half_thumb_size, pointPaint);
			canvas.drawCircle(px, py, selector_size, pointPaint);
		}
		
		//拇指点描画サイズ・位置セット
		pointRect.set(px - pointer.getWidth()/2, py - pointer.getHeight()/2, px + pointer.getWidth()/2, py + pointer.getHeight()/2);
		
		//拇指点描画
		canvas.drawBitmap(pointer, null, pointRect, pointPaint);		

	}


	/**
	 * ウインドウサイズ設定処理
	 *  @param widthMeasureSpec  縦
	 *  @param heightMeasureSpec 横
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
	    int width,height;
	    // getSize on a plain int strips the mode bits and leaves small sizes unchanged, so the
	    // view always requests size minus padding, whatever the parent's specs. E.g. 650 − 19 =
	    // 631 wide and 636 tall with the extra 5.
	    width = height = View.MeasureSpec.getSize(size - (int)padding);

	    setMeasuredDimension(width, height + 5);
    }

	/**
	 * タッチイベントリスナー
	 *  @param event モーションイベント
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		float x = event.getX();
		float y = event.getY();
	  
		//サドル範囲をタッチで選択
		if (event.getAction( ) == MotionEvent.ACTION_MOVE) {
			// Only moves update the dial; down events are not handled, so a tap without movement
			// selects nothing.
			onTouch(x, y);
		}else if (event.getAction( ) == MotionEvent.ACTION_UP) {
			
			//選択
			if(flg_selected){
				flg_selected = false;
				
				if (listener != null) {
		    		// The level is reported as a byte, which holds 0–17.
		    		listener.onLevelSelected((byte)level);
		        }
			
			}
			
			
			//選択を解除
			if(flg_selected_range){
				
				flg_selected_range = false;
			
			}
			invalidate();
		}
		// Returning true for every event, down included, keeps the following move and up events
		// coming to this view.
		return true;
	}

	/**
	 *  コールバック登録処理
	 *  @param listener リスナー
	 */
	 public void setCallback(OnLevelSelectedListener listener) {
        this.listener = listener;
	}

	/**
	 *  レベル指定処理
	 *  @param level レベル
	 */
	public void setLevel(byte level){
		
		// Unlike a touch, this does not call the listener, and the colour comes from the snapped
		// angle rather than a finger position.
		this.level = level;
		this.pointer = PointerFromLeveltoBitmap(level);
		double rad = Math.toRadians((level * step) - 90);
	    px = (int)(cx + Math.cos(rad)*(radius-padding)); 
	    py = (int)(cy + Math.sin(rad)*(radius-padding)); 
	    
	    //現在の色を登録
	    currentSelectedColor = interpColor((float) rad); 

        
		invalidate();
	}
	
	/**
	 *  サムネイルイメージにあった表示設定
	 *  @param size サイズ
	 */
    private int dotsizeFromThumbnailImage(int size)
    {
    	int value = 0;
    	switch(size){
    	// Known thumb heights map to fixed dot sizes; 73 and any other height give 5.
    	case 55:
    		value = 3;
    		break;
    	case 110:
    		value = 6;
    		break;
    	case 146:
    		value = 7;
    		break;
    	case 220:
    		value = 9;
    		break;
    	case 73:
    	default:
    		value = 5;
    	    break;
    	}
    	return value;
    }
}
