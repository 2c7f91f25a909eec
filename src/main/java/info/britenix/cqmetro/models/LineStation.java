/*
 * Describes one stop on one line: its station and line IDs, a route-specific ID, a direction flag,
 * neighbouring station IDs, door side, first and last train times and an order code. It also keeps
 * a lazily created list of the lines it has been linked to.
 */
package info.britenix.cqmetro.models;

import java.io.Serializable;
import java.util.ArrayList;

public class LineStation implements Serializable {

	private static final long serialVersionUID = 8086530645062671997L;

	/**
	 * Stays null until the first addLineBelongsTo call, so getLinesBelongsTo returns null for a
	 * stop that was never linked.
	 */
	private ArrayList<Line> linesBelongsTo;
	private String stationID; // 车站号
	private String lineID; // 线路号
	private String lineStationRouteID; // 线路站点ID
	private boolean direction; // 方向 以前到车站号较小的方向为正方向，0为负方向，1为正方向
	private String prevStaID; // 前一站点
	private String NextStaID; // 后一站点
	private String doorOpen; // 哪边开门
	private String fTime; // 首班车
	private String lTime; // 末班车
	private String orderID; // 定义排序码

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

	public String getLineStationRouteID() {
		return this.lineStationRouteID;
	}

	public void setLineStationRouteID(String lineStationRouteID) {
		this.lineStationRouteID = lineStationRouteID;
	}

	public boolean getDirection() {
		return direction;
	}

	public void setDirection(boolean direction) {
		this.direction = direction;
	}

	public String getPrevStaID() {
		return prevStaID;
	}

	public void setPrevStaID(String prevStaID) {
		this.prevStaID = prevStaID;
	}

	public String getNextStaID() {
		return NextStaID;
	}

	public void setNextStaID(String nextStaID) {
		NextStaID = nextStaID;
	}

	public String getDoorOpen() {
		return doorOpen;
	}

	public void setDoorOpen(String doorOpen) {
		this.doorOpen = doorOpen;
	}

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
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

	/**
	 * Skips lines already present in the list.
	 */
	public void addLineBelongsTo(Line line) {
		if (null == linesBelongsTo) {
			linesBelongsTo = new ArrayList<Line>();
		}
		// contains uses Line.equals, inherited from ArrayList, which compares entries one by one.
		// Two distinct Line objects holding the same stops in the same order count as duplicates,
		// and so do two empty lines, so only the first one is kept.
		if (!linesBelongsTo.contains(line)) {
			linesBelongsTo.add(line);
		}
	}

	/**
	 * Returns the field itself, so changes a caller makes to the list change this stop's
	 * membership.
	 */
	public ArrayList<Line> getLinesBelongsTo() {
		return this.linesBelongsTo;
	}

}
