// Stand-in for the Baidu location SDK: one location fix.
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;

	private final int mType;
	private final double mLatitude, mLongitude;

	public BDLocation(int type, double latitude, double longitude) {
		mType = type;
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public int getLocType() {
		return mType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
