/*
 * Shows the same selectable effect row as ArtEffectPortPopup, but inflates the tablet layout and
 * reuses that class's EffectPopupListener type. The constructor inflates the layout and calls
 * setupViews, which sizes the panel from saved preferences and each item from one icon's decoded
 * bounds. Unlike the portrait version, each icon keeps the drawable's own width and height rather
 * than a computed square, the font is imageSize/8 and labels get no extra padding.
 * EffectItemClickListener keeps selectedIndex in step with the highlighted item, swaps icons
 * through getNormalIconRes and getSelectedIconRes, and notifies the listener.
 */
package jp.garvefen.oipalette.jorudan.baseView;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.ImageConstants;

public class ArtEffectTabletPopup  extends PopupWindow{
        private Activity activity;
        private View contentView;
        /**
         * Declared with the portrait popup's interface, so one owner implementation can serve both
         * popups.
         */
        private ArtEffectPortPopup.EffectPopupListener listener;

        private int effectIndex;//表示するエフェクトのパターンのIndex
        private int initialIndex;//初期選択されているエフェクトのIndex

        /**
         * Child i is the item for effect i: a LinearLayout with an ImageView at position 0 and a
         * TextView at position 1.
         */
        private LinearLayout effectList;
        private int selectedIndex = 0;//選択されたエフェクトのIndex

        /**
         * All views are built here. selectedIndex starts at initialIndex, so tapping the
         * preselected item does nothing.
         */
        public ArtEffectTabletPopup(Activity activity,int effectIndex,int initialIndex,ArtEffectPortPopup.EffectPopupListener listener){
            this.activity=activity;
            this.effectIndex=effectIndex;
            this.initialIndex=initialIndex;
            this.selectedIndex=initialIndex;
            this.listener=listener;

            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.art_effect_popupwindow_tablet, null);

            setupViews();

        }

        private void setupViews(){
            RelativeLayout layout = (RelativeLayout)contentView.findViewById(R.id.popupwindow_root);
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            ImageView imgSwitch = (ImageView)contentView.findViewById(R.id.popupWindow_switch);
            effectList = (LinearLayout)contentView.findViewById(R.id.arteffect_root);

            SharedPreferences prefs=activity.getSharedPreferences("SelectFilterActivityPref",Context.MODE_PRIVATE);
            // These keys default to 0 and 80 when nothing has been saved.
            float thumbImageLayoutHeight=prefs.getFloat("thumbnailRootHeight",0);
            int height=prefs.getInt("tabWidgetHeight",80);

            //最大表示領域からエフェクトパネルの高さ設定
            params.height = (int) thumbImageLayoutHeight+height;
            // Only the float is cast, so 300.7 and 80 give 380 px; reassigning the params applies
            // the new height.
            layout.setLayoutParams(params);


            // get an image's properties
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes bounds only, so outWidth and outHeight give the density-scaled icon size
            // without allocating a bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(activity.getResources(), R.drawable.af_32_effect_softfocus, options);

            // Integer division makes this 1.5× the icon width rounded down, e.g. 64 → 96; larger
            // values are capped at ImageConstants.thumbnailSize.
            float imageSize   =   options.outWidth+options.outWidth/2;
            if(imageSize>ImageConstants.thumbnailSize){
                imageSize = ImageConstants.thumbnailSize;
            }

            // At 96 px the font is 12 px and the margin is 16 px.
            float fontSize=imageSize/8f;
            float imgMargin=imageSize/6f;
            final String patternRes=ImageConstants.digitPatterns[effectIndex];
            for(int i=0;i<effectList.getChildCount();i++){
                LinearLayout effectLayout=(LinearLayout)effectList.getChildAt(i);

                effectLayout.getLayoutParams().width=(int)imageSize;

                ImageView effectImg=(ImageView)effectLayout.getChildAt(0);
                LinearLayout.LayoutParams imgParam=(LinearLayout.LayoutParams)effectImg.getLayoutParams();
                // The image keeps the icon's decoded size. For an uncapped 64 px icon, 16 + 64 +
                // 16 = 96 fills the item width exactly; once imageSize is capped, the margins
                // shrink but the image does not.
                imgParam.width=options.outWidth;
                imgParam.height=options.outHeight;
                imgParam.setMargins((int)imgMargin,(int)imgMargin,(int)imgMargin,(int)imgMargin);
                effectImg.setLayoutParams(imgParam);

                TextView effectText=(TextView)effectLayout.getChildAt(1);
                effectText.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);

                // Only the preselected item is restyled; the others keep the layout's defaults.
                if(i==initialIndex){
                    effectText.setTextColor(activity.getResources().getColor(R.color.text_focus));
                    effectImg.setImageResource(getSelectedIconRes(i));
                }
                // A position is shown only when the pattern string contains its decimal text, e.g.
                // "013" shows items 0, 1 and 3. Hidden items use GONE so they take no space.
                if(patternRes.contains(i+"")){
                    effectLayout.setVisibility(View.VISIBLE);
                }else{
                    effectLayout.setVisibility(View.GONE);
                }
                // The position is stored as the tag so the click listener can recover the index.
                effectLayout.setTag(i);
                effectLayout.setOnClickListener(new EffectItemClickListener());
            }

            imgSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before calling the owner.
                    dismiss();

                    if(listener!=null){
                        listener.onSwitchClicked();
                    }
                }
            });

            setContentView(contentView);
            setWidth(WindowManager.LayoutParams.FILL_PARENT);
            setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            // As a non-focusable PopupWindow, it does not take key input from the activity behind
            // it.
            setFocusable(false);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        /**
         * Resets the previously selected child, found by position, to white text and its normal
         * icon, then highlights the tapped child and records its index. Taps on the current
         * selection return early, so onEffectSelected is called only on a change.
         */
        class EffectItemClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {

                int currentIndex=(int)v.getTag();
                if(currentIndex==selectedIndex){
                    return;
                }
                LinearLayout currentLayout=(LinearLayout)effectList.getChildAt(selectedIndex);
                TextView currentText=(TextView)currentLayout.getChildAt(1);
                currentText.setTextColor(Color.WHITE);
                ImageView currentImage=(ImageView)currentLayout.getChildAt(0);
                currentImage.setImageResource(getNormalIconRes(selectedIndex));


                LinearLayout selectedLayout=(LinearLayout)v;
                TextView selectedText=(TextView)selectedLayout.getChildAt(1);
                selectedText.setTextColor(activity.getResources().getColor(R.color.text_focus));
                ImageView selectedImage=(ImageView)selectedLayout.getChildAt(0);
                selectedImage.setImageResource(getSelectedIconRes(currentIndex));


                selectedIndex=currentIndex;

                if(listener!=null){
                    listener.onEffectSelected(currentIndex, getSelectedIconRes(currentIndex));
                }
            }

        }


        /**
         * Returns the unselected icon for positions 0–8, or 0 for any other position.
         */
        private int getNormalIconRes(int index){
            int resId=0;
            switch (index) {
                case 0:
                    resId= R.drawable.af_31_effect_off;
                    break;
                case 1:
                    resId= R.drawable.af_32_effect_softfocus;
                    break;
                case 2:
                    resId= R.drawable.af_33_effect_pinhole;
                    break;
                case 3:
                    resId= R.drawable.af_34_effect_whiteedge;
                    break;
                case 4:
                    resId= R.drawable.af_35_effect_frame;
                    break;
                case 5:
                    resId= R.drawable.af_36_effect_topbottomblur;
                    break;
                case 6:
                    resId= R.drawable.af_37_effect_leftrightblur;
                    break;
                case 7:
                    resId=R.drawable.af_38_effect_topbottomshade;
                    break;
                case 8:
                    resId=R.drawable.af_39_effect_leftrightshade;
                    break;
            }
            return resId;
        }

        /**
         * Returns the selected-state icon for positions 0–8, or 0 otherwise; the same id is shown
         * on the item and passed to onEffectSelected.
         */
        private int getSelectedIconRes(int index){
            int resId=0;
            switch (index) {
                case 0:
                    resId= R.drawable.af_31_effect_off_selected;
                    break;
                case 1:
                    resId= R.drawable.af_32_effect_softfocus_selected;
                    break;
                case 2:
                    resId= R.drawable.af_33_effect_pinhole_selected;
                    break;
                case 3:
                    resId= R.drawable.af_34_effect_whiteedge_selected;
                    break;
                case 4:
                    resId= R.drawable.af_35_effect_frame_selected;
                    break;
                case 5:
                    resId= R.drawable.af_36_effect_topbottomblur_selected;
                    break;
                case 6:
                    resId= R.drawable.af_37_effect_leftrightblur_selected;
                    break;
                case 7:
                    resId=R.drawable.af_38_effect_topbottomshade_selected;
                    break;
                case 8:
                    resId=R.drawable.af_39_effect_leftrightshade_selected;
                    break;
            }
            return resId;
        }

}
