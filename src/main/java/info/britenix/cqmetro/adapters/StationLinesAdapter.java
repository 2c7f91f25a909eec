/*
 * Builds one timetable row per StationTime for a station, showing a line icon, the line name,
 * direction labels and pairs of times. getView picks the layout and fields from the item's
 * first-or-last code. "N" fills a two-direction row, "F" and "L" fill a one-direction row toward
 * the destination or origin, and "NFL" fills one direction from whichever time pair is present.
 * Each StationTime keeps the view built for it through getScheduleView/setScheduleView, so rows
 * are reused per item rather than through convertView. StationManager turns station IDs into the
 * names used as direction labels, and every row is disabled, so the list only displays.
 */
package info.britenix.cqmetro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.models.Line;
import info.britenix.cqmetro.models.StationTime;
import info.britenix.cqmetro.util.Constants;
import info.britenix.cqmetro.util.StationManager;

import java.util.ArrayList;

public class StationLinesAdapter extends BaseAdapter {

	/**
	 * This is held by reference from the constructor, so clearDataSet also empties the caller's
	 * list.
	 */
	private ArrayList<StationTime> mStationsTime;
	private Context mContext;
	private StationManager mSM;
	
	public StationLinesAdapter(Context context,
			ArrayList<StationTime> items, StationManager sm) {
		
		mStationsTime = items;
		mContext = context;
		mSM = sm;
	}

	public int getCount() {
		return mStationsTime.size();
	}

	public StationTime getItem(int position) {
		StationTime result = null;
		if (mStationsTime.size() > position) {
			result = mStationsTime.get(position);
		}
		return result;
	}

	/**
	 * Together with isEnabled returning false for every position, this makes no row selectable or
	 * clickable.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * IDs must parse as numbers, and -1 stands for a position past the end.
	 */
	public long getItemId(int position) {
		StationTime staTime = getItem(position);
		long result = -1;
		if (staTime != null) {
			result = Long.parseLong(staTime.getStationID());
		}
		return result;
	}
	
	

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		StationTime sta = getItem(position);
		// Any code other than F, L and NFL enters here. Of those, only "N" is rendered, and every
		// other code keeps convertView as it is, which is then cached on the item below.
		if (!sta.getFirstOrLastSta().equals("F") && !sta.getFirstOrLastSta().equals("L") && !sta.getFirstOrLastSta().equals("NFL")){
			
			if (!sta.getFirstOrLastSta().equals("N")){
				
				view = convertView;
				
			} else{
				
				// A view cached on the item by an earlier call is refilled in place, so only the
				// first call for an item inflates.
				view = sta.getScheduleView();
				if (view == null )
					view = LayoutInflater.from(mContext).inflate(
							R.layout.station_time_list_item, null);
				
				Line line = sta.getLineBelong();
				ImageView ivLineIcon = (ImageView) view.findViewById(R.id.ivLineIcon);
				ivLineIcon.setImageBitmap(line.getBitmap());
				
				TextView tvLineName = (TextView) view.findViewById(R.id.tvLineName);
				String lineName = line.getName(mContext);
				// Names over 20 characters get text size 13. Nothing resets the size, so a cached
				// view keeps it once set.
				if (lineName.length() > 20)
					tvLineName.setTextSize(13);
				
				tvLineName.setText(lineName);
				

				TextView tvFirstStaName = (TextView) view.findViewById(R.id.tvDirection1);
				String stationName;
				// On a circular line, the first direction is labelled with this station's previous
				// neighbour on that line. Otherwise it is labelled with the line's destination
				// station.
				if (line.getCircle()){
					stationName = mSM.getStationByID(mSM.getLineStationByStaID(sta.getStationID(), line.getId()).getPrevStaID()).getName(mContext) + "  ";
				}else{
					stationName = mSM.getStationByID(line.getDesStaID()).getName(mContext) + "  ";
				}
				stationName = stationName + mContext.getResources().getString(R.string.direction);
				tvFirstStaName.setText(stationName);
				
				TextView tvFLFistTime = (TextView) view.findViewById(R.id.tvFLTime1);
				// The fTime/lTime pair goes with the first direction label and is shown as "x /
				// y", each part passed through Constants.correctTime.
				stationName = Constants.correctTime(sta.getfTime()) + " / ";
				stationName = stationName + Constants.correctTime(sta.getlTime());
				tvFLFistTime.setText(stationName);
				
				TextView tvSecondStaName = (TextView) view.findViewById(R.id.tvDirection2);
				
				if (line.getCircle()){
					// This mirrors the first direction: the next neighbour on a circular line, and
					// the origin station otherwise.
					stationName = mSM.getStationByID(mSM.getLineStationByStaID(sta.getStationID(), line.getId()).getNextStaID()).getName(mContext) + "  ";
				}else{
					stationName = mSM.getStationByID(line.getOriStaID()).getName(mContext) + "  ";
				}
				
				stationName = stationName + mContext.getResources().getString(R.string.direction);
				// The length check includes the appended direction suffix and the two-space
				// separator, not just the station name.
				// The view reached through getScheduleView may lack the second-direction views, so
				// they are null-checked here. The first-direction views are not checked.
				if (tvSecondStaName != null) {
					if (stationName.length() > 20)
						tvSecondStaName.setTextSize(13);
				    tvSecondStaName.setText(stationName);
				}
				
				TextView tvFLSecondTime = (TextView) view.findViewById(R.id.tvFLTime2);
				// The fBTime/lBTime pair goes with the second direction label.
				stationName = Constants.correctTime(sta.getfBTime()) + " / ";
				stationName = stationName + Constants.correctTime(sta.getlBTime());
				if (tvFLSecondTime != null)
				tvFLSecondTime.setText(stationName);
				
			}

		}else if (sta.getFirstOrLastSta().equals("F")){

			// An "F" item shows only the direction toward the line's destination, with the
			// fTime/lTime pair, in the one-direction layout.
			view = sta.getScheduleView();
			if (view == null)
				view = LayoutInflater.from(mContext).inflate(
						R.layout.station_time_list_item_one, null);
			
			Line line = sta.getLineBelong();
			ImageView ivLineIcon = (ImageView) view.findViewById(R.id.ivLineIcon);
			ivLineIcon.setImageBitmap(line.getBitmap());
			
			TextView tvLineName = (TextView) view.findViewById(R.id.tvLineName);
			String lineName = line.getName(mContext);
			tvLineName.setText(lineName);

			TextView tvFirstStaName = (TextView) view.findViewById(R.id.tvDirection);
			// A single space separates the name from the direction text here, against two in the
			// two-direction row.
			String stationName = mSM.getStationByID(line.getDesStaID()).getName(mContext) + " ";
			stationName = stationName + mContext.getResources().getString(R.string.direction);
			tvFirstStaName.setText(stationName);
			
			TextView tvFLFistTime = (TextView) view.findViewById(R.id.tvFLTime);
			stationName = Constants.correctTime(sta.getfTime()) + " / ";
			stationName = stationName + Constants.correctTime(sta.getlTime());
			tvFLFistTime.setText(stationName);

		} else if (sta.getFirstOrLastSta().equals("L")) {

			// "L" mirrors "F": the direction toward the origin station, with the fBTime/lBTime
			// pair.
			view = sta.getScheduleView();
			if (view == null)
				view = LayoutInflater.from(mContext).inflate(
						R.layout.station_time_list_item_one, null);
			
			Line line = sta.getLineBelong();
			ImageView ivLineIcon = (ImageView) view.findViewById(R.id.ivLineIcon);
			ivLineIcon.setImageBitmap(line.getBitmap());
			
			TextView tvLineName = (TextView) view.findViewById(R.id.tvLineName);
			String lineName = line.getName(mContext);
			tvLineName.setText(lineName);

			TextView tvFirstStaName = (TextView) view.findViewById(R.id.tvDirection);
			String stationName = mSM.getStationByID(line.getOriStaID()).getName(mContext) + " ";
			stationName = stationName + mContext.getResources().getString(R.string.direction);
			tvFirstStaName.setText(stationName);
			
			TextView tvFLFistTime = (TextView) view.findViewById(R.id.tvFLTime);
			stationName = Constants.correctTime(sta.getfBTime()) + " / ";
			stationName = stationName + Constants.correctTime(sta.getlBTime());
			tvFLFistTime.setText(stationName);
			
		} else if (sta.getfTime() == null || sta.getfBTime() == null){

			// This branch is reached only for "NFL", and only when fTime or fBTime is null. An NFL
			// item with both set skips every branch and keeps convertView.
			view = sta.getScheduleView();
			if (view == null)
				view = LayoutInflater.from(mContext).inflate(
						R.layout.station_time_list_item_one, null);
	
			Line line = sta.getLineBelong();
			ImageView ivLineIcon = (ImageView) view.findViewById(R.id.ivLineIcon);
			ivLineIcon.setImageBitmap(line.getBitmap());
			
			TextView tvLineName = (TextView) view.findViewById(R.id.tvLineName);
			String lineName = line.getName(mContext);
			
			if (lineName.length() > 20)
				tvLineName.setTextSize(13);
				
			tvLineName.setText(lineName);
			
			// The two blocks below write the same views, but since at least one time is null here,
			// at most one of them runs. If both are null, the row shows only the icon and name.
			if (sta.getfTime() != null){
		        
				TextView tvFirstStaName = (TextView) view.findViewById(R.id.tvDirection);
				String stationName = mSM.getStationByID(line.getDesStaID()).getName(mContext) + " ";
				stationName = stationName + mContext.getResources().getString(R.string.direction);
				tvFirstStaName.setText(stationName);
				
				TextView tvFLFistTime = (TextView) view.findViewById(R.id.tvFLTime);
				stationName = Constants.correctTime(sta.getfTime()) + " / ";
				stationName = stationName + Constants.correctTime(sta.getlTime());
				tvFLFistTime.setText(stationName);
				
			}
			
			if (sta.getfBTime() != null){
		        
				TextView tvFirstStaName = (TextView) view.findViewById(R.id.tvDirection);
				String stationName = mSM.getStationByID(line.getOriStaID()).getName(mContext) + " ";
				stationName = stationName + mContext.getResources().getString(R.string.direction);
				tvFirstStaName.setText(stationName);
				
				TextView tvFLFistTime = (TextView) view.findViewById(R.id.tvFLTime);
				stationName = Constants.correctTime(sta.getfBTime()) + " / ";
				stationName = stationName + Constants.correctTime(sta.getlBTime());
				tvFLFistTime.setText(stationName);
				
			}

		}
		
		// Whatever view was chosen, an untouched convertView included, is cached on the item, so
		// the next call for this item starts from it.
		sta.setScheduleView(view);
		return view;
	}
	
	/**
	 * This empties the list passed to the constructor without notifying observers, and getCount
	 * returns 0 on later calls.
	 */
	public void clearDataSet(){
		mStationsTime.clear();
	}

}
