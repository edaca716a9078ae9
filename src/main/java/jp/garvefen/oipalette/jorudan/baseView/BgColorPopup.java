/*
 * Shows a popup, built from a landscape layout, where the user picks a text background: a paint
 * style, a layout style, a color swatch, an alpha value and a shadow on/off toggle. The
 * constructor copies starting values from a BackgroundSettings, and setupViews then inflates the
 * swatches, wires the listeners and sizes the controls from one bitmap width and the display
 * metrics. Each click or seek-bar move updates the fields and, once setListener has supplied a
 * BgColorListener, reports the change to it. OK or Cancel reports the whole state through
 * onConfirm and dismisses the popup. getSettings packs the current state back into a new
 * BackgroundSettings.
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
 * making background setting view
 */
public class BgColorPopup extends PopupWindow implements View.OnClickListener, 
    SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    
    private Activity activity;
    /**
     * Null until setListener is called, so every callback checks it first; changes made while it
     * is null are never reported.
     */
    private BgColorPopupWindow.BgColorListener listener;
    private View contentView;
    private LinearLayout colorList;
    /**
     * Drawable ids in display order; createSwatchView also reuses each one as the id of its swatch
     * view.
     */
    private List<Integer> colorIds;
    /**
     * The swatch whose frame is shown; onClick hides this frame before it moves the selection.
     */
    private ImageView selectedSwatch;
    private SeekBar alphaSeekBar;
    private ToggleButton shadowToggle;
    
    /**
     * Packed color int from a color resource; it is matched against colorForSwatch results to find
     * the selected swatch.
     */
    private int bgColor;
    /**
     * Used only to set the seek bar's starting position; afterwards the current alpha is read from
     * alphaSeekBar.
     */
    private int alpha;
    /**
     * Starting state of the shadow toggle only; later reads use shadowToggle.isChecked().
     */
    private boolean shadowOn;
    /**
     * Holds the view id of the selected paint icon, so it is both the saved choice and the key
     * passed to findViewById to find that icon.
     */
    private int paintType = R.id.bg_paint_whole;
    private int layoutType = R.id.bg_layout_fit;
    /**
     * Pixel width of one decoded swatch bitmap, set in setupViews; it sizes the swatches, their
     * focus frames and the shadow toggle.
     */
    private int swatchSize;
    
    /**
     * Field mapping from the settings: shadowColor becomes bgColor, shadowAlpha becomes alpha and
     * bold becomes shadowOn; getSettings writes the same mapping back.
     */
    public BgColorPopup(Activity act, BackgroundSettings settings) {
        super();
        activity = act;
        bgColor = settings.shadowColor;
        alpha = settings.shadowAlpha;
        shadowOn = settings.bold;
        paintType = settings.paintId;
        layoutType = settings.layoutId;
        LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.edit_text_bg_color_popupwindow_land, null);
        // Must run last, because setupViews reads contentView and all the fields set above.
        setupViews();
    }
    
    /**
     * get color for swatch
     * @param id swatch id
     * @return color
     */
    private int colorForSwatch(int id) {
        // Unknown ids fall through and return 0. Swatch selection compares these colors with
        // bgColor, so an unknown id matches only a stored color of 0.
        int ret = 0;
        Resources res = activity.getResources();
        // Every id that buildSwatchIds adds has a case here, so no listed swatch reaches the
        // default; display order comes from buildSwatchIds, not from the order of these cases.
        switch (id) {
        case R.drawable.si_31_text_color_none:
            ret = res.getColor(R.color.edit_none);
            break;
        case R.drawable.si_31_text_color_white:
            ret = res.getColor(R.color.edit_white);
            break;
        case R.drawable.si_31_text_color_gray:
            ret = res.getColor(R.color.edit_gray);
            break;
        case R.drawable.si_31_text_color_black:
            ret = res.getColor(R.color.edit_black);
            break;
        case R.drawable.si_31_text_color_camel:
            ret = res.getColor(R.color.edit_camel);
            break;
        case R.drawable.si_31_text_color_brown:
            ret = res.getColor(R.color.edit_brown);
            break;
        case R.drawable.si_31_text_color_cream:
            ret = res.getColor(R.color.edit_cream);
            break;
        case R.drawable.si_31_text_color_yellow:
            ret = res.getColor(R.color.edit_yelow);
            break;
        case R.drawable.si_31_text_color_aqua:
            ret = res.getColor(R.color.edit_aque);
            break;
        case R.drawable.si_31_text_color_red:
            ret = res.getColor(R.color.edit_red);
            break;
        case R.drawable.si_31_text_color_mossgreen:
            ret = res.getColor(R.color.edit_mossgreen);
            break;
        case R.drawable.si_31_text_color_green:
            ret = res.getColor(R.color.edit_green);
            break;
        case R.drawable.si_31_text_color_blue:
            ret = res.getColor(R.color.edit_blue);
            break;
        case R.drawable.si_31_text_color_navyblue:
            ret = res.getColor(R.color.edit_navyblue);
            break;
        case R.drawable.si_31_text_color_violet:
            ret = res.getColor(R.color.edit_violet);
            break;
        case R.drawable.si_31_text_color_burgundy:
            ret = res.getColor(R.color.edit_burgundy);
            break;
        case R.drawable.si_31_text_color_turquoise:
            ret = res.getColor(R.color.edit_turquoise);
            break;
        case R.drawable.si_31_text_color_lavender:
            ret = res.getColor(R.color.edit_lavender);
            break;
        case R.drawable.si_31_text_color_mint:
            ret = res.getColor(R.color.edit_mint);
            break;
        case R.drawable.si_31_text_color_pink:
            ret = res.getColor(R.color.edit_pink);
            break;
        case R.drawable.si_31_text_color_russet:
            ret = res.getColor(R.color.edit_russet);
            break;
        case R.drawable.si_31_text_color_orange:
            ret = res.getColor(R.color.edit_orange);
            break;
        case R.drawable.si_31_text_color_magenta:
            ret = res.getColor(R.color.edit_mazenta);
            break;
        case R.drawable.si_31_text_color_peach:
            ret = res.getColor(R.color.edit_peach);
            break;
        case R.drawable.si_31_text_color_purple:
            ret = res.getColor(R.color.edit_purple);
            break;
        case R.drawable.si_31_text_color_yellowgreen:
            ret = res.getColor(R.color.edit_yellowgreen);
            break;
        case R.drawable.si_31_text_color_olive:
            ret = res.getColor(R.color.edit_olive);
            break;
        case R.drawable.si_31_text_color_brightgreen:
            ret = res.getColor(R.color.edit_brightgreen);
            break;
        case R.drawable.si_31_text_color_brightyellow:
            ret = res.getColor(R.color.edit_brightyelow);
            break;
        default:
            break;
        }
        
        return ret;
    }
    
    /**
     * making color list
     * @return color ids
     */
    private List<Integer> buildSwatchIds() {
        // Order here is the order swatches are added to bg_color_list; a new swatch also needs a
        // case in colorForSwatch, or it resolves to color 0.
        List<Integer> ret = new ArrayList<Integer>();
        ret.add(R.drawable.si_31_text_color_none);
        ret.add(R.drawable.si_31_text_color_white);
        ret.add(R.drawable.si_31_text_color_gray);
        ret.add(R.drawable.si_31_text_color_black);
        ret.add(R.drawable.si_31_text_color_camel);
        ret.add(R.drawable.si_31_text_color_brown);
        ret.add(R.drawable.si_31_text_color_cream);
        ret.add(R.drawable.si_31_text_color_yellow);
        ret.add(R.drawable.si_31_text_color_brightyellow);
        ret.add(R.drawable.si_31_text_color_orange);
        ret.add(R.drawable.si_31_text_color_red);
        ret.add(R.drawable.si_31_text_color_peach);
        ret.add(R.drawable.si_31_text_color_pink);
        ret.add(R.drawable.si_31_text_color_magenta);
        ret.add(R.drawable.si_31_text_color_russet);
        ret.add(R.drawable.si_31_text_color_burgundy);
        ret.add(R.drawable.si_31_text_color_lavender);
        ret.add(R.drawable.si_31_text_color_purple);
        ret.add(R.drawable.si_31_text_color_violet);
        ret.add(R.drawable.si_31_text_color_navyblue);
        ret.add(R.drawable.si_31_text_color_blue);
        ret.add(R.drawable.si_31_text_color_aqua);
        ret.add(R.drawable.si_31_text_color_turquoise);
        ret.add(R.drawable.si_31_text_color_mint);
        ret.add(R.drawable.si_31_text_color_yellowgreen);
        ret.add(R.drawable.si_31_text_color_green);
        ret.add(R.drawable.si_31_text_color_mossgreen);
        ret.add(R.drawable.si_31_text_color_olive);
        ret.add(R.drawable.si_31_text_color_brightgreen);
        return ret;
    }
    
    /**
     * making a view for swatch
     * @param id swatch id
     * @return view
     */
    private View createSwatchView(int id) {
        // Inflated with no parent and added to colorList later by setupViews.
        RelativeLayout retLayout = (RelativeLayout) LayoutInflater.from(activity).inflate(
            R.layout.edit_sign_color, null);
        retLayout.setTag(id);
        
        ImageView swatch = (ImageView) retLayout.findViewById(R.id.sign_color);
        // The drawable id becomes the view id, so onClick can pass v.getId() straight to
        // colorForSwatch, and comparing ids compares swatches.
        swatch.setId(id);
        swatch.setImageResource(id);
        // change width & height
        ViewGroup.LayoutParams params = swatch.getLayoutParams();
        // Both sides are set to swatchSize, so every swatch is a square as wide as the decoded
        // aqua bitmap.
        params.height = swatchSize;
        params.width = swatchSize;
        swatch.setLayoutParams(params);
        swatch.setOnClickListener(this);
        
        // change frame size
        FrameLayout frame = (FrameLayout) retLayout.findViewById(R.id.focus_frame);
        // findViewById on a view whose own id matches returns that view, so this reads the frame's
        // own params; the cast requires the frame to be a direct child of the RelativeLayout.
        RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) frame.findViewById(R.id.focus_frame)
                        .getLayoutParams();
        frameParams.width = swatchSize;
        frameParams.height = swatchSize;
        frame.setLayoutParams(frameParams);
        
        // set selected view
        if (colorForSwatch(id) == bgColor) {
            // Child 1 of the inflated container is the selection frame, so this relies on the
            // child order in edit_sign_color. Every swatch whose color equals bgColor shows the
            // frame. selectedSwatch keeps the last such swatch in list order. If nothing matches,
            // selectedSwatch stays null and the first click takes the null branch in onClick.
            retLayout.getChildAt(1).setVisibility(View.VISIBLE);
            selectedSwatch = swatch;
        } else {
            retLayout.getChildAt(1).setVisibility(View.INVISIBLE);
        }
        
        return retLayout;
    }
    
    /**
     * setup views
     */
    private void setupViews() {
    
        // get swatch size
        // All swatch and toggle sizes follow the pixel width of this one decoded bitmap, so every
        // swatch drawable is assumed to share that width.
        swatchSize = BitmapFactory.decodeResource(activity.getResources(), 
            R.drawable.si_31_text_color_aqua).getWidth();
        // Only the width is kept, so the decoded bitmap has no references left; this call asks the
        // runtime to collect it.
        System.gc();
        
        // cancel / ok button
        contentView.findViewById(R.id.cancel).setOnClickListener(this);
        contentView.findViewById(R.id.ok).setOnClickListener(this);
        
        // paint tag
        contentView.findViewById(R.id.bg_paint_whole).setOnClickListener(
            new PaintClickListener());
        contentView.findViewById(R.id.bg_paint_gradation_left_right).setOnClickListener(
            new PaintClickListener());
        contentView.findViewById(R.id.bg_paint_gradation_top_bottom).setOnClickListener(
            new PaintClickListener());
        contentView.findViewById(R.id.bg_paint_gradation_left).setOnClickListener(
            new PaintClickListener());
        contentView.findViewById(R.id.bg_paint_gradation_right).setOnClickListener(
            new PaintClickListener());
        contentView.findViewById(R.id.bg_paint_gradation_top).setOnClickListener(
            new PaintClickListener());
        contentView.findViewById(R.id.bg_paint_gradation_bottom).setOnClickListener(
            new PaintClickListener());
        // layout tag
        contentView.findViewById(R.id.bg_layout_fit).setOnClickListener(new LayoutClickListener());
        contentView.findViewById(R.id.bg_layout_horizon).setOnClickListener(
            new LayoutClickListener());
        contentView.findViewById(R.id.bg_layout_vertical).setOnClickListener(
            new LayoutClickListener());
        // change selected paint & layout icon
        ImageView temp = (ImageView) contentView.findViewById(layoutType);
        temp.setImageResource(selectedLayoutIcon(layoutType));
        temp = (ImageView) contentView.findViewById(paintType);
        temp.setImageResource(selectedPaintIcon(paintType));
        // make color swatches
        colorList = (LinearLayout) contentView.findViewById(R.id.bg_color_list);
        // color ids
        colorIds = buildSwatchIds();
        // One inflated swatch per id; while building them, createSwatchView may set
        // selectedSwatch.
        for (int i = 0; i < colorIds.size(); i++) {
            colorList.addView(createSwatchView(colorIds.get(i)));
        }
        
        // alpha seek bar
        alphaSeekBar = (SeekBar) contentView.findViewById(R.id.bg_alpha_seekbar);
        alphaSeekBar.setProgressDrawable(contentView.getResources().getDrawable(
            R.drawable.seekbar_edit_sign));
        // Set before the listener is attached, so the starting value is not reported; SeekBar
        // clamps it to its range.
        alphaSeekBar.setProgress(alpha);
        alphaSeekBar.setOnSeekBarChangeListener(this);
        
        // shadow
        shadowToggle = (ToggleButton) contentView.findViewById(R.id.bg_shadow_button);
        shadowToggle.setChecked(shadowOn);
        // The listener is attached before the rule below, so the setChecked(false) there calls
        // onCheckedChanged; during construction listener is still null, so nothing is reported.
        shadowToggle.setOnCheckedChangeListener(this);
        // disable toggle unless paint type is whole and a color is set
        if (paintType != R.id.bg_paint_whole || bgColor == activity.getResources().getColor(
            R.color.edit_none)) {
            shadowToggle.setChecked(false);
            shadowToggle.setClickable(false);
            shadowToggle.setBackgroundResource(R.drawable.si_43_text_background_shadow_disable);
        } else {
            shadowToggle.setClickable(true);
            shadowToggle.setBackgroundResource(R.drawable.parts_toogle_bg_shadow);
        }
        
        TextView tag = (TextView) contentView.findViewById(R.id.text_shadow_tag);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // change width
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(tag.getTextSize());
        // Text width in pixels plus 5 pixels of slack, measured with the tag's own text size.
        float tagWidth = paint.measureText(activity.getResources()
                        .getString(R.string.ID_SIGN_TEXT_SHADOW))
                        + 5;
        
        // The shadow column takes the larger of swatchSize plus 10dp and the label width. Example:
        // density 2, swatch 60 gives 80; a label of 90.4 plus 5 gives 95.4, so the width is 95
        // after truncation.
        int width = (int) (metrics.density * 10 + swatchSize);
        if (width < tagWidth) {
            width = (int) tagWidth;
        }
        LinearLayout shadowLayout = (LinearLayout) contentView.findViewById(R.id.text_shadow_layout);
        RelativeLayout.LayoutParams styleLayout = (RelativeLayout.LayoutParams)shadowLayout.getLayoutParams();
        styleLayout.width = width;
        shadowLayout.setLayoutParams(styleLayout);
        // modify toggle size
        LinearLayout.LayoutParams shadowLayoutParams = (LinearLayout.LayoutParams) shadowToggle
        .getLayoutParams();
        shadowLayoutParams.width = swatchSize;
        shadowLayoutParams.height = swatchSize;
        shadowToggle.setLayoutParams(shadowLayoutParams);
        
        // alpha bar parent calc
        int parentWidth = metrics.widthPixels > metrics.heightPixels ? metrics.widthPixels
                        : metrics.heightPixels;
        parentWidth = (int) (parentWidth / 2 - width - metrics.density * 5);
        LinearLayout alphaLayout = (LinearLayout) contentView.findViewById(R.id.bg_alpha_parent);
        RelativeLayout.LayoutParams alphaLayoutparam = (RelativeLayout.LayoutParams) alphaLayout
                        .getLayoutParams();
        alphaLayoutparam.width = parentWidth;
        alphaLayout.setLayoutParams(alphaLayoutparam);

        // Sized to the full width and its content height; not focusable, so it takes no key focus.
        // The transparent drawable gives it a background without covering anything.
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shared by the seven paint icons; the clicked view's id becomes the new paintType.
     */
    class PaintClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int newId = v.getId();
            ImageView img = (ImageView) v;
            // Clicking the current style returns early, so it sends no report and leaves the
            // toggle unchanged.
            if (paintType == newId) {
                // not change icon
                return;
            }

            // change before paint icon
            ImageView imgbefore = (ImageView) contentView.findViewById(paintType);
            // Must run before paintType is overwritten, since the old id is needed to find and
            // reset the old icon.
            imgbefore.setImageResource(paintIcon(paintType));
            paintType = newId;
            // change new paint icon
            img.setImageResource(selectedPaintIcon(paintType));
            // call listener
            if (listener != null) {
                // Sent before the shadow rule below. If the rule then unchecks a checked toggle,
                // onCheckedChanged sends a second report with the shadow off.
                listener.onColorChanged(bgColor, paintType, shadowToggle.isChecked());
            }

            // modify shadow toggle enable / disable
            if (!(paintType == R.id.bg_paint_whole)
                || (bgColor == activity.getResources().getColor(R.color.edit_none))) {
                shadowToggle.setChecked(false);
                shadowToggle.setClickable(false);
                shadowToggle.setBackgroundResource(R.drawable.si_43_text_background_shadow_disable);
            } else {
                shadowToggle.setClickable(true);
                shadowToggle.setBackgroundResource(R.drawable.parts_toogle_bg_shadow);
            }
        }
    }

    /**
     * Shared by the three layout icons; layout has no effect on the shadow rule, so only
     * onLayoutChanged is reported.
     */
    class LayoutClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int newId = v.getId();
            ImageView img = (ImageView) v;
            if (layoutType == newId) {
                // not change icon
                return;
            }

            // change before layout icon
            ImageView imgbefore = (ImageView) contentView.findViewById(layoutType);
            imgbefore.setImageResource(layoutIcon(layoutType));
            layoutType = newId;
            // change new layout icon
            img.setImageResource(selectedLayoutIcon(layoutType));
            // call listener
            if (listener != null) {
                listener.onLayoutChanged(layoutType);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecek) {
        // apply
        if (listener != null && !(bgColor == activity.getResources().getColor(R.color.edit_none))) {
            listener.onColorChanged(bgColor, paintType, shadowToggle.isChecked());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel reports the current values just as OK does; only the id passed to onConfirm tells
        // them apart.
        if (id == R.id.cancel || id == R.id.ok) {
            // report the result
            if (listener != null) {
                listener.onConfirm(id, paintType, layoutType, bgColor, alphaSeekBar.getProgress(),
                    shadowToggle.isChecked());
            }
            // Runs after the report, so the listener sees the values before the popup closes.
            dismiss();
        } else {
            // Reached when no swatch matched the starting color, so there is no old frame to hide.
            if (selectedSwatch == null) {
                bgColor = colorForSwatch(v.getId());
                selectedSwatch = (ImageView) v;
                // set selected view
                ((RelativeLayout) selectedSwatch.getParent()).getChildAt(1).setVisibility(
                    View.VISIBLE);
                // call listener
                if (listener != null) {
                    listener.onColorChanged(bgColor, paintType, shadowToggle.isChecked());
                }
            } else if (selectedSwatch.getId() == v.getId()) {
                // selected color is same
            } else {
                // remove selected view
                ((RelativeLayout) selectedSwatch.getParent()).getChildAt(1).setVisibility(
                    View.INVISIBLE);
                bgColor = colorForSwatch(v.getId());
                selectedSwatch = (ImageView) v;
                // set selected view
                ((RelativeLayout) selectedSwatch.getParent()).getChildAt(1).setVisibility(
                    View.VISIBLE);
                // call listener
                if (listener != null) {
                    listener.onColorChanged(bgColor, paintType, shadowToggle.isChecked());
                }
            }
            // modify shadow toggle enable / disable
            if (!(paintType == R.id.bg_paint_whole)
                || (bgColor == activity.getResources().getColor(R.color.edit_none))) {
                shadowToggle.setChecked(false);
                shadowToggle.setClickable(false);
                shadowToggle.setBackgroundResource(R.drawable.si_43_text_background_shadow_disable);
            } else {
                shadowToggle.setClickable(true);
                shadowToggle.setBackgroundResource(R.drawable.parts_toogle_bg_shadow);
            }
        }
    }
    
    /**
     * Unselected layout icon; any id other than horizon or vertical gets the fit icon.
     */
    private int layoutIcon(int layout) {
        int ret = R.drawable.si_42_text_background_layout_fit;
        switch (layout) {
        case R.id.bg_layout_horizon:
            ret = R.drawable.si_42_text_background_layout_horizon;
            break;
        case R.id.bg_layout_vertical:
            ret = R.drawable.si_42_text_background_layout_vertical;
            break;
        default:
            break;
        }
        return ret;
    }
    
    /**
     * Selected counterpart of layoutIcon, with the same fallback to fit.
     */
    private int selectedLayoutIcon(int layout) {
        int ret = R.drawable.si_42_text_background_layout_fit_selected;
        switch (layout) {
        case R.id.bg_layout_horizon:
            ret = R.drawable.si_42_text_background_layout_horizon_selected;
            break;
        case R.id.bg_layout_vertical:
            ret = R.drawable.si_42_text_background_layout_vertical_selected;
            break;
        default:
            break;
        }
        return ret;
    }
    
    /**
     * Unselected paint icon; ids outside the seven wired paint views get the none icon. Keep it in
     * step with selectedPaintIcon and the listeners in setupViews.
     */
    private int paintIcon(int paint) {
        int ret = R.drawable.si_41_text_background_paint_none;
        switch (paint) {
        case R.id.bg_paint_whole:
            ret = R.drawable.si_41_text_background_paint_whole;
            break;
        case R.id.bg_paint_gradation_left_right:
            ret = R.drawable.si_41_text_background_paint_gradation_leftright;
            break;
        case R.id.bg_paint_gradation_top_bottom:
            ret = R.drawable.si_41_text_background_paint_gradation_topbottom;
            break;
        case R.id.bg_paint_gradation_left:
            ret = R.drawable.si_41_text_background_paint_gradation_left;
            break;
        case R.id.bg_paint_gradation_right:
            ret = R.drawable.si_41_text_background_paint_gradation_right;
            break;
        case R.id.bg_paint_gradation_top:
            ret = R.drawable.si_41_text_background_paint_gradation_top;
            break;
        case R.id.bg_paint_gradation_bottom:
            ret = R.drawable.si_41_text_background_paint_gradation_bottom;
            break;
        default:
            // none
            break;
        }
        return ret;
    }
    
    /**
     * Selected counterpart of paintIcon, with the same fallback to none.
     */
    private int selectedPaintIcon(int paint) {
        int ret = R.drawable.si_41_text_background_paint_none_selected;
        switch (paint) {
        case R.id.bg_paint_whole:
            ret = R.drawable.si_41_text_background_paint_whole_selected;
            break;
        case R.id.bg_paint_gradation_left_right:
            ret = R.drawable.si_41_text_background_paint_gradation_leftright_selected;
            break;
        case R.id.bg_paint_gradation_top_bottom:
            ret = R.drawable.si_41_text_background_paint_gradation_topbottom_selected;
            break;
        case R.id.bg_paint_gradation_left:
            ret = R.drawable.si_41_text_background_paint_gradation_left_selected;
            break;
        case R.id.bg_paint_gradation_right:
            ret = R.drawable.si_41_text_background_paint_gradation_right_selected;
            break;
        case R.id.bg_paint_gradation_top:
            ret = R.drawable.si_41_text_background_paint_gradation_top_selected;
            break;
        case R.id.bg_paint_gradation_bottom:
            ret = R.drawable.si_41_text_background_paint_gradation_bottom_selected;
            break;
        default:
            // none
            break;
        }
        return ret;
    }
    
    @Override
    public void onProgressChanged(SeekBar seeker, int progres, boolean userTouch) {
        // call listener
        if (listener != null) {
            listener.onAlphaChanged(progres);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // call listener
        if (listener != null) {
            listener.onAlphaChanged(seekBar.getProgress());
        }
    }
    
    public int getRootHeight() {
        // View height is 0 until the root has been laid out, so call this only after the popup is
        // shown and measured.
        LinearLayout root = (LinearLayout) contentView.findViewById(R.id.ef_ct_root);
        return root.getHeight();
    }

    /**
     * Reverse of the constructor's mapping. Alpha and shadow come from the widgets, since the
     * alpha and shadowOn fields are never updated after setup.
     */
    public BackgroundSettings getSettings() {
        BackgroundSettings ret = new BackgroundSettings();

        ret.paintId = paintType;
        ret.layoutId = layoutType;
        ret.shadowColor = bgColor;
        ret.shadowAlpha = alphaSeekBar.getProgress();
        ret.bold = shadowToggle.isChecked();

        return ret;
    }

    public void setListener(BgColorPopupWindow.BgColorListener l) {
        // Replaces any earlier listener; passing null stops all reports.
        listener = l;
    }
}
