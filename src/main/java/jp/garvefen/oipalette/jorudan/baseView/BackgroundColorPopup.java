/*
 * A popup that edits a text background: a row of color cells, paint-style buttons, layout buttons,
 * an alpha seek bar and a shadow toggle. The constructor copies the starting color, alpha, shadow
 * flag, paint id and layout id from the settings, inflates the layout, and then setupContent
 * builds the cells and wires every handler to this object or its two inner listeners. All handlers
 * share colorValue, paintId and layoutId, and each change is passed to the registered listener as
 * it happens. The same rule appears in setupContent, onClick and PaintClickListener: the shadow
 * toggle is usable only when the paint is whole and the color is not the none color. OK and Cancel
 * report the full state and close the popup.
 */
package jp.garvefen.oipalette.jorudan.baseView;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

//BackgroundColorPopup set up the popup window for background color selection function.
public class BackgroundColorPopup extends PopupWindow
					implements
					View.OnClickListener,
					SeekBar.OnSeekBarChangeListener,
					CompoundButton.OnCheckedChangeListener {

	//layout of popup window
	private View contentView;
	
	//container of color cells
	private LinearLayout colorList;

	//alpha seekbar
	private SeekBar alphaSeekBar;

	//shadowToggle button
	private ToggleButton shadowToggle;

	//cell size
	private int cellSize;
	
	//shadow width
	private int shadowWidth = 0;

	//current color
	private int colorValue;
	//current paint id
	private int paintId = R.id.bg_paint_whole;
	//current layout id
	private int layoutId = R.id.bg_layout_fit;
	//alpha value
	private int alphaValue;
	//handle background changes on activity
	private BgColorPopupWindow.BgColorListener listener;
	//activity,for getting resources
	private Activity activity;
	
	//shadow state(enable or disable)	
	private boolean shadowEnabled;
	
	//selected color cell
	private ImageView selectedColorView;
	//color cell id list
	private List<Integer> colorIds;

	// create popup view
	public BackgroundColorPopup(Activity activc,BackgroundSettings settings) {
		// The activity is stored first because resolveColor and setupContent both read resources
		// and the window manager through it.
		activity = activc;
		
		// The starting color comes from settings.shadowColor. createColorCell frames the cell
		// whose resolved color equals this value, so if no cell matches, no frame is shown and
		// selectedColorView stays null.
		colorValue = settings.shadowColor;
		alphaValue = settings.shadowAlpha;
		shadowEnabled = settings.bold;
		// These ids must name ImageViews in the inflated layout, because setupContent casts
		// findViewById(layoutId) and findViewById(paintId) to ImageView to show their selected
		// images.
		paintId = settings.paintId;
		layoutId = settings.layoutId;
		
		//layout inflater
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// inflate panel
		contentView = inflater.inflate(R.layout.edit_text_bg_color_popupwindow_tablet,null);
		
		//set up all
		setupContent();
		
	}

	//get customized color
	private int resolveColor(int drawable) {
		// Maps a color cell's drawable id to its color resource. onClick passes a clicked cell's
		// view id here, and that id was set to the drawable id in createColorCell. For example,
		// the aqua drawable resolves to the edit_aque color.
		Resources res = activity.getResources();
		int dst = 0;

		switch (drawable) {
		case R.drawable.si_31_text_color_none:
			dst = res.getColor(R.color.edit_none);
			break;

		case R.drawable.si_31_text_color_white:
			dst = res.getColor(R.color.edit_white);
			break;

		case R.drawable.si_31_text_color_gray:
			dst = res.getColor(R.color.edit_gray);
			break;

		case R.drawable.si_31_text_color_black:
			dst = res.getColor(R.color.edit_black);
			break;

		case R.drawable.si_31_text_color_camel:
			dst = res.getColor(R.color.edit_camel);
			break;

		case R.drawable.si_31_text_color_brown:
			dst = res.getColor(R.color.edit_brown);
			break;

		case R.drawable.si_31_text_color_red:
			dst = res.getColor(R.color.edit_red);
			break;

		case R.drawable.si_31_text_color_orange:
			dst = res.getColor(R.color.edit_orange);
			break;

		case R.drawable.si_31_text_color_yellow:
			dst = res.getColor(R.color.edit_yelow);
			break;

		case R.drawable.si_31_text_color_brightyellow:
			dst = res.getColor(R.color.edit_brightyelow);
			break;

		case R.drawable.si_31_text_color_peach:
			dst = res.getColor(R.color.edit_peach);
			break;

		case R.drawable.si_31_text_color_magenta:
			dst = res.getColor(R.color.edit_mazenta);
			break;

		case R.drawable.si_31_text_color_pink:
			dst = res.getColor(R.color.edit_pink);
			break;

		case R.drawable.si_31_text_color_mint:
			dst = res.getColor(R.color.edit_mint);
			break;

		case R.drawable.si_31_text_color_aqua:
			dst = res.getColor(R.color.edit_aque);
			break;

		case R.drawable.si_31_text_color_turquoise:
			dst = res.getColor(R.color.edit_turquoise);
			break;

		case R.drawable.si_31_text_color_blue:
			dst = res.getColor(R.color.edit_blue);
			break;

		case R.drawable.si_31_text_color_navyblue:
			dst = res.getColor(R.color.edit_navyblue);
			break;

		case R.drawable.si_31_text_color_green:
			dst = res.getColor(R.color.edit_green);
			break;

		case R.drawable.si_31_text_color_brightgreen:
			dst = res.getColor(R.color.edit_brightgreen);
			break;

		case R.drawable.si_31_text_color_yellowgreen:
			dst = res.getColor(R.color.edit_yellowgreen);
			break;

		case R.drawable.si_31_text_color_mossgreen:
			dst = res.getColor(R.color.edit_mossgreen);
			break;

		case R.drawable.si_31_text_color_purple:
			dst = res.getColor(R.color.edit_purple);
			break;

		case R.drawable.si_31_text_color_violet:
			dst = res.getColor(R.color.edit_violet);
			break;

		case R.drawable.si_31_text_color_lavender:
			dst = res.getColor(R.color.edit_lavender);
			break;

		case R.drawable.si_31_text_color_cream:
			dst = res.getColor(R.color.edit_cream);
			break;

		case R.drawable.si_31_text_color_burgundy:
			dst = res.getColor(R.color.edit_burgundy);
			break;

		case R.drawable.si_31_text_color_russet:
			dst = res.getColor(R.color.edit_russet);
			break;

		case R.drawable.si_31_text_color_olive:
			dst = res.getColor(R.color.edit_olive);
			break;

		// Any id not listed leaves dst at 0. Every id produced by createColorIds has a case above.
		default:
			break;

		}

		return dst;
	}
	
	//create color cell id's list
	private List<Integer> createColorIds(){
		// List order is the left-to-right order in which setupContent adds cells to colorList. It
		// holds 29 drawable ids, with the none cell first.
		List<Integer> colorIds=new ArrayList<Integer>();

		//NONE
		colorIds.add(R.drawable.si_31_text_color_none);

		// achromatic color
		colorIds.add(R.drawable.si_31_text_color_white);
		colorIds.add(R.drawable.si_31_text_color_gray);
		colorIds.add(R.drawable.si_31_text_color_black);

		// browns
		colorIds.add(R.drawable.si_31_text_color_camel);
		colorIds.add(R.drawable.si_31_text_color_brown);

		// creamys
		colorIds.add(R.drawable.si_31_text_color_cream);
		colorIds.add(R.drawable.si_31_text_color_yellow);
		colorIds.add(R.drawable.si_31_text_color_brightyellow);

		// reds
		colorIds.add(R.drawable.si_31_text_color_orange);
		colorIds.add(R.drawable.si_31_text_color_red);

		// pinks
		colorIds.add(R.drawable.si_31_text_color_peach);
		colorIds.add(R.drawable.si_31_text_color_pink);
		colorIds.add(R.drawable.si_31_text_color_magenta);

		// dark reds
		colorIds.add(R.drawable.si_31_text_color_russet);
		colorIds.add(R.drawable.si_31_text_color_burgundy);

		// purples
		colorIds.add(R.drawable.si_31_text_color_lavender);
		colorIds.add(R.drawable.si_31_text_color_purple);
		colorIds.add(R.drawable.si_31_text_color_violet);

		// bluish
		colorIds.add(R.drawable.si_31_text_color_navyblue);
		colorIds.add(R.drawable.si_31_text_color_blue);
		colorIds.add(R.drawable.si_31_text_color_aqua);

		// greens
		colorIds.add(R.drawable.si_31_text_color_turquoise);
		colorIds.add(R.drawable.si_31_text_color_mint);
		
		colorIds.add(R.drawable.si_31_text_color_yellowgreen);
		colorIds.add(R.drawable.si_31_text_color_green);
		colorIds.add(R.drawable.si_31_text_color_mossgreen);
		colorIds.add(R.drawable.si_31_text_color_olive);
		// This is the last entry of the green group and the last cell in the row.
		colorIds.add(R.drawable.si_31_text_color_brightgreen);
	
		return colorIds;
		
	}
	
	//create color cell view
	private View createColorCell(int colorId)
	{

		// inflate color cell view
		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.edit_sign_color, null);
		// The cell's root keeps the drawable id as its tag. The inner ImageView below is the view
		// that gets clicked.
		layout.setTag(colorId);

		// color cell
		ImageView image = (ImageView) layout.findViewById(R.id.sign_color);
		// The cell's view id is set to its drawable id, which lets onClick recover the color with
		// resolveColor(v.getId()).
		image.setId(colorId);
		image.setImageResource(colorId);
		ViewGroup.LayoutParams params = image.getLayoutParams();
		
		// keep cell width and height equals
		params.width = params.height = cellSize;
		// cellSize must already be set by setupContent. Otherwise the cell would have zero width
		// and height.
		image.setLayoutParams(params);

		// add listener
		image.setOnClickListener(this);

		// focus frame
		FrameLayout frame = (FrameLayout) layout.findViewById(R.id.focus_frame);

		// findViewById also matches the view's own id, so this returns the frame itself. Its size
		// is set to match the cell so the frame lies over the image.
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)frame.findViewById(R.id.focus_frame).getLayoutParams(); 
		param.width = param.height = cellSize;
		frame.setLayoutParams(param);
		
		// Child 1 of the cell root is the focus frame that onClick also shows and hides. Only the
		// cell whose color equals the current color starts framed.
		if(resolveColor(colorId) == colorValue){
			layout.getChildAt(1).setVisibility(View.VISIBLE);
			selectedColorView = image;
		}else{
			layout.getChildAt(1).setVisibility(View.INVISIBLE);
		}


		return layout;
	}
	
	//set up all
	private void setupContent() {
		//get cell size
		// The aqua bitmap is decoded only for its width, which sets the pixel size of every color
		// cell, the shadow button and the shadow label width, so this has to run before any cell
		// is built.
		cellSize =BitmapFactory.decodeResource(activity.getResources(), R.drawable.si_31_text_color_aqua).getWidth();
		
		// Requests a collection after decoding the aqua bitmap, which is needed only for its width
		// and is not kept.
		System.gc();

		// cancel and ok button
		contentView.findViewById(R.id.cancel).setOnClickListener(this);
		// Both buttons go to this object's onClick, which reports the whole state with the
		// button's id and then dismisses.
		contentView.findViewById(R.id.ok).setOnClickListener(this);
		// initializing paint selection buttons
		contentView.findViewById(R.id.bg_paint_whole).setOnClickListener(
				new PaintClickListener());
		// Each paint button gets its own PaintClickListener. The listener holds no state of its
		// own and works only on the outer fields.
		contentView.findViewById(R.id.bg_paint_gradation_left_right)
				.setOnClickListener(new PaintClickListener());
		contentView.findViewById(R.id.bg_paint_gradation_top_bottom)
				.setOnClickListener(new PaintClickListener());
		contentView.findViewById(R.id.bg_paint_gradation_left)
				.setOnClickListener(new PaintClickListener());
		contentView.findViewById(R.id.bg_paint_gradation_right)
				.setOnClickListener(new PaintClickListener());
		contentView.findViewById(R.id.bg_paint_gradation_top)
				.setOnClickListener(new PaintClickListener());
		contentView.findViewById(R.id.bg_paint_gradation_bottom)
				.setOnClickListener(new PaintClickListener());
		
		// initializing layout selection buttons
		contentView.findViewById(R.id.bg_layout_fit).setOnClickListener(
					new LayoutClickListener());
		// Layout buttons follow the same pattern through LayoutClickListener, which updates
		// layoutId.
		contentView.findViewById(R.id.bg_layout_horizon).setOnClickListener(
					new LayoutClickListener());
		contentView.findViewById(R.id.bg_layout_vertical).setOnClickListener(
					new LayoutClickListener());

		((ImageView) contentView.findViewById(layoutId))
				.setImageResource(getSelectedLayoutDrawable(layoutId));
		((ImageView) contentView.findViewById(paintId))
				.setImageResource(getSelectedPaintDrawable(paintId));
		
		// add color cell views
		colorList = (LinearLayout) contentView.findViewById(R.id.bg_color_list);

		// createColorCell runs once per id and, as a side effect, may set selectedColorView.
		colorIds=createColorIds();

		for (int i = 0; i < colorIds.size(); i++) {
			colorList.addView(createColorCell(colorIds.get(i)));
		}


		// alpha seek bar
		alphaSeekBar = (SeekBar) contentView.findViewById(R.id.bg_alpha_seekbar);
		// The bar uses the app's own progress drawable instead of the default one.
		alphaSeekBar.setProgressDrawable(contentView.getResources().getDrawable(R.drawable.seekbar_edit_sign));	
		// The progress is set before the change listener is registered, so this starting value
		// does not trigger onAlphaChanged.
		alphaSeekBar.setProgress(alphaValue);
		alphaSeekBar.setOnSeekBarChangeListener(this);
		
		// shadowToggle button
		shadowToggle = (ToggleButton) contentView.findViewById(R.id.bg_shadow_button);
		// The toggle is checked before its listener is registered, so the starting state does not
		// call onCheckedChanged.
		shadowToggle.setChecked(shadowEnabled);
		shadowToggle.setOnCheckedChangeListener(this);

		// enable or disable shadowToggle button
		if ((paintId == R.id.bg_paint_whole) && (colorValue != activity.getResources().getColor(R.color.edit_none))) {
			// This is the shadow rule at startup: the toggle can be clicked only for whole paint
			// with a color other than none.
			shadowToggle.setClickable(true);
			shadowToggle.setBackgroundResource(R.drawable.parts_toogle_bg_shadow);
		} else {
			// This setChecked does call onCheckedChanged, but during construction listener is
			// still null, so nothing is reported.
			shadowToggle.setChecked(false);
			shadowToggle.setClickable(false);
			shadowToggle.setBackgroundResource(R.drawable.si_43_text_background_shadow_disable);
		}
		
		//check shadow enough size
		TextView shadowTag = (TextView) contentView.findViewById(R.id.text_shadow_tag);
		 
		// The metrics supply the screen density that converts 10 dp into pixels below.
		DisplayMetrics dmMetrics=new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dmMetrics);
		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(shadowTag.getTextSize());
        // Width in pixels of the shadow label text, plus 5 pixels of padding.
        float testWidth=paint.measureText(activity.getResources().getString(R.string.ID_SIGN_TEXT_SHADOW))+5;
		
		// The shadow column is 10 dp plus one cell wide, widened if the label needs more room.
		// Example: density 2 and cellSize 60 give 80. A label measuring 95.3 then raises it to 95.
		shadowWidth=(int)(10*dmMetrics.density+cellSize);
		if(shadowWidth<testWidth)
			shadowWidth=(int)testWidth;
		
		LinearLayout shadowTagParent = (LinearLayout) contentView.findViewById(R.id.text_shadow_layout);
		// The cast relies on the shadow label's parent sitting inside a RelativeLayout.
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)shadowTagParent.getLayoutParams(); 
		param.width=shadowWidth;
		shadowTagParent.setLayoutParams(param);
		
		LinearLayout.LayoutParams shadowParam = (LinearLayout.LayoutParams)shadowToggle.getLayoutParams();
		// Keeps the shadow toggle square and the same size as the color cells.
		shadowParam.width=shadowParam.height=cellSize;
		shadowToggle.setLayoutParams(shadowParam);
		
		
		// The popup spans the parent's width and is only as tall as its content.
		setContentView(contentView);
		setWidth(RelativeLayout.LayoutParams.FILL_PARENT);
		setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The popup does not take focus.
		setFocusable(false);
		// Transparent background, so only the inflated layout is visible.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

	}
	
	//register listener
	public void setListener(BgColorPopupWindow.BgColorListener listener) {
		// The listener may be left null. Every callback site checks for null before calling it.
		this.listener = listener;
	}
	
	/**
	 * Sizes the alpha bar's container to half the screen minus the shadow column. It relies on
	 * shadowWidth, which setupContent has already computed by the time the constructor returns.
	 */
	public void updateAlphaWidth(boolean isLandScape){
		LinearLayout alphaParent = (LinearLayout) contentView.findViewById(R.id.bg_alpha_parent);
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)alphaParent.getLayoutParams();
		
		DisplayMetrics dmMetrics=new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dmMetrics);
		int screenWidth=0;
		if(isLandScape){
			
			// Landscape takes the longer side of the display metrics and portrait takes the
			// shorter side, whichever way the metrics currently report them.
			screenWidth=dmMetrics.widthPixels>dmMetrics.heightPixels?dmMetrics.widthPixels:dmMetrics.heightPixels;
		}else{
			
			screenWidth=dmMetrics.widthPixels<dmMetrics.heightPixels?dmMetrics.widthPixels:dmMetrics.heightPixels;
		}
		
		// Example: screenWidth 1280, shadowWidth 95 and density 2 give 640 - 95 - 10 = 535 pixels.
		param.width = (int) (screenWidth/2 - shadowWidth- 5*dmMetrics.density);
		alphaParent.setLayoutParams(param);
		
	}
	
	//handle color changes on activity
	@Override
	public void onClick(View v) {
		//ok and cancel buttons close the popup
		switch (v.getId()) {
			// Cancel and OK share one report. The button id is passed so the listener can tell
			// them apart.
			case R.id.cancel:
			case R.id.ok:
				//notify listener
				if (null != listener){
					// Alpha is read live from the seek bar, because alphaValue keeps only the
					// starting value.
					listener.onConfirm(v.getId(),paintId,layoutId,colorValue,alphaSeekBar.getProgress(),shadowToggle.isChecked());
				}
				// The popup is dismissed only after the listener has been notified.
				dismiss();
				break;
	//receive color cell
			default:
	//no color cell is selected
				if (null == selectedColorView) {
					//get color cell that is clicked
					colorValue=resolveColor(v.getId());
					// The cast holds because, apart from OK and Cancel, only color cell ImageViews
					// use this object as their click listener.
					selectedColorView = (ImageView) v;
					// The parent is the cell root from createColorCell, and its child 1 is the
					// focus frame.
					View focusFrame=((RelativeLayout)(selectedColorView.getParent())).getChildAt(1);
					focusFrame.setVisibility(View.VISIBLE);
					//change color and selected shadowToggle state and notify listener
					if (null != listener){
						listener.onColorChanged(colorValue, paintId, shadowToggle.isChecked());
					}
				}
	//unselcted color cell is clicked
				else if (selectedColorView.getId() != v.getId()) {

					// hide image which identified by previous selected color
					View focusFrame=((RelativeLayout)(selectedColorView.getParent())).getChildAt(1);
					// The old cell's frame is hidden before selectedColorView moves, so only one
					// frame is shown at a time.
					focusFrame.setVisibility(View.INVISIBLE);

					//get color that is clicked
					colorValue=resolveColor(v.getId());
					selectedColorView = (ImageView) v;
					//get focus frame that is clicked
					focusFrame=((RelativeLayout)(selectedColorView.getParent())).getChildAt(1);
					focusFrame.setVisibility(View.VISIBLE);
					
					// change color and selected shadowToggle state and notify listener
					if (null != listener){
						// The listener is notified before the shadow rule below runs, so the
						// shadow flag passed is the toggle's state before this click.
						listener.onColorChanged(colorValue,paintId, shadowToggle.isChecked());
					}
				}

				// enable or disable shadowToggle button
				if ((paintId == R.id.bg_paint_whole) && (colorValue != activity.getResources().getColor(R.color.edit_none))) {
					// The shadow rule runs after every color cell click. That includes a click on
					// the already selected cell, which otherwise changes nothing and sends no
					// callback.
					shadowToggle.setClickable(true);
					shadowToggle.setBackgroundResource(R.drawable.parts_toogle_bg_shadow);
				} else {
					// If the toggle was checked, this fires onCheckedChanged. That sends another
					// onColorChanged only when the color is not none.
					shadowToggle.setChecked(false);
					shadowToggle.setClickable(false);
					shadowToggle.setBackgroundResource(R.drawable.si_43_text_background_shadow_disable);
				}

				break;
		}

	}

	//get layout bitmap resource
	private int getLayoutDrawable(int layoutId) {
		// Any id that is not a layout button falls back to the fit image.
		int drawable = R.drawable.si_42_text_background_layout_fit;
		
		switch (layoutId) {
		case R.id.bg_layout_fit:
			drawable = R.drawable.si_42_text_background_layout_fit;
			break;
			
		case R.id.bg_layout_vertical:
			drawable = R.drawable.si_42_text_background_layout_vertical;
			break;
			
		case R.id.bg_layout_horizon:
			drawable = R.drawable.si_42_text_background_layout_horizon;
			break;
			
		}
		
		return drawable;
	}
	
	//get layout selected bitmap resource
	private int getSelectedLayoutDrawable(int layoutId) {
		// Selected-state images for the same three layout buttons. This is used at startup and in
		// LayoutClickListener.
		int drawable = R.drawable.si_42_text_background_layout_fit_selected;
		
		switch (layoutId) {
		case R.id.bg_layout_fit:
			drawable = R.drawable.si_42_text_background_layout_fit_selected;
			break;
			
		case R.id.bg_layout_vertical:
			drawable = R.drawable.si_42_text_background_layout_vertical_selected;
			break;
			
		case R.id.bg_layout_horizon:
			drawable = R.drawable.si_42_text_background_layout_horizon_selected;
			break;
			
		}
		
		return drawable;
	}	
	
	//handle layout changes on activity
	class LayoutClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			ImageView image = (ImageView) v;
			
			// Clicking the layout button that is already selected does nothing and sends no
			// callback.
			if (layoutId != id) {
				// reset selected status of the previous layout button
				ImageView selectedView = (ImageView) contentView.findViewById(layoutId);
				// The previously selected button goes back to its plain image before the new one
				// shows its selected image.
				selectedView.setImageResource(getLayoutDrawable(layoutId));
				
				// identify current selected layout type
				layoutId = id;
				
				// update image of layout type
				image.setImageResource(getSelectedLayoutDrawable(layoutId));
				
				// notify client about layout changes
				if (null != listener) {
					// Only the layout id is reported here. Paint and color are reported through
					// onColorChanged.
					listener.onLayoutChanged(layoutId);
				}
				
			}
		}
		
	}
	
	//get paint resource
	private int getPaintDrawable(int paintId) {
		// Any id that is not one of the seven paint buttons falls back to the none image.
		int drawable = R.drawable.si_41_text_background_paint_none;
		
		switch (paintId) {
		case R.id.bg_paint_whole:
			drawable = R.drawable.si_41_text_background_paint_whole;
			break;
			
		case R.id.bg_paint_gradation_left_right:
			drawable = R.drawable.si_41_text_background_paint_gradation_leftright;
			break;
			
		case R.id.bg_paint_gradation_top_bottom:
			drawable = R.drawable.si_41_text_background_paint_gradation_topbottom;
			break;
			
		case R.id.bg_paint_gradation_left:
			drawable = R.drawable.si_41_text_background_paint_gradation_left;
			break;
			
		case R.id.bg_paint_gradation_right:
			drawable = R.drawable.si_41_text_background_paint_gradation_right;
			break;
			
		case R.id.bg_paint_gradation_top:
			drawable = R.drawable.si_41_text_background_paint_gradation_top;
			break;
			
		case R.id.bg_paint_gradation_bottom:
			drawable = R.drawable.si_41_text_background_paint_gradation_bottom;
			break;
		}
		
		return drawable;
	}
	
	//get selected paint resource
	private int getSelectedPaintDrawable(int paintId) {
		// Selected-state images for the paint buttons. Like the plain version, it falls back to
		// none for unknown ids.
		int drawable = R.drawable.si_41_text_background_paint_none_selected;
		
		switch (paintId) {
		case R.id.bg_paint_whole:
			drawable = R.drawable.si_41_text_background_paint_whole_selected;
			break;
			
		case R.id.bg_paint_gradation_left_right:
			drawable = R.drawable.si_41_text_background_paint_gradation_leftright_selected;
			break;
			
		case R.id.bg_paint_gradation_top_bottom:
			drawable = R.drawable.si_41_text_background_paint_gradation_topbottom_selected;
			break;
			
		case R.id.bg_paint_gradation_left:
			drawable = R.drawable.si_41_text_background_paint_gradation_left_selected;
			break;
			
		case R.id.bg_paint_gradation_right:
			drawable = R.drawable.si_41_text_background_paint_gradation_right_selected;
			break;
			
		case R.id.bg_paint_gradation_top:
			drawable = R.drawable.si_41_text_background_paint_gradation_top_selected;
			break;
			
		case R.id.bg_paint_gradation_bottom:
			drawable = R.drawable.si_41_text_background_paint_gradation_bottom_selected;
			break;
		}
		
		return drawable;
	}
	
	//handle paint changes on activity
	class PaintClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			ImageView image = (ImageView) v;
			
			// Clicking the paint button that is already selected does nothing.
			if (paintId != id) {
				// reset selected status of previous button
				ImageView selectedView = (ImageView) contentView.findViewById(paintId);
				// The previous paint button is reset through contentView, because only the id of
				// the old selection is stored.
				selectedView.setImageResource(getPaintDrawable(paintId));
				
				// identify current selected paint
				paintId = id;

				// update image of paint button
				image.setImageResource(getSelectedPaintDrawable(paintId));
				
				if (null != listener){
					// This is sent before the shadow rule below, so it carries the toggle state
					// from before the change. A later uncheck may send a second callback through
					// onCheckedChanged.
					listener.onColorChanged(colorValue, paintId, shadowToggle.isChecked());
				}
				//enable or disable shadowToggle button
				if ((paintId == R.id.bg_paint_whole) && (colorValue != activity.getResources().getColor(R.color.edit_none))) {
					// The shadow rule is reapplied because changing the paint can enable or
					// disable the shadow toggle.
					shadowToggle.setClickable(true);
					shadowToggle.setBackgroundResource(R.drawable.parts_toogle_bg_shadow);
				} else {
					shadowToggle.setChecked(false);
					shadowToggle.setClickable(false);
					shadowToggle.setBackgroundResource(R.drawable.si_43_text_background_shadow_disable);
				}
			}
		}
		
	}

	//notify activity about alpha changes
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		// This fires for both user drags and programmatic progress changes, because fromUser is
		// not checked.
		if (null != listener)
			listener.onAlphaChanged(progress);
	}
	
	//nothing to do when tracking starts
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	//notify activity about alpha changes when tracking stops
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Sends the final value again when the drag ends. The listener may therefore get the same
		// alpha twice.
		if (null != listener)
			listener.onAlphaChanged(seekBar.getProgress());
	}

	//handle shadowToggle button changes
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// No callback is sent while the color is none. shadowToggle.isChecked() is the same value
		// as isChecked here.
		if ((null != listener) && (colorValue != activity.getResources().getColor(R.color.edit_none))) {
			listener.onColorChanged(colorValue, paintId, shadowToggle.isChecked());
		}
	}
	
}
