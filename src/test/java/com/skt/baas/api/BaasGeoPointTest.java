/*
 * Checks BaasGeoPoint's distance maths and coordinate range, then the current-location lookup
 * under Robolectric's LocationManager shadow. The lookup is called four times in turn: a timeout
 * with no fix, a delivered fix, a timeout after that fix, and a call with every provider disabled.
 * Each call reports through its own Outcome.
 */
package com.skt.baas.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.skt.baas.callback.BaasLocationCallback;
import com.skt.baas.exception.BaasException;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaasGeoPointTest extends BaasTestCase {

	@Test
	public void distancesAndRange() {
		BaasGeoPoint origin = new BaasGeoPoint(0, 0);
		BaasGeoPoint quarter = new BaasGeoPoint(0, 90);
		// A quarter turn of the equator is PI/2 radians. The kilometre and mile figures imply
		// radii of about 6371 km (10007.5 / 1.5708) and about 3958.8 miles.
		assertEquals(Math.PI / 2, origin.distanceInRadiansTo(quarter), 1e-9);
		assertEquals(10007.5, origin.distanceInKilometersTo(quarter), 0.1);
		assertEquals(6218.5, origin.distanceInMilesTo(quarter), 0.1);
		// Pole to pole is the longest possible distance, PI radians.
		assertEquals(Math.PI, new BaasGeoPoint(90, 0).distanceInRadiansTo(new BaasGeoPoint(-90, 0)), 1e-9);
		try {
			new BaasGeoPoint(90.5, 0);
			throw new AssertionError("latitude over 90 accepted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			new BaasGeoPoint(0, -180.5);
			throw new AssertionError("longitude under -180 accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void currentLocationComesFromTheLocationManagerOrTimesOut() throws Exception {
		LocationManager manager = (LocationManager) Baas.applicationContext.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled so the lookups wait for a fix instead of failing at once.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		final Outcome<BaasGeoPoint> none = new Outcome<BaasGeoPoint>();
		BaasGeoPoint.getCurrentLocationInBackground(1000, new BaasLocationCallback() {
			public void onSuccess(BaasGeoPoint location, BaasException e) {
				none.set(location, e);
			}
		});
		// Idling 1001 ms carries the clock just past the 1000 ms limit, so the first lookup ends
		// in a timeout exception with a null point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
		assertNotNull(none.await().exception);
		assertNull(none.value);

		final Outcome<BaasGeoPoint> found = new Outcome<BaasGeoPoint>();
		final int[] calls = { 0 };
		BaasGeoPoint.getCurrentLocationInBackground(1000, new BaasLocationCallback() {
			public void onSuccess(BaasGeoPoint location, BaasException e) {
				calls[0]++;
				found.set(location, e);
			}
		});
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(127.0);
		shadowOf(manager).simulateLocation(fix);
		assertNull(found.await().exception);
		assertEquals(37.5, found.value.getLatitude(), 0);
		assertEquals(127.0, found.value.getLongitude(), 0);
		// A second fix after the callback has fired must not reach it again, and calls stays at 1.
		shadowOf(manager).simulateLocation(fix);
		drainBackground();
		assertEquals(1, calls[0]);

		final Outcome<BaasGeoPoint> later = new Outcome<BaasGeoPoint>();
		BaasGeoPoint.getCurrentLocationInBackground(1000, new BaasLocationCallback() {
			public void onSuccess(BaasGeoPoint location, BaasException e) {
				later.set(location, e);
			}
		});
		// This new lookup times out without a fix. calls still being 1 shows the earlier request's
		// callback did not fire a second time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
		assertNotNull(later.await().exception);
		assertEquals(1, calls[0]);

		for (String provider : manager.getAllProviders()) {
			shadowOf(manager).setProviderEnabled(provider, false);
		}
		final Outcome<BaasGeoPoint> off = new Outcome<BaasGeoPoint>();
		BaasGeoPoint.getCurrentLocationInBackground(1000, new BaasLocationCallback() {
			public void onSuccess(BaasGeoPoint location, BaasException e) {
				off.set(location, e);
			}
		});
		// With no enabled provider the exception arrives without any idling of the looper.
		assertNotNull(off.await().exception);
	}
}
