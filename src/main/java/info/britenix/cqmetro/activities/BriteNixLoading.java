/*
 * Shows a full-screen loading screen while it starts location updates, picks the interface
 * language and gets the city data files ready, then opens the map screen. onCreate starts three
 * threads that share fields with no join. PositionThread copies a position from the application
 * object into mdLatitude and mdLongitude. CopyAssetThread checks or rebuilds the extracted data
 * and sets mbFileReady. CopyEndMonitorThread polls both and calls openMapActivity. mHandler must
 * exist before the copy thread runs, because copyDataFromAssets posts to it.
 */
package info.britenix.cqmetro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.util.CityManager;
import info.britenix.cqmetro.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BriteNixLoading extends Activity {

	private static Handler mHandler;
	
	/**
	 * -1 means no position yet. The monitor thread compares against it, and openMapActivity passes
	 * whatever value is held, -1 included.
	 */
	private double mdLatitude = -1.0f;
	private double mdLongitude = -1.0f;

	/**
	 * Written by the copy thread and polled by the monitor thread. It becomes true only after
	 * extraction and parsing both succeed.
	 */
	private volatile boolean mbFileReady = false;
	/**
	 * Set on the UI thread by mHandler once copying starts, and read by onKeyDown.
	 */
	private boolean isCopyFile = false;

	private CityManager mCM;	
	/**
	 * Fixed to 5 in onCreate and used in every data path and asset name below.
	 */
	private static int CITY_ID;
	
	public LocationClient mLocClient;
	
	@SuppressLint("HandlerLeak") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 设置主界面没有标题  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置主界面全屏幕  
		setContentView(R.layout.loading);
		ActivityFactory.britenixLoading = this;
		
		// The application object is cast to MyLocation. PositionThread later reads latitude and
		// lontitude from this same object.
		MyLocation myLocApp = (MyLocation)getApplication();
		mLocClient = myLocApp.mLocationClient;

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("gcj02");     //设置坐标类型
		option.setScanSpan(5000);
		option.setPriority(2);	//设置定位优先级
		option.disableCache(true);//禁止启用缓存定位
		mLocClient.setLocOption(option);
		mLocClient.start();

		//获取设备ID
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Stores the value from getDeviceId in Constants, despite the variable name.
		String imsi = tm.getDeviceId();
		Constants.setPhoneIMEI(imsi);
		
		SharedPreferences sp = getSharedPreferences("SettingInfo", MODE_PRIVATE);
		// The city id is not read from preferences. With 5, none of the 99/98/97 branches below
		// match, so those paths pick simplified Chinese.
		String sCityId = "5";
		CITY_ID = Integer.parseInt(sCityId);

		// "null" is the default when no language was saved. "ZHS" and "ZHT" force a locale. Any
		// other stored value leaves the configuration unchanged.
		String lang = sp.getString("language_key", "null");
		Resources resources = this.getResources();
		Configuration conf = resources.getConfiguration(); // 获取设置对象
		DisplayMetrics dm = resources.getDisplayMetrics(); // 获取屏幕参数：分辨率
		if(lang.equals("ZHS")) {
			conf.locale = Locale.SIMPLIFIED_CHINESE; // 简体中文
			resources.updateConfiguration(conf, dm);
		} else if(lang.equals("ZHT")) {
			conf.locale = Locale.TRADITIONAL_CHINESE; // 繁体中文
			resources.updateConfiguration(conf, dm);
		}else if(lang.equals("null")) {
			conf.locale = Locale.getDefault();
			// With no saved choice, the system locale is mapped: Chinese or China goes to
			// simplified, Traditional Chinese or Taiwan goes to traditional, and anything else
			// goes by city id.
			if(conf.locale.equals(Locale.CHINA) || conf.locale.equals(Locale.CHINESE) || conf.locale.equals(Locale.SIMPLIFIED_CHINESE)) {
				conf.locale = Locale.SIMPLIFIED_CHINESE;
				resources.updateConfiguration(conf, dm);
			} else if(conf.locale.equals(Locale.TRADITIONAL_CHINESE) || conf.locale.equals(Locale.TAIWAN)) {
				conf.locale = Locale.TRADITIONAL_CHINESE;
				resources.updateConfiguration(conf, dm);
			}else if(conf.locale.equals(Locale.ENGLISH) || conf.locale.equals(Locale.TRADITIONAL_CHINESE) 
					|| conf.locale.equals(Locale.TAIWAN) || conf.locale.equals(Locale.US)) {
				if(CITY_ID == 99 || CITY_ID == 98 || CITY_ID == 97) {
					conf.locale = Locale.TRADITIONAL_CHINESE;
					resources.updateConfiguration(conf, dm);
				}else {
					conf.locale = Locale.SIMPLIFIED_CHINESE;
					resources.updateConfiguration(conf, dm);	
				}
			} else {
				if(CITY_ID == 99 || CITY_ID == 98 || CITY_ID == 97) {
					conf.locale = Locale.TRADITIONAL_CHINESE;
					resources.updateConfiguration(conf, dm);
				}else {
					conf.locale = Locale.SIMPLIFIED_CHINESE;
					resources.updateConfiguration(conf, dm);
				}
			}
		}
		
		// Created on the UI thread, so handleMessage runs there and can show a Toast when the copy
		// thread sends a message.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(BriteNixLoading.this, R.string.copyfilewaitnotify, Toast.LENGTH_LONG).show();
				isCopyFile = true;
			}
		};
		
		mCM = CityManager.getSingleton();
			
		//Start threads
		PositionThread pt = new PositionThread();
		// The three threads run at the same time and coordinate only through the fields above.
		pt.start();

		CopyAssetThread ct = new CopyAssetThread();
		ct.start();
		
		CopyEndMonitorThread cemt = new CopyEndMonitorThread();
		cemt.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed on this screen. The notice appears only once copying has begun.
		if (keyCode == KeyEvent.KEYCODE_BACK && isCopyFile) {

			Toast.makeText(this, R.string.copyfilebacknotify, Toast.LENGTH_LONG).show();
			
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_BACK && !isCopyFile) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Begins an analytics session that onStop ends.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		FlurryAgent.getPhoneId();
		FlurryAgent.logEvent("loading");
		Map<String, String> articleParams = new HashMap<String, String>();
		articleParams.put("Author", "John Q"); 
		articleParams.put("User_Status", "Registered"); 
		FlurryAgent.logEvent("loading", articleParams, true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//MobclickAgent
    	MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//MobclickAgent
		MobclickAgent.onPause(this);
	}
	
    @Override 
    protected void onStop() { 
        super.onStop(); 
        FlurryAgent.onEndSession(this); 
    } 

	private void openMapActivity() {
		
		Intent i = new Intent().setClass(BriteNixLoading.this, MetroMap.class);
		Bundle bl = new Bundle();
		bl.putDouble("latitude", mdLatitude);
		bl.putDouble("longitude", mdLongitude);
		i.putExtras(bl);
		// Together with finish, this keeps the loading screen from reappearing when the user
		// leaves the map.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		finish();		
	}

	
	//extract the database file from asset file
	private void copyDataFromAssets() {
		
		// Assets are read as fileName plus an index. With city 5 and one part, the asset is
		// "5.zip.3h0", and it is written to the data path as "5.zip".
		final int SRC_FILE_COUNT = 1;
		
		File cityZipfile = new File(Constants.getDataPath(this) + "/" + CITY_ID + ".zip");
		final String fileName = CITY_ID + ".zip"+".3h";
		final String targetFile = cityZipfile.getAbsolutePath();
		final String targetPath = cityZipfile.getParent();
				
		// Posts before copying so the wait notice shows and Back starts showing its notice.
		mHandler.sendEmptyMessage(0);
		
		//Open your local db as the input stream
		AssetManager am = getAssets();
		
		final int BUFFER_SIZE = 1024;
		//Transfer bytes from the inputfile to the outputfile
		OutputStream myOutput;
		
		try {			
			
			File f = new File(targetPath);
			if (!f.exists()) {
				f.mkdirs();
			}

			// One output stream receives every part in index order, so several parts would join
			// into a single zip file.
			myOutput = new FileOutputStream(targetFile);

			int i = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			int length;

			while (i < SRC_FILE_COUNT) {

				InputStream myInput = am.open(fileName + i); 

				// read returns -1 at end of stream, which ends the loop.
				while ((length = myInput.read(buffer)) > 0)
					myOutput.write(buffer, 0, length);

				myInput.close();
				i++;

			}

			myOutput.close();
			
			// mbFileReady is set only after extraction and parsing. On an IOException it stays
			// false, so the monitor thread keeps polling.
			Constants.extractStationFile(this, CITY_ID);
			
			//parse local station data
			mCM.parseLocationCityList(this, CITY_ID);
			mbFileReady = true;

		} catch (IOException e) {
			// This runs on the copy thread, so the notice is shown from the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(BriteNixLoading.this, "Error occured while preparing data.", Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	// Position thread
	class PositionThread extends Thread {
		public void run() {
			Looper.prepare();
			int time = 0;
			double fLat = -1;
			double fLon = -1;
			// A position counts only if both values are positive. Traced: reads at time 0, 1 and 2
			// fail and each sleeps 500 ms, then a fourth failed read returns. That is four reads
			// over about 1.5 seconds, leaving the fields at -1.
			while(true) {
				fLat = ((MyLocation)getApplication()).latitude;
				fLon = ((MyLocation)getApplication()).lontitude;
				
				if(fLat > 0f && fLon > 0f) {
					break;
				}
				// give up without a position after a few tries
				if (time > 2) {
					return;
				}
				try {
					PositionThread.sleep(500);
					time++;
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			// The fields are read again, not taken from fLat and fLon, before being published.
			mdLatitude = ((MyLocation)getApplication()).latitude;
			mdLongitude = ((MyLocation)getApplication()).lontitude;
		}
	}
	
	// Copy data thread
	class CopyAssetThread extends Thread {
		public void run() {
			
			//check if src file to be read exist
			File briteNixBDFile = new File(Constants.getDataPath(BriteNixLoading.this) + "/" + CITY_ID + "/" + CITY_ID + ".rgd");
			File htmFile = new File(Constants.getDataPath(BriteNixLoading.this) + "/" + CITY_ID + "/" + CITY_ID + "_b" + "/route_map_v5.htm");
			File htm_zht_File = new File(Constants.getDataPath(BriteNixLoading.this) + "/" + CITY_ID + "/" + CITY_ID + "_b" + "/route_map_v5_zht.htm");

			File dataVerInfo = new File(Constants.getDataPath(BriteNixLoading.this) + "/" + CITY_ID + "/" + "6.30");
		    // Copying is skipped only if the database, both route pages and the version marker
		    // file all exist and Constants.isNewVer returns true for the parsed local version.
		    // Otherwise everything is extracted again.
		    if(briteNixBDFile.exists() && htmFile.exists() && htm_zht_File.exists() && dataVerInfo.exists()) {
		    	mCM.parseLocationCityList(BriteNixLoading.this, CITY_ID);
		    	// A local version that is not a number makes parseFloat throw, which ends this
		    	// thread with mbFileReady still false.
		    	if(Constants.isNewVer(BriteNixLoading.this, CITY_ID, Float.parseFloat(mCM.getLocalVersion())) == false) {
		    		copyDataFromAssets();
		    	}else {
		    		mbFileReady = true;
		    	}
		    }else {
		    	copyDataFromAssets();
		    }	
						
		}
	}
	
	class CopyEndMonitorThread extends Thread {
		/**
		 * Counts the one-second sleeps of the first phase.
		 */
		private int mSleptTime;
		
		public void run() {
			// For about five seconds (mSleptTime 0 to 4) the map opens only when the data and both
			// coordinates are ready. After that only the data matters. Example: data ready at 2 s
			// and no position means the map opens at mSleptTime 5 with -1 coordinates.
			mSleptTime = 0;
			while(true) {
				// Once the wait is over, nothing but mbFileReady can end the loop; it is checked once a
				// second.
				if(mSleptTime > 4) {
					if(mbFileReady) {
						openMapActivity();
						break;
					}else {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
						}
						continue;
					}
				}else {
					boolean ff = false;
					// When both are ready, the thread waits one more second before opening the
					// map.
					if(mbFileReady && mdLatitude != -1.0f && mdLongitude != -1.0f) {
						if(!ff) {
							try {
								sleep(1000);
							} catch (InterruptedException e) {
							}
						}		
						openMapActivity();
						break;
					}
					try {
						sleep(1000);
						mSleptTime++;
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

}
