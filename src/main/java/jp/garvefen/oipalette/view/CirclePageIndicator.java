/*
 * Draws one dot for each adapter page of a bound ViewPager: a filled dot for the selected page and
 * rings for the others. setViewPager attaches one shared page-change listener, which stores the
 * selected position in currentPage and redraws. onMeasure and onDraw both read the count from
 * getPageCount. With no pager or no adapter, the view measures to its padding plus one dot's
 * height and draws nothing. Sizes are given in dp and turned into pixels once, in the constructor.
 */
package jp.garvefen.oipalette.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of circles, one per page of a ViewPager, centred in the view. The current page is a filled
 * circle, the others are rings. It follows page changes of the pager.
 */
public class CirclePageIndicator extends View {

    private static final float RADIUS_DP = 4;
    private static final float GAP_DP = 8;

    /**
     * These are the dp constants times the screen density, so 4 dp at density 2 gives an 8 px
     * radius.
     */
    private final float radius;
    private final float gap;
    private final Paint pagePaint;
    private final Paint selectedPaint;

    private ViewPager viewPager = null;
    private int currentPage = 0;

    /**
     * Kept in a field so that this same instance can be removed from the old pager when another
     * pager is set.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            invalidate();
        }
    };


    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = RADIUS_DP * density;
        gap = GAP_DP * density;

        pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pagePaint.setStyle(Paint.Style.STROKE);
        pagePaint.setStrokeWidth(1 * density);
        pagePaint.setColor(0xFF888888);

        selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(0xFF444444);
    }


    /**
     * Moves the listener from any previous pager to this one and takes the pager's current item.
     * It then remeasures, because the page count may differ. A null pager throws when the listener
     * is added.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(pageChangeListener);
        currentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }


    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return (adapter != null) ? adapter.getCount() : 0;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // The width is count dots of diameter 2r plus count − 1 gaps. With 3 pages, r = 8 and gap
        // = 16, that is 48 + 32 = 80 px plus padding. Math.max stops zero pages from giving a
        // negative gap.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * gap);
        // The stroke straddles the circle's edge, so adding its width keeps the ring's outline
        // inside the height.
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + pagePaint.getStrokeWidth());
        // resolveSize lets the parent's exact or at-most spec override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float rowWidth = count * 2 * radius + (count - 1) * gap;
        // Centres the row inside the padding. If the view is narrower than the row, left falls
        // below the left padding.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // Each dot centre is one diameter plus one gap past the previous one. With r = 8 and
            // gap = 16, the centres are 8, 32, 56 from left.
            float cx = left + radius + i * (2 * radius + gap);
            // If currentPage lies outside 0..count−1, every dot is drawn as a ring.
            canvas.drawCircle(cx, cy, radius, (i == currentPage) ? selectedPaint : pagePaint);
        }
    }
}
