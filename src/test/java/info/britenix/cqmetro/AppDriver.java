package info.britenix.cqmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import info.britenix.cqmetro.activities.AddCommentActivity;
import info.britenix.cqmetro.activities.BriteNixLoading;
import info.britenix.cqmetro.activities.MetroMap;
import info.britenix.cqmetro.activities.StationMapActivity;
import info.britenix.cqmetro.util.CityManager;
import info.britenix.cqmetro.util.Constants;
import info.britenix.cqmetro.util.StationManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Drives the app as a user does: a location fix, the launcher, the activities it starts. */
public final class AppDriver {
	private AppDriver() {
	}

	/** Gives the device a GPS fix, as the location stand-in reads it. */
	public static void fixNear(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		// Stamped with the current time, as a fresh fix is.
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** Launches the app as a new process would: the city and station singletons start empty. */
	public static BriteNixLoading launch() throws ReflectiveOperationException {
		// Static singletons outlive a single test, so each launch clears them as a new process
		// would start.
		for (Class<?> singleton : new Class<?>[] { StationManager.class, CityManager.class }) {
			Field field = singleton.getDeclaredField("mSingleton");
			field.setAccessible(true);
			field.set(null, null);
		}
		// Reset as well, as a new process would have it.
		Constants.setIsNotifyUpdate(false);
		return Robolectric.buildActivity(BriteNixLoading.class).setup().get();
	}

	/** Runs the main looper until the activity has started another one (15 s at most). */
	public static Intent waitForStart(Activity from) throws InterruptedException {
		// 150 rounds of 100 ms make the 15 s limit.
		for (int i = 0; i < 150; i++) {
			// Runs what the main looper has due; background threads progress during the sleep.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(100);
		}
		throw new AssertionError("nothing was started");
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Lets the main looper's clock run on, as time passes for a user. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the app's threads and main looper run until done holds (8 s at most). */
	public static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// 80 rounds of 100 ms make the 8 s limit; the final assert reports a timeout.
		for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			// Moves the looper clock on so delayed posts that are due get run.
			idleFor(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Starts the stand-in server, gives a fix by 较场口 and opens the map as the launcher does. */
	public static MetroMap openMap() throws Exception {
		StubServer.startOnce();
		fixNear(29.5531, 106.5742);
		return open(MetroMap.class, waitForStart(launch()));
	}

	/** A tap on the map page, which reaches the app as a navigation. */
	public static void tap(MetroMap map, String navigation) {
		WebView web = (WebView) map.findViewById(R.id.webView1);
		// The page itself runs no script here, so the navigation is handed straight to the
		// screen's WebViewClient.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///map/" + navigation);
	}

	/** Follows a station's info link on the map page to the station screen. */
	public static StationMapActivity openStation(MetroMap map, String id) {
		tap(map, "stationInfo-" + id);
		// Takes the started intent off the queue; if the tap started nothing it is null.
		return open(StationMapActivity.class, shadowOf(map).getNextStartedActivity());
	}

	/** Waits for the notice that a posted tip awaits review; its OK closes the tip screen. */
	public static void confirmPostedTip(AddCommentActivity add) throws InterruptedException {
		// ProgressDialog is an AlertDialog too, so the wait skips it for the notice that follows.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// The tip screen must stay open until OK is pressed.
		assertFalse(add.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(add::isFinishing);
	}

	/** Clicks a view and opens the activity that the click starts, which must be of the type. */
	public static <T extends Activity> T follow(Activity from, int clicked, Class<T> type) {
		from.findViewById(clicked).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		// A wrong target fails here by name instead of inside open.
		assertEquals(type.getName(), next.getComponent().getClassName());
		return open(type, next);
	}
}
