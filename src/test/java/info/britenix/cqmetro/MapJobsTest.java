/*
 * Drives the metro map activity under Robolectric, and the @Before method opens a fresh map
 * through AppDriver.openMap before every test. Tests tap stations by their page ids, then read the
 * route table, text views, dialogs and the intents the map starts. One test swaps StubServer's
 * properties and restores them in a finally block, and another pauses and resumes the activity.
 * Answers that arrive after a tap returns, such as deals, updates and location marks, are awaited
 * with AppDriver.waitFor, idleFor or short sleep loops.
 */
package info.britenix.cqmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import info.britenix.cqmetro.activities.MetroMap;
import info.britenix.cqmetro.activities.StationMapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import stubserver.StubServer;

/** J2, J3, J10, J11: the jobs on the metro map, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	/**
	 * Reopened before every test, so each test begins on an unselected map.
	 */
	private MetroMap map;

	@Before
	public void startTheApp() throws Exception {
		map = AppDriver.openMap();
	}

	private String text(int id) {
		// Casts the view found by id to TextView, so the id must name a text view inside the map's
		// layout.
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	private static String cell(TableLayout table, int row) {
		// Returns the text of the last child in the given TableRow, the cell that holds a station
		// name or a leg description. Rows alternate station, leg, station, so a route with k legs
		// has 2k + 1 rows.
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(((TableRow) table.getChildAt(row)).getChildCount() - 1)).getText().toString();
	}

	@Test
	public void tappingDestinationThenOriginShowsTheRouteWithItsTransfer() {
		// The first tap sets the destination and the prompt then asks for the origin. The second
		// tap completes the pair and builds the route.
		AppDriver.tap(map, "selectStation-10");
		assertEquals("从哪里到曾家岩？", text(R.id.wheretowhere));
		AppDriver.tap(map, "selectStation-2");
		TableLayout table = (TableLayout) map.findViewById(R.id.tbRoute);
		// One transfer gives two legs, so 2 × 2 + 1 = 5 rows. Its 1 stop plus 3 stops make the
		// total of 4 in the summary line.
		assertEquals(5, table.getChildCount());
		assertEquals("小什字", cell(table, 0));
		assertEquals("1号线(鹅岭方向) 经过1站", cell(table, 1));
		assertEquals("较场口", cell(table, 2));
		assertEquals("2号线(曾家岩方向) 经过3站", cell(table, 3));
		assertEquals("曾家岩", cell(table, 4));
		assertEquals("从小什字到曾家岩，共4站,换乘1次,约17分钟到达,单程票¥3", text(R.id.turn_to_result_tv));
		assertEquals(" 06:33", text(R.id.tvfirsttime));
		assertEquals("单程票: 成人 ¥3 优惠 ¥1.5", text(R.id.price));
		// The card's adult fare is 3 × 0.75 = 2.25, and its concession fare is half of that,
		// 1.125. The single ticket's concession fare is half of 3.
		assertEquals("畅通卡: 成人 ¥2.25 优惠 ¥1.125 学生 ¥1.5", text(R.id.price_card));
	}

	@Test
	public void routeBackOnOneLineHeadsToItsOrigin() {
		AppDriver.tap(map, "selectStation-4"); // destination 七星岗
		AppDriver.tap(map, "selectStation-6"); // origin 鹅岭, the line's far end
		TableLayout table = (TableLayout) map.findViewById(R.id.tbRoute);
		assertEquals(3, table.getChildCount());
		assertEquals("1号线(朝天门方向) 经过2站", cell(table, 1));
		assertEquals(" 06:30", text(R.id.tvfirsttime));
	}

	@Test
	public void myLocationBecomesTheOriginOfTheChosenDestination() {
		AppDriver.tap(map, "selectStation-6");
		// The location button makes the station nearest AppDriver's fix the origin for the
		// destination already picked.
		map.findViewById(R.id.mylocation_btn).performClick();
		assertTrue(text(R.id.turn_to_result_tv).startsWith("从较场口到鹅岭"));
		map.findViewById(R.id.location_img).performClick();
		// Everything after '?' is stripped, so only the geo scheme and the coordinates are
		// compared.
		assertEquals("geo:29.553,106.574", shadowOf(map).getNextStartedActivity().getData().toString().replaceAll("\\?.*", ""));
	}

	@Test
	public void aNewerAppOnTheUpdateServerGivesTheUpdateDialog() throws Exception {
		java.util.Properties newer = StubServer.load("stubs/stubserver/server.properties");
		// A higher app.version on the server should make a second map instance offer the update
		// dialog.
		newer.setProperty("app.version", "6.30.1");
		StubServer.start(newer);
		try {
			MetroMap second = AppDriver.open(MetroMap.class, map.getIntent());
			android.app.AlertDialog dialog = null;
			// Polls up to 50 times, sleeping 100 ms and idling the looper each time, which gives
			// the dialog about five seconds. If it never appears, dialog stays null and the next
			// line fails.
			for (int i = 0; i < 50 && (dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()) == null; i++) {
				Thread.sleep(100);
				AppDriver.idleFor(10);
			}
			assertEquals("有新版本可用，是否下载？", shadowOf(dialog).getMessage().toString());
			// Accepting the dialog should start the store listing from the second map instance.
			dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
			AppDriver.idleFor(10);
			assertEquals("market://details?id=com.rguidemetro.chinese", shadowOf(second).getNextStartedActivity().getDataString());
		} finally {
			// Restores the default properties even after a failed assertion, so later tests meet
			// the normal server.
			StubServer.start(StubServer.load("stubs/stubserver/server.properties"));
		}
	}

	@Test
	public void aStationWithNoRouteGivesTheNoRouteDialog() {
		// Stations 11 and 1 are a pair with no route between them, so the map answers with a
		// dialog instead of a table.
		AppDriver.tap(map, "selectStation-11");
		AppDriver.tap(map, "selectStation-1");
		assertEquals("没有找到线路", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void stationInfoLinkOpensTheStationScreen() {
		AppDriver.tap(map, "stationInfo-3");
		assertEquals(StationMapActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Taps a station and waits until the deal bar names it. It then idles 400 ms so the slide
	 * animation has ended before the caller reads the bar's position.
	 */
	private View pickAndWaitForItsDeal(String station, String name) throws InterruptedException {
		AppDriver.tap(map, "selectStation-" + station);
		AppDriver.waitFor(() -> name.equals(text(R.id.dpstation)));
		AppDriver.idleFor(400);
		return map.findViewById(R.id.dianpingdeal);
	}

	@Test
	public void pickingAStationSlidesInTheNearestDeal() throws Exception {
		View bar = pickAndWaitForItsDeal("3", "较场口");
		assertEquals("距离29m", text(R.id.dpdistance));
		assertEquals("¥29.9", text(R.id.dpdealprice));
		bar.performClick();
		// The deal screen receives the picked station's id as the stationid extra.
		assertEquals("3", shadowOf(map).getNextStartedActivity().getStringExtra("stationid"));

		View cancel = map.findViewById(R.id.cancel_sel);
		// The cancel button must sit inside route_area.
		assertSame(map.findViewById(R.id.route_area), cancel.getParent());
		cancel.performClick();
		AppDriver.idleFor(400);
		// Once cancelled, the bar has slid up out of view (bottom at or above 0). A new pick
		// brings it back down (top below 0).
		assertTrue(bar.getBottom() <= 0);
		assertTrue(pickAndWaitForItsDeal("8", "黄花园").getTop() > 0);
	}

	@Test
	public void backOnThePlainMapAsksBeforeLeaving() {
		// Both the down and the up event are sent, as a real key press would send them.
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(map.getString(R.string.exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Back only asks for confirmation through the exit dialog. The activity keeps running
		// until the user answers.
		assertFalse(map.isFinishing());
	}

	@Test
	public void theNearestStationIsFollowedAgainWhenTheMapComesBack() throws Exception {
		Instrumentation user = ShadowInstrumentation.getInstrumentation();
		user.callActivityOnPause(map);
		user.callActivityOnStop(map);
		Thread.sleep(3500); // the map's position polling sees it stopped
		user.callActivityOnRestart(map);
		user.callActivityOnStart(map);
		user.callActivityOnResume(map);
		// The map should resume following position after the restart and mark the station by this
		// new fix. The wait passes only when the page receives that station's mark call.
		AppDriver.fixNear(29.549, 106.54); // by 鹅岭
		AppDriver.idleFor(5000);
		WebView web = (WebView) map.findViewById(R.id.webView1);
		AppDriver.waitFor(() -> "javascript:displayMyStation('1120#1260')".equals(shadowOf(web).getLastLoadedUrl()));
	}
}
