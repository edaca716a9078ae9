package jp.garvefen.oipalette.edit;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test harness: Robolectric replaces TabHost, TabSpec and TabActivity with fakes that never start a
 * tab activity, and its Activity shadow hides the parent LocalActivityManager gives one. These
 * shadows let the platform's own code run, so the edit tabs start as on a device.
 */
public final class TabHosting {
    private TabHosting() {
    }

    @Implements(Activity.class)
    public static class ParentActivity extends ShadowActivity {
        @RealObject
        Activity real;

        /**
         * When the shadow's own parent is null, reads the real mParent field that the platform
         * sets on an activity a LocalActivityManager starts.
         */
        @Implementation
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : (Activity) ReflectionHelpers.getField(real, "mParent");
        }
    }

    /**
     * Having no Implementation methods, these shadows make Robolectric run the real TabHost and
     * TabSpec code.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * Extends ParentActivity so the getParent fallback also covers ActivityGroup and TabActivity.
     */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ParentActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ParentActivity {
    }

    /** The platform asks a package manager Robolectric lacks whether an activity belongs to an SDK sandbox. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Every intent is treated as an ordinary activity intent.
            return false;
        }
    }
}
