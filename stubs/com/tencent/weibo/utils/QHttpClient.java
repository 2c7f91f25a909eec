// Stand-in for the Tencent Weibo SDK: its HTTP connection, which is never opened.
package com.tencent.weibo.utils;

public class QHttpClient {
	public void shutdownConnection() {
	}
}
