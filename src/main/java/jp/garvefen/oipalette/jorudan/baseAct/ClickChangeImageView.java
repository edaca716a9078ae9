package jp.garvefen.oipalette.jorudan.baseAct;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.garvefen.oipalette.AppLog;

/**
 * Clickすると変わるImageView
 */
public class ClickChangeImageView extends ImageView {

	private static final String TAG = ClickChangeImageView.class.getSimpleName();
	//Click時に変更するドローアブルIDのリスト
	private List<Integer> clickDrawableIds;
	private List<Integer> previewDrawableIds;

	/**
	 * クリックの回数
	 */
	private int clickCount;
	/**
	 * カウントの最大値
	 */
	private int maxClickCount;
	/**
	 * 表示画像の表示モード(0のときクリックで画像を切り替える)
	 */
	private int mode;

	/**
	 * 低解像度Preview用のDrawable
	 */
	private Drawable lowResDrawable;

	/**
	 * 高解像度Preview用のDrawable
	 */
	private Drawable highResDrawable;



	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs アトリビュート
	 */
    public ClickChangeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    /**
     * ClickChangeImageViewの初期化
     */
    public void init() {
    	if (AppLog.isDebugLoggable()) { AppLog.debugLog(TAG, TAG+".init() clickcount: "+clickCount); }

    	clickDrawableIds = new ArrayList<Integer>();
		previewDrawableIds = new ArrayList<Integer>();
		clickCount = 0;
    	// Default cycle length. setClickDrawableIds rejects lists longer than this.
    	maxClickCount = 4;
    	mode = 0;
    }

    /**
     * 表示してるDrawableIdをリフレッシュする(モードが0のときのみ)
     */
    public void refreshImage(){
    	if(mode == 0){
    		// Precondition: clickDrawableIds must hold an entry at clickCount, or get throws. This
    		// includes the empty list set by init.
    		setImageDrawable(getResources().getDrawable(getCurrentDrawableId()));
    	}
    }

    public boolean setDrawableIds(List<Integer> clickDrawableIds, List<Integer> previewDrawableIds) {
    	// Both lists are indexed with the same clickCount, so their lengths must match.
    	if (clickDrawableIds.size() != previewDrawableIds.size()) {
    		return false;
    	}
    	// Copies are kept so later changes to the caller's lists do not affect this view.
    	this.clickDrawableIds = new ArrayList<Integer>(clickDrawableIds);
    	this.previewDrawableIds = new ArrayList<Integer>(previewDrawableIds);
		refreshImage();
    	return true;
    }
    
	/**
	 * 表示するDrawableのリストを設定
	 * @param clickDrawableIds クリックで表示するDrawableのリスト
	 */
	public boolean setClickDrawableIds(List<Integer> clickDrawableIds) {
    	// advanceImage reads indices up to the smaller of maxClickCount and the list length,
    	// minus one.
    	if (clickDrawableIds.size()>maxClickCount) {
    		return false;
    	}
		this.clickDrawableIds = new ArrayList<Integer>(clickDrawableIds);
		refreshImage();
		return true;
	}

	/**
	 * 表示する画像の低解像度版と高解像度版を準備する。
	 * @param lowResBitmap 低解像度版の画像Bitmap
	 * @param highResBitmap 高解像度版の画像Bitmap
	 */
	public void setPreviewBitmaps(Bitmap lowResBitmap, Bitmap highResBitmap, Context context) {
		setImageBitmap(lowResBitmap);
		// Only the high-res bitmap is kept. The preview getters return it while lowResDrawable
		// stays null.
		highResDrawable = new BitmapDrawable(getResources(), highResBitmap);
		//low resolution版はここでセットしない。
	}

	/**
	 * クリックカウントを進める
	 */
    public void advanceImage(){
    	if(mode == 0){
    		setImageDrawable(getResources().getDrawable(getNextDrawableId()));
    	}
    }

    /**
     * 現在のクリック回数を取得
     */
    public int getCurrentClickCount() {
    	return clickCount;
    }
    
    /**
     * 現在のクリックに対応したDrawableIdを取得
     */
    public int getCurrentDrawableId(){
    	return clickDrawableIds.get(clickCount);
    }

	public int getCurrentPreviewDrawableId() {
    	// Falls back to the click list when no preview ids were set, as after setClickDrawableIds
    	// alone.
    	return (previewDrawableIds.size() > 0)?
    			previewDrawableIds.get(clickCount) : 
    			clickDrawableIds.get(clickCount);
	}
	
	public Drawable getImageDrawableForPreviewHighRes() {
		// Before setPreviewBitmaps, the drawable currently shown is used.
		return (highResDrawable == null)? getDrawable() : highResDrawable;
	}
	
	public Drawable getImageDrawableForPreviewLowRes() {
		// Preference order is low-res, then high-res, then the shown drawable.
		if (lowResDrawable != null) {
			return lowResDrawable;
		}
		else if (highResDrawable != null) {
			return highResDrawable;
		}
		else {
			return getDrawable();	
		}
	}
    
    public int getMode() {
		return mode;
	}


	/**
     * 次のクリックで表示されるDrawableIdを取得
     */
    public int getNextDrawableId() {
    	// Wraps only on equality with max or the click list length. With max 4 and four ids the
    	// count runs 1, 2, 3, 0. A count already past max, from setCurrentClickCount, is not wrapped.
    	clickCount++;
    	if (clickCount == maxClickCount || clickCount == clickDrawableIds.size()) {
        	clickCount = 0;
        }
    	return getCurrentDrawableId();
    }

    /**
     * クリック回数を設定する
     * @param count
     */
    public void setClickCount(int count){
    	//最大値で折り返す
    	clickCount = count%maxClickCount;
		// The remainder above maps count 6 with max 4 to 2. A negative count stays negative, and a
		// max of 0 throws ArithmeticException.
		if (AppLog.isDebugLoggable()) { AppLog.debugLog(TAG, TAG + ".setClickCount() count: " + count + " currentClickCOunt: " + clickCount); }
    }

	public void setCurrentClickCount(int clickCount)
	{
		// Unlike setClickCount, this does not wrap, so the value must already be a valid index.
		this.clickCount = clickCount;
	}

    /**
     * クリック最大数を設定
     * @param count
     */
    public void setMaxClickCount(int count){
    	// The current clickCount is not rewrapped to the new maximum.
    	maxClickCount = count;
    }

	/**
	 * 表示状態を設定
	 * @param mode 表示モード
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
}
