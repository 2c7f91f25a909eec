/*
 * Holds one step of a computed journey: the starting line stop and its line, fare strings for
 * several ticket kinds, interchange and time figures, and a station name and action text. Every
 * value is stored and returned as given, with no parsing or arithmetic.
 */
package info.britenix.cqmetro.models;

public class Route{

	/**
	 * The field shares its type's name. Java reads the bare name as the field inside expressions
	 * and as the type inside declarations, so both uses compile here.
	 */
	private LineStation LineStation; // 起点Position
	private Line line;
	/**
	 * Fares, counts and times are kept as strings exactly as supplied, with no numeric check.
	 */
	private String student; // 学生票价
	private String adult; // 成人票价
	private String conce; // 优惠票价
	private String interchange; // 换乘次数
	private String mintime; // 分钟数
	private String total; // 花费时间
	private String adultsjt; // 成人票价单程票
	private String concesjt; // 优惠票价单程票
	/**
	 * These two start as "" while every other field starts null, so they only read as null if a
	 * caller sets null.
	 */
	private String staName = "";
	private String action = "";

	public String getStaName() {
		return staName;
	}

	public void setStaName(String staName) {
		this.staName = staName;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Line getLine() {
		return line;
	}

	public void setLine(Line line) {
		this.line = line;
	}

	public String getAdultsjt() {
		return adultsjt;
	}

	public void setAdultsjt(String adultsjt) {
		this.adultsjt = adultsjt;
	}

	public String getStudent() {
		return student;
	}

	public void setStudent(String student) {
		this.student = student;
	}

	public String getAdult() {
		return adult;
	}

	public void setAdult(String adult) {
		this.adult = adult;
	}

	public String getConce() {
		return conce;
	}

	public void setConce(String conce) {
		this.conce = conce;
	}

	public String getConcesjt() {
		return concesjt;
	}

	public void setConcesjt(String concesjt) {
		this.concesjt = concesjt;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public String getInterchange() {
		return interchange;
	}

	public void setInterchange(String interchange) {
		this.interchange = interchange;
	}

	public String getMintime() {
		return mintime;
	}

	public void setMintime(String mintime) {
		this.mintime = mintime;
	}

	public LineStation getLineStation() {
		return LineStation;
	}

	public void setLineStation(LineStation lineSta) {
		this.LineStation = lineSta;
	}

}
