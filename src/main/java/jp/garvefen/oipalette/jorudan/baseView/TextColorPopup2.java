/*
 * Popup window where the user picks a text color from a row of swatches, a text alpha on a seek
 * bar and a shadow on/off toggle. The constructor copies the initial values from a
 * BackgroundSettings and builds the views in initView. Each swatch image carries its drawable
 * resource ID as its view ID, and resolveColor turns that ID into a color. Clicks, seek-bar moves
 * and toggle changes are forwarded to an optional TextColorListener, and OK or cancel reports the
 * final alpha and shadow and dismisses the popup. getSettings reads the chosen color from a field
 * and the alpha and shadow straight from the widgets.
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
 * 文変装飾のポップアップウィンドウ
 */
public class TextColorPopup2 extends PopupWindow implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    /** ポップアップウィンドウのコンテンツ */
    private View contentView;

    /** リスナ */
    private TextColorListener listener;

    /** アクティビティ */
    private Activity activity;

    /** 選択色 */
    private ImageView selectedSign = null;

    /** サイズ */
    private int signSize;

    /** 色リスト */
    private List<Integer> colors;

    /** 透明度 */
    private int alpha;

    /** シャドウの有無 */
    private boolean shadow;

    /** 選択色 */
    private int color;

    /**
     * Holds one inflated cell per entry of colors, in list order, so the list order is the
     * on-screen order.
     */
    private LinearLayout colorContainer;
    /**
     * After initView the seek bar's progress, not the alpha field, is the current alpha;
     * getSettings and onConfirmed both read it here.
     */
    private SeekBar alphaSeekBar;
    /**
     * After initView the toggle's checked state, not the shadow field, is the current shadow
     * setting.
     */
    private ToggleButton shadowToggle;

    /**
     * 選択色を変更したときのリスナ
     */
    public interface TextColorListener {

        /** 選択色が変更されたとき */
        public void onColorSelected(int color, boolean hasShadow);

        /** シャドウの設定が変更されたとき */
        public void onShadowChanged(boolean hasShadow);

        /** 透明度が変更されたとき */
        public void onTextAlphaChanged(int alpha);

        /** OKまたはキャンセルが押されたとき */
        public void onConfirmed(int buttonId, int alpha, boolean hasShadow);
    }

    /**
     * コンストラクタ.
     *
     * @param activity アクティビティ
     * @param sett 初期設定
     */
    public TextColorPopup2(Activity activity, BackgroundSettings sett) {

        // These fields must be set before initView runs, because initView and createColorCell read
        // color, alpha and shadow to preselect the swatch, seek bar and toggle.
        this.activity = activity;
        this.color = sett.color;
        this.alpha = sett.alpha;
        this.shadow = sett.hasShadow;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contentView = inflater.inflate(R.layout.edit_text_color_popupwindow_port, null);
        initView();
    }

    /**
     * レイアウト初期化.
     */
    private void initView() {

        // The bitmap is decoded only to learn its pixel width at the current density; that width
        // becomes the side of every swatch, every focus frame and the shadow toggle.
        signSize = BitmapFactory.decodeResource(activity.getResources(), R.drawable.si_31_text_color_aqua).getWidth();
        System.gc();
        // キャンセルボタンとOKボタン
        contentView.findViewById(R.id.cancel).setOnClickListener(this);
        contentView.findViewById(R.id.ok).setOnClickListener(this);

        // 色リスト
        colorContainer = (LinearLayout) contentView.findViewById(R.id.text_color_list);
        // Every drawable ID added here needs a matching case in resolveColor; otherwise that
        // swatch resolves to 0.
        colors = createColorList();
        for (int i = 0; i < colors.size(); i++) {
            colorContainer.addView(createColorCell(colors.get(i)));
        }

        // 透明度
        alphaSeekBar = (SeekBar) contentView.findViewById(R.id.text_alpha_seekbar);
        // スタイルを変える
        // Progress is set before the listener is attached below, so the initial alpha does not
        // fire onTextAlphaChanged.
        alphaSeekBar.setProgressDrawable(contentView.getResources().getDrawable(R.drawable.seekbar_edit_sign));
        // 位置を先に決める
        alphaSeekBar.setProgress(alpha);
        // リスナ
        alphaSeekBar.setOnSeekBarChangeListener(this);

        // シャドウのトグルボタン
        shadowToggle = (ToggleButton) contentView.findViewById(R.id.text_shadow_button);
        // Checked state is set before the listener is attached, so the initial shadow value does
        // not fire onShadowChanged.
        shadowToggle.setChecked(shadow);
        shadowToggle.setOnCheckedChangeListener(this);
        // シャドウ表示欄の幅を、ラベルの文字幅と色ボタンの幅の大きい方に合わせる
        TextView shadowLabel = (TextView) contentView.findViewById(R.id.text_shadow_tag);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(shadowLabel.getTextSize());
        // Adds 5 pixels of margin to the measured label text width.
        float labelWidth = paint.measureText(activity.getResources().getString(R.string.ID_SIGN_TEXT_SHADOW)) + 5;
        // The wider of swatch plus 10 dp and label text. For example, signSize 60 at density 2.0
        // gives 80; a label measuring 90.4 gives labelWidth 95.4, so the width becomes 95.
        int shadowWidth = (int) (signSize + (metrics.density * 10));
        if (shadowWidth < labelWidth) shadowWidth = (int) labelWidth;
        LinearLayout shadowLayout = (LinearLayout) contentView.findViewById(R.id.text_shadow_layout);
        // The cast requires the shadow layout's parent in the inflated layout to be a
        // RelativeLayout; any other parent throws ClassCastException here.
        RelativeLayout.LayoutParams layParams = (RelativeLayout.LayoutParams) shadowLayout.getLayoutParams();
        layParams.width = shadowWidth;
        shadowLayout.setLayoutParams(layParams);

        // シャドウのトグルボタンのサイズ
        LinearLayout.LayoutParams toggleParams = (LinearLayout.LayoutParams) shadowToggle.getLayoutParams();
        toggleParams.width = signSize;
        toggleParams.height = signSize;
        shadowToggle.setLayoutParams(toggleParams);

        // ウィンドウ生成
        setContentView(contentView);
        // The popup spans the full width, and its height follows the content.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-focusable popup does not take input focus from the activity window.
        setFocusable(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * 色リストの中身.
     *
     * @return 色のリソースIDリスト.
     */
    private List<Integer> createColorList() {
        // Returns drawable resource IDs, not colors; resolveColor performs the conversion.
        List<Integer> imgs = new ArrayList<Integer>();
        imgs.add(R.drawable.si_31_text_color_white);
        imgs.add(R.drawable.si_31_text_color_gray);
        imgs.add(R.drawable.si_31_text_color_black);
        imgs.add(R.drawable.si_31_text_color_camel);
        imgs.add(R.drawable.si_31_text_color_brown);
        imgs.add(R.drawable.si_31_text_color_cream);
        imgs.add(R.drawable.si_31_text_color_yellow);
        imgs.add(R.drawable.si_31_text_color_brightyellow);
        imgs.add(R.drawable.si_31_text_color_orange);
        imgs.add(R.drawable.si_31_text_color_red);
        imgs.add(R.drawable.si_31_text_color_peach);
        imgs.add(R.drawable.si_31_text_color_pink);
        imgs.add(R.drawable.si_31_text_color_magenta);
        imgs.add(R.drawable.si_31_text_color_russet);
        imgs.add(R.drawable.si_31_text_color_burgundy);
        imgs.add(R.drawable.si_31_text_color_lavender);
        imgs.add(R.drawable.si_31_text_color_purple);
        imgs.add(R.drawable.si_31_text_color_violet);
        imgs.add(R.drawable.si_31_text_color_navyblue);
        imgs.add(R.drawable.si_31_text_color_blue);
        imgs.add(R.drawable.si_31_text_color_aqua);
        imgs.add(R.drawable.si_31_text_color_turquoise);
        imgs.add(R.drawable.si_31_text_color_mint);
        imgs.add(R.drawable.si_31_text_color_yellowgreen);
        imgs.add(R.drawable.si_31_text_color_green);
        imgs.add(R.drawable.si_31_text_color_mossgreen);
        imgs.add(R.drawable.si_31_text_color_olive);
        imgs.add(R.drawable.si_31_text_color_brightgreen);
        return imgs;
    }

    /**
     * Resource ID の色画像から実際の色を転換する
     */
    private int resolveColor(int drawableId) {
        // An ID with no case falls through and returns 0, which as an ARGB int is fully
        // transparent black.
        int result = 0;
        Resources res = this.activity.getResources();
        // A switch on R.drawable fields compiles only while those fields are constant expressions,
        // as they are in an application module.
        switch(drawableId){
        case R.drawable.si_31_text_color_white:
            result = res.getColor(R.color.edit_white);
            break;
        case R.drawable.si_31_text_color_gray:
            result = res.getColor(R.color.edit_gray);
            break;
        case R.drawable.si_31_text_color_black:
            result = res.getColor(R.color.edit_black);
            break;
        case R.drawable.si_31_text_color_camel:
            result = res.getColor(R.color.edit_camel);
            break;
        case R.drawable.si_31_text_color_brown:
            result = res.getColor(R.color.edit_brown);
            break;
        case R.drawable.si_31_text_color_cream:
            result = res.getColor(R.color.edit_cream);
            break;
        case R.drawable.si_31_text_color_yellow:
            result = res.getColor(R.color.edit_yelow);
            break;
        case R.drawable.si_31_text_color_brightyellow:
            result = res.getColor(R.color.edit_brightyelow);
            break;
        case R.drawable.si_31_text_color_orange:
            result = res.getColor(R.color.edit_orange);
            break;
        case R.drawable.si_31_text_color_red:
            result = res.getColor(R.color.edit_red);
            break;
        case R.drawable.si_31_text_color_peach:
            result = res.getColor(R.color.edit_peach);
            break;
        case R.drawable.si_31_text_color_pink:
            result = res.getColor(R.color.edit_pink);
            break;
        case R.drawable.si_31_text_color_magenta:
            result = res.getColor(R.color.edit_mazenta);
            break;
        case R.drawable.si_31_text_color_russet:
            result = res.getColor(R.color.edit_russet);
            break;
        case R.drawable.si_31_text_color_burgundy:
            result = res.getColor(R.color.edit_burgundy);
            break;
        case R.drawable.si_31_text_color_lavender:
            result = res.getColor(R.color.edit_lavender);
            break;
        case R.drawable.si_31_text_color_purple:
            result = res.getColor(R.color.edit_purple);
            break;
        case R.drawable.si_31_text_color_violet:
            result = res.getColor(R.color.edit_violet);
            break;
        case R.drawable.si_31_text_color_navyblue:
            result = res.getColor(R.color.edit_navyblue);
            break;
        case R.drawable.si_31_text_color_blue:
            result = res.getColor(R.color.edit_blue);
            break;
        case R.drawable.si_31_text_color_aqua:
            result = res.getColor(R.color.edit_aque);
            break;
        case R.drawable.si_31_text_color_turquoise:
            result = res.getColor(R.color.edit_turquoise);
            break;
        case R.drawable.si_31_text_color_mint:
            result = res.getColor(R.color.edit_mint);
            break;
        case R.drawable.si_31_text_color_yellowgreen:
            result = res.getColor(R.color.edit_yellowgreen);
            break;
        case R.drawable.si_31_text_color_green:
            result = res.getColor(R.color.edit_green);
            break;
        case R.drawable.si_31_text_color_mossgreen:
            result = res.getColor(R.color.edit_mossgreen);
            break;
        case R.drawable.si_31_text_color_olive:
            result = res.getColor(R.color.edit_olive);
            break;
         case R.drawable.si_31_text_color_brightgreen:
             result = res.getColor(R.color.edit_brightgreen);
             break;
         }
        return result;
    }

    /**
     * 指定した色のレイアウト.
     *
     */
    private View createColorCell(int drawableId) {

        // 色ボタン
        RelativeLayout cell = (RelativeLayout) LayoutInflater.from(this.activity).inflate(R.layout.edit_sign_color, null);
        cell.setTag(drawableId);
        ImageView sign = (ImageView) cell.findViewById(R.id.sign_color);
        // Giving the image its drawable ID as view ID is how onClick later recovers which swatch
        // was pressed and passes it to resolveColor. onClick tells swatches apart from the buttons
        // by comparing the ID with R.id.cancel and R.id.ok.
        sign.setId(drawableId);
        sign.setImageResource(drawableId);
        ViewGroup.LayoutParams params = sign.getLayoutParams();
        params.width = signSize;
        params.height = signSize;
        sign.setLayoutParams(params);
        // リスナ
        sign.setOnClickListener(this);

        // フォーカス
        FrameLayout focus = (FrameLayout) cell.findViewById(R.id.focus_frame);
        // findViewById checks the view's own ID first, so this returns focus itself. Its params
        // are RelativeLayout params because the cell root is a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) focus.findViewById(R.id.focus_frame).getLayoutParams();
        layoutParams.width = signSize;
        layoutParams.height = signSize;
        focus.setLayoutParams(layoutParams);

        // 選択色の表示
        if (resolveColor(drawableId) == this.color) {
            cell.getChildAt(1).setVisibility(View.VISIBLE);
            selectedSign = sign;
        } else {
            cell.getChildAt(1).setVisibility(View.INVISIBLE);
        }

        return cell;
    }

    /**
     * 設定のデータを返却する。
     */
    public BackgroundSettings getSettings() {
        // Color comes from the field updated by onClick, while alpha and shadow are read live from
        // the widgets, so the result is current even when no listener is registered.
        BackgroundSettings sett = new BackgroundSettings();
        sett.color = this.color;
        sett.alpha = this.alphaSeekBar.getProgress();
        sett.hasShadow = this.shadowToggle.isChecked();
        return sett;
    }

    /**
     * リスナの登録.
     *
     * @param listener リスナ
     */
    public void setListener(TextColorListener listener) {
        // A listener set after construction still receives every later event, because each
        // callback checks for null at call time.
        this.listener = listener;
    }

    /**
     * Fires on user taps and on any setChecked made after initView attached this listener, but not
     * on the initial setChecked.
     */
    @Override
    public void onCheckedChanged(CompoundButton view, boolean check) {
        if (listener != null) {
            listener.onShadowChanged(check);
        }
    }

    @Override
    public void onClick(View view) {
        // A swatch's ID is its drawable resource ID, so anything that is not the cancel or OK
        // button is treated as a swatch.
        int id = view.getId();
        // OK and cancel both report through onConfirmed. The buttonId argument is the ID of the
        // pressed button. The popup is dismissed even when no listener is set.
        if (id == R.id.cancel || id == R.id.ok) {
        	if (listener != null) {
                // For cancel the current alpha and shadow are reported as well; the receiver must
                // use buttonId to tell the two apart.
                listener.onConfirmed(view.getId(), alphaSeekBar.getProgress(), shadowToggle.isChecked());
        	}
        	dismiss();
        } else {
        	// 色を選ばれた場合
        	if (selectedSign == null) {
        		// This branch runs only when no swatch matched the initial color, so there is no
        		// old marker to hide.
        		this.color = resolveColor(view.getId());
                selectedSign = (ImageView) view;
                ((RelativeLayout)selectedSign.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                // リスナに通知
                if (listener != null) {
                    listener.onColorSelected(this.color, shadowToggle.isChecked());
                }
        	} else {
	            // Clicking the swatch that is already selected changes nothing and sends no
	            // notification.
	            if (selectedSign.getId() != view.getId()) {
	                ((RelativeLayout)selectedSign.getParent()).getChildAt(1).setVisibility(View.INVISIBLE);
	                // The old marker was hidden on the line above before selectedSign is
	                // reassigned, so at most one marker stays visible after a user click.
	                this.color = resolveColor(view.getId());
	                selectedSign = (ImageView) view;
	                ((RelativeLayout)selectedSign.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
	                // リスナに通知
	                if (listener != null) {
	                    listener.onColorSelected(this.color, shadowToggle.isChecked());
	                }
	            }
        	}
        }
    }

    /**
     * The fromUser flag is ignored, so a programmatic setProgress after initView also reaches
     * onTextAlphaChanged.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) {
        	// Called for every step of a drag; for example, a drag from 100 to 97 reports 99, 98
        	// and 97 if the seek bar delivers each step.
        	listener.onTextAlphaChanged(progress);
        }
    }

    /**
     * Nothing is needed when a drag starts; intermediate values arrive through onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        if (listener != null) {
            listener.onTextAlphaChanged(seekbar.getProgress());
        }
    }

}
