/*
 * Robolectric tests that relaunch the app before each test and drive the map, station, favourites
 * and share screens through AppDriver. They check that kept stations, routes and tips are listed
 * in Favorite and can be opened, liked and deleted. They also check that a shared route reaches
 * Sina Weibo, Tencent Weibo or the system chooser. Deletions are confirmed by reading the
 * preference files for city 5 directly.
 */
package info.britenix.cqmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import info.britenix.cqmetro.activities.AddCommentActivity;
import info.britenix.cqmetro.activities.Favorite;
import info.britenix.cqmetro.activities.MetroMap;
import info.britenix.cqmetro.activities.QQWeiboActivity;
import info.britenix.cqmetro.activities.ShareToAllActivity;
import info.britenix.cqmetro.activities.StationMapActivity;
import info.britenix.cqmetro.activities.XinlangWeiboActivity;
import info.britenix.cqmetro.adapters.CommentAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.tencent.weibo.webview.OAuthV1AuthorizeWebView;


/** J7 and J8: the kept stations, routes and tips, and sharing them. */
@RunWith(RobolectricTestRunner.class)
public class KeptAndSharedTest {
	private MetroMap map;

	@Before
	public void startTheApp() throws Exception {
		map = AppDriver.openMap();
	}

	/**
	 * With a null convertView the adapter builds a fresh row, so the text reflects the adapter's
	 * data at call time.
	 */
	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Long-presses the row, confirms with the latest dialog's OK, then idles the looper so the
	 * deletion's posted work runs before the asserts; the position also serves as the row ID.
	 */
	private static void longPressAndConfirm(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idleFor(10);
	}

	@Test
	public void keptStationsRoutesAndTipsAreListedOpenedAndDeleted() {
		// Keeps station 10 from its own screen, then selects 10 and 2 on the map, keeps that route
		// and clears the selection.
		StationMapActivity station = AppDriver.openStation(map, "10");
		station.findViewById(R.id.fav_img).performClick();
		AppDriver.tap(map, "selectStation-10");
		AppDriver.tap(map, "selectStation-2");
		map.findViewById(R.id.favTo_img).performClick();
		map.findViewById(R.id.cancel_sel).performClick();

		Favorite favorite = AppDriver.follow(map, R.id.fav_img, Favorite.class);
		ListView list = (ListView) favorite.findViewById(android.R.id.list);
		// Exactly one station is expected, so keeping the route must not add a row to the station
		// tab.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("曾家岩", rowText(list, 0, R.id.search_item_name));

		// The route tab reuses the same ListView with another adapter.
		favorite.findViewById(R.id.route).performClick();
		assertEquals("小什字 - 曾家岩", rowText(list, 0, R.id.tv_route));
		// Clearing the map's selection first means the row click alone must draw the route.
		map.findViewById(R.id.cancel_sel).performClick();
		list.getAdapter().getView(0, null, list).performClick();
		// Opening a kept route closes Favorite and fills the map's route table with 5 rows.
		assertTrue(favorite.isFinishing());
		assertEquals(5, ((TableLayout) map.findViewById(R.id.tbRoute)).getChildCount());
		longPressAndConfirm(list, 0);
		// The preference file name ends in the city ID, 5.
		assertTrue(map.getSharedPreferences("favorite_Route_5", Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aTipKeptOnTheStationScreenIsListedLikedAndDeletedInFavourites() throws Exception {
		StationMapActivity station = AppDriver.openStation(map, "4");
		station.findViewById(R.id.sta_strategy).performClick();
		AddCommentActivity add = AppDriver.follow(station, R.id.btnAddComment, AddCommentActivity.class);
		((EditText) add.findViewById(R.id.edtContent)).setText("七星岗站出口B可以走到通远门城墙");
		((EditText) add.findViewById(R.id.edtName)).setText("小张");
		add.findViewById(R.id.btnOk).performClick();
		// Waits for the review notice and its OK. Reopening the station screen then loads the tip
		// list afresh.
		AppDriver.confirmPostedTip(add);
		station = AppDriver.openStation(map, "4");
		station.findViewById(R.id.sta_strategy).performClick();
		final ListView tips = (ListView) station.findViewById(android.R.id.list);
		// The tips arrive asynchronously from the StubServer, so the test waits until the list's
		// adapter is a CommentAdapter holding the one posted tip.
		AppDriver.waitFor(() -> tips.getAdapter() instanceof CommentAdapter && tips.getAdapter().getCount() == 1);
		// imgunFav on a tip row keeps that tip in favourites.
		tips.getAdapter().getView(0, null, tips).findViewById(R.id.imgunFav).performClick();

		Favorite favorite = AppDriver.follow(map, R.id.fav_img, Favorite.class);
		favorite.findViewById(R.id.strategy).performClick();
		ListView list = (ListView) favorite.findViewById(android.R.id.list);
		assertEquals("七星岗", rowText(list, 0, R.id.tv_station_name));
		assertEquals("七星岗站出口B可以走到通远门城墙", rowText(list, 0, R.id.tvCommentContent));
		// The commenter's name is followed by today's date in yyyy-MM-dd form.
		assertEquals("小张 " + java.time.LocalDate.now(), rowText(list, 0, R.id.tvCommenterAndTime));
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnUp).performClick();
		// A like given in Favorite shows on the station screen's tip list, whose freshly built row
		// reads "1" once the async like has gone through.
		AppDriver.waitFor(() -> "1".equals(rowText(tips, 0, R.id.tv_good_nums)));
		longPressAndConfirm(list, 0);
		assertTrue(map.getSharedPreferences("favorite_Strategy_5", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	/**
	 * Selects the route 10 to 2, then taps share; follow asserts that ShareToAllActivity was
	 * started.
	 */
	private ShareToAllActivity shareTheRoute() {
		AppDriver.tap(map, "selectStation-10");
		AppDriver.tap(map, "selectStation-2");
		return AppDriver.follow(map, R.id.shareTo_img, ShareToAllActivity.class);
	}

	@Test
	public void sharingGoesToSinaTencentOrAnotherApp() {
		ShareToAllActivity share = shareTheRoute();
		XinlangWeiboActivity sina = AppDriver.follow(share, R.id.btn_share_weibo, XinlangWeiboActivity.class);
		assertTrue(((EditText) sina.findViewById(R.id.edtContent)).getText().toString().contains("曾家岩"));
		// A Sina token is already in "weibo_token", the file AccessTokenKeeper writes, so this
		// screen can send at once.
		assertNotNull(sina.getSharedPreferences("weibo_token", Context.MODE_PRIVATE).getString("token", null));
		sina.findViewById(R.id.btnSend).performClick();
		// Idling lets the send's posted result run before the toast is read.
		AppDriver.idleFor(10);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertTrue(sina.isFinishing());

		share = shareTheRoute();
		share.findViewById(R.id.btn_share_other).performClick();
		// The chooser carries the ACTION_SEND intent under EXTRA_INTENT.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("小什字"));
	}

	@Test
	public void tencentAuthorisesTheFirstTimeOnlyThenSends() {
		ShareToAllActivity share = shareTheRoute();
		share.findViewById(R.id.btn_share_weibo_qq).performClick();
		Intent toTencent = shadowOf(share).getNextStartedActivity();
		QQWeiboActivity qq = AppDriver.open(QQWeiboActivity.class, toTencent);
		Intent authorise = shadowOf(qq).getNextStartedActivity();
		OAuthV1AuthorizeWebView web = AppDriver.open(OAuthV1AuthorizeWebView.class, authorise);
		// Hands the authorise screen's result back to QQWeiboActivity, as the system would when
		// that screen closes.
		shadowOf(qq).receiveResult(authorise, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		SharedPreferences kept = qq.getSharedPreferences("QQWeibo", Context.MODE_PRIVATE);
		assertNotNull(kept.getString("accessToken", null));

		// A second open with the same intent must not start authorisation, because the token is
		// now kept.
		QQWeiboActivity again = AppDriver.open(QQWeiboActivity.class, toTencent);
		assertNull(shadowOf(again).getNextStartedActivity());
		again.findViewById(R.id.btnSend).performClick();
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertTrue(again.isFinishing());
		// Only the instance that sent finishes; the earlier one stays open.
		assertFalse(qq.isFinishing());
	}
}
