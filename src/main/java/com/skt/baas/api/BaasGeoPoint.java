package com.skt.baas.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.skt.baas.callback.BaasLocationCallback;
import com.skt.baas.exception.BaasException;

import org.json.JSONObject;

/**
 * Immutable-range latitude/longitude pair. It also offers great-circle distances and a one-shot
 * current-location lookup that reports through a callback.
 */
public class BaasGeoPoint {

	static double EARTH_MEAN_RADIUS_KM = 6371.0;
	static double EARTH_MEAN_RADIUS_MILE = 3958.8;

	private double latitude = 0.0; // 위도
	private double longitude = 0.0; // 경도
	private static BaasGeoPoint privateGeoPoint = null;

	/**
	 * latitude - 위도 범위 (-90.0 ~ 90.0) longitude - 경도 범위 (-180.0 ~ 180.0)
	 * 
	 * @param latitude
	 * @param longitude
	 */
	public BaasGeoPoint(double latitude, double longitude) {
		setLatitude(latitude);
		setLongitude(longitude);
	}

	/**
	 * 
	 * 위도를 set 한다.
	 * 
	 * @param latitude
	 */
	public void setLatitude(double latitude) {
		// Bounds are inclusive, so exactly ±90 is accepted.
		if (latitude > 90.0 || latitude < -90.0) {
			throw new IllegalArgumentException("Latitude must be within the range (-90.0, 90.0).");
		}
		this.latitude = latitude;
	}

	/**
	 * 위도를 반환 한다.
	 * 
	 * @return latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * 경도를 set 한다.
	 * 
	 * @param longitude
	 */
	public void setLongitude(double longitude) {
		if (longitude > 180.0 || longitude < -180.0) {
			throw new IllegalArgumentException("Longitude must be within the range (-180.0, 180.0).");
		}
		this.longitude = longitude;
	}

	/**
	 * 경도를 반환 한다.
	 * 
	 * @return longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * 현 위치와 target 간의 거리를 라디안 값으로 반환한다.
	 * 
	 * @param whereTo
	 * @return 거리 (라디안)
	 */
	public double distanceInRadiansTo(BaasGeoPoint whereTo) {
		// This is pi/180, used to convert degrees to radians.
		double d2r = 0.0174532925199433; // degrees->radian
		double lat1rad = this.latitude * d2r;
		double long1rad = this.longitude * d2r;
		double lat2rad = whereTo.getLatitude() * d2r;
		double long2rad = whereTo.getLongitude() * d2r;

		double deltaLat = lat1rad - lat2rad;
		double deltaLong = long1rad - long2rad;
		double sinDeltaLatDiv2 = Math.sin(deltaLat / 2);
		double sinDeltaLongDiv2 = Math.sin(deltaLong / 2);
		// Square of half the straight line chord distance between both points.
		double a = sinDeltaLatDiv2 * sinDeltaLatDiv2 + Math.cos(lat1rad) * Math.cos(lat2rad) * sinDeltaLongDiv2 * sinDeltaLongDiv2;
		// Rounding can push a a hair above 1 for near-antipodal points. The clamp keeps asin from
		// returning NaN.
		a = Math.min(1.0, a);
		// Result lies in [0, pi]. For example, (0,0) to (0,90) gives pi/2 ≈ 1.5708 rad.
		return (2 * Math.asin(Math.sqrt(a)));
	}

	/**
	 * 현 위치와 target 간의 거리를 반환. distanceInRadiansTo를 계산한 값에 EARTH RADIUS를 곱해서
	 * 거리를 계산한다.
	 * 
	 * @param whereTo
	 * @return
	 */
	public double distanceInKilometersTo(BaasGeoPoint whereTo) {
		// For example, (0,0) to (0,90) gives 1.5708 × 6371 ≈ 10007.5 km.
		return distanceInRadiansTo(whereTo) * EARTH_MEAN_RADIUS_KM;
	}

	/**
	 * 현 위치와 target 간의 거리를 반환. distanceInRadiansTo를 계산한 값에 EARTH RADIUS를 곱해서
	 * 거리를 계산한다.
	 * 
	 * @param whereTo
	 * @return
	 */
	public double distanceInMilesTo(BaasGeoPoint whereTo) {
		return distanceInRadiansTo(whereTo) * EARTH_MEAN_RADIUS_MILE;
	}

	/**
	 * GeoPoint를 JSONObject로 변환.
	 * 
	 * @return JSONObject
	 */
	JSONObject getGeoPointToJSONObject() {
		JSONObject jo = new JSONObject();
		BaasJSONUtil.putOnJSONObject(jo, "latitude", latitude);
		BaasJSONUtil.putOnJSONObject(jo, "longitude", longitude);
		return jo;
	}

	/**
	 * 현재 위치정보를 가져온다.
	 * 
	 * @param timeout
	 *            - 현재 위치정보를 가져오기 위한 Provider를 검색하는 시간 (밀리초).
	 * @param callback
	 *            - 위치정보를 가져왔을때 이를 처리하는 Callback
	 */
	public static void getCurrentLocationInBackground(long timeout, BaasLocationCallback callback) {
		// With no accuracy or power requirement, any enabled provider can be chosen.
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.NO_REQUIREMENT);
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		getCurrentLocationInBackground(timeout, criteria, callback);
	}

	/**
	 * 현재 위치정보를 가져온다.
	 * 
	 * @param timeout
	 *            - 현재 위치정보를 가져오기 위한 Provider를 검색하는 시간 (밀리초).
	 * @param criteria
	 *            - Provider 검색 매개변수
	 * @param callback
	 *            - 위치정보를 가져왔을때 이를 처리하는 Callback
	 */
	@SuppressLint("NewApi")
	public static void getCurrentLocationInBackground(long timeout, Criteria criteria, final BaasLocationCallback callback) {
		// Requires Baas.applicationContext to be set before this is called.
		final LocationManager lm = (LocationManager) Baas.applicationContext.getSystemService(Context.LOCATION_SERVICE);
		// Set once this call gets its fix, so the timeout below fails only a call that got none.
		final boolean[] located = { false };
		final LocationListener locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// Only the first fix is used, so updates stop as soon as it arrives.
				lm.removeUpdates(this);
				final BaasCurrentLocationOperation operation = new BaasCurrentLocationOperation();
				if (location != null) {
					located[0] = true;
					// The fix is stored in a static field shared by all calls.
					privateGeoPoint = new BaasGeoPoint(location.getLatitude(), location.getLongitude());
				}else{
					callback.onSuccess(null, new BaasException("현재 위치정보를 가져오는데 실패하였습니다. 잠시 후 다시 시도하여 주십시오."));
				}
				operation.setOperation(privateGeoPoint, callback);
				operation.apply();
				BaasLogger.log("location : " + location.toString());
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		// Passing true restricts the choice to currently enabled providers.
		String bestProvider = lm.getBestProvider(criteria, true);
		BaasLogger.log("bestProvider : " + bestProvider);
		if (bestProvider == null) {
			callback.onSuccess(null, new BaasException("현재 위치정보를 가져오는데 실패하였습니다. 잠시 후 다시 시도하여 주십시오."));
			return;
		}

		// With min time 0 and min distance 0, every update the provider produces reaches the
		// listener until removal, which the first fix or the timeout makes.
		lm.requestLocationUpdates(bestProvider, 0, 0, locationListener);
		// The Handler binds to the calling thread's Looper, so this method must run on a thread
		// that has one.
		Handler h = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Updates are always removed once the timeout elapses, whether or not a fix
				// arrived.
				lm.removeUpdates(locationListener);
				if(!located[0]) callback.onSuccess(null, new BaasException("현재 위치정보를 가져오는데 실패하였습니다. 잠시 후 다시 시도하여 주십시오."));
			}
		};
		// timeout is in milliseconds.
		h.postDelayed(r, timeout);
	}

	@Override
	public String toString() {
		return "BaasGeoPoint [latitude=" + latitude + ", longitude=" + longitude + "]";
	}
}
