package info.britenix.cqmetro.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths of the city data, unpacking of the data package, and small helpers shared by the screens.
 */
public class Constants {

	/** Version of the data package bundled in the assets (its marker file is 5/6.30). */
	public static final float ASSET_DATA_VERSION = 6.30f;

	private static String sDataPath;
	private static String sPhoneIMEI;
	private static boolean sIsNotifyUpdate = false;

	/** The city data folder under the app's files. */
	public static String getDataPath(Context context) {
		// Also stores the path, which getSd_data_path returns.
		sDataPath = context.getFilesDir().getAbsolutePath() + "/data";
		return sDataPath;
	}

	/** The same folder as getDataPath, as last asked for. */
	public static String getSd_data_path() {
		// Null until getDataPath has been called once.
		return sDataPath;
	}

	public static String getCachePath(Context context) {
		return context.getCacheDir().getAbsolutePath();
	}

	public static void setPhoneIMEI(String imei) {
		sPhoneIMEI = imei;
	}

	public static boolean getIsNotifyUpdate() {
		return sIsNotifyUpdate;
	}

	public static void setIsNotifyUpdate(boolean notified) {
		sIsNotifyUpdate = notified;
	}

	/**
	 * True when the unpacked data is at least as new as the package in the assets, so it may be
	 * kept.
	 */
	public static boolean isNewVer(Context context, int cityId, float localVersion) {
		// Only the version is compared: 6.30 is kept, 6.29 is not.
		return localVersion >= ASSET_DATA_VERSION;
	}

	/**
	 * Writes a time as HH:MM: "6:05" and "605" give "06:05", hours past midnight wrap ("24:10"
	 * gives "00:10"). A null or empty time gives "".
	 */
	public static String correctTime(String time) {
		if (time == null)
			return "";
		// The last two digits are the minutes and any before them the hour: "6:05" becomes 605,
		// six hours and five minutes.
		String digits = time.replaceAll("[^0-9]", "");
		if (digits.length() == 0)
			return "";
		// More than nine or ten digits overflow int and throw NumberFormatException.
		int value = Integer.parseInt(digits);
		return String.format("%02d:%02d", value / 100 % 24, value % 100);
	}

	/** Unpacks <data>/<cityId>.zip, then the map pages in its <cityId>/<cityId>_b.zip. */
	public static void extractStationFile(Context context, int cityId) {
		String dataPath = getDataPath(context);
		// For city 5: data/5.zip first, then data/5/5_b.zip into data/5/5_b, but only when the
		// outer zip gave entries.
		if (extractZipFile(dataPath + "/" + cityId + ".zip", cityId, context, false) > 0)
			extractZipFile(dataPath + "/" + cityId + "/" + cityId + "_b.zip", cityId, context, true);
	}

	/**
	 * Unpacks a zip into the data folder, or, for an inner zip, into <cityId>_b beside it. Returns
	 * the city ID, or 0 when the zip is missing or damaged.
	 */
	public static int extractZipFile(String zipPath, int cityId, Context context, boolean inner) {
		File target = inner ? new File(new File(zipPath).getParent(), cityId + "_b") : new File(getDataPath(context));
		int entries = 0;
		byte[] buffer = new byte[8192];
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
			try {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					File file = new File(target, entry.getName());
					entries++;
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					// Folders are made for files whose folder entry comes later or is absent.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					int n;
					while ((n = zis.read(buffer)) > 0)
						out.write(buffer, 0, n);
					out.close();
				}
			} finally {
				zis.close();
			}
		} catch (IOException e) {
			return 0;
		}
		// A zip without entries gives 0, as a damaged one does.
		return entries > 0 ? cityId : 0;
	}

	public static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		// listFiles is null for a plain file, which ends the recursion there.
		if (files != null)
			for (File f : files)
				deleteDir(f);
		dir.delete();
	}

	/** Downloads an image; null when it cannot be had. */
	public static byte[] getImage(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		// Any other status gives null without reading; connection and read failures throw
		// IOException.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			return null;
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	/**
	 * Asks the update server for the latest app; its URL when that is newer than 6.29, "" when
	 * not, "networkerr" when the server cannot be reached (the rule of Setting's own check).
	 */
	public static String getLatestVersionUrl() {
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 3000);
		HttpConnectionParams.setSoTimeout(params, 3000);
		try {
			HttpResponse response = client.execute(new HttpGet("http://api.transit.example:/android/updateapk/?city=5"));
			// A non-200 reply gives an empty body, which the JSON parser rejects, so the result is
			// "".
			String body = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? EntityUtils.toString(response.getEntity()) : "";
			JSONObject jsonObj = new JSONObject(body);
			String version = jsonObj.getString("ver");
			// The first character is the major number and everything from index 2 the minor:
			// "6.30" gives 6 and 30, newer; "6.29" is not.
			int ver = Integer.parseInt(version.substring(0, 1));
			if (ver < 6 || ver == 6 && Double.parseDouble(version.substring(2)) <= 29)
				return "";
			return jsonObj.getString("url");
		} catch (ClientProtocolException e) {
			return "";
		} catch (IOException e) {
			return "networkerr";
		} catch (JSONException e) {
			return "";
		} finally {
			// Runs on every return, releasing the client's connections.
			client.getConnectionManager().shutdown();
		}
	}
}
