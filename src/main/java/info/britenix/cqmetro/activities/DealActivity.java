/*
 * Looks up the deal named by the intent's "deal" extra in the DianpingDealManager singleton, shows
 * its title, loads its page in the WebView, and closes on the back button or when no deal matches.
 */
package info.britenix.cqmetro.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import info.britenix.cqmetro.R;
import info.britenix.cqmetro.models.DianpingDeal;
import info.britenix.cqmetro.util.DianpingDealManager;

/**
 * Shows one deal, given by its ID in the "deal" extra: its title and its page.
 */
public class DealActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android refuses window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deal);

		// An unknown ID gives null, and the activity then finishes before any view is filled.
		DianpingDeal deal = DianpingDealManager.getSingleton().getDealByID(getIntent().getExtras().getString("deal"));
		if (deal == null) {
			finish();
			return;
		}
		TextView tvTitle = (TextView) findViewById(R.id.tvtitle);
		tvTitle.setText(deal.getTitle());
		WebView wbvDeal = (WebView) findViewById(R.id.wbvDeal);
		// A plain WebViewClient keeps links and redirects inside this WebView instead of handing
		// them to a browser app.
		wbvDeal.setWebViewClient(new WebViewClient());
		wbvDeal.loadUrl(deal.getUrl());

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
