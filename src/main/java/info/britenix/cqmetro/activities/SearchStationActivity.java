/*
 * Lists every station not under construction alphabetically with letter headers and sends the
 * tapped station's name back to the start/end search screen. initDataInfo builds "pinyin#name#id"
 * entries plus a one-character header per first letter. The adapter sorts them so each header
 * lands before its group and records header positions in alphaIndexer and sections. Touching the
 * side letter bar scrolls to that position while a window-level overlay shows the letter briefly.
 * The fromwhere extra ("str" or "end") picks the title and is appended to the name passed to
 * setEditContent.
 */
package info.britenix.cqmetro.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.models.Line;
import info.britenix.cqmetro.models.Station;
import info.britenix.cqmetro.util.CityManager;
import info.britenix.cqmetro.util.StationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class SearchStationActivity extends Activity {
	/**
	 * Header letters already added; it is static, so it outlives the activity and is cleared in
	 * onStop, otherwise a later instance would add no headers.
	 */
	public static ArrayList<String> groupKey = new ArrayList<String>(); 
	/**
	 * Indexed by list position, not by letter; only header positions get a value.
	 */
	private String[] sections; //存放存在的汉语拼音首字母  
	private Handler handler;  
	private OverlayThread overlayThread; //隐藏首字母对话框
	private TextView overlay; //首字母对话框
	private MyLetterListView letterListView; //A-Z 
	private HashMap<String, Integer> alphaIndexer;//存放存在的汉语拼音首字母和与之对应的列表位置 
	private ListView lv; 
	private CityManager mCM;
	private StationManager mSM;
	private Context context;
	private SearchStationAdapter mSearchAdapter;
	/**
	 * "str" or "end" from the launching intent, echoed back with the picked name.
	 */
	private String strOrEndClick;
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_station);
        context = this;
		mCM = CityManager.getSingleton();
		// On this branch initOverlay never runs, so overlay stays null and onDestroy skips
		// removing it.
		if(mCM.getCityName(this) == null){
			Intent intent = new Intent();
			intent.setClass(this, BriteNixLoading.class);
			startActivity(intent);
			this.finish();
		}else {
			mSM = StationManager.getSingleton();
			strOrEndClick = getIntent().getExtras().getString("fromwhere");
			letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);
			letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
			alphaIndexer = new HashMap<String, Integer>();
			handler = new Handler();
			overlayThread = new OverlayThread();
			initOverlay();
			
			initDataInfo();
		}
    }
    @Override
    protected void onStart() {
    	super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    	FlurryAgent.logEvent("所有站点搜索页面");
    }
    @Override
    protected void onStop() {
    	// Emptied on every stop so the static header set starts empty for the next instance that
    	// builds the list.
    	groupKey.clear();
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    }
    @Override
    protected void onDestroy() {
    	// The letter overlay sits in the window manager, not in this activity's views.
    	if (overlay != null) {
    		// Cancel a pending hide first so the runnable cannot touch the overlay after it leaves
    		// the window.
    		handler.removeCallbacks(overlayThread);
    		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
    	}
    	super.onDestroy();
    }
    @Override  
    protected void onResume() {  
       super.onResume();  
       //缺省的Activity停留时间方法
       MobclickAgent.onResume(this);
    }  
    @Override
    public void onPause() {
    	super.onPause();
      MobclickAgent.onPause(this);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	   // Back is consumed here and closes the screen; other keys get the default handling.
	   boolean bRet = false;
	   if (keyCode == KeyEvent.KEYCODE_BACK) {
		   this.finish();
		   bRet = true;
	   } else {
		   bRet = super.onKeyDown(keyCode, event);
	   }
	   return bRet;
   }
   
	private void initDataInfo() {
		Button btn = (Button)findViewById(R.id.back_main_btn);  
		btn.setOnClickListener(new OnClickListener()  
		{  
		    public void onClick(View v)  
		    {  
		    	finish();
		    }  
		});
		if(strOrEndClick.equals("str")){
			TextView tvTitle = (TextView)findViewById(R.id.search_title_tv); 
			tvTitle.setText(getResources().getString(R.string.searchstart));
		}else{
			TextView tvTitle = (TextView)findViewById(R.id.search_title_tv); 
			tvTitle.setText(getResources().getString(R.string.searchend));
		}
		// Each entry is "pinyin#name#id"; the contains check drops exact duplicates.
		ArrayList<String> list = new ArrayList<String>();
		String firstchar = null;
		for(int i =0; i < mSM.mStation.size(); i++){
			Station s = mSM.mStation.get(i);
			if(!s.getInConstruction())
				if(!list.contains(s.getNamePY()+"#"+s.getName(context)+"#"+s.getStationID())){
					list.add(s.getNamePY()+"#"+s.getName(context)+"#"+s.getStationID());
				}
		}
		// Appends a one-character header for each first letter not yet in groupKey. The loop also
		// visits the headers it appends, but their first character is already in groupKey, so the
		// list stops growing. E.g. entries starting "jiefangbei", "jiaochangkou" and "xiaoshizi"
		// add "j" and "x".
		for(int i = 0 ; i < list.size(); i++){
			String pinyin = String.valueOf(list.get(i).charAt(0));
			if(!pinyin.equals(firstchar)){
				firstchar = pinyin;
				if(!groupKey.contains(firstchar)){
					list.add(firstchar);
					groupKey.add(firstchar);
				}
			}
		}
		setAdapter(list);
	}
    
     private void setAdapter(ArrayList<String> list){
    	 mSearchAdapter = new SearchStationAdapter(context, list);  
         lv = (ListView) findViewById(R.id.list_view); 
         lv.setAdapter(mSearchAdapter); 
     }
     
     private void initOverlay() {
    	 // The letter overlay is added straight to the window manager, outside this activity's
    	 // view tree, and stays hidden until a letter is touched. onDestroy removes it.
    	 overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.overlay, null);
    	 overlay.setVisibility(View.INVISIBLE);
    	 // Not focusable and not touchable, so the overlay takes no key input and touches pass to
    	 // the views beneath it.
    	 WindowManager.LayoutParams lp = new WindowManager.LayoutParams(  
    			 WindowManager.LayoutParams.WRAP_CONTENT,
    			 WindowManager.LayoutParams.WRAP_CONTENT,  
    			 WindowManager.LayoutParams.TYPE_APPLICATION,   
    			 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |   
    			 WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,   
    			 PixelFormat.TRANSLUCENT); 
    	 WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    	 windowManager.addView(overlay, lp);  
     }
    
     private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {

 		@Override
 		public void onTouchingLetterChanged(final String s) {
 			// Letters without a header in the list are ignored; at a header's position, sections
 			// holds that header's letter.
 			if(alphaIndexer.get(s) != null) {
 				int position = alphaIndexer.get(s);  
 				lv.setSelection(position); 
 				overlay.setText(sections[position]);  
 				overlay.setVisibility(View.VISIBLE);  
 				// Removing the pending hide before posting a new one restarts the delay on every
 				// letter change.
 				handler.removeCallbacks(overlayThread);  
 				//延迟1.5秒后执行，让overlay为不可见  
 				handler.postDelayed(overlayThread, 1500);
 			}
 		}
 	}
     
    /**
     * A Runnable, not a thread: it is posted to handler, which onCreate creates on the UI thread,
     * so it runs there.
     */
    private class OverlayThread implements Runnable {

	 	@Override
	 	public void run() {
	 		overlay.setVisibility(View.GONE); 
	 	}
	 }
    
    public class SearchStationAdapter extends BaseAdapter { 
          
    	private LayoutInflater inflater; 
        private ArrayList<String> mList; 
        private Context mContext;
          
        /**
         * Also resets the activity's alphaIndexer and sections. The caller's list is sorted in
         * place; case-insensitive order puts "j" before "jiaochangkou#…" because a prefix sorts
         * first, so each header opens its group.
         */
        public SearchStationAdapter(Context context, ArrayList<String> list) { 
             inflater = LayoutInflater.from(context); 
             mContext = context;
             alphaIndexer = new HashMap<String, Integer>();  
             sections = new String[list.size()];  
             Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
             mList = list;
             for (int i = 0; i < mList.size(); i++) {  
        		//长度为1的项是首字母分组标题  
	          	if(mList.get(i).length() == 1){
	          		alphaIndexer.put(mList.get(i), i);  
	          		sections[i] = mList.get(i);  
	          	}
             }
        } 
          
         
        public int getCount() { 
             return mList.size(); 
        } 
          
   
        public String getItem(int position) { 
             return mList.get(position);   
        } 
          
   
        public long getItemId(int position) { 
             return position; 
        } 
          
    
        /**
         * Rows are recycled through ViewHolder, so all seven icons are cleared first and each
         * branch sets the visibility of both the header and the station layout.
         */
        public View getView(final int position, View convertView, ViewGroup parent) { 
             ViewHolder holder; 
             if (convertView == null) { 
                holder = new ViewHolder(); 
                convertView = inflater.inflate(R.layout.search_station_item, null); 
                holder.tv_alpha = (TextView)convertView.findViewById(R.id.tv_alpha); 
                holder.tv_item_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.line1 = (ImageView) convertView.findViewById(R.id.line1);
                holder.line2 = (ImageView) convertView.findViewById(R.id.line2);
                holder.line3 = (ImageView) convertView.findViewById(R.id.line3);
                holder.line4 = (ImageView) convertView.findViewById(R.id.line4);
                holder.line5 = (ImageView) convertView.findViewById(R.id.line5);
                holder.line6 = (ImageView) convertView.findViewById(R.id.line6);
                holder.line7 = (ImageView) convertView.findViewById(R.id.line7);   
                holder.ll = (LinearLayout) convertView.findViewById(R.id.layout_search_item);
                convertView.setTag(holder); 
             } else { 
                holder = (ViewHolder) convertView.getTag(); 
             } 
             holder.line1.setImageBitmap(null);
			 holder.line2.setImageBitmap(null);
			 holder.line3.setImageBitmap(null);
			 holder.line4.setImageBitmap(null);
			 holder.line5.setImageBitmap(null);
			 holder.line6.setImageBitmap(null);
			 holder.line7.setImageBitmap(null);
             if(mList.get(position).length() != 1){
            	 holder.tv_alpha.setVisibility(View.GONE);
            	 holder.ll.setVisibility(View.VISIBLE);
                 holder.tv_item_name.setText(mList.get(position).split("#")[1]); 
                 ArrayList<Line> lines = mSM.getAllMainLinesByStationId(mList.get(position).split("#")[2]);
                 ImageView[] resIDs={holder.line1,holder.line2,holder.line3,
            			holder.line4,holder.line5,holder.line6,holder.line7};
                 // Line icons are right-aligned in the seven slots at index 7 - n + i; e.g. two
                 // lines fill line6 and line7.
                 for(int i = 0; i < lines.size(); i ++){
            	 	Line line = lines.get(i);
					resIDs[resIDs.length-lines.size()+i].setImageBitmap(line.getBitmap());
				}
                // A name of six or more characters with fewer than three lines gets the first
                // three slots, which are then empty, set to zero width to leave room for the name.
                if(lines.size() < 3 && mList.get(position).split("#")[1].length()>=6){
                 	ViewGroup.LayoutParams para = holder.line1.getLayoutParams();
					para.width = 0;
					holder.line1.setLayoutParams(para);
					para = holder.line2.getLayoutParams();
					para.width = 0;
					holder.line2.setLayoutParams(para);
					para = holder.line3.getLayoutParams();
					para.width = 0;
					holder.line3.setLayoutParams(para);
                 }
                 // The click hands "name_side", e.g. "Name_str", to the registered start/end
                 // screen and closes this list.
                 convertView.setOnClickListener(new OnClickListener() {
            		 public void onClick(View v) {
            			 ActivityFactory.searchStarAndEnd.setEditContent(mList.get(position).split("#")[1]+"_"+strOrEndClick);
            			 finish();
            		 }
            	 });
             }else{
            	 // Header row: show the letter and hide the station layout.
            	 holder.tv_alpha.setVisibility(View.VISIBLE);
            	 holder.tv_alpha.setText(mList.get(position));
            	 holder.ll.setVisibility(View.GONE);
             }
	         return convertView; 
        } 
          
         /**
          * Caches a row's child views, kept as the row's tag, so recycled rows skip findViewById.
          */
         public final class ViewHolder { 
              TextView tv_alpha; 
              TextView tv_item_name; 
              ImageView line1;
              ImageView line2;
              ImageView line3;
              ImageView line4;
              ImageView line5;
              ImageView line6;
              ImageView line7;
              LinearLayout ll;
         } 
         
         
    } 
}
