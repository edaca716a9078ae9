package jp.garvefen.oipalette.photostory.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The standard GridView with scrolling disabled.
 *
 */
public class MGridView extends GridView {

    public MGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * GridView normally scrolls vertically. By setting the height
     * to infinity, we effectively disable this.
     *
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits, so the size is shifted to fit. A huge
        // AT_MOST height lets the grid measure every row, so it never scrolls itself.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
