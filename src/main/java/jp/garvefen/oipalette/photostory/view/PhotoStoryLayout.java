/*
 * Shows two to five PhotoStoryImageView slots inside an aspect-locked container, with a layout
 * resource picked from the layout mode, frame type and angle. The user can long-press a captured
 * slot and drag its picture onto another slot to move or swap it. applyLayout stores mode, type,
 * angle and style, sizes photoPaths to the slot count, and calls rebuildLayout, which refills the
 * parallel imageViews and shutterViews lists through one inflate method. Touch handling is split
 * across onInterceptTouchEvent, a delayed CaptureTask and onTouchEvent, which share selectedIndex,
 * pressing, dragging and the captured bitmap. Size changes post delayed work that writes margins
 * and preview sizes into shared preferences.
 */
package jp.garvefen.oipalette.photostory.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventListener;
import java.util.List;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.frame.ViewUtils;
import jp.garvefen.oipalette.jorudan.baseAct.ImageUtils;

/**
 * A custom view that lays out a photo story of up to 5 images.
 * 
 */
public class PhotoStoryLayout extends FixedAspectRatioRelativeLayout implements
		View.OnClickListener {
	/**
	 * Slot views in index order. The index here is the public slot index used by setPhotoBitmap,
	 * onImageClicked, photoPaths and shutterViews. rebuildLayout clears and refills it each time.
	 */
	private List<PhotoStoryImageView> imageViews = new ArrayList<PhotoStoryImageView>();
	/**
	 * Parallel to imageViews: the shutter at index i covers slot i and is hidden by hideShutter(i)
	 * once that slot gets a bitmap.
	 */
	private List<View> shutterViews = new ArrayList<View>();
	private Context context;
	/**
	 * True from beginDrag until endDrag; while set, onInterceptTouchEvent claims MOVE, UP and
	 * CANCEL and onTouchEvent moves the drag image.
	 */
	private boolean dragging = false;
	/**
	 * Last touch point in this view's coordinates, set on DOWN and on small moves during a press;
	 * beginDrag centres the drag image on it.
	 */
	private float touchX;
	private float touchY;
	/**
	 * Together with downY, this is the origin of the 10-pixel movement test that cancels a pending
	 * long press.
	 */
	private float downX; // 按下时的x坐标
	private float downY; // 按下时的y坐标
	private PhotoStoryEventListener listener;
	private ImageView dragImage;
	/**
	 * A new task is made on every DOWN, so removeCallbacks on UP, CANCEL, a large move or a second
	 * finger only drops the task of the current gesture.
	 */
	private CaptureTask longPressTask;
	/**
	 * Created when the view is constructed; runs the long-press task 600 ms after DOWN.
	 */
	private Handler handler = new Handler();
	/**
	 * Set only when DOWN lands on a CAPTURED slot outside ZOOM_IN_OUT; it gates the cancel
	 * handling in both touch methods.
	 */
	private boolean pressing = false;
	/**
	 * Slot under the current DOWN, or -1 for none; set on each DOWN and reset to -1 by endDrag.
	 */
	private int selectedIndex = -1;
	/**
	 * Set when a press is cancelled by movement or a second finger. If the task still runs,
	 * beginDrag clears the flag and returns without dragging.
	 */
	private boolean longPressCancelled = false;
	/**
	 * Set by onTouchEvent on the first MOVE of a drag. On UP or CANCEL, onInterceptTouchEvent ends
	 * the drag itself only while this is false; otherwise onTouchEvent does.
	 */
	private boolean moved = false;
	/**
	 * Allocated with the slot count by applyLayout and null before that; entries follow their
	 * pictures when endDrag moves them, and updateCaption reads the entry at index 1.
	 */
	private String[] photoPaths;
	/**
	 * Bitmap and attributes of the slot being dragged, held from beginDrag until endDrag writes
	 * them to the target slot or back to the origin slot.
	 */
	private Bitmap capturedBitmap;
	private PhotoStoryImageView.ImageAttributes capturedAttr;

	/**
	 * initialize the view
	 * 
	 * @param context
	 */
	private void init(Context context) {
		this.context = context;
		dragging = false;
		touchX = 0;
		touchY = 0;
		pressing = false;
		selectedIndex = -1;
		capturedBitmap = null;
		moved = false;
		// Field initialisers run before the constructor body calls init, so frameType is
		// frame_0403_3g here and the view starts at 4:3.
		AspectRatio ratio = frameType.getAspectRatio();
		setAspectRatio(ratio.getWidth(), ratio.getHeight());
	}

	/**
	 * STANDARD by default, but no slots exist until applyLayout runs rebuildLayout.
	 */
	private LayoutMode mode = LayoutMode.STANDARD;

	/**
	 * the frame type, by default the standard 3 split 4:3 layout is used
	 */
	private FrameType frameType = FrameType.frame_0403_3g;

	/**
	 * The line angle
	 */
	private Angle angle = Angle.angle_0;

	/**
	 * the frame style
	 */
	private FrameStyle frameStyle = FrameStyle.black_frame;

	/**
	 * The view with id frameLayer from the most recently inflated layout; every inflate method
	 * reassigns it, and the frame-style methods set its background.
	 */
	private View frameLayer;
	/**
	 * Assigned only in inflateInstantFrame; getTextMessage, setTextMessage and endDrag test it for
	 * null before use.
	 */
	private FunFrameInstantMessageTextView messageView;

	/**
	 * OFF leaves the layout with no children; each other value selects a family of inflate methods
	 * in rebuildLayout.
	 */
	public enum LayoutMode {
		OFF, STANDARD, ZOOM_IN_OUT, LAYOUT, FUN_FRAME
	}

	/**
	 * the listener interface to the photo story view events.
	 * 
	 */
	public interface PhotoStoryEventListener extends EventListener {
		/**
		 * callback for an image click
		 * 
		 * @param index
		 *            the clicked image index
		 */
		void onImageClicked(int index);
	}

	/**
	 * Integer width:height pairs passed to setAspectRatio; W16H9 gives 16 and 9.
	 */
	public enum AspectRatio {
		W4H3(4, 3), W3H4(3, 4), W3H2(3, 2), W2H3(2, 3), W16H9(16, 9), W9H16(9,
				16), W1H1(1, 1);

		private int width;

		private int height;

		private AspectRatio(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getHeight() {
			return height;
		}

		public int getWidth() {
			return width;
		}
	}

	/**
	 * Read only by applyStandard2Frame, applyStandard3Frame and applyZoomFrame: the two solid
	 * styles set a background colour, while pinhole and white_edge pick a drawable for the frame
	 * layer.
	 */
	public enum FrameStyle {
		white_frame, white_edge, black_frame, pinhole
	}

	/**
	 * Each constant pairs an aspect ratio with a slot count. The count sizes photoPaths and picks
	 * the STANDARD and LAYOUT inflaters; FUN_FRAME and the zoom layouts are picked by the constant
	 * itself.
	 */
	public enum FrameType {

		frame_0403_2g(AspectRatio.W4H3, 2), // 4:3 2分割
		frame_0304_2g(AspectRatio.W3H4, 2), // 3:4 2分割
		frame_0403_3g(AspectRatio.W4H3, 3), // 4:3 3分割
		frame_0304_3g(AspectRatio.W3H4, 3), // 3:4 3分割
		frame_0101_2g(AspectRatio.W1H1, 2), // 1:1 2分割
		frame_0101_3g(AspectRatio.W1H1, 3), // 1:1 3分割
		frame_1609_2g(AspectRatio.W16H9, 2), // 16:9 2分割
		frame_0916_2g(AspectRatio.W9H16, 2), // 9:16 2分割
		frame_lay3(AspectRatio.W3H2, 3), // 3分割
		frame_lay3_90(AspectRatio.W2H3, 3), // 3分割90度
		frame_lay2pl(AspectRatio.W3H2, 2), // 2分割
		frame_lay2pl_90(AspectRatio.W2H3, 2), // 2分割90度
		frame_lay2pp(AspectRatio.W3H2, 2), // 2分割
		frame_lay2pp_90(AspectRatio.W2H3, 2), // 2分割90度
		frame_lay2sq(AspectRatio.W3H2, 2), // 2分割
		frame_lay2sq_90(AspectRatio.W2H3, 2), // 2分割90度
		frame_instant(AspectRatio.W4H3, 2), // 4:3 instant 2分割
		frame_film(AspectRatio.W4H3, 3), // 4:3 film风格 3分割
		frame_funframe_0403_02(AspectRatio.W4H3, 2),// 4:3 funframe 2分割
		frame_funframe_0304_02(AspectRatio.W3H4, 2),// 3:4 funframe 2分割
		frame_funframe_04(AspectRatio.W1H1, 4),// funframe 4分割
		frame_stripe(AspectRatio.W16H9, 5),// 16:9 Strip风格 5分割
		frame_stripe_90(AspectRatio.W9H16, 5);// 9:16 Strip风格 5分割
		private AspectRatio aspectRatio;

		private int slotCount;

		private FrameType(AspectRatio aspectRatio, int slotCount) {
			this.aspectRatio = aspectRatio;
			this.slotCount = slotCount;
		}

		public AspectRatio getAspectRatio() {
			return aspectRatio;
		}

		public int getSlotCount() {
			return slotCount;
		}

	}

	/**
	 * Degrees are used to rotate frame and filter bitmaps, and the constant itself picks rotated
	 * layout resources.
	 */
	public enum Angle {
		angle_0(0), angle_90(90), angle_180(180), angle_270(270);

		private int degrees;

		private Angle(int degrees) {
			this.degrees = degrees;
		}

		public int getDegrees() {
			return degrees;
		}
	}

	/**
	 * the enum of state, no capture, captured, can not capture
	 * 
	 */
	public enum ImageState {
		/**
		 * Only CAPTURED slots can be long-pressed and dragged and are counted by getCapturedCount;
		 * CANNOTCAPTURE marks the enlarged slot in ZOOM_IN_OUT.
		 */
		NOCAPTURE, CAPTURED, CANNOTCAPTURE
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public PhotoStoryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs after super so the inherited aspect-ratio setter is ready when init calls it.
		init(context);
	}

	/**
	 * Tests a point in raw screen coordinates against the view's window position, edges included.
	 * A view at left 100 and width 200 accepts x from 100 through 300, so a point on a shared
	 * border matches the earlier slot in findImageIndexAt.
	 */
	private boolean isPointInView(View v, float x, float y) {
		int[] location = new int[2];
		v.getLocationInWindow(location);// 获取在当前窗口内的绝对坐标
		int left = location[0];
		int top = location[1];
		int width = v.getWidth();
		int height = v.getHeight();
		boolean insideX = x >= left && x <= left + width;
		boolean insideY = y >= top && y <= top + height;
		return insideX && insideY;
	}

	private void rebuildLayout() {
		// Both lists and all children are cleared first so that no slot index from the previous
		// layout survives into the new one.
		imageViews.clear();
		shutterViews.clear();
		removeAllViews();
		if (mode != LayoutMode.OFF) {
			if (mode == LayoutMode.STANDARD) {
				// STANDARD with a slot count other than 2 or 3, such as frame_stripe's 5, inflates
				// nothing and leaves the lists empty.
				if (frameType.getSlotCount() == 2) {
					inflateStandard2();
					applyStandard2Frame();
				} else if (frameType.getSlotCount() == 3) {
					inflateStandard3();
					applyStandard3Frame();
				}
			} else if (mode == LayoutMode.ZOOM_IN_OUT) {
				inflateZoomInOut();
				applyZoomFrame();
			} else if (mode == LayoutMode.LAYOUT) {
				setBackgroundColor(Color.WHITE);
				// Any slot count other than 2 goes to the three-slot LAYOUT inflater.
				if (frameType.getSlotCount() == 2) {
					inflateLayout2();
				} else {
					inflateLayout3();
				}
			} else if (mode == LayoutMode.FUN_FRAME) {
				setBackgroundColor(Color.BLACK);
				// FUN_FRAME is chosen by frame-type identity; a type not listed here inflates
				// nothing.
				if (frameType == FrameType.frame_instant) {
					inflateInstantFrame();
				} else if (frameType == FrameType.frame_stripe
						|| frameType == FrameType.frame_stripe_90) {
					inflateStripeFrame();
				} else if (frameType == FrameType.frame_film) {
					inflateFilmFrame();
				} else if (frameType == FrameType.frame_funframe_0403_02
						|| frameType == FrameType.frame_funframe_0304_02) {
					inflateFunFrame2();
				} else if (frameType == FrameType.frame_funframe_04) {
					inflateFunFrame4();
				}
			}
			// Runs after inflation so that every slot of the new layout sends clicks to onClick.
			bindImageClicks();
			if (listener == null) {
			}
		}
	}

	/**
	 * Posted 600 ms after a DOWN on a captured slot; runs beginDrag on the handler's thread unless
	 * removed first.
	 */
	class CaptureTask implements Runnable {
		@Override
		public void run() {
			beginDrag();
		}
	}

	private void beginDrag() {
		// Returns at once when the DOWN did not land on a slot.
		if (-1 == selectedIndex) {
			return;
		}
		// Consumes the cancel flag so the next press starts clean.
		if (longPressCancelled) {
			longPressCancelled = false;
			return;
		}
		dragging = true;
		// FIT_XY stretches the bitmap to the layout size computed below, which already keeps the
		// bitmap's proportions.
		dragImage = new ImageView(getContext()) {
			@Override
			public void setImageBitmap(Bitmap bm) {
				setScaleType(ScaleType.FIT_XY);
				super.setImageBitmap(bm);
			}
		};
		PhotoStoryImageView imageView = imageViews.get(selectedIndex);
		if (imageView.getState() != ImageState.CAPTURED) {
			return;
		}
		// saveMatrix is paired with discardSavedMatrix in endDrag when the picture is swapped with
		// a captured target.
		imageView.saveMatrix();
		capturedBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		if (capturedBitmap == null) {
			return;
		}
		capturedAttr = imageView.getImageAttr();
		dragImage.setImageBitmap(capturedBitmap);
		// The drag image is 80% of the slot along the limiting side. For a 400x300 slot (1.333)
		// and a 3000x4000 bitmap (0.75), height is 240 and width 180. A 4000x2000 bitmap (2.0) is
		// width-limited instead: 320x160.
		float sImage = imageView.getWidth() * 1.0f / imageView.getHeight();
		float sContent = capturedBitmap.getWidth() * 1.0f
				/ capturedBitmap.getHeight();
		float scaleImage = 0.8f;
		int width;
		int height;
		if (sContent < sImage) {
			height = (int) (imageView.getHeight() * scaleImage);
			width = (int) (height * sContent);
		} else {
			width = (int) (imageView.getWidth() * scaleImage);
			height = (int) (width / sContent);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, height);

		// The drag image is added as a child of this layout, on top of the inflated slots.
		addView(dragImage, params);
		// Emptying the slot makes the picture look lifted out; endDrag puts capturedBitmap back if
		// the drop finds no other slot.
		imageView.setImageDrawable(null);
		// Centres the image on the last touch point: a touch at (500,400) with a 180x240 image
		// gives translation (410,280).
		float x = touchX - width / 2.0f;
		float y = touchY - height / 2.0f;
		dragImage.setTranslationY(y);
		dragImage.setTranslationX(x);
	}

	/**
	 * Out-of-range indices are ignored. Any running animation is cleared before hiding, and
	 * INVISIBLE keeps the shutter's space in the layout.
	 */
	public void hideShutter(int index) {
		if (shutterViews == null || index < 0 || index >= shutterViews.size()) {
			return;
		}
		View shutter = shutterViews.get(index);
		shutter.clearAnimation();
		shutter.setVisibility(View.INVISIBLE);
	}

	/**
	 * set the image state
	 * 
	 * @param index
	 *            the image index
	 * @param state
	 *            the image state of ImageState
	 */
	public void setImageState(int index, ImageState state) {
		// A null state or an index past the last slot is ignored.
		if (state == null) {
			return;
		}
		if (imageViews.size() <= index) {
			return;
		}
		imageViews.get(index).setState(state);
	}

	public void setPhotoPath(int index, String path) {
		// Skipped for a negative index, an empty path, or before applyLayout has allocated the
		// array.
		if (index >= 0 && !TextUtils.isEmpty(path) && photoPaths != null) {
			photoPaths[index] = path;
		}
	}

	/**
	 * Returns whether index named a slot. In ZOOM_IN_OUT the enlarged slot (index 1 at 0 or 90
	 * degrees, index 0 at 180 or 270) is marked CANNOTCAPTURE, to match inflateZoomInOut, and gets
	 * extended zoom.
	 */
	private boolean assignBitmap(int index, Bitmap bitmap) {
		if (imageViews != null && index >= 0 && index < imageViews.size()) {
			PhotoStoryImageView img = imageViews.get(index);
			boolean zoom = false;
			if (mode == LayoutMode.ZOOM_IN_OUT) {
				if (index == 1
						&& (angle == Angle.angle_0 || angle == Angle.angle_90)) {
					img.setState(ImageState.CANNOTCAPTURE);
					zoom = true;
				} else if (index == 0
						&& (angle == Angle.angle_180 || angle == Angle.angle_270)) {
					img.setState(ImageState.CANNOTCAPTURE);
					zoom = true;
				}
			}
			img.setImageBitmap(bitmap);
			// Extended zoom is enabled only after the bitmap is set.
			if (zoom) {
				img.enableExtendedZoom();
			}
			return true;
		}
		return false;
	}

	public void setPhotoBitmap(int index, Bitmap bitmap) {
		if (index < 0) {
			return;
		}
		// With LayoutMode.OFF there are no slots, so nothing is assigned.
		if (mode == LayoutMode.OFF) {
			return;
		}
		if (assignBitmap(index, bitmap)) {
			// The caption is refreshed only for slot 1 of the instant frame, from photoPaths[1],
			// so the path must be set before the bitmap for the shooting date to appear.
			if (mode == LayoutMode.FUN_FRAME
					&& frameType == FrameType.frame_instant && index == 1) {
				updateCaption(index);
			}
			// The shutter is hidden only when the bitmap reached a slot.
			hideShutter(index);
		}
	}

	/**
	 * show the zoom filter view with the given background, rotated to the
	 * current angle
	 * 
	 * @param resId
	 *            the background drawable resource
	 */
	public void showZoomFilter(int resId) {
		// Does nothing outside ZOOM_IN_OUT or when the layout has no zoom filter view.
		if (mode == null || mode != LayoutMode.ZOOM_IN_OUT) {
			return;
		}
		View filterView = findViewById(R.id.zoomInOutFilterView);
		if (filterView == null) {
			return;
		}
		// At 90 and 270 degrees the resource is decoded and rotated into a new bitmap; at 0 and
		// 180 it is used as is.
		if (angle != Angle.angle_0 && angle != Angle.angle_180) {
			Bitmap source = BitmapFactory.decodeResource(getResources(), resId);
			Matrix matrix = new Matrix();
			matrix.setRotate(angle.getDegrees());
			Bitmap result = Bitmap.createBitmap(source, 0, 0,
					source.getWidth(), source.getHeight(), matrix, false);
			filterView.setBackground(new BitmapDrawable(getResources(), result));
		} else {
			filterView.setBackgroundResource(resId);
		}
		filterView.setVisibility(View.VISIBLE);
	}

	/**
	 * Solid styles clear the frame drawable, colour the background and return. Pinhole and
	 * white_edge pick a drawable by ratio; any other ratio, such as 16:9, keeps the initial
	 * pinhole 4:3 resource. setFrameLayerBackground then rotates it to the angle.
	 */
	private void applyStandard2Frame() {
		AspectRatio ratio = frameType.getAspectRatio();
		int resId = R.drawable.standard_black_pinhole_2div_43;
		if (frameStyle == FrameStyle.black_frame) {
			frameLayer.setBackground(null);
			setBackgroundColor(Color.BLACK);
			return;
		} else if (frameStyle == FrameStyle.pinhole) {
			if (ratio == AspectRatio.W4H3 || ratio == AspectRatio.W3H4) {
				resId = R.drawable.standard_black_pinhole_2div_43;
			} else if (ratio == AspectRatio.W1H1) {
				resId = R.drawable.standard_black_pinhole_2div_11;
			}
		} else if (frameStyle == FrameStyle.white_frame) {
			frameLayer.setBackground(null);
			setBackgroundColor(Color.WHITE);
			return;
		} else if (frameStyle == FrameStyle.white_edge) {
			if (ratio == AspectRatio.W4H3 || ratio == AspectRatio.W3H4) {
				resId = R.drawable.standard_white_whiteedge_2div_43;
			} else if (ratio == AspectRatio.W1H1) {
				resId = R.drawable.standard_white_whiteedge_2div_11;
			}
		}
		setFrameLayerBackground(resId);
	}

	/**
	 * Same selection as the two-slot version, using the three-division drawables.
	 */
	private void applyStandard3Frame() {
		AspectRatio ratio = frameType.getAspectRatio();
		int resId = R.drawable.standard_black_pinhole_3div_43;
		if (frameStyle == FrameStyle.black_frame) {
			frameLayer.setBackground(null);
			setBackgroundColor(Color.BLACK);
			return;
		} else if (frameStyle == FrameStyle.pinhole) {
			if (ratio == AspectRatio.W4H3 || ratio == AspectRatio.W3H4) {
				resId = R.drawable.standard_black_pinhole_3div_43;
			} else if (ratio == AspectRatio.W1H1) {
				resId = R.drawable.standard_black_pinhole_3div_11;
			}
		} else if (frameStyle == FrameStyle.white_frame) {
			frameLayer.setBackground(null);
			setBackgroundColor(Color.WHITE);
			return;
		} else if (frameStyle == FrameStyle.white_edge) {
			if (ratio == AspectRatio.W4H3 || ratio == AspectRatio.W3H4) {
				resId = R.drawable.standard_white_whiteedge_3div_43;
			} else if (ratio == AspectRatio.W1H1) {
				resId = R.drawable.standard_white_whiteedge_3div_11;
			}
		}
		setFrameLayerBackground(resId);
	}

	/**
	 * Only the two solid styles change anything here; pinhole and white_edge leave the current
	 * backgrounds as they are.
	 */
	private void applyZoomFrame() {
		if (frameStyle == FrameStyle.black_frame) {
			frameLayer.setBackground(null);
			setBackgroundColor(Color.BLACK);
		} else if (frameStyle == FrameStyle.white_frame) {
			frameLayer.setBackground(null);
			setBackgroundColor(Color.WHITE);
		}
	}

	/**
	 * Margins come from getWidth and getHeight, so the update is posted 100 ms later on a new
	 * Handler for the calling thread. STANDARD two-slot layouts reuse adjustZoomMargins. LAYOUT,
	 * instant and film frames get no margin pass.
	 */
	private void scheduleMarginUpdate() {
		if (mode == null || mode == LayoutMode.OFF) {
			return;
		}
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (mode == LayoutMode.STANDARD) {
					if (frameType.getSlotCount() == 2) {
						adjustZoomMargins();
					} else if (frameType.getSlotCount() == 3) {
						adjustStandard3Margins();
					}
				} else if (mode == LayoutMode.ZOOM_IN_OUT) {
					adjustZoomMargins();
				} else if (mode == LayoutMode.FUN_FRAME) {
					if (frameType == FrameType.frame_stripe
							|| frameType == FrameType.frame_stripe_90) {
						adjustStripeMargins();
					} else if (frameType == FrameType.frame_funframe_0304_02
							|| frameType == FrameType.frame_funframe_0403_02) {
						adjustFunFrame2Margins();
					} else if (frameType == FrameType.frame_funframe_04) {
						adjustFunFrame4Margins();
					}
				}
			}
		}, 100);
	}

	/**
	 * Inflates the four-slot grid into this view and registers its slots and shutters in matching
	 * order.
	 */
	private void inflateFunFrame4() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.layout_funframe_4, this);
		PhotoStoryImageView i1 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView1);
		PhotoStoryImageView i2 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView2);
		PhotoStoryImageView i3 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView3);
		PhotoStoryImageView i4 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView4);
		View v1 = layout.findViewById(R.id.shutterView1);
		View v2 = layout.findViewById(R.id.shutterView2);
		View v3 = layout.findViewById(R.id.shutterView3);
		View v4 = layout.findViewById(R.id.shutterView4);
		View layerView = layout.findViewById(R.id.frameLayer);
		// Each slot gets a Boolean tag under the key R.drawable.ps_11_addphoto_large_phone; this
		// class only writes the tag.
		i1.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		i2.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		i3.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		i4.setTag(R.drawable.ps_11_addphoto_large_phone, false);

		imageViews.add(i1);
		imageViews.add(i2);
		imageViews.add(i3);
		imageViews.add(i4);
		shutterViews.add(v1);
		shutterViews.add(v2);
		shutterViews.add(v3);
		shutterViews.add(v4);

		// Every new slot starts empty.
		i1.setState(ImageState.NOCAPTURE);
		i2.setState(ImageState.NOCAPTURE);
		i3.setState(ImageState.NOCAPTURE);
		i4.setState(ImageState.NOCAPTURE);

		frameLayer = layerView;
	}

	private void inflateFunFrame2() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutId = R.layout.layout_funframe_0403_2;
		// Only angle_90 has its own layout; every other angle uses the base layout.
		switch (angle) {
		case angle_90:
			layoutId = R.layout.layout_funframe_0403_2_90;
			break;
		default:
			break;
		}

		View layout = inflater.inflate(layoutId, this);

		PhotoStoryImageView i1 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView1);
		PhotoStoryImageView i2 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView2);
		View v1 = layout.findViewById(R.id.shutterView1);
		View v2 = layout.findViewById(R.id.shutterView2);
		View layerView = layout.findViewById(R.id.frameLayer);
		i1.setTag(R.drawable.ps_11_addphoto_large_phone, true);
		i2.setTag(R.drawable.ps_11_addphoto_large_phone, true);

		imageViews.add(i1);
		imageViews.add(i2);
		shutterViews.add(v1);
		shutterViews.add(v2);

		i1.setState(ImageState.NOCAPTURE);
		i2.setState(ImageState.NOCAPTURE);

		frameLayer = layerView;
		setBackgroundColor(Color.BLACK);
	}

	/**
	 * The casts assume each slot's parent is a FrameLayout. At angle_0 with width 1080: k = 7.02
	 * rounds to 7 and m/2 = 1.728 rounds to 2, so outer edges get 7 and the facing inner edges 2
	 * each.
	 */
	private void adjustFunFrame2Margins() {
		if (imageViews.isEmpty() || imageViews.size() != 2) {
			return;
		}

		View i1 = imageViews.get(0);
		View i2 = imageViews.get(1);
		FrameLayout.LayoutParams p1 = (FrameLayout.LayoutParams) i1
				.getLayoutParams();
		FrameLayout.LayoutParams p2 = (FrameLayout.LayoutParams) i2
				.getLayoutParams();

		switch (angle) {
		case angle_0:
			float k = this.getWidth() * 0.0065f;
			float m = this.getWidth() * 0.0032f;

			p1.setMargins(roundToInt(k), roundToInt(k), roundToInt(m / 2),
					roundToInt(k));
			p2.setMargins(roundToInt(m / 2), roundToInt(k), roundToInt(k),
					roundToInt(k));
			break;
		case angle_90:
			// The 90-degree layout stacks the slots vertically, so height is the base and the
			// half-gap moves to bottom and top.
			k = this.getHeight() * 0.0065f;
			m = this.getHeight() * 0.0032f;

			p1.setMargins(roundToInt(k), roundToInt(k), roundToInt(k),
					roundToInt(m / 2));
			p2.setMargins(roundToInt(k), roundToInt(m / 2), roundToInt(k),
					roundToInt(k));
			break;
		// Other angles keep the existing margins, but the params are still reassigned below.
		default:
			break;
		}

		i1.setLayoutParams(p1);
		i2.setLayoutParams(p2);
	}

	/**
	 * Margins are truncated here. With width 1000, k = 8.3 gives 8 and m/2 = 2.1 gives 2: outer
	 * edges of the 2x2 grid get 8 and edges facing another slot get 2.
	 */
	private void adjustFunFrame4Margins() {
		if (imageViews.isEmpty() || imageViews.size() != 4) {
			return;
		}

		View i1 = imageViews.get(0);
		View i2 = imageViews.get(1);
		View i3 = imageViews.get(2);
		View i4 = imageViews.get(3);
		FrameLayout.LayoutParams p1 = (FrameLayout.LayoutParams) i1
				.getLayoutParams();
		FrameLayout.LayoutParams p2 = (FrameLayout.LayoutParams) i2
				.getLayoutParams();
		FrameLayout.LayoutParams p3 = (FrameLayout.LayoutParams) i3
				.getLayoutParams();
		FrameLayout.LayoutParams p4 = (FrameLayout.LayoutParams) i4
				.getLayoutParams();

		float k = this.getWidth() * 0.0083f;
		float m = this.getWidth() * 0.0042f;

		p1.setMargins((int) k, (int) k, (int) (m / 2), (int) (m / 2));
		p2.setMargins((int) (m / 2), (int) k, (int) k, (int) (m / 2));
		p3.setMargins((int) k, (int) (m / 2), (int) (m / 2), (int) k);
		p4.setMargins((int) (m / 2), (int) (m / 2), (int) k, (int) k);

		i1.setLayoutParams(p1);
		i2.setLayoutParams(p2);
		i3.setLayoutParams(p3);
		i4.setLayoutParams(p4);
	}

	/**
	 * Five slots in a row at angle_0 and a column at angle_90. With width 1920, k = 9.984 gives 9
	 * and m/2 = 4.512 gives 4, so outer edges get 9 and neighbours are 8 apart.
	 */
	private void adjustStripeMargins() {
		if (imageViews.isEmpty() || imageViews.size() != 5) {
			return;
		}

		View i1 = imageViews.get(0);
		View i2 = imageViews.get(1);
		View i3 = imageViews.get(2);
		View i4 = imageViews.get(3);
		View i5 = imageViews.get(4);

		FrameLayout.LayoutParams p1 = (FrameLayout.LayoutParams) i1
				.getLayoutParams();
		FrameLayout.LayoutParams p2 = (FrameLayout.LayoutParams) i2
				.getLayoutParams();
		FrameLayout.LayoutParams p3 = (FrameLayout.LayoutParams) i3
				.getLayoutParams();
		FrameLayout.LayoutParams p4 = (FrameLayout.LayoutParams) i4
				.getLayoutParams();
		FrameLayout.LayoutParams p5 = (FrameLayout.LayoutParams) i5
				.getLayoutParams();

		float k;
		float m;

		switch (angle) {
		case angle_0:
			k = this.getWidth() * 0.0052f;
			m = this.getWidth() * 0.0047f;

			p1.setMargins((int) k, (int) k, (int) (m / 2), (int) k);
			p2.setMargins((int) (m / 2), (int) k, (int) (m / 2), (int) k);
			p3.setMargins((int) (m / 2), (int) k, (int) (m / 2), (int) k);
			p4.setMargins((int) (m / 2), (int) k, (int) (m / 2), (int) k);
			p5.setMargins((int) (m / 2), (int) k, (int) k, (int) k);
			break;
		case angle_90:
			k = this.getHeight() * 0.0052f;
			m = this.getHeight() * 0.0047f;

			p1.setMargins((int) k, (int) k, (int) k, (int) (m / 2));
			p2.setMargins((int) k, (int) (m / 2), (int) k, (int) (m / 2));
			p3.setMargins((int) k, (int) (m / 2), (int) k, (int) (m / 2));
			p4.setMargins((int) k, (int) (m / 2), (int) k, (int) (m / 2));
			p5.setMargins((int) k, (int) (m / 2), (int) k, (int) k);
			break;
		default:
			break;
		}

		i1.setLayoutParams(p1);
		i2.setLayoutParams(p2);
		i3.setLayoutParams(p3);
		i4.setLayoutParams(p4);
		i5.setLayoutParams(p5);
	}

	private void inflateStripeFrame() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is chosen by frame type, not by angle.
		int layoutId = frameType == FrameType.frame_stripe ? R.layout.layout_funframe_stripe
				: R.layout.layout_funframe_stripe_90;
		View layout = inflater.inflate(layoutId, this);
		PhotoStoryImageView i1 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView1);
		PhotoStoryImageView i2 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView2);
		PhotoStoryImageView i3 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView3);
		PhotoStoryImageView i4 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView4);
		PhotoStoryImageView i5 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView5);
		View v1 = layout.findViewById(R.id.shutterView1);
		View v2 = layout.findViewById(R.id.shutterView2);
		View v3 = layout.findViewById(R.id.shutterView3);
		View v4 = layout.findViewById(R.id.shutterView4);
		View v5 = layout.findViewById(R.id.shutterView5);
		View layerView = layout.findViewById(R.id.frameLayer);

		i1.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		i2.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		i3.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		i4.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		i5.setTag(R.drawable.ps_11_addphoto_large_phone, false);

		imageViews.add(i1);
		imageViews.add(i2);
		imageViews.add(i3);
		imageViews.add(i4);
		imageViews.add(i5);
		shutterViews.add(v1);
		shutterViews.add(v2);
		shutterViews.add(v3);
		shutterViews.add(v4);
		shutterViews.add(v5);

		i1.setState(ImageState.NOCAPTURE);
		i2.setState(ImageState.NOCAPTURE);
		i3.setState(ImageState.NOCAPTURE);
		i4.setState(ImageState.NOCAPTURE);
		i5.setState(ImageState.NOCAPTURE);

		frameLayer = layerView;
		setBackgroundColor(Color.BLACK);
	}

	/**
	 * Unmatched types keep the 2pp layout. The pl and sq types use their base layout only at
	 * angle_0 and the 180 layout otherwise; their _90 types use the 90 layout only at angle_90 and
	 * the 270 layout otherwise.
	 */
	private void inflateLayout2() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutId = R.layout.layout_layout_2pp;
		if (frameType == FrameType.frame_lay2pp) {
			layoutId = R.layout.layout_layout_2pp;
		} else if (frameType == FrameType.frame_lay2pp_90) {
			layoutId = R.layout.layout_layout_2pp_90;
		} else if (frameType == FrameType.frame_lay2pl) {
			layoutId = (angle == Angle.angle_0) ? R.layout.layout_layout_2pl
					: R.layout.layout_layout_2pl_180;
		} else if (frameType == FrameType.frame_lay2pl_90) {
			layoutId = (angle == Angle.angle_90) ? R.layout.layout_layout_2pl_90
					: R.layout.layout_layout_2pl_270;
		} else if (frameType == FrameType.frame_lay2sq) {
			layoutId = (angle == Angle.angle_0) ? R.layout.layout_layout_2sq
					: R.layout.layout_layout_2sq_180;
		} else if (frameType == FrameType.frame_lay2sq_90) {
			layoutId = (angle == Angle.angle_90) ? R.layout.layout_layout_2sq_90
					: R.layout.layout_layout_2sq_270;
		}
		View layout = inflater.inflate(layoutId, this);
		PhotoStoryImageView i1 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView1);
		PhotoStoryImageView i2 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView2);
		View v1 = layout.findViewById(R.id.shutterView1);
		View v2 = layout.findViewById(R.id.shutterView2);
		View layerView = layout.findViewById(R.id.frameLayer);
		i1.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		i2.setTag(R.drawable.ps_11_addphoto_large_phone, false);

		imageViews.add(i1);
		imageViews.add(i2);
		shutterViews.add(v1);
		shutterViews.add(v2);

		i1.setState(ImageState.NOCAPTURE);
		i2.setState(ImageState.NOCAPTURE);

		frameLayer = layerView;
	}

	private void inflateLayout3() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Any type other than frame_lay3 gets the rotated layout.
		int layoutId = frameType == FrameType.frame_lay3 ? R.layout.layout_layout_3
				: R.layout.layout_layout_3_90;
		View layout = inflater.inflate(layoutId, this);
		PhotoStoryImageView i1 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView1);
		PhotoStoryImageView i2 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView2);
		PhotoStoryImageView i3 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView3);
		View v1 = layout.findViewById(R.id.shutterView1);
		View v2 = layout.findViewById(R.id.shutterView2);
		View v3 = layout.findViewById(R.id.shutterView3);
		View layerView = layout.findViewById(R.id.frameLayer);
		imageViews.add(i1);
		imageViews.add(i2);
		imageViews.add(i3);
		i1.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		i2.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		i3.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		shutterViews.add(v1);
		shutterViews.add(v2);
		shutterViews.add(v3);

		i1.setState(ImageState.NOCAPTURE);
		i2.setState(ImageState.NOCAPTURE);
		i3.setState(ImageState.NOCAPTURE);

		frameLayer = layerView;
	}

	/**
	 * Inflates the three-slot film layout, gives each clippable container its own closed
	 * four-point path, then registers slots and shutters in order.
	 */
	private void inflateFilmFrame() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.layout_funframe_film, this);
		PhotoStoryImageView i1 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView1);
		PhotoStoryImageView i2 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView2);
		PhotoStoryImageView i3 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView3);
		View v1 = layout.findViewById(R.id.shutterView1);
		View v2 = layout.findViewById(R.id.shutterView2);
		View v3 = layout.findViewById(R.id.shutterView3);
		View layerView = layout.findViewById(R.id.frameLayer);
		ClippableFrameLayout ci1 = (ClippableFrameLayout) layout
				.findViewById(R.id.clippableFrameLayout1);
		// The path corners are passed to applyClipPath together with true, and clipPath is
		// replaced by a new Path for each container.
		Path clipPath = new Path();
		clipPath.moveTo(0, 0);// 左上
		clipPath.lineTo(0.8986486f, 0);// 右上
		clipPath.lineTo(1.0f, 1.0f);// 右下
		clipPath.lineTo(0, 1.0f);// 左下
		clipPath.close();
		ci1.applyClipPath(clipPath, true);

		ClippableFrameLayout ci2 = (ClippableFrameLayout) layout
				.findViewById(R.id.clippableFrameLayout2);
		clipPath = new Path();
		clipPath.moveTo(0.023904383f, 0);// 左上
		clipPath.lineTo(0.88745020f, 0);// 右上
		clipPath.lineTo(0.9750996f, 1.0f);// 右下
		clipPath.lineTo(0.107569724f, 1.0f);// 左下
		clipPath.close();
		ci2.applyClipPath(clipPath, true);

		ClippableFrameLayout ci3 = (ClippableFrameLayout) layout
				.findViewById(R.id.clippableFrameLayout3);
		clipPath = new Path();
		clipPath.moveTo(0, 0);// 左上
		clipPath.lineTo(1.0f, 0);// 右上
		clipPath.lineTo(1.0f, 1.0f);// 右下
		clipPath.lineTo(0.091216214f, 1.0f);// 左下
		clipPath.close();
		ci3.applyClipPath(clipPath, true);

		i1.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		i2.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		i3.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		imageViews.add(i1);
		imageViews.add(i2);
		imageViews.add(i3);
		shutterViews.add(v1);
		shutterViews.add(v2);
		shutterViews.add(v3);

		i1.setState(ImageState.NOCAPTURE);
		i2.setState(ImageState.NOCAPTURE);
		i3.setState(ImageState.NOCAPTURE);

		frameLayer = layerView;
	}

	/**
	 * Only the first slot's container is clipped; the text view found here becomes messageView,
	 * which the caption methods write to.
	 */
	private void inflateInstantFrame() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.layout_funframe_instant, this);
		PhotoStoryImageView i1 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView1);
		PhotoStoryImageView i2 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView2);
		View v1 = layout.findViewById(R.id.shutterView1);
		View v2 = layout.findViewById(R.id.shutterView2);
		View layerView = layout.findViewById(R.id.frameLayer);
		FunFrameInstantMessageTextView msg = (FunFrameInstantMessageTextView) layout
				.findViewById(R.id.textMessage);
		ClippableFrameLayout ci1 = (ClippableFrameLayout) layout
				.findViewById(R.id.clippableFrameLayout1);
		Path clipPath = new Path();
		clipPath.moveTo(0.021761658f, 0.1326425f);// 左上
		clipPath.lineTo(0.87357515f, 0.016580312f);// 右上
		clipPath.lineTo(1.0f, 0.89015543f);// 右下
		clipPath.lineTo(0.13471502f, 1.0f);// 左下
		clipPath.close();
		ci1.applyClipPath(clipPath, true);

		// Slot 0 is tagged true and slot 1 false.
		i1.setTag(R.drawable.ps_11_addphoto_large_phone, true);
		i2.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		imageViews.add(i1);
		imageViews.add(i2);
		shutterViews.add(v1);
		shutterViews.add(v2);

		i1.setState(ImageState.NOCAPTURE);
		i2.setState(ImageState.NOCAPTURE);

		frameLayer = layerView;
		messageView = msg;
	}

	public AspectRatio getAspectRatio() {
		return frameType.getAspectRatio();
	}

	/**
	 * Counts CAPTURED slots; zero before a layout exists or in OFF mode.
	 */
	public int getCapturedCount() {
		if (imageViews.isEmpty()) {
			return 0;
		}
		int count = 0;
		for (PhotoStoryImageView v : imageViews) {
			if (v.getState() == ImageState.CAPTURED) {
				count += 1;
			}
		}
		return count;
	}

	/**
	 * Returns the field itself, so callers see later swaps and can change entries; null before the
	 * first applyLayout.
	 */
	public String[] getPhotoPaths() {
		return photoPaths;
	}

	/**
	 * Cached in the preferences after the first call. The first call measures the top of the decor
	 * view's visible frame, which needs the context to be an Activity, and commits it
	 * synchronously; later calls return the stored value.
	 */
	protected int getStatusBarHeight() {
		int statusHeight;
		SharedPreferences sharedPref = getContext().getSharedPreferences(
				"SelectFilterActivityPref", Context.MODE_PRIVATE);
		boolean hasStatusHeight = sharedPref.getBoolean("hasStatusHeight",
				false);
		if (hasStatusHeight) {
			statusHeight = sharedPref.getInt("statusHeight", 0);
		} else {
			Rect visibleFrame = new Rect();
			((Activity) getContext()).getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(visibleFrame);
			statusHeight = visibleFrame.top;
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("statusHeight", statusHeight);
			editor.putBoolean("hasStatusHeight", true);
			editor.commit();
		}
		return statusHeight;
	}

	public String getTextMessage() {
		// Empty when no instant frame has been inflated.
		return messageView != null ? messageView.getText().toString() : "";
	}

	public FrameType getFrameType() {
		return frameType;
	}

	public void applyLayout(LayoutMode mode, FrameType type, Angle angle,
			FrameStyle frameStyle) {
		// A null mode or type leaves every field as it was.
		if (mode == null || type == null) {
			return;
		}
		// Reallocated on every accepted call, OFF included, so paths from the previous layout are
		// dropped.
		photoPaths = new String[type.getSlotCount()];
		this.mode = mode;
		this.angle = angle;
		if (mode == LayoutMode.OFF) {
			rebuildLayout();
		} else {
			// Compares with the previous type's ratio; switching from frame_0403_3g to
			// frame_instant keeps 4:3 and skips setAspectRatio.
			if (this.frameType.getAspectRatio() != type.getAspectRatio()) {
				setAspectRatio(type.getAspectRatio().getWidth(),
						type.getAspectRatio().getHeight());
			}
			// Type and style must be stored before rebuildLayout, which reads them to pick layouts
			// and drawables.
			this.frameType = type;
			this.frameStyle = frameStyle;
			rebuildLayout();
			// A fresh instant frame starts with an empty caption.
			if (mode == LayoutMode.FUN_FRAME
					&& frameType == FrameType.frame_instant) {
				setTextMessage("");
			}
		}
	}

	/**
	 * Registers this view as click listener for every slot and gives each a gray background.
	 */
	private void bindImageClicks() {
		for (int i = 0; i < imageViews.size(); i++) {
			final PhotoStoryImageView view = imageViews.get(i);
			view.setOnClickListener(this);
			view.setBackgroundColor(getResources().getColor(
					R.color.color_gray));
		}
	}

	/**
	 * Reads bottomHeight from the preferences; when it is 0 or absent, estimates the tab height as
	 * the decoded bounds height of a drawable plus 10 dp. With outHeight 96 and density 3 this
	 * gives 126. The estimate is not stored.
	 */
	private int getTabWidgetHeight() {
		SharedPreferences sharedPref = getContext().getSharedPreferences(
				"SelectFilterActivityPref", Context.MODE_PRIVATE);
		int tabHeight = sharedPref.getInt("bottomHeight", 0);
		if (tabHeight == 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(),
					R.drawable.co_16_settings_selected, options);
			tabHeight = (int) (options.outHeight + 10
					* getResources().getDisplayMetrics().density);
		}
		return tabHeight;
	}

	/**
	 * Works out the preview size for the orientation not shown. The display size is turned around,
	 * then the thumbnail strip (1.5 times the thumbnail frame height), tab bar, action bar, status
	 * bar and 3 px are taken off the height. The scale is the longer side of the largest frame of
	 * the current ratio that fits.
	 */
	private void saveLandscapeScale() {
		SharedPreferences sharedPref = getContext().getSharedPreferences(
				"SelectFilterActivityPref", Context.MODE_PRIVATE);
		Point dispSize = ImageUtils.getDisplaySize((Activity) getContext());
		int navigationBarWidth = ImageUtils.getNavigationBarSize(
				(Activity) getContext(), 1);
		int navigationBarHeight = ImageUtils.getNavigationBarSize(
				(Activity) getContext(), 2);
		// 旋转后的画面尺寸
		Point rotatedSize = new Point();
		// Width becomes the current height plus navigationBarHeight, and height becomes the
		// current width minus navigationBarWidth.
		rotatedSize.x = dispSize.y + navigationBarHeight;
		rotatedSize.y = dispSize.x - navigationBarWidth;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// 缩略图背景
		if (ImageUtils.isLargeScreen(getContext())) {
			BitmapFactory.decodeResource(getResources(),
					R.drawable.co_21_thumbnail_frame_tablet, options);
		} else {
			BitmapFactory.decodeResource(getResources(),
					R.drawable.co_21_thumbnail_frame, options);
		}

		int thumbnailHeight = (int) (options.outHeight * 1.5);
		int actionbarHeight = getResources().getDimensionPixelSize(
				R.dimen.action_bar_size);
		int tabHeight = getTabWidgetHeight();// bottomTtabWidgetHeight
		Point dispSizeTmp = new Point();
		dispSizeTmp.x = rotatedSize.x;
		dispSizeTmp.y = rotatedSize.y - thumbnailHeight - tabHeight
				- actionbarHeight - getStatusBarHeight() - 3;
		float aspectRatio = frameType.getAspectRatio().getWidth()
				/ (float) frameType.getAspectRatio().getHeight();
		float viewAspectRatio = dispSizeTmp.x / (float) dispSizeTmp.y;
		float previewScale = 1;
		// Example: an available 1920x800 area (2.4) with a 4:3 frame (1.333) is height-limited,
		// giving 1066.67x800, so the scale is 1066.67.
		if (aspectRatio >= viewAspectRatio) {
			float w = (float) dispSizeTmp.x;
			float h = w / aspectRatio;
			previewScale = Math.max(w, h);
		} else {
			float h = (float) dispSizeTmp.y;
			float w = aspectRatio * h;
			previewScale = Math.max(w, h);
		}

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putFloat("previewImageLandScale", previewScale);
		editor.commit();
	}

	/**
	 * Uses the same arithmetic as saveLandscapeScale, but also stores the available height and
	 * width along with the scale under the portrait key.
	 */
	private void savePortraitSizes() {
		SharedPreferences sharedPref = getContext().getSharedPreferences(
				"SelectFilterActivityPref", Context.MODE_PRIVATE);
		Point dispSize = ImageUtils.getDisplaySize((Activity) getContext());
		int navigationBarWidth = ImageUtils.getNavigationBarSize(
				(Activity) getContext(), 1);
		int navigationBarHeight = ImageUtils.getNavigationBarSize(
				(Activity) getContext(), 2);
		// 旋转后的画面尺寸
		Point rotatedSize = new Point();
		rotatedSize.x = dispSize.y + navigationBarHeight;
		rotatedSize.y = dispSize.x - navigationBarWidth;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// 缩略图背景
		if (ImageUtils.isLargeScreen(getContext())) {
			BitmapFactory.decodeResource(getResources(),
					R.drawable.co_21_thumbnail_frame_tablet, options);
		} else {
			BitmapFactory.decodeResource(getResources(),
					R.drawable.co_21_thumbnail_frame, options);
		}

		int thumbnailHeight = (int) (options.outHeight * 1.5);
		int actionbarHeight = getResources().getDimensionPixelSize(
				R.dimen.action_bar_size);
		int tabHeight = getTabWidgetHeight();// bottomTtabWidgetHeight
		Point dispSizeTmp = new Point();
		dispSizeTmp.x = rotatedSize.x;
		dispSizeTmp.y = rotatedSize.y - thumbnailHeight - tabHeight
				- actionbarHeight - getStatusBarHeight() - 3;
		float aspectRatio = frameType.getAspectRatio().getWidth()
				/ (float) frameType.getAspectRatio().getHeight();
		float viewAspectRatio = dispSizeTmp.x / (float) dispSizeTmp.y;
		float previewScale = 1;
		if (aspectRatio >= viewAspectRatio) {
			float w = (float) dispSizeTmp.x;
			float h = w / aspectRatio;
			previewScale = Math.max(w, h);
		} else {
			float h = (float) dispSizeTmp.y;
			float w = aspectRatio * h;
			previewScale = Math.max(w, h);
		}

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("previewFrameHeight", dispSizeTmp.y);
		editor.putInt("dispWidth", dispSizeTmp.x);
		editor.putFloat("previewImagePortScale", previewScale);
		editor.commit();
	}

	/**
	 * Needs selectedIndex to name a slot; targetIndex -1 means no slot under the finger. An empty
	 * target takes the picture and the origin becomes NOCAPTURE. A captured target swaps pictures
	 * and attributes. Dropping on the origin or on nothing restores the picture. All drag state is
	 * then reset.
	 */
	private void endDrag(int targetIndex) {
		PhotoStoryImageView imageView = imageViews.get(selectedIndex);
		PhotoStoryImageView targetImageView = -1 != targetIndex ? imageViews
				.get(targetIndex) : null;
		// Only a CAPTURED origin proceeds to the move logic.
		if (imageView.getState() != ImageState.CAPTURED) {
			return;
		}
		if (-1 != targetIndex && targetImageView != null
				&& selectedIndex != targetIndex) {
			// The target's bitmap and attributes are read before they are overwritten, so a swap
			// can give them to the origin.
			Bitmap targetBitmap = ((BitmapDrawable) targetImageView
					.getDrawable()).getBitmap();
			PhotoStoryImageView.ImageAttributes targetAttr = targetImageView
					.getImageAttr();
			targetImageView.setImageBitmap(capturedBitmap);
			targetImageView.setImageAttr(capturedAttr);
			if (targetImageView.getState() != ImageState.CAPTURED) {
				targetImageView.setState(ImageState.CAPTURED);
				imageView.resetState();
				imageView.setState(ImageState.NOCAPTURE);
			} else {
				imageView.discardSavedMatrix();
				imageView.setImageBitmap(targetBitmap);
				imageView.setImageAttr(targetAttr);
			}
			// The paths are swapped in both target cases; when the target was empty, its empty
			// entry goes to the origin.
			String tmp = photoPaths[selectedIndex];
			photoPaths[selectedIndex] = photoPaths[targetIndex];
			photoPaths[targetIndex] = tmp;
			// The instant-frame caption follows whichever picture now sits in slot 1.
			if (messageView != null) {
				updateCaption(1);
			}
		} else {
			if (capturedBitmap != null) {
				imageView.setImageBitmap(capturedBitmap);
			}
		}
		// Clearing the fields and removing the drag image makes the next DOWN start fresh.
		capturedBitmap = null;
		dragging = false;
		selectedIndex = -1;
		pressing = false;
		moved = false;
		capturedAttr = null;
		if (dragImage != null) {
			removeView(dragImage);
			dragImage = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		/*
		 * 通过重写onInterceptTouchEvent()方法，我们可以针对dispatchTouchEvent分派过来的触摸事件来拦截，
		 * 加工后再分派，并且如果确定当前进行的是一个滑动事件的话，那么就不应该再把该事件分派给子View，防止子View又继续处理该事件。
		 * 返回true，表示拦截，即不再继续分派，直接反馈给onTouchEvent处理 返回false，表示不拦截，继续分派
		 */
		switch (ev.getAction()) {
		// Records the press and finds the slot from raw coordinates, because isPointInView
		// compares against window positions.
		case MotionEvent.ACTION_DOWN:
			touchX = ev.getX();
			touchY = ev.getY();
			downX = touchX;
			downY = touchY;
			dragging = false;
			moved = false;
			longPressTask = new CaptureTask();

			selectedIndex = findImageIndexAt(ev.getRawX(), ev.getRawY());
			// long click to move
			if (-1 != selectedIndex && mode != LayoutMode.ZOOM_IN_OUT) {
				PhotoStoryImageView imageView = getImageViewAt(selectedIndex);

				if (imageView != null && imageView.getState() == ImageState.CAPTURED) {
					pressing = true;
					longPressCancelled = false;
					handler.postDelayed(longPressTask, 600);
				}
			}
			break;

		case MotionEvent.ACTION_UP:

			// Returns true to claim the gesture. If the finger never moved after the drag began,
			// no MOVE reached onTouchEvent, so the drop is handled here.
			if (dragging) {
				if (!moved) {
					endDrag(findImageIndexAt(ev.getRawX(), ev.getRawY()));
				}
				return true;
			}
			// Releasing before 600 ms removes the pending task, so the gesture stays a normal
			// click on the slot.
			if (pressing) {
				longPressCancelled = false;
				handler.removeCallbacks(longPressTask);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Claiming MOVE during a drag sends the rest of the gesture to onTouchEvent.
			if (dragging) {
				return true;
			}
			if (pressing) {
				// 获得偏移值 往右滑 +
				float dx = ev.getX() - downX;
				float dy = ev.getY() - downY;
				// A move of more than 10 px on either axis, or a second pointer, cancels the
				// press: DOWN at (200,200) then MOVE to (205,212) cancels because dy is 12.
				if (Math.abs(dx) > 10.0f || Math.abs(dy) > 10.0f
						|| ev.getPointerCount() > 1) {
					longPressCancelled = true;
					handler.removeCallbacks(longPressTask);
				} else {
					// Small moves update the point that beginDrag will centre the drag image on.
					touchX = ev.getX();
					touchY = ev.getY();
				}
			}
			break;
		// A cancelled gesture with no movement returns the picture to its origin slot.
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				if (!moved) {
					endDrag(-1);
				}
				return true;
			}
			if (pressing) {
				longPressCancelled = false;
				handler.removeCallbacks(longPressTask);
			}
			break;
		}
		// Everything else goes to the superclass, so slots keep getting their own touches.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// After super, two delayed jobs are posted: the preview-scale save runs after 50 ms and
		// the margin update after 100 ms.
		super.onSizeChanged(w, h, oldw, oldh);
		schedulePreviewScale(w, h);
		scheduleMarginUpdate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// During a drag, every event is consumed here: MOVE centres the drag image on the finger,
		// and UP or CANCEL drops on the slot under the finger.
		if (dragging) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				moved = true;
				float x = event.getX() - dragImage.getWidth() / 2.0f;
				float y = event.getY() - dragImage.getHeight() / 2.0f;
				if (dragImage != null) {
					dragImage.setTranslationX(x);
					dragImage.setTranslationY(y);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				Log.e("PhotoStoryLayout", "onInterceptTouchEvent ACTION_UP");
				endDrag(findImageIndexAt(event.getRawX(), event.getRawY()));
				break;
			}
			return true;
		}
		// A second finger going down while a long press is pending cancels the press.
		if ((MotionEvent.ACTION_POINTER_DOWN == event.getAction()) && pressing) {
			// 两个手指 长按取消
			Log.e("PhotoStoryLayout", "两个手指 长按取消");
			longPressCancelled = true;
			handler.removeCallbacks(longPressTask);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Rounds half away from zero using the float's exact binary value: 2.5f gives 3, -2.5f gives
	 * -3 and 1.728f gives 2.
	 */
	private int roundToInt(float num) {
		BigDecimal big = new BigDecimal(num);
		big = big.setScale(0, BigDecimal.ROUND_HALF_UP);
		return big.intValue();
	}

	// 更新标签
	private void updateCaption(int index) {
		// 拍摄日期
		String fileName = photoPaths[index];
		String dateString = "";
		if (!TextUtils.isEmpty(fileName)) {
			dateString = ViewUtils.getShootingDate(getContext(), fileName);
			if (TextUtils.isEmpty(dateString)) {
				// 取不到拍摄日期时使用当前日期
				Calendar now = Calendar.getInstance();
				dateString = String.format("%04d/%02d/%02d",
						now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
						now.get(Calendar.DAY_OF_MONTH));
			}
		}
		setTextMessage(dateString);
	}

	/**
	 * angle_0 uses the resource as is; every other angle, 180 included, decodes it and rotates it
	 * by the angle's degrees into a new bitmap.
	 */
	private void setFrameLayerBackground(int resId) {
		if (angle == Angle.angle_0) {
			frameLayer.setBackgroundResource(resId);
		} else {
			Bitmap source = BitmapFactory.decodeResource(getResources(), resId);
			Matrix matrix = new Matrix();
			matrix.setRotate(angle.getDegrees());
			Bitmap result = Bitmap.createBitmap(source, 0, 0,
					source.getWidth(), source.getHeight(), matrix, false);
			frameLayer.setBackground(new BitmapDrawable(getResources(), result));
		}
	}

	private void setTextMessage(String text) {
		if (messageView != null) {
			messageView.setText(text);
		}
	}

	/**
	 * Restyles the current layout without rebuilding it. Only STANDARD two- and three-slot layouts
	 * and ZOOM_IN_OUT react; other modes just keep the style for the next build.
	 */
	public void setFrameStyle(FrameStyle frameStyle) {
		if (mode == null) {
			return;
		}
		this.frameStyle = frameStyle;
		if (mode == LayoutMode.STANDARD) {
			if (frameType.getSlotCount() == 2) {
				applyStandard2Frame();
			} else if (frameType.getSlotCount() == 3) {
				applyStandard3Frame();
			}
		} else if (mode == LayoutMode.ZOOM_IN_OUT) {
			applyZoomFrame();
		}
	}

	/**
	 * set the event listener
	 * 
	 * @param listener
	 */
	public void setPhotoStoryEventListener(PhotoStoryEventListener listener) {
		// Holds one listener at a time; onClick tolerates null.
		this.listener = listener;
	}

	/**
	 * get the image view at the specified index
	 * 
	 * @param index
	 * @return the image view or null
	 */
	public PhotoStoryImageView getImageViewAt(int index) {
		// Returns null for any index outside 0 to size-1, including when no layout exists.
		if (index < 0 || imageViews.isEmpty() || index > imageViews.size() - 1) {
			return null;
		}
		return imageViews.get(index);
	}

	/**
	 * get the state of image at the specified index
	 * 
	 * @param index
	 * @return the state or null
	 */
	public ImageState getImageStateAt(int index) {
		// Returns null for a negative index or when there are no slots.
		if (index < 0 || imageViews.isEmpty()) {
			return null;
		}
		return imageViews.get(index).getState();
	}

	/**
	 * schedule a preview scale refresh for the photo story view
	 */
	protected void schedulePreviewScale(final int width, final int height) {
		// Posted 50 ms later. It stores the longer side of the view as the scale for the current
		// orientation, then computes the other orientation from display metrics. A 1080x810 view
		// in portrait stores 1080 and then runs saveLandscapeScale. In landscape on a screen that
		// is not large, nothing is written.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				SharedPreferences sharedPref = getContext()
						.getSharedPreferences("SelectFilterActivityPref",
								Context.MODE_PRIVATE);
				int orientation = getResources().getConfiguration().orientation;
				SharedPreferences.Editor editor = sharedPref.edit();
				float previewScale = width > height ? width : height;
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					editor.putFloat("previewImagePortScale", previewScale);
					editor.commit();
					saveLandscapeScale();
				} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (!ImageUtils.isLargeScreen(getContext())) {
						return;
					}
					editor.putFloat("previewImageLandScale", previewScale);
					editor.commit();
					savePortraitSizes();
				}
			}
		}, 50);
	}

	/**
	 * GONE also frees the filter's layout space, unlike the INVISIBLE used for shutters.
	 */
	public void hideZoomFilter() {
		if (mode == null || mode != LayoutMode.ZOOM_IN_OUT) {
			return;
		}
		View filterView = findViewById(R.id.zoomInOutFilterView);
		if (filterView == null) {
			return;
		}
		filterView.setVisibility(View.GONE);
	}

	/**
	 * Also used for STANDARD two-slot layouts. Ratio 1:1 uses 0.0086 instead of 0.0065. At angle_0
	 * with width 1080: m = 7.02, the outer left margin rounds to 7 and the middle margin truncates
	 * to 3; the filter gets m on every side.
	 */
	private void adjustZoomMargins() {
		if (imageViews.isEmpty() || imageViews.size() != 2) {
			return;
		}
		View i1 = imageViews.get(0);
		View i2 = imageViews.get(1);
		View filterView = findViewById(R.id.zoomInOutFilterView);
		FrameLayout.LayoutParams p1 = (FrameLayout.LayoutParams) i1
				.getLayoutParams();
		FrameLayout.LayoutParams p2 = (FrameLayout.LayoutParams) i2
				.getLayoutParams();
		FrameLayout.LayoutParams filterParams = (FrameLayout.LayoutParams) filterView
				.getLayoutParams();
		float scale = 0.0065f;
		AspectRatio ratio = frameType.getAspectRatio();
		switch (ratio) {
		case W1H1:
			scale = 0.0086f;
			break;
		default:
			break;
		}
		switch (angle) {
		case angle_0: {
			float m = this.getWidth() * scale;
			int outer = roundToInt(m);
			int middle = (int) (m / 2);
			p1.setMargins(outer, (int) m, middle, (int) m);
			p2.setMargins(middle, (int) m, (int) m, (int) m);
			filterParams.setMargins((int) m, (int) m, (int) m, (int) m);
			break;
		}
		case angle_90: {
			float m = this.getHeight() * scale;
			int outer = (int) m;
			int middle = (int) (m / 2);
			p1.setMargins(outer, outer, outer, middle);
			p2.setMargins(outer, middle, outer, outer);
			filterParams.setMargins((int) m, (int) m, (int) m, (int) m);
			break;
		}
		case angle_180: {
			float m = this.getWidth() * scale;
			int outer = (int) m;
			int middle = (int) (m / 2);
			p1.setMargins(outer, outer, middle, (int) m);
			p2.setMargins(middle, outer, outer, outer);
			filterParams.setMargins((int) m, (int) m, (int) m, (int) m);
			break;
		}
		case angle_270: {
			float m = this.getHeight() * scale;
			int outer = (int) m;
			int middle = (int) (m / 2);
			p1.setMargins(outer, outer, outer, middle);
			p2.setMargins(outer, middle, outer, outer);
			filterParams.setMargins((int) m, (int) m, (int) m, (int) m);
			break;
		}
		default:
			break;
		}
		i1.setLayoutParams(p1);
		i2.setLayoutParams(p2);
		filterView.setLayoutParams(filterParams);
	}

	/**
	 * The middle margins sit on the edges that face another slot, and the layout differs for each
	 * angle. For 1:1 with width 1000, m = 8.6 gives outer 8 and middle 4.
	 */
	private void adjustStandard3Margins() {
		if (imageViews.isEmpty() || imageViews.size() != 3) {
			return;
		}
		View i1 = imageViews.get(0);
		View i2 = imageViews.get(1);
		View i3 = imageViews.get(2);
		FrameLayout.LayoutParams p1 = (FrameLayout.LayoutParams) i1
				.getLayoutParams();
		FrameLayout.LayoutParams p2 = (FrameLayout.LayoutParams) i2
				.getLayoutParams();
		FrameLayout.LayoutParams p3 = (FrameLayout.LayoutParams) i3
				.getLayoutParams();
		float scale = 0.0065f;
		AspectRatio ratio = frameType.getAspectRatio();
		switch (ratio) {
		case W1H1:
			scale = 0.0086f;
			break;
		default:
			break;
		}
		switch (angle) {
		case angle_0: {
			float m = this.getWidth() * scale;
			int outer = (int) m;
			int middle = (int) (m / 2);
			p1.setMargins(outer, outer, middle, outer);
			p2.setMargins(middle, outer, outer, middle);
			p3.setMargins(middle, middle, outer, outer);
			break;
		}
		case angle_90: {
			float m = this.getHeight() * scale;
			int outer = (int) m;
			int middle = (int) (m / 2);
			p1.setMargins(outer, outer, outer, middle);
			p2.setMargins(middle, middle, outer, outer);
			p3.setMargins(outer, middle, middle, outer);
			break;
		}
		case angle_180: {
			float m = this.getWidth() * scale;
			int outer = (int) m;
			int middle = (int) (m / 2);
			p1.setMargins(outer, outer, middle, middle);
			p2.setMargins(middle, outer, outer, outer);
			p3.setMargins(outer, middle, middle, outer);
			break;
		}
		case angle_270: {
			float m = this.getHeight() * scale;
			int outer = (int) m;
			int middle = (int) (m / 2);
			p1.setMargins(outer, outer, middle, middle);
			p2.setMargins(middle, outer, outer, middle);
			p3.setMargins(outer, middle, outer, outer);
			break;
		}
		default:
			break;
		}
		i1.setLayoutParams(p1);
		i2.setLayoutParams(p2);
		i3.setLayoutParams(p3);
	}

	/**
	 * Picks one layout per angle. The slot tagged true is index 0 at 0 or 90 degrees, index 1 at
	 * 180 and index 2 at 270.
	 */
	private void inflateStandard3() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutId = R.layout.layout_standard_3;
		switch (angle) {
		case angle_90:
			layoutId = R.layout.layout_standard_3_90;
			break;
		case angle_180:
			layoutId = R.layout.layout_standard_3_180;
			break;
		case angle_270:
			layoutId = R.layout.layout_standard_3_270;
			break;
		default:
			break;
		}
		View layout = inflater.inflate(layoutId, this);
		PhotoStoryImageView i1 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView1);
		PhotoStoryImageView i2 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView2);
		PhotoStoryImageView i3 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView3);
		View v1 = layout.findViewById(R.id.shutterView1);
		View v2 = layout.findViewById(R.id.shutterView2);
		View v3 = layout.findViewById(R.id.shutterView3);
		View layerView = layout.findViewById(R.id.frameLayer);
		i1.setTag(R.drawable.ps_11_addphoto_large_phone, true);
		i2.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		i3.setTag(R.drawable.ps_11_addphoto_large_phone, false);
		switch (angle) {
		case angle_180:
			i1.setTag(R.drawable.ps_11_addphoto_large_phone, false);
			i2.setTag(R.drawable.ps_11_addphoto_large_phone, true);
			i3.setTag(R.drawable.ps_11_addphoto_large_phone, false);
			break;
		case angle_270:
			i1.setTag(R.drawable.ps_11_addphoto_large_phone, false);
			i2.setTag(R.drawable.ps_11_addphoto_large_phone, false);
			i3.setTag(R.drawable.ps_11_addphoto_large_phone, true);
			break;
		case angle_0:
		case angle_90:
			break;
		default:
			break;
		}

		imageViews.add(i1);
		imageViews.add(i2);
		imageViews.add(i3);
		shutterViews.add(v1);
		shutterViews.add(v2);
		shutterViews.add(v3);

		i1.setState(ImageState.NOCAPTURE);
		i2.setState(ImageState.NOCAPTURE);
		i3.setState(ImageState.NOCAPTURE);

		frameLayer = layerView;
	}

	/**
	 * frame_0403_2g uses the standard layout or its 180 variant, and frame_0304_2g the 90 or 270
	 * variant. Any other type uses a 16:9 zoom layout, rotated unless the type is frame_1609_2g.
	 */
	private void inflateZoomInOut() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutId = -1;
		if (frameType == FrameType.frame_0403_2g) {
			layoutId = (angle == Angle.angle_0) ? R.layout.layout_standard_2
					: R.layout.layout_standard_2_180;
		} else if (frameType == FrameType.frame_0304_2g) {
			layoutId = (angle == Angle.angle_90) ? R.layout.layout_standard_2_90
					: R.layout.layout_standard_2_270;
		} else {
			layoutId = (frameType == FrameType.frame_1609_2g) ? R.layout.layout_zoominout_1609
					: R.layout.layout_zoominout_1609_90;
		}
		View layout = inflater.inflate(layoutId, this);
		PhotoStoryImageView i1 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView1);
		PhotoStoryImageView i2 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView2);

		View v1 = layout.findViewById(R.id.shutterView1);
		View v2 = layout.findViewById(R.id.shutterView2);
		View layerView = layout.findViewById(R.id.frameLayer);

		imageViews.add(i1);
		imageViews.add(i2);
		shutterViews.add(v1);
		shutterViews.add(v2);
		// The enlarged slot is index 1 at 0 or 90 degrees and index 0 otherwise; it starts as
		// CANNOTCAPTURE, which assignBitmap repeats when a bitmap arrives.
		if (angle == Angle.angle_0 || angle == Angle.angle_90) {
			i1.setTag(R.drawable.ps_11_addphoto_large_phone, true);
			if (frameType == FrameType.frame_1609_2g
					|| frameType == FrameType.frame_0916_2g) {
				i2.setTag(R.drawable.ps_11_addphoto_large_phone, true);
			} else {
				i2.setTag(R.drawable.ps_11_addphoto_large_phone, false);
			}
			i1.setState(ImageState.NOCAPTURE);
			i2.setState(ImageState.CANNOTCAPTURE);
		} else {
			if (frameType == FrameType.frame_1609_2g
					|| frameType == FrameType.frame_0916_2g) {
				i1.setTag(R.drawable.ps_11_addphoto_large_phone, true);
			} else {
				i1.setTag(R.drawable.ps_11_addphoto_large_phone, false);
			}
			i2.setTag(R.drawable.ps_11_addphoto_large_phone, true);
			i1.setState(ImageState.CANNOTCAPTURE);
			i2.setState(ImageState.NOCAPTURE);
		}
		frameLayer = layerView;
	}

	/**
	 * The angle picks the layout; the slot tagged true is index 0 at 0 or 90 degrees and index 1
	 * at 180 or 270.
	 */
	private void inflateStandard2() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutId = R.layout.layout_standard_2;
		switch (angle) {
		case angle_90:
			layoutId = R.layout.layout_standard_2_90;
			break;
		case angle_180:
			layoutId = R.layout.layout_standard_2_180;
			break;
		case angle_270:
			layoutId = R.layout.layout_standard_2_270;
			break;
		default:
			break;
		}
		View layout = inflater.inflate(layoutId, this);
		PhotoStoryImageView i1 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView1);
		PhotoStoryImageView i2 = (PhotoStoryImageView) layout
				.findViewById(R.id.imageView2);
		View v1 = layout.findViewById(R.id.shutterView1);
		View v2 = layout.findViewById(R.id.shutterView2);
		View layerView = layout.findViewById(R.id.frameLayer);

		switch (angle) {
		case angle_0:
		case angle_90:
			i1.setTag(R.drawable.ps_11_addphoto_large_phone, true);
			i2.setTag(R.drawable.ps_11_addphoto_large_phone, false);
			break;
		case angle_180:
		case angle_270:
			i1.setTag(R.drawable.ps_11_addphoto_large_phone, false);
			i2.setTag(R.drawable.ps_11_addphoto_large_phone, true);
			break;
		default:
			break;
		}

		imageViews.add(i1);
		imageViews.add(i2);
		shutterViews.add(v1);
		shutterViews.add(v2);

		i1.setState(ImageState.NOCAPTURE);
		i2.setState(ImageState.NOCAPTURE);

		frameLayer = layerView;
	}

	/**
	 * Returns the first slot containing the raw point. For the instant frame only slot 1 is
	 * tested, and every other point, even outside both slots, gives 0. -1 means no slots, or no
	 * hit in other frames.
	 */
	private int findImageIndexAt(float x, float y) {
		if (imageViews.isEmpty()) {
			return -1;
		}
		if (frameType != FrameType.frame_instant) {
			for (int i = 0; i < imageViews.size(); i++) {
				PhotoStoryImageView iv = imageViews.get(i);
				if (isPointInView(iv, x, y)) {
					return i;
				}
			}
		} else {
			if (isPointInView(imageViews.get(1), x, y)) {
				return 1;
			}
			return 0;
		}
		return -1;
	}

	@Override
	public void onClick(View view) {
		// Views not in the slot list are ignored; the listener gets the slot index.
		int index = imageViews.indexOf(view);
		if (index == -1) {
			return;
		}
		if (listener != null) {
			listener.onImageClicked(index);
		}
	}

	public boolean isCapturedAt(int index) {
		// False for any index outside the current slots.
		if (index < 0 || imageViews.isEmpty() || imageViews.size() <= index) {
			return false;
		}
		return imageViews.get(index).getState() == ImageState.CAPTURED;
	}
}
