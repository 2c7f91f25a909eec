// Stand-in for the Baidu location SDK: the client's options; only the scan span is used.
package com.baidu.location;

public class LocationClientOption {
	int scanSpan;

	public void setOpenGps(boolean open) {
	}

	/**
	 * Ignored here; the SDK converts fixes to this coordinate type.
	 */
	public void setCoorType(String type) {
	}

	public void setScanSpan(int millis) {
		scanSpan = millis;
	}

	public void setPriority(int priority) {
	}

	public void disableCache(boolean disable) {
	}
}
