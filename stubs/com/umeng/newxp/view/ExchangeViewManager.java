// Stand-in for the Umeng app-exchange SDK (an ad service): shows an empty exchange list.
package com.umeng.newxp.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.umeng.newxp.controller.ExchangeDataService;
import com.umeng.newxp.controller.XpListenersCenter.AdapterListener;

public class ExchangeViewManager {
	private final Context mContext;

	public ExchangeViewManager(Context context, ExchangeDataService service) {
		mContext = context;
	}

	public void addView(ViewGroup container, ListView listView, AdapterListener listener) {
		listView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1));
	}
}
