/*
 * Turns a list of comment strings into list rows for two screens: a station's comments, or the
 * saved favourites screen. Each string is split on "%%". Strings with fewer than two parts, such
 * as the invitation placeholder a constructor inserts, get the empty-row layout. Populated rows
 * read and write a per-city favourites preferences file, where the whole raw string is saved under
 * a key built from the comment id and station id, and every toggle calls notifyDataSetChanged so
 * rows redraw with the new saved state. Row actions are delegated to the hosting activity, so the
 * context must be a Favorite or a StationMapActivity, matching the mode chosen by the constructor.
 */
package info.britenix.cqmetro.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.activities.ActivityFactory;
import info.britenix.cqmetro.activities.Favorite;
import info.britenix.cqmetro.activities.StationMapActivity;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {
	
	private ArrayList<String> mComments;
	private Context mContext;
	private boolean isFavouriteActivity = false;
	public int currentPosition = -1;
	private int mStation_id;
	private int mCity_id;
	/**
	 * Reassigned on each populated getView call; every row opens the same file, so listeners that
	 * read this field later get the same preferences.
	 */
	private SharedPreferences sp_fav_detil;
	private String poi_content;
	
	/**
	 * Station-comments mode. An empty list gets the invitation text added to the caller's own
	 * list, so the view shows one invitation row instead of nothing.
	 */
	public CommentAdapter(Context context, ArrayList<String> comments, int city_id, int station_id){
		mComments = comments;
		mContext = context;
		mCity_id = city_id;
		mStation_id = station_id;
		if(mComments.size() < 1){
			mComments.add(mContext.getResources().getString(R.string.addcommentinvitation));
		}
	}
	
	/**
	 * Favourites mode. Only a null list is replaced by a new one holding the invitation; an empty
	 * list stays empty and the view shows no rows.
	 */
	public CommentAdapter(Context context, ArrayList<String> comments, int city_id){
		mComments = comments;
		mContext = context;
		mCity_id = city_id;
		if(mComments == null){
			mComments = new ArrayList<String>();
			mComments.add(mContext.getResources().getString(R.string.addcommentinvitation));
		}
		isFavouriteActivity = true;
			
	}
	
	@Override
	public int getCount() {
		return mComments == null? 0: mComments.size();
	}

	@Override
	public String getItem(int position) {
		return mComments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final String commentItem = getItem(position);
		// fields separated by "%%": content, commenter, up count, time, comment id
		final String[] commentParts = commentItem.split("%%");
		
		// Favourites rows carry part 0 as key=content, where the token after the first '_' of the
		// key is the station id, and the text of part 4 before its first ',' is the comment id;
		// e.g. part 0 "s_12=Nice exit" with part 4 "345,x" gives station "12", content "Nice exit"
		// and comment "345".
		if(isFavouriteActivity){
			if(commentParts.length > 1){
				// Populated rows always inflate a fresh view and ignore convertView, so each row's
				// listeners capture only this row's parts.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.fav_poi_item, null);
				TextView txtView = (TextView)convertView.findViewById(R.id.tvCommentContent);
				txtView.setText(commentParts[0].split("=")[1]);
	
				TextView txtView1 = (TextView)convertView.findViewById(R.id.tvCommenterAndTime);
				String sTime = commentParts[3];
				// Shows the commenter and the text of part 3 up to its first 'T'.
				txtView1.setText(commentParts[1] + " " + sTime.split("T")[0]);
				
				TextView txtView2 = (TextView)convertView.findViewById(R.id.tv_good_nums);
				txtView2.setText(commentParts[2]);
				
				final ImageView unfavImg = (ImageView)convertView.findViewById(R.id.imgunFav);
				final ImageView favImg = (ImageView)convertView.findViewById(R.id.imgFav);
				
				TextView tvStationName = (TextView)convertView.findViewById(R.id.tv_station_name);
				final Favorite activity = (Favorite) mContext;
				tvStationName.setText(activity.getStationNameById(commentParts[0].split("=")[0].split("_")[1]));
				tvStationName.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						Favorite activity = (Favorite)mContext;
						activity.openStationMapActivity(commentParts[0].split("=")[0].split("_")[1]);
						activity.finish();
					}
					
				});
				
				final int n = position;
				// Favourite entries live in file favorite_Strategy_<cityId> under the key
				// "##"+commentId+"_"+stationId, e.g. "##345_12" for the example above; a missing
				// key reads back as the string "null".
				sp_fav_detil = mContext.getSharedPreferences("favorite_Strategy_"+mCity_id, Context.MODE_PRIVATE);
				poi_content = sp_fav_detil.getString("##"+commentParts[4].split(",")[0]+"_"
						+commentParts[0].split("=")[0].split("_")[1], "null");
				// A saved entry shows the filled icon and hides the empty one; otherwise both
				// icons keep the visibility the layout gives them.
				if(!poi_content.equals("null")){
					favImg.setVisibility(View.VISIBLE);
					unfavImg.setVisibility(View.GONE);
				}
				favImg.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = sp_fav_detil.edit();
						editor.remove("##"+commentParts[4].split(",")[0]+"_"
								+commentParts[0].split("=")[0].split("_")[1]);
						editor.commit();
						
						Favorite activity = (Favorite)mContext;
						// Removing the entry also drops row n from the Favorite screen's own list,
						// so the row disappears on redraw instead of only toggling its icon.
						activity.delStrategyList(n);
						notifyDataSetChanged();
					}
					
				});
	
				unfavImg.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = sp_fav_detil.edit();
						// The whole raw comment string is stored as the value; the redraw then
						// finds the key and swaps the icons.
						editor.putString("##"+commentParts[4].split(",")[0]+"_"
								+commentParts[0].split("=")[0].split("_")[1], commentItem);
						editor.commit();
						
						notifyDataSetChanged();
					}
					
				});
				
				ImageView shareButton = (ImageView)convertView.findViewById(R.id.btnShare);
				shareButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Favorite activity = (Favorite) mContext;
						activity.shareFavTo(activity.getStationNameById(
								commentParts[0].split("=")[0].split("_")[1])+": "+commentParts[0].split("=")[1]);
					}

				});

				Button ibtnButton = (Button) convertView.findViewById(R.id.btnUp);
				ibtnButton.setTag(commentParts[4]);
				// Votes through the station map instance held by ActivityFactory rather than the
				// hosting Favorite, sending only the comment id before the ','.
				ibtnButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						//请求网络上传小小评论
						ActivityFactory.stationMap.upComment(commentParts[4].split(",")[0], false);
					}
					
				});
				
								
				// The row tag is the favourites key without its "##" prefix, e.g. "345_12".
				convertView.setTag(commentParts[4].split(",")[0]+"_"+commentParts[0].split("=")[0].split("_")[1]);
				convertView.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenuInfo menuInfo) {
					}
					
				});
			}else{
				// Empty rows reuse convertView and show the favourites notice, not the
				// placeholder's own text.
				if(convertView == null){
					convertView = LayoutInflater.from(mContext).inflate(R.layout.poi_empty, null);
				}
				TextView txtView = (TextView)convertView.findViewById(R.id.tvAddCommentInvitation);
				txtView.setText(mContext.getResources().getString(R.string.favnotify));
			}
		}else{
			if(commentParts.length > 1){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.poi_item, null);
				TextView txtView = (TextView)convertView.findViewById(R.id.tvCommentContent);
				txtView.setText(commentParts[0]);
				
				TextView txtView1 = (TextView)convertView.findViewById(R.id.tvCommenterAndTime);
				String sTime = commentParts[3];
				txtView1.setText(commentParts[1] + " " + sTime.split("T")[0]);
				
				TextView txtView2 = (TextView)convertView.findViewById(R.id.tv_good_nums);
				txtView2.setText(commentParts[2]);
				
				final ImageView unfavImg = (ImageView)convertView.findViewById(R.id.imgunFav);
				final ImageView favImg = (ImageView)convertView.findViewById(R.id.imgFav);
				// Here the station id comes from the constructor and all of part 4 is the comment
				// id, so the key is "##"+part4+"_"+stationId.
				sp_fav_detil = mContext.getSharedPreferences("favorite_Strategy_"+mCity_id, Context.MODE_PRIVATE);
				poi_content = sp_fav_detil.getString("##"+commentParts[4]+"_"
						+mStation_id, "null");
				if(!poi_content.equals("null")){
					favImg.setVisibility(View.VISIBLE);
					unfavImg.setVisibility(View.GONE);
				}
				favImg.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = sp_fav_detil.edit();
						editor.remove("##"+commentParts[4]+"_"
								+mStation_id);
						editor.commit();
						// Only the icon toggles after removal; the row stays in the station's
						// comment list.
						notifyDataSetChanged();
					}
					
				});

				unfavImg.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = sp_fav_detil.edit();
						editor.putString("##"+commentParts[4]+"_"
								+mStation_id, commentItem);
						editor.commit();	
						notifyDataSetChanged();
					}
					
				});
				
				
				ImageView shareButton = (ImageView)convertView.findViewById(R.id.btnShare);
				shareButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						StationMapActivity activity = (StationMapActivity) mContext;
						activity.shareFavTo(commentParts[0]);
					}
					
				});
				
				
				Button ibtnButton = (Button)convertView.findViewById(R.id.btnUp);
				ibtnButton.setTag(commentParts[4]);
				ibtnButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
		            	// The tag holds the full part 4 set above; after sending, the button is
		            	// disabled so this view votes once, until a redraw inflates a new row.
		            	String commentID = v.getTag().toString();
		            	//请求网络上传小小评论
		            	StationMapActivity activity = (StationMapActivity) mContext;
		            	activity.upComment(commentID,false);
		            	v.setEnabled(false);
					}
				});
				
				
			}else{
				if(convertView == null){
					convertView = LayoutInflater.from(mContext).inflate(R.layout.poi_empty, null);
				}
				TextView txtView = (TextView)convertView.findViewById(R.id.tvAddCommentInvitation);
				// The empty row shows the string itself, which is the invitation text when the
				// constructor added it.
				txtView.setText(commentParts[0]);
				
			}
		}

		return convertView;
	}
}
