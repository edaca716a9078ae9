/*
 * Shows a full-width popup with two rows of image buttons, one choosing a filter index and one
 * choosing a color-tone index, each row marking its current choice with a "selected" drawable. The
 * constructor stores the starting indices and the listener, inflates the layout and calls
 * buildViews, which sizes the root from saved preferences and wires up every button. On each tap
 * the old child gets its plain drawable back, the shared index field is updated, the new child
 * gets its selected drawable, and the listener receives the new index. The close button reports
 * onClose and dismisses the popup. Buttons are addressed by child position, so a button's index is
 * its position in its row.
 */
package jp.garvefen.oipalette.jorudan.baseView;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import jp.garvefen.oipalette.R;

public class FilterEffectPopup extends PopupWindow {
	/**
	 * Position of the highlighted child in filterRoot. The click listener reads it to restore the
	 * old child's plain drawable before overwriting it.
	 */
	private int selectedFilterIndex = 0;
	private LinearLayout filterRoot;
	private int selectedColorToneIndex = 0;
	private LinearLayout colorToneRoot;

	private Activity activity;
	private View contentView;
	/**
	 * May be null, so every callback site checks it before calling.
	 */
	private FilterColorTonePortPopupWindow.ColorToneListener listener;

	public FilterEffectPopup(Activity activity, int fIndex, int ctIndex, FilterColorTonePortPopupWindow.ColorToneListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.selectedFilterIndex = fIndex;
		this.selectedColorToneIndex = ctIndex;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent. buildViews looks up every child view in this tree and then
		// passes the tree to the popup with setContentView.
		contentView = inflater.inflate(R.layout.filtereffect_colortone_popupwindow_tablet, null);
		buildViews();
	}

	private void buildViews() {
		RelativeLayout rootLayout = (RelativeLayout) contentView.findViewById(R.id.ef_ct_root);
		ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
		ImageView closeSign = (ImageView) contentView.findViewById(R.id.popup_close_trigger);
		filterRoot = (LinearLayout) contentView.findViewById(R.id.filterEffect_root);
		colorToneRoot = (LinearLayout) contentView.findViewById(R.id.colorTone_root);

        SharedPreferences preference = activity.getSharedPreferences(
                "SelectFilterActivityPref", Context.MODE_PRIVATE);
        // The height is the stored thumbnail-root height, truncated to an int, plus the stored tab
        // height, defaulting to 0 and 80 when absent. For example, 400.7 and 96 give 496 pixels.
        params.height = (int)preference.getFloat("thumbnailRootHeight", 0)
        		+ preference.getInt("tabWidgetHeight", 80);
        rootLayout.setLayoutParams(params);

		closeSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onClose();
				dismiss();
			}
		});

		// The loop runs over filterRoot's child count and uses the same index on colorToneRoot, so
		// the tone row needs at least as many children as the filter row. The tag stores the
		// position that the click listeners read back.
		for (int i = 0; i < filterRoot.getChildCount(); i++) {
			ImageView filter = (ImageView) filterRoot.getChildAt(i);
			filter.setTag(i);
			filter.setOnClickListener(new FilterClickListener());
			if (i == selectedFilterIndex)
				filter.setImageResource(filterSelectedDrawable(i));
			ImageView colortone = (ImageView) colorToneRoot.getChildAt(i);
			colortone.setTag(i);
			colortone.setOnClickListener(new ColorToneClickListener());
			if (i == selectedColorToneIndex)
				colortone.setImageResource(colorToneSelectedDrawable(i));
		}
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			
		setFocusable(false);
		// A transparent background means only the inflated layout is drawn.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	class FilterClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The tag is the child position set in buildViews. Tapping the button that is already
			// selected returns here without calling the listener.
			int tag = (Integer) view.getTag();
			if (tag == selectedFilterIndex) {
				return;
			}
			// The old child is found by the old index before that index is overwritten. For
			// example, with 2 selected, tapping 4 resets child 2 to its orange drawable, gives
			// child 4 its green selected drawable and reports 4.
			ImageView filterView = (ImageView) filterRoot.getChildAt(selectedFilterIndex);
			filterView.setImageResource(filterDrawable(selectedFilterIndex));
			selectedFilterIndex = tag;
			filterView = (ImageView) view;
			filterView.setImageResource(filterSelectedDrawable(selectedFilterIndex));
			if (listener != null)
				listener.onFilterSelected(tag);
		}
	}

	class ColorToneClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			int tag = (Integer) view.getTag();
			if (tag == selectedColorToneIndex) {
				return;
			}
			// Same swap as the filter row, but the drawables are loaded through Resources and set
			// as Drawable objects rather than by resource ID.
			ImageView toneView = (ImageView) colorToneRoot.getChildAt(selectedColorToneIndex);
			Resources resource = activity.getResources();
			toneView.setImageDrawable(resource.getDrawable(colorToneDrawable(selectedColorToneIndex)));
			selectedColorToneIndex = tag;
			toneView = (ImageView) view;
			toneView.setImageDrawable(resource.getDrawable(colorToneSelectedDrawable(selectedColorToneIndex)));
			if (listener != null)
				listener.onToneSelected(tag);

		}
	}

	/**
	 * Maps a position from 0 to 4 to the plain drawable of that filter button. Any other index
	 * matches no case and returns 0.
	 */
	private int filterDrawable(final int index) {
		int result = 0;
		switch (index) {
		case 0:
			result = R.drawable.af_51_bwfilter_neutral;
			break;
		case 1:
			result = R.drawable.af_52_bwfilter_yellow;
			break;
		case 2:
			result = R.drawable.af_53_bwfilter_orange;
			break;

		case 3:
			result = R.drawable.af_54_bwfilter_red;
			break;

		case 4:
			result = R.drawable.af_55_bwfilter_green;
			break;
		}
		return result;
	}

	/**
	 * Selected-state counterpart of filterDrawable, with the same positions and 0 for any other
	 * index.
	 */
	private int filterSelectedDrawable(final int index) {
		int result = 0;
		switch (index) {
		case 0:
			result = R.drawable.af_51_bwfilter_neutral_selected;
			break;
		case 1:
			result = R.drawable.af_52_bwfilter_yellow_selected;
			break;
		case 2:
			result = R.drawable.af_53_bwfilter_orange_selected;
			break;

		case 3:
			result = R.drawable.af_54_bwfilter_red_selected;
			break;

		case 4:
			result = R.drawable.af_55_bwfilter_green_selected;
			break;
		}
		return result;
	}
	
	/**
	 * Maps a tone position from 0 to 4 to its plain drawable and returns 0 for any other index.
	 */
	private int colorToneDrawable(final int index) {
		int result = 0;
		switch (index) {
		case 0:
			result = R.drawable.af_61_picttone_neutral;
			break;
		case 1:
			result = R.drawable.af_62_picttone_sepia;
			break;
		case 2:
			result = R.drawable.af_63_picttone_blue;
			break;

		case 3:
			result = R.drawable.af_64_picttone_purple;
			break;

		case 4:
			result = R.drawable.af_65_picttone_green;
			break;
		}
		return result;
	}

	/**
	 * Selected-state counterpart of colorToneDrawable, returning 0 outside 0 to 4.
	 */
	private int colorToneSelectedDrawable(final int index) {
		int result = 0;
		switch (index) {
		case 0:
			result = R.drawable.af_61_picttone_neutral_selected;
			break;
		case 1:
			result = R.drawable.af_62_picttone_sepia_selected;
			break;
		case 2:
			result = R.drawable.af_63_picttone_blue_selected;
			break;

		case 3:
			result = R.drawable.af_64_picttone_purple_selected;
			break;

		case 4:
			result = R.drawable.af_65_picttone_green_selected;
			break;
		}
		return result;
	}

}
