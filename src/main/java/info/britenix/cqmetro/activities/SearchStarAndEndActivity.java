/*
 * Lets the user pick a start and an end station by typing, then hands the chosen pair to the metro
 * map. onCreate fills both AutoCompleteTextViews from station IDs passed in the intent. initRes
 * attaches text watchers that check each field and refill one shared suggestion ListView. The
 * confirm button runs checkInputText, which resolves both names to IDs and calls loadRoute on
 * ActivityFactory.metroMap. The instance registers itself in ActivityFactory.searchStarAndEnd so
 * SearchStationActivity can write a picked name back through setEditContent, and a start text of
 * the form prefix:name is cut to the part after the colon before it is checked or resolved.
 */
package info.britenix.cqmetro.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.adapters.StationAutoCompleteAdapter;
import info.britenix.cqmetro.listeners.SearchStationAutoCompleteOnClickListener;
import info.britenix.cqmetro.models.Station;
import info.britenix.cqmetro.util.CityManager;
import info.britenix.cqmetro.util.StationManager;

import java.util.ArrayList;

public class SearchStarAndEndActivity extends Activity {
	private Context context;
	private CityManager mCM;
	private StationManager mSM;
	private String id_str;
	private String id_end;
	/**
	 * ID of the station near the user; when it equals id_str, the start field shows the
	 * local-position label and colour instead of the plain name.
	 */
	private String id_nearStation;
	private Button setBt;
	/**
	 * Read from the launching intent and only forwarded to StationMapActivity by openStationMap.
	 */
	private int city_id;
	AutoCompleteTextView setEdit_str;
	AutoCompleteTextView setEdit_end;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_star_end_pag);
		this.context = this;
		mCM = CityManager.getSingleton();
		// With no city name yet, the loading screen is started and this activity finishes without
		// setting up its views or registering itself.
		if(mCM.getCityName(this) == null){
			Intent intent = new Intent();
			intent.setClass(context, BriteNixLoading.class);
			startActivity(intent);
			this.finish();
		}else {
			// Lets SearchStationActivity reach this instance to call setEditContent when a station
			// is tapped in its list.
			ActivityFactory.searchStarAndEnd = this;
			mSM = StationManager.getSingleton();
			setEdit_str = (AutoCompleteTextView) findViewById(R.id.edit_str);
			setEdit_end = (AutoCompleteTextView) findViewById(R.id.edit_end);
			// The intent must carry id_str, id_end and id_nearStation as strings, an empty string
			// meaning no station; equals is called on id_str and id_end directly.
			Bundle data = getIntent().getExtras();
			this.city_id = data.getInt("city_id");
	        this.id_str = data.getString("id_str");
	        this.id_end = data.getString("id_end");
	        this.id_nearStation = data.getString("id_nearStation");
			// initRes runs before the fields are filled, so its text watchers already fire on the
			// setText calls below.
			initRes();
			if(!id_str.equals(""))
			{
				if(id_str.equals(id_nearStation))
				{
					setEdit_str.selectAll();
					setEdit_str.setText(getResources().getString(R.string.mylocal)+":"+mSM.getStationByID(id_nearStation).getName(context));
					// The colour is set after setText because the start watcher, fired by that
					// setText, resets the colour to black; e.g. id_str equal to id_nearStation
					// gives "<mylocal>:<name>" in blue.
					setEdit_str.setTextColor(Color.rgb(0, 153, 218));
				}
				else
				{
					setEdit_str.setText(mSM.getStationByID(id_str).getName(context));
					setEdit_str.setTextColor(Color.BLACK);
				}
			}
			if(!id_end.equals(""))
			{	
				setEdit_end.setText(mSM.getStationByID(id_end).getName(context));
			}
			// Focus the end field with the cursor after any prefilled text and open the soft
			// keyboard on it.
			int index = setEdit_end.getText().toString().length();
			setEdit_end.setFocusable(true);
			setEdit_end.setFocusableInTouchMode(true);
			setEdit_end.requestFocus();
			setEdit_end.setSelection(index);
			InputMethodManager inputManager =(InputMethodManager)setEdit_end.getContext().
			getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(setEdit_end, 0);
			setEdit_str.setOnFocusChangeListener(new SearchStationAutoCompleteOnClickListener(setEdit_str,context,mSM));
			setEdit_end.setOnFocusChangeListener(new SearchStationAutoCompleteOnClickListener(setEdit_end,context,mSM));
		}
	}
	@Override
    protected void onStart() {
      super.onStart();
      // Starts a new session.
      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
      FlurryAgent.logEvent("搜索页面");
    }

    @Override
    protected void onStop() {
      super.onStop();
      // end the session
      FlurryAgent.onEndSession(this);
    }
	/**
	 * 初始化控件及其监听器
	 */
	private void initRes() {
		// The confirm button closes the keyboard for both fields first, so it is not left open
		// when checkInputText shows a toast or finishes.
		setBt = (Button) findViewById(R.id.finish_back_main_btn);
		setBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm_str = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm_str.hideSoftInputFromWindow(setEdit_str.getWindowToken(), 0);
				InputMethodManager imm_end = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm_end.hideSoftInputFromWindow(setEdit_end.getWindowToken(), 0);
				checkInputText();
			}
		});
		// setBt is reused; from here it holds the back button, which just closes this screen.
		setBt = (Button) findViewById(R.id.back_main_btn);
		setBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//点击标记，跳转到站点搜索页面
		ImageView img_search_str = (ImageView) findViewById(R.id.img_search_str);
		// Both search icons open the full station list, tagged with the side ("str" or "end") that
		// the picked name must come back to.
		img_search_str.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
			gotoSearchStationActivity("str");
			}
		});
		ImageView img_search_end = (ImageView) findViewById(R.id.img_search_end);
		img_search_end.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				gotoSearchStationActivity("end");
			}
		});
		
		ImageView setim_str = (ImageView) findViewById(R.id.clear_str);
		ImageView setim_end = (ImageView) findViewById(R.id.clear_end);
		
		// Clearing goes through setText, so the matching watcher hides the clear icon and empties
		// the suggestion list.
		setim_str.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setEdit_str.setText("");
			}
		});
		
		setim_end.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setEdit_end.setText("");
			}
		});
		
		// One result list serves both fields; each watcher rebinds it with an adapter tied to the
		// field that changed, so the last edited field owns the suggestions.
		final ListView lv_search = (ListView) findViewById(R.id.search_list_Result);
		setEdit_end.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(setEdit_end.getText().toString().equals(""))
					((ImageView)findViewById(R.id.clear_end)).setVisibility(View.INVISIBLE);
				else
					((ImageView)findViewById(R.id.clear_end)).setVisibility(View.VISIBLE);
				// The end marker switches to its error icon whenever the text is not an exact
				// station name.
				if(!mSM.isStationName(setEdit_end.getText().toString(), context))
					((ImageView)findViewById(R.id.end_img)).setImageResource(R.drawable.icon_end_err);
				else
					((ImageView)findViewById(R.id.end_img)).setImageResource(R.drawable.icon_end);
				String entered   = setEdit_end.getText().toString();
				ArrayList<Station> stations;
				// Empty text binds an empty adapter, which clears the previous suggestions.
				if(entered.equals("")){
					stations = new ArrayList<Station>();
				}else{
					stations = mSM.getAllStationNameContains(entered, context);
				}
				StationAutoCompleteAdapter adapter = new StationAutoCompleteAdapter(context,
						stations, setEdit_end, mSM);
				lv_search.setAdapter(adapter);
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void afterTextChanged(Editable s) {
			}
			
		});
		setEdit_str.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,int count) {
				String sstart = setEdit_str.getText().toString();
				// Cut the local-position label: "<mylocal>:Name" splits into two parts and only
				// "Name" is checked as a station name.
				if(sstart.contains(":")){
					String[] splitted = sstart.split(":");
					if(splitted.length > 1){
						sstart = splitted[1];
					}
				}
				if(setEdit_str.getText().toString().equals("")){
					((ImageView)findViewById(R.id.clear_str)).setVisibility(View.INVISIBLE);
				}
				else
					((ImageView)findViewById(R.id.clear_str)).setVisibility(View.VISIBLE);
				String [] tempStr = sstart.split(":");
				if(tempStr.length > 1){
					String str_str = tempStr[1];
					if(str_str != null ){
						sstart = str_str;
					}
				}
				if(!mSM.isStationName(sstart, context))
					((ImageView)findViewById(R.id.str_img)).setImageResource(R.drawable.icon_str_err);
				else
					((ImageView)findViewById(R.id.str_img)).setImageResource(R.drawable.icon_str);
				// Suggestions are looked up from the raw field text, label included, unlike the
				// name check above.
				String entered   = setEdit_str.getText().toString();
				ArrayList<Station> stations;
				if(entered.equals("")){
					stations = new ArrayList<Station>();
				}else{
					stations = mSM.getAllStationNameContains(entered,context);
				}	
				StationAutoCompleteAdapter adapter = new StationAutoCompleteAdapter(context,
						stations, setEdit_str, mSM);
				lv_search.setAdapter(adapter);
	            // Any edit drops the blue local-position styling, which is why onCreate sets blue
	            // after its own setText.
	            setEdit_str.setTextColor(Color.BLACK);
			}
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
		});
	}
	
	/**
	 * Takes "name_side" from SearchStationActivity: "Name_str" fills the start field, any other
	 * side such as "Name_end" fills the end field. The filled field then gets focus, the cursor at
	 * its end and the soft keyboard.
	 */
	protected void setEditContent(String str_editContent) {
		if(str_editContent.split("_")[1].equals("str"))
		{
			setEdit_str.setText(str_editContent.split("_")[0]);
			int index = setEdit_str.getText().toString().length();
			setEdit_str.setFocusable(true);
			setEdit_str.setFocusableInTouchMode(true);
			setEdit_str.requestFocus();
			setEdit_str.setSelection(index);
			InputMethodManager inputManager =(InputMethodManager)setEdit_str.getContext().
			getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(setEdit_str, 0);
		}
		else 
		{
			setEdit_end.setText(str_editContent.split("_")[0]);
			int index = setEdit_end.getText().toString().length();
			setEdit_end.setFocusable(true);
			setEdit_end.setFocusableInTouchMode(true);
			setEdit_end.requestFocus();
			setEdit_end.setSelection(index);
			InputMethodManager inputManager =(InputMethodManager)setEdit_end.getContext().
			getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(setEdit_end, 0);
		}
	}
	/**
	 * 判断两关键词的合法性
	 */
	private void checkInputText() {
		// These locals shadow the fields of the same name and keep the "" literal until a station
		// name matches.
		String id_str = "";
		String id_end = "";
		String sstart = setEdit_str.getText().toString();
		if(sstart.contains(":")){
			String[] splitted = sstart.split(":");
			if(splitted.length > 1){
				sstart = splitted[1];
			}
		}
		// One pass over all stations resolves both names; if several stations share a name, the
		// last one in mStation wins.
		for(int i = 0 ;i < mSM.mStation.size(); i++){
			Station station = mSM.mStation.get(i);
			if(sstart.equals(station.getName(context)))
			{
				id_str = station.getStationID();
			}
			if(setEdit_end.getText().toString().equals(station.getName(context)))
			{
				id_end = station.getStationID();
			}
		}
		// If either field is empty the screen just closes with no route and no message.
		if(!setEdit_str.getText().toString().equals("")&& !setEdit_end.getText().toString().equals("")){
			// These != tests compare references: they are true only while the variable still holds
			// the "" literal it started with, i.e. no station matched.
			if(id_str != "" && id_end != "")
			{
				// Both names resolving to one ID only shows a toast and keeps the screen open.
				if(id_str.equals(id_end)){
					Toast.makeText(context, R.string.samestartandend, Toast.LENGTH_SHORT).show();
				}else{
					openMetroMapActivity(id_str,id_end);
				}
			}
			else if(id_str != "" && id_end == ""){
				Toast.makeText(context, R.string.wrongend, Toast.LENGTH_SHORT).show();
			}else if(id_end != "" && id_str == ""){
				Toast.makeText(context, R.string.wrongstart, Toast.LENGTH_SHORT).show();
			}else if(id_str == "" && id_end == ""){
				Toast.makeText(context, R.string.wrongstartandend, Toast.LENGTH_SHORT).show();
			}	
		}else{
			this.finish();
		}
	}
	/**
	 * 打开搜索站点的页面
	 * @param str
	 */
	private void gotoSearchStationActivity(String str) {
		Intent intent = new Intent();
		intent.setClass(context, SearchStationActivity.class);
		Bundle data = new Bundle();
		data.putString("fromwhere",str);
		intent.putExtras(data);
             // With CLEAR_TOP, an existing SearchStationActivity in the task is reused and
             // anything above it closed, instead of stacking another copy.
             intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	} 
	/**
	 * 打开地铁图界面
	 * @param str_line 起点站ID
	 * @param end_line 终点站ID
	 */
	private void openMetroMapActivity(String str_line, String end_line) {
		// Updates the map screen already held in ActivityFactory.metroMap rather than starting a
		// new one, then finishes this screen; metroMap must be set before this runs.
		ActivityFactory.metroMap.isUpDataMap(true);
		ActivityFactory.metroMap.loadRoute(str_line, end_line);
		finish();
	}

	// 设置AutoCompleteEditText列表
	public void setAutoCompleteListContent(ArrayList<Station> stations, 
			EditText editText) {
		// 将搜索到的站点装入列表
		ListView lvAutoComplete = (ListView) findViewById(R.id.search_list_Result);
		// Same rebinding of the shared result list as the text watchers, for a caller-supplied
		// station list and field.
		StationAutoCompleteAdapter adapter = new StationAutoCompleteAdapter(context,
				stations, editText,mSM);
		lvAutoComplete.setAdapter(adapter);
	}
	public void openStationMap(Station station) {
		// Opens the map of one station, passing along the city ID received in onCreate.
		Intent intent = new Intent();
		intent.setClass(context, StationMapActivity.class);
		Bundle data = new Bundle();
		data.putString("stationid", station.getStationID());
		data.putInt("city_id",this.city_id);
		intent.putExtras(data);
		startActivity(intent);
	}
}
