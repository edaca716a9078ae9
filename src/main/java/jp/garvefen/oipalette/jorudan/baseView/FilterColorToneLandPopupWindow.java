/*
 * Shows a non-focusable, full-width popup with two rows of icons: one row picks a black-and-white
 * filter and the other picks a picture tone, and each row highlights its chosen icon. The
 * constructor records the starting indices and the listener, inflates the landscape layout and
 * hands off to initViews. initViews sizes the panel, tags every icon with its row position and
 * wires the click handlers. Each click handler moves the highlighted drawable from the old index
 * to the new one and then reports the index through the ColorToneListener declared by the portrait
 * popup, while the close icon reports onClose and dismisses. The four lookup methods turn an index
 * from 0 to 4 into a normal or highlighted drawable.
 */
package jp.garvefen.oipalette.jorudan.baseView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import jp.garvefen.oipalette.R;

public class FilterColorToneLandPopupWindow extends PopupWindow {
	private View contentView;
	private Activity activity;
	private LinearLayout filterRoot,toneRoot;
	/**
	 * Shares the portrait popup's callback type, so both orientations report the same way; it may
	 * be null, and every call site checks before notifying.
	 */
	private FilterColorTonePortPopupWindow.ColorToneListener listener;
	/**
	 * Position of the highlighted filter icon among filterRoot's children; the click handler reads
	 * the old value to find the icon it must un-highlight.
	 */
	private int selectedFilter = 0;
	private int selectedTone = 0;

	public FilterColorToneLandPopupWindow(Activity activity, int filterValue, int toneValue,
			FilterColorTonePortPopupWindow.ColorToneListener listener) {

		this.activity = activity;
		this.listener = listener;
		selectedFilter = filterValue;
		selectedTone = toneValue;
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater
				.inflate(R.layout.filtereffect_colortone_popupwindow_land,
						null);
		initViews();
	}

	private void initViews() {
		LinearLayout rootLayout = (LinearLayout) contentView
				.findViewById(R.id.ef_ct_root);
		ViewGroup.LayoutParams rootParams = rootLayout.getLayoutParams();

		ImageView closeBtn = (ImageView) contentView
				.findViewById(R.id.popup_close_trigger);

		filterRoot = (LinearLayout) contentView
				.findViewById(R.id.filterEffect_root);
		toneRoot = (LinearLayout) contentView.findViewById(R.id.colorTone_root);

		Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// The top of the visible display frame is the height taken by the status bar above the
		// window.
		int notificationBarH = rect.top;

		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		// The smaller display side is the landscape height; e.g. a 1920x1080 display with a
		// 63-pixel bar gives 1080 - 63 = 1017 pixels for the panel.
		rootParams.height = Math.min(metric.widthPixels, metric.heightPixels) - notificationBarH;
		rootLayout.setLayoutParams(rootParams);

		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClose();
				}
				dismiss();
			}
		});

		// Both rows are walked with the filter row's child count, so the tone row needs at least
		// as many icons; icons not at a starting index keep the image the layout gives them.
		for (int i = 0; i < filterRoot.getChildCount(); i++) {
			ImageView iv = (ImageView) filterRoot.getChildAt(i);
			// The tag is the row position, which the click handlers read back as the selected
			// index.
			iv.setTag(i);
			iv.setOnClickListener(new FilterClickListener());
			if (i == selectedFilter) {
				iv.setImageResource(getFilterSelectedDrawable(i));
			}

			iv = (ImageView) toneRoot.getChildAt(i);
			iv.setTag(i);
			iv.setOnClickListener(new ToneClickListener());

			if (i == selectedTone) {
				iv.setImageResource(getToneSelectedDrawable(i));
			}
		}

		// set view
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Without focus the popup leaves key input with the activity underneath.
		setFocusable(false);
		setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	/**
	 * Maps a tone index to its normal icon; an index outside 0-4 matches no case and returns 0.
	 */
	private int getToneDrawable(int id) {
		int ret = 0;
		switch (id) {
		case 0:
			ret = R.drawable.af_61_picttone_neutral;
			break;
		case 1:
			ret = R.drawable.af_62_picttone_sepia;
			break;
		case 2:
			ret = R.drawable.af_63_picttone_blue;
			break;
		case 3:
			ret = R.drawable.af_64_picttone_purple;
			break;
		case 4:
			ret = R.drawable.af_65_picttone_green;
			break;
		}
		return ret;
	}

	private int getToneSelectedDrawable(int id) {
		int ret = 0;
		switch (id) {
		case 0:
			ret = R.drawable.af_61_picttone_neutral_selected;
			break;
		case 1:
			ret = R.drawable.af_62_picttone_sepia_selected;
			break;
		case 2:
			ret = R.drawable.af_63_picttone_blue_selected;
			break;
		case 3:
			ret = R.drawable.af_64_picttone_purple_selected;
			break;
		case 4:
			ret = R.drawable.af_65_picttone_green_selected;
			break;
		}
		return ret;
	}
	
	private int getFilterDrawable(int id) {
		int ret = 0;
		switch (id) {
		case 0:
			ret = R.drawable.af_51_bwfilter_neutral;
			break;
		case 1:
			ret = R.drawable.af_52_bwfilter_yellow;
			break;
		case 2:
			ret = R.drawable.af_53_bwfilter_orange;
			break;
		case 3:
			ret = R.drawable.af_54_bwfilter_red;
			break;
		case 4:
			ret = R.drawable.af_55_bwfilter_green;
			break;
		}
		return ret;
	}

	private int getFilterSelectedDrawable(int id) {
		int ret = 0;
		switch (id) {
		case 0:
			ret = R.drawable.af_51_bwfilter_neutral_selected;
			break;
		case 1:
			ret = R.drawable.af_52_bwfilter_yellow_selected;
			break;
		case 2:
			ret = R.drawable.af_53_bwfilter_orange_selected;
			break;
		case 3:
			ret = R.drawable.af_54_bwfilter_red_selected;
			break;
		case 4:
			ret = R.drawable.af_55_bwfilter_green_selected;
			break;
		}
		return ret;
	}

	class FilterClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int tag = (Integer) v.getTag();
			// A click on the icon that is already highlighted changes nothing and sends no
			// callback.
			if (tag == selectedFilter) {
				return;
			}

			// The old icon is reset before selectedFilter is overwritten, because the old index is
			// the only way to find it.
			ImageView imageView = (ImageView)filterRoot.getChildAt(selectedFilter);
			imageView.setImageResource(getFilterDrawable(selectedFilter));
			selectedFilter = tag;
			((ImageView) v).setImageResource(getFilterSelectedDrawable(selectedFilter));

			if (listener != null) {
				listener.onFilterSelected(tag);
			}
		}
	}

	class ToneClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Same flow as the filter handler, applied to the tone row and selectedTone.
			int tag = (Integer) v.getTag();
			if (tag == selectedTone) {
				return;
			}

			ImageView imageView = (ImageView)toneRoot.getChildAt(selectedTone);
			imageView.setImageDrawable(activity.getResources().getDrawable(
					getToneDrawable(selectedTone)));
			selectedTone = tag;
			((ImageView) v).setImageDrawable(activity.getResources().getDrawable(
					getToneSelectedDrawable(selectedTone)));

			if (listener != null) {
				listener.onToneSelected(tag);
			}
		}
	}
}
