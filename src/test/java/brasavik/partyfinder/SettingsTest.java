/*
 * Opens AppSettings from MapTab's menu and taps its preferences. Local settings such as
 * "useservice" and "cnote" must land in the "pfPref" shared preferences. Items keyed "pref_N",
 * loaded from the server, must add and remove preference N on the server for the logged-in user.
 */
package brasavik.partyfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brasavik.partyfinder.gui.AppSettings;
import brasavik.partyfinder.gui.MapTab;
import partyserver.PartyServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** Taps the preference with that key in the settings' list. */
	private static void tap(AppSettings settings, String key) {
		// The row view passed is the child at the same index as the item, which matches only while
		// the list shows its rows from position 0.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Preference && key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
				list.performItemClick(list.getChildAt(i), i, i);
		// Idling runs what the click posted, such as opening an edit dialog.
		Host.idle();
	}

	private static AppSettings open(MapTab map) {
		Host.menu(map, R.id.usettings);
		// The settings item starts AppSettings by intent; it is built with that intent, and
		// setup() takes it through its lifecycle.
		Intent i = shadowOf(map).getNextStartedActivity();
		return Robolectric.buildActivity(AppSettings.class, i).setup().get();
	}

	@Test
	public void settingsAreKeptInPfPrefAndPreferencesToggleOnTheServer() throws Exception {
		PartyServer.User me = Host.loggedIn("me");
		PartyServer server = Host.server();
		MapTab map = Host.map(Host.launch(), Host.spot(), 10);
		AppSettings settings = open(map);
		SharedPreferences pf = RuntimeEnvironment.getApplication().getSharedPreferences("pfPref", Context.MODE_PRIVATE);

		tap(settings, "useservice");
		// The checkbox starts checked, so one tap stores false.
		assertFalse(pf.getBoolean("useservice", true));
		tap(settings, "cnote");
		((EditTextPreference) settings.findPreference("cnote")).getEditText().setText("Out dancing");
		// The typed note is saved only when the dialog's positive button is pressed.
		Host.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Out dancing", pf.getString("cnote", null));

		// The server numbers preferences 1 to size, so the key with the highest number shows that
		// the list from the server has been added.
		Host.waitFor(() -> settings.findPreference("pref_" + server.preferences.size()) != null);
		tap(settings, "pref_2");
		// The first tap selects preference 2 on the server and the second removes it, leaving me
		// with none, since me chose none before.
		Host.waitFor(() -> me.prefs.contains(2));
		tap(settings, "pref_2");
		Host.waitFor(() -> me.prefs.isEmpty());
		// Server id 1 is the first line of the preferences list, at index 0.
		assertTrue(settings.findPreference("pref_1").getTitle().equals(server.preferences.get(0)));
	}
}
