/*
 * Saves a Sina Weibo OAuth2 token's string and its expiry time under the keys "token" and
 * "expiresTime" in private preferences.
 */
package info.britenix.cqmetro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * Keeps the Sina Weibo access token in the "weibo_token" preferences.
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "weibo_token";

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("token", token.getToken());
		editor.putLong("expiresTime", token.getExpiresTime());
		// commit writes synchronously and returns only after the values are stored.
		editor.commit();
	}
}
