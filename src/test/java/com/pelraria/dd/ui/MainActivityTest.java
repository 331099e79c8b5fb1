package com.pelraria.dd.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelraria.dd.host.AppTestBase;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void firstRunOpensTheGuide() {
		start(MainActivity.class, null);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(FuncGuiderActivity.class.getName(), next.getComponent().getClassName());
	}
}
