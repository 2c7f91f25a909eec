/*
 * Shows a metro route map in a WebView loaded from a local HTML file, lets the user pick stations
 * on it, and turns an origin and destination into a route panel, a step-by-step table and a fare
 * summary read from the route database. The page signals the activity by navigating to marker URLs
 * that a WebViewClient intercepts, and the activity drives the page by loading javascript: URLs.
 * Both directions share the selection state in selectOri, selectDes and routeIds. A polling thread
 * finds the nearest station every three seconds and hands it to the main thread through a Handler,
 * which also shows an update prompt when the version-check thread reports one. Slide animations
 * and top margins move the address, result and deal panels in and out, and several handlers read a
 * panel's top edge to tell whether it is showing.
 */
package info.britenix.cqmetro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.models.DianpingDeal;
import info.britenix.cqmetro.models.Line;
import info.britenix.cqmetro.models.LineStation;
import info.britenix.cqmetro.models.Route;
import info.britenix.cqmetro.models.Station;
import info.britenix.cqmetro.util.CityManager;
import info.britenix.cqmetro.util.Constants;
import info.britenix.cqmetro.util.DBAdapter;
import info.britenix.cqmetro.util.DianpingDealManager;
import info.britenix.cqmetro.util.StationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MetroMap extends Activity {
	/**
	 * Station the device is closest to, taken first from the launch extras and later from
	 * LocationThread messages. It stays null until some position is known, and every
	 * location-based action checks it first.
	 */
	private Station mNearestStation;
	/**
	 * Static, so the polling and version threads can post to the one handler built in onCreate;
	 * that handler runs on the main thread because it is created there.
	 */
	private static Handler mHandler;

	/**
	 * Last known coordinates, passed as extras to each screen opened from here; both stay 0 until
	 * a fix arrives.
	 */
	private double mdLatitude;
	private double mdLongitude;
	/**
	 * Length of the map file at the last load, compared against by showMap.
	 */
	private long mapSize = 0;
	/**
	 * Origin and destination station IDs, with the empty string meaning not chosen; selectStation
	 * always fills the destination before the origin.
	 */
	private String selectOri = "";
	private String selectDes = "";
	/**
	 * Comma-separated station IDs sent to the page by updataMap and used to frame the zoom; an ID
	 * written with a leading '-' marks a transfer station.
	 */
	private String routeIds = "";
	/**
	 * Display density used to turn dp values into pixels; at 2.0 the 57 dp panel margin becomes
	 * 114 px.
	 */
	private float dspscale = 1.0f;
	/**
	 * Text form of the last loaded route, rebuilt by loadRoute and handed to the share screen.
	 */
	private String detialResult = "";
	/**
	 * Set to "ok" when the nearest station becomes an endpoint; updataMap then sends "mynear#" to
	 * the page once and clears it.
	 */
	private String strMyNearStation = "";
	private StationManager mSM;
	private CityManager mCM;
	/**
	 * Loop condition of LocationThread; volatile because lifecycle callbacks on the main thread
	 * write it while the polling thread reads it.
	 */
	private volatile boolean isRunPositionThread = true;
	private LocationThread lThread;
	/**
	 * When true, the next updataMap sends a single "goto#" signal to the page and clears it again.
	 */
	private boolean isUpDataMap = false;
	/**
	 * Screen height in pixels, used to place the deal bar near the bottom edge.
	 */
	private int mResolutionHeight;

	/**
	 * One-shot task for the second zoom step; it hops back to the main thread because WebView
	 * methods must be called there.
	 */
	Timer timer = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					zoomToMyNearestStation(true);
				}
			});
		}
	};

	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to run before setContentView, otherwise the framework throws.
		setContentView(R.layout.metromap);

		mCM = CityManager.getSingleton();
		// Without a chosen city the loading screen takes over and this activity finishes, so the
		// handler, polling thread and map below are never set up.
		if (mCM.getCityName(this) == null) {
			Intent intent = new Intent();
			intent.setClass(this, BriteNixLoading.class);
			startActivity(intent);

			this.finish();
		} else {

			// Stores this instance in a shared static slot and in the application's activity list
			// so other code can reach it.
			ActivityFactory.metroMap = this;

			MyApplication.getInstance().addActivity(this);

			// 地图界面
			mHandler = new Handler() {

				// 接收一个消息
				public void handleMessage(Message msg) {
					// LocationThread messages carry a "station" while version messages carry only
					// "urlapp"; a null station keeps the current one, and the page marker is
					// redrawn with whichever is held.
					Station station = (Station) msg.getData().getSerializable(
							"station");
					if (station != null)
						mNearestStation = station;
					if (mNearestStation != null) {
						WebView iv = (WebView) findViewById(R.id.webView1);
						// The page takes the map position as "x#y", for example 512#830 for a
						// station at x 512, y 830.
						String myLocation = mNearestStation.getMapX() + "#"
								+ mNearestStation.getMapY();
						iv.loadUrl("javascript:displayMyStation('"
								+ myLocation + "')");
					}
					// The prompt appears only for a non-empty result other than "networkerr";
					// either button sets the notify flag, which onCreate checks before starting
					// another version check.
					if (msg.getData().getString("urlapp") != null
							&& !msg.getData().getString("urlapp").equals("")
							&& !msg.getData().getString("urlapp")
									.equals("networkerr")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MetroMap.this);
						builder.setTitle(
								getResources().getString(R.string.updatenotify))
								.setCancelable(true)
								.setMessage(
										getResources().getString(
												R.string.apphavenewver))
								.setNegativeButton(
										getResources().getString(
												R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												Constants.setIsNotifyUpdate(true);
												dialog.dismiss();
											}
										})
								.setPositiveButton(
										getResources().getString(
												R.string.download),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												Constants.setIsNotifyUpdate(true);
												try {
													// Opens a store listing for a fixed package; any
													// failure to start it is caught and dropped, so the
													// dialog just closes.
													String str = "market://details?id=com.rguidemetro.chinese";
													Intent localIntent = new Intent(
															Intent.ACTION_VIEW);
													localIntent
															.setData(Uri
																	.parse(str));
													startActivity(localIntent);
												} catch (Exception e) {
												}
											}
										});
						builder.show();
					}

					super.handleMessage(msg);
				}
			};

			// 取出传过来的数据
			Bundle bundle = getIntent().getExtras();

			mSM = StationManager.getSingleton();
			// Station data for data set "5" must be loaded before any lookup below, including
			// getClosestStation.
			mSM.loadAllStations("5", this);

			mNearestStation = (Station) bundle.getSerializable("station");
			// Coordinates count only when both are positive, so the default 0 from a missing extra
			// means unknown.
			if (null == mNearestStation && bundle.getDouble("latitude") > 0
					&& bundle.getDouble("longitude") > 0) {
				mdLatitude = bundle.getDouble("latitude");
				mdLongitude = bundle.getDouble("longitude");
				mNearestStation = mSM.getClosestStation(mdLatitude, mdLongitude);
			}

			// 实现点击事件监听器
			initListeners();

			dspscale = getResources().getDisplayMetrics().density;
			mResolutionHeight = getResources().getDisplayMetrics().heightPixels;

			 // Deferred by one second on the main thread; zoomMapWebView reads the view's width
			 // and height, which are zero until layout has run. With no nearest station nothing
			 // happens, not even the timer.
			 Runnable runnable = new Runnable(){  
		            public void run() { 
		            	if(null != mNearestStation){
		            		zoomToMyNearestStation(false);
		            		
		            		WebView iv = (WebView) findViewById(R.id.webView1);
							String myLocation = mNearestStation.getMapX() + "#"
									+ mNearestStation.getMapY();
							iv.loadUrl("javascript:displayMyStation('" + myLocation + "')");
							iv.loadUrl("javascript:showMyLocation()");
							
							
							// A TimerTask can be scheduled only once; this runnable runs once per
							// onCreate, so the second zoom step fires one second after the first.
							timer.schedule(task, 1000);
		            	}
		            }   
			 };
			 // Posting through the static handler puts the runnable on the main thread's queue.
			 mHandler.postDelayed(runnable, 1000); // 打开定时器，1000ms后执行runnable操作  

			// Polling starts here; onResume replaces the thread once it has ended after onStop.
			lThread = new LocationThread();
			lThread.start();

			showMap();

			// The version check runs only while the notify flag is false, and it stays off once
			// the user has answered the prompt.
			if (Constants.getIsNotifyUpdate() == false) {
				GetLatestVersionThread getLatestVerThread = new GetLatestVersionThread();
				GetLatestVersionThread.yield();
				getLatestVerThread.start();
			}
		}
	}

    /**
     * With isFirst true it frames a fixed area, x 800 to 2300 and y 600 to 2300. With false it
     * first calls zoomMapWebView with 9999 for every bound and then centres on the nearest
     * station, aiming for scale 1; e.g. a station at (400, 600) gets the box 300..500 by 500..700.
     */
    private void zoomToMyNearestStation(boolean isFirst){
		if(isFirst){
			zoomMapWebView(800, 2300, 600,
					2300, false);
		}else if (!isFirst) {	
			// 放大地图到9999, 缩小到正常
			zoomMapWebView(9999, 9999,
					9999, 9999, false);
			if(null != mNearestStation){
				zoomMapWebView(mNearestStation.getMapX(),
						mNearestStation.getMapX(),
						mNearestStation.getMapY(),
						mNearestStation.getMapY(), true);
			}
		}
    }
	
	/**
	 * Wires every button once from onCreate; listeners read the fields when clicked, so they
	 * always see the current selection.
	 */
	private void initListeners() {
		// 取消选择
		Button setbt = (Button) findViewById(R.id.cancel_sel);
		setbt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clears the selection; updataMap with "cancel" sends the empty route plus hideDiv
				// to the page, and the deal bar is hidden and the deal manager told to stop
				// presenting.
				routeIds = "";
				selectDes = "";
				selectOri = "";
				hideTitleAdress();
				updataMap(true, "cancel");
				hideDPDealBar();

				DianpingDealManager dm = DianpingDealManager.getSingleton();
				dm.setPresentToUI(false);
			}
		});

		// 转到线路查询结果表
		Button setbt1 = (Button) findViewById(R.id.turn_to_result);
		setbt1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("详细线路页面");
				// The detail table replaces the title and scroll area; the back button or the back
				// key reverses this.
				findViewById(R.id.title).setVisibility(View.GONE);
				findViewById(R.id.scrView).setVisibility(View.GONE);
				findViewById(R.id.detail_result).setVisibility(View.VISIBLE);

				ImageView setLinear = (ImageView) findViewById(R.id.div);
				// Alpha 200 of 255 leaves the divider image slightly see-through.
				setLinear.setAlpha(200);
			}
		});

		// 转到主界面
		Button setbt2 = (Button) findViewById(R.id.back_main_btn);
		setbt2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.title).setVisibility(View.VISIBLE);
				findViewById(R.id.scrView).setVisibility(View.VISIBLE);
				findViewById(R.id.detail_result).setVisibility(View.GONE);
			}
		});

		// 设置
		ImageView setLinear = (ImageView) findViewById(R.id.set_img);
		setLinear.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MetroMap.this, Setting.class);
				Bundle bundle = new Bundle();
				// 取出位置
				bundle.putDouble("latitude", mdLatitude);
				bundle.putDouble("longitude", mdLongitude);
				// 传位置
				intent.putExtras(bundle);
				// CLEAR_TOP removes any screens above an existing instance of the target instead
				// of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		// 收藏列表
		ImageView favImg = (ImageView) findViewById(R.id.fav_img);
		favImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MetroMap.this, Favorite.class);
				Bundle bundle = new Bundle();
				// 取出位置
				bundle.putDouble("latitude", mdLatitude);
				bundle.putDouble("longitude", mdLongitude);
				// 传位置
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		// 导航至当前位置
		ImageView setLinear1 = (ImageView) findViewById(R.id.location_img);
		setLinear1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (null == mNearestStation) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MetroMap.this);
					builder.setTitle(
							getResources().getString(R.string.note))
							.setCancelable(true)
							.setMessage(
									getResources().getString(
											R.string.notfindlocation))
							.setPositiveButton(
									getResources().getString(R.string.ok),
									null);
					builder.show();
				} else {
					// Opens the station's coordinates as a geo: URI at zoom 17 in any app that
					// handles ACTION_VIEW; with none installed a toast appears instead.
					Station station = mNearestStation;
					double lat = station.getLatitude();
					double lng = station.getLongitude();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("geo:" + lat + "," + lng
							+ "?z=17"));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast
								.makeText(MetroMap.this, R.string.gotomaperr,
										Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// 设置起/终点
		Button setbt3 = (Button) this.findViewById(R.id.mylocation_btn);
		setbt3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 取出位置
				if (null == mNearestStation ) {
					Toast.makeText(MetroMap.this,
							R.string.positionfailed, Toast.LENGTH_LONG)
							.show();
				} else {
							// The nearest station fills whichever endpoint is missing: a
							// destination equal to it is refused with a toast, an origin-only
							// selection gets it as destination, and a destination-only selection
							// gets it as origin. With both empty or both set, the tap does
							// nothing.
							String strMyLocationName = mNearestStation
									.getName(MetroMap.this);
							// 只能设置终点或起点，当终点==当前位置时，不能设置为起点
							if (selectDes.equals(mNearestStation.getStationID())) {
								Toast.makeText(
										MetroMap.this,
										getResources().getString(R.string.yourLocation)
												+ strMyLocationName
												+ getResources().getString(R.string.isdese),
										Toast.LENGTH_LONG).show();
							} else if (selectDes.length() == 0 && selectOri.length() != 0) {
								if (null == mNearestStation) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											MetroMap.this);
									builder.setTitle(
											getResources().getString(R.string.note))
											.setCancelable(true)
											.setMessage(
													getResources()
															.getString(
																	R.string.notfindlocation))
											.setPositiveButton(
													getResources()
															.getString(
																	R.string.ok),
													null);
									builder.show();
								} else {
									// Setting strMyNearStation makes the next updataMap, called
									// from loadRoute, tell the page the nearest station was used.
									selectDes = mNearestStation.getStationID();
									strMyNearStation = "ok";
									loadRoute(selectOri, selectDes);
								}
							} else if (selectOri.length() == 0
									&& selectDes.length() != 0) {
								if (null != mNearestStation) {
									selectOri = mNearestStation.getStationID();
									strMyNearStation = "ok";
									loadRoute(selectOri, selectDes);
								}
							}
				}
			}
		});

		// 搜索站点
		ImageView setLinear2 = (ImageView) findViewById(R.id.search_img);
		setLinear2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				searchBtn();
			}
		});
		
		// Shares detialResult, which stays empty until a route has loaded; here the coordinates
		// travel as strings, unlike the other screens, which get doubles.
		ImageView btShare=(ImageView)findViewById(R.id.shareTo_img);
		btShare.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				FlurryAgent.logEvent("分享查询结果");
				Intent intent=new Intent(MetroMap.this,ShareToAllActivity.class);
				Bundle bundle=new Bundle();
				bundle.putString("latitude", String.valueOf(mdLatitude));
				bundle.putString("longitude", String.valueOf(mdLongitude));
				bundle.putString("content", detialResult);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// 判断是否存在在收藏夹内
		final SharedPreferences sp_fav=getSharedPreferences("favorite_Route_5", Activity.MODE_PRIVATE);
		final ImageView btFav = (ImageView) findViewById(R.id.favTo_img);
		final TextView tvFav = (TextView) findViewById(R.id.tv_fav);
		final String favStationStr = sp_fav.getString(selectOri + "_" + selectDes, "null");
		if (!favStationStr.equals("null")) {
			btFav.setImageResource(R.drawable.icon_remove_from_favourite_stat);
			tvFav.setText(getResources().getString(R.string.favorited));
		}

		// 是否添加到收藏夹
		btFav.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Reads the stored value at each tap, so a second tap undoes the first. The
				// listener set in loadRoute checks the label text instead.
				if(sp_fav.getString(selectOri + "_" + selectDes, "null").equals("null")){
					SharedPreferences.Editor editor=sp_fav.edit();
					editor.putString(selectOri + "_" + selectDes,"");
					editor.commit();

					btFav.setImageResource(R.drawable.icon_remove_from_favourite_stat);
					tvFav.setText(getResources().getString(R.string.favorited));
				}else{
					SharedPreferences.Editor editor=sp_fav.edit();
					editor.remove(selectOri + "_" + selectDes);
					editor.commit();

					btFav.setImageResource(R.drawable.icon_add_to_favourite_stat);
					tvFav.setText(getResources().getString(R.string.favorite));
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics session that onStop ends.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("地图页面");
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// The flag stops the polling loop, but the thread notices only after its current
		// three-second sleep, so it can live briefly past onStop.
		isRunPositionThread = false;
	}

	protected void onDestroy() {
		super.onDestroy();
		isRunPositionThread = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Raised before the restart check so the new thread's loop condition holds.
		isRunPositionThread = true;
		// The polling thread ends after onStop; a new one takes over when the map is back.
		if (lThread != null && !lThread.isAlive()) {
			lThread = new LocationThread();
			lThread.start();
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the panels in order: detail table first, then the route result panel, then an
		// exit prompt. The search key opens the search screen; other keys go to the default
		// handling. Handled keys return true.
		boolean result = true;
		RelativeLayout view_route_result = (RelativeLayout) findViewById(R.id.route_result);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (findViewById(R.id.detail_result).getVisibility() == View.VISIBLE) {
				findViewById(R.id.title).setVisibility(View.VISIBLE);
				findViewById(R.id.scrView).setVisibility(View.VISIBLE);
				findViewById(R.id.detail_result).setVisibility(View.GONE);
			} else if (view_route_result.getTop() > 0) {
				hideTitleResult();
				updataMap(true, "cancel");
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name).setCancelable(true)
						.setMessage(
								getResources().getString(R.string.exit))
						.setNegativeButton(
								getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).setPositiveButton(
								getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Closes the app's screens, then stops the location client
										// held by the loading activity through its static
										// reference.
										MyApplication.getInstance().exit();
										
										ActivityFactory.britenixLoading.mLocClient.stop();
									}
								});
				builder.show();
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			searchBtn(); // 搜索按钮
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Start defaults to the nearest station only when no destination is set, and an explicit
	 * origin overrides it. E.g. no destination, origin "12", nearest "30" gives id_str "12",
	 * id_end "" and id_nearStation "30".
	 */
	private void searchBtn() {
		String id_str = "";
		String id_end = "";
		String id_nearStation = "";
		if (selectDes.length() == 0 && null != mNearestStation) {
			id_str = mNearestStation.getStationID();
			id_nearStation = mNearestStation.getStationID();
		}
		if (!selectOri.equals("")) {
			id_str = selectOri;
		}
		if (!selectDes.equals("")) {
			id_end = selectDes;
		}

		Intent intent = new Intent();
		intent.setClass(MetroMap.this, SearchStarAndEndActivity.class);
		Bundle bundle = new Bundle();
		bundle.putDouble("latitude", mdLatitude);
		bundle.putDouble("longitude", mdLongitude);
		bundle.putString("id_str", id_str);
		bundle.putString("id_end", id_end);
		bundle.putString("id_nearStation", id_nearStation);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showMap() {
		File f = null;
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		Locale locale = config.locale;

		if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
			f = new File(Constants.getDataPath(this) + "/"
					+ "5" + "/" + "5"
					+ "_b/route_map_v5_zht.htm");
		} else if (locale.equals(Locale.ENGLISH)) {
			f = new File(Constants.getDataPath(this) + "/"
					+ "5" + "/" + "5"
					+ "_b/route_map_v5.htm");
		} else {
			f = new File(Constants.getDataPath(this) + "/"
					+ "5" + "/" + "5"
					+ "_b/route_map_v5.htm");
		}
		// When this holds, the WebView is set up and loaded, and mapSize then records the loaded
		// file's length.
		if (f.exists() || f.length() != mapSize) {
			WebView iv = (WebView) findViewById(R.id.webView1);
			// JavaScript must be on for the javascript: URLs that updataMap and the handler load.
			iv.getSettings().setJavaScriptEnabled(true);
			iv.getSettings().setUseWideViewPort(true);
			iv.getSettings().setBuiltInZoomControls(true);
			iv.getSettings().setDisplayZoomControls(false);
			iv.setWebViewClient(new WebViewClient() {
				// Returning true keeps the WebView from navigating. Each marker's ID is the rest
				// of the URL after it; e.g. ".../selectStation-0123" yields "0123".
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean result = false;
					final String fstr = "selectStation-";
					if (url.contains(fstr)) {
						String staid = url.substring(url.indexOf(fstr)
								+ fstr.length(), url.length());
						selectStation(staid);
						result = true;
					} else if (url.contains("stationInfo-")) {
						String stationInfo = url.substring(url
								.indexOf("stationInfo-")
								+ "stationInfo-".length(), url.length());
						openStationMapActivity(stationInfo);
						result = true;
					} else if (url.contains("hideDiv")) {
						// hideDiv clears the selection and hides only panels that are showing,
						// judged by a positive top.
						routeIds = "";
						selectDes = "";
						selectOri = "";
						RelativeLayout view_route_area = (RelativeLayout) findViewById(R.id.route_area);
						if (view_route_area.getTop() > 0) {
							hideTitleAdress();
						}
						RelativeLayout view_route_result = (RelativeLayout) findViewById(R.id.route_result);
						if (view_route_result.getTop() > 0) {
							hideTitleResult();
						}
						result = true;
					} else if (url.contains("selectLine-")) {
						String lineId = url.substring(url
								.indexOf("selectLine-")
								+ "selectLine-".length(), url.length());
						// Builds "0," plus each station ID with a trailing comma, plus "0"; a line
						// with stations A and B gives "0,A,B,0", which is then drawn and framed.
						Line line = mSM.getLineByID(lineId);
						String lineOfStation = "";
						for (int i = 0; i < line.size(); i++) {
							lineOfStation += line.get(i).getStationID() + ",";
						}
						routeIds = "0," + lineOfStation + "0";
						updataMap(true, "");
						result = true;
					}
					return result;
				}
			});
			iv.loadUrl("file://" + f.getAbsolutePath());
			mapSize = f.length();
			// Starts at 5 percent scale and scrolls to (8000, 8000) until the delayed zoom
			// reframes the view.
			iv.setInitialScale(5);
			iv.scrollTo(8000, 8000);
		}
	}

	/**
	 * A small state machine. With no destination the tap becomes the destination; if an origin
	 * exists, a different station loads the route and the same station just highlights it,
	 * otherwise the address panel asks for an origin. With only a destination the tap becomes the
	 * origin, or is cleared when equal to it. With both set the tap starts over as a new
	 * destination.
	 */
	protected void selectStation(String staid) {
		if (selectDes.length() == 0) {
			selectDes = staid;
			String strSelectDes = mSM.getStationByID(selectDes)
					.getName(this);
			if (selectOri.length() != 0) {
				if (selectOri.equals(selectDes)) {
					routeIds = selectDes;
				} else {
					routeIds = selectOri + "," + selectDes;
					loadRoute(selectOri, selectDes);
				}
			} else {
				showTitleAdress(staid);

				RelativeLayout view = (RelativeLayout) findViewById(R.id.route_result);
				if (view.getTop() > 0) {
					hideTitleResult();
				}
				TextView tv = (TextView) findViewById(R.id.wheretowhere);
				tv.getPaint().setFakeBoldText(true);

				String str = getResources().getString(R.string.fromwhereto)
						+ strSelectDes + getResources().getString(R.string.qmark);
				SpannableStringBuilder style = new SpannableStringBuilder(str);
				// Colours from index 4 to one before the end, which covers the station name when
				// the prefix is four characters and the suffix one; a three-character name gives a
				// length 8 string and the span 4..7.
				style.setSpan(new ForegroundColorSpan(Color.rgb(0, 153, 218)),
						4, str.length() - 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv.setText(style);

				routeIds = staid;
			}
		} else if (selectDes.length() != 0 && selectOri.length() == 0) {
			selectOri = staid;
			if (selectDes.equals(selectOri)) {
				selectOri = "";
			} else {
				// routeIds already holds the destination, so the page briefly gets "dest,origin"
				// before loadRoute rewrites the list.
				routeIds += "," + staid;
				loadRoute(selectOri, selectDes);
			}
		} else if (selectDes.length() != 0 && selectOri.length() != 0) {
			selectDes = staid;
			selectOri = ""; // 重置起始点

			String strSelectDes = mSM.getStationByID(selectDes)
					.getName(this);
			showTitleAdress(staid);
			hideTitleResult();

			TextView tv = (TextView) findViewById(R.id.wheretowhere);
			tv.setText(getResources().getString(R.string.fromwhereto)
					+ strSelectDes + getResources().getString(R.string.qmark));

			routeIds = staid;
		}

		// Redraws without moving the view; after loadRoute this is the second redraw, following
		// its scrolling one.
		updataMap(false, "");
	}

	protected boolean isUpDataMap(boolean flag) {
		isUpDataMap = flag;
		return isUpDataMap;
	}

	/**
	 * Sends, in order: the one-shot "goto#" and "mynear#" signals, the route list prefixed with
	 * '#', a redraw call and, for "cancel", hideDiv. With isScroll it frames the box around every
	 * known station in routeIds.
	 */
	protected void updataMap(boolean isScroll, String msg) {
		WebView iv = (WebView) findViewById(R.id.webView1);
		if (isUpDataMap == true) {
			String station_soriOrSdes = "goto#";
			iv.loadUrl("javascript:selectStationFromAndroid('"
					+ station_soriOrSdes + "')");
			isUpDataMap = false;
		}
		if (strMyNearStation.equals("ok")) {
			String station_soriOrSdes = "mynear#";
			iv.loadUrl("javascript:selectStationFromAndroid('"
					+ station_soriOrSdes + "')");
			strMyNearStation = "";
		}
		iv.loadUrl("javascript:setSSURL('#" + routeIds + "')");
		iv.loadUrl("javascript:displayStation()");
		
		if(msg.equals("cancel")){
			iv.loadUrl("javascript:hideDiv()");
		}

		if (isScroll) {
			float minX = 99999;
			float minY = 99999;
			float maxX = -1;
			float maxY = -1;
			// E.g. "12,-34" with stations at (100, 200) and (300, 50) gives x 100..300 and y
			// 50..200; the leading '-' of a transfer is dropped for the lookup.
			for (String staid : routeIds.split(",")) {
				if(staid.startsWith("-")){
					staid = staid.replace("-", "");
				}
				// Unknown IDs are skipped, including the single empty entry that splitting an
				// empty routeIds yields.
				if(mSM.getStationByID(staid)==null) continue;
				if (mSM.getStationByID(staid).getMapX() < minX) {
					minX = mSM.getStationByID(staid).getMapX();
				}
				if (mSM.getStationByID(staid).getMapY() < minY) {
					minY = mSM.getStationByID(staid).getMapY();
				}
				if (mSM.getStationByID(staid).getMapX() > maxX) {
					maxX = mSM.getStationByID(staid).getMapX();
				}
				if (mSM.getStationByID(staid).getMapY() > maxY) {
					maxY = mSM.getStationByID(staid).getMapY();
				}
			}

			// If no station was found the box stays inverted (99999 over -1) and no zoom happens.
			if (minX <= maxX && minY <= maxY) {
				zoomMapWebView(minX, maxX, minY, maxY, false);
			}
		}
	}

	/*
	 * minX, maxX, minY, maxY: The area of the route to be shown. First scroll
	 * to the center of the area and then zoom in or out toward the scale that
	 * fits the area (or 1x scale when isFirst is set).
	 */
	private void zoomMapWebView(float minX, float maxX, float minY, float maxY,
			boolean isFirst) {
		WebView iv = (WebView) findViewById(R.id.webView1);
		// add a fixed margin around the area
		minX -= 100;
		maxX += 100;
		minY -= 100;
		maxY += 100;

		// Scroll offsets are in scaled pixels: box 200..400 becomes 100..500 with centre 300, and
		// at scale 2 on a 480 px wide view scrollX is 300*2-240 = 360.
		int scrollX = (int) ((minX + maxX) / 2 * iv.getScale() - iv.getWidth() / 2);
		int scrollY = (int) ((minY + maxY) / 2 * iv.getScale() - iv.getHeight() / 2);

		iv.scrollTo(scrollX, scrollY);

		// What's the min scale of the img at 1x scale?
		float tarScale = Math.min(iv.getWidth() / (maxX - minX), iv.getHeight()
				/ (maxY - minY));
		if (isFirst) {
			tarScale = 1;
		}

		int zi = 0;
		// Each loop runs at most 8 steps and stops once the current scale is within a factor of
		// 1.2 of the target; e.g. target 1 from scale 0.05 zooms in until that ratio is reached or
		// the steps run out.
		while (zi++ < 8 && tarScale / iv.getScale() > 1.2) {
			iv.zoomIn();
		}
		zi = 0;
		while (zi++ < 8 && iv.getScale() / tarScale > 1.2) {
			iv.zoomOut();
		}
	}

	/**
	 * On a found route it fills the result panel, table and fares; on a row whose Stations is
	 * empty it shows the no-route dialog; with no row at all nothing visible happens. Cursor and
	 * database are closed on every path.
	 */
	protected void loadRoute(String ori, String des) {
		selectOri = ori;
		selectDes = des;
		routeIds = ori + "," + des;
		detialResult = "";

		DBAdapter db = new DBAdapter(this);
		db.open("5");

		Cursor cu = db.queryRouteInfo(ori, des);
		if (cu != null && cu.moveToFirst()) {
			if (!cu.getString(cu.getColumnIndex("Stations")).equals("")) {
				String total = cu.getString(cu.getColumnIndex("PassStations"));
				String changeTimes = cu.getString(cu
						.getColumnIndex("ICTimes"));
				String time = cu.getString(cu.getColumnIndex("Time"));
				String fare = cu.getString(cu.getColumnIndex("Fare"));
				String stations = cu.getString(cu.getColumnIndex("Stations"));
				String firstDeparture = Constants.correctTime(cu
						.getString(cu.getColumnIndex("FirstDeparture")));
				String lastDeparture = Constants.correctTime(cu
						.getString(cu.getColumnIndex("LastDeparture")));

				// 0: conce, 1: card, 2: conce card, 3: student
				float fareAll[] = new float[4] ;
				fareAll[0]=0;
				fareAll[1]=0;
				fareAll[2]=0;
				fareAll[3]=0;
				int isContainsFare = 0;
				// Fare columns are looked up by name so databases without them still load;
				// isContainsFare counts how many hold a non-zero fare.
				String[] na = cu.getColumnNames();
				for (int i = 0; i < na.length; i++) {
					if (na[i].equals("FareCard")) {
						if (cu.getFloat(cu
								.getColumnIndex("FareCard")) != 0) {
							isContainsFare++;
							fareAll[1] = cu.getFloat(cu
									.getColumnIndex("FareCard"));
						}
					} else if (na[i].equals("FareConce")) {
						if (cu.getFloat(cu
								.getColumnIndex("FareConce")) != 0) {
							isContainsFare++;
							fareAll[0] = cu.getFloat(cu
									.getColumnIndex("FareConce"));
						}
					} else if (na[i].equals("FareConceCard")) {
						if (cu.getFloat(cu
								.getColumnIndex("FareConceCard")) != 0) {
							isContainsFare++;
							fareAll[2] = cu.getFloat(cu
									.getColumnIndex("FareConceCard"));
						}

					} else if (na[i].equals("FareStudent")) {
						if (cu.getFloat(cu
								.getColumnIndex("FareStudent")) != 0) {
							isContainsFare++;
							fareAll[3] = cu.getFloat(cu
									.getColumnIndex("FareStudent"));
						}
					}
				}

				// Reads selectDes at click time. Only resolvers from one fixed package are kept;
				// the first becomes the chooser target and the rest its initial intents. No match
				// gives a toast, and no resolver at all does nothing.
				Button setBt = (Button) findViewById(R.id.go_map);
				setBt.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						double lat = mSM.getStationByID(selectDes)
								.getLatitude();
						double lng = mSM.getStationByID(selectDes)
								.getLongitude();

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("geo:" + lat + "," + lng
								+ "?z=17"));
						List<ResolveInfo> resInfo = getPackageManager()
								.queryIntentActivities(intent, 0);
						if (!resInfo.isEmpty()) {
							List<Intent> targetedShareIntents = new ArrayList<Intent>();
							for (ResolveInfo info : resInfo) {
								Intent targeted = new Intent(Intent.ACTION_VIEW);
								targeted.setData(Uri.parse("geo:" + lat + ","
										+ lng + "?z=17"));
								ActivityInfo activityInfo = info.activityInfo;
								if (activityInfo.packageName
										.equals("com.baidu.BaiduMap")) {
									targeted.setPackage(activityInfo.packageName);
									targetedShareIntents.add(targeted);
								}
							}
							if (targetedShareIntents.size() == 0) {
								Toast.makeText(
										MetroMap.this,
										getResources()
												.getString(
														R.string.plsinstallemailapp),
										Toast.LENGTH_SHORT).show();
								return;
							}
							Intent chooserIntent = Intent.createChooser(
									targetedShareIntents.remove(0), "选择地图软件打开");
							if (chooserIntent == null) {
								return;
							}
							chooserIntent
									.putExtra(
											Intent.EXTRA_INITIAL_INTENTS,
											targetedShareIntents
													.toArray(new Parcelable[] {}));
							try {
								startActivity(chooserIntent);
							} catch (ActivityNotFoundException e) {
								Toast
										.makeText(
												MetroMap.this,
												getResources()
														.getString(
																R.string.plsinstallemailapp),
												Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
				
				// 判断是否存在在收藏夹内
				final SharedPreferences sp_fav=getSharedPreferences("favorite_Route_5", Activity.MODE_PRIVATE);
				final ImageView btFav = (ImageView) findViewById(R.id.favTo_img);
				final TextView tvFav = (TextView) findViewById(R.id.tv_fav);
				final String favStationStr = sp_fav.getString(selectOri + "_" + selectDes, "null");
				if (favStationStr.equals("null")) {
					btFav.setImageResource(R.drawable.icon_add_to_favourite_stat);
					tvFav.setText(getResources().getString(R.string.favorite));
				}else{
					btFav.setImageResource(R.drawable.icon_remove_from_favourite_stat);
					tvFav.setText(getResources().getString(R.string.favorited));
				}
				
				// 是否添加到收藏夹
				btFav.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if(tvFav.getText().equals(getResources().getString(R.string.favorite))){
							SharedPreferences.Editor editor=sp_fav.edit();
							editor.putString(selectOri + "_" + selectDes,"");
							editor.commit();
							
							btFav.setImageResource(R.drawable.icon_remove_from_favourite_stat);
							tvFav.setText(getResources().getString(R.string.favorited));
						}else{
							SharedPreferences.Editor editor=sp_fav.edit();
							editor.remove(selectOri + "_" + selectDes);
							editor.commit();
							
							btFav.setImageResource(R.drawable.icon_add_to_favourite_stat);
							tvFav.setText(getResources().getString(R.string.favorite));
						}
					}
				});		

				// The table is rebuilt from scratch for each route.
				TableLayout tb = (TableLayout) findViewById(R.id.tbRoute);
				tb.removeAllViews();

				// olds holds the index of the last transfer so segment stop counts come from index
				// differences.
				int olds = 0;
				Route route = new Route();
				String routeID = null;
				// Stations holds '/'-separated route IDs, where an entry containing '-' is a
				// transfer. Rows are built only for the first entry, each transfer and the last
				// entry; middle entries just append their station ID to routeIds.
				for (int i = 0; i < stations.split("/").length; i++) {
					// routeID is refreshed for plain entries only; transfer entries always take
					// the row branch, so the stale value is never used for them.
					if (!stations.split("/")[i].contains("-")) {
						routeID = mSM.getLineStationByRouteID(stations
								.split("/")[i]).getStationID();
					}

					if (i == 0 || stations.split("/")[i].contains("-")
							|| i == stations.split("/").length - 1) {
						String lineStaRouteID = stations.split("/")[i];
						if (lineStaRouteID.contains("-")) {
							// Every '-' is removed, so "-45" is looked up as "45".
							lineStaRouteID = lineStaRouteID.replace("-", "");
						}
						final LineStation lineSta = mSM.getLineStationByRouteID(lineStaRouteID);
						final String staId = lineSta.getStationID();
						String staName =  mSM.getStationByID(staId).getName(this);
						String staDoorOpenDir = lineSta.getDoorOpen();
						TableRow tr = new TableRow(this);
						tr.setBackgroundResource(R.drawable.bg_result_stat);

						tr.setOnClickListener(new android.view.View.OnClickListener() {
							public void onClick(View v) {
								openStationMapActivity(staId);
							}
						});

						TextView tvImg = new TextView(this);
						LinearLayout linearLayout = new LinearLayout(this);
						linearLayout.setPadding((int) (17 * dspscale), 0, 0, 0);
						tvImg.setGravity(Gravity.RIGHT);

						TextView tvImg_door = new TextView(this);
						LinearLayout linearLayout_dr = new LinearLayout(this);
						linearLayout_dr.setPadding((int) (3 * dspscale),
								(int) (19.5 * dspscale), 0, 0);
						tvImg_door.setGravity(Gravity.LEFT);

						TextView tv = new TextView(this);
						tv.setGravity(Gravity.LEFT);
						tv.setPadding((int) (5 * dspscale), (int) (18 * dspscale), 0,
								0);
						tv.setTextSize(18);
						tv.setTextColor(0xff333333);

						TableRow trChange = new TableRow(this);
						TextView tvChange = new TextView(this);
						// The copied params span three columns, so each segment summary row
						// stretches across the icon, door and name columns.
						ViewGroup.LayoutParams lp = tvChange.getLayoutParams();//获取LayoutParams  
						if (lp == null)//如果LayoutParams未被赋值  
							lp = new TableRow.LayoutParams();//新建一个以描述的宽度（高度）进行设置  
						ViewGroup.LayoutParams params = new TableRow.LayoutParams(lp);//根据之前获取的layout params 创建一个layout params。(用意不明)  
						((TableRow.LayoutParams) params).span = 3;//设置参数使它占用三列  
						((TableRow.LayoutParams) params).gravity = Gravity.LEFT;//设置参数使控件中的文字居左  

						tvChange.setTextSize(14);
						tvChange.setPadding((int) (11 * dspscale),
								(int) (8 * dspscale), 0, 0);
						tvChange.setTextColor(0xff666666);

						TextView tvImgChange = new TextView(this);
						LinearLayout linearLayout_Img = new LinearLayout(this);
						linearLayout_Img.setPadding((int) (17 * dspscale), 0, 0, 0);
						tvImgChange.setGravity(Gravity.RIGHT);
						tvImgChange.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
						tvImgChange.setBackgroundResource(R.drawable.icon_line);

						Resources resources = getResources();
						Configuration config = resources.getConfiguration();
						Locale locale = config.locale;
						// Language code per row: "zh" for traditional Chinese, "en" for English,
						// "ch" for all others; "en" and "ch" share the same icons.
						final String language;
						if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
							language = "zh";
						} else if (locale.equals(Locale.ENGLISH)) {
							language = "en";
						} else {
							language = "ch";
						}

						if (i == 0) {
							if (language.equals("ch"))
								tvImg.setBackgroundResource(R.drawable.icon_str_item);
							else if (language.equals("en"))
								tvImg.setBackgroundResource(R.drawable.icon_str_item);
							else
								tvImg
										.setBackgroundResource(R.drawable.icon_str_item_zht);
							linearLayout.addView(tvImg);
							tr.addView(linearLayout);

							// Door codes "-1", "1", "2" and "0" pick the left, right, double and
							// listen icons; any other value leaves the door cell blank.
							if (staDoorOpenDir.equals("-1")) {
								tvImg_door
										.setBackgroundResource(R.drawable.icon_door_left);
							} else if (staDoorOpenDir.equals("1")) {
								tvImg_door
										.setBackgroundResource(R.drawable.icon_door_right);
							} else if (staDoorOpenDir.equals("2")) {
								tvImg_door
										.setBackgroundResource(R.drawable.icon_door_double);
							} else if (staDoorOpenDir.equals("0")) {
								tvImg_door
										.setBackgroundResource(R.drawable.icon_door_listen);
							}
							linearLayout_dr.addView(tvImg_door);
							tr.addView(linearLayout_dr);

							tv.setText(staName);
							tr.addView(tv);
							// getLineStationByRouteID
							Line line = mSM.getLineByID(lineSta.getLineID());

							// route tracks the line and line-station where the current segment
							// started; the next transfer or end row reads it to name that segment.
							route.setLine(line);
							route.setLineStation(lineSta);
							detialResult += staName;
							routeIds += "," + staId;
						} else if (stations.split("/")[i].contains("-")) {
							tvImg.setBackgroundResource(R.drawable.icon_change_item);
							linearLayout.addView(tvImg);
							tr.addView(linearLayout);

							if (staDoorOpenDir.equals("-1")) {
								tvImg_door
										.setBackgroundResource(R.drawable.icon_door_left);
							} else if (staDoorOpenDir.equals("1")) {
								tvImg_door
										.setBackgroundResource(R.drawable.icon_door_right);
							} else if (staDoorOpenDir.equals("2")) {
								tvImg_door
										.setBackgroundResource(R.drawable.icon_door_double);
							} else if (staDoorOpenDir.equals("0")) {
								tvImg_door
										.setBackgroundResource(R.drawable.icon_door_listen);
							}

							linearLayout_dr.addView(tvImg_door);
							tr.addView(linearLayout_dr);

							tv.setText(mSM.getStationByID(staId).getName(
									this));
							tr.addView(tv);

							linearLayout_Img.addView(tvImgChange);
							trChange.addView(linearLayout_Img);

							// temp counts stops since the previous marker. For "A/B/C/-D/E/F", the
							// transfer at index 3 gives temp 3, and the end row later counts 6-1-3
							// = 2.
							int news = i;
							int temp = i - olds;
							olds = news;
							String strDircetion = "";

							// A circle line is labelled with the name of the station after the
							// segment start; otherwise the line of the entry just before the
							// transfer is used, and its direction flag picks the destination
							// terminal (true) or the origin terminal (false).
							String str_line_name = route.getLine()
									.getName(this);
							if (route.getLine().getCircle()) {
								strDircetion = mSM.getStationByID(
										route.getLineStation().getNextStaID())
										.getName(this);
							}

							String preSta = stations.split("/")[i - 1];
							if (preSta.contains("-")) {
								// If the previous entry is itself a transfer, the part after '-'
								// is its route ID, e.g. "-45" gives "45".
								preSta = preSta.split("-")[1];
							}
							LineStation ls = mSM.getLineStationByRouteID(preSta);
							Line line = mSM.getLineByID(ls.getLineID());
							if (!line.getCircle()) {
								if (ls.getDirection()) {
									strDircetion = mSM
											.getStationByID(line
													.getDesStaID()).getName(
													this);
								} else {
									strDircetion = mSM
											.getStationByID(line
													.getOriStaID()).getName(
													this);
								}
							}

							tvChange.setText(str_line_name
									+ "("
									+ strDircetion
									+ getResources().getString(
											R.string.direction_rpmark_passes) + temp
									+ getResources().getString(R.string.stations));

							// Texts of 19 or 20 characters keep 14 sp and those of 22 or more drop
							// to 12; 18 or fewer, and exactly 21, keep the 14 set when the view
							// was made.
							if(tvChange.getText().toString().length()>18 && tvChange.getText().toString().length()<21){
								tvChange.setTextSize(14);
							}else if(tvChange.getText().toString().length()>21){
								tvChange.setTextSize(12);
							}
							
							// Adds "(line, N stops), to X" to the shared text for the segment that
							// ends here.
							detialResult += "(" + str_line_name
									+ getResources().getString(R.string.gotonext)
									+ temp
									+ getResources().getString(R.string.stations)
									+ ")，"
									+ getResources().getString(R.string.to)
									+ mSM.getStationByID(staId).getName(this);

							tvChange.setLayoutParams(params);
							trChange.addView(tvChange);
							// The segment row is added before this station's row, so each segment
							// summary sits above the station where it ends.
							tb.addView(trChange);
							route.setLine(mSM.getLineByID(lineSta
									.getLineID()));
							route.setLineStation(lineSta);
							// Transfers enter routeIds as ",-id"; updataMap strips the sign when
							// framing.
							routeIds += ",-" + staId;
						} else if (i == stations.split("/").length - 1) {
							if (language.equals("ch"))
								tvImg.setBackgroundResource(R.drawable.icon_end_item);
							else if (language.equals("en"))
								tvImg.setBackgroundResource(R.drawable.icon_end_item);
							else
								tvImg
										.setBackgroundResource(R.drawable.icon_end_item_zht);
							linearLayout.addView(tvImg);
							tr.addView(linearLayout);

							if (staDoorOpenDir.equals("-1")) {
								tvImg_door
										.setBackgroundResource(R.drawable.icon_door_left);
							} else if (staDoorOpenDir.equals("1")) {
								tvImg_door
										.setBackgroundResource(R.drawable.icon_door_right);
							} else if (staDoorOpenDir.equals("2")) {
								tvImg_door
										.setBackgroundResource(R.drawable.icon_door_double);
							} else if (staDoorOpenDir.equals("0")) {
								tvImg_door
										.setBackgroundResource(R.drawable.icon_door_listen);
							}
							linearLayout_dr.addView(tvImg_door);
							tr.addView(linearLayout_dr);

							tv.setText(staName);
							tr.addView(tv);

							// 显示行驶路径行
							linearLayout_Img.addView(tvImgChange);
							trChange.addView(linearLayout_Img);
							String str_line_name = route.getLine()
									.getName(this);

							String strDircetion = "";
							if (route.getLine().getCircle()) {
								strDircetion = mSM.getStationByID(
										route.getLineStation().getNextStaID())
										.getName(this);
							}
							// The end row's direction comes from the end station's own
							// line-station rather than the one before it.
							if (!mSM.getLineByID(lineSta.getLineID())
									.getCircle()) {
								if (lineSta.getDirection()) {
									strDircetion = mSM
											.getStationByID(
													mSM
															.getLineByID(
																	lineSta
																			.getLineID())
															.getDesStaID())
											.getName(this);
								} else {
									strDircetion = mSM
											.getStationByID(
													mSM
															.getLineByID(
																	lineSta
																			.getLineID())
															.getOriStaID())
											.getName(this);
								}
							}

							tvChange.setText(str_line_name
									+ "("
									+ strDircetion
									+ getResources().getString(
											R.string.direction_rpmark_passes)
									+ (stations.split("/").length - 1 - olds)
									+ getResources().getString(R.string.stations));

							if(tvChange.getText().toString().length()>18 && tvChange.getText().toString().length()<21){
								tvChange.setTextSize(14);
							}else if(tvChange.getText().toString().length()>21){
								tvChange.setTextSize(12);
							}
							
							tvChange.setLayoutParams(params);
							trChange.addView(tvChange);
							tb.addView(trChange,
									new TableLayout.LayoutParams(
											TableLayout.LayoutParams.FILL_PARENT,
											TableLayout.LayoutParams.FILL_PARENT));
							routeIds += "," + staId;
							detialResult += "(" + str_line_name
									+ getResources().getString(R.string.gotonext)
									+ (stations.split("/").length - olds - 1)
									+ getResources().getString(R.string.stations)
									+ ")，"
									+ getResources().getString(R.string.to)
									+ mSM.getStationByID(staId).getName(this) + "。";
						}
						tb
								.addView(tr,
										new TableLayout.LayoutParams(
												TableLayout.LayoutParams.FILL_PARENT,
												TableLayout.LayoutParams.FILL_PARENT));
					} else {
						// Middle entries only add their station to the highlighted path.
						routeIds += "," + routeID;
					}
				}

				// Swaps the address panel for the result panel and fetches deals near the
				// destination.
				hideTitleAdress();
				showTitleResult();

				getDeals(des);

				TextView setTv = (TextView) findViewById(R.id.turn_to_result_tv);
				TextPaint tp = setTv.getPaint();
				tp.setFakeBoldText(true);

				String strResult = getResources().getString(R.string.from)
						+ mSM.getStationByID(ori).getName(this)
						+ getResources().getString(R.string.space_to_space)
						+ mSM.getStationByID(des).getName(this)
						+ getResources().getString(R.string.totalstation) + total
						+ getResources().getString(R.string.stations) + ","
						+ getResources().getString(R.string.exchange) + changeTimes
						+ getResources().getString(R.string.times) + ","
						+ getResources().getString(R.string.takesabout) + time
						+ getResources().getString(R.string.minstoarrive) + ","
						+ getResources().getString(R.string.onewayticket)
						+ mCM.getCurrency() + fare;


				// Wraps the per-segment text with the endpoints in front and the totals and fare
				// behind it.
				detialResult = mSM.getStationByID(ori).getName(this)
						+ getResources().getString(R.string.space_to_space)
						+ mSM.getStationByID(des).getName(this) + "，" + detialResult
						+ getResources().getString(R.string.all) + total
						+ getResources().getString(R.string.stations) + "，"
						+ getResources().getString(R.string.exchange) + changeTimes
						+ getResources().getString(R.string.times) + "，"
						+ getResources().getString(R.string.takesabout) + time
						+ getResources().getString(R.string.minstoarrive) + "，"
						+ getResources().getString(R.string.onewayticket) + mCM.getCurrency() + fare + "。 "
						+ getResources().getString(R.string.msginfo);
				// The span offsets assume a one-character "from" prefix and a one-character
				// separator: an origin of 3 characters is coloured at 1..4 and the destination
				// starts at 5.
				int strLength = mSM.getStationByID(selectOri)
						.getName(this).length();
				int endLength = mSM.getStationByID(selectDes)
						.getName(this).length();

				SpannableStringBuilder style = new SpannableStringBuilder(
						strResult);
				ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(0,
						153, 218));
				style.setSpan(fcs, 1, strLength + 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				setTv.setText(style);

				// The second builder copies the first with its span, so both names end up
				// coloured; the earlier setText is replaced.
				SpannableStringBuilder style_ = new SpannableStringBuilder(
						style);
				ForegroundColorSpan fcs_ = new ForegroundColorSpan(Color.rgb(0,
						153, 218));
				style_.setSpan(fcs_, strLength + 2, endLength + strLength + 2,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				setTv.setText(style_);

				TextView tvTime = (TextView) findViewById(R.id.tvtime);
				tvTime.setText(" " + time
						+ getResources().getString(R.string.minutes));

				TextView tvFirstTime = (TextView) findViewById(R.id.tvfirsttime);
				tvFirstTime.setText(" " + firstDeparture);

				TextView tvlasttime = (TextView) findViewById(R.id.tvlasttime);
				tvlasttime.setText("/" + lastDeparture);

				TextView tv_price = (TextView) findViewById(R.id.price);
				TextView tv_price_card = (TextView) findViewById(R.id.price_card);
				String strPriceCard = "";
				// City 97 derives card prices from fixed ratios: adult is fare×0.85 rounded up,
				// student fare×0.75 truncated, concession half of the card adult truncated. Fare
				// "3" gives 2.55→3, 2.25→2 and 1.5→1.
				if (mCM.getCityID() == 97) {
					tv_price
							.setText(getResources().getString(
									R.string.onewayticket)
									+ ": "
									+ getResources().getString(R.string.adult)
									+ " " + mCM.getCurrency() + fare);

					int cardAdult = (int) (float) (Float.valueOf(fare) * 0.85);
					if ((float) (Float.valueOf(fare) * 0.85) > cardAdult) {
						cardAdult++;
					}
					int cardStudent = (int) (Float.valueOf(fare) * 0.75);
					int cardConce = (int) (cardAdult * 0.5);

					strPriceCard = mCM.getCardName(this)
							+ ": "
							+ getResources().getString(R.string.adult)
							+ " "
							+ mCM.getCurrency()
							+ cardAdult
							+ " "
							+ getResources().getString(R.string.discount)
							+ " "
							+ mCM.getCurrency()
							+ cardConce
							+ " "
							+ getResources().getString(R.string.student) + " "
							+ mCM.getCurrency() + cardStudent;

				} else {									
					// With more than one non-zero fare column the stored fares are shown;
					// otherwise the city manager's rates are multiplied into the base fare.
					if(isContainsFare>1){
						if (fareAll[0] == 0) {
							tv_price
									.setText(getResources().getString(
											R.string.onewayticket)
											+ ": "
											+ getResources().getString(R.string.adult)
											+ " " + mCM.getCurrency() + fare);
						} else {
							// Trims a trailing ".0" so whole prices print without decimals: 2.0
							// prints as "2", while 2.5 stays "2.5".
							String tempFare=fareAll[0]+"";
							if(tempFare.substring(tempFare.length()-2, tempFare.length()).equals(".0")){
								tempFare=tempFare.substring(0, tempFare.length()-2);
							}
							tv_price
									.setText(getResources().getString(
											R.string.onewayticket)
											+ ": "
											+ getResources().getString(R.string.adult)
											+ " " + mCM.getCurrency() + fare
											+ " " + 
											getResources().getString(R.string.discount)
											+ " " + 
											mCM.getCurrency() + tempFare);
						}

						// With no card, concession card or student fare the card line is hidden.
						if (fareAll[1] == 0 && fareAll[2] == 0 && fareAll[3] == 0) {
							tv_price_card.setVisibility(View.GONE);
						} else {
							if (fareAll[1] != 0) {
								String tempFare=fareAll[1]+"";
								if(tempFare.substring(tempFare.length()-2, tempFare.length()).equals(".0")){
									tempFare=tempFare.substring(0, tempFare.length()-2);
								}
								strPriceCard =  mCM.getCardName(this)
										+ ": "
										+ getResources().getString(R.string.adult)
										+ " " 
										+ mCM.getCurrency() + tempFare
										+ " ";
							}

							if (fareAll[2] != 0) {
								String tempFare=fareAll[2]+"";
								if(tempFare.substring(tempFare.length()-2, tempFare.length()).equals(".0")){
									tempFare=tempFare.substring(0, tempFare.length()-2);
								}
								strPriceCard +=  getResources().getString(R.string.discount)
										+ " " 
										+ mCM.getCurrency() + tempFare+ " ";
							}

							if (fareAll[3]!= 0)  {
								String tempFare=fareAll[3]+"";
								if(tempFare.substring(tempFare.length()-2, tempFare.length()).equals(".0")){
									tempFare=tempFare.substring(0, tempFare.length()-2);
								}
								strPriceCard +=  getResources().getString(R.string.student)
										+ " "
										+ mCM.getCurrency() + tempFare;
							}

							tv_price_card.setVisibility(View.VISIBLE);
						}
					} else {
						// Rates multiply the base fare: rate 0.5 on fare "4" gives 2.0, shown as
						// "2".
						if (mCM.getRateConce() == 0) {
							tv_price
									.setText(getResources().getString(
											R.string.onewayticket)
											+ ": "
											+ getResources().getString(R.string.adult)
											+ " " + mCM.getCurrency() + fare);
						} else {
							String tempFare=(Float.parseFloat(fare) * mCM.getRateConce())+"";
							if(tempFare.substring(tempFare.length()-2, tempFare.length()).equals(".0")){
								tempFare=tempFare.substring(0, tempFare.length()-2);
							}
							tv_price
									.setText(getResources().getString(
											R.string.onewayticket)
											+ ": "
											+ getResources().getString(R.string.adult)
											+ " " + mCM.getCurrency() + fare
											+ " " + 
											getResources().getString(R.string.discount)
											+ " " + 
											mCM.getCurrency() + tempFare);
						}

						if (mCM.getRateCard() == 0
								&& mCM.getRateStudent() == 0
								&& mCM.getRateCardConce() == 0) {
							tv_price_card.setVisibility(View.GONE);
						} else {
							if (mCM.getRateCard() != 0) {
								String tempFare=(Float.parseFloat(fare) * mCM
										.getRateCard())+"";
								if(tempFare.substring(tempFare.length()-2, tempFare.length()).equals(".0")){
									tempFare=tempFare.substring(0, tempFare.length()-2);
								}
								// strPriceCard starts empty in this branch, so each part appends
								// in turn.
								strPriceCard += mCM.getCardName(this)
										+ ": "
										+ getResources().getString(
												R.string.adult)
										+ " "
										+ mCM.getCurrency()
										+ tempFare 
										+ " ";
							}

							if (mCM.getRateCardConce() != 0) {
								String tempFare= (Float.parseFloat(fare) * mCM
										.getRateCardConce())+"";
								if(tempFare.substring(tempFare.length()-2, tempFare.length()).equals(".0")){
									tempFare=tempFare.substring(0, tempFare.length()-2);
								}
								strPriceCard += getResources().getString(
										R.string.discount)
										+ " "
										+ mCM.getCurrency()
										+ tempFare + " ";
							}

							if (mCM.getRateStudent() != 0)  {
								String tempFare= (Float.parseFloat(fare) * mCM
										.getRateStudent())+"";
								if(tempFare.substring(tempFare.length()-2, tempFare.length()).equals(".0")){
									tempFare=tempFare.substring(0, tempFare.length()-2);
								}
								strPriceCard += getResources().getString(
										R.string.student)
										+ " "
										+ mCM.getCurrency()
										+ tempFare;
							}

							tv_price_card.setVisibility(View.VISIBLE);
						}
					}
				}
				// The text is set on every path, while visibility is set per branch.
				tv_price_card.setText(strPriceCard);
				
				// Redraws and frames the new route before the cursor and database are released.
				updataMap(true, "");
				cu.close();
				db.close();
				return;
			}

			// Reached only when a row exists but its Stations column is empty.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.note).setCancelable(true)
					.setMessage(getResources().getString(R.string.errNoRoute))
					.setPositiveButton(
							getResources().getString(R.string.ok), null);
			builder.show();
		}
		if (cu != null) {
			cu.close();
		}
		db.close();
	}

	/**
	 * Opens the station screen with the activity's last known coordinates, which can still be 0.
	 */
	private void openStationMapActivity(String stationID) {
		// 取出位置
		Intent intent = new Intent();
		intent.setClass(MetroMap.this, StationMapActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("stationid", stationID);
		bundle.putDouble("latitude", mdLatitude);
		bundle.putDouble("longitude", mdLongitude);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Variant that passes the station's own coordinates instead of the device's.
	 */
	private void openStationMapActivity(Station s) {
		// 取出位置
		Intent intent = new Intent();
		intent.setClass(MetroMap.this, StationMapActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("stationid", s.getStationID());
		bundle.putDouble("latitude", s.getLatitude());
		bundle.putDouble("longitude", s.getLongitude());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Slides the address panel in from 124 dp above into a 57 dp top margin; at density 2 that is
	 * a 114 px margin with the slide starting 248 px higher. Also fetches deals for the chosen
	 * station.
	 */
	private void showTitleAdress(String staid) {
		RelativeLayout view = (RelativeLayout) findViewById(R.id.route_area);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(view
				.getLayoutParams());

		// Only width and height carry over into the new params, so the centering rule is added
		// again here.
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);

		TranslateAnimation animation = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, -124 * dspscale, Animation.ABSOLUTE, 0);
		animation.setDuration(300);
		view.setAnimation(animation);

		int y = (int) (57 * dspscale);
		p.setMargins(0, y, 0, 0);
		view.setLayoutParams(p);
		
		getDeals(staid);
	}

	/**
	 * Moves the panel to a -67 dp top margin, leaving its top negative, which other code reads as
	 * hidden.
	 */
	private void hideTitleAdress() {
		RelativeLayout view = (RelativeLayout) findViewById(R.id.route_area);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(view
				.getLayoutParams());

		TranslateAnimation animation = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 124 * dspscale, Animation.ABSOLUTE, 0);
		animation.setDuration(300);
		view.setAnimation(animation);

		int y = (int) (67 * dspscale);
		p.setMargins(0, -y, 0, 0);
		view.setLayoutParams(p);
	}

	/**
	 * Same slide-in as showTitleAdress, applied to the result panel, without fetching deals.
	 */
	private void showTitleResult() {
		RelativeLayout view = (RelativeLayout) findViewById(R.id.route_result);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(view
				.getLayoutParams());

		TranslateAnimation animation = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, -124 * dspscale, Animation.ABSOLUTE, 0);
		animation.setDuration(300);
		view.setAnimation(animation);

		int y = (int) (57 * dspscale);
		p.setMargins(0, y, 0, 0);
		view.setLayoutParams(p);
	}

	/**
	 * Same slide-out as hideTitleAdress for the result panel, and the deal bar goes with it.
	 */
	private void hideTitleResult() {
		RelativeLayout view = (RelativeLayout) findViewById(R.id.route_result);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(view
				.getLayoutParams());

		TranslateAnimation animation = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 124 * dspscale, Animation.ABSOLUTE, 0);
		animation.setDuration(300);
		view.setAnimation(animation);

		int y = (int) (67 * dspscale);
		p.setMargins(0, -y, 0, 0);
		view.setLayoutParams(p);
		
		hideDPDealBar();
	}
	
	/**
	 * Looks up the bar's views first; a null deal or a deal without a station returns with the bar
	 * unchanged.
	 */
	public void showDPDealBar(final DianpingDeal deal ) {
        RelativeLayout view = (RelativeLayout) findViewById(R.id.dianpingdeal);
        TextView dpStation = (TextView)view.findViewById(R.id.dpstation);
        TextView dpDistance = (TextView)view.findViewById(R.id.dpdistance);
        TextView dpDescription = (TextView)view.findViewById(R.id.dpdealdesc);  
        TextView dpPrice = (TextView)view.findViewById(R.id.dpdealprice);
        
        if (deal == null) return;
        
        Station s = deal.getStation();
        if (s == null) return;
        
        dpStation.setText(s.getName(this));
        dpDistance.setText(getResources().getString(R.string.distance) + deal.getDistance() + "m");
        String sdesc = deal.getDescription();
        // Descriptions over 50 characters are cut to 47 plus "...", exactly 50.
        if (sdesc.length() > 50) {
            sdesc = sdesc.substring(0, 47) + "...";
        }
        dpDescription.setText(sdesc);
        
        String sPrice;
        // Whole prices drop their decimals: "25.0" shows as "¥25".
        if (Double.valueOf(deal.getPrice())
        		== Double.valueOf(deal.getPrice()).intValue() ) {
            sPrice = "¥" + Double.valueOf(deal.getPrice()).intValue();
        } else {
            sPrice = "¥" + deal.getPrice();
        }
        // Longer price strings get smaller text: "¥125.5", 6 characters, gives 4-6+20 = 18 sp.
        if (sPrice.length() > 4) {
        	dpPrice.setTextSize( 4 - sPrice.length() + 20 );
        } else {
        	dpPrice.setTextSize(20);
        }
        dpPrice.setText(sPrice);
        dpPrice.setGravity(Gravity.CENTER);
        
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                view.getLayoutParams());
        
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE,
                0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 56*dspscale,
                Animation.ABSOLUTE, 0);
        animation.setDuration(300);
        view.setAnimation(animation);
        
        // Places the bar 80 dp above the screen bottom; a 1920 px screen at density 3 gives a top
        // margin of 1680 px.
        int y = mResolutionHeight - (int)(80*dspscale);
        p.setMargins(0,y,0,0);
        view.setLayoutParams(p);
        
        view.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                openStationMapActivity(deal.getStation());
            }
        });
    }
	
	/**
	 * Moves the bar to a -57 dp margin and tells the deal manager to stop presenting.
	 */
	private void hideDPDealBar() {
        RelativeLayout view = (RelativeLayout) findViewById(R.id.dianpingdeal);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                view.getLayoutParams());
        
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE,
                0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -124 * dspscale,
                Animation.ABSOLUTE, 0);
        animation.setDuration(300);
        view.setAnimation(animation);

        int y = (int) (57 * dspscale);
        p.setMargins(0, -y, 0, 0);
        view.setLayoutParams(p);
        
        DianpingDealManager dm = DianpingDealManager.getSingleton();
        dm.setPresentToUI(false);
    }

    /**
     * Gives the deal manager this context and marks it presenting, then shows only the first deal;
     * an empty list leaves the bar unchanged.
     */
    private void getDeals(String staid) {
        Station s = mSM.getStationByID(staid);
        DianpingDealManager dm = DianpingDealManager.getSingleton();
        dm.setContext(this);
        dm.setPresentToUI(true);
        ArrayList<DianpingDeal> deals = dm.getDealsOfStation(s);
        if (deals.size() > 0) {
            showDPDealBar(deals.get(0));
        }
    }

	// 获取最新的软件版本
	private class GetLatestVersionThread extends Thread {
		/**
		 * Posts the result whatever it is; the handler decides whether it means an update.
		 */
		public void run() {
			String updateUrl = Constants.getLatestVersionUrl();
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("urlapp", updateUrl);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}

	// 检测并锁定当前位置
	class LocationThread extends Thread {
		/**
		 * Station ID last sent, so the same nearest station is not reported twice in a row.
		 */
		String tempID;

		/**
		 * Every three seconds reads the position held by the application object, finds the closest
		 * station and posts it only when it changed; zero or negative coordinates are treated as
		 * no fix.
		 */
		public void run() {
			while (isRunPositionThread) {
				try {
					sleep(3000); // 3秒
					// 取出位置
					double[] position =  {
						((MyLocation) getApplication()).latitude, 
						((MyLocation) getApplication()).lontitude};
					if (position[0] > 0 && position[1] > 0
							&& isRunPositionThread) {
						Station station=mSM.getClosestStation(position[0],
								position[1]);
						if(station!=null){
							String nearStaID =station.getStationID();
							if (!nearStaID.equals(tempID)) {
								tempID = nearStaID;
								// 非阻塞，线程间通信
								mdLatitude = position[0];
								mdLongitude = position[1];
								Bundle bundle = new Bundle();
								bundle.putSerializable("station", station);
								Message msg = new Message();
								// 通过data传递
								msg.setData(bundle);
								// 发消息出去
								mHandler.sendMessage(msg);
							}
						}
					}
				} catch (InterruptedException e) {
					// An interrupt only logs; the loop continues while the flag stays true.
					e.printStackTrace();
				}
			}
		}
	}
}
