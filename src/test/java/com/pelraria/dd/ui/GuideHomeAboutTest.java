/*
 * Tests the first-use guide, the five-tab home screen and its options menu. On first use, a fling
 * past the last guide page stores the version and opens Home. After that, the same fling only
 * closes the guide. Switching tabs shows the matching activity and highlights its tab by
 * background and text colour. The menu opens Settings and About, and logs out by clearing the
 * session, the user id and the cached files before it finishes Home.
 */
package com.pelraria.dd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.host.AppTestBase;
import com.pelraria.dd.ui.custom.CustomGallery;
import com.pelraria.dd.ui.util.TabhostSupport;

import java.io.File;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class GuideHomeAboutTest extends AppTestBase {

	/**
	 * Backgrounds by tab position: the two end tabs use left and right drawables, and the three
	 * inner ones use the middle drawable.
	 */
	private static final int[] FOCUS = { R.drawable.bg_btmmenu_left_focus, R.drawable.bg_btmmenu_middle_focus,
			R.drawable.bg_btmmenu_middle_focus, R.drawable.bg_btmmenu_middle_focus, R.drawable.bg_btmmenu_right_focus };
	private static final int[] UNFOCUS = { R.drawable.bg_btmmenu_left_unfocus, R.drawable.bg_btmmenu_middle_unfocus,
			R.drawable.bg_btmmenu_middle_unfocus, R.drawable.bg_btmmenu_middle_unfocus, R.drawable.bg_btmmenu_right_unfocus };

	private boolean flingLastPage(FuncGuiderActivity guide) {
		CustomGallery gallery = (CustomGallery) guide.findViewById(R.id.guiderGallery);
		// Eight guide pages, so index 7 is the last one.
		assertEquals(8, gallery.getAdapter().getCount());
		gallery.setSelection(7);
		// Always true, so this just idles the main looper once and lets the selection settle
		// before the fling.
		waitFor(() -> true);
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0);
		// A move from x 400 to x 50 with velocity -2000 is a left fling, which asks for the page
		// after the last.
		MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, 100, 0);
		gallery.onFling(down, up, -2000, 0);
		return guide.isFinishing();
	}

	@Test
	public void guideOnFirstUseStoresTheVersionAndOpensHomeElseCloses() {
		FuncGuiderActivity guide = start(FuncGuiderActivity.class, null);
		// The first fling on the last page does not finish the guide, and only the second one
		// does.
		assertFalse(flingLastPage(guide));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(flingLastPage(guide));
		// Finishing on first use stores version 1.0, and that stored value is what makes the next
		// guide close without opening Home.
		assertEquals("1.0", prefs().getString(Constants.SP_KEY_VERSION, ""));
		assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		FuncGuiderActivity again = start(FuncGuiderActivity.class, null);
		assertFalse(flingLastPage(again));
		assertTrue(flingLastPage(again));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private void assertHighlighted(TabHost tabHost, int selected) {
		// The chosen tab has its focus drawable and green text #FFB9FDA6, and every other tab has
		// its unfocus drawable and gray text.
		for (int i = 0; i < 5; i++) {
			View tab = tabHost.getTabWidget().getChildAt(i);
			assertEquals(i == selected ? FOCUS[i] : UNFOCUS[i], shadowOf(tab.getBackground()).getCreatedFromResId());
			int color = ((TextView) tab.findViewById(R.id.tabItemLabel)).getCurrentTextColor();
			assertEquals(i == selected ? Color.parseColor("#FFB9FDA6") : Color.GRAY, color);
		}
	}

	@Test
	public void homeShowsFiveTabsHighlightsTheChosenOneAndRunsItsMenu() throws Exception {
		login("walker@example.com");
		HomeActivity home = start(HomeActivity.class, null);
		TabHost tabHost = home.getTabHost();
		Class<?>[] screens = { SearchJourneyBookActivity.class, RecordJourneyActivity.class, MyJourneyActivity.class,
				LocalJourneyBookActivity.class, MyJourneyBookActivity.class };
		assertHighlighted(tabHost, 0);
		// Goes through every tab and ends back on the first one, so each switch is checked both
		// away from a tab and back to it.
		for (int i : new int[] { 1, 2, 3, 4, 0 }) {
			tabHost.setCurrentTab(i);
			waitFor(() -> true);
			assertEquals(screens[i], home.getLocalActivityManager().getCurrentActivity().getClass());
			assertTrue(tabHost.getCurrentView().isShown());
			assertHighlighted(tabHost, i);
		}
		tabHost.setCurrentTab(3);
		// A tag that matches no tab leaves the first tab highlighted, even though tab 3 was
		// current.
		TabhostSupport.whenTabChanged(tabHost, "tab_item_9");
		assertHighlighted(tabHost, 0);

		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		// Menu order: item 0 opens Settings, item 2 opens About, item 1 logs out.
		home.onOptionsItemSelected(menu.getItem(0));
		assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		home.onOptionsItemSelected(menu.getItem(2));
		AboutActivity about = (AboutActivity) startNext();
		assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.idAboutVersionInfo)).getText().toString());
		about.findViewById(R.id.btnReturnBack).performClick();
		assertTrue(about.isFinishing());

		// A file in the temp folder, so the test can see the logout delete cached files.
		File cached = new File(Constants.LOCAL_TEMP_DIR, "1_2.jpg");
		assertTrue(cached.createNewFile());
		home.onOptionsItemSelected(menu.getItem(1));
		assertEquals("", Constants.CLIENT_SESSION_VALUE);
		assertEquals("", Constants.USER_ID);
		assertFalse(cached.exists());
		assertTrue(home.isFinishing());
	}
}
