package jp.garvefen.oipalette.jorudan.baseAct;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.garvefen.oipalette.R;

/**
 * Fragment that only inflates the art filter edit layout; attachToRoot is false because the
 * fragment manager adds the returned view to the container itself.
 */
public class ArtFilterFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_art_filter, container, false);
	}
}
