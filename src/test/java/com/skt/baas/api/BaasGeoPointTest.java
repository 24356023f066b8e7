package com.skt.baas.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaasGeoPointTest extends BaasTestCase {

	@Test
	public void distancesAndRange() {
		BaasGeoPoint origin = new BaasGeoPoint(0, 0);
		BaasGeoPoint quarter = new BaasGeoPoint(0, 90);
		assertEquals(Math.PI / 2, origin.distanceInRadiansTo(quarter), 1e-9);
		assertEquals(10007.5, origin.distanceInKilometersTo(quarter), 0.1);
		assertEquals(6218.5, origin.distanceInMilesTo(quarter), 0.1);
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
}
