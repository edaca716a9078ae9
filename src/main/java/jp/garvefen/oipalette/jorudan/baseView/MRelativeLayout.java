/*
 * Infers the soft keyboard state from this layout's size changes. onSizeChanged keeps in
 * fullHeight the tallest keyboard-free height at the current width and compares each new height
 * with 80% of it. Only transitions are reported, through the listener. resetKeyboardState clears
 * the baseline and the state together.
 */
package jp.garvefen.oipalette.jorudan.baseView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout that tells from its own height whether the soft keyboard is shown: the window is
 * resized for the keyboard, so a height well below the tallest one seen at the current width
 * means shown (-3), and a return to it means hidden (-2).
 */
public class MRelativeLayout extends RelativeLayout {

	// キーボードの状態
	private static final int KEYBOARD_STATE_HIDE = -2;
	private static final int KEYBOARD_STATE_SHOW = -3;

	//キーボードなしの高さとみなす割合
	private static final float KEYBOARD_HEIGHT_RATIO = 0.8f;

	public interface KeyboardStateListener {
		void onKeyboardStateChanged(int keyboardState);
	}

	private KeyboardStateListener listener = null;

	//キーボードなしの高さ（0:未計測）
	private int fullHeight = 0;

	private boolean keyboardShown = false;

	public MRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnkbdStateListener(KeyboardStateListener listener) {
		this.listener = listener;
	}

	public boolean isKeyboardShown() {
		return keyboardShown;
	}

	/**
	 * Forgets the measured height, e.g. on rotation; the next size is taken as keyboard hidden.
	 * The listener is not told.
	 */
	public void resetKeyboardState() {
		fullHeight = 0;
		keyboardShown = false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new width (rotation) makes the old height meaningless.
		if ((fullHeight == 0) || (w != oldw)) {
			// The first size, or the first at a new width, becomes the baseline and counts as
			// keyboard hidden, whatever its height.
			fullHeight = h;
			if (keyboardShown) {
				keyboardShown = false;
				if (listener != null) {
					listener.onKeyboardStateChanged(KEYBOARD_STATE_HIDE);
				}
			}
			return;
		}
		// Example: with fullHeight 2000, anything below 1600 counts as shown; 1700 counts as
		// hidden and leaves fullHeight at 2000.
		boolean shown = h < fullHeight * KEYBOARD_HEIGHT_RATIO;
		if (!shown) {
			// Only a height counted as hidden may raise the baseline, so a later taller layout
			// becomes the new reference.
			fullHeight = Math.max(fullHeight, h);
		}
		if (shown != keyboardShown) {
			keyboardShown = shown;
			if (listener != null) {
				listener.onKeyboardStateChanged(shown ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE);
			}
		}
	}
}
