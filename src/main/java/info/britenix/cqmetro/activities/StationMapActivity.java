/*
 * Shows one metro station in four views that share one screen: a deal list, a train schedule with
 * an exit map, a list of user guide comments, and a web map at the station's coordinates. onCreate
 * reads the station id and coordinates from the intent, builds a Handler on the UI thread, wires
 * every listener, loads the exit map into the WebView and then fills the deal list. miCurrentView
 * is read by the click listeners and the scroll listener to decide which actions run on the shared
 * android.R.id.list. Worker threads do the HTTP calls, post list changes to the UI thread and then
 * send mHandler a code: 0 or 1 when comments are loaded, 2 when a like is accepted, 3 when more
 * deals are appended, and -1 on a network error. Favourites are stored in SharedPreferences, keyed
 * by station id.
 */
package info.britenix.cqmetro.activities;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.adapters.CommentAdapter;
import info.britenix.cqmetro.adapters.DealAdapter;
import info.britenix.cqmetro.adapters.StationLinesAdapter;
import info.britenix.cqmetro.models.DianpingDeal;
import info.britenix.cqmetro.models.Station;
import info.britenix.cqmetro.models.StationTime;
import info.britenix.cqmetro.util.CityManager;
import info.britenix.cqmetro.util.Constants;
import info.britenix.cqmetro.util.DianpingDealManager;
import info.britenix.cqmetro.util.StationManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

// 站点
public class StationMapActivity extends ListActivity {
	/**
	 * Created in onCreate only when a city name is known, so it runs on the UI thread; the worker
	 * threads use it to post list changes and send result codes.
	 */
	private Handler mHandler;

	private Button btnBack;
	private Button btnSchedule;
	private Button btnSiteMap;
	private Button btnPOI;

	/**
	 * Replaced by a new dialog each time a comment or deal fetch starts; the handler dismisses
	 * whichever dialog is current.
	 */
	private ProgressDialog mPDialog;

	private Station mStation;
	/**
	 * Once true, fillScheduleList only refreshes mLinesAdapter and does not query StationManager
	 * again.
	 */
	private boolean mbFLListFilled = false;

	private StationLinesAdapter mLinesAdapter;
	private StationManager mSM;
	private CityManager mCM;

	// 标识当前视图
	private int miCurrentView = 0;// 0:打折团购 1:时刻/出口 2:站点攻略 3:地图

	/**
	 * Set when the station id already has a key in the favourites preferences, and flipped by each
	 * tap on the favourite icon.
	 */
	private boolean isFavFlag;// 收藏标识

	private Context mContext;
	private String msLocalHTMLMapURL;

	private String stationID;
	private double mdLatitude;
	private double mdLongitude;

	/**
	 * Each entry joins one comment's content, username, liked count, post time and id with "%%";
	 * replaced or appended to on the UI thread and handed to CommentAdapter.
	 */
	private ArrayList<String> mPOIs;
	/**
	 * Path of the next comment page, taken from the reply's meta.next; the scroll listener stops
	 * paging when it is null or the text "null", which org.json returns for a JSON null.
	 */
	private String msNextCommentPageUrl;
	/**
	 * Set on the UI thread before a comment thread starts, then read by that thread to choose
	 * between appending and replacing and between message 1 and message 0.
	 */
	private boolean mbAppendComment;
	/**
	 * Scroll offsets of the comment list, recorded just before the next page is requested.
	 */
	protected int miScrolledX;
	protected int miScrolledY;

	/**
	 * Stays false while fillDeals gets an empty result by isEmpty's rule, so each call asks the
	 * deal manager again until real deals arrive.
	 */
	private boolean mbDealListFilled = false;
	/**
	 * The list DealAdapter displays; RetrieveMoreDealsThread appends to it on the UI thread.
	 */
	private ArrayList<DianpingDeal> mDeals;

	/**
	 * Without a chosen city the activity hands over to BriteNixLoading and finishes; otherwise it
	 * reads the extras, builds the handler, wires listeners, loads the exit map and fills deals,
	 * in that order.
	 */
	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stationmap);

		mCM = CityManager.getSingleton();
		if (mCM.getCityName(this) == null) {
			Intent intent = new Intent();
			intent.setClass(this, BriteNixLoading.class);
			this.startActivity(intent);
			finish();
		} else {
			ActivityFactory.stationMap = this;

			// The intent must carry extras with a "stationid" that parses as an int, because the
			// comment adapter and the add-comment button call Integer.parseInt on it.
			Bundle bundle = getIntent().getExtras();
			stationID = bundle.getString("stationid");
			mdLatitude = bundle.getDouble("latitude");
			mdLongitude = bundle.getDouble("longitude");

			mSM = StationManager.getSingleton();
			mStation = mSM.getStationByID(stationID);
			// Dispatches the result codes sent by the worker threads; every branch runs on the UI
			// thread, so it can touch views and the shared lists.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Code 2 comes from upComment after the server answers 204; the first comment
					// page is then reloaded so the new like count shows.
					if (msg.what == 2) {
						// 顶完
						Toast.makeText(StationMapActivity.this, R.string.upcommentdone, Toast.LENGTH_SHORT).show();
						// 加载刷新
						getPOIComments(0);
					} else if (msg.what == -1) {
						// Code -1 comes from an I/O error in fillPOIList; that thread still sends
						// code 0 or 1 afterwards, so the last branch also runs.
						Toast.makeText(StationMapActivity.this, R.string.getcommentnetworkerror, Toast.LENGTH_LONG)
								.show();
						mPDialog.dismiss();
					} else if (msg.what == 3) {
						// 刷新
						ListView lstDeals = (ListView) findViewById(android.R.id.list);
						// The refresh runs only if the shared list still holds deals; if the user
						// has switched to comments meanwhile, nothing is redrawn.
						Adapter listAdapter = lstDeals.getAdapter();
						if (listAdapter instanceof DealAdapter) {
							DealAdapter adapter = (DealAdapter) listAdapter;
							adapter.notifyDataSetChanged();
						}
						mPDialog.dismiss();
					} else {
						// Handles codes 0 and 1, and any other code, after a comment fetch.
						mPDialog.dismiss();
						ListView lstComment = (ListView) findViewById(android.R.id.list);
						Adapter listAdapter = lstComment.getAdapter();
						// A comment adapter that already has rows is only refreshed; an empty one,
						// or any other adapter, is replaced by a new adapter built on the current
						// mPOIs object.
						if (listAdapter instanceof CommentAdapter) {
							if (listAdapter.getCount() > 0) {
								((CommentAdapter) listAdapter).notifyDataSetChanged();
							} else {
								CommentAdapter adapter = new CommentAdapter(StationMapActivity.this, mPOIs, mCM.getCityID(),
										Integer.parseInt(stationID));
								lstComment.setAdapter(adapter);
							}
						} else {
							CommentAdapter adapter = new CommentAdapter(StationMapActivity.this, mPOIs, mCM.getCityID(),
									Integer.parseInt(stationID));
							lstComment.setAdapter(adapter);
						}
					}
				}
			};

			// initListeners reads the favourites preferences through mContext, so mContext must be
			// set first.
			mContext = this;
			initListeners(mStation);

			// The buttons are assigned in initListeners, so setButtonImg must come after it; "1"
			// marks the deal tab, which is the starting view 0.
			setButtonImg("1");
			initMapWebView("5", stationID);

			// The schedule/exit panel and the add-comment bar start hidden to match the starting
			// deal view.
			RelativeLayout rlScheduleExit = (RelativeLayout) findViewById(R.id.exitschedule);
			rlScheduleExit.setVisibility(RelativeLayout.GONE);
			RelativeLayout rlComment = (RelativeLayout) findViewById(R.id.layoutAddComment);
			rlComment.setVisibility(RelativeLayout.GONE);

			// The shared deal manager is given this activity as its context before the first
			// fillDeals call.
			DianpingDealManager dm = DianpingDealManager.getSingleton();
			dm.setPresentToUI(true);
			dm.setContext(this);
			fillDeals();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session opened here is paired with the one ended in onStop, while the Umeng
		// calls are paired across onResume and onPause.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("站点地图_列车时刻_站点攻略");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Looks up the tab buttons and assigns them to fields, then wires the favourite, map, tab,
	 * add-comment, list-scroll and collapse controls; station supplies the map query and the
	 * header name.
	 */
	private void initListeners(final Station station) {

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StationMapActivity.this.finish();

			}
		});
		// 收藏功能
		final ImageView btnFav = (ImageView) findViewById(R.id.fav_img);
		// 取出保存的favorite_Station
		final SharedPreferences sp_fav = mContext.getSharedPreferences("favorite_Station_5",
				Context.MODE_PRIVATE);
		// A key whose value is anything but the default "null" marks a favourite; a favourite is
		// saved with an empty string as its value, so this presence check is all that matters.
		if (!sp_fav.getString(stationID, "null").equals("null")) {
			btnFav.setImageResource(R.drawable.icon_remove_from_favourite_stat);
			isFavFlag = true;
		}
		btnFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding stores an empty string under the station id and removing deletes that
				// key; commit writes synchronously before the icon and flag change.
				if (isFavFlag == false) {
					// 保存收藏的站点
					SharedPreferences.Editor editor = sp_fav.edit();
					editor.putString(stationID, "");
					editor.commit();
					btnFav.setImageResource(R.drawable.icon_remove_from_favourite_stat);
					isFavFlag = true;
				} else {
					SharedPreferences.Editor editor = sp_fav.edit();
					editor.remove(stationID);
					editor.commit();
					btnFav.setImageResource(R.drawable.icon_add_to_favourite_stat);
					isFavFlag = false;
				}

			}
		});

		// 使用Google地图查看
		ImageView btnMap = (ImageView) findViewById(R.id.go_map_img);
		btnMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setButtonImg("2");
				miCurrentView = 3;
				// Unlike the schedule button, this sets no touch listener and does not check
				// miCurrentView, so it runs on every tap. View 3 lets the schedule button bring
				// the exit map back.
				String sURL = "http://maps.google.com/maps?q=%sname@%lat,%lng";
				sURL = sURL.replace("%sname", station.getName(StationMapActivity.this));
				sURL = sURL.replace("%lat", String.valueOf(station.getLatitude()));
				sURL = sURL.replace("%lng", String.valueOf(station.getLongitude()));

				RelativeLayout rlScheduleExit = (RelativeLayout) findViewById(R.id.exitschedule);
				rlScheduleExit.setVisibility(RelativeLayout.VISIBLE);
				WebView smap = (WebView) findViewById(R.id.wbvStationMap);
				smap.setVisibility(WebView.VISIBLE);
				smap.loadUrl(sURL);

				RelativeLayout layoutSchedule = (RelativeLayout) findViewById(R.id.commentndeal);
				layoutSchedule.setVisibility(RelativeLayout.GONE);

				// Fills the schedule list so it shows below the map as well.
				fillScheduleList();

				RelativeLayout layoutAddComment = (RelativeLayout) findViewById(R.id.layoutAddComment);
				layoutAddComment.setVisibility(RelativeLayout.GONE);
			}
		});

		btnSchedule = (Button) findViewById(R.id.scheduleexit);
		btnSchedule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the active tab does nothing; from view 3 this reloads the extracted exit
				// map over the web map.
				if (miCurrentView != 1) {
					miCurrentView = 1;

					setButtonImg("2");
					FlurryAgent.logEvent("时刻/出口");
					RelativeLayout rlScheduleExit = (RelativeLayout) findViewById(R.id.exitschedule);
					rlScheduleExit.setVisibility(RelativeLayout.VISIBLE);
					WebView smap = (WebView) findViewById(R.id.wbvStationMap);
					// Only set when initMapWebView extracted this station's page from the local
					// archive.
					smap.loadUrl(msLocalHTMLMapURL);
					smap.getSettings().setUseWideViewPort(true);
					smap.getSettings().setBuiltInZoomControls(true);

					// 增加对滚动事件的侦听：当在地图的上面上下左右拖动时判断滚动事件，并且将【时刻】折叠起来
					smap.setOnTouchListener(new CollapseScheduleListListener());

					RelativeLayout layoutSchedule = (RelativeLayout) findViewById(R.id.commentndeal);
					layoutSchedule.setVisibility(RelativeLayout.GONE);

					fillScheduleList();

					RelativeLayout layoutAddComment = (RelativeLayout) findViewById(R.id.layoutAddComment);
					layoutAddComment.setVisibility(RelativeLayout.GONE);
				}
			}
		});

		btnSiteMap = (Button) findViewById(R.id.dealdiscount);
		btnSiteMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilds the deal adapter on the shared list each time the user returns to this
				// tab.
				if (miCurrentView != 0) {
					miCurrentView = 0;
					setButtonImg("1");
					FlurryAgent.logEvent("打折团购");

					RelativeLayout rlScheduleExit = (RelativeLayout) findViewById(R.id.exitschedule);
					rlScheduleExit.setVisibility(RelativeLayout.GONE);

					RelativeLayout layoutSchedule = (RelativeLayout) findViewById(R.id.commentndeal);
					layoutSchedule.setVisibility(RelativeLayout.VISIBLE);

					RelativeLayout layoutAddComment = (RelativeLayout) findViewById(R.id.layoutAddComment);
					layoutAddComment.setVisibility(RelativeLayout.GONE);

					fillDeals();
				}
			}
		});

		TextView txtSName = (TextView) findViewById(R.id.metroname);
		txtSName.setText(station.getName(this));
		// The guide tab shows the add-comment bar and loads the first comment page, replacing what
		// mPOIs held.
		btnPOI = (Button) findViewById(R.id.sta_strategy);
		btnPOI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (miCurrentView != 2) {

					miCurrentView = 2;
					setButtonImg("3");
					FlurryAgent.logEvent("站点攻略");
					RelativeLayout rlScheduleExit = (RelativeLayout) findViewById(R.id.exitschedule);
					rlScheduleExit.setVisibility(RelativeLayout.GONE);

					RelativeLayout layoutSchedule = (RelativeLayout) findViewById(R.id.commentndeal);
					layoutSchedule.setVisibility(RelativeLayout.VISIBLE);

					RelativeLayout layoutAddComment = (RelativeLayout) findViewById(R.id.layoutAddComment);
					layoutAddComment.setVisibility(RelativeLayout.VISIBLE);

					getPOIComments(0);
				}
			}
		});

		// Opens AddCommentActivity with the station id parsed as an int and a fixed city_id of 0.
		Button btnAddComment = (Button) ((RelativeLayout) findViewById(R.id.layoutAddComment))
				.findViewById(R.id.btnAddComment);
		btnAddComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(StationMapActivity.this, AddCommentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("city_id", 0);
				bundle.putInt("station_id", Integer.parseInt(stationID));
				intent.putExtras(bundle);
				StationMapActivity.this.startActivity(intent);
			}
		});

		// The same android.R.id.list shows deals in view 0 and comments in view 2; the schedule
		// has its own list.
		final ListView lstComments = (ListView) findViewById(android.R.id.list);
		// 滚动
		lstComments.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging starts only when scrolling stops with the last row visible; with 20 rows,
				// getLastVisiblePosition() must be 19.
				if (miCurrentView != 1) {
					if (miCurrentView == 0) {
						switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
								// Each stop at the bottom in the deal view starts another deal
								// fetch.
								getMoreDeals();
							}
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
							break;
						}
					} else if (miCurrentView == 2) {
						switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
								if (msNextCommentPageUrl != null && !msNextCommentPageUrl.equals("null")) {
									// Another comment page is requested only when the last reply
									// named one.
									miScrolledX = lstComments.getScrollX();
									miScrolledY = lstComments.getScrollY();
									getPOIComments(1);
								}
							}
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							break;
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
							break;
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// 折叠/展开“时刻”
		final Button btnceschedule = (Button) findViewById(R.id.btnceschedule);
		// The label joins the schedule string with collapse or expand; it starts with collapse
		// because the list starts visible.
		btnceschedule.setText(getResources().getString(R.string.schedule) + getResources().getString(R.string.collapse));
		btnceschedule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListView lstSchedule = (ListView) findViewById(R.id.lstschedule);
				if (lstSchedule.getVisibility() == ListView.VISIBLE) {
					lstSchedule.setVisibility(ListView.GONE);
					btnceschedule.setText(StationMapActivity.this.getResources().getString(R.string.schedule)
							+ StationMapActivity.this.getResources().getString(R.string.expand));
				} else {
					lstSchedule.setVisibility(ListView.VISIBLE);
					btnceschedule.setText(StationMapActivity.this.getResources().getString(R.string.schedule)
							+ StationMapActivity.this.getResources().getString(R.string.collapse));
				}
			}
		});

		// 折叠/展开“出口”
		final Button btncewebvw = (Button) findViewById(R.id.btncewebvw);
		// Same toggle as the schedule button, applied to the exit-map WebView.
		btncewebvw.setText(getResources().getString(R.string.exitmap) + getResources().getString(R.string.collapse));
		btncewebvw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebView wvw = (WebView) findViewById(R.id.wbvStationMap);
				if (wvw.getVisibility() == WebView.VISIBLE) {
					wvw.setVisibility(WebView.GONE);
					btncewebvw.setText(StationMapActivity.this.getResources().getString(R.string.exitmap)
							+ StationMapActivity.this.getResources().getString(R.string.expand));
				} else {
					wvw.setVisibility(WebView.VISIBLE);
					btncewebvw.setText(StationMapActivity.this.getResources().getString(R.string.exitmap)
							+ StationMapActivity.this.getResources().getString(R.string.collapse));
				}
			}
		});
	}

	/**
	 * 打折团购
	 */
	protected void fillDeals() {
		// Fetches the station's deals until a non-empty result arrives, then reuses mDeals; a new
		// DealAdapter is built on each call.
		final ListView lstDeals = (ListView) findViewById(android.R.id.list);

		final DianpingDealManager dm = DianpingDealManager.getSingleton();
		// When the manager returns an empty list, a placeholder deal with an empty title, tied to
		// this station, is added so the list has one row.
		if (!mbDealListFilled) {
			ArrayList<DianpingDeal> deals = dm.getDealsOfStation(mStation);
			mDeals = deals;
			if (!isEmpty(mDeals)) {
				mbDealListFilled = true;
			} else if (mDeals.size() == 0) {
				DianpingDeal deal = new DianpingDeal("");
				deal.setStation(mStation);
				mDeals.add(deal);
			}
		}
		final DealAdapter adapter = new DealAdapter(mDeals, this);
		lstDeals.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// The list later holds a CommentAdapter while this listener stays attached, so the
		// instanceof check keeps comment taps from being treated as deals.
		lstDeals.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (lstDeals.getAdapter() instanceof DealAdapter) {
					DianpingDeal deal = (DianpingDeal) adapter.getItem(position);
					dm.openDealUrl(deal);
				}
			}

		});
	}

	/**
	 * 打折团购
	 */
	public void fillDeals(DianpingDeal deal) {
		// Acts only in the deal view. After at least two tries for this station the whole list is
		// redrawn; a deal for this station then either rebuilds the empty list or updates just its
		// own row.
		if (miCurrentView == 0) {
			if (mStation.getTryGetDealCount() >= 2) {
				ListView lstDeals = (ListView) findViewById(android.R.id.list);
				DealAdapter adapter = (DealAdapter) lstDeals.getAdapter();
				adapter.notifyDataSetChanged();
			}
			// A deal for another station is ignored, and so is a null deal.
			if (deal != null && deal.getStation().getStationID().equals(mStation.getStationID())) {
				if (isEmpty(mDeals)) {
					fillDeals();
				} else {
					refreshDeal(deal);
				}
			}
		}
	}

	/**
	 * 【刷新】单个团购条目
	 */
	private void refreshDeal(DianpingDeal deal) {
		// Sets the image on the row view kept by the deal, without rebuilding the adapter; skipped
		// when the row has no view yet or the image is null.
		View itemView = deal.getListitemView();
		if (itemView != null) {
			ImageView ivDealImg = (ImageView) itemView.findViewById(R.id.ivdealimg);
			Bitmap img = deal.getDealimage();
			if (img != null) {
				ivDealImg.setImageBitmap(img);
			}
		}
	}

	/**
	 * 获取更多团购
	 */
	private void getMoreDeals() {
		// The thread starts before the dialog is created; its code 3 dismisses mPDialog and
		// redraws the deal list.
		RetrieveMoreDealsThread rdThread = new RetrieveMoreDealsThread();
		rdThread.start();

		this.mPDialog = new ProgressDialog(this);
		this.mPDialog.setTitle(R.string.retrievingdeal);
		this.mPDialog.setMessage(getResources().getString(R.string.retrievingmoredeal));
		this.mPDialog.show();
	}

	/**
	 * Mode 1 appends the next page and any other mode replaces the list; the flag is set before
	 * the thread starts so the thread sees it.
	 */
	private void getPOIComments(int getPOIMode) {
		switch (getPOIMode) {
		case 0:
			mbAppendComment = false;
			break;
		case 1:
			mbAppendComment = true;
			break;
		default:
			mbAppendComment = false;
			break;
		}

		GetPOIListThread getPoiThread = new GetPOIListThread(getPOIMode);
		getPoiThread.start();

		this.mPDialog = new ProgressDialog(this);
		this.mPDialog.setTitle(R.string.retrieving);
		this.mPDialog.setMessage(getResources().getString(R.string.retrievingpoi));
		this.mPDialog.show();
	}

	/**
	 * The first call builds the schedule adapter from StationManager's times for this station;
	 * later calls only refresh it.
	 */
	private void fillScheduleList() {
		if (mbFLListFilled) {
			mLinesAdapter.notifyDataSetChanged();
			mbFLListFilled = true;
		} else {
			ArrayList<StationTime> staTime = mSM.getAllStationTimeOfId(mStation.getStationID());
			mLinesAdapter = new StationLinesAdapter(StationMapActivity.this, staTime, mSM);
			ListView lstStationSchedule = (ListView) findViewById(R.id.lstschedule);
			lstStationSchedule.setAdapter(mLinesAdapter);
			mLinesAdapter.notifyDataSetChanged();

			mbFLListFilled = true;
		}
	}

	/**
	 * Loads the exit map. When the city's stainfo archive exists, this station's page and image
	 * are extracted into the cache and opened as a local file; otherwise a remote page for the
	 * station id is loaded. Either way a touch on the map collapses the schedule list.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initMapWebView(String cityID, String stationID) {
		WebView smap = (WebView) findViewById(R.id.wbvStationMap);
		smap.getSettings().setJavaScriptEnabled(true);
		smap.getSettings().setBuiltInZoomControls(true);
		smap.getSettings().setUseWideViewPort(true);

		// Starts the page at 50 percent zoom.
		smap.setInitialScale(50);

		File zipf = new File(Constants.getDataPath(this) + "/" + cityID + "/" + cityID + "_stainfo.zip");
		if (zipf.exists()) {
			// Returning false lets the WebView itself load any link tapped inside the page.
			smap.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				}
			});

			try {
				InputStream htmlStream;
				InputStream pngStream;
				ZipEntry htmlEntry;
				ZipEntry pngEntry;
				File zipFile = new File(Constants.getDataPath(this) + "/" + cityID + "/" + cityID + "_stainfo.zip");
				ZipFile z = new ZipFile(zipFile, ZipFile.OPEN_READ);
				// For station 12 the entries are "stainfo/sta_12.htm" and "stainfo/sta_12.png";
				// the null checks below handle entries that are not in the archive.
				htmlEntry = new ZipEntry("stainfo" + "/" + "sta_" + stationID + ".htm");
				pngEntry = new ZipEntry("stainfo" + "/" + "sta_" + stationID + ".png");
				htmlStream = z.getInputStream(htmlEntry);
				pngStream = z.getInputStream(pngEntry);

				// Without the HTML entry for this station the page is blank, even when its PNG
				// entry is there.
				if (zipFile.exists() && htmlStream != null) {
					String fname = htmlEntry.getName();
					// The entry's folder is kept under the cache dir, so the PNG is written beside
					// the HTML; an old copy is deleted so it is replaced by the new one.
					File htmlFile = new File(getCacheDir() + "/" + fname);
					if (htmlFile.exists()) {
						htmlFile.delete();
					}
					// 如果不存在，就建立它
					File dir = new File(htmlFile.getParent());
					if (!dir.exists()) {
						dir.mkdirs();
					}
					int count;
					// Copies in 1 KB chunks and writes only the count returned by each read, so
					// the last partial chunk is not padded.
					byte data[] = new byte[1024];
					OutputStream fo = new BufferedOutputStream(new FileOutputStream(htmlFile));
					while ((count = htmlStream.read(data)) != -1) {
						fo.write(data, 0, count);
					}
					fo.flush();
					fo.close();
					htmlStream.close();
					// The image goes into the folder already created for the HTML; a missing image
					// still leaves the page loaded.
					if (pngStream != null) {
						fname = pngEntry.getName();
						File pngFile = new File(getCacheDir() + "/" + fname);
						if (pngFile.exists()) {
							pngFile.delete();
						}
						fo = new BufferedOutputStream(new FileOutputStream(pngFile));
						while ((count = pngStream.read(data)) != -1) {
							fo.write(data, 0, count);
						}
						fo.flush();
						fo.close();
						pngStream.close();
					}
					msLocalHTMLMapURL = "file://" + htmlFile.getAbsolutePath();
					smap.loadUrl(msLocalHTMLMapURL);
				} else {
					String smapurl = "about:blank";
					smap.loadUrl(smapurl);
				}
				z.close();
			} catch (IOException e) {
				e.printStackTrace();
				String smapurl = "about:blank";
				smap.loadUrl(smapurl);
			}
		} else {// 网络地址
			// Used only when the archive file does not exist; the station id is sent as the query.
			String smapurl = "http://api.transitapp.example/android/stationmap/?staid=" + stationID;
			smap.loadUrl(smapurl);
		}
		// Set in both the archive and remote cases, so the first touch on the map folds the
		// schedule list away.
		smap.setOnTouchListener(new CollapseScheduleListListener());
	}

	/**
	 * The shared text reads "<station name>: <strFav>  <msginfo>"; the coordinates are passed on
	 * as strings.
	 */
	public void shareFavTo(String strFav) {
		Intent intent = new Intent(this, ShareToAllActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("latitude", String.valueOf(mdLatitude));
		bundle.putString("longitude", String.valueOf(mdLongitude));
		bundle.putString("content", mStation.getName(mContext) + ": " + strFav
				+ "  " + getResources().getString(R.string.msginfo));
		intent.putExtras(bundle);
		this.startActivity(intent);
	}

	/**
	 * One thread does one job, chosen by the constructor: a comment id means a like request, and a
	 * mode means loading a comment page.
	 */
	private class GetPOIListThread extends Thread {
		private int miGetPOIMode;
		private String msCommentID;

		public GetPOIListThread(int getPOIMode) {
			this.miGetPOIMode = getPOIMode;
		}

		public GetPOIListThread(String sCommentID) {
			this.msCommentID = sCommentID;
		}

		@Override
		public void run() {
			// The id is set only by the String constructor, so a null id means a page load.
			if (this.msCommentID != null) {// 顶
				StationMapActivity.this.upComment(this.msCommentID, true);
			} else {// 加载
				// The network call runs on this worker thread; only the list change and the redraw
				// go to the UI thread.
				final ArrayList<String> pois = StationMapActivity.this.fillPOIList(mStation, this.miGetPOIMode);
				// The list is changed on the UI thread, where its adapter reads it, before the
				// message below redraws it.
				mHandler.post(new Runnable() {
					public void run() {
						// The list is created on first use and cleared when not appending, so a
						// failed or empty replace leaves the comment list empty.
						if (StationMapActivity.this.mPOIs == null) {
							StationMapActivity.this.mPOIs = new ArrayList<String>();
						} else {
							if (!mbAppendComment) {
								StationMapActivity.this.mPOIs.clear();
							}
						}
						if (pois != null && pois.size() > 0) {
							if (mbAppendComment) {
								StationMapActivity.this.mPOIs.addAll(pois);
							} else {
								// Replacing swaps in the fetched list object rather than copying
								// it into the old one.
								StationMapActivity.this.mPOIs = pois;
							}
						}
					}
				});
				// Both codes reach the same handler branch, which refreshes or rebuilds the
				// comment adapter.
				if (mbAppendComment) {
					StationMapActivity.this.mHandler.sendEmptyMessage(1);
				} else {
					StationMapActivity.this.mHandler.sendEmptyMessage(0);
				}
			}
		}
	}

	/**
	 * Issues a GET with 3-second timeouts and flattens each item of "objects" into one "%%"-joined
	 * string. Returns null on a non-200 status or an early failure.
	 */
	private ArrayList<String> fillPOIList(Station station, int getPOIMode) {
		ArrayList<String> result = null;
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		String sURL = null;

		switch (getPOIMode) {
		case 0:
			sURL = "http://api.transitapp.example/api/raider/?format=json&cityid=%cid&stationid=%sid&order_by=-liked";
			sURL = sURL.replace("%sid", mStation.getStationID());
			break;
		case 1:
			// Mode 1 joins the host with the path saved from the last page's meta.next.
			sURL = "http://api.transitapp.example/" + msNextCommentPageUrl;
			break;
		default:
			sURL = "http://api.transitapp.example/api/raider/?format=json&cityid=%cid&stationid=%sid&order_by=-liked";
			sURL = sURL.replace("%sid", mStation.getStationID());
			break;
		}

		// Applied after the switch so both first-page templates get the city id; for mode 1 it
		// only matters if the saved path contains "%cid".
		sURL = sURL.replace("%cid", "5");
		HttpGet httpGet = new HttpGet(sURL);

		StringBuilder sb = new StringBuilder();
		try {
			// 3000 ms limits both the connection setup and each socket read.
			HttpConnectionParams.setConnectionTimeout(params, 3000); // set_timeout
			HttpConnectionParams.setSoTimeout(params, 3000); // set_timeout
			HttpResponse response = client.execute(httpGet);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream stream = entity.getContent();
				int byteRead = 0;
				// The reply is UTF-8 text, read one char at a time.
				InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
				while ((byteRead = reader.read()) != -1) {
					sb.append((char) byteRead);
				} // end while

				JSONObject jsonObj = new JSONObject(sb.toString());
				JSONArray jsonArray = jsonObj.getJSONArray("objects");
				result = new ArrayList<String>();
				// For example, content "Exit B", username "li", liked 3 and id 42 give "Exit
				// B%%li%%3%%<post_time>%%42".
				for (int i = 0; i < jsonArray.length(); i++) {
					String poiContents = "";
					JSONObject comments = jsonArray.getJSONObject(i);
					poiContents += comments.getString("content") + "%%";
					poiContents += comments.getString("username") + "%%";
					poiContents += comments.getInt("liked") + "%%";
					poiContents += comments.getString("post_time") + "%%";
					poiContents += comments.getString("id");

					result.add(poiContents);
				} // end for

				JSONObject meta = jsonObj.getJSONObject("meta");
				// Updated only after a full parse, so a failed fetch keeps the previous next-page
				// path.
				msNextCommentPageUrl = meta.getString("next");
			} // end if
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			// Only I/O errors report -1; protocol and JSON errors return result as it stands,
			// which is null or a partly built list.
			mHandler.sendEmptyMessage(-1);
		} catch (JSONException e) {
		} finally {
			// Runs on every path, so the client's connections are released even after an error.
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * On any touch, folds the schedule list if it is open and sets the button label to expand; it
	 * returns false so the WebView still scrolls and zooms.
	 */
	private class CollapseScheduleListListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Button btnceschedule = (Button) findViewById(R.id.btnceschedule);
			ListView lstSchedule = (ListView) findViewById(R.id.lstschedule);
			if (lstSchedule.getVisibility() == ListView.VISIBLE) {
				lstSchedule.setVisibility(ListView.GONE);
				btnceschedule.setText(StationMapActivity.this.getResources().getString(R.string.schedule)
						+ StationMapActivity.this.getResources().getString(R.string.expand));
			}
			return false;
		}
	}

	/**
	 * When called with false it starts a GetPOIListThread for the comment, which calls back with
	 * true so the PUT runs off the UI thread. The true branch sends {"liked":1} to the comment's
	 * resource; errors are dropped with no message.
	 */
	public void upComment(String sCommentID, boolean callbyThread) {
		if (callbyThread == true) {
			HttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			String sURL = "http://api.transitapp.example/api/raider/" + sCommentID + "/";
			try {
				HttpConnectionParams.setConnectionTimeout(params, 3000); // set_timeout
				HttpConnectionParams.setSoTimeout(params, 3000); // set_timeout
				HttpPut httpPut = new HttpPut(sURL);
				// 构建JSON字串
				JSONStringer json = new JSONStringer().object().key("liked").value(1).endObject();

				StringEntity entity = new StringEntity(json.toString());
				entity.setContentType("application/json;charset=UTF-8");
				entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8"));
				httpPut.setEntity(entity);
				// 获取响应信息
				HttpResponse response = client.execute(httpPut);
				// Only 204 counts as success; it sends code 2, which reloads the first comment
				// page.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("commentid", sURL);
					msg.setData(bundle);
					msg.what = 2;
					mHandler.sendMessage(msg);
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (IllegalArgumentException e) {
			} catch (JSONException e) {
			}
		} else {
			GetPOIListThread plThread = new GetPOIListThread(sCommentID);
			plThread.start();
		}
	}

	/**
	 * Fetches the station's deals from the manager off the UI thread, appends them to mDeals on
	 * the UI thread, then sends code 3 to redraw and dismiss the dialog.
	 */
	private class RetrieveMoreDealsThread extends Thread {
		@Override
		public void run() {
			DianpingDealManager dm = DianpingDealManager.getSingleton();
			final ArrayList<DianpingDeal> deals = dm.getStationDianpingDeals(mStation);
			// The deal list is changed on the UI thread, where the adapter reads it; message 3
			// then redraws the list.
			mHandler.post(new Runnable() {
				public void run() {
					mDeals.addAll(deals);
				}
			});
			StationMapActivity.this.mHandler.sendEmptyMessage(3);
		}
	}

	/**
	 * Null, a list of zero items, or a single deal titled "progress" count as empty; a single
	 * placeholder with an empty title does not.
	 */
	private boolean isEmpty(ArrayList<DianpingDeal> entities) {
		boolean result = false;
		if (entities == null) {
			result = true;
		} else {
			if (entities.size() == 0) {
				result = true;
			} else if (entities.size() == 1) {
				DianpingDeal deal = entities.get(0);
				if (deal.getTitle().equals("progress")) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * "1" highlights the deal tab and "2" the schedule tab, which the map button also uses; any
	 * other value highlights the guide tab.
	 */
	private void setButtonImg(String sWhich) {
		if (sWhich.equals("1")) {
			btnSiteMap.setBackgroundResource(R.drawable.bt_station_info_dowm);
			btnSchedule.setBackgroundResource(R.drawable.bt_station_info_up);
			btnPOI.setBackgroundResource(R.drawable.bt_station_info_up);
		} else if (sWhich.equals("2")) {
			btnSiteMap.setBackgroundResource(R.drawable.bt_station_info_up);
			btnSchedule.setBackgroundResource(R.drawable.bt_station_info_dowm);
			btnPOI.setBackgroundResource(R.drawable.bt_station_info_up);
		} else {
			btnSiteMap.setBackgroundResource(R.drawable.bt_station_info_up);
			btnSchedule.setBackgroundResource(R.drawable.bt_station_info_up);
			btnPOI.setBackgroundResource(R.drawable.bt_station_info_dowm);
		}
	}
}
