package info.britenix.cqmetro.models;

import android.graphics.Bitmap;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One deal near a station, read from the deals server's JSON. The image download state is -1
 * before a download (or after a failed one), 0 while downloading and 1 when the image is there.
 */
public class DianpingDeal implements Serializable {

	/**
	 * Fixed, so a change to the class body does not by itself make earlier serialized deals
	 * unreadable.
	 */
	private static final long serialVersionUID = -3290427145830186913L;

	private String id = "";
	private String title = "";
	private String description = "";
	private String price = "0";
	private int distance;
	private String simageurl = "";
	private String url = "";
	private long vendorid;
	private String vendorname = "";
	private Station station;
	private int downloadImageState = -1;
	private int trydownloadcount;
	/**
	 * Transient: a deserialized deal has a null image and list row, whatever its download state
	 * says.
	 */
	private transient Bitmap dealimage;
	private transient View listitemView;

	/**
	 * The placeholder row shown while a station's deals load: its title is "progress".
	 */
	public DianpingDeal(String id) {
		this.id = id;
		this.title = "progress";
	}

	public DianpingDeal(JSONObject json, Station station) {
		this.station = station;
		// optString gives "" and optInt 0 for a missing key, so missing fields read as empty, not
		// null.
		id = json.optString("deal_id");
		title = json.optString("title");
		description = json.optString("description");
		// A deal without a current price keeps "0".
		price = json.optString("current_price", "0");
		distance = json.optInt("distance");
		simageurl = json.optString("s_image_url");
		url = json.optString("deal_h5_url");
		JSONArray businesses = json.optJSONArray("businesses");
		// Only the first business is kept; with none, vendorid stays 0 and vendorname "".
		if (businesses != null && businesses.length() > 0) {
			vendorid = businesses.optJSONObject(0).optLong("id");
			vendorname = businesses.optJSONObject(0).optString("name");
		}
	}

	public String getID() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	public int getDistance() {
		return distance;
	}

	public String getSimageurl() {
		return simageurl;
	}

	public String getUrl() {
		return url;
	}

	public long getVendorid() {
		return vendorid;
	}

	public String getVendorname() {
		return vendorname;
	}

	public Station getStation() {
		return station;
	}

	public void setStation(Station station) {
		this.station = station;
	}

	public int getDownloadImageState() {
		return downloadImageState;
	}

	/**
	 * State 0 marks a started download, which counts one try.
	 */
	public void setDownloadImageState(int state) {
		// Every call with 0 counts, so setting 0 twice counts two tries.
		if (state == 0)
			trydownloadcount++;
		downloadImageState = state;
	}

	public int getTrydownloadcount() {
		return trydownloadcount;
	}

	public Bitmap getDealimage() {
		return dealimage;
	}

	public void setDealimage(Bitmap dealimage) {
		this.dealimage = dealimage;
	}

	public View getListitemView() {
		return listitemView;
	}

	public void setListitemView(View listitemView) {
		this.listitemView = listitemView;
	}
}
