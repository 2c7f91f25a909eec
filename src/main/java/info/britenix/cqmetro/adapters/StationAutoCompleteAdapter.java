/*
 * Supplies station rows to a list in one of two modes, chosen by the constructor. In search mode,
 * tapping a station row writes its name into an EditText, and a button opens the station's map in
 * SearchStarAndEndActivity. In favorites mode, tapping a row opens the station's map through the
 * Favorite activity and then finishes that activity. Both modes inflate a fresh row, set the
 * station name, and place each main-line icon from StationManager into seven fixed slots. A null
 * favorites list is replaced by a single placeholder whose ID is "-1", which getView renders as an
 * empty-list notice.
 */
package info.britenix.cqmetro.adapters;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.activities.Favorite;
import info.britenix.cqmetro.activities.SearchStarAndEndActivity;
import info.britenix.cqmetro.models.Line;
import info.britenix.cqmetro.models.Station;
import info.britenix.cqmetro.util.StationManager;

import java.util.ArrayList;

public class StationAutoCompleteAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Station> mStations;
	private EditText mParentText;
	private StationManager mSM;
	private boolean isFavoriteActivity = false;

	/**
	 * Search-mode constructor: the EditText is what row clicks write into, so it must be non-null
	 * before any row is tapped.
	 */
	public StationAutoCompleteAdapter(Context context, ArrayList<Station> items, EditText textView, StationManager staManager) {
		mStations = items;
		mContext = context;
		mParentText = textView;
		mSM = staManager;
	}

	
	/**
	 * Favorites-mode constructor: it leaves mParentText null, which only search-mode rows read.
	 */
	public StationAutoCompleteAdapter(Context context, ArrayList<Station> items, StationManager staManager) {
		mStations = items;
		mContext = context;
		isFavoriteActivity = true;
		mSM = staManager;
		if (mStations == null){
			// placeholder entry so the empty-favorites view is shown
			mStations = new ArrayList<Station>();
			Station sta = new Station();
			sta.setStationID("-1");
			mStations.add(sta);
		}

	}

	public int getCount() {
		return  mStations == null ? 0 : mStations.size();
	}

	/**
	 * Only the upper bound is checked, so a position at or past the end returns null instead of
	 * throwing.
	 */
	public Station getItem(int position) {
		Station result = null;
		if (mStations.size() > position) {
			result = mStations.get(position);
		}
		return result;
	}

	/**
	 * Station IDs are parsed as numbers, so each must be a numeric string. The placeholder "-1"
	 * yields -1, the same value returned for a position past the end.
	 */
	public long getItemId(int position) {
		Station sta =  getItem(position);
		long result = -1;
		if (sta != null) {
			result = Long.parseLong(sta.getStationID());
		}
		return result;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (!isFavoriteActivity) {
			// convertView is not reused here: each call inflates a new row, so earlier icon and
			// width changes never carry over to another station.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.search_item, null);
			Station station = getItem(position);
			// set station name
			TextView nameView = (TextView) convertView
					.findViewById(R.id.search_item_name);
			nameView.setText(station.getName(mContext));

			// set station line icons
			ArrayList<Line> lines = mSM
					.getAllMainLinesByStationId(station
							.getStationID());
			
			int[] resIDs = new int[]{
					R.id.line1,
					R.id.line2,
					R.id.line3,
					R.id.line4,
					R.id.line5,
					R.id.line6,
					R.id.line7,
				};
			
			// fill the icon slots from the right
			for (int i = 0; i < lines.size(); i++) {
					Line line = lines.get(i);
					// The slot index is 7 - count + i, so icons pack against the right. With two
					// lines, i=0 goes to line6 and i=1 to line7. More than seven lines would give
					// a negative index.
					ImageView lineIcon = (ImageView) convertView.findViewById(resIDs[resIDs.length - lines.size() + i]);
					lineIcon.setImageBitmap(line.getBitmap());
			}
			// With fewer than three lines, slots line1 to line3 are always left empty by the loop
			// above. Zeroing their widths drops them from the row whenever the name has six or
			// more characters.
			if (lines.size() < 3 && station.getName(mContext).length() >= 6){
				ImageView iv = (ImageView) convertView.findViewById(R.id.line1);
				ViewGroup.LayoutParams para = iv.getLayoutParams();
				para.width = 0;
				iv.setLayoutParams(para);
				
				iv = (ImageView) convertView.findViewById(R.id.line2);
				para = iv.getLayoutParams();
				para.width = 0;
				iv.setLayoutParams(para);
				
				iv = (ImageView) convertView.findViewById(R.id.line3);
				para = iv.getLayoutParams();
				para.width = 0;
				iv.setLayoutParams(para);
			}

			Button bt = (Button) convertView.findViewById(R.id.search_bt_goto_poi);
			bt.setTag(station);
			bt.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Station sta = (Station) v.getTag();
					// The button handler assumes the adapter's context is a
					// SearchStarAndEndActivity, and any other context fails at this cast.
					SearchStarAndEndActivity sr = (SearchStarAndEndActivity) mContext;
			        sr.openStationMap(sta);
				
				}
			});

			convertView.setTag(station);
			convertView.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The station is read from the row's tag set just above rather than from
					// position, so the handler needs no index.
					Station sta = (Station) v.getTag();
					mParentText.setText(sta.getName(mContext));
				}
			});
			return convertView;
		}else{
			
			// Only the first entry is checked because the constructor only ever creates the
			// placeholder as the sole element of a list.
			if (!mStations.get(0).getStationID().equals("-1")){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.fav_station_item, null);
				Station station = getItem(position);
				// set station name
				TextView nameView = (TextView) convertView
						.findViewById(R.id.search_item_name);
				nameView.setText(station.getName(mContext));
				
				// set station line icons
				ArrayList<Line> lines = mSM
						.getAllMainLinesByStationId(station
								.getStationID());

				int[] resIDs = new int[]{
						R.id.line1,
						R.id.line2,
						R.id.line3,
						R.id.line4,
						R.id.line5,
						R.id.line6,
						R.id.line7,
					};
				
				// fill the icon slots from the right
				for (int i = 0; i < lines.size(); i++) {
						Line line = lines.get(i);
						ImageView lineIcon = (ImageView) convertView.findViewById(resIDs[resIDs.length - lines.size() + i]);
						lineIcon.setImageBitmap(line.getBitmap());
				}
				
				if (lines.size() < 3 && station.getName(mContext).length() >= 6){
					ImageView iv = (ImageView) convertView.findViewById(R.id.line1);
					ViewGroup.LayoutParams para = iv.getLayoutParams();
					para.width = 0;
					iv.setLayoutParams(para);
					
					iv = (ImageView) convertView.findViewById(R.id.line2);
					para = iv.getLayoutParams();
					para.width = 0;
					iv.setLayoutParams(para);
					
					iv = (ImageView) convertView.findViewById(R.id.line3);
					para = iv.getLayoutParams();
					para.width = 0;
					iv.setLayoutParams(para);
				}

				convertView.setTag(station);
				convertView.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Station sta = (Station) v.getTag();
						
						// Favorites rows require the context to be a Favorite activity, which is
						// finished right after the map is opened.
						Favorite sr = (Favorite) mContext;
				        sr.openStationMap(sta);
				        sr.finish();
					}
				});
				
				convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					
					@Override
					public void onCreateContextMenu(ContextMenu menu,
							View v, ContextMenu.ContextMenuInfo menuInfo) {
					}
				});
				return convertView;
			} else {

				// Unlike the station rows, the placeholder row reuses convertView when one is
				// given.
				if (convertView == null)
					convertView= LayoutInflater.from(mContext).inflate(R.layout.poi_empty, null);
					
				TextView txtView = (TextView) convertView.findViewById(R.id.tvAddCommentInvitation);
				
				txtView.setText(mContext.getResources().getString(R.string.favnotify));
				
				return convertView;
			}
				
		}
	}

}
