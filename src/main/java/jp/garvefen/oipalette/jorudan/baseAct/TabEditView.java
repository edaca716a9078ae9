/*
 * A FrameLayout for an edit tab. The two-argument constructor inflates tab_widget_edit, puts the
 * given drawable in its icon, and sets the flag view's width to a quarter of the
 * co_12_artfilter_selected drawable's width before attaching the layout. The one-argument
 * constructor leaves the frame empty.
 */
package jp.garvefen.oipalette.jorudan.baseAct;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.garvefen.oipalette.R;

public class TabEditView extends FrameLayout {

    public TabEditView(final Context context) {
        super(context);
    }

    /**
     * id must be a drawable resource id, because it goes to ImageView.setImageResource.
     */
    public TabEditView(final Context context, int id) {
        this(context);
        // The layout is inflated with a null parent, so the XML root's layout_ attributes are not
        // applied until addView wraps it in default params.
        final View layout = ((LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tab_widget_edit, null);

        final ImageView icon = (ImageView)layout.findViewById(R.id.tab_icon);

        icon.setImageResource(id);

        final View flag = layout.findViewById(R.id.tab_edit_flag);
        // The cast requires the flag's parent in the layout XML to be a FrameLayout, otherwise it
        // throws ClassCastException.
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)flag.getLayoutParams();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeResource allocates no pixels and only fills outWidth and
        // outHeight, which are scaled for screen density.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.co_12_artfilter_selected, options);

        // Integer division; for example, a 122-pixel-wide drawable gives a 30-pixel flag.
        param.width = options.outWidth / 4;
        flag.setLayoutParams(param);

        addView(layout);
    }
}
