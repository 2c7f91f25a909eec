package info.britenix.cqmetro.models;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.Serializable;
import java.util.Locale;

/**
 * One station row: its names in each language, its position on the earth and on the map page, and
 * how often deals near it were asked for.
 */
public class Station implements Serializable {

	/**
	 * Fixed, so a change to the class body does not by itself make earlier serialized stations
	 * unreadable.
	 */
	private static final long serialVersionUID = 2716845107452201331L;

	private String stationID; // 车站号
	private String nameChs; // 中文名
	private String nameCht; // 繁體中文名
	private String nameEn; // 英文名
	private String namePY; // 拼音
	private double latitude;
	private double longitude;
	private int position;
	private int mapX; // 地图上的位置
	private int mapY;
	private boolean inConstruction; // 是否在建
	private int tryGetDealCount; // 获取团购信息的次数
	private int dianpingPage; // 已获取的团购信息页

	public String getStationID() {
		return stationID;
	}

	public void setStationID(String stationID) {
		this.stationID = stationID;
	}

	/**
	 * Same locale rule as Line.getName: Locale.TRADITIONAL_CHINESE and Locale.ENGLISH select the Cht
	 * and En names, every other locale the Chs name.
	 */
	public String getName(Context context) {
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		Locale locale = config.locale;
		// Locale.equals compares language, country and variant: zh_TW matches the first test, but
		// en_US and zh_HK match neither and fall to the Chs name.
		if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
			return nameCht;
		} else if (locale.equals(Locale.ENGLISH)) {
			return nameEn;
		}
		return nameChs;
	}

	public String getNameChs() {
		return nameChs;
	}

	public void setNameChs(String nameChs) {
		this.nameChs = nameChs;
	}

	public void setNameCht(String nameCht) {
		this.nameCht = nameCht;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public String getNamePY() {
		return namePY;
	}

	public void setNamePY(String namePY) {
		this.namePY = namePY;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getMapX() {
		return mapX;
	}

	public void setMapX(int mapX) {
		this.mapX = mapX;
	}

	public int getMapY() {
		return mapY;
	}

	public void setMapY(int mapY) {
		this.mapY = mapY;
	}

	public boolean getInConstruction() {
		return inConstruction;
	}

	public void setInConstruction(boolean inConstruction) {
		this.inConstruction = inConstruction;
	}

	public int getTryGetDealCount() {
		return tryGetDealCount;
	}

	/**
	 * Each call counts one more request for deals; nothing here lowers the count.
	 */
	public void TriedGetDeal() {
		tryGetDealCount++;
	}

	public int getDianpingPage() {
		return dianpingPage;
	}

	public void setDianpingPage(int dianpingPage) {
		this.dianpingPage = dianpingPage;
	}
}
