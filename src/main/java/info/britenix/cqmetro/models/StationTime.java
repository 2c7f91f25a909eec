package info.britenix.cqmetro.models;

import android.view.View;

/**
 * First and last trains at one station on one line: fTime/lTime in the forward direction,
 * fBTime/lBTime backward, and whether the station is the line's first (F), last (L), a middle (N)
 * or a one-way (NFL) stop.
 */
public class StationTime {
	private String stationID;
	private String lineID;
	/**
	 * Set apart from lineID; nothing here keeps the two matching.
	 */
	private Line lineBelong;
	private String fTime; // 正方向首班车
	private String lTime; // 正方向末班车
	private String fBTime; // 反方向首班车
	private String lBTime; // 反方向末班车
	/**
	 * Compared as a text code, one of F, L, N or NFL.
	 */
	private String firstOrLastSta;
	/**
	 * A View holds its Context, so a StationTime keeping its row keeps that screen alive while the
	 * StationTime lives.
	 */
	private View scheduleView; // 已生成的时刻表行

	public String getStationID() {
		return stationID;
	}

	public void setStationID(String stationID) {
		this.stationID = stationID;
	}

	public String getLineID() {
		return lineID;
	}

	public void setLineID(String lineID) {
		this.lineID = lineID;
	}

	public Line getLineBelong() {
		return lineBelong;
	}

	public void setLineBelong(Line lineBelong) {
		this.lineBelong = lineBelong;
	}

	public String getfTime() {
		return fTime;
	}

	public void setfTime(String fTime) {
		this.fTime = fTime;
	}

	public String getlTime() {
		return lTime;
	}

	public void setlTime(String lTime) {
		this.lTime = lTime;
	}

	public String getfBTime() {
		return fBTime;
	}

	public void setfBTime(String fBTime) {
		this.fBTime = fBTime;
	}

	public String getlBTime() {
		return lBTime;
	}

	public void setlBTime(String lBTime) {
		this.lBTime = lBTime;
	}

	public String getFirstOrLastSta() {
		return firstOrLastSta;
	}

	public void setFirstOrLastSta(String firstOrLastSta) {
		this.firstOrLastSta = firstOrLastSta;
	}

	public View getScheduleView() {
		return scheduleView;
	}

	public void setScheduleView(View scheduleView) {
		this.scheduleView = scheduleView;
	}
}
