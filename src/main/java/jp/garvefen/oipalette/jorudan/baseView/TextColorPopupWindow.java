/*
 * Presents a text color popup seeded from a BackgroundSettings, with a strip of color swatches, an
 * opacity seek bar, a shadow toggle, and OK and Cancel buttons. The constructor copies the
 * starting color, alpha and shadow flag, inflates the layout and runs initViews. initViews
 * measures one swatch bitmap to get a common item size and builds one swatch view per drawable
 * from buildColorList. Each swatch's view id is its drawable resource id, which is how onClick
 * tells swatches from the buttons and how getColorForDrawable turns a click into a color value.
 * Changes go to the optional listener as they happen, and either button reports the final alpha
 * and shadow state, then dismisses.
 */
package jp.garvefen.oipalette.jorudan.baseView;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.textcolor.BackgroundSettings;

public class TextColorPopupWindow extends PopupWindow implements View.OnClickListener,
                            SeekBar.OnSeekBarChangeListener,  CompoundButton.OnCheckedChangeListener{

	private Activity activity = null;
    private LinearLayout colorListLayout;
    /**
     * The swatch image whose frame is showing; it stays null when the starting color matches no
     * swatch.
     */
    private ImageView selectedView;
    /**
     * Pixel width of the aqua swatch bitmap, used as the edge length of every swatch, its frame
     * and the shadow toggle.
     */
    private int itemSize;
    private int alpha;

    private View contentView;
    private SeekBar alphaSeekBar;
    private List<Integer> colorIds;
    private ToggleButton shadowToggle;
    private boolean shadowOn;
	private TextColorPopup2.TextColorListener listener;
	/**
	 * Holds a resolved color value, not a drawable id, so it is compared against results of
	 * getColorForDrawable.
	 */
	private int selectedColor;

    public TextColorPopupWindow(Activity activity, BackgroundSettings settings) {
        this.activity = activity;
        this.selectedColor = settings.color;
        this.alpha = settings.alpha;
        this.shadowOn = settings.hasShadow;
        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        contentView = inflator.inflate(R.layout.edit_text_color_popupwindow_tablet, null);
        initViews();
    }

    /**
     * Translates a swatch drawable id into its color resource value; any id not listed, such as
     * the OK or Cancel ids, yields 0.
     */
    private int getColorForDrawable(int drawableId)
    {
    	int color = 0;
    	Resources resources = activity.getResources();

    	switch(drawableId)
    	{
    	case R.drawable.si_31_text_color_white:
    		color = resources.getColor(R.color.edit_white);
    		break;
    	case R.drawable.si_31_text_color_gray:
    		color = resources.getColor(R.color.edit_gray);
     		break;
    	case R.drawable.si_31_text_color_black:
    		color = resources.getColor(R.color.edit_black);
    		break;
    	case R.drawable.si_31_text_color_camel:
    		color = resources.getColor(R.color.edit_camel);
    		break;
    	case R.drawable.si_31_text_color_brown:
    		color = resources.getColor(R.color.edit_brown);
    		break;
    	case R.drawable.si_31_text_color_cream:
    		color = resources.getColor(R.color.edit_cream);
    		break;
    	case R.drawable.si_31_text_color_yellow:
    		color = resources.getColor(R.color.edit_yelow);
    		break;
    	case R.drawable.si_31_text_color_brightyellow:
    		color = resources.getColor(R.color.edit_brightyelow);
    		break;
    	case R.drawable.si_31_text_color_orange:
    		color = resources.getColor(R.color.edit_orange);
    		break;
    	case R.drawable.si_31_text_color_red:
    		color = resources.getColor(R.color.edit_red);
    		break;
    	case R.drawable.si_31_text_color_peach:
    		color = resources.getColor(R.color.edit_peach);
    		break;
    	case R.drawable.si_31_text_color_pink:
    		color = resources.getColor(R.color.edit_pink);
    		break;
    	case R.drawable.si_31_text_color_magenta:
    		color = resources.getColor(R.color.edit_mazenta);
    		break;
    	case R.drawable.si_31_text_color_russet:
    		color = resources.getColor(R.color.edit_russet);
    		break;
    	case R.drawable.si_31_text_color_burgundy:
    		color = resources.getColor(R.color.edit_burgundy);
    		break;
    	case R.drawable.si_31_text_color_lavender:
    		color = resources.getColor(R.color.edit_lavender);
    		break;
    	case R.drawable.si_31_text_color_purple:
    		color = resources.getColor(R.color.edit_purple);
    		break;
    	case R.drawable.si_31_text_color_violet:
    		color = resources.getColor(R.color.edit_violet);
    		break;
    	case R.drawable.si_31_text_color_navyblue:
    		color = resources.getColor(R.color.edit_navyblue);
    		break;
    	case R.drawable.si_31_text_color_blue:
    		color = resources.getColor(R.color.edit_blue);
    		break;
    	case R.drawable.si_31_text_color_aqua:
    		color = resources.getColor(R.color.edit_aque);
    		break;
    	case R.drawable.si_31_text_color_turquoise:
    		color = resources.getColor(R.color.edit_turquoise);
    		break;
    	case R.drawable.si_31_text_color_mint:
    		color = resources.getColor(R.color.edit_mint);
    		break;
    	case R.drawable.si_31_text_color_yellowgreen:
    		color = resources.getColor(R.color.edit_yellowgreen);
    		break;
    	case R.drawable.si_31_text_color_green:
    		color = resources.getColor(R.color.edit_green);
    		break;
    	case R.drawable.si_31_text_color_mossgreen:
    		color = resources.getColor(R.color.edit_mossgreen);
    		break;
    	case R.drawable.si_31_text_color_olive:
    		color = resources.getColor(R.color.edit_olive);
    		break;
    	case R.drawable.si_31_text_color_brightgreen:
    		color = resources.getColor(R.color.edit_brightgreen);
    		break;
    	}

    	return color;
    }

    /**
     * Holds the 28 swatches in display order; every entry must also appear in getColorForDrawable,
     * or it resolves to color 0.
     */
    private List<Integer> buildColorList() {
        List<Integer> colorIds = new ArrayList<Integer>();
        colorIds.add(R.drawable.si_31_text_color_white);//white
        colorIds.add(R.drawable.si_31_text_color_gray);//gray
        colorIds.add(R.drawable.si_31_text_color_black);//black
        colorIds.add(R.drawable.si_31_text_color_camel);//camel

        colorIds.add(R.drawable.si_31_text_color_brown);//brown
        colorIds.add(R.drawable.si_31_text_color_cream);//Cream
        colorIds.add(R.drawable.si_31_text_color_yellow);//Yellow
        colorIds.add(R.drawable.si_31_text_color_brightyellow);//BrightYellow

        colorIds.add(R.drawable.si_31_text_color_orange);//Orange
        colorIds.add(R.drawable.si_31_text_color_red);//Red
        colorIds.add(R.drawable.si_31_text_color_peach);//Peach
        colorIds.add(R.drawable.si_31_text_color_pink);//Pink

        colorIds.add(R.drawable.si_31_text_color_magenta);//Magenta
        colorIds.add(R.drawable.si_31_text_color_russet);//Russet
        colorIds.add(R.drawable.si_31_text_color_burgundy);//Burgundy
        colorIds.add(R.drawable.si_31_text_color_lavender);//Lavender

        colorIds.add(R.drawable.si_31_text_color_purple);//Purple
        colorIds.add(R.drawable.si_31_text_color_violet);//Violet
        colorIds.add(R.drawable.si_31_text_color_navyblue);//Navy Blue
        colorIds.add(R.drawable.si_31_text_color_blue);//blue

        colorIds.add(R.drawable.si_31_text_color_aqua);//Aqua
        colorIds.add(R.drawable.si_31_text_color_turquoise);//Turquoise
        colorIds.add(R.drawable.si_31_text_color_mint);//Mint
        colorIds.add(R.drawable.si_31_text_color_yellowgreen);//Yellow Green

        colorIds.add(R.drawable.si_31_text_color_green);//Green
        colorIds.add(R.drawable.si_31_text_color_mossgreen);//Moss Green
        colorIds.add(R.drawable.si_31_text_color_olive);//olive
        colorIds.add(R.drawable.si_31_text_color_brightgreen);//Bright Green

        return colorIds;
    }

    private View createColorItem(int resourceId) {
        // Each item is a RelativeLayout whose second child is the selection frame, shown only for
        // the chosen swatch.
        RelativeLayout rlView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.edit_sign_color, null);
        rlView.setTag(resourceId);
        // set sign color
        ImageView colorImage = (ImageView) rlView.findViewById(R.id.sign_color);
        // Reusing the drawable id as the view id lets onClick map the clicked view straight back
        // to a color.
        colorImage.setId(resourceId);
        colorImage.setImageResource(resourceId);
        ViewGroup.LayoutParams imageParams = colorImage.getLayoutParams();
        imageParams.width = imageParams.height = itemSize;
        colorImage.setLayoutParams(imageParams);
        colorImage.setOnClickListener(this);

        // set focus frame size
        FrameLayout focusFrameLayout = (FrameLayout) rlView.findViewById(R.id.focus_frame);
        RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) focusFrameLayout.findViewById(R.id.focus_frame).getLayoutParams();
        frameParams.width = frameParams.height = itemSize;
        focusFrameLayout.setLayoutParams(frameParams);
        
        // set focus frame
        if (getColorForDrawable(resourceId) == selectedColor) {
                rlView.getChildAt(1).setVisibility(View.VISIBLE);
                selectedView = colorImage;
        } else {
            rlView.getChildAt(1).setVisibility(View.INVISIBLE);
        }
        return rlView;
    }

    @SuppressWarnings("deprecation")
	private void initViews() {
    	// The bitmap is decoded only to read its width, and every swatch is sized as if it shared
    	// that width.
    	itemSize = BitmapFactory.decodeResource(activity.getResources(), R.drawable.si_31_text_color_aqua).getWidth();
    	System.gc();
        contentView.findViewById(R.id.cancel).setOnClickListener(this);
        contentView.findViewById(R.id.ok).setOnClickListener(this);
        colorListLayout = (LinearLayout) contentView.findViewById(R.id.text_color_list);

        LinearLayout colorLayout = (LinearLayout) contentView.findViewById(R.id.text_color_parent);
        RelativeLayout.LayoutParams colorParams = (RelativeLayout.LayoutParams) colorLayout.getLayoutParams();
        // The strip is ten swatches wide; setExpanded switches between this width and seventeen
        // swatches.
        colorParams.width = itemSize * 10;
        colorLayout.setLayoutParams(colorParams);

        colorIds = buildColorList();
        for (int i = 0; i < colorIds.size(); i++) {
            colorListLayout.addView(createColorItem(colorIds.get(i)));
        }
        // text alpha bar
        alphaSeekBar = (SeekBar) contentView.findViewById(R.id.text_alpha_seekbar);
        alphaSeekBar.setProgressDrawable(contentView.getResources().getDrawable(R.drawable.seekbar_edit_sign));
        // Progress is set before the listener is attached, so this initial value does not reach
        // onTextAlphaChanged.
        alphaSeekBar.setProgress(alpha);
        alphaSeekBar.setOnSeekBarChangeListener(this);

        // shadow
        shadowToggle = (ToggleButton) contentView.findViewById(R.id.text_shadow_button);
        // Like the seek bar, the toggle is set before its listener is attached, so the starting
        // state does not trigger onShadowChanged.
        shadowToggle.setChecked(shadowOn);
        shadowToggle.setOnCheckedChangeListener(this);

        //format shadow text view
        //width
        TextView shadowTextTag = (TextView) contentView.findViewById(R.id.text_shadow_tag);
        DisplayMetrics metrics = new DisplayMetrics ();
        // getting metrics
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, an itemSize of 60 at density 2.0 gives 60 + 20 = 80 pixels.
        int shadowWidthInPixel = (int) (itemSize + 10 * metrics.density); // item size plus 10dp
        
        // text
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(shadowTextTag.getTextSize());
        float textWidth = paint.measureText(activity.getResources().getString(R.string.ID_SIGN_TEXT_SHADOW)) + 5;
        // The label area takes the larger of the two widths; with the 80 pixels above and a label
        // measuring 95.3 plus 5, the width becomes 100.
        shadowWidthInPixel = (shadowWidthInPixel < textWidth) ? (int) textWidth : shadowWidthInPixel;
        
        LinearLayout shadowLayout = (LinearLayout)contentView.findViewById(R.id.text_shadow_layout);
        RelativeLayout.LayoutParams shadowParams = (RelativeLayout.LayoutParams) shadowLayout.getLayoutParams();
        shadowParams.width = shadowWidthInPixel;
        shadowLayout.setLayoutParams(shadowParams);
        // shadow button
        LinearLayout.LayoutParams toggleParams = (LinearLayout.LayoutParams) shadowToggle.getLayoutParams();
        toggleParams.width = toggleParams.height = itemSize;
        shadowToggle.setLayoutParams(toggleParams);
        // set content view
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-focusable popup leaves key input with the activity underneath.
        setFocusable(false);
        this.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }
    
    /**
     * Widens the swatch strip to seventeen items when expanded and sets it back to ten otherwise;
     * setLayoutParams applies the new width on the next layout pass.
     */
    public void setExpanded(boolean expanded)
    {
  	  LinearLayout colorLayout =  (LinearLayout)contentView.findViewById(R.id.text_color_parent);
      RelativeLayout.LayoutParams colorParams = (RelativeLayout.LayoutParams)colorLayout.getLayoutParams();
      if(expanded == true)
      {
        colorParams.width =   itemSize*17;
      }
      else
      {
          colorParams.width =   itemSize*10;
      }
      colorLayout.setLayoutParams(colorParams);
    }
    
    /**
     * The listener may be set after construction; until then every change is dropped without
     * notice.
     */
    public void setListener(TextColorPopup2.TextColorListener listener) {
        this.listener = listener;
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (listener != null) {
			listener.onShadowChanged(isChecked);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onTextAlphaChanged(seekBar.getProgress());
        }

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
        // OK and Cancel share one path: both pass their own id with the current alpha and shadow
        // state, so the listener decides what to keep.
        if (id == R.id.cancel || id == R.id.ok) {
            if (listener != null) {
                listener.onConfirmed(v.getId(), alphaSeekBar.getProgress(), shadowToggle.isChecked());
            }
            dismiss();
        } else {
            // No swatch was selected at the start, so there is no old frame to hide; a click on
            // the swatch already selected matches neither branch and sends nothing.
            if (selectedView == null) {
            	selectedColor = getColorForDrawable(v.getId());
                selectedView = (ImageView) v;
                RelativeLayout container = (RelativeLayout) selectedView.getParent();
                container.getChildAt(1).setVisibility(View.VISIBLE);
                if(listener != null)
                {
                    listener.onColorSelected(selectedColor, shadowToggle.isChecked());
                }

            } else if (selectedView.getId() != v.getId()) {
                // The old frame is hidden before selectedView is replaced, since selectedView is
                // the only reference to the previous swatch.
                RelativeLayout container = (RelativeLayout) selectedView.getParent();
                container.getChildAt(1).setVisibility(View.INVISIBLE);
                
                selectedColor = getColorForDrawable(v.getId());
                selectedView = (ImageView) v;
                container = (RelativeLayout) selectedView.getParent();
                container.getChildAt(1).setVisibility(View.VISIBLE);
                if(listener != null)
                {
            	    listener.onColorSelected(selectedColor, shadowToggle.isChecked());
                }
            }
        }
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
        // Called for each step of a drag and for any programmatic change made after the listener
        // is attached, so the listener receives a stream of alpha values.
        if(listener != null)
          listener.onTextAlphaChanged(progress);
	}
	
}
