package jp.garvefen.oipalette.signs;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.edit.TabHosting;
import jp.garvefen.oipalette.jorudan.baseAct.SignActivity;
import jp.garvefen.oipalette.jorudan.service.ArtFilterController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { TabHosting.RealTabHost.class, TabHosting.RealTabSpec.class, TabHosting.RealTabActivity.class,
		TabHosting.RealActivityGroup.class, TabHosting.ParentActivity.class, TabHosting.NoSdkSandbox.class })
public class SignProbeTest {
	@Test
	public void probe() throws Exception {
		SignActivity sign = SignTabs.openSignTab(SignTabs.photo());
		System.out.println("rows " + SignTabs.list(sign).getChildCount() + " " + SignTabs.list(sign).getChildAt(1).findViewById(R.id.sign_one_image));
		SignTabs.tapRow(sign, 1);
		FrameLayout preview = sign.findViewById(R.id.preview_sign);
		System.out.println("preview children " + preview.getChildCount() + " signs " + ArtFilterController.getInstance().getSignActionViewCount());
		System.out.println("sign " + preview.getChildAt(0) + " matrix " + ((android.widget.ImageView) preview.getChildAt(0)).getImageMatrix());
		Bitmap out = SignTabs.save();
		System.out.println("out " + out.getWidth() + "x" + out.getHeight() + " white " + SignTabs.count(out, c -> Color.red(c) > 230 && Color.green(c) > 230));
		for (int y = 0; y < out.getHeight(); y += 40) { StringBuilder b = new StringBuilder(); for (int x = 0; x < out.getWidth(); x += 20) b.append(Color.red(out.getPixel(x, y)) > 200 ? '#' : Color.red(out.getPixel(x,y)) < 60 ? 'o' : '.'); System.out.println(b); }
	}
}
