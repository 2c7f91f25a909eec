/*
 * Covers the screens reached from the map: the name search, the station picker, the station screen
 * with its deals, timetable and exit map, and the tip posting screen. Each test starts from a
 * fresh map opened in @Before and reaches its screen the way the app does, through
 * AppDriver.follow, openStation or the intent the previous screen started. Assertions read views,
 * adapters, toasts and started intents. Steps that depend on the network use StubServer, which one
 * test stops and restarts to see the error toast. AppDriver.waitFor covers data that loads after a
 * click.
 */
package info.britenix.cqmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import info.britenix.cqmetro.activities.MetroMap;
import info.britenix.cqmetro.activities.AddCommentActivity;
import info.britenix.cqmetro.activities.SearchStarAndEndActivity;
import info.britenix.cqmetro.activities.SearchStationActivity;
import info.britenix.cqmetro.activities.StationMapActivity;
import info.britenix.cqmetro.adapters.CommentAdapter;
import info.britenix.cqmetro.util.Constants;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;


/** J4 to J9: the screens the map opens, each from where the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {
	/**
	 * Reopened before every test.
	 */
	private MetroMap map;

	@Before
	public void startTheApp() throws Exception {
		map = AppDriver.openMap();
	}

	@Test
	public void searchingByNameLoadsTheRouteOnTheMap() {
		SearchStarAndEndActivity search = AppDriver.follow(map, R.id.search_img, SearchStarAndEndActivity.class);
		EditText start = (EditText) search.findViewById(R.id.edit_str), end = (EditText) search.findViewById(R.id.edit_end);
		// The start field is prefilled with the station nearest the device fix.
		assertEquals("我的位置:较场口", start.getText().toString());
		// A misspelled destination is refused with a toast and the screen stays open. Only the
		// exact name finishes the search and draws a 3-row route on the map.
		end.setText("曾家岩x");
		search.findViewById(R.id.finish_back_main_btn).performClick();
		assertEquals("终点站名有误", ShadowToast.getTextOfLatestToast());
		end.setText("曾家岩");
		search.findViewById(R.id.finish_back_main_btn).performClick();
		assertTrue(search.isFinishing());
		assertEquals(3, ((TableLayout) map.findViewById(R.id.tbRoute)).getChildCount());
		assertTrue(((TextView) map.findViewById(R.id.turn_to_result_tv)).getText().toString().startsWith("从较场口到曾家岩"));
	}

	@Test
	public void suggestionsListEachStationOnceAndTheLetterListJumpsToItsGroup() {
		SearchStarAndEndActivity search = AppDriver.follow(map, R.id.search_img, SearchStarAndEndActivity.class);
		EditText end = (EditText) search.findViewById(R.id.edit_end);
		// One typed character filters the suggestions. A count of 2 checks that each matching
		// station is listed once, and the end icon stays in its error state while the text is not
		// a full station name.
		end.setText("口");
		ListView suggestions = (ListView) search.findViewById(R.id.search_list_Result);
		assertEquals(2, suggestions.getAdapter().getCount());
		assertEquals(R.drawable.icon_end_err, shadowOf(((android.widget.ImageView) search.findViewById(R.id.end_img)).getDrawable()).getCreatedFromResId());

		search.findViewById(R.id.img_search_end).performClick();
		// Builds the picker from the intent the search screen started and runs it through setup.
		// The controller is kept so the test can destroy the picker later.
		ActivityController<SearchStationActivity> opened = Robolectric.buildActivity(SearchStationActivity.class, shadowOf(search).getNextStartedActivity()).setup();
		SearchStationActivity list = opened.get();
		ListView stations = (ListView) list.findViewById(R.id.list_view);
		// Position 2 is a group header row, which shows the letter D.
		assertEquals("D", ((TextView) stations.getAdapter().getView(2, null, stations).findViewById(R.id.tv_alpha)).getText().toString());
		View letters = list.findViewById(R.id.MyLetterListView01);
		long now = android.os.SystemClock.uptimeMillis();
		// The touch lands at height × 9.5 / 26, the middle of slot index 9 of 26 equal letter
		// slots, which is J. Its x of 5 keeps it inside the strip.
		letters.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, letters.getHeight() * 9.5f / 26, 0));
		// Selection jumps to position 8, the first row of the J group.
		assertEquals(8, stations.getSelectedItemPosition()); // the J group: 较场口
		// Tapping a station row fills the end field and closes the picker.
		stations.getAdapter().getView(3, null, stations).performClick();
		assertTrue(list.isFinishing());
		assertEquals("大溪沟", end.getText().toString());
		ShadowWindowManagerImpl windows = Shadow.extract(list.getSystemService(Context.WINDOW_SERVICE));
		// The letter overlay is a TextView added to the window manager while the picker lives.
		// Destroying the picker must take it down.
		assertTrue(windows.getViews().stream().anyMatch(v -> v instanceof TextView)); // the letter overlay
		opened.destroy();
		assertTrue(windows.getViews().stream().noneMatch(v -> v instanceof TextView));
		// With a valid name in the field, the end icon returns to its normal drawable.
		assertEquals(R.drawable.icon_end, shadowOf(((android.widget.ImageView) search.findViewById(R.id.end_img)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aTerminalShowsOneDirectionInItsTimetable() {
		// Station 1 is a line end, so its timetable has one row for the single direction trains
		// leave in.
		StationMapActivity station = AppDriver.openStation(map, "1");
		station.findViewById(R.id.scheduleexit).performClick();
		ListView schedule = (ListView) station.findViewById(R.id.lstschedule);
		assertEquals(1, schedule.getAdapter().getCount());
		View row = schedule.getAdapter().getView(0, null, schedule);
		assertEquals("鹅岭 方向", ((TextView) row.findViewById(R.id.tvDirection)).getText().toString());
		// The first and last train times share one view, separated by " / ".
		assertEquals("06:30 / 22:30", ((TextView) row.findViewById(R.id.tvFLTime)).getText().toString());
	}

	@Test
	public void stationScreenShowsDealsTimetableAndExitMap() throws Exception {
		StationMapActivity station = AppDriver.openStation(map, "3");
		assertEquals("较场口", ((TextView) station.findViewById(R.id.metroname)).getText().toString());
		final ListView list = (ListView) station.findViewById(android.R.id.list);
		// Deals load after the screen opens, so the test waits until the list holds more than one
		// item.
		AppDriver.waitFor(() -> list.getAdapter().getCount() > 1);
		info.britenix.cqmetro.models.DianpingDeal first = (info.britenix.cqmetro.models.DianpingDeal) list.getAdapter().getItem(0);
		assertEquals("较场口电影票", first.getTitle());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("¥29.9", ((TextView) row.findViewById(R.id.tvdistance)).getText().toString());

		station.findViewById(R.id.go_map_img).performClick();
		station.findViewById(R.id.scheduleexit).performClick();
		ListView schedule = (ListView) station.findViewById(R.id.lstschedule);
		// An interchange station has one timetable row per line, hence 2.
		assertEquals(2, schedule.getAdapter().getCount());
		View line1 = schedule.getAdapter().getView(0, null, schedule);
		assertEquals("鹅岭  方向", ((TextView) line1.findViewById(R.id.tvDirection1)).getText().toString());
		assertEquals("06:36 / 22:36", ((TextView) line1.findViewById(R.id.tvFLTime1)).getText().toString());
		// The exit map view loads the page for station 3 from the unpacked stainfo files.
		assertTrue(shadowOf((android.webkit.WebView) station.findViewById(R.id.wbvStationMap)).getLastLoadedUrl().endsWith("stainfo/sta_3.htm"));
	}

	@Test
	public void aStationMissingFromTheExitMapsHasABlankExitMap() throws Exception {
		// Overwrites the city's exit-map archive with one holding a single one-byte image for
		// station 1 and no page. Station 1 then has no exit map page, and the view must show
		// about:blank.
		File zip = new File(Constants.getDataPath(map) + "/5/5_stainfo.zip");
		// Try-with-resources closes the stream so the archive is complete on disk before the
		// station screen reads it.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("stainfo/sta_1.png"));
			out.write(new byte[] { 1 });
		}
		StationMapActivity station = AppDriver.openStation(map, "1");
		assertEquals("about:blank", shadowOf((android.webkit.WebView) station.findViewById(R.id.wbvStationMap)).getLastLoadedUrl());
	}

	@Test
	public void aTipPostedAndLikedComesBackInTheStationsTips() throws Exception {
		StationMapActivity station = AppDriver.openStation(map, "8");
		// Switches the station screen to its tips tab, which holds the add button.
		station.findViewById(R.id.sta_strategy).performClick();
		AddCommentActivity add = AppDriver.follow(station, R.id.btnAddComment, AddCommentActivity.class);
		((EditText) add.findViewById(R.id.edtContent)).setText("太短");
		add.findViewById(R.id.btnOk).performClick();
		// Content under 10 characters is refused with a toast before anything is sent.
		assertEquals("攻略内容至少10个字", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.edtContent)).setText("黄花园站出口A旁边有好吃的酸辣粉");
		((EditText) add.findViewById(R.id.edtName)).setText("小李");
		// With the server down the post fails with a network error toast. StubServer.startOnce
		// brings it back, and the third click posts.
		StubServer.stop();
		add.findViewById(R.id.btnOk).performClick();
		AppDriver.waitFor(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
		StubServer.startOnce();
		add.findViewById(R.id.btnOk).performClick();
		AppDriver.confirmPostedTip(add);

		// Reopening the station reloads its tips from the server. The instanceof check keeps the
		// wait from passing on another adapter the list may hold first.
		station = AppDriver.openStation(map, "8");
		station.findViewById(R.id.sta_strategy).performClick();
		final ListView list = (ListView) station.findViewById(android.R.id.list);
		AppDriver.waitFor(() -> list.getAdapter() instanceof CommentAdapter && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("黄花园站出口A旁边有好吃的酸辣粉", ((TextView) row.findViewById(R.id.tvCommentContent)).getText().toString());
		row.findViewById(R.id.btnUp).performClick();
		AppDriver.waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		// After the like succeeds, the redrawn row's count must include 1.
		AppDriver.waitFor(() -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_good_nums)).getText().toString().contains("1"));
	}
}
