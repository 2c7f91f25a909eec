/*
 * Rebuilds the city list from a JSON file on each parse call, copying each object's fields into a
 * City and remembering the entry whose ID matches as current. Apart from getCityName, every getter
 * calls the current city directly. They need a parse that found the ID first; otherwise
 * mCurrentCity is null and they throw NullPointerException. Being an ArrayList itself, the manager
 * is the list that callers iterate.
 */
package info.britenix.cqmetro.util;

import android.content.Context;

import info.britenix.cqmetro.models.City;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the cities of the unpacked data package and the current one. Until
 * parseLocationCityList has read the city list there is no current city and getCityName is null.
 */
public class CityManager extends ArrayList<City> {

	private static final long serialVersionUID = 5519254300938522707L;
	public static final String CITY_LIST_FILE = "citylist.json";

	/**
	 * Created by the first getSingleton call and kept for the process; the tests reset it through
	 * reflection to mimic a fresh start.
	 */
	private static CityManager mSingleton = null;
	private City mCurrentCity;

	private CityManager() {
	}

	public static CityManager getSingleton() {
		if (mSingleton == null) {
			mSingleton = new CityManager();
		}
		return mSingleton;
	}

	/**
	 * Reads <data>/<cityId>/citylist.json and makes the city with that ID current. A missing or
	 * damaged file leaves the list empty and no city current.
	 */
	public void parseLocationCityList(Context context, int cityId) {
		// Clearing first makes a second parse replace the list rather than append to it, and a
		// failed read leaves it empty rather than stale.
		this.clear();
		mCurrentCity = null;
		// Example: a data path of .../files/data and cityId 5 give .../files/data/5/citylist.json.
		File file = new File(Constants.getDataPath(context) + "/" + cityId + "/" + CITY_LIST_FILE);
		try {
			// Reads the whole file as UTF-8 and parses it as a JSON array; a top-level object
			// instead of an array throws JSONException.
			JSONArray cities = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			for (int i = 0; i < cities.length(); i++) {
				// getJSONObject and the getString/getInt/getDouble calls throw on a missing key or
				// wrong type, so one incomplete entry ends the loop. Cities added before it stay
				// in the list.
				JSONObject o = cities.getJSONObject(i);
				City city = new City();
				city.setCityID(o.getInt("id"));
				city.setCityNameChs(o.getString("cityChs"));
				city.setCityNameZht(o.getString("cityZht"));
				city.setCityNameEn(o.getString("cityEn"));
				city.setMetroNameChs(o.getString("metroChs"));
				city.setMetroNameZht(o.getString("metroZht"));
				city.setMetroNameEn(o.getString("metroEn"));
				city.setCardNameChs(o.getString("cardChs"));
				city.setCardNameZht(o.getString("cardZht"));
				city.setCardNameEn(o.getString("cardEn"));
				city.setCurrency(o.getString("currency"));
				city.setFileName(o.getString("file"));
				city.setLocalVersion(o.getString("version"));
				// The JSON numbers are read as doubles and narrowed to float.
				city.setRateCard((float) o.getDouble("rateCard"));
				city.setRateStudent((float) o.getDouble("rateStudent"));
				city.setRateConce((float) o.getDouble("rateConce"));
				city.setRateCardConce((float) o.getDouble("rateCardConce"));
				this.add(city);
				// If two entries share the ID, the later one becomes current.
				if (city.getCityID() == cityId)
					mCurrentCity = city;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getCityName(Context context) {
		// The only getter that tolerates no current city.
		return mCurrentCity == null ? null : mCurrentCity.getCityName(context);
	}

	public int getCityID() {
		return mCurrentCity.getCityID();
	}

	public String getCardName(Context context) {
		return mCurrentCity.getCardName(context);
	}

	public String getCurrency() {
		return mCurrentCity.getCurrency();
	}

	public String getLocalVersion() {
		return mCurrentCity.getLocalVersion();
	}

	public float getRateCard() {
		return mCurrentCity.getRateCard();
	}

	public float getRateStudent() {
		return mCurrentCity.getRateStudent();
	}

	public float getRateConce() {
		return mCurrentCity.getRateConce();
	}

	public float getRateCardConce() {
		return mCurrentCity.getRateCardConce();
	}
}
