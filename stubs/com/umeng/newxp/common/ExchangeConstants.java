// Stand-in for the Umeng app-exchange SDK (an ad service): its settings.
package com.umeng.newxp.common;

public class ExchangeConstants {
	public static boolean CONTAINER_AUTOEXPANDED = false;
}
