/*
 * Application-wide holder for the last location fix: onCreate builds a LocationClient and
 * registers MyLocationListenner, whose callback copies latitude and longitude into public fields
 * for other code to read.
 */
package info.britenix.cqmetro.activities;

import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

public class MyLocation extends Application {
	public LocationClient mLocationClient = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Both stay 0.0 until a usable fix arrives, and they keep their previous values on any later
	 * fix that is neither network nor GPS.
	 */
	public double latitude,lontitude;
	@Override
	public void onCreate() {
		mLocationClient = new LocationClient(this);
		mLocationClient.registerLocationListener(myListener);
		super.onCreate();
	}
	/**
	 * 实现实位回调监听
	 */
	public class MyLocationListenner implements BDLocationListener {
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				int code = location.getLocType();
				
				// Only network and GPS result codes update the coordinates.
				if (code == BDLocation.TypeNetWorkLocation || code == BDLocation.TypeGpsLocation) {
					latitude = location.getLatitude();
					lontitude = location.getLongitude();
				}
				if (location.getLocType() == BDLocation.TypeGpsLocation) {

				} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {

				}

			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			
		}
	}
}
