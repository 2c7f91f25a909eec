/*
 * Models a metro line as an ordered list of its LineStation entries, plus descriptive fields.
 * These cover names in three languages, colour, two icons, the first and last station IDs, hide
 * and circle flags, a line type and an order code. The two lookups scan the list from the start
 * and return the first entry whose station ID or route ID matches, or null. Because the class is
 * an ArrayList, two Line objects holding the same entries in the same order are equal under
 * equals, whatever their other fields say.
 */
package info.britenix.cqmetro.models;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Locale;

public class Line extends ArrayList<LineStation> {

	private static final long serialVersionUID = -655466406353541558L;

	private String id; // 线路ID
	private String nameChs; // 中文名
	private String nameCht; // 繁體中文名
	private String nameEn; // 英文名
	/**
	 * Set separately from the list; nothing here keeps it equal to size().
	 */
	private int numSta; // LINE上的站点数

	private String color; // 线路颜色
	private Bitmap bitmap; // 线路导航图标1
	private String nameIcon; // 线路导航图标2

	private String oriStaID; // 起点站
	private String desStaID; // 终点站

	private boolean isHide; // 是否隐藏
	private String lineType; // 地跟还是地面
	private String orderID; // 顺序ID

	private boolean isCircle; // 是否环线

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNameChs() {
		return nameChs;
	}

	public void setNameChs(String name) {
		this.nameChs = name;
	}

	public String getNameCht() {
		return nameCht;
	}

	public void setNameCht(String name) {
		this.nameCht = name;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String name) {
		this.nameEn = name;
	}

	public String getName(Context context) {
		// Every branch below overwrites this, so an unset variant yields null, not the empty
		// string.
		String name = "";
		Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        Locale locale = config.locale;
        // Exact match only: zh_TW selects the traditional name and plain "en" the English one,
        // while en_US or zh_HK fall to the simplified name.
        if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
        	name = this.getNameCht();
        } else if(locale.equals(Locale.ENGLISH)) {
        	name = this.getNameEn();
        } else {
        	name = this.getNameChs();
        }
		return name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getNameIcon() {
		return nameIcon;
	}

	public void setNameIcon(String nameicon) {
		nameIcon = nameicon;
	}

	public String getOriStaID() {
		return oriStaID;
	}

	public void setOriStaID(String oriStaID) {
		this.oriStaID = oriStaID;
	}

	public String getDesStaID() {
		return desStaID;
	}

	public void setDesStaID(String desStaID) {
		this.desStaID = desStaID;
	}

	public int getNumSta() {
		return numSta;
	}

	public void setNumSta(int numSta) {
		this.numSta = numSta;
	}

	public boolean getHide() {
		return isHide;
	}

	public void setHide(boolean isHide) {
		this.isHide = isHide;
	}

	public String getLineType() {
		return lineType;
	}

	public void setLineType(String lineType) {
		this.lineType = lineType;
	}

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public boolean getCircle() {
		return isCircle;
	}

	public void setCircle(boolean isCircle) {
		this.isCircle = isCircle;
	}

	/**
	 * Scans in list order and returns the first hit, or null for an empty list or no match. Each
	 * entry's station ID has equals called on it, so entries need non-null IDs, while a null
	 * argument simply never matches.
	 */
	public LineStation getLineStationByID(String id) {
		LineStation lineStation = null;
		for (int i = 0; i < this.size(); i++) {
			if (this.get(i).getStationID().equals(id)) {
				lineStation = this.get(i);
				break;
			}
		}
		return lineStation;
	}

	/**
	 * Works the same way as getLineStationByID but matches the route-specific ID and returns one
	 * entry, the first in list order.
	 */
	public LineStation getLineStationsByRouteID(String id) {
		LineStation lineStation = null;
		for (int i = 0; i < this.size(); i++) {
			if (this.get(i).getLineStationRouteID().equals(id)) {
				lineStation = this.get(i);
				break;
			}
		}
		return lineStation;
	}

	@Override
	public boolean contains(Object o) {
		LineStation p = null;
		boolean isContains = false;
		for (int i = 0; i < this.size(); i++) {
			p = this.get(i);
			if (p.equals(o)) {
				isContains = true;
				break;
			}
		}
		return isContains;
	}
}
