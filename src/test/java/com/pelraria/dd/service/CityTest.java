/*
 * Tests the city lookup from two entry points. One is a boot broadcast that starts
 * BackgroundService. The other is the application's onCreate, whose stored city then becomes the
 * key for the search screen's list. Each test starts with a GPS fix placed near the one city that
 * PhoneGeocoder knows. PhoneContext lets a service intent that names no component through on a
 * phone whose app targets an API below 21.
 */
package com.pelraria.dd.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.frame.msg.model.JourneyBook;
import com.pelraria.dd.host.AppTestBase;
import com.pelraria.dd.ui.CustomApplication;
import com.pelraria.dd.ui.R;
import com.pelraria.dd.ui.SearchJourneyBookActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * These shadows apply only to this class, so other tests keep Robolectric's default geocoder and
 * context.
 */
@Config(shadows = { CityTest.PhoneGeocoder.class, CityTest.PhoneContext.class })
public class CityTest extends AppTestBase {

	/** The phone's geocoding service: it knows one city around 29.65 N, 91.1 E. */
	@Implements(Geocoder.class)
	public static class PhoneGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// A box 0.5 degrees each way around 29.65 N, 91.1 E. The fix set in phoneWithAFix sits
			// at its centre, and any point outside the box finds no address.
			if (Math.abs(latitude - 29.65) > 0.5 || Math.abs(longitude - 91.1) > 0.5) {
				return Collections.emptyList();
			}
			Address address = new Address(Locale.CHINA);
			address.setLocality("Lhasa");
			return Collections.singletonList(address);
		}
	}

	/**
	 * The phone's rule for a service intent that names no component: refused only for apps that
	 * target API 21 or later, as ContextImpl does (Robolectric's shadow refuses it always).
	 */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class PhoneContext extends ShadowContextImpl {
		@Implementation
		@Override
		protected void validateServiceIntent(Intent intent) {
			// On an app targeting API 21 or later, this defers to the shadow's check, which
			// refuses the intent.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
				super.validateServiceIntent(intent);
			}
		}
	}

	@Before
	public void phoneWithAFix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(29.65);
		fix.setLongitude(91.1);
		// The fix is stamped with the current time rather than left at 0.
		fix.setTime(System.currentTimeMillis());
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	@Test
	public void bootStartsTheBackgroundServiceWhichStoresTheCity() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The receiver only starts the service, so the test waits for the start request and then
		// resolves its intent to show which service it reaches.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent intent = shadowOf(app).getNextStartedService();
		ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
		assertEquals(BackgroundService.class.getName(), resolved.serviceInfo.name);

		// The service is created and started by hand with the recorded intent, because the start
		// request is only recorded and runs nothing. startCommand passes flags 0 and start id 1.
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, intent);
		service.create().startCommand(0, 1);
		waitFor(() -> "Lhasa".equals(prefs().getString(Constants.SP_KEY_CITY, null)));
		service.destroy();
	}

	@Test
	public void cityFoundOnStartIsTheKeyOfTheAutoSearch() {
		String uid = server.addUser("nomad@example.com", "secret");
		// Only the first book goes to Lhasa, yet both books are expected in the list, with the
		// Lhasa one first.
		server.addBook(uid, "Roof of the world", "Chengdu", "Lhasa", "Chengdu-Lhasa", "2100", "12", "G318", "0");
		server.addBook(uid, "Island days", "Xiamen", "Sanya", "Xiamen-Sanya", "1500", "5", "coast", "0");
		((CustomApplication) app).onCreate();
		waitFor(() -> "Lhasa".equals(prefs().getString(Constants.SP_KEY_CITY, null)));

		SearchJourneyBookActivity search = start(SearchJourneyBookActivity.class, null);
		ListView list = (ListView) search.findViewById(R.id.hotJourneyBook);
		// The list fills from a background request, so the test waits for any item before it
		// checks the exact count.
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Roof of the world", ((JourneyBook) list.getAdapter().getItem(0)).getTitle());
	}
}
