/*
 * Fetches deals near metro stations from the Dianping deal API and keeps them in a shared cache.
 * It also downloads each deal's image in the background and passes results to whichever screen is
 * set as the context. A station with no cached deals goes through addStationToDownloadList, where
 * at most three fetch threads run at once; each thread posts a message to the handler, which
 * starts the next queued station and hands the station's first deal to MetroMap or
 * StationMapActivity. A daemon thread keeps scanning the cache for deals whose image state is -1
 * and starts image threads, whose results come back through the same handler. getSingleton must
 * first run on a thread with a Looper, because the handler binds to that thread.
 */
package info.britenix.cqmetro.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.activities.DealActivity;
import info.britenix.cqmetro.activities.MetroMap;
import info.britenix.cqmetro.activities.StationMapActivity;
import info.britenix.cqmetro.models.DianpingDeal;
import info.britenix.cqmetro.models.Station;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.util.URIUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DianpingDealManager {
	
	/**
	 * Sent as the city parameter of every deal search.
	 */
	private static final String CITYNAME = "重庆";
	
	/**
	 * Screen that receives results; openDealUrl starts activities from it, and a failed image
	 * download reads resources through it.
	 */
	private Context mContext;
	
	static private DianpingDealManager mSingleton;
	
	/**
	 * Deals and images are passed to the screen only while this is true; the cache is filled
	 * either way.
	 */
	static private boolean mbPresentToUI;
	
	/**
	 * Every deal fetched for any station, shared by all threads; every lookup scans it from the
	 * start.
	 */
	static private List<DianpingDeal> mDeals;
	
	static private Handler mHandler;
	
	/**
	 * Stations waiting for a fetch thread, in arrival order; the head is always started first.
	 */
	static private ArrayList<Station> mStations;
	
	/**
	 * Fetch threads now running; a new one starts only while this is below 3, and each thread's
	 * what-0 message lowers it again.
	 */
	static private int mDownloadingCount;
	
	/**
	 * Image threads now running; each DownloadDealImgThread raises and lowers it, and the daemon
	 * reads it to cap how many threads it starts.
	 */
	static private int mDownloadImgCount;
	
	/**
	 * Lazily creates the one instance; the first call also starts the daemon thread and builds the
	 * handler.
	 */
	public static DianpingDealManager getSingleton(){
		
		if(mSingleton==null){
			mSingleton = new DianpingDealManager();
		}
		
		return mSingleton;
	}
	
	public void setPresentToUI(boolean value){
		mbPresentToUI = value;
	}
	
	/**
	 * Resets the static cache, queue and counter, so it must run only once, which getSingleton
	 * ensures.
	 */
	private DianpingDealManager(){
		
		// Fetch threads add deals while the daemon and the UI read them.
		mDeals = Collections.synchronizedList(new ArrayList<DianpingDeal>());
		mStations = new ArrayList<Station>();
		
		mDownloadingCount = 0;
		
		// Runs for the life of the process and starts image downloads for deals added later.
		DownloadImgDaemonThread daemonThread = new DownloadImgDaemonThread();
		daemonThread.start();
		
		// With no Looper argument, the handler binds to the constructing thread, so every message
		// and UI call below runs there.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				
				// A fetch thread has finished: its slot is freed and reused for the next queued
				// station, keeping fetches at three or fewer.
				if(msg.what == 0){
					// The queue and the count are also changed in addStationToDownloadList, on
					// the caller's thread, so both places hold the manager's lock.
					synchronized (DianpingDealManager.this) {
					mDownloadingCount--;
					
					// When nothing is queued, the freed slot stays empty until
					// addStationToDownloadList is called again.
					if(mStations.size()>0){
						
						Station s = mStations.get(0);
						
						RetrieveDianpingThread rdthread = new RetrieveDianpingThread(s);
						mDownloadingCount++;// 加载中线程加1
						rdthread.start();
						s.TriedGetDeal();
						
						// The station is removed only after its thread is started.
						mStations.remove(0);
					}
					}
					
					// The deal is the station's first cached deal, or null when the fetch found
					// none; null is passed on unchanged.
					if(mbPresentToUI){
						
						if(mContext instanceof MetroMap){
							MetroMap context = (MetroMap)mContext;
							
							DianpingDeal deal = (DianpingDeal)msg.getData().getSerializable("deal");
							
							context.showDPDealBar(deal);
							
						}else if(mContext instanceof StationMapActivity){
							
							StationMapActivity context = (StationMapActivity)mContext;
							DianpingDeal deal = (DianpingDeal)msg.getData().getSerializable("deal");
							
							context.fillDeals(deal);
							
						}
					}
					
				}else if(msg.what==1){//信息加载完毕后，将图片显示在界面中
					
					// what 1 comes from an image thread; only StationMapActivity redraws the deal,
					// and MetroMap ignores it.
					if(mbPresentToUI){
						
						if(mContext instanceof StationMapActivity){
							
							StationMapActivity context = (StationMapActivity)mContext;
							DianpingDeal deal = (DianpingDeal)msg.getData().getSerializable("deal");
							
							context.fillDeals(deal);
							
						}
					}
				}
			}
		};
	}
	
	public Context getContext(){
		return mContext;
	}
	
	public void setContext(Context context){
		mContext = context;
	}
	
    /**
     * 得到带签名的中文请求参数字符串
     *
     * @param appKey  appkey
     * @param secret  secret
     * @param paramMap  原始参数map
     * @return  签名后的中文请求参数字符串
     * */
    private static String getQueryString(String appKey, String secret, Map<String, String> paramMap) {
        // The signature covers the raw values, before any encoding.
        String sign = sign(appKey, secret, paramMap);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("appkey=").append(appKey).append("&sign=").append(sign);
        // Entries come out in HashMap order; the signature does not depend on that order, because
        // sign sorts the keys itself.
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            stringBuilder.append('&').append(entry.getKey()).append('=')
                    .append(entry.getValue());
        }
        String queryStr = stringBuilder.toString();
        return queryStr;
    }

    /**
     * 得到Urlencode编码的请求参数字符串
     * @param appKey  appkey
     * @param secret  secret
     * @param paramMap  原始参数map
     * @return  签名后Urlencoded编码请求参数字符串
     * */
    protected static String getUrlEncodedQueryString(String appKey, String secret, Map<String, String> paramMap) {
        String sign = sign(appKey, secret, paramMap);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("appkey=").append(appKey).append("&sign=").append(sign);
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            try {
                stringBuilder.append('&').append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        String queryStr = stringBuilder.toString();
        return queryStr;
    }

    /**
     * 提交API方法请求
     *
     * @param apiUrl  API Url
     * @param appKey  appkey
     * @param secret  sercret
     * @param paramMap  原始参数map
     * @return 服务器返回结果，发送http请求出错时返回已读到的内容（可能为空字符串）
     */
    private static String requestApi(String apiUrl, String appKey, String secret, Map<String, String> paramMap) {
        // Still unencoded; encodeQuery below percent-encodes it once as UTF-8.
        String queryStr = getQueryString(appKey, secret, paramMap);
        StringBuffer response = new StringBuffer();
        String charset = "UTF-8";

        HttpClientParams httpConnectionParams = new HttpClientParams();
        // Limits only the wait for a pooled connection to 1000 ms, not connecting or reading.
        httpConnectionParams.setConnectionManagerTimeout(1000);
        HttpClient client = new HttpClient(httpConnectionParams);

        HttpMethod method = new GetMethod(apiUrl);
        BufferedReader reader;
        String line;
        try {
            if (queryStr != null && queryStr.length() != 0) {
                String enQStr = URIUtil.encodeQuery(queryStr, charset);
                method.setQueryString(enQStr);
            }
            // The HTTP status is not checked, so an error body is read and returned like a normal
            // reply.
            client.executeMethod(method);
            
            reader = new BufferedReader(new InputStreamReader(
                    method.getResponseBodyAsStream(), charset));

            // Each line gets the platform line separator, so the text keeps its breaks and ends
            // with one.
            while ((line = reader.readLine()) != null) {
                response.append(line).append(System.getProperty("line.separator"));
            }
            reader.close();
        } catch (URIException e) {
            
        } catch (IOException e) {
            
        }  finally {
            // Returns the connection whether or not the read succeeded.
            method.releaseConnection();
        }
        // After a URI or I/O failure, this holds only what was read so far, often empty, and the
        // JSON parser then rejects it.
        return response.toString();
    }

    /**
     * 计算请求参数的签名
     *
     * @param appKey  appkey
     * @param secret  sercret
     * @param paramMap  原始参数map
     * @return  大写十六进制SHA-1签名
     */
    private static String sign(String appKey, String secret, Map<String, String> paramMap) {
        // The signed string is appKey, then each key and its value in ascending key order, then
        // secret. Example: {format=json, city=X} gives appKey+"cityX"+"formatjson"+secret.
        String[] keys = paramMap.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(appKey);
        for (String key : keys) {
            stringBuilder.append(key).append(paramMap.get(key));
        }
        stringBuilder.append(secret);
        String codes = stringBuilder.toString();
        // The SHA-1 digest as 40 upper-case hex characters.
        String sign = new String(Hex.encodeHex(DigestUtils.sha(codes))).toUpperCase();
        return sign;
    }
	
	/**
	 * Matches by station ID, so the result holds deals from every fetch of that station, in
	 * insertion order.
	 */
	public ArrayList<DianpingDeal> getDealsOfStation(Station s){
		
		ArrayList<DianpingDeal> result = new ArrayList<DianpingDeal>();
		
		for(int i=0;i<mDeals.size();i++){
			
			DianpingDeal deal = mDeals.get(i);
			
			if(deal.getStation().getStationID().equals(s.getStationID())){
				result.add(deal);
			}
		}
		
		//尝试下载商户信息
		if(result.size()==0 & s.getTryGetDealCount()<4){
			//异步线程获取deal信息
			addStationToDownloadList(s);
		}
				
		// When the result is empty, a fetch may have been queued; its deals arrive later through
		// the handler, not in this list.
		return result;
	}
	
	/**
	 * Fetch threads also call this; an empty result there queues the station again, so a station
	 * with no deals keeps being fetched until its try count reaches 4.
	 */
	private DianpingDeal getFirstDealOfStation(Station s){
		ArrayList<DianpingDeal> deals = getDealsOfStation(s);
		
		if(deals.size()>0){
			return deals.get(0);
		}
			
		return null;
	}
	
	/**
	 * Builds one signed search around the station's coordinates. The page is sent only when
	 * positive, so -1 or 0 asks for the server's default page.
	 */
	private String getDealsOfStationFromWeb(Station s,int page){
			
		String apiUrl = "http://api.dianping.com/v1/deal/find_deals";
		
        String appKey = "YOUR_APP_KEY";

        String secret = "YOUR_APP_SECRET";
        
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("city", CITYNAME);
        paramMap.put("latitude",Double.toString(s.getLatitude()));
        paramMap.put("longitude",Double.toString(s.getLongitude()));
        paramMap.put("sort", "7");
        paramMap.put("format", "json");
        if(page>0)
        	paramMap.put("page", Integer.toString(page));
        
        String requestResult = requestApi(apiUrl, appKey, secret, paramMap);
        return requestResult;
	}
	
	//JSON
	private void parsJsonDealList(String sjsonDeals,Station s){
		// Empty or non-JSON text throws here and is only logged, so nothing is added.
		try { 
			org.json.JSONObject jsonObj = new org.json.JSONObject(sjsonDeals);
			// Any status but ok adds nothing; a missing status throws JSONException.
			if(jsonObj.getString("status").equalsIgnoreCase("ok")){
				
				JSONArray jsonDeals = jsonObj.getJSONArray("deals");
				for (int i = 0; i < jsonDeals.length(); i++) {
					DianpingDeal deal = new DianpingDeal(jsonDeals.getJSONObject(i),s);
					
					// Deals with an empty ID are dropped; one malformed entry ends the loop, but
					// deals added before it stay in the cache.
					if(!deal.getID().equals("")){
						mDeals.add(deal);
					}
						
				}
				
			}
					
		} catch (JSONException e) {
				
			e.printStackTrace();
		}
	}
	
	//JSON
	private ArrayList<DianpingDeal> parseJsonDealList(String sjsonDeals,Station s){
		
		// Same parsing as parsJsonDealList, but it also returns the deals this call added.
		ArrayList<DianpingDeal> result = new ArrayList<DianpingDeal>();
		
		try { 
			org.json.JSONObject jsonObj = new org.json.JSONObject(sjsonDeals);
			if(jsonObj.getString("status").equalsIgnoreCase("ok")){
				
				JSONArray jsonDeals = jsonObj.getJSONArray("deals");
				for (int i = 0; i < jsonDeals.length(); i++) {
					DianpingDeal deal = new DianpingDeal(jsonDeals.getJSONObject(i),s);
					
					if(!deal.getID().equals("")){
						mDeals.add(deal);
						
						result.add(deal);
					}
						
				}
				
			}
					
		} catch (JSONException e) {
				
			e.printStackTrace();
		}
		
		// Empty when the reply failed or held no deal with an ID.
		return result;
	}
	
	/**
	 * Locked on the same object as the handler's queue step, so only one thread changes the queue
	 * and count at a time.
	 */
	public synchronized void addStationToDownloadList(Station  s){
		
		// Added at the tail. The station started below is the head, which may be an older entry,
		// so s may wait for a later slot.
		mStations.add(s);
		
		 //同时只能有3个线程下载
	    if(mDownloadingCount<3){
	    	
	    	if(mStations.size()>0){
	    			
	    		Station s1 = mStations.get(0);
	    			
	    		RetrieveDianpingThread rdthread = new RetrieveDianpingThread(s1);
	    		mDownloadingCount++;// 加载中线程加1
	    		rdthread.start();
	    		
	    		// Each started fetch counts a try, here and in the handler's queue.
	    		s1.TriedGetDeal();
	    			
	    		mStations.remove(0);
	    	}
	    }
	    
	}
	
	/**
	 * Fetches one station's deals off the main thread and reports back with a what-0 message.
	 */
	class RetrieveDianpingThread extends Thread{
		
		Station mStation;
		
		public RetrieveDianpingThread(Station s){
			mStation = s;
		}

		@Override
		public void run() {

			// -1 keeps the page parameter out of this request.
			int page = -1;
			
			String jsonStr = getDealsOfStationFromWeb(mStation,page);
			parsJsonDealList(jsonStr, mStation);
			
			// Moves the page counter forward, so a later getStationDianpingDeals asks for the
			// following page.
			mStation.setDianpingPage(mStation.getDianpingPage()+1);
			
			// If nothing is cached yet and the tries are below 4, this queues the station again
			// while this thread still holds its slot.
			DianpingDeal deal = getFirstDealOfStation(mStation);
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("deal", deal);
			
			Message msg = new Message();
			msg.what = 0;
			msg.setData(bundle);
			// Sent only after the parsed deals are in the cache, so the handler can find them.
			mHandler.sendMessage(msg);
		}
		
	}

	/**
	 * Runs the request on the caller's thread and blocks until it returns. Example: with a page
	 * counter of 1, it requests page 2 and stores 2.
	 */
	public ArrayList<DianpingDeal> getStationDianpingDeals(Station s) {

		String jsonStr = getDealsOfStationFromWeb(s,s.getDianpingPage()+1);

		s.setDianpingPage(s.getDianpingPage()+1);
		
		return parseJsonDealList(jsonStr,s);
	}
	
	public void openDealUrl(DianpingDeal deal) {//打开deal信息
		
		// Rows titled "progress" open nothing.
		if(!deal.getTitle().equals("progress")){//打开deal信息
		
			Bundle b = new Bundle();
			
			b.putString("deal", deal.getID());
			
			Intent actView = new Intent();
			
			// Needs a context set through setContext; the deal ID travels under the key "deal".
			actView.setClass(mContext, DealActivity.class);
			actView.putExtras(b);
			mContext.startActivity(actView);
		}
	}
	
	/**
	 * Returns the first deal whose ID matches, or null when none does, including when the cache is
	 * empty.
	 */
	public DianpingDeal getDealByID(String id){
		DianpingDeal result=null;
		boolean found = false;
		for(int i = 0;i<mDeals.size();i++){
			
			result = mDeals.get(i);
			
			if(result.getID().equals(id)){
				found = true;
				break;
			}
		}
		
		if(!found){
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Keeps the text before the first ASCII '('. "Shop(Branch)" becomes "Shop", "(x)" becomes an
	 * empty string, a full-width parenthesis is not matched, and null throws.
	 */
	public static String RemoveBranchName(String vendername){
		String result=null;
		if(vendername.contains("(")){
			int parenthesPos = vendername.indexOf("(");
			result = vendername.substring(0, parenthesPos);
		}else{
			result = vendername;
		}
		
		return result;
	}
	
	//下载deal图片
	class DownloadDealImgThread extends Thread {
		
		DianpingDeal mDeal;
		
		public DownloadDealImgThread(DianpingDeal deal){
			mDeal = deal;
		}
		
		public String getDealID(){
			return mDeal.getID();
		}
		
		@Override 
		public void run() {
			
			// Raised before the download and lowered after it, whatever the outcome, so the
			// daemon's cap counts this thread throughout.
			mDownloadImgCount++;
			
			try{//不要影响到之后线程启动
				// Any exception, including a decode failure, falls through to the catch and gets
				// the logo.
				byte[] data = Constants.getImage(mDeal.getSimageurl());
				
				if(data!=null){
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					
					mDeal.setDealimage(bitmap);
					
					// State 1 marks success, so the daemon skips this deal from now on.
					mDeal.setDownloadImageState(1);
				}else{//没有找到图片
					
					// State -1 lets the daemon try again while the try count is below 3; the logo
					// is shown meanwhile.
					mDeal.setDownloadImageState(-1);
					Bitmap bmImage = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.dianpinglogo)).getBitmap();
				
					mDeal.setDealimage(bmImage);
				}
				
			}catch(Exception e){
				mDeal.setDownloadImageState(-1);
				Bitmap bmImage = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.dianpinglogo)).getBitmap();
			
				mDeal.setDealimage(bmImage);
				
			}
			
			mDownloadImgCount--;
			
			// what 1 reaches only StationMapActivity, and only while presentation is on.
			Message msg = new Message();
			msg.what = 1;
			Bundle bundle = new Bundle();
			bundle.putSerializable("deal", mDeal);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
			
		}
	}
	
	//扫描并下载图片的deamon线程
	class DownloadImgDaemonThread extends Thread{
		
		@Override 
		public void run() {
			
			// The loop ends only when the sleep is interrupted.
			while(true){
			
			//停顿一下，不用天天扫描
			try {
				
				// While four or fewer images are loading, the loop scans again at once with no
				// pause; it sleeps 3 s only when more than four are running.
				if(mDownloadImgCount<=4){
					// Each pass walks the whole cache, so deals added by fetch threads are picked
					// up on the next pass.
					for(int i = 0;i<mDeals.size();i++){
						DianpingDeal deal = mDeals.get(i);
						// Single '&' evaluates all three checks. Only deals in state -1 with fewer
						// than 3 tries are started. State 0 is set, and the try counted, before
						// the thread starts, so the next scan does not start another one.
						if(deal.getDownloadImageState()==-1 & deal.getTrydownloadcount()<3 & mDownloadImgCount<6){//没有启动线程，下载图片出错
							
							//正在做下载线程
							deal.setDownloadImageState(0);
							DownloadDealImgThread ddiThread = new DownloadDealImgThread(deal);
							ddiThread.start();
							
						}
					}
				}else{
					Thread.sleep(3000);
				}
				
			} catch (InterruptedException e) {
				// An interrupt during the sleep ends the daemon, and only the constructor ever
				// starts one.
				e.printStackTrace();
			    break;
			}
			}
		}
		
	};
}
