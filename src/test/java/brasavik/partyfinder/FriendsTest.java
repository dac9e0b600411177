/*
 * Tests the Friends tab. It lists the logged-in user's friends. A friend added with the positive
 * button of the map's person dialog shows in the list at once and reaches the server afterwards.
 * Show on map from the tab's context menu switches to the Map tab, centred on that friend.
 */
package brasavik.partyfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ExpandableListView;

import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import brasavik.partyfinder.gui.MapTab;
import brasavik.partyfinder.gui.TabContainer;
import partyserver.PartyServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/** Taps the Friends tab and waits for the friends from the server to show as rows. */
	private static ExpandableListView friendsTab(TabContainer tabs, int rows) {
		tabs.getTabHost().setCurrentTabByTag("Friends");
		ExpandableListView friends = tabs.findViewById(R.id.flist);
		// getChildCount counts the row views laid out, so it reaches rows only once the list is
		// drawn with every friend.
		Host.waitFor(() -> friends.getChildCount() == rows);
		return friends;
	}

	@Test
	public void theFriendsTabListsTheFriendsAndRefreshesWhenOneIsAdded() throws Exception {
		// A latitude of this test's own keeps other tests' people out of range.
		double lat = Host.spot();
		PartyServer.User me = Host.loggedIn("me");
		PartyServer.User anna = Host.person("anna", lat, 10.01, "");
		// Bo is a friend but five degrees north, so the map's overlay holds only anna and cy.
		PartyServer.User bo = Host.person("bo", lat + 5, 10, "");
		PartyServer.User cy = Host.person("cy", lat, 10.02, "");
		me.friends.add(anna.id);
		me.friends.add(bo.id);
		TabContainer tabs = Host.launch();
		MapTab map = Host.map(tabs, lat, 10);
		ExpandableListView friends = friendsTab(tabs, 2);
		assertTrue(friends.getExpandableListAdapter().getGroup(1).toString().startsWith(bo.name));

		PPOverlay people = Host.overlay(map, PPOverlay.class);
		Host.waitFor(() -> people.size() == 2);
		// Marker 1 is cy, the non-friend; the dialog's positive button adds cy as a friend.
		people.onTap(1);
		Host.click(AlertDialog.BUTTON_POSITIVE);
		// Cy's row is asserted straight after the click, before the server's record is waited for.
		assertEquals(3, friends.getChildCount());
		Host.waitFor(() -> me.friends.contains(cy.id));
	}

	@Test
	public void showOnMapFromTheFriendsTabCentresTheMapOnTheFriend() throws Exception {
		double lat = Host.spot();
		PartyServer.User me = Host.loggedIn("me");
		PartyServer.User anna = Host.person("anna", lat + 0.5, 11.5, "");
		me.friends.add(anna.id);
		TabContainer tabs = Host.launch();
		MapTab map = Host.map(tabs, lat, 10);
		ExpandableListView friends = friendsTab(tabs, 1);

		Host.contextMenu(friends.getChildAt(0), "Show on map");
		assertEquals("Map", tabs.getTabHost().getCurrentTabTag());
		MapView mapView = map.findViewById(R.id.cmapview);
		// The map centre is in microdegrees: (lat + 0.5) * 1e6 for latitude, and 11.5 * 1e6 =
		// 11500000 for longitude.
		assertEquals((int) ((lat + 0.5) * 1e6), mapView.getMapCenter().getLatitudeE6());
		assertEquals(11500000, mapView.getMapCenter().getLongitudeE6());
	}
}
