/*
 * Refreshes a shared autocomplete list each time the station search field gains or loses focus. On
 * focus it reads the field's text, keeps only the part after a colon when there is one, and asks
 * the station manager for stations whose names contain it. The result, or an empty list on blur or
 * empty input, goes to the search screen with the field itself.
 */
package info.britenix.cqmetro.listeners;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import info.britenix.cqmetro.activities.ActivityFactory;
import info.britenix.cqmetro.models.Station;
import info.britenix.cqmetro.util.StationManager;

import java.util.ArrayList;

public class SearchStationAutoCompleteOnClickListener implements View.OnFocusChangeListener {
	private EditText mParent;
	private Context mContext;
	private StationManager mSM;
	
	public SearchStationAutoCompleteOnClickListener(EditText parent, Context context, StationManager sm) {
		mParent = parent;
		mContext = context;
		mSM = sm;
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		ArrayList<Station> stations;
		// Losing focus never queries; it always sends an empty list for this field.
		if (!hasFocus) {
			stations = new ArrayList<Station>();
		} else {
			String sInput = mParent.getText().toString();
			// "A:B" splits to ["A","B"] and only "B" is searched, but "A:" splits to ["A"], so the
			// whole text "A:" is kept.
			if (sInput.contains(":")) {
				String[] splitted = sInput.split(":");
				if (splitted.length > 1) {
					sInput = splitted[1];
				}
			}
			if (sInput.length() != 0) {
				stations = mSM.getAllStationNameContains(sInput, mContext);
			} else {
				stations = new ArrayList<Station>();
			}
		}
		ActivityFactory.searchStarAndEnd.setAutoCompleteListContent(stations, mParent);
		// Runs on every focus change, whether focus was gained or lost.
		mParent.setTextColor(Color.BLACK);
	}

}
