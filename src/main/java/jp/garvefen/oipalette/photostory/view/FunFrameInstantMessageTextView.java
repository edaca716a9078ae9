/*
 * Draws the instant frame's date caption as a TextView. Its look is fixed once in the constructor,
 * and onSizeChanged keeps the text a set fraction of the box height, so a 91 px tall box gets 91 ×
 * 0.03 / 0.091 = 30 px text.
 */
package jp.garvefen.oipalette.photostory.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Date caption of the instant frame, shown as FrameComposer writes it into the saved image: black,
 * right-aligned, turned 8 degrees counter-clockwise about its centre, with a text height of 0.03
 * of the frame height in a box 0.091 of the frame height tall.
 */
public class FunFrameInstantMessageTextView extends TextView {

    /** Text height over box height (0.03 / 0.091 of the frame height) */
    private static final float TEXT_HEIGHT_RATIO = 0.03f / 0.091f;

    /**
     * The value is negative, so the view turns counter-clockwise; setRotation pivots about the
     * view's centre by default.
     */
    private static final float ROTATION_DEGREES = -8f;


    public FunFrameInstantMessageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.BLACK);
        setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        setIncludeFontPadding(false);
        setRotation(ROTATION_DEGREES);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The text follows the box, so it keeps its place when the layout is scaled. A box that
        // wraps its text keeps the size the layout gives.
        if ((getLayoutParams() != null) && (getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT)) {
            // Example: a 182 px box gets 182 × 0.03 / 0.091 = 60 px text.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, h * TEXT_HEIGHT_RATIO);
        }
    }
}
