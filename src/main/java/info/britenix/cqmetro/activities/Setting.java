/*
 * Shows the settings screen for a city that is already chosen, and runs the update checks,
 * downloads and unpacking it offers. Click listeners set up in initListners start worker threads
 * that query a server over HTTP and post a Bundle to mHandler on the main thread. mHandler then
 * shows a toast, opens a browser URL, asks about an APK, or starts a zip download. The download
 * thread reports numeric codes to downHandler through sendMsg; when the download completes,
 * downHandler starts the extraction thread, which reports back with its own codes. Leaving the
 * screen reopens MetroMap with the stored coordinates when the language changed or a new package
 * was installed.
 */
package info.britenix.cqmetro.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.newxp.controller.ExchangeDataService;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.util.CityManager;
import info.britenix.cqmetro.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Once a city is known, the launching intent must carry latitude and longitude doubles; they are
 * only passed on to MetroMap or the share screen.
 */
public class Setting  extends Activity{
	Button setBt;
	public static ExchangeDataService preloadDataService;
	/**
	 * Stays true until a downloaded package is fully extracted; false then makes leaving this
	 * screen reopen MetroMap so it picks up the new data.
	 */
	private boolean	isDownZip	= true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set);
		
		mCM = CityManager.getSingleton();
		// Without a stored city the screen cannot work, so it hands over to the loading activity
		// and finishes; on this path none of the handlers or listeners are set up.
		if (mCM.getCityName(this) == null) { // 没有城市信息
			Intent intent = new Intent();
			intent.setClass(this, BriteNixLoading.class);
			startActivity(intent);
			finish();
		
		} else {
			Resources resources = this.getResources();
			Configuration config = resources.getConfiguration();
			// Remembered so that leaving the screen can tell whether the language picker changed
			// the locale.
			mPreviousLocale = config.locale;
		
			mCM = CityManager.getSingleton();
		
			// Bundle.getDouble returns 0.0 for a missing key.
			Bundle bundle = this.getIntent().getExtras();
			lat = bundle.getDouble("latitude");
			lng = bundle.getDouble("longitude");
		
			initListners();
			// Created on the main thread, so it binds to the main looper and lets worker threads
			// hand results back for UI work. A message carries one of the keys urlzip, urlapp,
			// ChinaMetroUrl or downAPK, and each branch below tests its key for null, so only the
			// key present acts.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// The checking dialog shown by the update listeners is dismissed whatever the
					// result.
					mPDialog.dismiss();
					
					final String urlZip = msg.getData().getString("urlzip");
					downUrlZip = urlZip;
					// An empty string means no newer package or an unreadable reply, networkerr
					// means an I/O failure, and anything else is a zip URL to fetch.
					if (urlZip != null) {
						if (urlZip.equals(""))
							Toast.makeText(Setting.this, R.string.latestzip, Toast.LENGTH_SHORT).show();
						else if (urlZip.equals("networkerr"))
							Toast.makeText(Setting.this, R.string.networkerr, Toast.LENGTH_SHORT).show();
						else {
							// Re-arms the shared cancel flag, which an earlier cancel may have
							// left false; down_file stops at the next chunk once it reads false.
							isThread = true;
							downloadPDialog = new ProgressDialog(Setting.this);
							downloadPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							downloadPDialog.setMessage(getResources().getString(R.string.downloadingzip));
							downloadPDialog.setIndeterminate(false);
							downloadPDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							downloadPDialog.setCanceledOnTouchOutside(false);
							downloadPDialog.setCancelable(false);
							// The dialog cannot be dismissed by back or by touch, so this button
							// is the only way to stop the download.
							downloadPDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									isThread = false;
								}
							});
							downloadPDialog.show();
					
							// The thread reads downUrlZip, assigned just above.
							new DownloadZipFromWeb().start();
						}
					}
					
					String url = msg.getData().getString("urlapp");
					
					if (url != null) {
						if (url.equals(""))
							Toast.makeText(Setting.this, R.string.latestversion, Toast.LENGTH_SHORT).show();
						else if (url.equals("networkerr"))
							Toast.makeText(Setting.this, R.string.networkerr, Toast.LENGTH_SHORT).show();
						else {
							Uri myBlogUri = Uri.parse(url);
							Intent intent = new Intent(Intent.ACTION_VIEW, myBlogUri);
							startActivity(intent);
						}
					}
					// Unlike the other keys, an empty value here is ignored without a toast.
					String chinaMetroUrl = msg.getData().getString("ChinaMetroUrl");
					if (chinaMetroUrl != null)
						if (chinaMetroUrl.equals("networkerr"))
							Toast.makeText(Setting.this, R.string.networkerr, Toast.LENGTH_SHORT).show();
						else {
							if(!chinaMetroUrl.equals("")){
								Uri chinaMetroUri = Uri.parse(chinaMetroUrl);
								Intent intent = new Intent(Intent.ACTION_VIEW, chinaMetroUri);
								startActivity(intent);
							}
						}
					// Set by GetLatestZipThread when the server offers an APK instead of a data
					// package; msgFromWebDownloadApk was filled on the worker thread before the
					// message was sent, so the dialog text is ready here.
					final String needToUpdataApk = msg.getData().getString("downAPK");
					if (needToUpdataApk != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
						builder.setTitle(R.string.note)
								.setCancelable(true)
								.setMessage(msgFromWebDownloadApk)
								.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.setPositiveButton(getResources().getString(R.string.download), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Uri APKUrl = Uri.parse(needToUpdataApk);
										Intent intent = new Intent(Intent.ACTION_VIEW, APKUrl);
										startActivity(intent);
									}
								});
						builder.show();
					}
				}
			};
		
			// Receives the codes from sendMsg and the extraction thread: 0 starts the bar, 1
			// updates it, 2 means downloaded and starts extraction, 3 means cancelled, -1 means
			// the download failed, 97 means extraction failed and 99 means extraction succeeded.
			downHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (!Thread.currentThread().isInterrupted()) {
						switch (msg.what) {
							case 0:
								downloadPDialog.setMax(100);
								// down_file throws before sending code 0 when the length is not
								// positive, so fileSize is never zero here. The 100L keeps the
								// product in long so it cannot overflow int past about 21 MB; for
								// 512000 of 2048000 bytes it gives 25.
								downloadPDialog.setProgress((int) (downLoadFileSize * 100L / fileSize));
								break;
							case 1:
								downloadPDialog.setProgress((int) (downLoadFileSize * 100L / fileSize));
								break;
							case 2:
								Toast.makeText(Setting.this, R.string.completedownzip, Toast.LENGTH_LONG).show();
								downloadPDialog.dismiss();
								// This dialog blocks the screen while the extraction thread
								// replaces the city data; codes 97 and 99 dismiss it.
								loadPDialog = new ProgressDialog(Setting.this);
								loadPDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								loadPDialog.setMessage(getResources().getString(R.string.loadingnewzip));
								loadPDialog.setCanceledOnTouchOutside(false);
								loadPDialog.setCancelable(false);
								loadPDialog.show();
								new ExtractFileFromZip().start();
								break;
							case 3:
								Toast.makeText(Setting.this, R.string.canceldownzip, Toast.LENGTH_SHORT).show();
								break;
							case 97:
								loadPDialog.dismiss();
								Toast.makeText(Setting.this, R.string.loadingnewziperr, Toast.LENGTH_SHORT).show();
								break;
							case 99:
								loadPDialog.dismiss();
								Toast.makeText(Setting.this, R.string.loadingzipcomplete, Toast.LENGTH_SHORT).show();
								break;
							case -1:
								downloadPDialog.dismiss();
								Toast.makeText(Setting.this, R.string.downziperr, Toast.LENGTH_SHORT).show();
								break;
						}
					}
					super.handleMessage(msg);
				}
			};
		}
	}
	
	/**
	 * Back reopens MetroMap, clearing activities above it, when a package was installed or the
	 * locale differs from the one seen in onCreate, and passes the stored coordinates on.
	 * Returning the super result still lets the default back handling run.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Resources resources = this.getResources();
		Configuration config = resources.getConfiguration();
		Locale mLocale = config.locale;
		if ((keyCode == KeyEvent.KEYCODE_BACK && !isDownZip) || (keyCode == KeyEvent.KEYCODE_BACK && !mLocale.equals(mPreviousLocale))) {
		
			this.finish();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putDouble("latitude", lat);
			bundle.putDouble("longitude", lng);
			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(Setting.this, MetroMap.class);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The session opened here is closed in onStop, so each visible period of the screen counts
		// as one analytics session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("设置页面");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		// the ad view is only created when a city was already selected
		if (this.adView != null) {
			this.adView.destroy();
		}
		super.onDestroy();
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
	 * Wires every view on the set layout. It must run again after each setContentView, because
	 * reinflating the layout replaces the views and drops their listeners; the language picker
	 * does exactly that. It also replaces the banner ad, destroying any previous one first, and
	 * shows the name of the current language.
	 */
	private void initListners() {
		LinearLayout layout = null;
		layout = (LinearLayout) findViewById(R.id.admobView);
		if (adView != null) {
			adView.destroy();
		}
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		layout.addView(adView);
		AdRequest request = new AdRequest();
		adView.loadAd(request);
		
		setBt = (Button) findViewById(R.id.back_main_btn);
		setBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Resources resources = getResources();
				Configuration config = resources.getConfiguration();
				Locale mLocale = config.locale;
				finish();
				// Mirrors the back-key rule in onKeyDown; finish has already been called, but the
				// new activity still starts from this context.
				if (!mLocale.equals(mPreviousLocale) || !isDownZip) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putDouble("latitude", lat);
					bundle.putDouble("longitude", lng);
					intent.putExtras(bundle);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(Setting.this, MetroMap.class);
					startActivity(intent);
				}
			}
		});
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.select_lag);
		rl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
				builder.setTitle(R.string.selectlang).setCancelable(true).setItems(R.array.langs, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Resources resources = getResources();
						Configuration config = resources.getConfiguration();
						DisplayMetrics dm = resources.getDisplayMetrics();
						// updateConfiguration applies the chosen locale to the app's resources.
						// The layout is then reinflated so its strings load in the new language,
						// and initListners reattaches listeners to the new views.
						config.locale = mLocales[which];
						resources.updateConfiguration(config, dm);
						
						setContentView(R.layout.set);
						TextView txtLanguage = (TextView) findViewById(R.id.txtLanguage);
						
						String[] langs = getResources().getStringArray(R.array.langs);
						txtLanguage.setText(langs[which]);
						// Only simplified Chinese stores ZHS; traditional Chinese and English both
						// store ZHT.
						if (mLocales[which].equals(Locale.SIMPLIFIED_CHINESE)) {
							SharedPreferences sp_set_language = getSharedPreferences("SettingInfo", MODE_PRIVATE);
							SharedPreferences.Editor editor = sp_set_language.edit();
							editor.putString("language_key", "ZHS");
							editor.commit();
						} else {
							SharedPreferences sp_set_language = getSharedPreferences("SettingInfo", MODE_PRIVATE);
							SharedPreferences.Editor editor = sp_set_language.edit();
							editor.putString("language_key", "ZHT");
							editor.commit();
						}
						initListners();
					}
				});
				builder.show();
			}
		});
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.about_us);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent();
				intent.setClass(Setting.this, AboutUsActivity.class);
				startActivity(intent);
			}
		});
		
		LinearLayout ll1 = (LinearLayout) findViewById(R.id.contact_us);
		ll1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(Intent.ACTION_SEND);
				
				intent.setType("text/plain");
				
				final PackageManager pm = getPackageManager();
				// queryIntentActivities lists each app that can receive a plain-text send; the
				// loop turns an app into a package-bound intent only if it looks like a mail
				// client.
				final List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
				if (!matches.isEmpty()) {
					final List<Intent> targetedShareIntents = new ArrayList<Intent>();
					
					// offer only mail apps
					for (final ResolveInfo info : matches) {
						Intent targeted = new Intent(Intent.ACTION_SEND);
						targeted.setType("text/plain");
						ActivityInfo activityInfo = info.activityInfo;
						// The test is on substrings, so any package name containing gm or any
						// activity name containing mail counts.
						if (activityInfo.packageName.contains("gm") || activityInfo.name.contains("mail")) {
							final String[] tos = { "support@transit.example" };
							targeted.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
							
							targeted.putExtra(android.content.Intent.EXTRA_SUBJECT, "Contact AppTeam");
							
							targeted.putExtra(android.content.Intent.EXTRA_TEXT, "【重庆地铁_Android_6.4.1 - AppTeam】\n");
							
							targeted.setPackage(activityInfo.packageName);
							targetedShareIntents.add(targeted);
						}
					}
					if (targetedShareIntents.size() == 0) {
						Toast.makeText(Setting.this, getResources().getString(R.string.plsinstallemailapp), Toast.LENGTH_SHORT).show();
					} else {
						// The first targeted intent becomes the chooser's main choice and the rest
						// are added as initial intents, so with one mail app the list holds just
						// that one.
						Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getResources()
								.getString(R.string.selectemailtosend));
						if (chooserIntent != null) {
							chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
							try {
								startActivity(chooserIntent);
							} catch (ActivityNotFoundException ex) {
								Toast.makeText(Setting.this, getResources().getString(R.string.plsinstallemailapp), Toast.LENGTH_SHORT)
										.show();
							}
						}
						
					}
				}
			}
		});
		
		TextView txtLanguage = (TextView) findViewById(R.id.txtLanguage);
		
		String[] langs = getResources().getStringArray(R.array.langs);
		// Falls back to the first language when the current locale matches none of mLocales.
		// Locale.equals also compares the country, so en_US does not equal ENGLISH and also shows
		// the first entry.
		int which = 0;
		
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		for (int i = 0; i < mLocales.length; i++) {
			if (config.locale.equals(mLocales[i])) {
				which = i;
				break;
			}
		}
		
		txtLanguage.setText(langs[which]);
		 LinearLayout ll2 = (LinearLayout) findViewById(R.id.shareapp);
		ll2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				   Intent intent = new Intent(Setting.this,ShareToAllActivity.class);
				   Bundle bundle = new Bundle();
				   // Coordinates are sent as strings here, unlike the doubles passed to MetroMap.
				   bundle.putString("latitude",String.valueOf(lat));
				   bundle.putString("longitude",String.valueOf(lng));
				   bundle.putString("content",getResources().getString(R.string.shareappcontent));
				   intent.putExtras(bundle);
				   startActivity(intent);
				   
			}
		});
		LinearLayout ll3 = (LinearLayout) findViewById(R.id.update);
		ll3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Kept in mPDialog so that mHandler can dismiss it when the thread's result
				// arrives.
				mPDialog = new ProgressDialog(Setting.this);
				mPDialog.setTitle(R.string.checkingupdate);
				mPDialog.setMessage(getResources().getString(R.string.checkingupdatefromserver));
				mPDialog.setCanceledOnTouchOutside(false);
				mPDialog.show();
				
				GetLatestVersionThread gvThread = new GetLatestVersionThread();
				gvThread.start();
			}
		});
		
		LinearLayout ll4 = (LinearLayout) findViewById(R.id.updatepackage);
		ll4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				mPDialog = new ProgressDialog(Setting.this);
				mPDialog.setTitle(R.string.checkingupdate);
				mPDialog.setMessage(getResources().getString(R.string.checkingupdatezipfromservrt));
				mPDialog.setCanceledOnTouchOutside(false);
				mPDialog.show();
				
				// The result reaches mHandler under urlzip or downAPK, depending on what the
				// server offers.
				new GetLatestZipThread().start();
			}
		});
		LinearLayout ll5 = (LinearLayout) findViewById(R.id.more_app);
		ll5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Setting.this, ContainerUMengActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Runs on DownloadZipFromWeb's thread. Streams the URL into the city's zip file in 1 KB
	 * chunks, adding to downLoadFileSize and posting code 1 after each chunk, and checks the
	 * shared isThread flag after each chunk, so a cancel stops within one read. Ends with code 2
	 * when the stream runs out, 3 when cancelled, or -1 on any exception, including a missing or
	 * non-positive content length.
	 */
	public void down_file(String url) {
		try {
			URL myURL = new URL(url);
			URLConnection conn = myURL.openConnection();
			// Allows 30 s for connecting and 30 s for each read.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.connect();
			InputStream is = conn.getInputStream();
			fileSize = conn.getContentLength();
			
			if (fileSize <= 0)
				throw new RuntimeException("无法获知文件大小 ");
			if (is == null)
				throw new RuntimeException("stream is null");
			
			// Any earlier archive is removed first, so the new one is written from scratch.
			File zipPath = new File(Constants.getDataPath(this) + "/" + "5" + ".zip");
			if (zipPath.exists()) {
				zipPath.delete();
			}
			FileOutputStream fos = new FileOutputStream(Constants.getDataPath(this) + "/" + "5" + ".zip");
			byte[] buf = new byte[1024];
			
			// Reset before code 0 so the bar starts from zero rather than from the previous
			// download's total.
			downLoadFileSize = 0;
			sendMsg(0);
			while (true) {
				int numread = is.read(buf);
				if (numread == -1) {
					break;
				}
				fos.write(buf, 0, numread);
				downLoadFileSize += numread;
				sendMsg(1);
				if (!isThread) {
					break;
				}
			}
			fos.close();
			// A cancelled download leaves the partial zip on disk; only code 2 leads to
			// extraction.
			if (isThread) {
				sendMsg(2);
			} else {
				sendMsg(3);
			}
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			sendMsg(-1);
		} catch (IOException e) {
			e.printStackTrace();
			sendMsg(-1);
		} catch (Exception e) {
			e.printStackTrace();
			sendMsg(-1);
		}
	}
	
	/**
	 * Queues the code on downHandler, so the UI work runs on the main thread in the order the
	 * codes were sent.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		downHandler.sendMessage(msg);
	}
	
	/**
	 * Blocking call, run on GetLatestZipThread. Sends the local data version and the device id,
	 * then returns the server's url joined with its filename. For the city archive it returns an
	 * empty string unless the offered version is newer. Any other filename is treated as an APK
	 * offer and also stores a localized note for the dialog. Returns networkerr on I/O failure and
	 * an empty string on protocol or JSON errors; a non-200 reply leaves the body empty, which
	 * fails to parse.
	 */
	public String getLatestZipUrl() {
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		String lag = config.locale.toString();
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		
		String result = "";
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		String sURL = "http://api.transit.example:/android/updateinfo/?city=5&lav=6.29&ldv=" + mCM.getLocalVersion() + "&did=" + imei;
		HttpGet httpGet = new HttpGet(sURL);
		HttpResponse response;
		StringBuilder sb = new StringBuilder();
		try {
			// The 3 s limits apply both to connecting and to waiting for data.
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			HttpConnectionParams.setSoTimeout(params, 3000);
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream stream = entity.getContent();
				int b;
				// The reply is UTF-8 text, read one char at a time.
				InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
				while ((b = reader.read()) != -1) {
					sb.append((char) b);
				}
			}
			JSONObject jsonObj = new JSONObject(sb.toString());
			// Built before the checks so an APK offer returns its full address.
			result = jsonObj.getString("url") + jsonObj.getString("filename");
			if(jsonObj.getString("filename").equals("5.zip")){
				// a newer data package is offered only if its version is above the local one
				String version = jsonObj.getString("ver");
				String ver = version.substring(0, 1); //6.26.67 获取6
				String subVer = version.substring(2); //6.26.67 获取26.67, compared as the number 26.67
				String localZipVer = mCM.getLocalVersion();
				// The major version is the first character only. With server 6.26.67 and local
				// 6.26.50 the majors are equal and 26.67 > 26.50, so the URL is kept; with local
				// 6.27.00, 26.67 <= 27.0 and the result is empty.
				if(Integer.parseInt(ver)<Integer.parseInt(localZipVer.substring(0, 1))){
					result = "";
				}else if(Integer.parseInt(ver)==Integer.parseInt(localZipVer.substring(0, 1))&&Double.parseDouble(subVer)<=Double.parseDouble(localZipVer.substring(2))){
					result = "";
				}
				
			}else{
				// Only the exact locale strings zh_CN, zh_TW and en pick a note; any other locale
				// leaves msgFromWebDownloadApk unchanged.
				if(lag.equals("zh_CN")){
					msgFromWebDownloadApk = jsonObj.getString("comment");
				}else if(lag.equals("zh_TW")){
					msgFromWebDownloadApk = jsonObj.getString("commentzht");	
				}else if(lag.equals("en")){
					msgFromWebDownloadApk = jsonObj.getString("commenten");	
				}
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so it is caught first to map
			// to an empty string rather than networkerr.
			result = "";
		} catch (IOException e) {
			result = "networkerr";
		} catch (JSONException e) {
			result = "";
		} finally {
			// Shutting down releases the client's connections on every path.
			client.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Checks for a newer app build against the fixed threshold 6.29. For 6.30 the major is 6 and
	 * 30 > 29, so the url is returned; 6.29 or 5.99 give an empty string. Errors map as in
	 * getLatestZipUrl.
	 */
	private String getLatestVersionUrl() {
		String result = "";
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		String sURL = "http://api.transit.example:/android/updateapk/?city=5";
		HttpGet httpGet = new HttpGet(sURL);
		HttpResponse response;
		StringBuilder sb = new StringBuilder();
		try {
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			HttpConnectionParams.setSoTimeout(params, 3000);
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream stream = entity.getContent();
				int b;
				// Each byte is appended as one char, with no charset decoding.
				while ((b = stream.read()) != -1) {
					sb.append((char) b);
				}
			}
			JSONObject jsonObj = new JSONObject(sb.toString());
			
			String version = jsonObj.getString("ver");
			result = jsonObj.getString("url");
			String ver = version.substring(0, 1); //6.26.67 获取6
			String subVer = version.substring(2); //6.26.67 获取26.67, compared as the number 26.67
			if(Integer.parseInt(ver)<6){
				result = "";
			}else if(Integer.parseInt(ver)==6&&Double.parseDouble(subVer)<=29){
				result = "";
			}
		} catch (ClientProtocolException e) {
			result = "";
		} catch (IOException e) {
			result = "networkerr";
		} catch (JSONException e) {
			result = "";
		} finally {
			client.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Fetches a single url with the same error mapping; there is no version check, so any url that
	 * parses is returned.
	 */
	private String getChinaMetroUrl() {
		String result = "";
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		String sURL = "http://api.transit.example:/android/updateapk/?city=999";
		HttpGet httpGet = new HttpGet(sURL);
		HttpResponse response;
		StringBuilder sb = new StringBuilder();
		try {
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			HttpConnectionParams.setSoTimeout(params, 3000);
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream stream = entity.getContent();
				int b;
				while ((b = stream.read()) != -1) {
					sb.append((char) b);
				}
			}
			JSONObject jsonObj = new JSONObject(sb.toString());
			result = jsonObj.getString("url");
		
		} catch (ClientProtocolException e) {
			result = "";
		} catch (IOException e) {
			result = "networkerr";
		} catch (JSONException e) {
			result = "";
		} finally {
			client.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Posts the result of getLatestVersionUrl under urlapp; mHandler opens it in a browser unless
	 * it is empty or networkerr.
	 */
	private class GetLatestVersionThread extends Thread {
		@Override
		public void run() {
			String updateUrl = getLatestVersionUrl();
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("urlapp", updateUrl);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
			
		}
	}
	
	/**
	 * Posts the result under ChinaMetroUrl; mHandler opens a non-empty value in a browser.
	 */
	private class GetChinaMetroUrlThread extends Thread {
		@Override
		public void run() {
			String chinaMetroUrl = getChinaMetroUrl();
			Message msg = new Message();
			Bundle bundle = new Bundle();
			
			bundle.putString("ChinaMetroUrl", chinaMetroUrl);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
			
		}
	}
	
	/**
	 * Routes the result: a string longer than 5 characters that ends in .apk goes under downAPK
	 * for the download dialog. Everything else, including the empty string and networkerr, goes
	 * under urlzip.
	 */
	private class GetLatestZipThread extends Thread {
		@Override
		public void run() {
			String updateUrl = getLatestZipUrl();
			Message msg = new Message();
			Bundle bundle = new Bundle();
			// networkerr has 10 characters but no .apk suffix, so it still lands under urlzip and
			// shows the network error toast.
			if (updateUrl.length() > 5) {
				if (updateUrl.substring(updateUrl.length() - 4).equals(".apk")) {
					bundle.putString("downAPK", updateUrl);
				} else {
					bundle.putString("urlzip", updateUrl);
				}
			} else {
				bundle.putString("urlzip", updateUrl);
			}
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		
		}
	}
	
	/**
	 * Started by mHandler after downUrlZip is set.
	 */
	private class DownloadZipFromWeb extends Thread {
		@Override
		public void run() {
			down_file(downUrlZip);
		}
	}
	
	/**
	 * Started by downHandler on code 2. Clears the old city folder and the cache, unpacks the
	 * downloaded zip and then the _b archive. Only when both return a positive value does it set
	 * isDownZip to false and send 99; otherwise it sends 97.
	 */
	private class ExtractFileFromZip extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			
			int cityId = Integer.parseInt("5");
			Message msg = new Message();
			Constants.deleteDir(new File(Constants.getDataPath(Setting.this) + '/' + "5"));
			Constants.deleteDir(new File(Constants.getCachePath(Setting.this)));
			int resultCityId = Constants.extractZipFile(Constants.getDataPath(Setting.this) + "/" + "5" + ".zip", cityId, Setting.this, false);
			
			// the second archive is unpacked from inside the first one
			int resultCityId_b = 0;
			if (resultCityId > 0)
				resultCityId_b = Constants.extractZipFile(Constants.getDataPath(Setting.this) + "/" + "5" + "/" + "5" + "_b.zip", cityId,
						Setting.this, true);
			
			if (resultCityId_b > 0) {
				// Set before posting 99 so that leaving the screen afterwards reopens MetroMap.
				isDownZip = false;
				msg.what = 99;
				downHandler.sendMessage(msg);
			} else {
				msg.what = 97;
				downHandler.sendMessage(msg);
			}
			// The loop ends once what is queued is handled, so the thread ends with it.
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	}
	
	private CityManager mCM;
	
	/**
	 * Address of the package to fetch; set in mHandler before DownloadZipFromWeb reads it.
	 */
	private String downUrlZip;
	
	private Locale mPreviousLocale;
	/**
	 * The order must match R.array.langs, because the picker and initListners index both arrays
	 * with the same position.
	 */
	private static final Locale[] mLocales = { Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE, Locale.ENGLISH };
	private AdView adView;
	private ProgressDialog mPDialog;
	/**
	 * Localized note for the APK dialog, filled in by getLatestZipUrl.
	 */
	private String msgFromWebDownloadApk;
	private Handler mHandler;
	private double lat, lng;
	
	/**
	 * Bytes written so far; written by the download thread and read by downHandler to compute the
	 * percentage.
	 */
	private int downLoadFileSize;
	/**
	 * Content length reported by the server; down_file rejects values of zero or below before any
	 * progress is shown.
	 */
	private int fileSize;
	private ProgressDialog downloadPDialog;
	private ProgressDialog loadPDialog;
	private Handler downHandler;
	
	/**
	 * Static, so it is shared by every instance; cleared by the download dialog's Cancel button
	 * and set back to true before each download starts.
	 */
	private static boolean isThread = true;
	
}
