/*
 * Draws a scale bitmap rotated about its centre by an angle the user turns with a drag, kept
 * between −20 and 20 degrees. onTouchEvent records the touch angle on down and reports touch start
 * and end through OnRotateListener. Each move goes to onTouch, which turns the change in angle
 * into a delta, clamps the running total in rotate_angle and reports the applied delta. onDraw
 * applies rotate_angle, and reset zeroes it without calling the listener.
 */
package jp.garvefen.oipalette.jorudan.baseView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;

import jp.garvefen.oipalette.R;

public class RotateFineAdjustScaleView extends View {
	
	//コンテクスト
	private Context context;
		
	//ピッカーサイズ
	private int size = 0;
	
	//半径
	private float radius = 0;

	//中心座標
	private float cx;
	private float cy;
	
	//前フレームの角度
	private float angle;
	
	//回転角度
	private float rotate_angle = 0;
	
	//前フレームの座標
	private PointF last_point;
	
	//リスナー
	private OnRotateListener listener = null;
    /**
     * onRotate gets the change just applied, not the running total, so a listener that needs the
     * total must sum the deltas.
     */
    public interface OnRotateListener {
    	
    	//回転に応じて
        void onRotate(float rotate_angle);
        //画面のタッチ状況に応じて
        void onTouchChange(boolean isTouch);
    }
    
	//ビットマップ
	private Bitmap bg_image = null;
    
	//描画ペイント
	private Paint paint = null;
	
	//回転角度の範囲
	private static int MIN_ANGLE = -20;
	/**
	 * Bounds for rotate_angle, in degrees.
	 */
	private static int MAX_ANGLE = 20;

	/**
	 * コンストラクタ
	 */
	public RotateFineAdjustScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	/**
	 * 初期化処理
	 *  @param context コンテクスト
	 */
	private void initialize(Context context) {

		//コンテクスト保持
		this.context = context;
		
		//背景ビットマップ取得
		bg_image = BitmapFactory.decodeResource(getResources(),R.drawable.tr_06_rotate_fineadjust_scale);
		
		//サイズセット
		size = bg_image.getWidth();
		
		//半径を設定
		radius = (float)size/2;
		
		//サイズ設定
		cx = radius;
		cy = radius;
		
		//回転角度を初期値"0"に設定
		rotate_angle = 0;
		
		//Pointを初期化
		last_point = new PointF();
		
		//角度を初期化
		angle = 0;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		
	}
	
	/**
	 * タッチ処理
	 *  @param x x座標
	 *  @param y y座標
	 */
	private void onTouch(float x, float y) {
		
		//現在の角度を求める
		float currentAngle = angleFromXY(x, y, cx, cy);
		
		// Changes under 0.1 degree are dropped without updating angle, so slow drags still add up
		// against the last accepted angle.
		if(Math.abs(currentAngle-angle) < 0.1)
		{
			return;
		}
		
		//回転角度を計算
		float delta = (currentAngle-angle);
		// Wraps across the ±180 seam; e.g. moving from 179 to −179 gives −358, corrected to 2.
		if(delta > 180) delta -= 360;
		else if(delta < -180) delta += 360;
		
		//回転角度を足す
		if(rotate_angle + delta >= MAX_ANGLE)
		{
			// At a limit only the part up to the limit is applied and reported; e.g. at 18 with
			// delta 5 the total becomes 20 and the listener gets 2. The reference angle still
			// moves, so dragging back responds at once.
			delta = MAX_ANGLE - rotate_angle;
			rotate_angle = MAX_ANGLE; 
		}
		else if(rotate_angle + delta <= MIN_ANGLE)
		{
			delta = MIN_ANGLE - rotate_angle;
			rotate_angle = MIN_ANGLE;
		}
		else
		{
			rotate_angle = rotate_angle + delta;
		}
		
        if(listener != null)listener.onRotate(delta);
		last_point.set(x, y);
		angle = currentAngle;
		
		invalidate();
	}

	/**
	 * 中心から見たタッチ位置の角度を求める(小数第1位に丸める)
	 *  @param px タッチx座標
	 *  @param py タッチy座標
	 *  @param cx 中心x座標
	 *  @param cy 中心y座標
	 */
	private float angleFromXY(float px, float py, float cx, float cy) 
	{  
		//角度を求める
		double angleRadians = Math.atan2(cy - py, cx - px);
		// atan2 of the vector from touch to centre is the touch direction turned by 180 degrees;
		// only differences are used, so this offset cancels.
		double degree = Math.toDegrees(angleRadians) % 360;  
	    // Rounded half-up to one decimal, e.g. 12.36 becomes 12.4.
	    return new BigDecimal(degree).setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
	}
	
	/**
	 * 回転のリセット
	 */
	public void reset()
	{		
		//回転角度を初期化
		rotate_angle = 0; 
        
		//Pointを初期化
		last_point = new PointF();
		
		//角度を初期化
		angle = 0;
        
		// Does not call onRotate, so a listener summing the deltas is not told about the reset.
		invalidate();
	}

	/**
	 * リスナー取得
	 */
	public OnRotateListener getListener() {
        return listener;
	}

	/**
	 * 描画処理
	 *  @param canvas キャンバス
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		// The rotation is applied before drawing, so the bitmap turns about the view centre.
		canvas.rotate(rotate_angle, cx, cy);
		
		canvas.save();
		canvas.drawBitmap(bg_image, 0, 0, paint);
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
	    // A fixed square the size of the bitmap width, whatever the parent's specs.
	    width = height = View.MeasureSpec.getSize(size);
	    setMeasuredDimension(width, height);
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
		if (event.getAction() == MotionEvent.ACTION_DOWN) {	
			//開始
        	if(listener != null){
        		listener.onTouchChange(true);
        	}
        	
			//Pointを初期化
			last_point = new PointF(x, y);
			
			// Sets the reference angle at touch down, so the first move measures from here rather
			// than from the previous gesture.
			angle = angleFromXY(x, y, cx, cy);
		} else if (event.getAction( ) == MotionEvent.ACTION_MOVE) {
			onTouch(x, y);
		} else if (event.getAction( ) == MotionEvent.ACTION_UP) {
        	//終了
        	if(listener != null){
        		listener.onTouchChange(false);
        	}
        	
			invalidate();
		}
		
		// Consuming every event, down included, keeps the rest of the gesture coming to this view.
		return true;
	}

	//リスナーの設定
	public void setListener(OnRotateListener listener) {
        this.listener = listener;
	}

}
