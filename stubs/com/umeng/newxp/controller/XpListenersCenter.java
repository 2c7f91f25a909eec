// Stand-in for the Umeng app-exchange SDK (an ad service): its listener types.
package com.umeng.newxp.controller;

import android.view.View;

public class XpListenersCenter {
	public enum FitType {
		OPEN, DOWNLOAD, BROWSE, PHONE, NEW
	}

	public interface AdapterListener {
		void onFitType(View itemview, FitType fitType);
	}
}
