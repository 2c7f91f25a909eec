/*
 * Checks the launch path: the splash started by AppDriver.launch unpacks the bundled city package
 * into the data path and starts the map, which loads its route page and then marks the device
 * position. AppDriver.waitForStart returns the intent the splash starts, and the tests then open
 * the map from it or inspect the files left behind. Relaunches within one test show that the
 * package copy is skipped while the unpacked data is current and redone when the version in
 * citylist.json is older. Constants' unzip and time formatting helpers are checked directly.
 */
package info.britenix.cqmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import info.britenix.cqmetro.activities.ActivityFactory;
import info.britenix.cqmetro.activities.BriteNixLoading;
import info.britenix.cqmetro.activities.MetroMap;
import info.britenix.cqmetro.util.CityManager;
import info.britenix.cqmetro.util.Constants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J1: the splash unpacks the bundled data and opens the map at the station nearest the fix. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashUnpacksTheDataAndOpensTheMapAtTheNearestStation() throws Exception {
		AppDriver.fixNear(29.5531, 106.5742); // by 较场口
		BriteNixLoading loading = AppDriver.launch();
		// The factory's static field must hold the splash instance that was launched.
		assertEquals(loading, ActivityFactory.britenixLoading);
		Intent toMap = AppDriver.waitForStart(loading);
		assertEquals(MetroMap.class.getName(), toMap.getComponent().getClassName());
		assertTrue(loading.isFinishing());

		String data = Constants.getDataPath(RuntimeEnvironment.getApplication());
		assertEquals("重庆", CityManager.getSingleton().getCityName(loading));

		Constants.setIsNotifyUpdate(true); // no update check: its answer would reach the page at any time
		MetroMap map = AppDriver.open(MetroMap.class, toMap);
		assertTrue(new File(data + "/5/5_b/route_map_0.png").length() > 0);
		assertTrue(new File(data + "/5/5_b/icon_l_2.png").length() > 0);
		WebView web = (WebView) map.findViewById(R.id.webView1);
		// The map first loads the unpacked route page by file URL. After 1500 ms of idling, the
		// last load is the script call that shows the position.
		assertEquals("file://" + data + "/5/5_b/route_map_v5.htm", shadowOf(web).getLastLoadedUrl());
		AppDriver.idleFor(1500);
		assertEquals("javascript:showMyLocation()", shadowOf(web).getLastLoadedUrl());
		assertNotNull(map);
	}

	@Test
	public void unpackedDataIsKeptUnlessOlderThanTheBundledPackage() throws Exception {
		AppDriver.waitForStart(AppDriver.launch());
		String data = Constants.getDataPath(RuntimeEnvironment.getApplication());
		File copied = new File(data + "/5.zip");
		// Removes the copied zip, then relaunches with current data. The copy is not redone, so
		// the file stays absent.
		assertTrue(copied.delete());
		AppDriver.waitForStart(AppDriver.launch());
		assertFalse(copied.exists());

		File cities = new File(data + "/5/citylist.json");
		// Lowering the recorded version from 6.30 to 6.29 makes the unpacked data older than the
		// bundle. The next launch copies and unpacks again, and the local version reads 6.30.
		Files.write(cities.toPath(), new String(Files.readAllBytes(cities.toPath()), StandardCharsets.UTF_8)
				.replace("\"6.30\"", "\"6.29\"").getBytes(StandardCharsets.UTF_8));
		AppDriver.waitForStart(AppDriver.launch());
		assertTrue(copied.exists());
		assertEquals("6.30", CityManager.getSingleton().getLocalVersion());
	}

	@Test
	public void dataThatCannotBeCopiedIsReportedOnTheSplash() throws Exception {
		String data = Constants.getDataPath(RuntimeEnvironment.getApplication());
		assertTrue(new File(data + "/5.zip").mkdirs()); // the copy cannot write its zip
		AppDriver.launch();
		// The failure reaches the user as a toast on the splash.
		AppDriver.waitFor(() -> "Error occured while preparing data.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aDamagedPackageIsReportedAsNotUnpacked() throws Exception {
		File damaged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "5.zip");
		Files.write(damaged.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		// Both a file that is not a zip and a missing path return 0.
		assertEquals(0, Constants.extractZipFile(damaged.getPath(), 5, RuntimeEnvironment.getApplication(), false));
		assertEquals(0, Constants.extractZipFile(damaged.getPath() + ".missing", 5, RuntimeEnvironment.getApplication(), false));
	}

	@Test
	public void timetableTimesAreWrittenAsHoursAndMinutes() {
		// Three digits such as "605" become 06:05, an hour of 24 wraps to 00, and null gives an
		// empty string.
		assertEquals("06:05", Constants.correctTime("605"));
		assertEquals("06:05", Constants.correctTime("6:05"));
		assertEquals("00:10", Constants.correctTime("24:10"));
		assertEquals("", Constants.correctTime(null));
	}
}
