/*
 * Shows the preference screen from the XML resource, backed by the shared preferences named in
 * Common. It then adds a category of matching checkboxes built from the server's list of the
 * user's preferences. Each checkbox change is sent straight to the server through AppHelper.
 */
package brasavik.partyfinder.gui;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

import brasavik.partyfinder.R;
import brasavik.partyfinder.dal.AppHelper;
import brasavik.partyfinder.dal.Common;
import brasavik.partyfinder.dal.NetHelper;
import brasavik.partyfinder.http.ResponseListener;

public class AppSettings extends PreferenceActivity implements ResponseListener {
	private PreferenceCategory inlinePrefCat;
	private Preference.OnPreferenceChangeListener onchg;
	/**
	 * Captured when the activity is constructed, so later changes to the current user are not seen
	 * here.
	 */
	private int userid = Common.CurrentUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       getPreferenceManager().setSharedPreferencesName(Common.PREFS_NAME);
       addPreferencesFromResource(R.xml.prefereces);

       PreferenceScreen s = getPreferenceScreen();

       // Inline preferences
       inlinePrefCat = new PreferenceCategory(this);
       inlinePrefCat.setTitle("Matching preferences");
       s.addPreference(inlinePrefCat);

       onchg = new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference pr, Object newValue) {
				CheckBoxPreference cb = (CheckBoxPreference)pr;
				String key = pr.getKey();
				// Keys are "pref_" plus the server Id, so skipping five characters gives the id,
				// e.g. "pref_12" yields 12.
				int keyid = new Integer(key.substring(5));
				// The listener runs before the checkbox stores the new value, so the negated
				// current state is the state being set.
				boolean z = !cb.isChecked();
				AppHelper.SetPreference(userid, keyid, z);
				return true;
			}
       };

       AppHelper.GetUserPreferences(userid,this);
	}

	@Override
	public void onResponseReceived(HttpResponse response) {
		try {
			// Each array item needs Id, Name and C; a missing field throws and stops the loop,
			// leaving the checkboxes already added in place.
			JSONArray a= NetHelper.GetAjaxArray(response.getEntity());
			for(int i=0;i<a.length();i++) {
				JSONObject o = a.getJSONObject(i);
				  CheckBoxPreference togglePref = new CheckBoxPreference(this);
				  togglePref.setKey("pref_"+ o.getInt("Id"));
				  togglePref.setTitle(o.getString("Name"));
				  togglePref.setSummary("Summary for: " + o.getString("Name"));
				  togglePref.setChecked(o.getBoolean("C"));
				  togglePref.setOnPreferenceChangeListener(onchg);
				  inlinePrefCat.addPreference(togglePref);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
