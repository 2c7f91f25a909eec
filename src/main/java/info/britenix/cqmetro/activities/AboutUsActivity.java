/*
 * Shows an about screen whose back button closes it, and reports each visit to Flurry as a session
 * with one event. When CityManager reports no city name, the screen instead starts BriteNixLoading
 * and finishes before any button is wired.
 */
package info.britenix.cqmetro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.util.CityManager;

/**
 * Screen with a back button; if no city is selected it redirects to BriteNixLoading and closes
 * itself instead.
 */
public class AboutUsActivity extends Activity {

	private CityManager mCM;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_us);

		mCM = CityManager.getSingleton();
		// A null city name sends the user to BriteNixLoading, and the back button is then never
		// wired.
		if (mCM.getCityName(this) == null) {
			Intent intent = new Intent();
			intent.setClass(AboutUsActivity.this, BriteNixLoading.class);
			startActivity(intent);
			finish();
		} else {

			Button setBt = (Button) findViewById(R.id.btnBack_about);
			setBt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The session opened here is closed in onStop, so start and end stay paired.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("关于我们页面");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
