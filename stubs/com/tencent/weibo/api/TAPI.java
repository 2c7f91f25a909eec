// Stand-in for the Tencent Weibo SDK (posting): nothing leaves the machine; a post with an access
// token is answered as sent.
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv1.OAuthV1;

public class TAPI {
	public TAPI(String oauthVersion) {
	}

	public String add(OAuthV1 oAuth, String format, String content, String clientIp) throws Exception {
		if (oAuth.getOauthToken() == null || oAuth.getOauthTokenSecret() == null)
			return "{\"ret\":3,\"msg\":\"no token\"}";
		return "{\"ret\":0,\"msg\":\"ok\"}";
	}

	public void shutdownConnection() {
	}
}
