package info.britenix.cqmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.Configuration;

import org.robolectric.RuntimeEnvironment;

import info.britenix.cqmetro.models.Station;
import info.britenix.cqmetro.util.StationManager;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationRulesTest {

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
		sm.mStation.add(station("1", -1, -1));
		sm.mStation.add(station("2", 29.55, 106.57));
		sm.mStation.add(station("3", 29.60, 106.50));
		assertEquals("2", sm.getClosestStation(29.56, 106.58).getStationID());
		assertNull(sm.getClosestStation(-29.56, 106.58));
		sm.mStation.clear();
	}

	@Test
	public void stationNameFollowsTheLocaleLikeLineNames() {
		Context context = RuntimeEnvironment.getApplication();
		Station s = station("1", 0, 0);
		Configuration conf = context.getResources().getConfiguration();
		conf.locale = Locale.TRADITIONAL_CHINESE;
		assertEquals("較場口", s.getName(context));
		conf.locale = Locale.ENGLISH;
		assertEquals("Jiaochangkou", s.getName(context));
		conf.locale = Locale.GERMAN;
		assertEquals("较场口", s.getName(context));
	}
}
