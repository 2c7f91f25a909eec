/*
 * Shows the current city's saved favorites in one list view with three tabs (stations, routes and
 * strategy entries) and lets the user delete an entry by long-pressing it. onCreate sends the user
 * to BriteNixLoading when no city name is set. Otherwise initFav reads three SharedPreferences
 * files, whose names end in city_id, into stationsLsit, routesList and strategyList, and then
 * shows the stations tab. Each tab button restyles the buttons through setButtonImg and puts a
 * fresh adapter and long-click listener on the shared android.R.id.list view. Deleting removes the
 * key from the preference file, commits, then drops the item from the in-memory list and notifies
 * the adapter.
 */
package info.britenix.cqmetro.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.adapters.CommentAdapter;
import info.britenix.cqmetro.adapters.FavoriteRoutesAdapter;
import info.britenix.cqmetro.adapters.StationAutoCompleteAdapter;
import info.britenix.cqmetro.models.Station;
import info.britenix.cqmetro.util.CityManager;
import info.britenix.cqmetro.util.StationManager;

import java.util.ArrayList;

public class Favorite extends ListActivity {

	/**
	 * Fixed to 5 in onCreate; it is appended to every favorites preference file name and passed on
	 * to CommentAdapter and StationMapActivity.
	 */
	private int city_id;
	private CityManager mCM;
	private StationManager mSM;
	private Context context;
	/**
	 * Coordinates from the launching intent; they are only forwarded, as strings, to
	 * ShareToAllActivity in shareFavTo.
	 */
	private double mdLatitude;
	private double mdLongitude;
	/**
	 * The three favorites lists are created only in initFav and only when their preference file
	 * holds entries, so an empty file leaves the list null.
	 */
	private ArrayList<Station> stationsLsit;
	private ArrayList<String> routesList;
	private StationAutoCompleteAdapter stationAdapter;
	private FavoriteRoutesAdapter routesAdapter;
	private CommentAdapter commentAdapter;
	private ArrayList<String> strategyList;
	private Vibrator vibrator;
	private Button btnStation, btnRoute, btnStrategy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favorite);
		context = this;
		mCM = CityManager.getSingleton();
		// With no city name set, control goes back to BriteNixLoading and this activity finishes, so
		// none of the fields below get set.
		if (mCM.getCityName(this) == null) {
			Intent intent = new Intent();
			intent.setClass(this, BriteNixLoading.class);
			startActivity(intent);
			this.finish();
		} else {
			mSM = StationManager.getSingleton();

			// The launching intent must carry extras, or getExtras() returns null and this line
			// throws; a missing latitude or longitude reads as 0.0.
			Bundle extras = getIntent().getExtras();
			mdLatitude = extras.getDouble("latitude");
			mdLongitude = extras.getDouble("longitude");
			city_id = Integer.parseInt("5");
			// initFav needs mSM, which is set above. It ends by showing the stations tab, whose
			// long-click handler reads vibrator only when a long click happens, after onCreate has
			// finished.
			initFav();
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			Button btnBack = (Button) findViewById(R.id.btnBack);
			btnBack.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();

				}
			});
			btnStation = (Button) findViewById(R.id.station);
			btnStation.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setButtonImg(1);
					showStationsListView();
				}
			});
			btnRoute = (Button) findViewById(R.id.route);
			btnRoute.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setButtonImg(2);
					showRoutesListView();

				}
			});

			btnStrategy = (Button) findViewById(R.id.strategy);
			btnStrategy.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setButtonImg(3);
					showStrategyListView();

				}
			});
			// Marks the stations tab as selected to match the list initFav already showed; this
			// must come after the three findViewById calls because setButtonImg touches every tab
			// button.
			setButtonImg(1);
		}
	}

	// 初始化收藏数据
	private void initFav() {
		SharedPreferences sp_fav_Station = getSharedPreferences("favorite_Station_" + city_id, Activity.MODE_PRIVATE);

		// 读取车站收藏
		String sp_Station = sp_fav_Station.getAll().toString();
		String[] sp_route_all;
		// An empty map prints as "{}", so a length of 2 or less means no favorites and the list
		// stays null.
		if (sp_Station.length() > 2) {
			stationsLsit = new ArrayList<Station>();
			// The parse expects every stored value to be empty, so the map prints as {101=, 205=}.
			// Cutting the brace and the final "=}" gives "101=, 205", and splitting on "=, "
			// yields the station IDs 101 and 205.
			sp_route_all = sp_Station.substring(1, sp_Station.length() - 2).split("=, ");
			for (int i = 0; i < sp_route_all.length; i++) {
				mSM.getAllStationNameContains(mSM.getStationByID(sp_route_all[i]).getName(context), context);
				// The Station objects, not the IDs, go into the list; the long-click handler later
				// reads the ID back from the row's Station tag.
				stationsLsit.add(mSM.getStationByID(sp_route_all[i]));
			}
		}

		// 读取路线收藏
		SharedPreferences sp_fav_Route = getSharedPreferences("favorite_Route_" + city_id, Activity.MODE_PRIVATE);
		String sp_Route = sp_fav_Route.getAll().toString();

		if (sp_Route.length() > 2) {
			routesList = new ArrayList<String>();
			// Route keys have the form from_to and are cut out the same way as station IDs.
			sp_route_all = sp_Route.substring(1, sp_Route.length() - 2).split("=, ");
			for (int i = 0; i < sp_route_all.length; i++) {

				// Each entry becomes display text followed by both IDs; for example, key 101_205
				// becomes "NameA - NameB_101-205". Deletion and openMetroMap later split on "_"
				// and "-" to get the IDs back.
				routesList.add(mSM.getStationByID(sp_route_all[i].split("_")[0]).getName(context) + " - "
						+ mSM.getStationByID(sp_route_all[i].split("_")[1]).getName(context) + "_" + sp_route_all[i].split("_")[0] + "-" + sp_route_all[i].split("_")[1]);
			}
		}
		SharedPreferences sp_fav_Strategy = getSharedPreferences("favorite_Strategy_" + city_id, Activity.MODE_PRIVATE);
		String sp_Strategy = sp_fav_Strategy.getAll().toString();
		if (sp_Strategy.length() > 2) {
			strategyList = new ArrayList<String>();
			// Only the outer braces are cut here, and the text is split on "##", the prefix that
			// deletion puts in front of each key. Pieces of two characters or fewer, such as the
			// empty piece before a leading "##", are skipped.
			sp_route_all = sp_Strategy.substring(1, sp_Strategy.length() - 1).split("##");
			for (int i = 0; i < sp_route_all.length; i++) {
				if (sp_route_all[i].length() > 2) {
					strategyList.add(sp_route_all[i]);
				}
			}

		}
		showStationsListView();
	}

	/**
	 * Builds a new adapter over stationsLsit on every call, so switching tabs rebinds the one
	 * ListView rather than keeping separate views.
	 */
	private void showStationsListView() {
		stationAdapter = new StationAutoCompleteAdapter(context, stationsLsit, mSM);

		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(stationAdapter);
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				// The row's tag holds its Station, whose ID is the preference key removed on Ok;
				// position is kept in n because the dialog callback runs later.
				final Station itemStation = (Station) view.getTag();
				vibrator.vibrate(80);
				final int n = position;
				AlertDialog.Builder builder = new AlertDialog.Builder(Favorite.this);
				builder.setTitle(getResources().getString(R.string.deletefavourite)).setCancelable(true);
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sp_fav = getSharedPreferences("favorite_Station_" + city_id, Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp_fav.edit();
						editor.remove(itemStation.getStationID());
						// commit() writes synchronously before the row goes; n must still index
						// the same entry, so stationsLsit must not change between the long click
						// and Ok.
						editor.commit();
						stationsLsit.remove(n);
						stationAdapter.notifyDataSetChanged();
					}
				});
				builder.show();
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
	}

	private void showRoutesListView() {
		routesAdapter = new FavoriteRoutesAdapter(context, routesList);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(routesAdapter);
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final String itemString = (String) view.getTag();
				vibrator.vibrate(80);
				// The row ID, cast to int, is used as the list index removed on Ok.
				final int n = (int) id;
				AlertDialog.Builder builder = new AlertDialog.Builder(Favorite.this);
				builder.setTitle(getResources().getString(R.string.deletefavourite)).setCancelable(true);
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sp_fav = getSharedPreferences("favorite_Route_" + city_id, Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp_fav.edit();
						// Rebuilds the stored key from the row tag: "NameA - NameB_101-205" splits
						// at "_" into "101-205" and at "-" into 101 and 205, giving key 101_205.
						editor.remove(itemString.split("_")[1].split("-")[0] + "_" + itemString.split("_")[1].split("-")[1]);
						editor.commit();
						routesList.remove(n);
						routesAdapter.notifyDataSetChanged();
					}
				});
				builder.show();
				return false;
			}
		});
	}

	private void showStrategyListView() {
		commentAdapter = new CommentAdapter(context, strategyList, city_id);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(commentAdapter);
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final String itemString = (String) view.getTag();
				vibrator.vibrate(80);
				// As in the routes tab, the row ID cast to int is the list index removed on Ok.
				final int n = (int) id;
				AlertDialog.Builder builder = new AlertDialog.Builder(Favorite.this);
				builder.setTitle(getResources().getString(R.string.deletefavourite)).setCancelable(true);
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sp_fav = getSharedPreferences("favorite_Strategy_" + city_id, Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp_fav.edit();
						// The key is the row tag with "##" in front, matching the "##" split in
						// initFav.
						editor.remove("##" + itemString);
						editor.commit();
						strategyList.remove(n);
						commentAdapter.notifyDataSetChanged();
					}
				});
				builder.show();
				return false;
			}
		});
	}

	/**
	 * Removes an entry from the in-memory strategy list and refreshes the view without touching
	 * the preference file. commentAdapter is created only by showStrategyListView, so that tab
	 * must have been shown first.
	 */
	public void delStrategyList(int n) {
		strategyList.remove(n);
		commentAdapter.notifyDataSetChanged();
	}

	/**
	 * Value 1 selects stations and 2 selects routes; any other value selects strategy. The
	 * selected button gets bt_station_info_dowm and the other two get bt_station_info_up.
	 */
	private void setButtonImg(int whichSelect) {
		switch (whichSelect) {
			case 1:
				btnStation.setBackgroundResource(R.drawable.bt_station_info_dowm);
				btnRoute.setBackgroundResource(R.drawable.bt_station_info_up);
				btnStrategy.setBackgroundResource(R.drawable.bt_station_info_up);
				break;
			case 2:
				btnStation.setBackgroundResource(R.drawable.bt_station_info_up);
				btnRoute.setBackgroundResource(R.drawable.bt_station_info_dowm);
				btnStrategy.setBackgroundResource(R.drawable.bt_station_info_up);
				break;
			default:
				btnStation.setBackgroundResource(R.drawable.bt_station_info_up);
				btnRoute.setBackgroundResource(R.drawable.bt_station_info_up);
				btnStrategy.setBackgroundResource(R.drawable.bt_station_info_dowm);
				break;
		}
	}

	/**
	 * The Flurry session spans onStart to onStop and logs a page event on each start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("收藏页面");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Umeng tracking pairs onResume with onPause.
	 */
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

	public void openStationMap(Station s) {
		openStationMapActivity(s.getStationID());
	}

	/**
	 * routeID uses the routes-list format "NameA - NameB_101-205". The two IDs after "_" are
	 * loaded as start and end on ActivityFactory.metroMap, and then this screen closes.
	 */
	public void openMetroMap(String routeID) {
		ActivityFactory.metroMap.isUpDataMap(true);
		ActivityFactory.metroMap.loadRoute(routeID.split("_")[1].split("-")[0], routeID.split("_")[1].split("-")[1]);
		this.finish();
	}

	/**
	 * Passes the station ID and city_id to StationMapActivity in one bundle.
	 */
	public void openStationMapActivity(String stationID) {
		Intent intent = new Intent();
		intent.setClass(this, StationMapActivity.class);
		Bundle bundle = new Bundle(); // 携带多个数据
		bundle.putString("stationid", stationID);
		bundle.putInt("city_id", city_id);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public String getStationNameById(String stationid) {
		String sName = mSM.getStationByID(stationid).getName(context);
		return sName;
	}

	/**
	 * Latitude and longitude are sent as strings rather than doubles. The share text is strFav,
	 * two spaces, then the msginfo string resource.
	 */
	public void shareFavTo(String strFav) {
		Intent intent = new Intent(this, ShareToAllActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("latitude", String.valueOf(mdLatitude));
		bundle.putString("longitude", String.valueOf(mdLongitude));
		bundle.putString("content", strFav + "  " + getResources().getString(R.string.msginfo));
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
