// Stand-in for the Umeng app-exchange SDK (an ad service): the data service, which loads nothing.
package com.umeng.newxp.controller;

public class ExchangeDataService {
	public ExchangeDataService(String slotId) {
	}
}
