/*
 * Fills a list with Umeng exchange ads and relabels each item's action button by the kind of
 * action it offers. A back button closes the screen. It reuses the data service preloaded in
 * Setting when one exists, and otherwise builds a new one. The public static Listener slot lets
 * other code supply a callback that receives a data service and a view manager.
 */
package info.britenix.cqmetro.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.umeng.newxp.common.ExchangeConstants;
import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.XpListenersCenter.AdapterListener;
import com.umeng.newxp.controller.XpListenersCenter.FitType;
import com.umeng.newxp.view.ExchangeViewManager;

import info.britenix.cqmetro.R;

public class ContainerUMengActivity extends Activity {
	
	public static Listener listener ;
	
	public interface Listener{
		public void onAdd(ExchangeDataService mService, ExchangeViewManager mExchangeViewManager);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.umeng_example_xp_container_activity);

		ExchangeConstants.CONTAINER_AUTOEXPANDED = true;// 让container自动展开，如果是false，则需要手动点击展开。
		ViewGroup fatherLayout = (ViewGroup) findViewById(R.id.ad);
		ListView listView = (ListView) findViewById(R.id.list);

		// 优先使用预加载的数据服务
		ExchangeDataService service = null;
		// When Setting holds no preloaded service, one is built here with an empty-string
		// argument.
		if (Setting.preloadDataService != null) {
			service = Setting.preloadDataService;
		} else {
			service = new ExchangeDataService("");
		}
		
		ExchangeViewManager exchangeViewManager = new ExchangeViewManager(this, service);
		AdapterListener listener = new AdapterListener() {
			@Override
			public void onFitType(View itemview, FitType fitType) {
				Button button = (Button) itemview.findViewById(R.id.umeng_xp_ad_action_btn);
				button.setTextColor(Color.BLACK);
				switch (fitType) {
				case OPEN:  // 打开
					button.setText("打开");
					break;
				case DOWNLOAD: // 下载
					button.setText("下载");
					break;
				case BROWSE:   // 浏览
					button.setText("浏览");
					break;
				case PHONE:    // 拨打电话
					button.setText("拨打");
					break;
				case NEW:      // new图标（如果广告样式显示new标志）
					button.setText("New");
					break;
				default:
					break;
				}
			}
		};
		// The manager places ads into the ad container and the list, using the listener to label
		// each item.
		exchangeViewManager.addView(fatherLayout, listView, listener);


		
		Button btnBack = (Button) findViewById(R.id.btnBack_about);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	
	
}
