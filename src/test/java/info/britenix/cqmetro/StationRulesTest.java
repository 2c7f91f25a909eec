/*
 * Checks station rules held by StationManager, Station and Line: nearest-station search, loading a
 * city database that holds bad rows, and names chosen by locale. The nearest-station test fills
 * the singleton's mStation list directly and clears it at the end, so its stations do not remain
 * in the shared instance. The load test launches the app first so the unpacked database and icons
 * exist, then edits them before calling loadAllStations.
 */
package info.britenix.cqmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import info.britenix.cqmetro.models.Line;
import info.britenix.cqmetro.models.Station;
import info.britenix.cqmetro.util.Constants;
import info.britenix.cqmetro.util.StationManager;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationRulesTest {

	/**
	 * Builds a station whose names are fixed in simplified, traditional and English forms. Only
	 * the id and coordinates vary.
	 */
	private static Station station(String id, double lat, double lng) {
		Station s = new Station();
		s.setStationID(id);
		s.setNameChs("较场口");
		s.setNameCht("較場口");
		s.setNameEn("Jiaochangkou");
		s.setLatitude(lat);
		s.setLongitude(lng);
		return s;
	}

	@Test
	public void closestStationSkipsUnlocatedStationsAndRejectsNegativeFixes() {
		StationManager sm = StationManager.getSingleton();
		sm.mStation.clear();
		// Station 1 at (-1, -1) counts as having no location and must be skipped. From (29.56,
		// 106.58), station 2 is 0.01 off on both axes and station 3 is 0.04 and 0.08 off, so
		// station 2 wins.
		sm.mStation.add(station("1", -1, -1));
		sm.mStation.add(station("2", 29.55, 106.57));
		sm.mStation.add(station("3", 29.60, 106.50));
		assertEquals("2", sm.getClosestStation(29.56, 106.58).getStationID());
		// A negative latitude gives no station at all.
		assertNull(sm.getClosestStation(-29.56, 106.58));
		sm.mStation.clear();
	}

	@Test
	public void rowsOfUnknownLinesAndUndecodableLogosDoNotStopTheLoad() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppDriver.waitForStart(AppDriver.launch());
		String city = Constants.getDataPath(context) + "/5/";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(city + "5.rgd", null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("DELETE FROM LineSet");
		db.execSQL("INSERT INTO LineSet VALUES (?, 0), (?, 1)", new Object[] { "9", "2" });
		db.execSQL("INSERT INTO LineStation (ID, LineID) VALUES (?, ?)", new Object[] { "9901", "9" });
		db.execSQL("UPDATE LineInfo SET Logo = ? WHERE ID = ?", new Object[] { new byte[0], "1" });
		db.close();
		new File(city + "5_b/icon_l_1.png").delete();
		StationManager sm = StationManager.getSingleton();
		sm.loadAllStations("5", context);
		assertTrue(sm.getLineByID("2").getCircle());
		assertEquals("较场口", sm.getStationByID("3").getNameChs());
	}

	@Test
	public void stationNameFollowsTheLocaleLikeLineNames() {
		Context context = RuntimeEnvironment.getApplication();
		Station s = station("1", 0, 0);
		Configuration conf = context.getResources().getConfiguration();
		// Locales as a configuration holds them: equal to the constants, not the same objects.
		conf.locale = new Locale("zh", "TW");
		// zh-TW picks the traditional name and English picks the English name, as Line does for
		// its name. German has no name of its own and falls back to simplified Chinese.
		assertEquals("較場口", s.getName(context));
		conf.locale = new Locale("en");
		assertEquals("Jiaochangkou", s.getName(context));
		Line line = new Line();
		line.setNameEn("Line 1");
		assertEquals("Line 1", line.getName(context));
		conf.locale = Locale.GERMAN;
		assertEquals("较场口", s.getName(context));
	}
}
