/*
 * A popup window for choosing a text background: a colour from a fixed row of circular swatches, a
 * paint style, a layout style, an alpha value on a SeekBar and a shadow toggle, starting from a
 * BackgroundSettings and reporting through BgColorListener. The constructor copies the settings
 * into fields, inflates the content view and calls init, which builds the swatches and wires each
 * control to this object or to the inner click listeners. Each colour, paint, layout, alpha or
 * shadow change is pushed to the listener as it happens. The OK and cancel buttons send the whole
 * state in one onConfirm call and dismiss the window. The shadow toggle is usable only while the
 * paint style is the whole paint and the colour differs from the edit_none colour; init and the
 * paint and swatch click handlers reapply that rule, and getSettings packs the current state into
 * a new BackgroundSettings.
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

/**
 * The window is its own listener for the OK and cancel buttons, every swatch, the alpha SeekBar
 * and the shadow toggle; paint and layout buttons use the inner listener classes instead.
 */
public class BgColorPopupWindow extends PopupWindow implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * The host activity supplies resources, the inflater and the window manager used to read
	 * screen density in init.
	 */
	private Activity activity;
	/**
	 * All control lookups go through this inflated view, so it must be set before init runs.
	 */
	private View contentView;
	/**
	 * Null until setListener is called, and every callback checks for null, so nothing is reported
	 * before then.
	 */
	private BgColorListener listener;
	
	private SeekBar alphaSeekBar;
	/**
	 * The ImageView of the swatch whose marker is showing, or null when no swatch matched the
	 * starting colour; onClick uses it to hide the old marker.
	 */
	private ImageView selectedSwatch;
	private ToggleButton shadowToggle;
	/**
	 * The container the swatch views are added to, in the order of createColorIds.
	 */
	private LinearLayout colorListLayout;
	
	// 选择的Paint，单色
	private int paintStyle = R.id.bg_paint_whole;
	// 选择的Layout
	private int layoutStyle = R.id.bg_layout_fit;
	/**
	 * 选中的颜色
	 */
	private int selectedColor;
	/**
	 * 圆形色块大小
	 */
	private int swatchSize;
	/**
	 * Alpha Value
	 */
	private int alpha;
	/**
	 * 阴影 boolean
	 */
	private boolean shadowEnabled;
	/**
	 * 色块资源id
	 */
	private List<Integer> colorIds;

	/**
	 * 构造函数，计算所有色块池的大小，初始化各个变量
	 * @param _activity 别的Activity
	 * @param _settings 属性
	 */
	public BgColorPopupWindow(Activity _activity, BackgroundSettings _settings) {
		super();
		this.activity = _activity;
		// The settings fields map onto the window's own names: shadowColor becomes the selected
		// colour, shadowAlpha the alpha, bold the shadow flag, and paintId and layoutId are view
		// ids of the style buttons.
		this.selectedColor = _settings.shadowColor;
		this.alpha = _settings.shadowAlpha;
		this.shadowEnabled = _settings.bold;
		this.paintStyle = _settings.paintId;
		this.layoutStyle = _settings.layoutId;
		
		LayoutInflater inflater = (LayoutInflater) _activity
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.contentView = inflater.inflate(R.layout.edit_text_bg_color_popupwindow_port, null);

		// init reads paintStyle, layoutStyle, selectedColor, alpha and shadowEnabled, so every
		// field assignment above must come before this call.
		this.init();
	}

	/**
	 * 根据资源id返回颜色
	 */
	private int colorOfDrawable(int drawableId) {
		// An id that matches no case returns 0, which a swatch colour comparison will treat as a
		// plain colour value.
		int color = 0;
		Resources resources = this.activity.getResources();
		// Colours are resolved through Resources on each call rather than cached, so a click and
		// the matching in createSwatch both read the current resource values.
		switch (drawableId) {
		case R.drawable.si_31_text_color_white:
			color = resources.getColor(R.color.edit_white);
			break;
		case R.drawable.si_31_text_color_black:
			color = resources.getColor(R.color.edit_black);
			break;
		case R.drawable.si_31_text_color_camel:
			color = resources.getColor(R.color.edit_camel);
			break;
		case R.drawable.si_31_text_color_cream:
			color = resources.getColor(R.color.edit_cream);
			break;
		case R.drawable.si_31_text_color_brown:
			color = resources.getColor(R.color.edit_brown);
			break;
		case R.drawable.si_31_text_color_gray:
			color = resources.getColor(R.color.edit_gray);
			break;
		case R.drawable.si_31_text_color_red:
			color = resources.getColor(R.color.edit_red);
			break;
		case R.drawable.si_31_text_color_pink:
			color = resources.getColor(R.color.edit_pink);
			break;
		case R.drawable.si_31_text_color_orange:
			color = resources.getColor(R.color.edit_orange);
			break;
		case R.drawable.si_31_text_color_brightyellow:
			color = resources.getColor(R.color.edit_brightyelow);
			break;
		case R.drawable.si_31_text_color_yellow:
			color = resources.getColor(R.color.edit_yelow);
			break;
		case R.drawable.si_31_text_color_yellowgreen:
			color = resources.getColor(R.color.edit_yellowgreen);
			break;
		case R.drawable.si_31_text_color_green:
			color = resources.getColor(R.color.edit_green);
			break;
		case R.drawable.si_31_text_color_olive:
			color = resources.getColor(R.color.edit_olive);
			break;
		case R.drawable.si_31_text_color_brightgreen:
			color = resources.getColor(R.color.edit_brightgreen);
			break;
		case R.drawable.si_31_text_color_mossgreen:
			color = resources.getColor(R.color.edit_mossgreen);
			break;
		case R.drawable.si_31_text_color_turquoise:
			color = resources.getColor(R.color.edit_turquoise);
			break;
		case R.drawable.si_31_text_color_mint:
			color = resources.getColor(R.color.edit_mint);
			break;
		case R.drawable.si_31_text_color_aqua:
			color = resources.getColor(R.color.edit_aque);
			break;
		case R.drawable.si_31_text_color_blue:
			color = resources.getColor(R.color.edit_blue);
			break;
		case R.drawable.si_31_text_color_navyblue:
			color = resources.getColor(R.color.edit_navyblue);
			break;
		case R.drawable.si_31_text_color_purple:
			color = resources.getColor(R.color.edit_purple);
			break;
		case R.drawable.si_31_text_color_violet:
			color = resources.getColor(R.color.edit_violet);
			break;
		case R.drawable.si_31_text_color_lavender:
			color = resources.getColor(R.color.edit_lavender);
			break;
		case R.drawable.si_31_text_color_magenta:
			color = resources.getColor(R.color.edit_mazenta);
			break;
		case R.drawable.si_31_text_color_burgundy:
			color = resources.getColor(R.color.edit_burgundy);
			break;
		case R.drawable.si_31_text_color_russet:
			color = resources.getColor(R.color.edit_russet);
			break;
		case R.drawable.si_31_text_color_peach:
			color = resources.getColor(R.color.edit_peach);
			break;
		case R.drawable.si_31_text_color_none:
			color = resources.getColor(R.color.edit_none);
			break;
		}

		return color;
	}

	/**
	 * 有色块的资源id集合
	 */
	private List<Integer> createColorIds() {
		// List order is the on-screen order of the swatches, starting with the none swatch; all 29
		// ids added here have a case in colorOfDrawable.
		List<Integer> ids = new ArrayList<Integer>();
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_none));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_white));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_gray));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_black));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_camel));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_brown));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_cream));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_yellow));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_brightyellow));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_orange));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_red));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_peach));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_pink));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_magenta));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_russet));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_burgundy));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_lavender));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_purple));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_violet));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_navyblue));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_blue));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_aqua));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_turquoise));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_mint));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_yellowgreen));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_green));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_mossgreen));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_olive));
		ids.add(Integer.valueOf(R.drawable.si_31_text_color_brightgreen));

		// A fresh list is built on each call; init calls this once and keeps the result in
		// colorIds.
		return ids;
	}

	/**
	 * 【将颜色资源转换为View】
	 * @param _swatchId R.drawable...资源id
	 */
	private View createSwatch(int _swatchId) {
		// 载入色块布局edit_sign_color.xml
		RelativeLayout swatchLayout = (RelativeLayout) LayoutInflater.from(activity)
		        .inflate(R.layout.edit_sign_color, null);
		// The outer layout is tagged with the same drawable id that the inner swatch gets as its
		// view id.
		swatchLayout.setTag(Integer.valueOf(_swatchId));
		// 圆形色块
		ImageView swatch = (ImageView) swatchLayout.findViewById(R.id.sign_color);
		// 色块资源
		swatch.setId(_swatchId);
		// The drawable id was just made the view's id as well, which is how onClick maps a tapped
		// swatch back to its colour through colorOfDrawable.
		swatch.setImageResource(_swatchId);
		// 色块宽高
		ViewGroup.LayoutParams swatchParams = swatch.getLayoutParams();
		// Width and height both take swatchSize, so init must compute swatchSize before any swatch
		// is built.
		swatchParams.height = swatchParams.width = this.swatchSize;
		swatch.setLayoutParams(swatchParams);
		// 设置点击事件
		swatch.setOnClickListener(this);

		// 对焦框
		FrameLayout focusFrame = (FrameLayout) swatchLayout.findViewById(R.id.focus_frame);
		RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) focusFrame
		        .findViewById(R.id.focus_frame).getLayoutParams();
		// The focus frame is sized to match the swatch, keeping the two stacked views the same
		// square.
		frameParams.width = frameParams.height = this.swatchSize;
		focusFrame.setLayoutParams(frameParams);

		// 设定选中色块，并显示选中标示
		if (colorOfDrawable(_swatchId) == this.selectedColor) {
			// Child 1 of the swatch layout is the selection marker, so the child order in
			// edit_sign_color must keep it second.
			// The swatch is matched by colour value, not drawable id, so if no swatch matches,
			// selectedSwatch stays null and no marker shows.
			swatchLayout.getChildAt(1).setVisibility(View.VISIBLE);
			this.selectedSwatch = swatch;
		} else {
			// If two swatches resolve to the same colour value, each shows its marker, and
			// selectedSwatch ends as the later one in list order.
			swatchLayout.getChildAt(1).setVisibility(View.INVISIBLE);
		}

		// The outer layout is returned so the marker (child 1) travels with the swatch inside
		// colorListLayout.
		return swatchLayout;
	}
	
	/**
	 * 根据默认属性配置界面
	 */
	private void init() {
		// The pixel width of the decoded aqua swatch bitmap sets the size of every swatch, focus
		// frame and the shadow toggle; decodeResource applies density scaling, so the size follows
		// the screen.
		this.swatchSize = BitmapFactory.decodeResource(activity.getResources(),
		        R.drawable.si_31_text_color_aqua).getWidth();
		System.gc();

		// 取消按钮
		contentView.findViewById(R.id.cancel).setOnClickListener(this);
		
		// 确定按钮
		contentView.findViewById(R.id.ok).setOnClickListener(this);

		// 整块，左右，上下...
		contentView.findViewById(R.id.bg_paint_whole).setOnClickListener(
		        new PaintClickListener());
		// The paint style stored in paintStyle is the view id of the tapped button, which
		// PaintClickListener reads with getId; each button gets its own stateless listener
		// instance.
		contentView.findViewById(R.id.bg_paint_gradation_left_right)
		        .setOnClickListener(new PaintClickListener());
		contentView.findViewById(R.id.bg_paint_gradation_top_bottom)
		        .setOnClickListener(new PaintClickListener());
		contentView.findViewById(R.id.bg_paint_gradation_left).setOnClickListener(
		        new PaintClickListener());
		contentView.findViewById(R.id.bg_paint_gradation_right).setOnClickListener(
		        new PaintClickListener());
		contentView.findViewById(R.id.bg_paint_gradation_top).setOnClickListener(
		        new PaintClickListener());
		contentView.findViewById(R.id.bg_paint_gradation_bottom)
		        .setOnClickListener(new PaintClickListener());

		// Layout（适合，横，纵）
		contentView.findViewById(R.id.bg_layout_fit).setOnClickListener(
		        new LayoutClickListener());
		// Layout buttons follow the same scheme: layoutStyle holds the view id of the chosen
		// button.
		contentView.findViewById(R.id.bg_layout_horizon).setOnClickListener(
		        new LayoutClickListener());
		contentView.findViewById(R.id.bg_layout_vertical).setOnClickListener(
		        new LayoutClickListener());

		// 设置选中的Layout和Text
		((ImageView)contentView.findViewById(layoutStyle)).setImageResource(getLayoutSelectedBackground(layoutStyle));
		((ImageView)contentView.findViewById(paintStyle)).setImageResource(getPaintSelectedBackground(paintStyle));
		
		// 色块池
		this.colorListLayout = (LinearLayout) contentView.findViewById(R.id.bg_color_list);
		// colorIds is kept as a field, but only this loop reads it in the shown code.
		this.colorIds = createColorIds();
		
		// 建立色块池
		for (int i = 0; i < this.colorIds.size(); ++i) {
			// Each swatch is created after the selection markers for the paint and layout buttons,
			// so by the end of this loop selectedSwatch reflects the starting colour.
			colorListLayout.addView(createSwatch(this.colorIds.get(i)));
		}

		// 设置Alpha
		alphaSeekBar = (SeekBar) contentView.findViewById(R.id.bg_alpha_seekbar);
		alphaSeekBar.setProgressDrawable(contentView.getResources().getDrawable(
		        R.drawable.seekbar_edit_sign));
		// Progress is set before the change listener is attached, so the starting alpha triggers
		// no onAlphaChanged; alpha is taken as is and clamped by the SeekBar to its range.
		alphaSeekBar.setProgress(alpha);
		alphaSeekBar.setOnSeekBarChangeListener(this);

		// 设置阴影按钮
		shadowToggle = (ToggleButton) contentView.findViewById(R.id.bg_shadow_button);
		// Likewise the starting checked state is set before this object listens for changes.
		shadowToggle.setChecked(this.shadowEnabled);
		shadowToggle.setOnCheckedChangeListener(this);
		// 最后设置是否可点击
		if (this.paintStyle == R.id.bg_paint_whole
				&& this.selectedColor != this.activity.getResources().getColor(R.color.edit_none)) {
			// With the whole paint and a real colour the toggle keeps its starting checked state
			// and becomes tappable.
			this.shadowToggle.setClickable(true);
			this.shadowToggle.setBackgroundResource(R.drawable.parts_toogle_bg_shadow);
		}else{
			// This setChecked may fire onCheckedChanged, but the listener is still null during
			// construction, so nothing is reported.
			shadowToggle.setChecked(false);
			shadowToggle.setClickable(false);
			shadowToggle.setBackgroundResource(R.drawable.si_43_text_background_shadow_disable);
		}
		
		// The width of the shadow label area is the larger of the swatch plus 10 dp and the
		// measured label text plus 5 px, so the text is never clipped.
		TextView shadowTextView = (TextView) contentView.findViewById(R.id.text_shadow_tag);
		DisplayMetrics metrics = new DisplayMetrics();
		// 得到屏幕密度
		this.activity.getWindowManager().getDefaultDisplay()
		        .getMetrics(metrics);
		// 获取描画器
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// 设置字体大小
		paint.setTextSize(shadowTextView.getTextSize());
		// 根据字符串和字号计算出宽度
		float width = paint.measureText(activity.getResources().getString(R.string.ID_SIGN_TEXT_SHADOW)) + 5;// 单位：像素

		// Example: swatchSize 60 at density 2.0 gives 60 + 20 = 80 px; a label measuring 85 px
		// gives 90, which wins below.
		int shadowTextViewWidth = (int) (this.swatchSize + metrics.density * 10.0F);
		
		if(shadowTextViewWidth < width){
			// Truncation drops any fraction, so a width of 90.6 becomes 90.
			shadowTextViewWidth = (int)width;
		}
		
		// 设定阴影布局的宽
		LinearLayout shadowTextLayout = (LinearLayout) contentView.findViewById(R.id.text_shadow_layout);
		RelativeLayout.LayoutParams shadowTextLayoutParams = (RelativeLayout.LayoutParams) shadowTextLayout.getLayoutParams();
		// The label layout sits in a RelativeLayout, hence the cast of its layout params.
		shadowTextLayoutParams.width = shadowTextViewWidth;
		shadowTextLayout.setLayoutParams(shadowTextLayoutParams);
		
		// 设定阴影按钮的宽高
		LinearLayout.LayoutParams toggleParams = (LinearLayout.LayoutParams) this.shadowToggle
		        .getLayoutParams();
		// The toggle is made square at swatch size so it lines up with the swatches; its parent is
		// a LinearLayout.
		toggleParams.height = toggleParams.width = this.swatchSize;
		shadowToggle.setLayoutParams(toggleParams);

		// 设定View
		setContentView(this.contentView);
		// 设定宽度和高度
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// Full width and content height let the popup span the screen horizontally while sizing to
		// its controls vertically.
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设定聚焦
		setFocusable(false);
		// 背景透明
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * 阴影按钮切换时回调
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// No colour change is reported while the none colour is selected, since the shadow has
		// nothing to apply to.
		if (this.listener != null
				&& this.selectedColor != this.activity.getResources().getColor(R.color.edit_none)) {
			// The toggle's current state is read directly, which equals isChecked at this point.
			this.listener.onColorChanged(this.selectedColor, this.paintStyle , this.shadowToggle.isChecked());
		}
	}

	/**
	 * 点击色块
	 */
	public void onClick(View view) {
		// For swatches this id is a drawable id set in createSwatch; for the two buttons it is a
		// layout view id.
		int id = view.getId();
		// 如果选取的是取消或确定，就回调并关闭窗口
		if(id == R.id.cancel || id == R.id.ok){
			if(null != this.listener){
				// Both buttons report the full state, with the button's id telling the listener
				// which one was tapped; alpha is read from the SeekBar, not the alpha field.
				this.listener.onConfirm(id, this.paintStyle, this.layoutStyle, this.selectedColor, this.alphaSeekBar.getProgress(), this.shadowToggle.isChecked());
			}
			// The window closes whether or not a listener is set.
			dismiss();
			return;
		}
		
		// 如果选择的是色块自身
		if (this.selectedSwatch == null) {//没有选中色块
			// First selection: no marker is showing, so there is nothing to hide before marking
			// the tapped swatch.
			this.selectedColor = colorOfDrawable(view.getId());
			// The tapped ImageView becomes selectedSwatch, and its parent swatch layout holds the
			// marker as child 1.
			RelativeLayout swatchLayout = (RelativeLayout) (this.selectedSwatch = (ImageView) view)
			        .getParent();
			swatchLayout.getChildAt(1).setVisibility(View.VISIBLE);
			if (this.listener != null) {
				// Picking the none colour, or any colour under a gradient paint, unchecks and
				// locks the shadow toggle; that uncheck can itself fire onCheckedChanged.
				if (this.paintStyle == R.id.bg_paint_whole
						&& this.selectedColor != this.activity.getResources().getColor(R.color.edit_none)) {
					this.shadowToggle.setClickable(true);
					this.shadowToggle.setBackgroundResource(R.drawable.parts_toogle_bg_shadow);
				}else{
					shadowToggle.setChecked(false);
					shadowToggle.setClickable(false);
					shadowToggle.setBackgroundResource(R.drawable.si_43_text_background_shadow_disable);
				}
				// Sent after the toggle rule so the shadow flag already reflects the new colour.
				this.listener.onColorChanged(this.selectedColor, this.paintStyle , this.shadowToggle.isChecked());
			}
		} else if (this.selectedSwatch.getId() != view.getId()) {
			((RelativeLayout) this.selectedSwatch.getParent()).getChildAt(1)
			        .setVisibility(View.INVISIBLE);
			// A different swatch was tapped: the old marker was hidden above, then the colour is
			// looked up from the new view's id. Tapping the already selected swatch matches
			// neither branch and does nothing.
			this.selectedColor = colorOfDrawable(view.getId());
			RelativeLayout swatchLayout = (RelativeLayout) (this.selectedSwatch = (ImageView) view)
			        .getParent();
			swatchLayout.getChildAt(1).setVisibility(View.VISIBLE);
			if (this.listener != null) {
				if (this.paintStyle == R.id.bg_paint_whole
						&& this.selectedColor != this.activity.getResources().getColor(R.color.edit_none)) {
					this.shadowToggle.setClickable(true);
					this.shadowToggle.setBackgroundResource(R.drawable.parts_toogle_bg_shadow);
				}else{
					shadowToggle.setChecked(false);
					shadowToggle.setClickable(false);
					shadowToggle.setBackgroundResource(R.drawable.si_43_text_background_shadow_disable);
				}
				// Same report as the first-selection branch, carrying the colour, current paint
				// style and the toggle state just adjusted.
				this.listener.onColorChanged(this.selectedColor, this.paintStyle , this.shadowToggle.isChecked());
			}
		}
	}

	/**
	 * Alpha变化时回调
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// This fires for every step of a drag, with progress in the SeekBar's range.
		if (this.listener != null) {
			// This fires for every step of a drag and also for programmatic setProgress calls once
			// the listener is attached.
			this.listener.onAlphaChanged(progress);
		}
	}

	/**
	 * 暂时没有使用
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * 移动结束时回调
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (this.listener != null) {
			// At the end of a drag the listener receives the final value once more, after the
			// per-step calls from onProgressChanged.
			this.listener.onAlphaChanged(seekBar.getProgress());
		}
	}

	
	/**
	 * Sign编辑的返回设定
	 * @return BackgroundSettings
	 */
	public BackgroundSettings getSettings(){
		// Each call builds a new object from live controls: alpha from the SeekBar and the bold
		// flag from the shadow toggle, so it reflects changes made since construction.
		BackgroundSettings settings = new BackgroundSettings();
		settings.paintId = this.paintStyle;
		settings.layoutId = this.layoutStyle;
		settings.shadowColor = this.selectedColor;
		settings.shadowAlpha = this.alphaSeekBar.getProgress();
		settings.bold = this.shadowToggle.isChecked();
		return settings;
	}
	
	/**
	 * Should be called after construction and before the user interacts; a null listener silences
	 * every callback.
	 */
	public void setListener(BgColorListener listener) {
		this.listener = listener;
	}

	/*
	 * ##############start##############
	 * 内部类
	 */
	class PaintClickListener implements View.OnClickListener {
		
		public void onClick(View view) {
			// Paint styles are compared as view ids, so tapping the already selected button does
			// nothing.
			int oldStyle = BgColorPopupWindow.this.paintStyle;
			int newStyle = view.getId();
			ImageView selectedBox = (ImageView)view;
			if (oldStyle != newStyle) {
				ImageView oldBox = (ImageView)BgColorPopupWindow.this.contentView.findViewById(oldStyle);
				// The old button is found by its id in the content view and reset to its
				// unselected image before paintStyle moves on.
				oldBox.setImageResource(getPaintBackground(BgColorPopupWindow.this.paintStyle));
				BgColorPopupWindow.this.paintStyle = newStyle;
				selectedBox.setImageResource(getPaintSelectedBackground(BgColorPopupWindow.this.paintStyle));
				
				// 回调
				if (BgColorPopupWindow.this.listener != null) {
					// This report comes before the toggle rule below, so it carries the shadow
					// state from before the change; if the rule then unchecks the toggle,
					// onCheckedChanged sends a second report with shadow false, unless the colour
					// is none.
					BgColorPopupWindow.this.listener.onColorChanged(BgColorPopupWindow.this.selectedColor, BgColorPopupWindow.this.paintStyle, BgColorPopupWindow.this.shadowToggle.isChecked());
				}
				// 是否有颜色
				if(BgColorPopupWindow.this.paintStyle == R.id.bg_paint_whole
						&& BgColorPopupWindow.this.selectedColor != BgColorPopupWindow.this.activity.getResources().getColor(R.color.edit_none)){
					BgColorPopupWindow.this.shadowToggle.setClickable(true);
					BgColorPopupWindow.this.shadowToggle.setBackgroundResource(R.drawable.parts_toogle_bg_shadow);
				}else{
					BgColorPopupWindow.this.shadowToggle.setChecked(false);
					BgColorPopupWindow.this.shadowToggle.setClickable(false);
					BgColorPopupWindow.this.shadowToggle.setBackgroundResource(R.drawable.si_43_text_background_shadow_disable);
				}
			}
		}
	}
	
	class LayoutClickListener implements View.OnClickListener {

		public void onClick(View view) {
			// Same pattern as PaintClickListener, but a layout change has no effect on the shadow
			// toggle and only onLayoutChanged is sent.
			int oldStyle = BgColorPopupWindow.this.layoutStyle;
			int newStyle = view.getId();
			ImageView selectedBox = (ImageView)view;
			if (oldStyle != newStyle) {
				ImageView oldBox = (ImageView)BgColorPopupWindow.this.contentView.findViewById(oldStyle);
				// The old layout button is restored to its plain image before the new one is
				// marked selected.
				oldBox.setImageResource(getLayoutBackground(BgColorPopupWindow.this.layoutStyle));
				BgColorPopupWindow.this.layoutStyle = newStyle;
				selectedBox.setImageResource(getLayoutSelectedBackground(BgColorPopupWindow.this.layoutStyle));
				// 回调
				if (BgColorPopupWindow.this.listener != null) {
					BgColorPopupWindow.this.listener.onLayoutChanged(BgColorPopupWindow.this.layoutStyle);
				}
			}
		}
	}
	
	/**
	 * Callbacks are made on the UI thread from click, seek and toggle handlers; onConfirm receives
	 * the tapped button id, either R.id.ok or R.id.cancel.
	 */
	public interface BgColorListener {

		/**
		 * paintId is a view id of a paint button, and shadow is the toggle state at the moment of
		 * the call.
		 */
		public void onColorChanged(int color, int paintId, boolean shadow);

		/**
		 * layoutId is the view id of the chosen layout button.
		 */
		public void onLayoutChanged(int layoutId);
		
		/**
		 * alpha is the SeekBar progress in the SeekBar's own range.
		 */
		public void onAlphaChanged(int alpha);
		
		public void onConfirm(int buttonId, int paintId, int layoutId, int color, int alpha, boolean shadow);
	}
	
	/**
	 * Maps a paint button id to its unselected image; any id outside the seven buttons gets the
	 * none image.
	 */
	private int getPaintBackground(int paintStyle){
		int resId = 0;
		switch (paintStyle) {
		case R.id.bg_paint_whole:
			resId = R.drawable.si_41_text_background_paint_whole;
			break;
		case R.id.bg_paint_gradation_left_right:
			resId = R.drawable.si_41_text_background_paint_gradation_leftright;
			break;
		case R.id.bg_paint_gradation_top_bottom:
			resId = R.drawable.si_41_text_background_paint_gradation_topbottom;
			break;
		case R.id.bg_paint_gradation_left:
			resId = R.drawable.si_41_text_background_paint_gradation_left;
			break;
		case R.id.bg_paint_gradation_right:
			resId = R.drawable.si_41_text_background_paint_gradation_right;
			break;
		case R.id.bg_paint_gradation_top:
			resId = R.drawable.si_41_text_background_paint_gradation_top;
			break;
		case R.id.bg_paint_gradation_bottom:
			resId = R.drawable.si_41_text_background_paint_gradation_bottom;
			break;
		default:
			// PAINT_N
			resId = R.drawable.si_41_text_background_paint_none;
			break;
		}
		return resId;
	}
	
	/**
	 * Selected counterpart of getPaintBackground, with the same fallback to the none image; init
	 * uses it to mark the starting paint style.
	 */
	private int getPaintSelectedBackground(int paintStyle){
		int resId = 0;
		switch (paintStyle) {
		case R.id.bg_paint_whole:
			resId = R.drawable.si_41_text_background_paint_whole_selected;
			break;
		case R.id.bg_paint_gradation_left_right:
			resId = R.drawable.si_41_text_background_paint_gradation_leftright_selected;
			break;
		case R.id.bg_paint_gradation_top_bottom:
			resId = R.drawable.si_41_text_background_paint_gradation_topbottom_selected;
			break;
		case R.id.bg_paint_gradation_left:
			resId = R.drawable.si_41_text_background_paint_gradation_left_selected;
			break;
		case R.id.bg_paint_gradation_right:
			resId = R.drawable.si_41_text_background_paint_gradation_right_selected;
			break;
		case R.id.bg_paint_gradation_top:
			resId = R.drawable.si_41_text_background_paint_gradation_top_selected;
			break;
		case R.id.bg_paint_gradation_bottom:
			resId = R.drawable.si_41_text_background_paint_gradation_bottom_selected;
			break;
		default:
			resId = R.drawable.si_41_text_background_paint_none_selected;
			break;
		}
		return resId;
	}
	
	/**
	 * Maps a layout button id to its unselected image; an unknown id falls back to the fit image.
	 */
	private int getLayoutBackground(int layoutStyle){
		int resId = 0;
		switch (layoutStyle) {
		case R.id.bg_layout_fit:
			resId = R.drawable.si_42_text_background_layout_fit;
			break;
		case R.id.bg_layout_horizon:
			resId = R.drawable.si_42_text_background_layout_horizon;
			break;
		case R.id.bg_layout_vertical:
			resId = R.drawable.si_42_text_background_layout_vertical;
			break;
		default:
			resId = R.drawable.si_42_text_background_layout_fit;
			break;
		}
		return resId;
	}
	
	/**
	 * Selected counterpart of getLayoutBackground; init calls it with the starting layoutStyle,
	 * and an unknown id still yields the fit selected image.
	 */
	private int getLayoutSelectedBackground(int layoutStyle){
		int resId = 0;
		switch (layoutStyle) {
		case R.id.bg_layout_fit:
			resId = R.drawable.si_42_text_background_layout_fit_selected;
			break;
		case R.id.bg_layout_horizon:
			resId = R.drawable.si_42_text_background_layout_horizon_selected;
			break;
		case R.id.bg_layout_vertical:
			resId = R.drawable.si_42_text_background_layout_vertical_selected;
			break;
		default:
			resId = R.drawable.si_42_text_background_layout_fit_selected;
			break;
		}
		return resId;
	}
	/* #############end################ */
}
