/*
 * Builds a full-width, non-focusable popup with a horizontal row of colour swatches, an alpha seek
 * bar and a shadow toggle, all seeded from a BackgroundSettings passed to the constructor. Each
 * swatch's drawable resource ID is also its view ID, so a click can be mapped back to a colour
 * value through colorForDrawable. Swatch clicks, seek bar moves and toggle changes are forwarded
 * to an optional TextColorListener. OK and cancel report the current alpha and shadow state and
 * then dismiss the popup. getSettings reads a snapshot of the current choices.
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
import android.view.WindowManager;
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
 * A popup window for picking colour options.<br>
 */
public class TextColorPopup extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    private Activity activity;
    private View contentView;
    private LinearLayout colorList;
    /**
     * ImageView of the swatch whose focus frame is showing. It stays null if no palette colour
     * equals the initial colour and the user has not clicked a swatch yet.
     */
    private ImageView selectedSwatch;
    private SeekBar alphaSeekBar;
    private ToggleButton shadowButton;
    /**
     * Pixel width of the aqua swatch bitmap. It is used as the side length of every swatch, focus
     * frame and the shadow button, and as the unit for the header width.
     */
    private int swatchSize;
    private TextColorPopup2.TextColorListener listener;
    /**
     * Initial alpha and shadow values, read only while the views are set up. Later reads take the
     * live state from alphaSeekBar and shadowButton instead.
     */
    private int alpha;
    /**
     * Colour value of the highlighted swatch. onClick updates it and getSettings returns it.
     */
    private int selectedColor;
    private boolean shadowEnabled;
    private List<Integer> colorIds;

    /**
     * The settings fields must be copied before initViews runs. createSwatchView compares each
     * swatch against selectedColor, and the seek bar and toggle are seeded from alpha and
     * shadowEnabled.
     */
    public TextColorPopup(Activity activity, BackgroundSettings settings) {
        this.activity = activity;
        selectedColor = settings.color;
        alpha = settings.alpha;
        shadowEnabled = settings.hasShadow;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.edit_text_color_popupwindow_land, null);
        initViews();
    }

    /**
     * Maps a swatch drawable ID to its colour resource value. The switch must cover every ID from
     * buildColorIds. Any unlisted ID returns 0, and onClick would then store 0 as the selected
     * colour. Matching is an exact int comparison, so if two drawables resolve to the same value,
     * both swatches are highlighted at creation and selectedSwatch ends up as the later one.
     */
    private int colorForDrawable(int drawableId) {
        Resources res = activity.getResources();
        switch (drawableId) {
            case R.drawable.si_31_text_color_white:
                return res.getColor(R.color.edit_white);
            case R.drawable.si_31_text_color_gray:
                return res.getColor(R.color.edit_gray);
            case R.drawable.si_31_text_color_black:
                return res.getColor(R.color.edit_black);
            case R.drawable.si_31_text_color_camel:
                return res.getColor(R.color.edit_camel);
            case R.drawable.si_31_text_color_brown:
                return res.getColor(R.color.edit_brown);
            case R.drawable.si_31_text_color_cream:
                return res.getColor(R.color.edit_cream);
            case R.drawable.si_31_text_color_yellow:
                return res.getColor(R.color.edit_yelow);
            case R.drawable.si_31_text_color_brightyellow:
                return res.getColor(R.color.edit_brightyelow);
            case R.drawable.si_31_text_color_orange:
                return res.getColor(R.color.edit_orange);
            case R.drawable.si_31_text_color_red:
                return res.getColor(R.color.edit_red);
            case R.drawable.si_31_text_color_peach:
                return res.getColor(R.color.edit_peach);
            case R.drawable.si_31_text_color_pink:
                return res.getColor(R.color.edit_pink);
            case R.drawable.si_31_text_color_magenta:
                return res.getColor(R.color.edit_mazenta);
            case R.drawable.si_31_text_color_russet:
                return res.getColor(R.color.edit_russet);
            case R.drawable.si_31_text_color_burgundy:
                return res.getColor(R.color.edit_burgundy);
            case R.drawable.si_31_text_color_lavender:
                return res.getColor(R.color.edit_lavender);
            case R.drawable.si_31_text_color_purple:
                return res.getColor(R.color.edit_purple);
            case R.drawable.si_31_text_color_violet:
                return res.getColor(R.color.edit_violet);
            case R.drawable.si_31_text_color_navyblue:
                return res.getColor(R.color.edit_navyblue);
            case R.drawable.si_31_text_color_blue:
                return res.getColor(R.color.edit_blue);
            case R.drawable.si_31_text_color_aqua:
                return res.getColor(R.color.edit_aque);
            case R.drawable.si_31_text_color_turquoise:
                return res.getColor(R.color.edit_turquoise);
            case R.drawable.si_31_text_color_mint:
                return res.getColor(R.color.edit_mint);
            case R.drawable.si_31_text_color_yellowgreen:
                return res.getColor(R.color.edit_yellowgreen);
            case R.drawable.si_31_text_color_green:
                return res.getColor(R.color.edit_green);
            case R.drawable.si_31_text_color_mossgreen:
                return res.getColor(R.color.edit_mossgreen);
            case R.drawable.si_31_text_color_olive:
                return res.getColor(R.color.edit_olive);
            case R.drawable.si_31_text_color_brightgreen:
                return res.getColor(R.color.edit_brightgreen);
        }
        return 0;
    }

    /**
     * List order sets the left-to-right order of the swatches in colorList. There are 28 entries,
     * each with a matching case in colorForDrawable.
     */
    private List<Integer> buildColorIds() {
        List<Integer> colorIDs = new ArrayList<Integer>();
        colorIDs.add(R.drawable.si_31_text_color_white);
        colorIDs.add(R.drawable.si_31_text_color_gray);
        colorIDs.add(R.drawable.si_31_text_color_black);
        colorIDs.add(R.drawable.si_31_text_color_camel);
        colorIDs.add(R.drawable.si_31_text_color_brown);
        colorIDs.add(R.drawable.si_31_text_color_cream);
        colorIDs.add(R.drawable.si_31_text_color_yellow);
        colorIDs.add(R.drawable.si_31_text_color_brightyellow);
        colorIDs.add(R.drawable.si_31_text_color_orange);
        colorIDs.add(R.drawable.si_31_text_color_red);
        colorIDs.add(R.drawable.si_31_text_color_peach);
        colorIDs.add(R.drawable.si_31_text_color_pink);
        colorIDs.add(R.drawable.si_31_text_color_magenta);
        colorIDs.add(R.drawable.si_31_text_color_russet);
        colorIDs.add(R.drawable.si_31_text_color_burgundy);
        colorIDs.add(R.drawable.si_31_text_color_lavender);
        colorIDs.add(R.drawable.si_31_text_color_purple);
        colorIDs.add(R.drawable.si_31_text_color_violet);
        colorIDs.add(R.drawable.si_31_text_color_navyblue);
        colorIDs.add(R.drawable.si_31_text_color_blue);
        colorIDs.add(R.drawable.si_31_text_color_aqua);
        colorIDs.add(R.drawable.si_31_text_color_turquoise);
        colorIDs.add(R.drawable.si_31_text_color_mint);
        colorIDs.add(R.drawable.si_31_text_color_yellowgreen);
        colorIDs.add(R.drawable.si_31_text_color_green);
        colorIDs.add(R.drawable.si_31_text_color_mossgreen);
        colorIDs.add(R.drawable.si_31_text_color_olive);
        colorIDs.add(R.drawable.si_31_text_color_brightgreen);

        return colorIDs;
    }

    /**
     * Inflates one swatch cell. The layout's child at index 1 is taken to be the focus frame that
     * marks the selection, and onClick relies on the same index.
     */
    private View createSwatchView(final int colorId) {
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.edit_sign_color, null);
        view.setTag(colorId);

        ImageView sign = (ImageView) view.findViewById(R.id.sign_color);
        // The ImageView ID is replaced by the drawable ID. This lets onClick recover the colour
        // from v.getId() and tell swatches apart from the ok and cancel buttons.
        sign.setId(colorId);
        sign.setImageResource(colorId);
        ViewGroup.LayoutParams params = sign.getLayoutParams();
        params.height = swatchSize;
        params.width = swatchSize;
        sign.setLayoutParams(params);
        sign.setOnClickListener(this);

        // The focus frame gets the same square size as the swatch, so the frame overlays it
        // exactly.
        FrameLayout frame = (FrameLayout) view.findViewById(R.id.focus_frame);
        RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) frame.findViewById(R.id.focus_frame).getLayoutParams();
        frameParams.height = swatchSize;
        frameParams.width = swatchSize;
        frame.setLayoutParams(frameParams);

        // Highlights the swatch matching the initial colour and records it, so a later click on
        // another swatch can hide this frame.
        if (colorForDrawable(colorId) == selectedColor) {
            view.getChildAt(1).setVisibility(View.VISIBLE);
            selectedSwatch = sign;
        } else {
            view.getChildAt(1).setVisibility(View.INVISIBLE);
        }

        return view;
    }

    private void initViews() {
        // Decodes the bitmap only to read its width, then discards it. The collection request
        // follows because the bitmap is no longer referenced.
        swatchSize = BitmapFactory.decodeResource(activity.getResources(), R.drawable.si_31_text_color_aqua).getWidth(); // Get button size from image
        System.gc();

        contentView.findViewById(R.id.cancel).setOnClickListener(this);
        contentView.findViewById(R.id.ok).setOnClickListener(this);

        colorList = (LinearLayout) contentView.findViewById(R.id.text_color_list);
        LinearLayout colorListHeader = (LinearLayout) contentView.findViewById(R.id.text_color_parent);
        RelativeLayout.LayoutParams edParams = (RelativeLayout.LayoutParams) colorListHeader.getLayoutParams();
        // The header is ten swatches wide; a 48 px swatch gives 480 px.
        edParams.width = swatchSize * 10;
        colorListHeader.setLayoutParams(edParams);

        // IDs are kept in a field, but after this loop the swatches are found through click
        // callbacks rather than this list.
        colorIds = buildColorIds();
        // Create a swatch for each color
        for (int i = 0; i < colorIds.size(); i++) {
            colorList.addView(createSwatchView(colorIds.get(i)));
        }

        alphaSeekBar = (SeekBar) contentView.findViewById(R.id.text_alpha_seekbar);
        alphaSeekBar.setProgressDrawable(contentView.getResources().getDrawable(R.drawable.seekbar_edit_sign));
        // The progress is set before the listener is attached, and listener is still null during
        // construction. So seeding the seek bar does not report an alpha change.
        alphaSeekBar.setProgress(alpha);
        alphaSeekBar.setOnSeekBarChangeListener(this);

        shadowButton = (ToggleButton) contentView.findViewById(R.id.text_shadow_button);
        // As with the seek bar, the initial checked state is applied before the change listener is
        // registered.
        shadowButton.setChecked(shadowEnabled);
        shadowButton.setOnCheckedChangeListener(this);

        TextView tag = (TextView) contentView.findViewById(R.id.text_shadow_tag);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(tag.getTextSize());
        // Text width of the shadow label at the tag's current text size, plus 5 px of slack.
        float tagWidth = paint.measureText(activity.getResources().getString(R.string.ID_SIGN_TEXT_SHADOW)) + 5;
        // The shadow column is the wider of one swatch plus 10 dp and the label width. For
        // example, a 48 px swatch at density 2 gives 68; with a label of 90.5 px, shadowWidth
        // becomes 90.
        int swatchSpace = (int) (swatchSize + (dm.density * 10));
        int shadowWidth = (swatchSpace < tagWidth) ? (int) tagWidth : swatchSpace;
        LinearLayout shadowLayout = (LinearLayout) contentView.findViewById(R.id.text_shadow_layout);
        edParams = (RelativeLayout.LayoutParams) shadowLayout.getLayoutParams();
        edParams.width = shadowWidth;
        shadowLayout.setLayoutParams(edParams);

        // The toggle is sized to the same square as a swatch so it lines up with the colour row.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) shadowButton.getLayoutParams();
        params.height = swatchSize;
        params.width = swatchSize;
        shadowButton.setLayoutParams(params);

        // Configure the Popup window.
        setContentView(contentView);
        // Spans the full width and wraps its height. The popup does not take focus, so key input
        // stays with the underlying window.
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(false);
        // A background drawable is required here. Transparent lets the inflated layout's own
        // background show.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Returns the height of the popup's root layout.
     *
     * @return root layout height.
     */
    public int getColorListHeight() {
        // Measured height of the root layout. It reads 0 until the popup has been laid out, so
        // callers should ask after it is shown.
        LinearLayout root = (LinearLayout) contentView.findViewById(R.id.ef_ct_root);
        return root.getHeight();
    }

    /**
     * Returns popup window settings.
     *
     * @return popup window settings.
     */
    public BackgroundSettings getSettings() {
        // Alpha and shadow come from the widgets rather than the fields, so any user edits are
        // reflected. The colour comes from selectedColor.
        BackgroundSettings settings = new BackgroundSettings();
        settings.color = selectedColor;
        settings.alpha = alphaSeekBar.getProgress();
        settings.hasShadow = shadowButton.isChecked();
        return settings;
    }

    /**
     * Set popup window's listener.
     *
     * @param listener listener.
     */
    public void setListener(TextColorPopup2.TextColorListener listener) {
        this.listener = listener;
    }

    // CompoundButton.OnCheckedChangeListener

    /**
     * On shadow button Listener.
     *
     * @param buttonView button.
     * @param isChecked  true if shadow enabled, false otherwise.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only reports the new state. The value is read again from the button when settings or
        // confirmation are requested.
        if (null != listener) {
            listener.onShadowChanged(isChecked);
        }
    }

    // View.OnClickListener

    /**
     * On color clicked Listener.
     *
     * @param v color view.
     */
    @Override
    public void onClick(View v) {
        // The ok and cancel IDs are handled first. Any other click is treated as a swatch, and v
        // is assumed to be the swatch ImageView carrying a drawable ID.
        int id = v.getId();
        if (id == R.id.cancel || id == R.id.ok) {
            // Both buttons send onConfirmed with the clicked ID, and the listener tells them
            // apart. Neither one restores the previous settings here, and the popup is dismissed
            // whether or not a listener is set.
            if (null != listener)
                listener.onConfirmed(v.getId(), alphaSeekBar.getProgress(), shadowButton.isChecked());
            dismiss();
        } else {
            // Three cases. With no swatch highlighted, the clicked one is highlighted and
            // reported. With a different swatch highlighted, the highlight moves and the new
            // colour is reported. Clicking the already highlighted swatch changes nothing and
            // sends no callback.
            if (selectedSwatch == null) {
                selectedColor = colorForDrawable(v.getId());
                selectedSwatch = (ImageView) v;
                ((RelativeLayout) selectedSwatch.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                if (null != listener)
                    listener.onColorSelected(selectedColor, shadowButton.isChecked());

            } else if (selectedSwatch.getId() != v.getId()) {
                ((RelativeLayout) selectedSwatch.getParent()).getChildAt(1).setVisibility(View.INVISIBLE);

                // The old frame is hidden before selectedSwatch is reassigned, because afterwards
                // the reference to the previous cell is lost.
                selectedColor = colorForDrawable(v.getId());
                selectedSwatch = (ImageView) v;
                ((RelativeLayout) selectedSwatch.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                if (null != listener)
                    listener.onColorSelected(selectedColor, shadowButton.isChecked());
            }


        }

    }

    // SeekBar.OnSeekBarChangeListener

    /**
     * On alpha seek bar progress changed Listener.
     *
     * @param seekBar  alpha seekbar.
     * @param progress progress.
     * @param fromUser true if from user, false otherwise.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for every progress step, including changes made in code once the listener is
        // attached.
        if (null != listener)
            listener.onTextAlphaChanged(progress);
    }

    /**
     * Nothing is needed when dragging starts; updates are sent from onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * On alpha seek bar stop tracking touch Listener.
     *
     * @param seekBar  alpha seekbar.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends the final value when the drag ends. The listener may receive the same progress
        // twice, once from the last onProgressChanged and once here.
        if (null != listener)
            listener.onTextAlphaChanged(seekBar.getProgress());
    }

}
