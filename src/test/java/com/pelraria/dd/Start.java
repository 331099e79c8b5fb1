/*
 * main sets Robolectric options and runs the single test through JUnit. The test starts
 * MainActivity and follows the chain of started activities for at most four screens. It stops
 * early at HomeActivity or when nothing new starts. Each screen is printed and drawn by show. On
 * the guide it pages to the end and flings past it so the chain continues.
 */
package com.pelraria.dd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelraria.dd.host.AppTestBase;
import com.pelraria.dd.ui.R;
import com.pelraria.dd.ui.custom.CustomGallery;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start: runs the app in Robolectric as a phone would. MainActivity first, then each
 * activity the app starts, each screen's visible views printed and, where the machine can draw
 * (native graphics on x86), written as a PNG under target/screens/. The backend stand-in runs
 * in-process unless a backend URL is given as the system property start.portal.
 */
public class Start extends AppTestBase {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		if (!System.getProperty("os.arch").contains("aarch64")) {
			System.setProperty("robolectric.graphicsMode", "NATIVE");
		}
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		// Failure traces are printed before exit, and the exit code is 0 only when every test
		// passed, so scripts can check it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		String portal = System.getProperty("start.portal");
		if (portal != null) {
			// Both the portal and upload bases point at the given backend, and they are set before
			// MainActivity starts.
			System.setProperty("dd.portal", portal);
			System.setProperty("dd.upload", portal);
		}
		Activity activity = start(com.pelraria.dd.ui.MainActivity.class, null);
		// The loop runs for four screens at most, and also ends when no activity follows and
		// activity becomes null.
		for (int screen = 1; activity != null && screen <= 4; screen++) {
			waitFor(() -> true);
			show(screen, activity);
			if (activity instanceof com.pelraria.dd.ui.FuncGuiderActivity) {
				// A user swipes through the guide to its last page and on past it.
				CustomGallery gallery = (CustomGallery) activity.findViewById(R.id.guiderGallery);
				// Jumps to the last page first so the flings go past the end rather than turning
				// pages.
				gallery.setSelection(gallery.getAdapter().getCount() - 1);
				waitFor(() -> true);
				MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 200, 100, 0);
				// A negative x velocity is a leftward swipe; the same down event serves as both
				// motion events.
				gallery.onFling(down, down, -1000, 0);
				gallery.onFling(down, down, -1000, 0);
			}
			if (activity instanceof com.pelraria.dd.ui.HomeActivity) {
				break;
			}
			Activity current = activity;
			// current is a fixed copy because the lambda needs an effectively final variable. The
			// wait ends once a new activity is queued or the screen is closing without one.
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || current.isFinishing());
			activity = shadowOf(app).peekNextStartedActivity() == null ? null : startNext();
		}
	}

	private void show(int screen, Activity activity) {
		String name = activity.getClass().getSimpleName();
		System.out.println("=== screen " + screen + ": " + name);
		View root = activity.getWindow().getDecorView();
		print(root, "");
		try {
			// createBitmap throws when the view has no size yet, and rendering may fail outright;
			// catching Throwable turns both into one printed line.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/screens/" + screen + "-" + name + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("(drawn to " + file + ")");
		} catch (Throwable e) {
			System.out.println("(not drawn: " + e + ")");
		}
	}

	private void print(View view, String indent) {
		// An invisible or gone view is left out along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() > 0) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException ignored) {
				// an id the app made at run time
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
