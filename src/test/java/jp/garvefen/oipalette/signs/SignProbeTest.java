package jp.garvefen.oipalette.signs;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.EditSignActivity;
import jp.garvefen.oipalette.jorudan.baseAct.SignActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { SignTabs.ParentActivity.class, SignTabs.RealTabHost.class, SignTabs.RealTabSpec.class,
		SignTabs.RealGroup.class, SignTabs.RealTabActivity.class, SignTabs.NoSdkSandbox.class })
public class SignProbeTest {
	@Test
	public void probe() throws Exception {
		SignActivity sign = SignTabs.openSignTab(SignTabs.photo());
		LinearLayout list = sign.findViewById(R.id.sign_list);
		SignTabs.tap(list.getChildAt(0).findViewById(R.id.sign_one_image));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("dialog " + dialog + " items " + dialog.getListView().getAdapter().getCount() + " " + dialog.getListView().getAdapter().getItem(0));
		dialog.getListView().performItemClick(null, 0, 0);
		SignTabs.idle(300);
		SignTabs.inFront(EditSignActivity.class, edit -> {
			FrameLayout preview = edit.findViewById(R.id.edit_sign_preview);
			System.out.println("preview children " + preview.getChildCount());
			View surface = preview.getChildAt(0);
			System.out.println("surface " + surface);
			long t = SystemClock.uptimeMillis();
			surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
			surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_MOVE, 100, 60, 0));
			surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 150, 150, 0));
			edit.findViewById(R.id.edit_done).performClick();
			System.out.println("finishing " + edit.isFinishing() + " names " + edit.getSharedPreferences("edit_sign", 0).getString("SIGN_IMAGE_NAMES", "?"));
		});
		System.out.println("rows " + list.getChildCount() + " signs " + ArtFilterController.getInstance().getSignActionViewCount());
		SignTabs.tap(list.getChildAt(0).findViewById(R.id.sign_one_image));
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, 1, 1);
		SignTabs.idle(300);
		SignTabs.inFront(jp.garvefen.oipalette.jorudan.baseAct.EditTextSignActivity.class, edit -> {
			android.widget.EditText input = edit.findViewById(R.id.edit_text_sign_input);
			input.setText("Hello");
			SignTabs.settle();
			System.out.println("input " + input.getWidth() + "x" + input.getHeight());
			edit.findViewById(R.id.text_edit_done).performClick();
			System.out.println("finishing " + edit.isFinishing() + " names " + edit.getSharedPreferences("edit_sign", 0).getString("SIGN_IMAGE_NAMES", "?"));
		});
		System.out.println("rows " + list.getChildCount() + " signs " + ArtFilterController.getInstance().getSignActionViewCount());
		FrameLayout previewSign = sign.findViewById(R.id.preview_sign);
		System.out.println("preview children " + previewSign.getChildCount());
	}
}
