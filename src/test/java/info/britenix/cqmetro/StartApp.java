package info.britenix.cqmetro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import info.britenix.cqmetro.activities.MetroMap;
import info.britenix.cqmetro.util.CityManager;
import info.britenix.cqmetro.util.StationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The start runner (README: mvn -B -q test -Dtest=StartApp): starts the stand-in server, gives the
 * device a fix by 较场口, launches the app from its launcher activity and prints what the map shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.startOnce();
		AppDriver.fixNear(29.5531, 106.5742);
		// Waits for the splash to start the map, and returns the intent it used.
		Intent toMap = AppDriver.waitForStart(AppDriver.launch());
		MetroMap map = AppDriver.open(MetroMap.class, toMap);
		WebView web = (WebView) map.findViewById(R.id.webView1);
		System.out.println("city:            " + CityManager.getSingleton().getCityName(map));
		System.out.println("map page loaded: " + shadowOf(web).getLastLoadedUrl());
		// A missing position extra gives -1, and a negative fix finds no station, so getName would
		// then fail.
		System.out.println("nearest station: " + StationManager.getSingleton()
				.getClosestStation(toMap.getDoubleExtra("latitude", -1), toMap.getDoubleExtra("longitude", -1)).getName(map));
		// Idles so the map can mark the nearest station on the page.
		AppDriver.idleFor(1500);
		System.out.println("map marks it:    " + shadowOf(web).getLastLoadedUrl());
	}
}
