package jp.garvefen.oipalette.tone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import jp.garvefen.oipalette.R;
import jp.garvefen.oipalette.jorudan.baseAct.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { EditTabs.ParentActivity.class, EditTabs.RealTabHost.class, EditTabs.RealTabSpec.class,
		EditTabs.RealGroup.class, EditTabs.RealTabActivity.class, EditTabs.NoSdkSandbox.class })
public class ScratchDebugTest {
	@Test
	public void t() throws Exception {
		ShadowLog.stream = System.out;
		MainTabActivity tabs = EditTabs.open(EditTabs.photo());
		System.out.println("DBG menu=" + tabs.getMenu() + " cur=" + tabs.getCurrentActivity());
		BaseEditActivity t0 = (BaseEditActivity) tabs.getCurrentActivity();
		EditImageView iv = t0.findViewById(R.id.selected_image);
		System.out.println("DBG tab0 drawable=" + iv.getDrawable() + " finishing=" + t0.isFinishing());
		ColorCreatorActivity tab = EditTabs.tab(tabs, 1);
		iv = tab.findViewById(R.id.selected_image);
		System.out.println("DBG tab1=" + tab + " drawable=" + iv.getDrawable() + " finishing=" + tab.isFinishing());
	}
}
