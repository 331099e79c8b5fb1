/*
 * Robolectric shadows registered for the whole test host. The three empty ones have no
 * @Implementation methods, so calls on TabActivity, TabHost and TabSpec run the real framework
 * code. NoSandbox answers false for every intent, so activity starts never take the SDK sandbox
 * path.
 */
package com.pelraria.dd.host;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: empty shadows that replace Robolectric's fakes of TabActivity, TabHost and
 * TabSpec, so the real TabHost starts each tab's activity through LocalActivityManager, and a
 * shadow that says no intent is an SDK sandbox one. Registered in robolectric.properties.
 */
public class HostShadows {

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
