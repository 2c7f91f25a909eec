// Stand-in for the Baidu location SDK (a device service): delivers Android's last known fix from
// LocationManager as a GPS fix to the listeners on start and then every scan span; nothing when
// there is no fix.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {
	private final Context mContext;
	private final ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final Runnable mScan = new Runnable() {
		public void run() {
			if (!mStarted)
				return;
			deliverLastFix();
			if (mOption.scanSpan > 0)
				mHandler.postDelayed(this, mOption.scanSpan);
		}
	};

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		if (mStarted)
			return;
		mStarted = true;
		mScan.run();
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mScan);
	}

	private void deliverLastFix() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getAllProviders()) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime()))
				best = l;
		}
		if (best == null)
			return;
		// Every fix is typed as GPS and keeps Android's coordinates; the SDK converts to the
		// requested coordinate type.
		BDLocation fix = new BDLocation(BDLocation.TypeGpsLocation, best.getLatitude(), best.getLongitude());
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners))
			listener.onReceiveLocation(fix);
	}
}
