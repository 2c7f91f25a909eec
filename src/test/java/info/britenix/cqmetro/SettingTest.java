/*
 * Exercises the settings screen opened by the map's settings button: language choice, the app and
 * data update checks, and a full data-package update. @Before opens a fresh map and the Setting
 * activity it starts. @After restarts StubServer with the default properties, so changes from
 * serverWith or StubServer.stop end with each test. Server answers arrive after the click, so the
 * helpers and tests poll with 100 ms sleeps and looper idling.
 */
package info.britenix.cqmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import info.britenix.cqmetro.activities.MetroMap;
import info.britenix.cqmetro.activities.Setting;
import info.britenix.cqmetro.util.Constants;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** J9: the settings screen, opened from the map. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * Default server properties, which every restart begins from.
	 */
	private static final String SERVER = "stubs/stubserver/server.properties";
	private MetroMap map;
	private Setting setting;

	@Before
	public void openSettings() throws Exception {
		map = AppDriver.openMap();
		map.findViewById(R.id.set_img).performClick();
		setting = AppDriver.open(Setting.class, shadowOf(map).getNextStartedActivity());
	}

	@After
	public void restoreTheServer() throws Exception {
		StubServer.start(StubServer.load(SERVER));
	}

	/**
	 * Each call reloads the defaults before setting one key, so an earlier override does not carry
	 * into the next call.
	 */
	private static void serverWith(String key, String value) throws Exception {
		Properties p = StubServer.load(SERVER);
		p.setProperty(key, value);
		StubServer.start(p);
	}

	private String toastAfterClicking(int id) throws InterruptedException {
		// Resetting first keeps a toast from an earlier step from being returned. The wait is
		// capped at 100 × 100 ms, about ten seconds, and the method returns null if no toast
		// appears.
		ShadowToast.reset();
		setting.findViewById(id).performClick();
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(100);
			AppDriver.idleFor(10);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private String chooseLanguage(int which) {
		setting.findViewById(R.id.select_lag).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// which is the item index in the language dialog. The result is the language_key stored in
		// the SettingInfo preferences, or null if none was stored.
		return setting.getSharedPreferences("SettingInfo", Context.MODE_PRIVATE).getString("language_key", null);
	}

	@Test
	public void languageChangesTheTextsAtOnceAndReopensTheMap() {
		assertTrue(setting.findViewById(R.id.select_lag).getGlobalVisibleRect(new android.graphics.Rect()));
		assertEquals("简体中文", ((TextView) setting.findViewById(R.id.txtLanguage)).getText().toString());
		// Index 1 stores ZHT and index 0 stores ZHS. The label text updates at once, without
		// leaving the screen.
		assertEquals("ZHT", chooseLanguage(1));
		assertEquals("繁體中文", ((TextView) setting.findViewById(R.id.txtLanguage)).getText().toString());
		assertEquals("ZHS", chooseLanguage(0));
		chooseLanguage(2);
		assertEquals("English", ((TextView) setting.findViewById(R.id.txtLanguage)).getText().toString());
		// After index 2, resources resolve to English at once.
		assertEquals("Check for updates", setting.getString(R.string.checkupdate));
		setting.findViewById(R.id.back_main_btn).performClick();
		// Going back reopens the map rather than only finishing settings, so the map is rebuilt in
		// the chosen language.
		assertEquals(MetroMap.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateChecksAnswerFromTheServer() throws Exception {
		// Against the default server versions, both checks report that nothing is newer.
		assertEquals("已是最新版本", toastAfterClicking(R.id.update));
		assertEquals("数据包已是最新", toastAfterClicking(R.id.updatepackage));
		// A newer app.version makes the app check start a download intent for the apk, polled for
		// about ten seconds.
		serverWith("app.version", "6.30.1");
		setting.findViewById(R.id.update).performClick();
		Intent market = null;
		for (int i = 0; i < 100 && (market = shadowOf(setting).getNextStartedActivity()) == null; i++) {
			Thread.sleep(100);
			AppDriver.idleFor(10);
		}
		assertEquals("http://api.transit.example/android/app/cqmetro.apk", market.getDataString());
		// Dialogs are reset so an earlier one is not read. Since && binds tighter than ||, the
		// loop keeps going while a ProgressDialog is latest, and the 100-try cap applies only
		// while no dialog exists.
		ShadowAlertDialog.reset();
		serverWith("app.version", "6.30");
		setting.findViewById(R.id.updatepackage).performClick();
		AlertDialog apk = null;
		for (int i = 0; i < 100 && (apk = ShadowAlertDialog.getLatestAlertDialog()) == null || apk instanceof android.app.ProgressDialog; i++) {
			Thread.sleep(100);
			AppDriver.idleFor(10);
		}
		assertEquals("新版本 6.30", shadowOf(apk).getMessage().toString());
		// With the server stopped, both checks end in the network error toast.
		StubServer.stop();
		assertEquals("网络错误", toastAfterClicking(R.id.update));
		assertEquals("网络错误", toastAfterClicking(R.id.updatepackage));
	}

	@Test
	public void aNewerPackageIsDownloadedAndUnpackedInPlaceOfTheOld() throws Exception {
		// A marker in the city directory shows whether the old contents survive the update. After
		// unpacking it is gone and the new route page exists.
		File marker = new File(Constants.getDataPath(setting) + "/5/stale");
		assertTrue(marker.createNewFile());
		serverWith("package.version", "6.40");
		setting.findViewById(R.id.updatepackage).performClick();
		// Polls about ten seconds for the loaded toast, then asserts it so a timeout fails with
		// the actual text.
		for (int i = 0; i < 100 && !"新数据包已加载".equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(100);
			AppDriver.idleFor(10);
		}
		assertEquals("新数据包已加载", ShadowToast.getTextOfLatestToast());
		assertTrue(!marker.exists() && new File(Constants.getDataPath(setting) + "/5/5_b/route_map_v5.htm").exists());
		setting.findViewById(R.id.back_main_btn).performClick();
		assertEquals(MetroMap.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}
}
