package info.britenix.cqmetro.activities;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps the open activities that register themselves, so that exit() can finish them all.
 */
public class MyApplication {

	private static MyApplication mInstance;
	private final ArrayList<Activity> mActivities = new ArrayList<Activity>();

	/**
	 * Synchronized, so two threads asking first still share one instance.
	 */
	public static synchronized MyApplication getInstance() {
		if (mInstance == null) {
			mInstance = new MyApplication();
		}
		return mInstance;
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	/** Finishes every registered activity; the process itself is left to the system. */
	public void exit() {
		for (Activity activity : mActivities) {
			activity.finish();
		}
		// Emptied so that a later exit() finishes none of these again.
		mActivities.clear();
	}
}
