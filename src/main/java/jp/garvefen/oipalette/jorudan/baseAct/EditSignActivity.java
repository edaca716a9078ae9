/*
 * Runs the screen where a user draws or edits a hand-written sign on a square drawing surface,
 * then saves it or discards the edits. The stroke style lives in a PaintSettings object (color,
 * alpha, width, path count and the surface size it was saved at), which is read from a private
 * file at startup, kept in step with the seek bars and surface by syncConfig, and written back
 * when the sign is registered. The surface is rebuilt by startPreview each time the window gains
 * focus or a handled rotation occurs, 400 ms after a post, so its size can follow the placeholder
 * view. Done appends the sign name to a comma-separated list in the "edit_sign" preferences;
 * cancel and back restore the paths captured at first load.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.garvefen.oipalette.AppLog;
import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.Utilities;
import jp.garvefen.oipalette.base.BaseActivity;
import jp.garvefen.oipalette.textcolor.PaintSettings;

/**
 * Implements both listeners itself for the settings panels and seek bars; the title-bar buttons
 * use the separate ButtonClickListener.
 */
public class EditSignActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private static final String TAG = EditSignActivity.class.getSimpleName();
	/**
	 * Null until the first delayed build in startPreview finishes, so most handlers check it
	 * first; replaced by a new instance on every rebuild.
	 */
	private EditHandSignSurfaceView signView;

	private TextView guideView;
	private RelativeLayout lineWidthLayout;
	private RelativeLayout lineColorLayout;
	private RelativeLayout lineAlphaLayout;
	private RelativeLayout clearLayout;

	/**
	 * Drawable ids of the palette buttons, in the order they are added to the color row; each id
	 * is also used as that button's view id.
	 */
	private List<Integer> colorList;
	/**
	 * Base factor passed to the surface constructor, multiplied by the screen-based magnification.
	 */
	private float lineWidthMag = 5.0f;

	/**
	 * Side in pixels of the square surface: the smaller of the screen's sides at creation, then
	 * the smaller of the placeholder's sides after each build.
	 */
	private int displaySize;
	/**
	 * Surface side from the build before the current one, used to rescale paths after a rotation.
	 */
	private int prevDisplaySize;
	/**
	 * Empty for a new sign; otherwise its part after the first underscore names the path and
	 * config files.
	 */
	private String signName;
	private PaintSettings config;
	/**
	 * Copy of the config as loaded from file, compared on Done to skip saving when nothing
	 * changed; null when no file was read.
	 */
	private PaintSettings savedConfig;
	/**
	 * Paths as they were when the screen first loaded, written back to the surface on cancel or
	 * back.
	 */
	private ArrayList<SerializedPath> savedPaths;
	private Bitmap background;
	/**
	 * Empty string means no config file exists yet for this sign.
	 */
	private String configFileName;
	/**
	 * Set while a build is pending so a second focus or rotation event does not start another, and
	 * so panel taps are ignored meanwhile.
	 */
	private boolean previewing;
	private SharedPreferences prefs;
	private TextView doneButton;
	/**
	 * When true, the surface shows the stored background bitmap behind the strokes.
	 */
	private boolean imageMode = false;
	private boolean firstLoad = true;
	private boolean hasFocus = true;
	/**
	 * Set on cancel or back so onPause and focus loss do not sync state from a surface that was
	 * released.
	 */
	private boolean closing = false;
	/**
	 * Guards the Done path so a second tap cannot register the sign twice.
	 */
	private boolean saving = false;

	/**
	 * Ignores calls before the surface exists or when no background image could be decoded.
	 */
	private void applyBackground(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}

		if (signView == null) {
			return;
		}

		signView.setBackGround(bitmap);
	}
	
	private void setButtonsVisibility(int visibility) {
		LinearLayout buttons = (LinearLayout) findViewById(R.id.edit_sign_buttons);
		buttons.setVisibility(visibility);
	}

	private void setColorSettingVisibility(int visibility) {
		RelativeLayout colorSetting = (RelativeLayout) findViewById(R.id.line_color_setting);
		colorSetting.setVisibility(visibility);
	}

	/**
	 * Sizes the guide text to a square inset from the surface edges. The margin arrives in pixels
	 * and is divided by the screen density, then reused both as inset and as text size in dip.
	 * Example: size 1080, margin 54, density 3 gives margin 18, a 1044-pixel guide and 18 dip
	 * text.
	 */
	private TextView setupGuideView(int size, int margin) {
		DisplayMetrics metrics = getDisplayMetrics();
		// Compound assignment on an int divides by the float density and truncates the result back
		// to an int.
		margin /= metrics.density;

		int guideSize = size - margin * 2;

		guideView.setText(R.string.ID_SIGN_HANDWRITING_GUIDE);
		guideView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, margin);
		guideView.setTextColor(Color.BLACK);
		guideView.setId(R.id.sign_handwriting_guide);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(guideSize, guideSize);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.topMargin = margin;
		params.leftMargin = margin;
		guideView.setLayoutParams(params);
		guideView.setBackgroundColor(Color.TRANSPARENT);
		guideView.setVisibility(View.VISIBLE);

		return guideView;
	}

	/**
	 * Written with commit, so the value is stored before the method returns.
	 */
	private void saveBoolean(String key, boolean value) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "boolean: " + value);
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Updates the swatch preview and the surface color together so they cannot disagree.
	 */
	private void setLineColor(int color) {
		if (signView == null) {
			return;
		}

		View pallet = findViewById(R.id.line_color_pallet);
		pallet.setBackgroundColor(color);
		signView.setLineColor(color);
	}

	/**
	 * Copies the live surface state into config so it survives a rebuild or a save, and asks the
	 * surface to save its paths first.
	 */
	private void syncConfig() {
		if (signView == null) {
			return;
		}
		
		signView.savePaths();

		// The color is rebuilt from its red, green and blue parts only, dropping any alpha in the
		// line color; alpha is stored separately.
		int red = Color.red(signView.getLineColor());
		int blue = Color.blue(signView.getLineColor());
		int green = Color.green(signView.getLineColor());
		config.color = Color.rgb(red, green, blue);

		// Seek bar progress 0 to 90 maps to a stored alpha of 10 to 100 through toAlpha.
		config.alpha = toAlpha(((SeekBar) findViewById(R.id.line_alpha_seekbar)).getProgress());
		View widthSeekBar = findViewById(R.id.line_width_seekbar);

		if (widthSeekBar != null) {
			@SuppressWarnings("cast")
			SeekBar width = (SeekBar) widthSeekBar;
			// Width seek bar runs 0 to 9, so the stored width is 1 to 10.
			config.lineWidth = width.getProgress() + 1;
		}
		
		// Records the current surface side so a later load can scale paths from the size they were
		// drawn at.
		if (config.mode != this.displaySize) {
			config.mode = this.displaySize;
		}
	}
	
	private void setWidthSettingVisibility(int visibility) {
		RelativeLayout widthSetting = (RelativeLayout) findViewById(R.id.line_width_setting);
		widthSetting.setVisibility(visibility);
	}
	
	/**
	 * The alpha comes in as a value from 10 to 100 and is passed through ImageUtils.percentToByte
	 * before reaching the surface.
	 */
	private void setLineAlpha(int alpha) {
		if (signView == null) {
			return;
		}

		alpha = ImageUtils.percentToByte(alpha);
		signView.setLineAlpha(alpha);
	}

	/**
	 * Single entry point for applying a color during a build; it only forwards to setLineColor.
	 */
	private void applyColor(int color) {
		setLineColor(color);
	}

	// Maps a palette button's drawable id to its line color
	private void selectPaletteColor(int resId) {
		// Any id not listed leaves the color unchanged, which covers non-palette views reaching
		// the default branch of onClick.
		Resources res = getResources();

		switch (resId) {
		case R.drawable.si_31_text_color_aqua:
			setLineColor(res.getColor(R.color.edit_aque));
			break;
		case R.drawable.si_31_text_color_black:
			setLineColor(res.getColor(R.color.edit_black));
			break;
		case R.drawable.si_31_text_color_blue:
			setLineColor(res.getColor(R.color.edit_blue));
			break;
		case R.drawable.si_31_text_color_brightgreen:
			setLineColor(res.getColor(R.color.edit_brightgreen));
			break;
		case R.drawable.si_31_text_color_brightyellow:
			setLineColor(res.getColor(R.color.edit_brightyelow));
			break;
		case R.drawable.si_31_text_color_brown:
			setLineColor(res.getColor(R.color.edit_brown));
			break;
		case R.drawable.si_31_text_color_burgundy:
			setLineColor(res.getColor(R.color.edit_burgundy));
			break;
		case R.drawable.si_31_text_color_camel:
			setLineColor(res.getColor(R.color.edit_camel));
			break;
		case R.drawable.si_31_text_color_cream:
			setLineColor(res.getColor(R.color.edit_cream));
			break;
		case R.drawable.si_31_text_color_gray:
			setLineColor(res.getColor(R.color.edit_gray));
			break;
		case R.drawable.si_31_text_color_green:
			setLineColor(res.getColor(R.color.edit_green));
			break;
		case R.drawable.si_31_text_color_lavender:
			setLineColor(res.getColor(R.color.edit_lavender));
			break;
		case R.drawable.si_31_text_color_magenta:
			setLineColor(res.getColor(R.color.edit_mazenta));
			break;
		case R.drawable.si_31_text_color_mint:
			setLineColor(res.getColor(R.color.edit_mint));
			break;
		case R.drawable.si_31_text_color_mossgreen:
			setLineColor(res.getColor(R.color.edit_mossgreen));
			break;
		case R.drawable.si_31_text_color_navyblue:
			setLineColor(res.getColor(R.color.edit_navyblue));
			break;
		case R.drawable.si_31_text_color_olive:
			setLineColor(res.getColor(R.color.edit_olive));
			break;
		case R.drawable.si_31_text_color_orange:
			setLineColor(res.getColor(R.color.edit_orange));
			break;
		case R.drawable.si_31_text_color_peach:
			setLineColor(res.getColor(R.color.edit_peach));
			break;
		case R.drawable.si_31_text_color_pink:
			setLineColor(res.getColor(R.color.edit_pink));
			break;
		case R.drawable.si_31_text_color_purple:
			setLineColor(res.getColor(R.color.edit_purple));
			break;
		case R.drawable.si_31_text_color_red:
			setLineColor(res.getColor(R.color.edit_red));
			break;
		case R.drawable.si_31_text_color_russet:
			setLineColor(res.getColor(R.color.edit_russet));
			break;
		case R.drawable.si_31_text_color_turquoise:
			setLineColor(res.getColor(R.color.edit_turquoise));
			break;
		case R.drawable.si_31_text_color_violet:
			setLineColor(res.getColor(R.color.edit_violet));
			break;
		case R.drawable.si_31_text_color_white:
			setLineColor(res.getColor(R.color.edit_white));
			break;
		case R.drawable.si_31_text_color_yellow:
			setLineColor(res.getColor(R.color.edit_yelow));
			break;
		case R.drawable.si_31_text_color_yellowgreen:
			setLineColor(res.getColor(R.color.edit_yellowgreen));
			break;
		default:
			break;
		}
	}
	
	private void setLineWidth(float width) {
		if (signView == null) {
			return;
		}

		signView.setLineWidth(width);
	}
	
	private void clearSign() {
		if (signView == null) {
			return;
		}

		signView.clear();
	}
	
	/**
	 * Rebuilds the drawing surface. The handler is created here on the calling thread, so although
	 * a worker thread schedules it, the draw runnable runs on that thread 400 ms later, after the
	 * placeholder view has been laid out with its current size.
	 */
	private void startPreview() {
		
		if (previewing) {
			return;
		}
		
		previewing = true;
		final FrameLayout parent = (FrameLayout) findViewById(R.id.edit_sign_preview);

		// Releases the old surface and empties the preview frame so only the new surface and guide
		// are added below.
		if (signView != null) {
			signView.release();
		}

		parent.removeAllViews();

		// Panel views, seek bars and palette buttons are wired only once, on the first build.
		if (firstLoad) {
			initViews();
		}

		final Handler handler = new Handler();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				final Runnable draw = new Runnable() {
					@Override
					public void run() {
						ImageView dummy = (ImageView) findViewById(R.id.edit_sign_preview_dummy);
						prevDisplaySize = displaySize;
						final int width = dummy.getWidth();
						final int height = dummy.getHeight();
						
						// The surface is a square that fits the placeholder, so its side is the
						// smaller of the two dimensions; for a 1080 by 1500 placeholder it is
						// 1080.
						if (width < height) {
							displaySize = width;
						} else {
							displaySize = height;
						}
						
						AppLog.logIfDebug(TAG, " drawSurfaceView()   beforeDispSize = " + prevDisplaySize + "   dispSize = " + displaySize);
						
						// A mode of 0 means the config never recorded a size, so the current one
						// is taken as the reference for scaling.
						if (config.mode == 0) {
							config.mode = displaySize;
						}

						// The stored width of 1 to 10 is scaled by the screen factor; with a
						// 1080-pixel short side the factor is 3.375, so width 5 becomes 16.875.
						float lineWidth = config.lineWidth * computeLineWidthMag();
						float color = config.color;
						int alpha = config.alpha;
						FrameLayout previewFrame = (FrameLayout) findViewById(R.id.edit_sign_preview);
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(displaySize, displaySize);
						String fileName = "";
						
						// For an existing sign the path file name is the suffix after the first
						// underscore with "handSignPath_" in front; a new sign passes an empty
						// name.
						if (!"".equals(signName)) {
							fileName = signName;
							fileName = fileName.substring(fileName.indexOf("_")+1);
							fileName = "handSignPath_" + fileName;
						}
						
						signView = new EditHandSignSurfaceView(EditSignActivity.this, displaySize, computeLineWidthMag() * lineWidthMag, fileName);
						
						// The surface reports stroke count changes into config.flags, which Done
						// compares against the loaded copy.
						signView.setPathChangeListener(new EditHandSignSurfaceView.PathChangeListener() {
						    @Override
						    public void onPathCountChanged(int count) {
						        config.flags = count;
						    }
						});
						
						previewFrame.addView(signView, params);
						// The surface supplies the sign name, so the config file name is derived
						// from it here rather than from the intent extra.
						signName = signView.getSignPreviewName();
						configFileName = "handSignConfig_" + signName.substring(signName.indexOf("_")+1);
						setupGuideView(displaySize, displaySize / 20);
						
						// The guide text is shown only while the surface has no paths; it is
						// removed first so it is never added twice.
						if (signView.getPaths() == null || signView.getPaths().size() < 1) {
							previewFrame.removeView(guideView);
							previewFrame.addView(guideView);	
						}
						
						signView.setGuideView(guideView);
						setLineWidth(lineWidth);
						applyColor((int) color);
						setLineAlpha(alpha);

						// After a rotation the paths are rescaled from the previous side; on first
						// load they are rescaled from the side stored in config.mode, after a copy
						// of the original paths is kept for cancel.
						if (!firstLoad) {
							signView.scalePaths(prevDisplaySize, displaySize);
						} else {
							savedPaths = new ArrayList<SerializedPath>(signView.getPaths());
							
							signView.scalePaths(config.mode, displaySize);
						}

						applyBackground(background);
						signView.setImageMode(imageMode);
						// Clearing both flags last marks the build as complete and lets panel taps
						// and later rebuilds through.
						firstLoad = false;
						previewing = false;
					}
				};
				
				handler.postDelayed(draw, 400);
			}
		}).start();

	}

	/**
	 * The order here is the left-to-right order of buttons in the color row; it is independent of
	 * the order of cases in selectPaletteColor.
	 */
	private List<Integer> buildColorList() {
		List<Integer> list = new ArrayList<Integer>();
		list.add(R.drawable.si_31_text_color_white);
		list.add(R.drawable.si_31_text_color_gray);
		list.add(R.drawable.si_31_text_color_black);
		list.add(R.drawable.si_31_text_color_camel);
		list.add(R.drawable.si_31_text_color_brown);
		list.add(R.drawable.si_31_text_color_cream);
		list.add(R.drawable.si_31_text_color_yellow);
		list.add(R.drawable.si_31_text_color_brightyellow);
		list.add(R.drawable.si_31_text_color_orange);
		list.add(R.drawable.si_31_text_color_red);
		list.add(R.drawable.si_31_text_color_peach);
		list.add(R.drawable.si_31_text_color_pink);
		list.add(R.drawable.si_31_text_color_magenta);
		list.add(R.drawable.si_31_text_color_russet);
		list.add(R.drawable.si_31_text_color_burgundy);
		list.add(R.drawable.si_31_text_color_lavender);
		list.add(R.drawable.si_31_text_color_purple);
		list.add(R.drawable.si_31_text_color_violet);
		list.add(R.drawable.si_31_text_color_navyblue);
		list.add(R.drawable.si_31_text_color_blue);
		list.add(R.drawable.si_31_text_color_aqua);
		list.add(R.drawable.si_31_text_color_turquoise);
		list.add(R.drawable.si_31_text_color_mint);
		list.add(R.drawable.si_31_text_color_yellowgreen);
		list.add(R.drawable.si_31_text_color_green);
		list.add(R.drawable.si_31_text_color_mossgreen);
		list.add(R.drawable.si_31_text_color_olive);
		list.add(R.drawable.si_31_text_color_brightgreen);
		return list;
	}

	/**
	 * Handles the title-bar buttons; every tap is ignored while a stroke is in progress.
	 */
	class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			
			if (signView != null && signView.isDrawing()) {
				return;
			}
			
			final int id = view.getId();

			switch (id) {
			// Cancel releases the surface, marks the screen as closing and puts back the paths
			// from first load before finishing; it does nothing while a save is running.
			case R.id.edit_cancel:
				if (signView == null) {
					break;
				}
				
				if (saving) {
					break;
				}

				signView.release();
				closing = true;
				signView.setPaths(savedPaths);
				finish();
				break;

			case R.id.edit_done:
				
				String newNames;
				final String key = "SIGN_IMAGE_NAMES";
				// The stored names are comma separated; a single name without a comma is treated
				// as a one-element list. With 20 or more names already stored, the error dialog is
				// shown and nothing is saved.
				newNames = prefs.getString(key, "");
				
				if (!"".equals(newNames)) {
					String[] nameArray;

					if (newNames.contains(",")) {
						nameArray = newNames.split(",");
					} else {
						nameArray = new String[] { newNames };
					}

					if (nameArray.length > 19) {
						showErrorDialog(R.string.ID_SIGN_ERROR_FULL);
						break;
					}
				}

				// The surface is built 400 ms after the screen opens; until then there is nothing
				// to save.
				if (signView == null) {
					break;
				}

				// The surface gets fresh file names before the config is synced, so configFileName
				// points at the new name that registerSign and saveConfig will use.
				if (!saving) {
					saving = true;
					signView.release();
					signView.generateFileNames();
					signName = signView.getSignPreviewName();
					configFileName = "handSignConfig_" + signName.substring(signName.indexOf("_")+1);
					syncConfig();
					
					// If the loaded settings match in alpha, color, width and path count, the
					// screen closes without writing anything; a new sign has no savedConfig and so
					// is always registered.
					if (savedConfig != null && savedConfig.alpha == config.alpha && savedConfig.color == config.color && savedConfig.lineWidth == config.lineWidth && savedConfig.flags == config.flags) {
						finish();
					} else {
						registerSign();						

						// An empty surface still goes through registerSign but also records that
						// no hand sign exists.
						if (signView.getPaths() == null || signView.getPaths().size() < 1) {
							saveBoolean("hand_sign_exist", false);
						}
						
						finish();
					}
				}

				break;

			case R.id.handwriting_preview:
				if (AppLog.isDebugLoggable()) {
					AppLog.debugLog(TAG, "backGroundFlg : " + imageMode + " to " + !imageMode);
				}

				// Toggles between strokes only and strokes over the background image; the image is
				// decoded from the private file on first use and cached in background.
				imageMode = !imageMode;

				try {

					signView.setImageMode(imageMode);

					if (imageMode) {
						if (background == null) {
							FileInputStream fin = EditSignActivity.this.openFileInput("handSignBackgroundBmp");
							background = BitmapFactory.decodeStream(fin);
						}
						applyBackground(background);
					}

				} catch (Exception e) {
					AppLog.errorLogWithThrowable(TAG, "cannot receive backImage", e);
				}

				break;
			}

		}
	}

	/**
	 * The drawable id doubles as the view id so onClick can map the tapped button back to a color
	 * through selectPaletteColor.
	 */
	private ImageView createColorButton(int resId) {
		ImageView btn = new ImageView(this);
		btn.setId(resId);
		btn.setImageResource(resId);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		btn.setLayoutParams(params);
		btn.setOnClickListener(this);
		return btn;
	}

	/**
	 * Reads the serialized PaintSettings for the current sign. On any read failure it falls back
	 * to default settings and a null savedConfig, so Done will treat the sign as changed.
	 * Synchronized on the activity, the same lock as saveConfig.
	 */
	private void loadConfig() {
		synchronized (EditSignActivity.this) {
			if ("".equals(configFileName)) {
				config = new PaintSettings();
				savedConfig = null;
				return;
			}
			
			FileInputStream in = null;
			ObjectInputStream reader = null;
			
			try {
				
				in = openFileInput(configFileName);
				reader = new ObjectInputStream(in);
				config = (PaintSettings) reader.readObject();

				// Saving a copy of PaintSettings in savedConfig
				savedConfig = new PaintSettings();
			    savedConfig.alpha = config.alpha;
			    savedConfig.color = config.color;
			    savedConfig.lineWidth = config.lineWidth;
			    savedConfig.flags = config.flags;
			    
			} catch (FileNotFoundException e) {
				AppLog.infoLog(TAG, "file not found");
				config = new PaintSettings();
				savedConfig = null;
			} catch (ClassNotFoundException e) {
				AppLog.errorLogWithThrowable(TAG, "classnot found", e);
				config = new PaintSettings();
				savedConfig = null;
			} catch (IOException e) {
				AppLog.errorLogWithThrowable(TAG, "io exception", e);
				config = new PaintSettings();
				savedConfig = null;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (reader != null) {
						reader.close();
					}
				} catch (Exception e) {
					// NOP
				}
			}
		}
	}

	/**
	 * Returns the short side of the screen divided by 320, caching it in preferences under a root
	 * key of 320. A cached value is reused only when that root key is 320; otherwise it is
	 * recomputed. Example: a 1080 by 1920 screen gives 1080 / 320 = 3.375.
	 */
	private float computeLineWidthMag() {
		float ret = 1.0f;
		if (prefs.contains("sign_line_width_mag")) {
			int rootHeight = prefs.getInt("line_width_mag_root_key", 320);
			if (rootHeight == 320) {
				ret = prefs.getFloat("sign_line_width_mag", 1.0f);
			} else {
				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				final Display disp = wm.getDefaultDisplay();
				Point size = new Point();
				readDisplaySize(disp, size);
				int dispWidth = size.x;
				int dispHeight = size.y;
				int dispSize = (dispWidth > dispHeight) ? dispHeight : dispWidth;
				ret = dispSize / (float) 320;
				SharedPreferences.Editor edit = prefs.edit();
				edit.putFloat("sign_line_width_mag", ret);
				edit.putInt("line_width_mag_root_key", 320);
				edit.commit();
			}
		} else {
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			final Display disp = wm.getDefaultDisplay();
            Point size = new Point();
            readDisplaySize(disp, size);
			int dispWidth = size.x;
			int dispHeight = size.y;
			int dispSize = (dispWidth > dispHeight) ? dispHeight : dispWidth;
			ret = dispSize / (float) 320;
			SharedPreferences.Editor edit = prefs.edit();
			edit.putFloat("sign_line_width_mag", ret);
			edit.putInt("line_width_mag_root_key", 320);
			edit.commit();
		}
		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "hand-sign magnify : " + ret);
		}
		return ret;
	}

	/**
	 * Wires the settings panels and seek bars to this activity and fills the color row; called
	 * once per activity from the first startPreview.
	 */
	private void initViews() {
		lineWidthLayout = (RelativeLayout) findViewById(R.id.line_width);
		lineColorLayout = (RelativeLayout) findViewById(R.id.line_color);
		lineAlphaLayout = (RelativeLayout) findViewById(R.id.line_alpha);
		clearLayout = (RelativeLayout) findViewById(R.id.clear);
		lineAlphaLayout.setOnClickListener(this);
		lineColorLayout.setOnClickListener(this);
		lineWidthLayout.setOnClickListener(this);

		float density = getResources().getDisplayMetrics().density;

		// Each settings row is fixed at 48 dp, converted to pixels with the screen density.
		int height = (int) (48 * density);
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lineWidthLayout.getLayoutParams();
		params.height = height;
		lineWidthLayout.setLayoutParams(params);

		params = (LinearLayout.LayoutParams) lineColorLayout.getLayoutParams();
		params.height = height;
		lineColorLayout.setLayoutParams(params);

		params = (LinearLayout.LayoutParams) lineAlphaLayout.getLayoutParams();
		params.height = height;
		lineAlphaLayout.setLayoutParams(params);

		params = (LinearLayout.LayoutParams) clearLayout.getLayoutParams();
		params.height = height;
		clearLayout.setLayoutParams(params);

		LinearLayout btns = (LinearLayout) findViewById(R.id.edit_sign_buttons);
		RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) btns.getLayoutParams();
		btns.setLayoutParams(rParams);

		findViewById(R.id.line_alpha_button).setOnClickListener(this);
		findViewById(R.id.line_width_button).setOnClickListener(this);
		findViewById(R.id.line_color_button).setOnClickListener(this);
		findViewById(R.id.clear_text).setOnClickListener(this);
		findViewById(R.id.line_width_ok_button).setOnClickListener(this);
		findViewById(R.id.line_alpha_ok_button).setOnClickListener(this);

		float width = config.lineWidth;
		int alpha = config.alpha;
		
		SeekBar widthSeekBar = (SeekBar) findViewById(R.id.line_width_seekbar);
		
		if (widthSeekBar != null) {
			widthSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_edit_sign));
			widthSeekBar.setOnSeekBarChangeListener(this);
			// Width range 0 to 9 stands for stored widths 1 to 10, hence the minus one when
			// setting progress from config.
			widthSeekBar.setMax(9);
			widthSeekBar.setProgress((int) width - 1);
			// Lays the bar out one pixel to the left and then back, ending with the same bounds it
			// started with.
			widthSeekBar.layout(widthSeekBar.getLeft() - 1, widthSeekBar.getTop(), widthSeekBar.getRight(), widthSeekBar.getBottom());
			widthSeekBar.layout(widthSeekBar.getLeft() + 1, widthSeekBar.getTop(), widthSeekBar.getRight(), widthSeekBar.getBottom());
		}

		SeekBar alphaSeekBar = (SeekBar) findViewById(R.id.line_alpha_seekbar);
		
		if (alphaSeekBar != null) {
			alphaSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_edit_sign));
			alphaSeekBar.setOnSeekBarChangeListener(this);
			// Alpha range 0 to 90 stands for stored alpha 10 to 100 through toProgress and
			// toAlpha.
			alphaSeekBar.setMax(90);
			alphaSeekBar.setProgress(toProgress(alpha));
			alphaSeekBar.layout(alphaSeekBar.getLeft() - 1, alphaSeekBar.getTop(), alphaSeekBar.getRight(), alphaSeekBar.getBottom());
			alphaSeekBar.layout(alphaSeekBar.getLeft() + 1, alphaSeekBar.getTop(), alphaSeekBar.getRight(), alphaSeekBar.getBottom());
		}

		LinearLayout colorRow = (LinearLayout) findViewById(R.id.line_color_list);

		this.colorList = buildColorList();

		for (int i = 0; i < this.colorList.size(); ++i) {
			int resId = this.colorList.get(i);
			colorRow.addView(createColorButton(resId));
		}

	}

	/**
	 * Fills outSize through Display.getSize(Point) looked up by reflection; if the method is
	 * absent it falls back to getWidth and getHeight. Other reflection failures are only logged
	 * and leave outSize as it was, which is 0 by 0 for a new Point.
	 */
	private void readDisplaySize(final Display disp, final Point outSize) {
        try {
            Method getSize = Display.class.getMethod("getSize", Class.forName("android.graphics.Point"));
            getSize.invoke(disp, outSize);
        } catch(NoSuchMethodException e) {
            // Fallback when Display.getSize(Point) is unavailable
            outSize.x = disp.getWidth();
            outSize.y = disp.getHeight();
        } catch(ClassNotFoundException e) {
            AppLog.errorLogWithThrowable(TAG, "ClassNotFoundException", e);
        } catch(IllegalArgumentException e) {
            AppLog.errorLogWithThrowable(TAG, "IllegalArgumentException", e);
        } catch(IllegalAccessException e) {
            AppLog.errorLogWithThrowable(TAG, "IllegalAccessException", e);
        } catch(InvocationTargetException e) {
            AppLog.errorLogWithThrowable(TAG, "InvocationTargetException", e);
        }
    }

	/**
	 * Serializes the whole config, including mode, to the private file named by configFileName,
	 * replacing any earlier content; failures are logged and not reported to the caller.
	 */
	private void saveConfig() {
		synchronized (EditSignActivity.this) {
			FileOutputStream out = null;
			ObjectOutputStream writer = null;
			try {
				out = openFileOutput(configFileName, MODE_PRIVATE);
				writer = new ObjectOutputStream(out);
				writer.writeObject(config);
			} catch (Exception e) {
				AppLog.errorLogWithThrowable(TAG, "save error", e);
			} finally {
				try {
					if (writer != null) {
						writer.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
					// NOP
				}
			}
		}
	}

	/**
	 * Syncs the config from the surface before writing so the file matches what is on screen.
	 */
	private void saveSign() {
		syncConfig();
		saveConfig();
		if (AppLog.isDebugLoggable()) {
		    AppLog.debugLog(TAG, "line color: " + prefs.getInt("sign_line_color", Color.BLUE));
		}
	}

	/**
	 * Saves the image at the larger of the current and previous surface sides, so a sign drawn
	 * before a rotation is not stored at the smaller size.
	 */
	private void registerSign() {
		int size = Math.max(displaySize, prevDisplaySize);

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "save handSign :size is: " + size);
		}

		boolean suc = signView.saveSignImage(size);
		final SharedPreferences.Editor editor = prefs.edit();

		// Only a successful image save adds the name to the list, sets it as the newest name and
		// writes the config; a failure sets the clear flag instead. Both outcomes are committed in
		// one commit below.
		if (suc) {
			final String key = "SIGN_IMAGE_NAMES";
			String oldNames = prefs.getString(key, "");
			String newNames;
			if ("".equals(oldNames)) {
				newNames = oldNames + signView.getSignPreviewName();
			} else {
				newNames = oldNames + "," + signView.getSignPreviewName();
			}
			editor.putString(key, newNames);
			editor.putString("SIGN_IMAGE_NEW_NAME", signView.getSignPreviewName());
			
			editor.putBoolean("SIGN_IMAGE_CLEAR", false);
			saveSign();
		} else {
			editor.putBoolean("SIGN_IMAGE_CLEAR", true);
		}

		editor.putBoolean("SIGN_IMAGE_NEW", suc);
		editor.commit();
	}

	private void setAlphaSettingVisibility(final int visibility) {
		final RelativeLayout alphaSetting = (RelativeLayout) findViewById(R.id.line_alpha_setting);
		alphaSetting.setVisibility(visibility);
	}

	/**
	 * Greys out Done and turns off its clickability, so taps do not reach the listener while
	 * disabled.
	 */
	public void setDoneEnabled(boolean enabled) {
		if(enabled) {
			doneButton.setTextColor(getResources().getColor(R.color.text_focus));
        } else {
        	doneButton.setTextColor(getResources().getColor(R.color.bg_dark_start));
        }
		doneButton.setClickable(enabled);
	}

	/**
	 * The dialog cannot be dismissed by back or outside taps; only OK closes it.
	 */
	public void showErrorDialog(int messageId) {
		final String message = getResources().getString(messageId);
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(R.string.ID_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
		});
		dialogBuilder.setCancelable(false);
		AlertDialog errorDialog = dialogBuilder.create();
		errorDialog.show();
		Utilities.setDialogFontSize(errorDialog);
	}

	/**
	 * Handles the settings panels and palette. Taps are ignored while a stroke is drawn, before
	 * the surface exists, or while a rebuild is pending.
	 */
	@Override
	public void onClick(View view) {

		if (signView != null && signView.isDrawing()) {
			return;
		}
		
		if (signView == null) {
			return;
		}
		
		if (previewing) {
			return;
		}

		final int id = view.getId();

		final FrameLayout parent = (FrameLayout) findViewById(R.id.edit_sign_preview);

		switch (id) {
		// Clearing also gives the sign new file names, so a later save is stored under a new name
		// rather than over the old files.
		case R.id.clear_text:
		case R.id.clear:
			clearSign();
			signView.generateFileNames();
			signName = signView.getSignPreviewName();
			configFileName = "handSignConfig_" + signName.substring(signName.indexOf("_")+1);
			setupGuideView(displaySize, displaySize / 20);
			
			// The surface is the frame's first child; everything after it, such as the old guide,
			// is removed before the fresh guide is added.
			if (parent.getChildCount() > 1) {
				parent.removeViews(1, parent.getChildCount() - 1);
			}
			
			// Resets the loaded path count so the Done comparison starts from zero strokes.
			if (savedConfig != null) {
				savedConfig.flags = 0;
			}
			
			setDoneEnabled(false);
			
			parent.addView(guideView);
			signView.setGuideView(guideView);
			
			break;
		case R.id.line_alpha:
			setButtonsVisibility(View.INVISIBLE);
			setAlphaSettingVisibility(View.VISIBLE);
			break;
		case R.id.line_color:
			setButtonsVisibility(View.INVISIBLE);
			setColorSettingVisibility(View.VISIBLE);
			break;
		case R.id.line_width:
			setButtonsVisibility(View.INVISIBLE);
			setWidthSettingVisibility(View.VISIBLE);
			break;
		case R.id.line_alpha_button:
			setButtonsVisibility(View.INVISIBLE);
			setAlphaSettingVisibility(View.VISIBLE);
			break;
		case R.id.line_color_button:
			setButtonsVisibility(View.INVISIBLE);
			setColorSettingVisibility(View.VISIBLE);
			break;
		case R.id.line_width_button:
			setButtonsVisibility(View.INVISIBLE);
			setWidthSettingVisibility(View.VISIBLE);
			break;
		// Both OK buttons hide all three panels and bring back the main buttons.
		case R.id.line_width_ok_button:
		case R.id.line_alpha_ok_button:
			setColorSettingVisibility(View.INVISIBLE);
			setWidthSettingVisibility(View.INVISIBLE);
			setAlphaSettingVisibility(View.INVISIBLE);
			setButtonsVisibility(View.VISIBLE);
			break;
		// Any other id is taken to be a palette button, whose id is its drawable id; the color
		// panel closes even if the id matches no color.
		default:
			selectPaletteColor(id);
			setColorSettingVisibility(View.INVISIBLE);
			setButtonsVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * On small screens landscape changes are ignored; otherwise a focused screen syncs its state
	 * and rebuilds the surface at the new size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (ImageUtils.isLargeScreen(this)) {
			// NOP
		} else {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				return;
			}
		}

		if (hasFocus) {
			syncConfig();
			startPreview();
		}
	}

	/**
	 * Sets up state before the first focus event triggers the surface build. The display size read
	 * here is only a starting value; startPreview replaces it with the placeholder's measured
	 * size.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		}

		setContentView(R.layout.activity_edit_sign);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display disp = wm.getDefaultDisplay();
		Point size = new Point();
		readDisplaySize(disp, size);
		int width = size.x;
		int height = size.y;

		if (width > height) {
			displaySize = height;
		} else {
			displaySize = width;
		}

		prevDisplaySize = displaySize;
		firstLoad = true;
		previewing = false;
		saving = false;

		// One guide view is created here and reused by every rebuild and clear.
		guideView = new TextView(this);
		prefs = getSharedPreferences("edit_sign", MODE_PRIVATE);
		closing = false;

		try {
			// A missing background file is expected for signs without an image and is only logged.
			background = BitmapFactory.decodeStream(openFileInput("handSignBackgroundBmp"));
		} catch (Exception e) {
			AppLog.errorLogWithThrowable(TAG, "cannot receive backGround image", e);
		}

		final View content = getWindow().getDecorView();
		final ViewTreeObserver observer = content.getViewTreeObserver();
		// Runs once after the first layout: sets the title bar height from a height stored in
		// another preferences file, using the dimension resource when that value is 0, then
		// removes itself.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.edit_sign_titlebar);
				SharedPreferences sharedpreferences = getSharedPreferences("SelectFilterActivityPref", MODE_PRIVATE);
				ViewGroup.LayoutParams params = layout.getLayoutParams();
				int actionBarHeight = sharedpreferences.getInt("titleBarHeight", 0);
				params.height = actionBarHeight == 0 ? getResources().getDimensionPixelSize(R.dimen.action_bar_size) : actionBarHeight;
				layout.setLayoutParams(params);

				final ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					observer.removeOnGlobalLayoutListener(this);
				} else {
					@SuppressWarnings("deprecation")
					final ViewTreeObserver tempObserver = observer;
					tempObserver.removeGlobalOnLayoutListener(this);
				}

			}
		});

		signName = getIntent().getStringExtra("handSignImageName");

		findViewById(R.id.handwriting_preview).setOnClickListener(new ButtonClickListener());
		doneButton = (TextView) findViewById(R.id.edit_done);
		doneButton.setOnClickListener(new ButtonClickListener());
		findViewById(R.id.edit_cancel).setOnClickListener(new ButtonClickListener());
		savedConfig = null;
		
		// An empty name means a new sign: default settings, no config file and Done disabled until
		// something enables it.
		if ("".equals(signName)) {
			config = new PaintSettings();
			configFileName = "";
			setDoneEnabled(false);
		} else {
			configFileName = "handSignConfig_";
			configFileName += signName.substring(signName.indexOf("_")+1);
			loadConfig();
			setDoneEnabled(true);
		}

	}

	/**
	 * Back behaves like cancel: it restores the first-load paths and finishes. It is swallowed
	 * while a stroke is in progress and does nothing extra before the surface exists.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		if (signView != null && signView.isDrawing()) {
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (signView != null) {
				signView.release();
				closing = true;
				signView.setPaths(savedPaths);
				finish();
			}
		}
		return super.onKeyUp(keyCode, event);
	}


	/**
	 * Saves live state into config when the screen is left, unless it is closing after cancel or
	 * back.
	 */
	@Override
	protected void onPause() {
		if (!closing)
			syncConfig();
		super.onPause();
	}
	
	/**
	 * Applies width and alpha changes to the surface as the bar moves; the width is progress plus
	 * one times the screen factor, as in startPreview.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		final int id = seekBar.getId();

		switch (id) {
		case R.id.line_width_seekbar:
			progress = progress + 1;
			float lineWidth = progress * computeLineWidthMag();
			setLineWidth(lineWidth);
			break;
		case R.id.line_alpha_seekbar:
			setLineAlpha(toAlpha(progress));
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Applies the final value again when the finger lifts, using the same formulas as
	 * onProgressChanged.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		final int id = seekBar.getId();

		switch (id) {
		case R.id.line_width_seekbar:
			float lineWidth = (1 + seekBar.getProgress()) * computeLineWidthMag();
			setLineWidth(lineWidth);
			break;
		case R.id.line_alpha_seekbar:
			setLineAlpha(toAlpha(seekBar.getProgress()));
			break;
		}

	}

	/**
	 * On gaining focus it chooses the orientation and rebuilds the surface; on losing focus it
	 * syncs config unless closing. The stored flag is read later by onConfigurationChanged.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (AppLog.isDebugLoggable()) {
		    AppLog.debugLog(TAG, TAG + ".onWindowFocusChanged()");
		}

		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// A missing setting yields -99, which counts as auto-rotate on.
			boolean autoRotate = (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, -99) != 0);

			// Large screens follow the sensor only when auto-rotate is on; other screens are
			// locked to portrait.
			if (ImageUtils.isLargeScreen(this)) {
				if (autoRotate) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		if (hasFocus) {
			startPreview();
		} else {
			if (!closing) {
				syncConfig();
			}
		}

		this.hasFocus = hasFocus;
	}

	/**
	 * Converts stored alpha 10 to 100 into seek bar progress 0 to 90; for example alpha 100 gives
	 * progress 90.
	 */
	private static final int toProgress(int alpha) {
		return alpha - 10;
	}

	/**
	 * Inverse of toProgress: progress 0 gives alpha 10, the lowest value the bar can store.
	 */
	private static final int toAlpha(int progress) {
		return progress + 10;
	}

	/**
	 * Returns fresh metrics of the default display, logging every field when debug logging is on.
	 */
	public DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (AppLog.isDebugLoggable()) {
			AppLog.debugLog(TAG, "density=" + metrics.density);
			AppLog.debugLog(TAG, "densityDpi=" + metrics.densityDpi);
			AppLog.debugLog(TAG, "scaledDensity=" + metrics.scaledDensity);
			AppLog.debugLog(TAG, "widthPixels=" + metrics.widthPixels);
			AppLog.debugLog(TAG, "heightPixels=" + metrics.heightPixels);
			AppLog.debugLog(TAG, "xDpi=" + metrics.xdpi);
			AppLog.debugLog(TAG, "yDpi=" + metrics.ydpi);
		}

		return metrics;
	}

}
