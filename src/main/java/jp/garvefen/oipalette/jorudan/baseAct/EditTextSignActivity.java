/*
 * Runs a screen for editing a text sign drawn over a loaded background photo. The user types into
 * an EditText and picks font, text colour, background fill, alignment and layout through popups;
 * on done, the sign is rendered to PNG preview and thumbnail files plus a serialized
 * BackgroundSettings file in app-private storage. The settings object is the shared state:
 * loadSettings fills it, applyInitialSettings pushes it into the views after the first layout, and
 * popup callbacks preview changes on the views. onConfirm, onConfirmed and saveInputToSettings
 * write choices back into it. Layout work is spread over focus, configuration and global-layout
 * callbacks, with short Handler delays so view sizes are measured before they are read.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.base.BaseActivity;
import jp.garvefen.oipalette.textcolor.BackgroundSettings;
import jp.garvefen.oipalette.textcolor.IntListHolder;
import jp.garvefen.oipalette.jorudan.baseView.BackgroundColorPopup;
import jp.garvefen.oipalette.jorudan.baseView.BgColorPopup;
import jp.garvefen.oipalette.jorudan.baseView.BgColorPopupWindow;
import jp.garvefen.oipalette.jorudan.baseView.MRelativeLayout;
import jp.garvefen.oipalette.jorudan.baseView.TextColorPopup;
import jp.garvefen.oipalette.jorudan.baseView.TextColorPopup2;
import jp.garvefen.oipalette.jorudan.baseView.TextColorPopupWindow;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;
import jp.garvefen.olynativelib.propertydispatcher.PropertyDispatcher;

/**
 * テキストサインの編集を行う。
 */
public class EditTextSignActivity extends BaseActivity implements View.OnClickListener,
        MRelativeLayout.KeyboardStateListener, TextColorPopup2.TextColorListener,
        BgColorPopupWindow.BgColorListener {

    /** ログ用タグ */
    private static final String LOG_TAG = EditTextSignActivity.class.getSimpleName();

    /** 編集文字領域の余白 */
    private static final float BACKGROUND_EDGE_MARGIN_DEFAULT = 20f;
    /**
     * Used in layoutPreview as the horizontal margin subtracted from the edit width before it is
     * divided into the text size, while the default value serves as the padding; both are
     * multiplied by landScale / portScale in landscape.
     */
    private static final float BACKGROUND_EDGE_MARGIN_LARGE_SCREEN = 40f;

    private EditText inputText;
    private MRelativeLayout editTextRoot;
    private RelativeLayout dateLayout;
    private RelativeLayout titleBarLayout;
    private TextView textBackground;
    private TextView doneButton;
    private TextView cancelButton;
    private TextView clearButton;
    /** テキストの配置ボタン */
    private ImageView gravityButton;
    /**
     * Shows the background bitmap loaded in initViews; its global layout listener reruns
     * layoutPreview after an orientation change has set pendingLayout.
     */
    protected ImageView selectedImageView;
    private RelativeLayout fontLayout;
    private RelativeLayout colorLayout;
    private RelativeLayout alphaLayout;
    private RelativeLayout gravityLayout;
    /** テキストサイン設定用ポップアップ */
    private TextColorPopupWindow textColorPopupWindow;
    /**
     * Phone popups come in pairs chosen by orientation: TextColorPopup2 and BgColorPopupWindow in
     * portrait, TextColorPopup and BgColorPopup in landscape; showTextColorPopup and
     * showBgColorPopup hand unconfirmed settings from one to the other when the orientation flips.
     * The large-screen versions are textColorPopupWindow and backgroundColorPopup.
     */
    private TextColorPopup2 textColorPopup2;
    private TextColorPopup textColorPopup;
    private BgColorPopupWindow bgColorPopupWindow;
    private BgColorPopup bgColorPopup;
    private BackgroundColorPopup backgroundColorPopup;
    /** テキストサインの設定 **/
    private BackgroundSettings settings;
    /** 編集前の設定 **/
    private BackgroundSettings originalSettings;
    /** Prefereces **/
    private SharedPreferences signPrefs;
    /**
     * Preferences named SelectFilterActivityPref, read here for layout measurements such as
     * titleBarHeight, tabContentsHeight, dispWidth and the portrait and landscape preview scales,
     * and written here for statusHeight and the isEditTextSignCancel flag.
     */
    private SharedPreferences filterPrefs;
    /** 画面の短い方の幅 */
    private int screenShortSide;
    /**
     * Set equal to screenShortSide in onCreate; the done handler passes the larger of the two to
     * saveSignImage, which uses it to size the thumbnail.
     */
    private int signSizeLimit;
    /** ウィンドウ表示の遅延用ハンドラ */
    private Handler handler;
    /** フォント一覧を持つオブジェクト */
    private TypefaceList typefaceList;
    /** テキスト幅測定用 */
    private Paint paint;
    /** テキストの影（デフォルト）の広がり（サイズに対する割合） */
    private float shadowRadiusRatio;
    /** テキストの影（黒文字用）の色 */
    private int shadowColor;
    /** テキストの影（白文字用）の色 */
    private int shadowColorWhite;
    /** 画面回転後のレイアウト待ちフラグ */
    private boolean pendingLayout = false;
    /** 設定パネルの表示中フラグ */
    private boolean textPanelOpen = false;
    /**
     * Companion to textPanelOpen for the background panel; while either flag is true, onPause does
     * not copy the input into settings, back closes the panel instead of the activity, and
     * onConfigurationChanged reopens the panel for the new orientation.
     */
    private boolean bgPanelOpen = false;

    /** 背景画像のサイズ */
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;

    /**
     * Height divided by width of the background bitmap, e.g. 1.5 for a 1000 by 1500 image; it
     * stays 0 if the bitmap cannot be loaded. Comparing it with previewAspect decides whether the
     * edit area is limited by height or by width.
     */
    private float bitmapAspect = 0.0f;
    /** 縦横比（縦÷横） */
    private float previewAspect = 0.0f;

    /**
     * Upper bound on characters per line; starts at 30 and is recomputed in initViews from the
     * bitmap shape. It drives the length filters, the truncation of loaded and inserted text, and
     * the edit text size in layoutPreview.
     */
    private int maxSingleLength = 30;

    /**
     * Starts at -100, which matches none of the Configuration orientation values, so the first
     * onConfigurationChanged counts as a change unless onWindowFocusChanged has already recorded
     * the real orientation.
     */
    private int currentOrientation = -100;

    /** 保存画像の名前 */
    private String signImageName = "";

    /** スタイル情報ファイルの名前 */
    private String configFileName = "";

    /** テキストの配置種別のid **/
    private int layoutMode = R.id.bg_layout_fit;

    /** 初期設定の適用待ちフラグ */
    boolean needsInit = true;
    /**
     * Set true in onCreate and cleared by the first onWindowFocusChanged; while it is true,
     * layoutPreview also resets the length filter to a single line of maxSingleLength characters.
     */
    boolean needsMeasure = false;

    /**
     * Guards the done button so a repeated tap after the first accepted one returns at once; it is
     * reset only in onCreate.
     */
    private boolean doneClicked = false;

    /** テキストの位置 0:center 1:Left 2:Right */
    private int gravityIndex = 0;
    /** 編集テキストの表示領域の最大幅 */
    private float editMaxWidth = 0;
    /** 編集テキストの表示領域の最大高 */
    private float editMaxHeight = 0;
    /** 編集テキストの文字サイズ */
    private float editTextSize = 0;

    /**
     * Renders the thumbnail and the full preview bitmap and writes both as PNG into app-private
     * files. On success it appends the preview name to the comma-separated SIGN_IMAGE_NAMES list,
     * records it as SIGN_IMAGE_NEW_NAME and serializes settings through saveSignConfig.
     * SIGN_IMAGE_NEW is stored as the result either way, and any exception while writing is logged
     * and makes the result false rather than propagating.
     */
    private boolean saveSignImage(int screenShortSide) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(LOG_TAG, LOG_TAG + ".saveSignImage()");
        }
        long current = System.currentTimeMillis();
        // Preview, thumbnail and config names share this millisecond suffix, e.g.
        // textSignPreview_123 and textSignConfig_123; onCreate rebuilds the config name from a
        // preview name by taking everything after the first underscore.
        String signImagePreviewName = "textSignPreview_" + current;
        String signImageThumbnailName = "textSignThumb_" + current;
        // configFileName is overwritten here, before rendering, so saveSignConfig writes a new
        // config file rather than the one loaded in onCreate.
        configFileName = "textSignConfig_" + current;
        FileOutputStream thumbnailOut = null;
        FileOutputStream previewOut = null;
        boolean result = false;

        // タブレットのときはサムネイルを小さくする
        int size;
        // The thumbnail side is a fraction of the screen's short side: with 1080 pixels a large
        // screen gets 1080 / 8 = 135 and a phone 1080 / 5 = 216.
        if (ImageUtils.isLargeScreen(this)) {
            size = screenShortSide / 8;
        } else {
            size = screenShortSide / 5;
        }
        Bitmap thumbnailBitmap = renderThumbnailBitmap(size);
        // renderSignBitmap also writes the preview's scale and layout mode into signPrefs under
        // this name, so those entries exist even if writing the files below fails.
        Bitmap previewBitmap = renderSignBitmap(signImagePreviewName);

        try {
            thumbnailOut = openFileOutput(signImageThumbnailName, MODE_PRIVATE);
            // Each bitmap is recycled right after it is compressed, so neither may be drawn or
            // compressed again after this block.
            thumbnailBitmap.compress(CompressFormat.PNG, 100, thumbnailOut);
            thumbnailBitmap.recycle();
            previewOut = openFileOutput(signImagePreviewName, MODE_PRIVATE);
            previewBitmap.compress(CompressFormat.PNG, 100, previewOut);
            previewBitmap.recycle();
            result = true;
        } catch (Exception e) {
            AppLog.errorLogWithThrowable(LOG_TAG, "save error", e);
        } finally {
            try {
                if (thumbnailOut != null) {
                    thumbnailOut.close();
                }
            } catch (Exception e) {
            }
            try {
                if (previewOut != null) {
                    previewOut.close();
                }
            } catch (Exception e) {
            }
        }

        // 名前の登録
        SharedPreferences.Editor editor = signPrefs.edit();
        if (result) { // 保存成功したら
            // Names are kept as one comma-joined string; the first entry is added without a
            // leading comma, so an empty list becomes A and A becomes A,B. The done handler counts
            // these entries to enforce its limit.
            String names = signPrefs.getString("SIGN_IMAGE_NAMES", "");
            if ("".equals(names)) {
                names += signImagePreviewName;
            } else {
                names += ("," + signImagePreviewName);
            }
            editor.putString("SIGN_IMAGE_NAMES", names);
            editor.putString("SIGN_IMAGE_NEW_NAME", signImagePreviewName);
            // The config is written only after both PNGs succeed, under the configFileName set at
            // the top of this method.
            saveSignConfig();
        }
        editor.putBoolean("SIGN_IMAGE_NEW", result);
        // commit writes synchronously, so the names are stored before the done handler calls
        // finish.
        editor.commit();
        return result;
    }

    /**
     * Serializes the whole settings object with Java serialization into configFileName;
     * loadSettings reads it back with an ObjectInputStream, so changes to BackgroundSettings must
     * stay readable from files already saved. Errors are logged and not reported to the caller.
     */
    private synchronized void saveSignConfig() {
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        try {
            fos = openFileOutput(configFileName, MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(settings);
        } catch (Exception e) {
            AppLog.errorLogWithThrowable(LOG_TAG, "save error", e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** EXIF情報click */
    public void exifInfoClick(View view) throws Throwable {
        // Builds the sign text from EXIF values of the photo targeted by ArtFilterController: one
        // line per item enabled in the default preferences, in the stored sort order, leaving out
        // items whose value is "-".
        String targetPath = ImageUtils.getFilePathFromUri(this,
                ArtFilterController.getInstance().getTargetUri());
        // The first call finds no sort file yet, so the default order from
        // PhotoInfoSetting.exifInfoIds is written and the flag set; later calls read that file
        // back through readExifSortConfig.
        SharedPreferences sharedPreferences = getSharedPreferences("exif_sort_config", Context.MODE_PRIVATE);
        IntListHolder ids;
        if (sharedPreferences.getBoolean("setting_exif_sort", false)) {
            ids = readExifSortConfig();
        } else {
            ids = new IntListHolder();
            ids.values = new ArrayList<Integer>(Arrays.asList(PhotoInfoSetting.exifInfoIds));
            writeExifSortConfig(ids);
            sharedPreferences.edit().putBoolean("setting_exif_sort", true).commit();
        }
        ExifInfo exifInfo = readExifInfo(targetPath);
        String infoText = "";
        int visibleCount = 0;
        for (Integer id : ids.values) {
            // An item counts as visible when no preference has been stored for its key.
            boolean visible = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    PhotoInfoSetting.getPrefKey(this, id), true);
            if (visible) {
                visibleCount++;
                String value = exifInfo.valueFor(id);
                if (!"-".equals(value)) {
                    // Long values are cut to maxSingleLength characters including the three dots:
                    // with a limit of 30, a 40-character lens name keeps 27 characters plus "...".
                    // A limit of 3 or less leaves the value uncut.
                    if (value.length() > maxSingleLength) {
                        if (maxSingleLength > 3) {
                            value = value.substring(0, maxSingleLength - 3) + "...";
                        }
                    }
                }
                // A "-" value is left out; an empty value, which valueFor returns for unread
                // fields, adds nothing as the first line but adds a blank line after earlier text.
                if ("".equals(infoText)) {
                    if (!"-".equals(value)) {
                        infoText += value;
                    }
                } else {
                    if (!"-".equals(value)) {
                        infoText += "\n" + value;
                    }
                }
            }

        }
        // visibleCount counts every visible item, including those whose value is "-" and so are
        // left out of the text. With 3 visible items and a limit of 30, the filter allows
        // 3 * 30 + 2 = 92 characters.
        if (visibleCount != 0) {
            // 行数に応じて入力文字数の上限を広げる
            inputText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSingleLength * visibleCount + visibleCount - 1) });
        }
        // The wider filter above is set before this call because setText runs the new text through
        // the current input filters; afterwards the TextWatcher replaces it through
        // updateMaxLengthFilter.
        inputText.setText(infoText);

        Editable text = inputText.getText();
        if (text instanceof Spannable) {
            // The cursor is moved to the end of the inserted text, and onLayoutChanged then
            // resizes the input and its background for the new content.
            Selection.setSelection((Spannable) text, text.length());
        }
        onLayoutChanged(layoutMode);
    }

    /**
     * 撮影日時を入力する
     * 
     * @param view
     *            ボタン
     */
    public void shootingDateClick(View view) {
        // Replaces any typed text with the shooting date of the targeted photo; an empty string is
        // set when reading or formatting the date fails.
        String targetPath = ImageUtils.getFilePathFromUri(this,
                ArtFilterController.getInstance().getTargetUri());
        String text = getShootingDateText(targetPath);
        inputText.setText(text);
        Editable editable = inputText.getText();
        if (editable instanceof Spannable) {
            Selection.setSelection((Spannable) editable, editable.length());
        }
        onLayoutChanged(layoutMode);
    }

    /** テキスト入力決定ボタンクリック **/
    public void shootViewCilck(View view) {
        // Only the text_ok button is handled: empty input finishes the activity at once, otherwise
        // the soft keyboard is hidden and editing stays open.
        if (view.getId() == R.id.text_ok) {
            String text = inputText.getText().toString();
            if (TextUtils.isEmpty(text)) {
                this.finish();
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /** キーボードの状態 */
    @Override
    public void onKeyboardStateChanged(int keyboardState) {
        // The states arrive from MRelativeLayout: -3 shows the date layout and hides the done
        // button and the edit buttons, -2 does the reverse, and any other state hides the date
        // layout and shows the edit buttons while leaving the done button as it was.
        switch (keyboardState) {
            case -3:
                dateLayout.setVisibility(View.VISIBLE);
                doneButton.setVisibility(View.INVISIBLE);
                setEditButtonsVisibility(View.INVISIBLE);
                break;
            case -2:
                dateLayout.setVisibility(View.INVISIBLE);
                doneButton.setVisibility(View.VISIBLE);
                setEditButtonsVisibility(View.VISIBLE);
                break;
            default:
                dateLayout.setVisibility(View.INVISIBLE);
                setEditButtonsVisibility(View.VISIBLE);
                break;
        }

    }

    /** 編集用の各ボタンの表示/隠す */
    private void setEditButtonsVisibility(int visibility) {
        // The button row is looked up on each call rather than kept in a field.
        LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.edit_sign_buttons);
        buttonsLayout.setVisibility(visibility);
    }

    /** テキストカラーの設定。シャドー分も設定 **/
    private void setTextColorAndShadow(int color, boolean hasShadow) {
        inputText.setTextColor(color);
        updateTextShadow(hasShadow);
    }

    private void updateTextShadow(boolean hasShadow) {
        // 影の色、大小の設定
        int shadowColor = 0;
        float size = 0;
        // The shadow radius scales with the current text size: at 40 pixels and a ratio of 0.05
        // the radius is 2 pixels. Without a shadow both radius and colour stay 0, which clears the
        // shadow layer.
        if (hasShadow) {
            size = inputText.getTextSize() * shadowRadiusRatio;
            shadowColor = getShadowColorForText();
        }
        inputText.setShadowLayer(size, 0, 0, shadowColor);
    }

    /** 文字色に応じた影の色 */
    private int getShadowColorForText() {
        // White text gets its own shadow colour and every other colour uses the default one; only
        // the default colour of the text's ColorStateList is compared.
        return inputText.getTextColors().getDefaultColor() == getResources().getColor(R.color.edit_white)
                ? shadowColorWhite : shadowColor;
    }

    /** テキストの透明度の設定 */
    private void setTextAlpha(int alpha) {
        // The value passes through ImageUtils.percentToFraction to produce the float that
        // View.setAlpha takes; callers add the offset from toPaintAlpha first.
        float alphaFraction = ImageUtils.percentToFraction(alpha);
        setViewAlpha(inputText, alphaFraction);
    }

    /** ビューの透明度の設定 */
    private void setViewAlpha(View view, float alphaFraction) {
        view.setAlpha(alphaFraction);
    }


    /**
     * Forwards to setTextColorAndShadow, so the shadow colour is chosen again for the new text
     * colour.
     */
    private void applyTextColor(int color, boolean hasShadow) {
        setTextColorAndShadow(color, hasShadow);
    }

    /**
     * Cuts each line of settings.text to maxSingleLength characters, replacing the tail with
     * "...", e.g. a 35-character line with a limit of 30 becomes 27 characters plus the dots.
     * String.split drops trailing empty strings, so a trailing newline in multi-line text is not
     * kept. Runs before the saved text is put into the input so it fits the current per-line
     * limit.
     */
    private void truncateText() {
        // 保存中のモード内の各行内容チェック
        String text = settings.text;
        String joined = "";
        if (text.contains("\n")) {
            String[] lines = text.split("\n");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].length() > maxSingleLength && maxSingleLength > 3) {
                    lines[i] = lines[i].substring(0, maxSingleLength - 3) + "...";
                }
                if (joined.equals("")) {
                    joined += lines[i];
                } else {
                    joined += "\n" + lines[i];
                }
            }
            settings.text = joined;
        } else {
            if (text.length() > maxSingleLength && maxSingleLength > 3) {
                settings.text = text.substring(0, maxSingleLength - 3) + "...";
            }
        }
    }

    /**
     * Builds the on-screen background: edit_none gives a flat fill of that colour, and each
     * gradation id fades between the colour forced opaque (color | 0xFF000000) and the same RGB
     * made fully transparent (color & 0x00FFFFFF), e.g. 0x80FF0000 gives 0xFFFF0000 and
     * 0x00FF0000. The whole-fill case keeps the colour's own alpha. createGradient builds the
     * shader used for the saved bitmap.
     */
    private Drawable createBackgroundDrawable(int color, int paintId, boolean isBold) {
        Drawable result = null;
        if(color == getResources().getColor(R.color.edit_none)){
            int[] colors = new int[] { color, color, color };
            result = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
            return result;
        }
        int[] colors;
        switch (paintId) {
        case R.id.bg_paint_gradation_top_bottom:// 垂直渐变
            // Three evenly spread stops, transparent at both ends and opaque in the middle, so the
            // band fades towards both edges.
            colors = new int[] { color & 0x00FFFFFF, color | 0xFF000000, color & 0x00FFFFFF };
            result = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
            break;
        case R.id.bg_paint_gradation_top:// 上渐变
            // Opaque for the first two stops and fading to transparent over the last half; the
            // bottom and right cases reuse these stops with the orientation reversed.
            colors = new int[] { color | 0xFF000000, color | 0xFF000000, color & 0x00FFFFFF };
            result = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
            break;
        case R.id.bg_paint_gradation_bottom:// 下渐变
            colors = new int[] { color | 0xFF000000, color | 0xFF000000, color & 0x00FFFFFF };
            result = new GradientDrawable(Orientation.BOTTOM_TOP, colors);
            break;
        case R.id.bg_paint_gradation_left_right:// 左右渐变
            colors = new int[] { color & 0x00FFFFFF, color | 0xFF000000, color & 0x00FFFFFF };
            result = new GradientDrawable(Orientation.LEFT_RIGHT, colors);
            break;
        case R.id.bg_paint_gradation_left:// 左渐变
            colors = new int[] { color | 0xFF000000, color | 0xFF000000, color & 0x00FFFFFF };
            result = new GradientDrawable(Orientation.LEFT_RIGHT, colors);
            break;
        case R.id.bg_paint_gradation_right:// 右渐变
            colors = new int[] { color | 0xFF000000, color | 0xFF000000, color & 0x00FFFFFF };
            result = new GradientDrawable(Orientation.RIGHT_LEFT, colors);
            break;
        case R.id.bg_paint_whole:
        default:
            colors = new int[] { color, color, color };
            // 透明な白以外は指定があれば影付きの背景にする
            if (color != 0x00FFFFFF && isBold) {
                // With the bold flag on any colour other than transparent white, the layered
                // resource text_sign_layout_shadow is used and its gradient_color layer replaced
                // by the flat fill, keeping the resource's other layers around it.
                LayerDrawable layerDrawable = (LayerDrawable) this.getResources().getDrawable(R.drawable.text_sign_layout_shadow);
                layerDrawable.setDrawableByLayerId(R.id.gradient_color, new GradientDrawable(Orientation.TOP_BOTTOM, colors));
                layerDrawable.invalidateSelf();
                result = layerDrawable;
            } else {
                result = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
            }
            break;
        }
        return result;
    }

    /** 入力の有無による表示の変更は行わない */
    private void updateEmptyState(boolean isEmpty) {
    }

    /**
     * Draws the sign at save time from the current on-screen sizes: text lines go onto a bitmap
     * the size of inputText, which is then centred on a bitmap the size of textBackground filled
     * with the background colour or gradient. Scale and layout mode for the image are recorded in
     * signPrefs under the given name.
     */
    private Bitmap renderSignBitmap(String name) {
        int textWidth = inputText.getWidth();
        int textHeight = inputText.getHeight();
        int textBackgroundWidth = textBackground.getWidth();
        int textBackgroundHeight = textBackground.getHeight();
        float textSize = inputText.getTextSize();
        // タブレットで横位置の終了時
        if (ImageUtils.isLargeScreen(this)
                        && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // On a large screen in landscape the on-screen sizes are converted back to portrait
            // scale: with portScale 1.0 and landScale 0.8 the ratio is 1.25, so a 400-pixel-wide
            // input renders 500 pixels wide. Missing preferences default to 1.0, which leaves the
            // sizes unchanged.
            float landScale = filterPrefs.getFloat("previewImageLandScale", 1.0f);
            float portScale = filterPrefs.getFloat("previewImagePortScale", 1.0f);
            float ratio = portScale / landScale;
            textWidth *= ratio;
            textHeight *= ratio;
            textBackgroundWidth *= ratio;
            textBackgroundHeight *= ratio;
            textSize *= ratio;
        }

        // Small signs render at four times their size and 0.25 is stored under the image name,
        // e.g. a 200 by 100 background becomes 800 by 400; when either side is 270 or more the
        // sizes stay and 1.0 is stored.
        if ( textBackgroundWidth < 270 && textBackgroundHeight < 270 ) {
            textWidth *= 4;
            textHeight *= 4;
            textBackgroundWidth *= 4;
            textBackgroundHeight *= 4;
            textSize *= 4;
            signPrefs.edit().putFloat(name, 0.25f).commit(); }
        else {
            signPrefs.edit().putFloat(name, 1.0f).commit();
        }
        // The layout is stored under name + "_mode" as 1 for fit, 2 for horizon and 3 for
        // vertical; any other id stores nothing.
        switch(settings.layoutId) {
            case R.id.bg_layout_fit:
                signPrefs.edit().putInt(name+"_mode", 1).commit();
                break;
            case R.id.bg_layout_horizon:
                signPrefs.edit().putInt(name+"_mode", 2).commit();
                break;
            case R.id.bg_layout_vertical:
                signPrefs.edit().putInt(name+"_mode", 3).commit();
                break;
        }

        // 入力文字を描画
        final int margin = 20;
        int height = textHeight;
        int width = textWidth;
        Bitmap inputBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas inputCanvas = new Canvas(inputBitmap);
        Paint inputPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inputPaint.setTypeface(typefaceList.findTypeface(settings.fillType, settings.fillMode));
        inputPaint.setColor(settings.color);
        // Text alpha gets the offset of 10 from toPaintAlpha before ImageUtils.percentToByte turns
        // it into the value passed to Paint.setAlpha.
        int alpha = ImageUtils.percentToByte(toPaintAlpha(settings.alpha));
        inputPaint.setAlpha(alpha);
        inputPaint.setTextSize(textSize);
        float shadowSize = 0.0f;
        int shadowColor = 0;
        if (settings.hasShadow) {
            shadowSize = textSize * shadowRadiusRatio;
        }
        // The shadow colour is rebuilt with the text's alpha, so faded text also gets a faded
        // shadow; without a shadow the radius stays 0 and no shadow is drawn.
        shadowColor =
                Color.argb(alpha, Color.red(this.shadowColor), Color.green(this.shadowColor),
                        Color.blue(this.shadowColor));
        inputPaint.setShadowLayer(shadowSize, 0f, 0f, shadowColor);
        Paint.FontMetrics metrics = new Paint.FontMetrics();
        float lineHeight = inputPaint.getFontMetrics(metrics);
        String[] lines = settings.text.split("\n");
        // Centres the block of lines vertically; ascent is negative, so subtracting it moves from
        // a line's top to its baseline. With height 400, line height 50, two lines and ascent -40,
        // the first baseline is 150 + 40 = 190 and the second 240.
        float y = (textHeight - lineHeight * lines.length) * 0.5f - metrics.ascent;
        int i = 0;
        for (String line : lines) {
            float x;
            float length = inputPaint.measureText(line);
            // settings.shadowRadius holds the alignment set by updateGravity: 0 centres each line,
            // 1 starts it 20 pixels from the left, and any other value ends it 20 pixels from the
            // right.
            switch (settings.shadowRadius) {
                case 0:
                    x = (textWidth - length) * 0.5f;
                    break;
                case 1:
                    x = margin;
                    break;
                default:
                    x = textWidth - length - margin;
                    break;
            }
            inputCanvas.drawText(line, x, y + lineHeight * i++, inputPaint);
        }

        height = textBackgroundHeight;
        width = textBackgroundWidth;
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(resultBitmap);
        Paint resultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        resultPaint.setAntiAlias(true); // 抗锯齿
        // Background alpha is applied to the paint only when a colour other than edit_none is
        // chosen; in the gradient branch the paint alpha also scales the shader's colours.
        alpha = ImageUtils.percentToByte(toPaintAlpha(settings.shadowAlpha));
        if (settings.shadowColor != getResources().getColor(R.color.edit_none)) {
            resultPaint.setAlpha(alpha);
        }
        RectF rect = new RectF();
        // Bold with a real colour draws a flat rectangle with a grey drop shadow offset by margin
        // / 4, which is 5 in integer arithmetic; the rectangle is shrunk by those 5 pixels on the
        // right and bottom so the shadow stays inside the bitmap. Otherwise createGradient fills
        // the whole area.
        if (settings.bold && settings.shadowColor != getResources().getColor(R.color.edit_none)) {
            resultPaint.setShadowLayer(margin / 4, margin / 4, margin / 4, 0xFF444444);
            resultPaint
                    .setColor(Color.argb(alpha, Color.red(settings.shadowColor),
                            Color.green(settings.shadowColor), Color.blue(settings.shadowColor)));
            rect.set(0f, 0f, width - margin / 4, height - margin / 4);
        } else {
            resultPaint.setShader(createGradient(width, height));
            rect.set(0f, 0f, width, height);
        }
        resultCanvas.drawRect(rect, resultPaint);
        // Integer halves centre the text bitmap: a 300 by 100 text on a 400 by 200 background is
        // drawn at (50, 50).
        resultCanvas.drawBitmap(inputBitmap, width / 2 - inputBitmap.getWidth() / 2, height / 2
                - inputBitmap.getHeight() / 2, new Paint(Paint.ANTI_ALIAS_FLAG));
        return resultBitmap;
    }

    /**
     * Draws a square thumbnail of the text alone, without background: text longer than five
     * characters is cut to five plus an ellipsis character, and calculateTextSize picks the
     * largest size that fits the square.
     */
    private Bitmap renderThumbnailBitmap(int size) {
         Bitmap bitmap = Bitmap.createBitmap(size, size, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        String text;
        if(settings.text.length() <= 5){
            text = settings.text;
        } else {
            text = settings.text.substring(0, 5) + "\u2026";
        }
        // Black text is drawn twice, first as a white stroke 10 pixels wider than the paint's
        // default, then filled in the text colour on top, which leaves a white outline around the
        // black letters.
        boolean isBlack = settings.color == getResources().getColor(R.color.edit_black);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typefaceList.findTypeface(settings.fillType, settings.fillMode));
        if(isBlack){
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(paint.getStrokeWidth()+10);
            paint.setStyle(Style.STROKE);
            paint.setAntiAlias(true);
        } else {
            paint.setColor(settings.color);
        }
        float textSize = calculateTextSize(size, text, paint, settings.hasShadow);
        paint.setTextSize(textSize);
        float shadowSize = 0.0f;
        if (settings.hasShadow) {
            shadowSize = textSize * shadowRadiusRatio;
        }
        // The shadow uses the colour meant for white text whatever the text colour is.
        paint.setShadowLayer(shadowSize, 0f, 0f, shadowColorWhite);

        Paint.FontMetrics metrics = new Paint.FontMetrics();
        float length = paint.measureText(text);
        float height = paint.getFontMetrics(metrics);
        float x = (size - length) * 0.5f;
        // Same centring as renderSignBitmap for a single line: (size - line height) / 2 minus the
        // negative ascent, with the line also centred horizontally.
        float y = (size - height) * 0.5f - metrics.ascent;
        if(isBlack){
            canvas.drawText(text, x, y, paint);
            paint.setStrokeWidth(0);
            paint.setStyle(Style.FILL);
            paint.setColor(settings.color);
            paint.setAntiAlias(true);
            canvas.drawText(text, x, y, paint);
        } else {
            canvas.drawText(text, x, y, paint);
        }
        return bitmap;
    }

    /**
     * Shader for the background of the saved bitmap: vertical cases run from y 0 to height,
     * horizontal cases from x 0 to width, and the null position array spreads the three colours at
     * 0, 0.5 and 1. edit_none and unknown paint ids give a flat fill.
     */
    private LinearGradient createGradient(int width, int height) {
        LinearGradient result;

        int color = settings.shadowColor;
        if (color == getResources().getColor(R.color.edit_none)) {
            int[] colors = new int[] { color, color, color };
            result = new LinearGradient(0.0f, 0.0f, 0.0f, height, colors, null, TileMode.REPEAT);
            return result;
        }
        int[] colors = null;
        switch (settings.paintId) {
            case R.id.bg_paint_whole:
                colors = new int[] { color, color, color };
                result = new LinearGradient(0.0f, 0.0f, 0.0f, height, colors, null, TileMode.REPEAT);
                break;
            case R.id.bg_paint_gradation_top_bottom:
                colors = new int[] { color & 0x00FFFFFF, color | 0xFF000000, color & 0x00FFFFFF };
                result = new LinearGradient(0.0f, 0.0f, 0.0f, height, colors, null, TileMode.REPEAT);
                break;
            case R.id.bg_paint_gradation_top:// 上渐变
                colors = new int[] { color | 0xFF000000, color | 0xFF000000, color & 0x00FFFFFF };
                result = new LinearGradient(0.0f, 0.0f, 0.0f, height, colors, null, TileMode.REPEAT);
                break;
            case R.id.bg_paint_gradation_bottom:// 下渐变
                // The bottom and right cases start transparent and end opaque; the left case keeps
                // the colour's own alpha for its first two stops instead of forcing it opaque.
                colors = new int[] { color & 0x00FFFFFF, color | 0xFF000000, color | 0xFF000000 };
                result = new LinearGradient(0.0f, 0.0f, 0.0f, height, colors, null, TileMode.REPEAT);
                break;
            case R.id.bg_paint_gradation_left_right:// 左右渐变
                colors = new int[] { color & 0x00FFFFFF, color | 0xFF000000, color & 0x00FFFFFF };
                result = new LinearGradient(0.0f, 0.0f, width, 0.0f, colors, null, TileMode.REPEAT);
                break;
            case R.id.bg_paint_gradation_left:// 左渐变
                colors = new int[] { color, color, color & 0x00FFFFFF };
                result = new LinearGradient(0.0f, 0.0f, width, 0.0f, colors, null, TileMode.REPEAT);
                break;
            case R.id.bg_paint_gradation_right:// 右渐变
                colors = new int[] { color & 0x00FFFFFF, color | 0xFF000000, color | 0xFF000000 };
                result = new LinearGradient(0.0f, 0.0f, width, 0.0f, colors, null, TileMode.REPEAT);
                break;
            default:
                colors = new int[] { color, color, color };
                result = new LinearGradient(0.0f, 0.0f, 0.0f, height, colors, null, TileMode.REPEAT);
        }
        return result;
    }

    /**
     * 設定値に10を加えた透明度の値を返す
     * 
     * @param alpha
     *            透明度の設定値
     * @return 表示に使う透明度の値
     */
    private static final int toPaintAlpha(int alpha) {
        // Text and background alpha settings pass through this before display and rendering, e.g.
        // a setting of 90 becomes 100.
        return alpha + 10;
    }

    /** EXIFから必要な値の取得 */
    private ExifInfo readExifInfo(String path) {
        // Reads each EXIF field through PropertyDispatcher; if any call throws, fields read before
        // it keep their values, later ones keep their empty-string defaults, and whiteBalance is
        // set to "-".
        ExifInfo exifInfo = new ExifInfo();
        try {
            PropertyDispatcher propertyDispatcher =
                    new PropertyDispatcher(path, getApplicationContext());
            exifInfo.modelName = propertyDispatcher.DispatchModelName();
            exifInfo.lensInfo = propertyDispatcher.DispatchLensInfo();
            exifInfo.apertureValue = propertyDispatcher.DispatchApertureValue();
            exifInfo.shutterSpeed = propertyDispatcher.DispatchShutterSpeed();
            exifInfo.focalLength35 = propertyDispatcher.DispatchFocusLength35();
            exifInfo.iso = propertyDispatcher.DispatchISO();
            exifInfo.exposure = propertyDispatcher.DispatchExposure();
            exifInfo.shootMode = propertyDispatcher.DispatchShootMode();
            exifInfo.whiteBalance = propertyDispatcher.DispatchWhiteBalance();
        } catch (Exception e) {
            exifInfo.whiteBalance = "-";
        }

        return exifInfo;
    }

    /** 撮影日時を読む */
    private String getShootingDateText(String targetPath) {
        String text;
        try {
            // A date equal to this placeholder selects a zero date shaped like the chosen format
            // instead of being parsed.
            final String shootingDateDefaultValue = "0000/00/00 00:00:00"; // 取得失敗時
            text = shootingDateDefaultValue;
            PropertyDispatcher propertyDispatcher =
                    new PropertyDispatcher(targetPath, getApplicationContext());
            String shootingDate = propertyDispatcher.DispatchShootingDate();
            // The preference holds the format index as a string, default "0"; a non-numeric value
            // makes Integer.valueOf throw and, like any exception here, gives an empty string.
            String currentDatePrefValues =
                    PreferenceManager.getDefaultSharedPreferences(this).getString(
                            "setting_input_date", "0");
            // 日付のパターンのバリエーションリストを取得して選択された種類の形式を使う
            String[] dateFormats =
                    getResources().getStringArray(R.array.shooting_date_pattern);
            if (shootingDate.equals(shootingDateDefaultValue)) {
                // Indexes 0 to 5 map to zero dates of different shapes; index 3 keeps the full
                // placeholder, and any other index returns the raw value.
                switch (Integer.valueOf(currentDatePrefValues)) {
                    case 0:
                        text = "0000/00/00";
                        break;
                    case 1:
                    case 2:
                        text = "00/00/0000";
                        break;
                    case 3:
                        break;
                    case 4:
                    case 5:
                        text = "00/00/0000 00:00:00";
                        break;
                    default :
                    	text = shootingDate;
                }
            } else {
                // A real date is parsed as yyyy/MM/dd HH:mm:ss and reformatted with the pattern at
                // the chosen index of shooting_date_pattern; an index past the array or a parse
                // failure falls into the catch and gives "".
                String pattern = dateFormats[Integer.valueOf(currentDatePrefValues)];
                SimpleDateFormat shootingDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date parsedDate = shootingDateFormat.parse(shootingDate);
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                text = format.format(parsedDate);
            }
			// The result is cut like other lines: longer than maxSingleLength becomes
			// maxSingleLength - 3 characters plus "...".
			if (text.length() > maxSingleLength) {
			    if (maxSingleLength > 3) {
			        text = text.substring(0, maxSingleLength - 3) + "...";
			    }
			}
        } catch (Exception e) {
            e.printStackTrace();
            text = "";
        }
        return text;
    }

    /** ステータスバーの高さを取得する */
    private int getStatusBarHeight() {
        // Uses the stored statusHeight only when hasStatusHeight is true; otherwise it measures
        // the top of the window's visible display frame, stores it under statusHeight and returns
        // it.
        int height = 0;
        if (filterPrefs.getBoolean("hasStatusHeight", false)) {
            height = filterPrefs.getInt("statusHeight", 0);
        } else {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            height = frame.top;
            SharedPreferences.Editor editor = filterPrefs.edit();
            editor.putInt("statusHeight", height);
            editor.commit();
        }
        return height;
    }

    /** プレビュー枠と編集領域のサイズを計算 */
    private void layoutPreview() {
        // minSizeX defaults to 60 pixels and, after rounding, becomes the minimum width of both
        // the input and its background.
        float minSizeX = signPrefs.getFloat("bitmap_min_size_x", 60);
        FrameLayout editLayout = (FrameLayout) findViewById(R.id.edit_sign_preview_frame);
        ViewGroup.LayoutParams params = editLayout.getLayoutParams();
        int width;
        int height;
        float aspect;
        Point size = ImageUtils.getDisplaySize(this);

        int topHeight = filterPrefs.getInt("titleBarHeight", 0);
        if (topHeight == 0) {
            topHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_size);
        }

        int ketHeight = filterPrefs.getInt("tabWidgetHeight", 0);
        if (ketHeight == 0) {
            ketHeight = getSettingsButtonHeight();
        }
        
        int footHeight = filterPrefs.getInt("tabContentsHeight", 0);
        if (footHeight == 0) {
            footHeight = getFooterHeight();
        }
        // ステータスバー等を除いた高さ
        int frameHeight = size.y - getStatusBarHeight() - topHeight - footHeight - ketHeight;
        // Height left for the preview is the display height minus status bar, title bar, footer
        // and ketHeight, then 3 more pixels: 1920 - 75 - 168 - 270 - 150 = 1257 gives 1254, and
        // with width 1080 the aspect is about 1.16.
        height = frameHeight - 3;
        width = size.x;
        params.height = height;
        params.width = width;
        aspect = height * 1.0f / width;
        previewAspect = aspect;

        // A bitmap taller than the frame's shape is limited by height: with aspect 1.5 and the
        // frame above, the edit area is 1254 / 1.5 = 836 wide and 1254 high; a wider bitmap, e.g.
        // aspect 0.75, gets the full 1080 width and 810 height.
        if (bitmapAspect >= aspect) {
            editMaxHeight = height;
            editMaxWidth = editMaxHeight / bitmapAspect;
        } else {
            editMaxWidth = width;
            editMaxHeight = editMaxWidth * bitmapAspect;
        }
        float margin = BACKGROUND_EDGE_MARGIN_LARGE_SCREEN;
        float padding = BACKGROUND_EDGE_MARGIN_DEFAULT;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float portScale = filterPrefs.getFloat("previewImagePortScale", 0f);
            float landScale = filterPrefs.getFloat("previewImageLandScale", 0f);
            // In landscape the margin, padding and minimum width shrink by landScale / portScale,
            // e.g. 0.6 / 0.8 = 0.75 turns the 40 margin into 30 and the 20 padding into 15.
            float scale = landScale / portScale;
            margin = BACKGROUND_EDGE_MARGIN_LARGE_SCREEN * scale;
            padding = BACKGROUND_EDGE_MARGIN_DEFAULT * scale;
            minSizeX = minSizeX * scale;
        }

        // The text size lets maxSingleLength characters fill the edit width: (1080 - 40) / 30 is
        // about 34.7 pixels. The paint field is kept at the same size as the input.
        editTextSize = (editMaxWidth - margin) / maxSingleLength;
        AppLog.logIfDebug(LOG_TAG, "计算字体大小   editTextSize = " + editTextSize);
        inputText.setMaxWidth((int) editMaxWidth);

        inputText.setTextSize(TypedValue.COMPLEX_UNIT_PX, editTextSize);
        paint.setTextSize(editTextSize); // 同期

        textBackground.setMaxHeight((int) editMaxHeight);

        // Padding is rounded half up to whole pixels, so 14.5 becomes 15, and the same value goes
        // on all four sides of both views.
        BigDecimal bigDecimal = new BigDecimal(padding);
        bigDecimal = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
        inputText.setPadding(bigDecimal.intValue(), bigDecimal.intValue(), bigDecimal.intValue(),
                bigDecimal.intValue());
        textBackground.setPadding(bigDecimal.intValue(), bigDecimal.intValue(),
                bigDecimal.intValue(), bigDecimal.intValue());
        bigDecimal = new BigDecimal(minSizeX);
        bigDecimal = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
        inputText.setMinWidth(bigDecimal.intValue());
        textBackground.setMinWidth(bigDecimal.intValue());
        // Only during the first measurement is the filter reset to one line's length; later calls
        // keep whatever filter updateMaxLengthFilter or exifInfoClick set last.
        if (needsMeasure) {
            inputText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSingleLength) });
        }
        if (AppLog.isInfoLoggable()) {
            AppLog.logIfDebug(LOG_TAG, "editLayoutMaxWidth=" + editMaxWidth
                            + "   editLayoutMaxHeight=" + editMaxHeight + "   maxSingleLength="
                            + maxSingleLength);
        }
        editLayout.setLayoutParams(params);
        editLayout.invalidate();
        // The relayout runs after the new size limits are set so the input and its background pick
        // them up.
        onLayoutChanged(layoutMode);
    }

    /**
     * 与えられたサイズ内で合うようにテキストサイズを計算する
     * 
     * @param size
     *            画像サイズA辺の長さ
     * @param text
     *            サイン文字列
     * @param paint
     *            テキストサイズ計測用ペイント
     * @param hasShadow
     *            テキストの影の有無
     * @return テキストサイズ
     */
    private float calculateTextSize(int size, String text, Paint paint, boolean hasShadow) {
        // Bisects between 0 and size for the largest text size whose width and line height, each
        // grown by the shadow spread when present and then by 10%, fit the square. It stops when
        // the interval is under 0.1 or after 100 rounds; for size 216 that takes 12 rounds. It
        // returns the lower bound, 0 if nothing fits, and leaves the paint at the last trial size,
        // so callers set the size again.
        float max = size;
        float low = 0.0f;
        float high = max;
        // 二分探索で収まる最大のサイズを求める
        for (int count = 0; count < 100 && !(high - low < 0.1f); count++) {
            float trialSize = (low + high) * 0.5f;
            paint.setTextSize(trialSize);
            float width = paint.measureText(text);
            float height = paint.getFontMetrics(null);
            if (hasShadow) {
                float shadowSize = shadowRadiusRatio * trialSize;
                width += shadowSize;
                height += shadowSize;
            }
            // With size 216, a trial of 108 is kept when the text measures at most about 196.4
            // both ways, since 196.4 × 1.1 is about 216.
            if (width * 1.1f <= max && height * 1.1f <= max) {
                low = trialSize;
            } else {
                high = trialSize;
            }
        }
        return low;
    }

    /** フォント変更 */
    private void applyTypefaceEntry(TypefaceList.TypefaceEntry entry) {
        // Writes the chosen family and style into settings at once, without a confirm step, then
        // relayouts because a new font changes the input's measured size.
        inputText.setTypeface(entry.typeface);
        settings.fillType = entry.family;
        settings.fillMode = entry.style;
        onLayoutChanged(layoutMode);
    }

    /** フォントの適用。フォントが無い場合は処理しない */
    private void applyTypeface(TypefaceList.FontFamily family, int style) {
        // A family and style with no typeface in typefaceList leave both the view and settings
        // unchanged.
        if (typefaceList.findTypeface(family, style) != null) {
            inputText.setTypeface(typefaceList.findTypeface(family, style));
            settings.fillType = family;
            settings.fillMode = style;
        }
    }

    /** 背景の透明度変更 */
    private void updateBackgroundAlpha(int alpha) {
        // Applies the alpha to the background view as a whole, including the drawable it shows.
        float alphaFraction = ImageUtils.percentToFraction(alpha);
        setViewAlpha(textBackground, alphaFraction);
    }

    /** 選択したtypefaceを測定用ペイントに設定 */
    private void updateTypeface() {
        // Keeps the measurement paint in step with the font stored in settings; called from the
        // TextWatcher and from applyInitialSettings.
        paint.setTypeface(typefaceList.findTypeface(settings.fillType, settings.fillMode));
    }

    /** プレビュー領域の高さ */
    private int getPreviewHeight() {
        // Returns the frame's set height when the bitmap is limited by height; for a wider bitmap
        // it returns width × bitmapAspect, e.g. 1080 × 0.75 = 810, the height the image takes
        // inside the frame.
        FrameLayout editLayout = (FrameLayout) findViewById(R.id.edit_sign_preview_frame);
        ViewGroup.LayoutParams params = editLayout.getLayoutParams();
        int width = params.width;
        int editLayoutHeight = params.height;
        if (bitmapAspect >= previewAspect) { // 縦長
        } else { // 横長
            editLayoutHeight = (int) (width * bitmapAspect);
        }
        return editLayoutHeight;
    }

    /** プレビュー領域の幅 */
    private int getPreviewWidth() {
        FrameLayout editLayout = (FrameLayout) findViewById(R.id.edit_sign_preview_frame);
        ViewGroup.LayoutParams params = editLayout.getLayoutParams();
        int width = params.width;
        int height = params.height;
        // MATCH_PARENT sizes are replaced by the display height less the status bar and by the
        // frame's measured width before the image width is computed.
        if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
            height = ImageUtils.getDisplaySize(this).y - getStatusBarHeight();
        }
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            width = editLayout.getWidth();
        }
        int editLayoutWidth = width;
        // A bitmap limited by height gets height / aspect as its width. Example: height 1500,
        // aspect 1.5 gives 1000.
        if (bitmapAspect >= previewAspect) { // 縦長
            editLayoutWidth = (int) (height / bitmapAspect);
        }
        return editLayoutWidth;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        }
        // タブレット以外は画面回転禁止
        if (!ImageUtils.isLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_edit_text_sign);
        handler = new Handler();

        // 画面情報の取得
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point dispSize = new Point();
        getDisplaySizeCompat(display, dispSize);
        int width = dispSize.x;
        int height = dispSize.y;
        // screenShortSide is the smaller display side, e.g. 1080 for a 1080 by 1920 display in
        // either orientation; it later sizes the thumbnail.
        if (width > height) {
            screenShortSide = height;
        } else {
            screenShortSide = width;
        }
        signSizeLimit = screenShortSide;
        needsInit = true;
        needsMeasure = true;
        doneClicked = false;
        // An empty name means a new sign with no config; otherwise the config file is
        // textSignConfig_ plus the part after the first underscore, e.g. textSignPreview_123 gives
        // textSignConfig_123, matching what saveSignImage wrote.
        signImageName = getIntent().getStringExtra("textSignImageName");
        if ("".equals(signImageName)) {
            configFileName = "";
        } else {
            configFileName =
                    "textSignConfig_" + signImageName.substring(signImageName.indexOf("_") + 1);
        }

        typefaceList = new TypefaceList();
        signPrefs = getSharedPreferences("edit_sign", Context.MODE_PRIVATE);
        filterPrefs =
                getSharedPreferences("SelectFilterActivityPref", Context.MODE_PRIVATE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        inputText = (EditText) findViewById(R.id.edit_text_sign_input);
        textBackground = (TextView) findViewById(R.id.edit_text_sign_input_bg);

        // Runs once after the first layout pass and then removes itself: initial settings are
        // applied only once the views have sizes, because onLayoutChanged copies the input's
        // measured size onto the background. The removal method has a different name before Jelly
        // Bean, so the version decides which one is called.
        textBackground.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {
                                if (needsInit) {
                                    applyInitialSettings();
                                    needsInit = false;
                                }
                                onLayoutChanged(layoutMode);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    textBackground.getViewTreeObserver()
                                                    .removeOnGlobalLayoutListener(this);
                                } else {
                                    textBackground.getViewTreeObserver()
                                                    .removeGlobalOnLayoutListener(this);
                                }
                            }
                        });

        // Multi-line text input; the editor-action listener below consumes only IME_ACTION_DONE
        // and lets other actions through.
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {// 文本編集、软键盘
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        return actionId == EditorInfo.IME_ACTION_DONE;
                    }
                });
        inputText.setOnKeyListener(new View.OnKeyListener() { // 编辑文本、硬件键盘
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // 按enter键
                        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            // On Enter key-down the filter is widened for one more line: n
                            // existing lines allow (n + 1) × maxSingleLength + n characters, one
                            // per newline, e.g. two lines with a limit of 30 allow 3 × 30 + 2 =
                            // 92. Returning false lets the key reach the text.
                            String currentText = inputText.getText().toString();
                            // 获得字符串行数
                            int newLineNum = 1;
                            if (currentText.contains("\n")) {
                                newLineNum = currentText.split("\n").length;
                            }
                            newLineNum += 1;
                            inputText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                                            (newLineNum * maxSingleLength + newLineNum - 1)) });
                            AppLog.logIfDebug(LOG_TAG,
                                            "回车键按下  maxSingleLength = "+(newLineNum * maxSingleLength + newLineNum - 1));
                        }
                        return false;
                    }
                });
        // The soft keyboard is requested after a 300 ms delay rather than during onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager =
                                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(inputText, 0);
            }
        }, 300);
        
        // Each text change resizes the layout, and after the change the per-line filter is
        // recomputed from the new text and cursor, so the limit follows the line being edited.
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0) {
                    updateEmptyState(false);
                }
                onLayoutChanged(layoutMode);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                paint.setTypeface(typefaceList.findTypeface(settings.fillType, settings.fillMode));
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 0) {
                    updateEmptyState(true);
                }
                updateTypeface();
                updateMaxLengthFilter();
            }
        });
        
        inputText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                case MotionEvent.ACTION_UP:
                    // A tap can move the cursor to another line; the filter is recomputed 100 ms
                    // after the finger lifts so it reads the new selection.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run(){
                            AppLog.logIfDebug(LOG_TAG, "#########onTouch##########");
                            updateMaxLengthFilter();
                        }
                        }, 100);
                    break;
                }
                return false;
            }
        });
        
        // loadSettings must run before initViews, which reads settings.shadowRadius for the
        // alignment; originalSettings stays null unless a saved config is read.
        originalSettings = null;
        loadSettings();
        initViews();
        Resources resources = getResources();
        // The radius ratio resource is an integer percentage, e.g. 5 gives 0.05. These values are
        // set before the first layout pass, where applyInitialSettings uses them.
        shadowRadiusRatio =
                        resources.getInteger(R.integer.textsign_textshadow_radius_ratio) / 100.0f;
        shadowColor = resources.getColor(R.color.textsign_textshadow);
        shadowColorWhite = resources.getColor(R.color.textsign_textshadow_white);
        // 日時のボタンを隠す
        boolean fromPhotoStory = getIntent().getBooleanExtra("fromPhotoStory", false);
        // Hides the date and EXIF buttons when the caller passes fromPhotoStory; INVISIBLE keeps
        // their space in the layout.
        if (fromPhotoStory) {
            findViewById(R.id.shooting_date).setVisibility(View.INVISIBLE);
            findViewById(R.id.shooting_info).setVisibility(View.INVISIBLE);
        }
    }

    /** 戻るキーが押下された場合の処理 */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With a panel open, back closes it and rebuilds the text and background look from
        // settings, dropping values previewed in the popups but not confirmed, and consumes the
        // event. Without a panel, the cancel flag is stored and the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // カラー、透明度の設定ポップアップの表示中の場合はそれを閉じる
            if (textPanelOpen || bgPanelOpen) {
                // Large screens have one popup per panel; on phones each orientation's popup is
                // checked and dismissed, and the landscape ones also put the text back in the
                // centre they had lifted it from.
                if (ImageUtils.isLargeScreen(this)) {
                    if (bgPanelOpen) {
                        if (backgroundColorPopup != null && backgroundColorPopup.isShowing()) {
                            backgroundColorPopup.dismiss();
                        }
                    } else if (textPanelOpen) {
                        if (textColorPopupWindow != null && textColorPopupWindow.isShowing()) {
                            textColorPopupWindow.dismiss();
                        }
                    }
                } else {
                    if (textColorPopup != null && textColorPopup.isShowing()) {
                        // 入力テキストを中央に戻す
                        FrameLayout.LayoutParams params =
                                        (FrameLayout.LayoutParams) textBackground.getLayoutParams();
                        params.gravity = Gravity.CENTER;
                        params.topMargin = 0;
                        textBackground.setLayoutParams(params);

                        FrameLayout.LayoutParams inputParams =
                                        (FrameLayout.LayoutParams) inputText.getLayoutParams();
                        inputParams.gravity = Gravity.CENTER;
                        inputParams.topMargin = 0;
                        inputText.setLayoutParams(inputParams);

                        textColorPopup.dismiss();
                    }
                    if (textColorPopup2 != null && textColorPopup2.isShowing()) {
                        textColorPopup2.dismiss();
                    }

                    if (bgColorPopupWindow != null && bgColorPopupWindow.isShowing()) {
                        bgColorPopupWindow.dismiss();
                    }

                    if (bgColorPopup != null && bgColorPopup.isShowing()) {
                        // 入力テキストを中央に戻す
                        FrameLayout.LayoutParams params =
                                        (FrameLayout.LayoutParams) textBackground.getLayoutParams();
                        params.gravity = Gravity.CENTER;
                        params.topMargin = 0;
                        textBackground.setLayoutParams(params);

                        FrameLayout.LayoutParams inputParams =
                                        (FrameLayout.LayoutParams) inputText.getLayoutParams();
                        inputParams.gravity = Gravity.CENTER;
                        inputParams.topMargin = 0;
                        inputText.setLayoutParams(inputParams);

                        bgColorPopup.dismiss();
                    }
                }
                applyTypeface(settings.fillType, settings.fillMode);
                applyTextColor(settings.color, settings.hasShadow);
                setTextAlpha(toPaintAlpha(settings.alpha));
                onColorChanged(settings.shadowColor, settings.paintId, settings.bold);
                onLayoutChanged(settings.layoutId);
                layoutMode = settings.layoutId;
            	onAlphaChanged(settings.shadowAlpha);
                bgPanelOpen = false;
                textPanelOpen = false;
                doneButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                return true;
            }
            // 操作を行っていない場合はそのまま終了
            SharedPreferences.Editor editor = filterPrefs.edit();
            editor.putBoolean("isEditTextSignCancel", true);
            editor.commit();
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }

    /** 一時停止時は入力内容を設定に保存する */
    @Override
    protected void onPause() {
        super.onPause();
        // While a panel is open the input is not copied into settings, so a pause does not store a
        // colour the panel is only previewing on the view.
        if (!bgPanelOpen && !textPanelOpen) {
            saveInputToSettings();
        }
    }

    /** 入力内容を設定に保存する */
    private void saveInputToSettings() {
        // Copies the text and the view's current text colour; because popups preview colours on
        // the view, this commits whatever colour is shown.
        settings.text = inputText.getText().toString();
        settings.color = inputText.getTextColors().getDefaultColor();
    }

    /** 状态恢复 */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Replaces the settings read in onCreate with those saved in onSaveInstanceState; this
            // happens before the first layout pass, so applyInitialSettings shows the restored
            // values.
            settings =
                    (BackgroundSettings) savedInstanceState.getSerializable("save_text_setting");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /** 状态保持 */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The input is copied into settings first so the bundle holds the current text and colour.
        saveInputToSettings();
        outState.putSerializable("save_text_setting", settings);
    }

    /**
     * hasFocus: whether window has focus */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Reads the system auto-rotate setting with -99 as the fallback; large screens follow
            // the sensor when it is not 0, and phones stay in portrait.
            int auto_rotation =
                    Settings.System.getInt(getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION, -99);
            if (ImageUtils.isLargeScreen(this)) {
                if (auto_rotation != 0) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // The first focus change after onCreate measures the preview, only if focus was gained,
        // and records the orientation; needsMeasure is cleared either way, so later focus changes
        // skip this.
        if (needsMeasure) {
            if (hasFocus) {
                layoutPreview();
            }
            currentOrientation = getResources().getConfiguration().orientation;
            needsMeasure = false;
        }
    }

    /** 画面の向きの変更 */
    @Override
    public void onConfigurationChanged(Configuration config) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debugLog(LOG_TAG, "EditTextSignActivity.onConfigurationChanged");
        }
        super.onConfigurationChanged(config);
        int newOrientation = config.orientation;
        // A real orientation change marks a pending layout for the selectedImageView listener; a
        // shown keyboard is hidden, the keyboard state reset, and the keyboard shown again 500 ms
        // later.
        if (currentOrientation != newOrientation) {
            currentOrientation = newOrientation;
            pendingLayout = true;
            if (editTextRoot.isKeyboardShown()) {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                editTextRoot.resetKeyboardState();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputManager =
                                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(inputText, 0);
                    }
                }, 500);
            } else {
                editTextRoot.resetKeyboardState();
            }
        }
        if (bgPanelOpen || textPanelOpen) {
            // An open panel is shown again so the popup for the new orientation replaces the old
            // one.
            showPanelForMode();
        }
        // 入力テキストを中央に戻す
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait this also undoes the top margins and horizontal gravity that the
            // landscape popups set on both views.
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) textBackground.getLayoutParams();
            params.gravity = Gravity.CENTER;
            params.topMargin = 0;
            textBackground.setLayoutParams(params);

            FrameLayout.LayoutParams inputParams =
                    (FrameLayout.LayoutParams) inputText.getLayoutParams();
            inputParams.gravity = Gravity.CENTER;
            inputParams.topMargin = 0;
            inputText.setLayoutParams(inputParams);
        }
    }

    /** パネルの表示設定 */
    private void showPanelForMode() {
        // Large screens use TextColorPopupWindow and BackgroundColorPopup, phones the
        // orientation-specific pair; the text panel wins if both flags are set. Done and cancel
        // are hidden while a panel is shown.
        if(ImageUtils.isLargeScreen(this)){
            if(textPanelOpen){
                showTextColorWindow();
            } else if(bgPanelOpen) {
                showBackgroundColorPopup();
            }
        } else {
            if(textPanelOpen){
                showTextColorPopup();
            } else if(bgPanelOpen) {
                showBgColorPopup();
            }
        }
        doneButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
    }

    /** 背景設定ポップアップ（タブレット） */
    private void showBackgroundColorPopup() {
        // A popup already showing is kept and only its alpha width adjusted to the orientation;
        // otherwise a new one is built on settings and shown at the bottom.
        if (backgroundColorPopup != null && backgroundColorPopup.isShowing()) {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                backgroundColorPopup.updateAlphaWidth(false);
            } else {
                backgroundColorPopup.updateAlphaWidth(true);
            }
        } else {
            backgroundColorPopup = new BackgroundColorPopup(this, settings);
            backgroundColorPopup.setListener(this);
            backgroundColorPopup.showAtLocation((View) findViewById(R.id.edit_text_root),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                backgroundColorPopup.updateAlphaWidth(false);
            } else {
                backgroundColorPopup.updateAlphaWidth(true);
            }
        }
    }

    /** 背景 */
    private void showBgColorPopup() {
        // Starts from a copy of settings; if the other orientation's popup is showing, it is
        // dismissed and its in-progress settings carried over, so unconfirmed choices survive
        // rotation.
        BackgroundSettings nowSettings = new BackgroundSettings(settings);
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) { // 竖
            if (bgColorPopup != null && bgColorPopup.isShowing()) {
                bgColorPopup.dismiss();
                nowSettings = bgColorPopup.getSettings();
            }

            bgColorPopupWindow = new BgColorPopupWindow(this, nowSettings);
            bgColorPopupWindow.setListener(this);
            bgColorPopupWindow.showAtLocation((View) findViewById(R.id.edit_text_root),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (bgColorPopupWindow != null && bgColorPopupWindow.isShowing()) {
                bgColorPopupWindow.dismiss();
                nowSettings = bgColorPopupWindow.getSettings();
            }

            bgColorPopup = new BgColorPopup(this, nowSettings);
            bgColorPopup.setListener(this);
            bgColorPopup.showAtLocation((View) findViewById(R.id.edit_text_root),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            // After 100 ms, when the landscape popup has a height, the text and background are
            // lifted to sit centred in the space above it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    float previewLandHeight =
                            filterPrefs.getFloat("previewLandHeight", 0);
                    // previewLandHeight falls back to the short display side less the status bar,
                    // e.g. 1080 - 75 = 1005.
                    if (previewLandHeight == 0) {
                        Point displaySize = ImageUtils.getDisplaySize(EditTextSignActivity.this);
                        previewLandHeight =
                                Math.min(displaySize.x, displaySize.y) - getStatusBarHeight();
                        SharedPreferences.Editor editor = filterPrefs.edit();
                        editor.putFloat("previewLandHeight", previewLandHeight);
                    }
                    int popupHeight = bgColorPopup.getRootHeight();
                    int bgH = textBackground.getHeight();
                    int txtH = inputText.getHeight();
                    float y = 0;
                    int inputGravity = 0;
                    int backgroundGravity = 0;
                    int top = 0;
                    if (layoutMode == R.id.bg_layout_fit
                                    || layoutMode == R.id.bg_layout_horizon) {
                        // Fit and horizon centre both views in the space above the popup: with a
                        // height of 1005, a 400 popup and a 150 input, the input top is (1005 -
                        // 400 - 150) / 2 = 227.5, stored as 227. Vertical keeps the background
                        // centred and moves only the input.
                        y = (previewLandHeight - popupHeight - txtH) / 2f;
                        top = (int) ((previewLandHeight - popupHeight - bgH) / 2f);
                        inputGravity = Gravity.CENTER_HORIZONTAL;
                        backgroundGravity = Gravity.CENTER_HORIZONTAL;
                    } else if (layoutMode == R.id.bg_layout_vertical) {
                        y = (previewLandHeight - popupHeight - txtH) / 2f;
                        top = 0;
                        inputGravity = Gravity.CENTER_HORIZONTAL;
                        backgroundGravity = Gravity.CENTER;
                    }
                    FrameLayout.LayoutParams params =
                            (FrameLayout.LayoutParams) textBackground.getLayoutParams();
                    params.gravity = backgroundGravity;
                    params.topMargin = top;
                    textBackground.setLayoutParams(params);

                    FrameLayout.LayoutParams inputParams =
                            (FrameLayout.LayoutParams) inputText.getLayoutParams();
                    inputParams.gravity = inputGravity;
                    inputParams.topMargin = (int) y;
                    inputText.setLayoutParams(inputParams);
                }
            }, 100);
        }
    }

    /** フォントカラー */
    private void showTextColorPopup() {
        // Same orientation hand-over as showBgColorPopup, between TextColorPopup2 in portrait and
        // TextColorPopup in landscape; in landscape the text is lifted above the popup's colour
        // list height after 100 ms.
        BackgroundSettings nowSettings = new BackgroundSettings(settings);
        if(currentOrientation == Configuration.ORIENTATION_PORTRAIT){ // 竖
            if (textColorPopup != null && textColorPopup.isShowing()) {
                textColorPopup.dismiss();
                nowSettings = textColorPopup.getSettings();
            }
            
            textColorPopup2 = new TextColorPopup2(this, nowSettings);
            textColorPopup2.setListener(this);
            textColorPopup2.showAtLocation((View) findViewById(R.id.edit_text_root),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            
        } else  if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
            if (textColorPopup2 != null && textColorPopup2.isShowing()) {
                textColorPopup2.dismiss();
                nowSettings = textColorPopup2.getSettings();
            }
            
            textColorPopup = new TextColorPopup(this, nowSettings);
            textColorPopup.setListener(this);
            textColorPopup.showAtLocation((View) findViewById(R.id.edit_text_root),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    float previewLandHeight =
                            filterPrefs.getFloat("previewLandHeight", 0);
                    if (previewLandHeight == 0) {
                    	Point displaySize = ImageUtils.getDisplaySize(EditTextSignActivity.this);
                    	previewLandHeight = Math.min(displaySize.x, displaySize.y)- getStatusBarHeight();
                        SharedPreferences.Editor editor = filterPrefs.edit();
                        editor.putFloat("previewLandHeight", previewLandHeight);
                    }
                    int popupHeight = textColorPopup.getColorListHeight();
                    int bgH = textBackground.getHeight();
                    int txtH = inputText.getHeight();
                    float y = 0;
                    int inputGravity = 0;
                    int backgroundGravity = 0;
                    int top = 0;
                    if (layoutMode == R.id.bg_layout_fit
                    || layoutMode == R.id.bg_layout_horizon) {
                        y = (previewLandHeight - popupHeight - txtH) / 2f;
                        top = (int) ((previewLandHeight - popupHeight - bgH) / 2f);
                        inputGravity = Gravity.CENTER_HORIZONTAL;
                        backgroundGravity = Gravity.CENTER_HORIZONTAL;
                    } else if (layoutMode == R.id.bg_layout_vertical) {
                        y = (previewLandHeight - popupHeight - txtH) / 2f;
                        top = 0;
                        inputGravity = Gravity.CENTER_HORIZONTAL;
                        backgroundGravity = Gravity.CENTER;
                    }
                    FrameLayout.LayoutParams params =
                            (FrameLayout.LayoutParams) textBackground
                                    .getLayoutParams();
                    params.gravity = backgroundGravity;
                    params.topMargin = top;
                    textBackground.setLayoutParams(params);
                    
                    FrameLayout.LayoutParams inputParams =
                            (FrameLayout.LayoutParams) inputText
                                    .getLayoutParams();
                    inputParams.gravity = inputGravity;
                    inputParams.topMargin = (int) y;
                    inputText.setLayoutParams(inputParams);
                }
            }, 100);
        }
    }

    /** 文字設定ポップアップ（タブレット） */
    private void showTextColorWindow() {
        // Large-screen text panel: reused while showing, collapsed in portrait and expanded in
        // landscape.
        if (textColorPopupWindow != null && textColorPopupWindow.isShowing()) {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                textColorPopupWindow.setExpanded(false);
            } else {
                textColorPopupWindow.setExpanded(true);
            }
        } else {
            textColorPopupWindow = new TextColorPopupWindow(this, settings);
            textColorPopupWindow.setListener(this);

            textColorPopupWindow.showAtLocation((View) findViewById(R.id.edit_text_root),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                textColorPopupWindow.setExpanded(false);
            } else {
                textColorPopupWindow.setExpanded(true);
            }
        }
    }

    /** 背景の透明度 */
    @Override
    public void onAlphaChanged(int alpha) {
        // Previews the background alpha without touching settings; onConfirm also calls it to
        // restore the saved alpha on cancel.
        updateBackgroundAlpha(toPaintAlpha(alpha));
        textBackground.invalidate();
    }

    /** 文字の透明度 */
    @Override
    public void onTextAlphaChanged(int alpha) {
        // Preview only; settings.alpha changes when the text panel is confirmed with OK.
        setTextAlpha(toPaintAlpha(alpha));
    }

    /** 文字の色メニューの決定 */
    @Override
    public void onConfirmed(int buttonId, int alpha, boolean isShadowCheckBox) {
        // Closes the text panel, first undoing a landscape phone popup's lift. Cancel puts the
        // font, colour, shadow and alpha from settings back on the view; OK copies the view's text
        // and colour and stores the popup's alpha and shadow flag. Other ids only close the panel.
        textPanelOpen = false;
        if (textColorPopup != null && textColorPopup.isShowing() ) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) textBackground
                            .getLayoutParams();
            params.gravity = Gravity.CENTER;
            params.topMargin = 0;
            textBackground.setLayoutParams(params);
            
            params =
                    (FrameLayout.LayoutParams) inputText
                            .getLayoutParams();
            params.gravity = Gravity.CENTER;
            params.topMargin = 0;
            inputText.setLayoutParams(params);
        }
        switch (buttonId) {
            case R.id.cancel:
                applyTypeface(settings.fillType, settings.fillMode);
                applyTextColor(settings.color, settings.hasShadow);
                setTextAlpha(toPaintAlpha(settings.alpha));
                break;
            case R.id.ok:
                saveInputToSettings();
                settings.alpha = alpha;
                settings.hasShadow = isShadowCheckBox;
                break;
            default:
                break;
        }
        doneButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /** 背景メニューの決定 */
    @Override
    public void onConfirm(int buttonId, int paintId, int layoutId, int shadowColor,
            int shadowAlpha, boolean isBold) {
        // Closes the background panel the same way: cancel reapplies layout, fill and alpha from
        // settings, while OK stores the chosen paint, layout, colour, alpha and bold flag that
        // renderSignBitmap and createGradient read when saving.
        bgPanelOpen = false;
        if (bgColorPopup != null && bgColorPopup.isShowing()) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) textBackground.getLayoutParams();
            params.gravity = Gravity.CENTER;
            params.topMargin = 0;
            textBackground.setLayoutParams(params);

            params = (FrameLayout.LayoutParams) inputText.getLayoutParams();
            params.gravity = Gravity.CENTER;
            params.topMargin = 0;
            inputText.setLayoutParams(params);
        }
        switch (buttonId) {
            case R.id.cancel:
                onLayoutChanged(settings.layoutId);
                layoutMode = settings.layoutId;
                onColorChanged(settings.shadowColor, settings.paintId, settings.bold);
                onAlphaChanged(settings.shadowAlpha);
                break;
            case R.id.ok:
                settings.paintId = paintId;
                settings.layoutId = layoutId;
                layoutMode = layoutId;
                settings.shadowColor = shadowColor;
                settings.shadowAlpha = shadowAlpha;
                settings.bold = isBold;
                break;
            default:
                break;
        }
        textBackground.invalidate();
        doneButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /** 文字色の影の変更 */
    @Override
    public void onShadowChanged(boolean isShadow) {
        // Preview only; hasShadow is stored when onConfirmed receives OK.
        updateTextShadow(isShadow);
    }

    /** サインの配置がクリックされた場合、FIT/HORIZONAL/VERTICALの状態を変更 */
    @Override
    public void onLayoutChanged(final int layoutType) {
        // Sizes the input for the layout mode at once, then 100 ms later, once the input is
        // measured, gives the background the input's size. Fit wraps the text, horizon widens the
        // input to the image width inside the preview, and vertical wraps the input but stretches
        // the background to the image height. Any other id leaves the input as it is and copies
        // its size to the background.
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) inputText.getLayoutParams();
        switch(layoutType) {
            case R.id.bg_layout_fit:
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                break;
            case R.id.bg_layout_horizon:
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = getPreviewWidth();
                break;
            case R.id.bg_layout_vertical:
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                break;
        }
        inputText.setLayoutParams(params);
        inputText.invalidate();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // layoutMode takes the applied type only when this delayed step runs.
                if (layoutMode != layoutType) {
                    layoutMode = layoutType;
                }
                FrameLayout.LayoutParams params =
                        (FrameLayout.LayoutParams) textBackground.getLayoutParams();
                int height = inputText.getHeight();
                int width = inputText.getWidth();
                params.height = height;
                params.width = width;
                switch (layoutType) {
                    case R.id.bg_layout_fit:
                    case R.id.bg_layout_horizon:
                        params.height = height;
                        params.width = width;
                        // While a landscape phone popup is showing, the background's top margin is
                        // recomputed so it stays above the popup, with the same formula the popups
                        // use for their own placement.
                        if ((textColorPopup != null && textColorPopup.isShowing())
                        		|| (bgColorPopup != null && bgColorPopup.isShowing())) {
                            float previewLandHeight =
                                    filterPrefs.getFloat("previewLandHeight", 0);
                            if (previewLandHeight == 0) {
                            	Point displaySize = ImageUtils.getDisplaySize(EditTextSignActivity.this);
                            	previewLandHeight = Math.min(displaySize.x, displaySize.y)- getStatusBarHeight();
                                SharedPreferences.Editor editor = filterPrefs.edit();
                                editor.putFloat("previewLandHeight", previewLandHeight);
                            }
                            int popupHeight = 0;
                            if(textColorPopup != null && textColorPopup.isShowing()){
                                popupHeight = textColorPopup.getColorListHeight();
                            } else if(bgColorPopup != null && bgColorPopup.isShowing()){
                                popupHeight = bgColorPopup.getRootHeight();
                            }
                            int txtH = inputText.getHeight();
                            params.topMargin = (int) ((previewLandHeight - popupHeight - txtH) / 2f);
                            params.gravity = Gravity.CENTER_HORIZONTAL;
                        }
                        break;
                    case R.id.bg_layout_vertical:
                        params.width = width;
                        params.height = getPreviewHeight();
                        if ((textColorPopup != null && textColorPopup.isShowing()) 
                        		|| (bgColorPopup != null && bgColorPopup.isShowing())) {
                            params.topMargin = 0;
                            params.gravity = Gravity.CENTER;
                        }
                        break;
                }
                textBackground.setLayoutParams(params);
                textBackground.invalidate();
            }
        }, 100);
    }

    /** 背景の色・塗り方の変更 */
    @Override
    public void onColorChanged(int shadowColor, int paintId, boolean isShadowColorChecked) {
        // Previews a background fill on the view; settings stay unchanged until onConfirm receives
        // OK.
        textBackground.setBackgroundDrawable(createBackgroundDrawable(shadowColor, paintId,
                isShadowColorChecked));
        textBackground.invalidate();
    }

    /** テキストの色チェンジ */
    @Override
    public void onColorSelected(int color, boolean hasShadow) {
        // Preview only; the colour reaches settings through saveInputToSettings.
        applyTextColor(color, hasShadow);
    }

    @Override
    public void onClick(View v) {
        // Font opens a dialog that applies at once; alpha opens the background panel and color the
        // text panel; gravity steps the alignment; done saves and finishes; cancel stores the
        // cancel flag and finishes.
        switch (v.getId()) {
            case R.id.text_font:
            case R.id.text_font_button:
                showFontDialog();
                break;
            case R.id.text_alpha:
            case R.id.text_alpha_button:
                bgPanelOpen = true;
                showPanelForMode();
                break;
            case R.id.text_color:
            case R.id.text_color_button:
                textPanelOpen = true;
                showPanelForMode();
                break;
            case R.id.text_gravity:
                // gravityIndex grows on each tap and updateGravity takes it modulo 3, cycling
                // centre, left and right.
                updateGravity(++gravityIndex);
                break;
            case R.id.text_gravity_btn:
                updateGravity(++gravityIndex);
                break;
            case R.id.text_sign_clear:
                this.clearText();
                break;
            case R.id.text_edit_done: // 完了ボタン クリック
                // 保存済みのサインが上限を超える場合は保存しない
                String names = signPrefs.getString("SIGN_IMAGE_NAMES", "");
                // Saving is refused once 20 names are stored: a,b counts 2, and 20 or more exceeds
                // 19 and shows the error dialog. This check runs before doneClicked is set, so a
                // refused tap does not block later taps.
                if(!"".equals(names)){
                    int length = 0;
                    if(names.contains(",")){
                        length = names.split(",").length;
                    } else {
                        length = 1;
                    }
                    if (length > 19) {
                        showErrorDialog(R.string.ID_SIGN_ERROR_FULL);
                        return;
                    }
                }

                // Later taps return here without a second save, even when the first finished
                // without saving.
                if (doneClicked) {
                    return;
                }
                doneClicked = true;
                
                saveInputToSettings();
                // Empty text finishes without saving. A config loaded at start that equals the
                // edited settings also finishes without saving, so pressing done on an unchanged
                // existing sign makes no new copy.
                if (!TextUtils.isEmpty(settings.text)) {
                    if (originalSettings != null && originalSettings.isSameAs(settings)) {
                        // 編集前と同じ場合は保存しない
                        finish();
                        return;
                    }
                    // The larger of the screen short side and signSizeLimit sizes the thumbnail.
                    saveSignImage(Math.max(screenShortSide, signSizeLimit));
                }
                finish();
                break;
            case R.id.text_edit_cancel: // cancelボタン クリック
                // Stores the same isEditTextSignCancel flag that the back key sets when no panel
                // is open.
                SharedPreferences.Editor editor = filterPrefs.edit();
                editor.putBoolean("isEditTextSignCancel", true);
                editor.commit();
                finish();
                break;
            default:
                // none action.
                break;
        }
    }
    
    /**
     * Maps index % 3 to an alignment and stores it in settings.shadowRadius, which
     * renderSignBitmap reads to place each line, then updates the input's gravity and the button
     * icon: 0 centre, 1 left, 2 right, e.g. index 4 gives left.
     */
    private void updateGravity(int index){
        int alignment = index % 3;
            settings.shadowRadius = alignment;
        int iconId = 0;
        int gravity = 0;
        switch (alignment) {
            case 0:
                iconId = R.drawable.si_24_text_center;
                gravity = Gravity.CENTER;
                break;
            case 1:
                iconId = R.drawable.si_24_text_left;
                gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            case 2:
                iconId = R.drawable.si_24_text_right;
                gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
        }
        inputText.setGravity(gravity);
        gravityButton.setImageResource(iconId);
    }

    /** エラーダイアログを表示する */
    public void showErrorDialog(int messageId) {
        // The dialog is not cancelable, so only OK closes it; the font size is adjusted after
        // show.
        String message = getResources().getString(messageId);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ID_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        Utilities.setDialogFontSize(dialog);
    }

    /**
     * 获取手机屏幕显示尺寸
     */
    private void getDisplaySizeCompat(Display display, Point dispSize){
        // Calls Display.getSize through reflection and falls back to getWidth and getHeight when
        // that method is missing; other reflection failures are logged and leave dispSize
        // unchanged.
        try {
            Method method = Display.class.getMethod("getSize", Class.forName("android.graphics.Point"));
            method.invoke(display, dispSize);
        } catch (NoSuchMethodException e) {
            dispSize.x = display.getWidth();
            dispSize.y = display.getHeight();
        } catch (ClassNotFoundException e) {
            AppLog.errorLogWithThrowable(LOG_TAG,"ClassNotFoundException",e);
        } catch (IllegalArgumentException e) {
            AppLog.errorLogWithThrowable(LOG_TAG,"IllegalArgumentException",e);
        } catch (IllegalAccessException e) {
            AppLog.errorLogWithThrowable(LOG_TAG,"IllegalAccessException",e);
        } catch (InvocationTargetException e) {
            AppLog.errorLogWithThrowable(LOG_TAG,"InvocationTargetException",e);
        }
    }

    /** フォント選択ダイアログ */
    public static class FontSelectDialog extends DialogFragment {

        private ArrayList<TypefaceList.TypefaceEntry> entries;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads family and style from the arguments set in showFontDialog, defaulting to
            // SansSerif and style 0, and preselects the first entry matching both; with no match
            // the first entry is preselected.
            final EditTextSignActivity activity = (EditTextSignActivity) getActivity();

            TypefaceList.FontFamily typefaceUse = TypefaceList.FontFamily.SansSerif;
            int textStyle = 0;
            Bundle args = this.getArguments();

            if (args != null) {
                if (args.containsKey("textFamily")) {
                    typefaceUse = (TypefaceList.FontFamily) args.getSerializable("textFamily");
                }
                textStyle = args.getInt("textStyle", 0);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            entries = activity.typefaceList.getTypefaces();
            int selectedIndex = 0;
            for (int i = 0; i < entries.size(); i++) {
                TypefaceList.TypefaceEntry entry = entries.get(i);
                if (entry.family.equals(typefaceUse) && entry.style == textStyle) {
                    selectedIndex = i;
                    break;
                }
            }

            FontItemAdapter adapter =
                            new FontItemAdapter(activity,
                                            android.R.layout.simple_list_item_single_choice,
                                            android.R.id.text1, entries);
            // Picking an entry applies it to the activity at once and closes the dialog; the
            // cancel button changes nothing.
            builder.setSingleChoiceItems(adapter, selectedIndex,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int index) {
                                    TypefaceList.TypefaceEntry selectedTypeface = entries.get(index);
                                    activity.applyTypefaceEntry(selectedTypeface);
                                    dialog.dismiss();
                                }
                            });
            builder.setNegativeButton(android.R.string.cancel, null);
            final Dialog dialog = builder.create();
            // The font size adjustment is posted with a 1 ms delay instead of being made before
            // the dialog is returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utilities.setDialogFontSize(dialog);
                }
            }, 1);
            return dialog;
        }
    }

    /** フォントのリストの表示に使用するAdapter */
    private static class FontItemAdapter extends ArrayAdapter<TypefaceList.TypefaceEntry> {

        private int layoutResId;
        private int textViewResId;
        private LayoutInflater inflater;

        public FontItemAdapter(Context context, int resource, int textViewResourceId,
                        List<TypefaceList.TypefaceEntry> objects) {
            super(context, resource, textViewResourceId, objects);
            layoutResId = resource;
            textViewResId = textViewResourceId;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given; each entry is shown in its own typeface, and before
            // Honeycomb the text is forced to black.
            View view;
            if (convertView == null) {
                view = inflater.inflate(layoutResId, parent, false);
            } else {
                view = convertView;
            }

            TypefaceList.TypefaceEntry entry = getItem(position);
            TextView textView = (TextView) view.findViewById(textViewResId);
            textView.setTypeface(entry.typeface);
            textView.setText(entry.toString());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                textView.setTextColor(Color.BLACK);
            }
            return view;
        }
    }

    /** フッターの高を取得する */
    private int getFooterHeight() {
        // フレーム画像のサイズを取得してフッターの高さを決定
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image size without allocating pixels; the height is
        // then scaled, e.g. 180 gives 270.
        opt.inJustDecodeBounds = true;
        if (ImageUtils.isLargeScreen(this)) {
            BitmapFactory.decodeResource(getResources(),
                            R.drawable.co_21_thumbnail_frame_tablet, opt);
        } else {
            BitmapFactory.decodeResource(getResources(), R.drawable.co_21_thumbnail_frame, opt);
        }
        // 1.5倍
        return (int) (opt.outHeight * 1.5);
    }
    
    /** 設定ボタンの高さを取得する */
    private int getSettingsButtonHeight() {
        // ボタン画像の高さに余白を加える
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.co_16_settings_selected, opt);
        // Adds 10 dp to the image height: with density 3, an image 120 pixels high gives 150.
        return (int) (opt.outHeight + getResources().getDisplayMetrics().density * 10);
    }

    /** 初期設定の復帰 */
    private void applyInitialSettings() {
        // Called once from the first layout pass. The text is cut to the per-line limit before
        // setText so it passes the length filter, and the cursor goes to the end; font, text
        // colour and shadow, alpha, background fill and alpha, and layout are then pushed from
        // settings onto the views.
        truncateText();
        inputText.setText(settings.text);
        inputText.setSelection(settings.text.length());
        updateTypeface();
        applyTypeface(settings.fillType, settings.fillMode);
        applyTextColor(settings.color, settings.hasShadow);
        setTextAlpha(toPaintAlpha(settings.alpha));
        updateBackgroundAlpha(toPaintAlpha(settings.shadowAlpha));
        onColorChanged(settings.shadowColor, settings.paintId, settings.bold);
        onLayoutChanged(settings.layoutId);
    }

    /** 詳細設定の読み込み */
    private void loadSettings() {
        synchronized (this) {
            // With no config name the defaults are used and originalSettings stays null, so done
            // saves any non-empty text; a read failure also falls back to defaults. A successful
            // read keeps a copy in originalSettings for the unchanged check on done.
            if ("".equals(configFileName)) {
                settings = new BackgroundSettings();
            } else {
                FileInputStream fis = null;
                ObjectInputStream is = null;
                try {
                    fis = openFileInput(configFileName);
                    is = new ObjectInputStream(fis);
                    settings = (BackgroundSettings) is.readObject();
                    originalSettings = new BackgroundSettings(settings);
                } catch (FileNotFoundException e) {
                    AppLog.infoLog(LOG_TAG, "file not found");
                    settings = new BackgroundSettings();
                } catch (ClassNotFoundException e) {
                    AppLog.errorLogWithThrowable(LOG_TAG, "classnot found", e);
                    settings = new BackgroundSettings();
                } catch (IOException e) {
                    AppLog.errorLogWithThrowable(LOG_TAG, "io exception", e);
                    settings = new BackgroundSettings();
                } finally {
                    // layoutMode is taken from whichever settings ended up loaded.
                    layoutMode = settings.layoutId;
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /** ビューの初期化 */
    private void initViews() {
        // The alignment is restored from settings.shadowRadius, where updateGravity stores it.
        gravityIndex = settings.shadowRadius;
        fontLayout = (RelativeLayout) findViewById(R.id.text_font);
        colorLayout = (RelativeLayout) findViewById(R.id.text_color);
        alphaLayout = (RelativeLayout) findViewById(R.id.text_alpha);
        gravityLayout = (RelativeLayout) findViewById(R.id.text_gravity);
        gravityButton = (ImageView) findViewById(R.id.text_gravity_btn);
        clearButton = (TextView) findViewById(R.id.text_sign_clear);
        selectedImageView = (ImageView) findViewById(R.id.selected_image);
        editTextRoot = (MRelativeLayout) findViewById(R.id.edit_text_root);
        dateLayout = (RelativeLayout) findViewById(R.id.edit_date_layout);
        titleBarLayout = (RelativeLayout) findViewById(R.id.edit_image_sign_titlebar);

        SharedPreferences prefs =
                getSharedPreferences(
                        "SelectFilterActivityPref",
                        Context.MODE_PRIVATE);
        ViewGroup.LayoutParams barParams = titleBarLayout.getLayoutParams();
        // The title bar gets the stored titleBarHeight, or the action bar dimension when none is
        // stored.
        int topHeight = prefs.getInt("titleBarHeight", 0);
        if (topHeight == 0) {
            topHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_size);
        }
        barParams.height = topHeight;
        titleBarLayout.setLayoutParams(barParams);

        editTextRoot.setOnkbdStateListener(this);
        // イベントリスナーの設定
        fontLayout.setOnClickListener(this);
        alphaLayout.setOnClickListener(this);
        colorLayout.setOnClickListener(this);
        gravityLayout.setOnClickListener(this);
        gravityButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        findViewById(R.id.text_font_button).setOnClickListener(this);
        findViewById(R.id.text_alpha_button).setOnClickListener(this);
        findViewById(R.id.text_color_button).setOnClickListener(this);
        findViewById(R.id.text_gravity_btn).setOnClickListener(this);
        doneButton = (TextView) findViewById(R.id.text_edit_done);
        doneButton.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.text_edit_cancel);
        cancelButton.setOnClickListener(this);

        
        // 背景の表示
        try {
            // The background photo is read through EditHandSignSurfaceView under
            // EDIT_TEXTSIGN_BITMAP and its size gives bitmapAspect; a failure here is logged and
            // leaves bitmapAspect 0 and maxSingleLength 30.
            Bitmap bmp = EditHandSignSurfaceView.loadBitmap("EDIT_TEXTSIGN_BITMAP", this);
            selectedImageView.setImageBitmap(bmp);
            
            bitmapHeight = bmp.getHeight();
            bitmapWidth = bmp.getWidth();
            if (AppLog.isInfoLoggable()) {
                AppLog.infoLog(LOG_TAG, "bitmapHeight=" + bitmapHeight
                                + "   bitmapWidth=" + bitmapWidth);
            }
            bitmapAspect = (float) bitmapHeight / bitmapWidth;
            Display display =
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            
            Point size = new Point();
            this.getDisplaySizeCompat(display, size);
            
            int width = filterPrefs.getInt("dispWidth", 0);
            // Width and height come from filterPrefs; previewFrameHeight falls back to the display
            // height.
            float height = filterPrefs.getInt("previewFrameHeight", size.y);
            previewAspect = 1.0f * height / width;
            
            // maxLayoutW is the width of one character when 30 fit across the display less two
            // 20-pixel margins. A bitmap limited by height gets fewer characters per line: width
            // 1080, height 1254 and aspect 1.5 give (836 - 40) / 34.67, about 22.96, truncated to
            // 22; a wider bitmap keeps 30.
            float maxLayoutW = (width - BACKGROUND_EDGE_MARGIN_DEFAULT * 2) / 30.0f;
            if (bitmapAspect >= previewAspect) {
            	maxSingleLength = (int) ((height / bitmapAspect - BACKGROUND_EDGE_MARGIN_DEFAULT * 2) / maxLayoutW);
            } else {
                maxSingleLength = 30;
            }
            AppLog.logIfDebug("maxSingleLength", "maxSingleLength=" + maxSingleLength);
            
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        } catch (Exception e) {
            AppLog.errorLogWithThrowable(LOG_TAG, "cannot receive backGround image", e);
        }
        
        // Acts only when onConfigurationChanged has set pendingLayout; the work runs 10 ms later
        // and is skipped if the orientation changed again meanwhile, and the relayout waits until
        // applyInitialSettings has run.
        selectedImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (pendingLayout == false) {
                    return;
                }
                pendingLayout = false;
                final int orientation = getResources().getConfiguration().orientation;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int newOrientation = getResources().getConfiguration().orientation;
                        if (newOrientation != orientation) {
                            // 向きが変わっている途中は何もしない
                            return;
                        }
                        layoutPreview();
                        pendingLayout = false;
                        if (!needsInit) {
                            onLayoutChanged(layoutMode);
                        }
                    }
                }, 10); // 10ms後に実行
            }
        });
        updateGravity(gravityIndex);
    }

    private void clearText() {
        // setText fires the TextWatcher, which relayouts and recomputes the length filter for the
        // empty text.
        inputText.setText("");
    }

    /** フォント選択ダイアログを表示 */
    private void showFontDialog() {
        // The current family and style go into the dialog's arguments so it can preselect them,
        // including after the fragment is recreated.
        Bundle args = new Bundle();
        args.putSerializable("textFamily", settings.fillType);
        args.putInt("textStyle", settings.fillMode);
        DialogFragment dialog = new FontSelectDialog();
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "selectFont");
    }

    /** カーソル行に合わせて入力文字数の上限を更新する */
    private void updateMaxLengthFilter() {
        // Sets the length filter so the line holding the cursor may grow to maxSingleLength
        // characters while the other lines keep their length: the limit is the text length minus
        // the current line's length plus maxSingleLength.
        String text = inputText.getText().toString();
        AppLog.logIfDebug(LOG_TAG, "########  inputText = " + text);
        int newLineNum = 1;
        int cursorIndex = 0;
        cursorIndex = inputText.getSelectionStart();
        if (cursorIndex > 1) {
            String substring = text.substring(0,cursorIndex);
            AppLog.logIfDebug(LOG_TAG, "changeTextFilter  beforeText = " + text);
            if (substring.contains("\n")) {
                newLineNum = substring.split("\n").length;
                String substringLast = substring.substring(substring.lastIndexOf("\n")+1);
                if(substringLast.equals("")) {
                    newLineNum += 1;
                }
            }
        }
        int editLimit = maxSingleLength;
        // Single-line text gets a limit of maxSingleLength. For abc, a newline and de with the
        // cursor at 6 and a limit of 30, the last line is de, so the limit is 6 - 2 + 30 = 34.
        if (text.contains("\n")) {
            String[] split = text.split("\n");
            String substringLast = text.substring(text.lastIndexOf("\n")+1);//+1
            
            String cursorEndString = text.substring(0, text.lastIndexOf("\n")+1);//包含 \n
            if(cursorIndex >= cursorEndString.length()) {//\n之后处理
                // When the text ends with a newline and the cursor is after it, the limit is the
                // text length plus 30, opening a fresh line of 30 characters.
                if(substringLast.equals("")) { //行末
                    editLimit = text.length() + 30;
                } else {
                    String currentLineString = split[newLineNum-1];
                    int otherLength = text.length() - currentLineString.length();
                    editLimit = otherLength + maxSingleLength;   
                }
            } else {//中间部分
                String currentLineString;
                // When the cursor's line number exceeds the split lines, a single space is
                // measured as the current line, so the limit becomes text length - 1 +
                // maxSingleLength.
                if (split.length < newLineNum) {
                    currentLineString = " "; 
                } else {
                    currentLineString = split[newLineNum-1];
                }
                int otherLength = text.length() - currentLineString.length();
                editLimit = otherLength + maxSingleLength;
            }
        }
        inputText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(editLimit) }); 
    }

    /** ファイルからオブジェクトを読み取る */
    public IntListHolder readExifSortConfig() throws Throwable {
        // Deserializes the sort order from the private file exif_sort_config_name; a missing file
        // or a read error gives an empty IntListHolder instead of an exception.
        String config_name = "exif_sort_config_name";
        IntListHolder result = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        synchronized (config_name) {
            try {
                fis = openFileInput(config_name);
                ois = new ObjectInputStream(fis);
                result = (IntListHolder) ois.readObject();
            } catch (FileNotFoundException e) {
                AppLog.infoLog(LOG_TAG, "file not found");
                result = new IntListHolder();
            } catch (ClassNotFoundException e) {
                AppLog.errorLogWithThrowable(LOG_TAG, "classnot found", e);
                result = new IntListHolder();
            } catch (IOException e) {
                AppLog.errorLogWithThrowable(LOG_TAG, "io exception", e);
                result = new IntListHolder();
            } finally {
                if (fis != null)
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                if (ois != null)
                    try {
                        ois.close();
                    } catch (Exception e) {
                    }
            }
        }
        return result;
    }

    /** ファイルにオブジェクトを書き出す */
    public void writeExifSortConfig(IntListHolder holder) {
        // Overwrites the same file with the given holder; errors are logged only.
        String config_name = "exif_sort_config_name";
        synchronized (this) {
            FileOutputStream fos = null;
            ObjectOutputStream os = null;
            try {
                fos = openFileOutput(config_name, MODE_PRIVATE);
                os = new ObjectOutputStream(fos);
                os.writeObject(holder);
            } catch (Exception e) {
                AppLog.errorLogWithThrowable(LOG_TAG, "save error", e);
            } finally {
                try {
                    if (os != null)
                        os.close();
                } catch (Exception e) {
                }
                try {
                    if (fos != null)
                        fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Holds the EXIF strings for one photo; fields start empty, so values that were not read stay
     * empty rather than "-".
     */
    class ExifInfo {
        String modelName = "";
        String lensInfo = "";
        String shutterSpeed = "";
        String focalLength35 = "";
        String iso = "";
        String exposure = "";
        String shootMode = "";
        String whiteBalance = "";
        String apertureValue = "";

        /**
         * Maps a preference key resource id to its trimmed value, "-" for a null field and "" for
         * an unknown id.
         */
        public String valueFor(int resId) {
            String value = "";
            switch (resId) {
                case R.string.pref_exif_aperture_key:
                    value = apertureValue == null ? "-" : apertureValue.trim();
                    break;
                case R.string.pref_exif_exposure_key:
                    value = exposure == null ? "-" : exposure.trim();
                    break;
                case R.string.pref_exif_photo_mode_key:
                    value = shootMode == null ? "-" : shootMode.trim();
                    break;
                case R.string.pref_exif_iso_key:
                    value = iso == null ? "-" : iso.trim();
                    break;
                case R.string.pref_exif_shutter_key:
                    value = shutterSpeed == null ? "-" : shutterSpeed.trim();
                    break;
                case R.string.pref_exif_model_name_key:
                    value = modelName == null ? "-" : modelName.trim();
                    break;
                case R.string.pref_exif_lens_name_key:
                    value = lensInfo == null ? "-" : lensInfo.trim();
                    break;
                case R.string.pref_exif_white_balance_key:
                    value = whiteBalance == null ? "-" : whiteBalance.trim();
                    break;
                case R.string.pref_exif_focal_key:
                    value = focalLength35 == null ? "-" : focalLength35.trim();
                    break;
            }
            return value;
        }

    }

}
