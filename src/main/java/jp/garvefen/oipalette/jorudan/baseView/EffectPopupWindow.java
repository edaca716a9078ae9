/*
 * Shows a transparent, non-focusable popup that lists effect choices as icon-and-label items. Its
 * size comes from a thumbnail height saved in shared preferences and from the screen's short side.
 * The constructor stores the indices and listener, inflates the landscape layout and calls
 * setUpViews. setUpViews sizes every item, hides those missing from the chosen digit pattern,
 * highlights the initial item and wires the click handlers. EffectItemClickListener moves the
 * highlight using selectedIndex and reports the new effect, while the switch button closes the
 * popup and then reports the switch.
 */
package jp.garvefen.oipalette.jorudan.baseView;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.ImageConstants;
import jp.garvefen.oipalette.jorudan.baseView.ArtEffectPortPopup.EffectPopupListener;

public class EffectPopupWindow extends PopupWindow
{
	private Activity activity;
	private int initialIndex;
	private int effectIndex;
	/**
	 * Index of the highlighted item; it starts at initialIndex and is the item the click handler
	 * un-highlights before highlighting the next one.
	 */
	private int selectedIndex = 0;
	
	private View contentView;
	private EffectPopupListener listener;
	private LinearLayout effectRoot;
	
	/**
	 * コンストラクタ
	 *
	 * @param activity     呼び出し元アクティビティ
	 * @param effectIndex  表示するエフェクトのパターン番号
	 * @param initialIndex 初期選択のエフェクト
	 * @param listener     リスナー
	 */
	public EffectPopupWindow(Activity activity, int effectIndex, int initialIndex, EffectPopupListener listener)
    {
		this.activity = activity;
		this.effectIndex = effectIndex;
		this.initialIndex = initialIndex;
		this.selectedIndex = initialIndex;
		this.listener = listener;
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.art_effect_popupwindow_land, null);

		setUpViews();
    }
	
	private void setUpViews()
	{
		RelativeLayout popupwindow_root = (RelativeLayout)contentView.findViewById(R.id.popupwindow_root); 
		ViewGroup.LayoutParams layoutParams = popupwindow_root.getLayoutParams();
		
		ImageView switchButton = (ImageView)contentView.findViewById(R.id.popupWindow_switch);
		effectRoot = (LinearLayout)contentView.findViewById(R.id.arteffect_root);
		
		//Retrieve the thumbnail view height.
		SharedPreferences pref = activity.getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
    	// Falls back to 0 when the key is absent, and the value becomes the popup root's width
    	// below.
    	float thumbnailViewHeight = pref.getFloat("thumbnailRootHeight", 0);
    	
		//Calculate the screen location.
		Rect frame = new Rect();
		// frame.top is the space above the visible window area, such as a status bar, and is
		// subtracted from the popup height.
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); 
        int topY = frame.top;
		DisplayMetrics mertrics = new DisplayMetrics();    
		activity.getWindowManager().getDefaultDisplay().getMetrics(mertrics);
		
		//Update the layout params of popupWindow_root.
        layoutParams.height = Math.min(mertrics.widthPixels, mertrics.heightPixels) - topY;
        // The height set just above is the screen's short side minus topY, so it is the landscape
        // height whichever orientation the metrics report; e.g. 1080 − 63 = 1017 px on a 1080×1920
        // display.
        layoutParams.width = (int)thumbnailViewHeight;
        popupwindow_root.setLayoutParams(layoutParams);
		
		
        BitmapFactory.Options opt = new BitmapFactory.Options();  
        opt.inJustDecodeBounds = true;
        // A bounds-only decode reads the soft-focus icon's pixel size without allocating a bitmap.
        BitmapFactory.decodeResource(activity.getResources(), R.drawable.af_32_effect_softfocus, opt); 
        // Item width is 1.5 times the icon width (integer half), capped at
        // ImageConstants.thumbnailSize. E.g. an 80 px icon gives 120, and if the cap is at least
        // 120 the text is 15 px, the margins 20 px and each icon 120 − 40 = 80 px square.
        int minWH = (opt.outWidth + opt.outWidth/2 > ImageConstants.thumbnailSize ?
        		ImageConstants.thumbnailSize : opt.outWidth + opt.outWidth/2);
        float textSize = minWH / 8f;
        float marginSize = minWH / 6f;
		
		// Pattern string of digit characters; an item is shown only if its index appears in it as
		// text, which works because indices here are single digits.
		String showIndex = ImageConstants.digitPatterns[effectIndex];
        //Set layout size and init text and image.
        for (int i = 0; i < effectRoot.getChildCount(); i++) 
        {
			LinearLayout subRoot = (LinearLayout)effectRoot.getChildAt(i);
			subRoot.getLayoutParams().width = minWH;
			
			ImageView iconView = (ImageView)subRoot.getChildAt(0);
			LinearLayout.LayoutParams iconRootParams = (LinearLayout.LayoutParams)iconView.getLayoutParams();
			// The icon is a square of minWH minus a margin on each side, i.e. two thirds of minWH.
			iconRootParams.height = iconRootParams.width = (int)(minWH - 2*marginSize);
			iconRootParams.setMargins((int)marginSize, (int)marginSize, (int)marginSize, (int)marginSize);
			iconView.setLayoutParams(iconRootParams);
			
			TextView textView = (TextView)subRoot.getChildAt(1);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// Only the initial item gets the focus colour and selected icon here; the others keep
			// what the layout defines.
			if (i == initialIndex)
			{
				textView.setTextColor(activity.getResources().getColor(R.color.text_focus));
				iconView.setImageResource(getSelectedIconRes(i));
			}
			//表示パターンに含まれるエフェクトのみ表示
			if(showIndex.contains("" + i)) subRoot.setVisibility(View.VISIBLE);
			else subRoot.setVisibility(View.GONE);
			// The tag must equal the child position, because the click handler reads it back and
			// also finds the previous item with getChildAt(selectedIndex).
			subRoot.setTag(i);
			subRoot.setOnClickListener(new EffectItemClickListener());
		}
		
        switchButton.setOnClickListener(new View.OnClickListener()
        {
         public void onClick(View v)
         {
        	 // Closes the popup before notifying, so the listener runs with the popup already
        	 // gone.
        	 dismiss();
        	 if (listener != null)
        	 {
        		 listener.onSwitchClicked();
        	 }
         }
        });

        setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.FILL_PARENT); 
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Not focusable, so the popup does not take focus from the activity window; the
		// transparent drawable keeps only the content visible.
		setFocusable(false);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
	}
	
	
	/**
	 * Moves the highlight from selectedIndex to the tapped item and reports it; tapping the item
	 * already highlighted does nothing, not even a callback.
	 */
	class EffectItemClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			int index = (Integer)v.getTag();
			if (index == selectedIndex)
				return;
			
			//Restore the former view.
			LinearLayout subRoot = (LinearLayout)effectRoot.getChildAt(selectedIndex);
			TextView textView = (TextView)subRoot.getChildAt(1);
			// The previous item goes back to white text, not to the colour the layout gave it.
			textView.setTextColor(Color.WHITE);
			ImageView iconView = (ImageView)subRoot.getChildAt(0);
			iconView.setImageResource(getIconRes(selectedIndex));
			
			//Render the selected view.			
			LinearLayout selRoot = (LinearLayout)v;
			TextView selTextView = (TextView)selRoot.getChildAt(1);
			selTextView.setTextColor(activity.getResources().getColor(R.color.text_focus));
			ImageView selIconView = (ImageView)selRoot.getChildAt(0);
			selIconView.setImageResource(getSelectedIconRes(index));
			
			selectedIndex = index;
			//Invoke the listener.
			if (listener != null)
			{
				// The listener receives the index together with the highlighted drawable id for
				// that index.
				listener.onEffectSelected(index, getSelectedIconRes(index));
			}
		}
	}
	
	/**
	 * Maps item index 0–8 to its normal drawable; any other index returns 0.
	 */
	private int getIconRes(int index)
	{
		int res = 0;
		switch (index)
		{
			case 0:
				res = R.drawable.af_31_effect_off;
				break;
			case 1:
				res = R.drawable.af_32_effect_softfocus;
				break;
			case 2:
				res = R.drawable.af_33_effect_pinhole;
				break;
			case 3:
				res = R.drawable.af_34_effect_whiteedge;
				break;
			case 4:
				res = R.drawable.af_35_effect_frame;
				break;
			case 5:
				res = R.drawable.af_36_effect_topbottomblur;
				break;
			case 6:
				res = R.drawable.af_37_effect_leftrightblur;
				break;
			case 7:
				res = R.drawable.af_38_effect_topbottomshade;
				break;
			case 8:
				res = R.drawable.af_39_effect_leftrightshade;
				break;
		}
		return res;
	}
	
	/**
	 * Same order as getIconRes but to the highlighted drawables; both switches follow the item
	 * positions used as tags.
	 */
	private int getSelectedIconRes(int index)
	{
		int res = 0;
		switch (index)
		{
			case 0:
				res = R.drawable.af_31_effect_off_selected;
				break;
			case 1:
				res = R.drawable.af_32_effect_softfocus_selected;
				break;
			case 2:
				res = R.drawable.af_33_effect_pinhole_selected;
				break;
			case 3:
				res = R.drawable.af_34_effect_whiteedge_selected;
				break;
			case 4:
				res = R.drawable.af_35_effect_frame_selected;
				break;
			case 5:
				res = R.drawable.af_36_effect_topbottomblur_selected;
				break;
			case 6:
				res = R.drawable.af_37_effect_leftrightblur_selected;
				break;
			case 7:
				res = R.drawable.af_38_effect_topbottomshade_selected;
				break;
			case 8:
				res = R.drawable.af_39_effect_leftrightshade_selected;
				break;
		}
		return res;
	}
}
