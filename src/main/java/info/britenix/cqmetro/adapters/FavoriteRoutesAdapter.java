/*
 * Lists saved favourite route strings on the Favorite screen. A null list is replaced by one
 * holding the favourites notice, so the list shows that message. Rows whose text is not the notice
 * show the part before the first '_'. On click they pass the full string to Favorite.openMetroMap,
 * so the hosting context must be a Favorite.
 */
package info.britenix.cqmetro.adapters;

import android.content.Context;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.activities.Favorite;

import java.util.ArrayList;

public class FavoriteRoutesAdapter extends BaseAdapter {
	private ArrayList<String> mRoutes;
	private Context mContext;

	public FavoriteRoutesAdapter(Context context, ArrayList<String> routesItems) {
		mContext = context;
		mRoutes = routesItems;
		if(mRoutes == null) {
			mRoutes = new ArrayList<String>();
			mRoutes.add(mContext.getResources().getString(R.string.favnotify));
		}
	}

	@Override
	public int getCount() {
		return mRoutes == null? 0: mRoutes.size();
	}

	@Override
	public String getItem(int position) {
		return mRoutes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String routeItem = getItem(position);
		// Rows are told apart by their text: only an item equal to the favnotify string gets the
		// empty layout.
		if(!routeItem.equals(mContext.getResources().getString(R.string.favnotify))) {
			// Route rows always inflate a new view; the full route string goes in the tag so the
			// click handler can read it back.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fav_route_item, null);
			TextView tv = (TextView) convertView.findViewById(R.id.tv_route);
			// Shows the text before the first '_', e.g. "A to B_7" shows "A to B".
			tv.setText(routeItem.split("_")[0]);
			convertView.setTag(routeItem);
			convertView.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					String clicked = (String) v.getTag();
					Favorite activity = (Favorite) mContext;
					activity.openMetroMap(clicked);
				}
				
			});
			convertView.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenuInfo item) {
					
				}
				
			});
		} else {

			// The notice row reuses convertView when one is given.
			if(convertView == null)
				convertView = LayoutInflater.from(mContext).inflate(R.layout.poi_empty, null);
			TextView txtView = (TextView)convertView.findViewById(R.id.tvAddCommentInvitation);
			txtView.setText(mContext.getResources().getString(R.string.favnotify));
		}
		return convertView;
	}

}
