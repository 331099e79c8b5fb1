/*
 * Resolves the current city on the calling thread. start() scans the enabled providers' last known
 * fixes, keeps the newest, and asks the Geocoder for one address. It leaves the locality in a
 * field that getCity reads afterwards.
 */
package com.pelraria.dd.service.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.List;

/**
 * Finds the city the phone is in: the last known fix of the location providers, turned into a
 * locality by the Geocoder. getCity returns null until start() has found one.
 */
public class LocationCity {

	private Context context;

	private String city;

	public LocationCity(Context context) {
		this.context = context;
	}

	public void start() {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location location = null;
			// Only enabled providers are asked. A provider with no cached fix returns null and is
			// skipped, and among the rest the largest getTime wins.
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
			if (location != null) {
				List<Address> addresses = new Geocoder(context).getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					city = addresses.get(0).getLocality();
				}
			}
		} catch (Exception e) {
			// Any failure, such as a Geocoder I/O error or a missing location permission, is only
			// logged and leaves city null.
			Log.i("LocationCity", "no city: " + e);
		}
		Log.i("LocationCity", "city: " + city);
	}

	public String getCity() {
		return city;
	}
}
