package jp.garvefen.oipalette.photostory.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.ImageUtils;

public class ResetPhotoPopup extends PopupWindow {

    /** Popup window's context */
    private Context context;

    /** Reset photo layout's callback */
    private OnResetListener resetListener;

    /** Clickable area wrapping the reset image text */
    private FrameLayout resetLayout;

    /** Image showcasing reset action */
    private ImageView changeImage;


    public ResetPhotoPopup(Context context) {
        this.initView(context);
    }


    private void initView(Context context) {
        this.context = context;
        View rootView = LayoutInflater.from(context).inflate(
                R.layout.layout_pop_window_reset_photo, null);
        resetLayout = (FrameLayout) rootView.findViewById(R.id.layout_reset_image);
        changeImage = (ImageView) rootView.findViewById(R.id.chang_image);
       
        // Set images based on tablet, phone
        if (ImageUtils.isLargeScreen(context)) {
            resetLayout.setBackgroundResource(R.drawable.ps_31_popup_tablet);
            changeImage.setImageResource(R.drawable.ps_32_change_photo_tablet);
        } else {
            resetLayout.setBackgroundResource(R.drawable.ps_31_popup_phone);
            changeImage.setImageResource(R.drawable.ps_32_change_photo_phone);
        }

        resetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resetListener != null) {
                    resetListener.onReset();
                }
            }
        });
        setContentView(rootView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // A non-null background is what lets outside touches dismiss the popup on older platform
        // versions.
        setBackgroundDrawable(new BitmapDrawable());
        // Allow touch events outside of the popup to dismiss the popup
        setOutsideTouchable(true);

        // Let the popup take focus
        setFocusable(true);
    }


    /**
     * Returns an array of the Reset Photo popup dimensions.
     *
     * @return array of popup's width and height in [W, H]
     */
    public int[] getPopupSize() {
        // Must pick the same drawable as initView, since the size is taken from the background
        // image.
        int backgroundId = R.drawable.ps_31_popup_phone;

        if (ImageUtils.isLargeScreen(context)) {
            backgroundId = R.drawable.ps_31_popup_tablet;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads the bounds only, so no pixels are loaded. If decoding fails, outWidth and
        // outHeight are -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), backgroundId, options);

        return new int[] {options.outWidth, options.outHeight};
    }


    public void setResetListener(OnResetListener listener){
        resetListener = listener;
    }


    /**
     *  Listener for reset photo action.
     *
     */
    public interface OnResetListener {

        public void onReset();
    }
}
