/*
 * Feeds DianpingDeal objects to a list view, reusing the row view cached on each deal instead of
 * convertView. A deal whose title is "progress" stands for a loading row. Its view shows a spinner
 * until the deal's station has made more than two fetch attempts, and then shows a network error
 * message. Other deals are rebound on every call with their image or download state, a shortened
 * vendor name, distance, price and description. The built view is stored back on the deal for the
 * next call.
 */
package info.britenix.cqmetro.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.models.DianpingDeal;
import info.britenix.cqmetro.models.Station;
import info.britenix.cqmetro.util.DianpingDealManager;

import java.util.ArrayList;

public class DealAdapter extends BaseAdapter {
	private ArrayList<DianpingDeal> mDeals=null;
	private Context mContext;
	private Drawable mDwblFail;
	private Drawable mDwbDownloading;
	public DealAdapter(ArrayList<DianpingDeal> deals, Context context)
	{
		mDeals=deals;
		mContext=context;
		// Loaded once, so every row shares the same loading and failure drawables.
		mDwblFail=context.getResources().getDrawable(R.drawable.img_fail);
		mDwbDownloading=context.getResources().getDrawable(R.drawable.img_loading);
	}
	@Override
	public int getCount() {
		return mDeals.size();
	}

	@Override
	public Object getItem(int location) {
		return mDeals.get(location);
	}

	@Override
	public long getItemId(int id) {
		// Row ids are vendor ids, not positions.
		return mDeals.get(id).getVendorid();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		View listitemView;
		DianpingDeal deal= (DianpingDeal) getItem(position);
		if(deal.getTitle().equals("progress")){
			listitemView=deal.getListitemView();
			if(listitemView==null)
				listitemView=LayoutInflater.from(mContext).inflate(R.layout.dealprogressitem, null);
			Station s=deal.getStation();
			// From the third attempt on, the spinner is replaced by the error text; the change
			// persists because the view is cached on the deal.
			if(s.getTryGetDealCount()>2){
				ProgressBar pgbar=(ProgressBar) listitemView.findViewById(R.id.pgbar);
				pgbar.setVisibility(View.GONE);
				TextView tv=(TextView) listitemView.findViewById(R.id.downloading);
				tv.setText(R.string.dealneterr);				
			}
			deal.setListitemView(listitemView);
		}
		else{
			listitemView=deal.getListitemView();
	    	if(listitemView==null)
	    		listitemView=LayoutInflater.from(mContext).inflate(R.layout.deallistitem, null);
	    		ImageView ivDealImg=(ImageView)listitemView.findViewById(R.id.ivdealimg);
	    		Bitmap img=deal.getDealimage();
	    		// With no bitmap, state -1 shows the loading drawable and -2 the failure one; any
	    		// other state leaves the image view as it was.
	    		if(img!=null)
	    		ivDealImg.setImageBitmap(img);
	    		else if(deal.getDownloadImageState()==-1){
	    			ivDealImg.setImageDrawable(mDwbDownloading);
	    		}
	    		else if(deal.getDownloadImageState()==-2)
	    			ivDealImg.setImageDrawable(mDwblFail);
	    		TextView tvVendorname=(TextView)listitemView.findViewById(R.id.tvvendorname);
	    		String sname=deal.getVendorname();
	    		
	    		sname=DianpingDealManager.RemoveBranchName(sname);		
	    		// Names longer than 10 characters become their first 9 plus "...", 12 characters
	    		// in all.
	    		if(sname.length()>10)
	    			sname=sname.substring(0, 9)+"...";
	    		tvVendorname.setText(sname);
	    		
	    		TextView tvprice=(TextView)listitemView.findViewById(R.id.tvprice);
	    		// The view with id tvprice shows the distance in metres, and tvdistance below
	    		// shows the price.
	    		tvprice.setText(deal.getDistance()+"m");
	    		TextView tvdistance=(TextView)listitemView.findViewById(R.id.tvdistance);
	    		String sPrice;
	    		// Whole prices drop the decimal part: 12.0 shows as "¥12" and 12.5 as "¥12.5".
	    		if(Double.valueOf(deal.getPrice())==Double.valueOf(deal.getPrice()).intValue())
	    			sPrice="¥"+Double.valueOf(deal.getPrice()).intValue();
	    		else
	    			sPrice="¥"+deal.getPrice();
	    		
	    		// Each character beyond 4 shrinks the text by one point: "¥12" stays at 20 and
	    		// "¥1280" (5 characters) gets 19.
	    		if(sPrice.length()>4)
	    			tvdistance.setTextSize(4-sPrice.length()+20);
	    		else
	    			tvdistance.setTextSize(20);
	    			
	    		tvdistance.setText(sPrice);
	    		tvdistance.setGravity(Gravity.CENTER);
	    		
	    		TextView tvdesc=(TextView)listitemView.findViewById(R.id.tvdesc);
	    		String sdesc=deal.getDescription();
	    		// Descriptions longer than 34 characters keep their first 32 plus "...".
	    		if(sdesc.length()>34)
	    			sdesc=sdesc.substring(0, 32)+"...";
	    		tvdesc.setText(sdesc);
	    		
	    		// Backgrounds alternate by position parity, starting with bghead at position 0.
	    		if(position%2==0)
	    			listitemView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bghead));
	    		else
	    			listitemView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bgbody));
	    		deal.setListitemView(listitemView);
		}
    	return listitemView;
    }

}
