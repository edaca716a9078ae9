/*
 * Provides the selectable frame layouts for a photo collage and shows each one as an image in an
 * adapter-backed grid or list. The nested enum gives each choice four fixed values: a layout mode,
 * a frame type, a rotation angle and a drawable resource id. The caller builds a list of these
 * constants and passes it to the adapter constructor. The hosting AdapterView then asks for the
 * count and calls getView per position, and getView only reads the drawable id from the constant
 * at that position. The other three values are kept for code that reads the chosen constant later
 * through the getters.
 */
package jp.garvefen.oipalette.layoutcategory;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.photostory.view.PhotoStoryLayout;

/**
 * コレクション配置のアダプタ
 *
 */
public class LayoutCategoryAdapter extends BaseAdapter {

    /**
     * コレクション配置を定義
     */
    public static enum LayoutFrame {
        // Standard 2コマ (横)
        layout_frame_standard_2div_43_0(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0403_2g, PhotoStoryLayout.Angle.angle_0,
                R.drawable.ps_02_standard_2div_43_0_selector),
        // Standard 3コマ (横)
        layout_frame_standard_3div_43_0(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0403_3g, PhotoStoryLayout.Angle.angle_0,
                R.drawable.ps_02_standard_3div_43_0_selector),
        // Standard 2コマ (正方形)
        layout_frame_standard_2div_11_0(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0101_2g, PhotoStoryLayout.Angle.angle_0,
                R.drawable.ps_02_standard_2div_11_0_selector),
        // Standard 3コマ (正方形)
        layout_frame_standard_3div_11_0(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0101_3g, PhotoStoryLayout.Angle.angle_0,
                R.drawable.ps_02_standard_3div_11_0_selector),

        // Standard 2コマ (縦)
        layout_frame_standard_2div_43_90(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0304_2g, PhotoStoryLayout.Angle.angle_90,
                R.drawable.ps_02_standard_2div_43_90_selector),
        // Standard 3コマ (縦)
        layout_frame_standard_3div_43_90(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0304_3g, PhotoStoryLayout.Angle.angle_90,
                R.drawable.ps_02_standard_3div_43_90_selector),
        // Standard 2コマ (正方形)
        layout_frame_standard_2div_11_90(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0101_2g, PhotoStoryLayout.Angle.angle_90,
                R.drawable.ps_02_standard_2div_11_90_selector),
        // Standard 3コマ (正方形)
        layout_frame_standard_3div_11_90(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0101_3g, PhotoStoryLayout.Angle.angle_90,
                R.drawable.ps_02_standard_3div_11_90_selector),

        // Standard 2コマ (横)
        layout_frame_standard_2div_43_180(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0403_2g, PhotoStoryLayout.Angle.angle_180,
                R.drawable.ps_02_standard_2div_43_180_selector),
        // Standard 3コマ (横)
        layout_frame_standard_3div_43_180(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0403_3g, PhotoStoryLayout.Angle.angle_180,
                R.drawable.ps_02_standard_3div_43_180_selector),
        // Standard 2コマ (正方形)
        layout_frame_standard_2div_11_180(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0101_2g, PhotoStoryLayout.Angle.angle_180,
                R.drawable.ps_02_standard_2div_11_180_selector),
        // Standard 3コマ (正方形)
        layout_frame_standard_3div_11_180(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0101_3g, PhotoStoryLayout.Angle.angle_180,
                R.drawable.ps_02_standard_3div_11_180_selector),

        // Standard 2コマ (縦)
        layout_frame_standard_2div_43_270(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0304_2g, PhotoStoryLayout.Angle.angle_270,
                R.drawable.ps_02_standard_2div_43_270_selector),
        // Standard 3コマ (縦)
        layout_frame_standard_3div_43_270(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0304_3g, PhotoStoryLayout.Angle.angle_270,
                R.drawable.ps_02_standard_3div_43_270_selector),
        // Standard 2コマ (正方形)
        layout_frame_standard_2div_11_270(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0101_2g, PhotoStoryLayout.Angle.angle_270,
                R.drawable.ps_02_standard_2div_11_270_selector),
        // Standard 3コマ (正方形)
        layout_frame_standard_3div_11_270(
                PhotoStoryLayout.LayoutMode.STANDARD, PhotoStoryLayout.FrameType.frame_0101_3g, PhotoStoryLayout.Angle.angle_270,
                R.drawable.ps_02_standard_3div_11_270_selector),

        // Zoomoutin 2コマ（横）
        layout_frame_zoominout_43_0(
                PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT, PhotoStoryLayout.FrameType.frame_0403_2g, PhotoStoryLayout.Angle.angle_0,
                R.drawable.ps_02_zoominout_43_0_selector),
        // Zoomoutin 2コマ（縦）
        layout_frame_zoominout_43_90(
                PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT, PhotoStoryLayout.FrameType.frame_0304_2g, PhotoStoryLayout.Angle.angle_90,
                R.drawable.ps_02_zoominout_43_90_selector),
        // Zoomoutin 2コマ（横）
        layout_frame_zoominout_43_180(
                PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT, PhotoStoryLayout.FrameType.frame_0403_2g, PhotoStoryLayout.Angle.angle_180,
                R.drawable.ps_02_zoominout_43_180_selector),
        // Zoomoutin 2コマ（縦）
        layout_frame_zoominout_43_270(
                PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT, PhotoStoryLayout.FrameType.frame_0304_2g, PhotoStoryLayout.Angle.angle_270,
                R.drawable.ps_02_zoominout_43_270_selector),

        // Zoomoutin 2コマ (横)
        layout_frame_zoominout_169_0(
                PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT, PhotoStoryLayout.FrameType.frame_1609_2g, PhotoStoryLayout.Angle.angle_0,
                R.drawable.ps_02_zoominout_169_0_selector),
        // Zoomoutin 2コマ (縦)
        layout_frame_zoominout_169_90(
                PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT, PhotoStoryLayout.FrameType.frame_0916_2g, PhotoStoryLayout.Angle.angle_90,
                R.drawable.ps_02_zoominout_169_90_selector),
        // Zoomoutin 2コマ (横)
        layout_frame_zoominout_169_180(
                PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT, PhotoStoryLayout.FrameType.frame_1609_2g, PhotoStoryLayout.Angle.angle_180,
                R.drawable.ps_02_zoominout_169_180_selector),
        // Zoomoutin 2コマ (縦)
        layout_frame_zoominout_169_270(
                PhotoStoryLayout.LayoutMode.ZOOM_IN_OUT, PhotoStoryLayout.FrameType.frame_0916_2g, PhotoStoryLayout.Angle.angle_270,
                R.drawable.ps_02_zoominout_169_270_selector),

        // Layout 3コマ（横）
        layout_frame_layout1_3div_32_0(
                PhotoStoryLayout.LayoutMode.LAYOUT, PhotoStoryLayout.FrameType.frame_lay3, PhotoStoryLayout.Angle.angle_0,
                R.drawable.ps_02_layout1_3div_32_0_selector),
        // Layout 3コマ（縦）
        layout_frame_layout1_3div_32_90(
                PhotoStoryLayout.LayoutMode.LAYOUT, PhotoStoryLayout.FrameType.frame_lay3_90, PhotoStoryLayout.Angle.angle_90,
                R.drawable.ps_02_layout1_3div_32_90_selector),

        // Layout 2コマ（横）
        layout_frame_layout2_2div_32_0(
                PhotoStoryLayout.LayoutMode.LAYOUT, PhotoStoryLayout.FrameType.frame_lay2pp, PhotoStoryLayout.Angle.angle_0,
                R.drawable.ps_02_layout2_2div_32_0_selector),
        // Layout 2コマ（縦）
        layout_frame_layout2_2div_32_90(
                PhotoStoryLayout.LayoutMode.LAYOUT, PhotoStoryLayout.FrameType.frame_lay2pp_90, PhotoStoryLayout.Angle.angle_90,
                R.drawable.ps_02_layout2_2div_32_90_selector),

        // Layout 2コマ（横）
        layout_frame_layout3_2div_32_0(
                PhotoStoryLayout.LayoutMode.LAYOUT, PhotoStoryLayout.FrameType.frame_lay2pl, PhotoStoryLayout.Angle.angle_0,
                R.drawable.ps_02_layout3_2div_32_0_selector),
        // Layout 2コマ（縦）
        layout_frame_layout3_2div_32_90(
                PhotoStoryLayout.LayoutMode.LAYOUT, PhotoStoryLayout.FrameType.frame_lay2pl_90, PhotoStoryLayout.Angle.angle_90,
                R.drawable.ps_02_layout3_2div_32_90_selector),
        // Layout 2コマ（横）
        layout_frame_layout3_2div_32_180(
                PhotoStoryLayout.LayoutMode.LAYOUT, PhotoStoryLayout.FrameType.frame_lay2pl, PhotoStoryLayout.Angle.angle_180,
                R.drawable.ps_02_layout3_2div_32_180_selector),
        // Layout 2コマ（縦）
        layout_frame_layout3_2div_32_270(
                PhotoStoryLayout.LayoutMode.LAYOUT, PhotoStoryLayout.FrameType.frame_lay2pl_90, PhotoStoryLayout.Angle.angle_270,
                R.drawable.ps_02_layout3_2div_32_270_selector),

        // Layout 2コマ（横）
        layout_frame_layout4_2div_32_0(
                PhotoStoryLayout.LayoutMode.LAYOUT, PhotoStoryLayout.FrameType.frame_lay2sq, PhotoStoryLayout.Angle.angle_0,
                R.drawable.ps_02_layout4_2div_32_0_selector),
        // Layout 2コマ（縦）
        layout_frame_layout4_2div_32_90(
                PhotoStoryLayout.LayoutMode.LAYOUT, PhotoStoryLayout.FrameType.frame_lay2sq_90, PhotoStoryLayout.Angle.angle_90,
                R.drawable.ps_02_layout4_2div_32_90_selector),
        // Layout 2コマ（横）
        layout_frame_layout4_2div_32_180(
                PhotoStoryLayout.LayoutMode.LAYOUT, PhotoStoryLayout.FrameType.frame_lay2sq, PhotoStoryLayout.Angle.angle_180,
                R.drawable.ps_02_layout4_2div_32_180_selector),
        // Layout 2コマ（縦）
        layout_frame_layout4_2div_32_270(
                PhotoStoryLayout.LayoutMode.LAYOUT, PhotoStoryLayout.FrameType.frame_lay2sq_90, PhotoStoryLayout.Angle.angle_270,
                R.drawable.ps_02_layout4_2div_32_270_selector),

        // Funframe
        layout_frame_funframe_instant(
                PhotoStoryLayout.LayoutMode.FUN_FRAME, PhotoStoryLayout.FrameType.frame_instant, PhotoStoryLayout.Angle.angle_0,
                R.drawable.ps_02_funframe_instant_selector),
        /**
         * Like the instant entry above, the film entry has only an angle_0 variant. It has no
         * rotated counterpart, unlike the numbered fun frames that follow.
         */
        layout_frame_funframe_film(
                PhotoStoryLayout.LayoutMode.FUN_FRAME, PhotoStoryLayout.FrameType.frame_film, PhotoStoryLayout.Angle.angle_0,
                R.drawable.ps_02_funframe_film_selector),
        /**
         * As with the Standard and Zoomoutin entries, the horizontal 0403 frame type is paired
         * with angle_0 here. Its rotated sibling below uses the 0304 type with angle_90.
         */
        layout_frame_funframe_2div_43_0(
                PhotoStoryLayout.LayoutMode.FUN_FRAME, PhotoStoryLayout.FrameType.frame_funframe_0403_02, PhotoStoryLayout.Angle.angle_0,
                R.drawable.ps_02_funframe_2div_43_0_selector),
        /**
         * This is the rotated form of the entry above. The frame type and the angle change
         * together, so the frame type alone already tells horizontal from vertical.
         */
        layout_frame_funframe_2div_43_90(
                PhotoStoryLayout.LayoutMode.FUN_FRAME, PhotoStoryLayout.FrameType.frame_funframe_0304_02, PhotoStoryLayout.Angle.angle_90,
                R.drawable.ps_02_funframe_2div_43_90_selector),
        /**
         * This is the only fun frame entry with no angle variant. Its frame type has no _90 form,
         * and it is fixed at angle_0.
         */
        layout_frame_funframe_4div_11(
                PhotoStoryLayout.LayoutMode.FUN_FRAME, PhotoStoryLayout.FrameType.frame_funframe_04, PhotoStoryLayout.Angle.angle_0,
                R.drawable.ps_02_funframe_4div_11_selector),
        /**
         * The stripe frame at angle_0 is the horizontal form. The next entry pairs frame_stripe_90
         * with angle_90.
         */
        layout_frame_funframe_5div_169_0(
                PhotoStoryLayout.LayoutMode.FUN_FRAME, PhotoStoryLayout.FrameType.frame_stripe, PhotoStoryLayout.Angle.angle_0,
                R.drawable.ps_02_funframe_5div_169_0_selector),
        /**
         * The semicolon closes the constant list. The declaration order is the order values() and
         * ordinal() report, so adding an entry elsewhere than the end shifts the ordinals of those
         * after it.
         */
        layout_frame_funframe_5div_169_90(
                PhotoStoryLayout.LayoutMode.FUN_FRAME, PhotoStoryLayout.FrameType.frame_stripe_90, PhotoStoryLayout.Angle.angle_90,
                R.drawable.ps_02_funframe_5div_169_90_selector);

        /**
         * Each constant passes its values in this fixed order: mode, frame type, angle, drawable
         * id. They are stored as given, with no null or range check.
         */
        private LayoutFrame(PhotoStoryLayout.LayoutMode type, PhotoStoryLayout.FrameType frame, PhotoStoryLayout.Angle angle, int id) {
            this.type = type;
            this.frame = frame;
            this.angle = angle;
            this.resId = id;
        }

        /**
         * Only the enum constructor assigns these four fields, and neither this enum nor the
         * adapter writes them anywhere else. In practice each constant's values stay as declared.
         */
        private PhotoStoryLayout.LayoutMode type;
        private PhotoStoryLayout.FrameType frame;
        private PhotoStoryLayout.Angle angle;
        /**
         * Holds the drawable resource id that getView puts into the item's ImageView.
         */
        private int resId;

        /**
         * Returns the rotation this entry applies. Several entries share one frame type and differ
         * only by this angle, for example the Standard 2-frame 0403 type at angle_0 and at
         * angle_180.
         */
        public PhotoStoryLayout.Angle getAngle() {
            return angle;
        }

        /**
         * Returns the layout mode that groups the entries. Every constant uses one of STANDARD,
         * ZOOM_IN_OUT, LAYOUT or FUN_FRAME.
         */
        public PhotoStoryLayout.LayoutMode getType() {
            return type;
        }

        public PhotoStoryLayout.FrameType getFrame() {
            return frame;
        }

        /**
         * This is the one value the adapter itself reads when drawing a cell.
         */
        public int getResId() {
            return resId;
        }
    }

    /**
     * This is the list the caller passed in, kept as the same reference. Later changes to it show
     * up in getCount and getView, although the view is only redrawn when the host refreshes it.
     */
    private List<LayoutFrame> items;

    /**
     * There is no copy and no null check. A null list passes here and first fails when getCount
     * calls size().
     */
    public LayoutCategoryAdapter(List<LayoutFrame> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // The count comes straight from the list. An empty list gives a grid with no cells, and
        // getView is then never called.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the enum constant itself, typed as Object, and getView casts it back. A position
        // outside 0 to size-1 makes List.get throw IndexOutOfBoundsException.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the index. The item at position 3 has id 3 whatever its constant, so
        // ids follow positions rather than entries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The AdapterView may hand back a cell it created before. Reusing it avoids inflating a
        // new layout for every position while scrolling.
        View view = convertView;
        if (view == null) {
            // A new cell is only inflated when there is nothing to recycle. The context comes from
            // the parent, so no context has to be kept in the adapter.
            LayoutInflater inflator = LayoutInflater.from(parent.getContext());
            // With a null root, the inflated view is returned unattached. The AdapterView adds it
            // to itself after getView returns.
            view = inflator.inflate(R.layout.layout_category_gridview_item, null);
        }

        // The cast always holds because the list is typed as LayoutFrame.
        LayoutFrame data = (LayoutFrame) this.getItem(position);
        // The ImageView is looked up again on every call, including for recycled cells. The item
        // layout must contain a view with this id that is an ImageView, or this line or the next
        // fails.
        ImageView categoryView = (ImageView) view.findViewById(R.id.layout_category_item);
        // The image is set on every call, not only when the cell is new. A recycled cell therefore
        // never keeps the image of the position it showed before.
        categoryView.setImageResource(data.getResId());

        // The same view object that came in as convertView is returned whenever one was supplied.
        return view;
    }
}
