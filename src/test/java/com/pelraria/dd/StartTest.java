/*
 * Checks which screen MainActivity opens first: with the portal unreachable it is the guide, and
 * once version_record holds the installed version name it is HomeActivity.
 */
package com.pelraria.dd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.pelraria.dd.host.AppTestBase;
import com.pelraria.dd.ui.FuncGuiderActivity;
import com.pelraria.dd.ui.HomeActivity;
import com.pelraria.dd.ui.MainActivity;

import java.net.ServerSocket;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void withNoServerTheStartReachesTheGuideThenHome() throws Exception {
		// Binding port 0 takes a free port, and closing it at once leaves a port nothing listens
		// on. Portal requests are then refused rather than reaching a server.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("dd.portal", "http://127.0.0.1:" + closed.getLocalPort());
		}
		assertEquals(FuncGuiderActivity.class.getName(), firstScreenAfterStart());

		prefs().edit().putString("version_record", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName).commit();
		assertEquals(HomeActivity.class.getName(), firstScreenAfterStart());
	}

	private String firstScreenAfterStart() {
		start(MainActivity.class, null);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}
}
