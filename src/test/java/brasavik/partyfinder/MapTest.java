/*
 * Robolectric tests of the Map tab against the shared server. They cover nearby people in the list
 * and on the overlay, the person and party dialogs, the list's context menu, the note sent by Find
 * new, creating a party from the map centre or from the current position, uploading pictures, and
 * the clear cache, change user and quit menu items. Each test takes its own latitude from
 * Host.spot, so other tests' people and parties stay out of range, logs in a fresh user, and runs
 * the main looper until the server's answers arrive.
 */
package brasavik.partyfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import brasavik.partyfinder.dal.Common;
import brasavik.partyfinder.gui.CreateParty;
import brasavik.partyfinder.gui.MapTab;
import brasavik.partyfinder.gui.ViewPartyImages;
import brasavik.partyfinder.gui.TabContainer;
import partyserver.PartyServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * Served by the MediaProvider that Host registers for "photos.example".
	 */
	private static final Uri PHOTO = Uri.parse("content://photos.example/shared/7");

	@Test
	public void aFixBringsPeopleCloseIntoTheListAndOntoTheMap() throws Exception {
		double lat = Host.spot();
		Host.loggedIn("me");
		// Anna and bo are within about 0.02 degrees of the fix; far is one degree north and is
		// expected not to show.
		PartyServer.User anna = Host.person("anna", lat + 0.001, 10.001, "dancing");
		PartyServer.User bo = Host.person("bo", lat + 0.01, 10.02, "at the bar");
		Host.person("far", lat + 1, 10, "away");
		MapTab map = Host.map(Host.launch(), lat, 10);
		ExpandableListView list = map.findViewById(R.id.ulist);
		// Exactly two groups means far was left out; anna, the nearer, is expected first.
		Host.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
		assertTrue(list.getExpandableListAdapter().getGroup(0).toString().startsWith(anna.name));
		assertTrue(list.getExpandableListAdapter().getGroup(1).toString().startsWith(bo.name));
		assertEquals(2, Host.overlay(map, PPOverlay.class).size());
	}

	@Test
	public void tappingAPersonShowsNotePictureAndSharedPreferences() throws Exception {
		double lat = Host.spot();
		PartyServer.User me = Host.loggedIn("me");
		PartyServer.User anna = Host.person("anna", lat, 10.001, "dancing");
		// The only preference the two share is 2, and the dialog is expected to list just that
		// one, as Dancing.
		me.prefs.add(1);
		me.prefs.add(2);
		anna.prefs.add(2);
		anna.prefs.add(3);
		anna.profilePic = Host.png();
		TabContainer tabs = Host.launch();
		MapTab map = Host.map(tabs, lat, 10);
		PPOverlay people = Host.overlay(map, PPOverlay.class);
		Host.waitFor(() -> people.size() == 1);

		people.onTap(0);
		Host.idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(anna.name, shadowOf(d).getTitle().toString());
		assertEquals("dancing", ((TextView) d.findViewById(R.id.dtext)).getText().toString());
		ListView prefs = d.findViewById(R.id.dlist);
		assertEquals(1, prefs.getCount());
		assertEquals("Dancing", prefs.getItemAtPosition(0));
		// The profile picture loads after the dialog opens, so the test waits until the view no
		// longer shows the icon placeholder.
		Host.waitFor(() -> Host.showsFetchedImage(d.findViewById(R.id.dppic)));

		// The neutral button makes anna the chat recipient.
		Host.click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(anna.id, Common.ChatTo);
	}

	@Test
	public void contextMenuOnAPersonInTheList() throws Exception {
		double lat = Host.spot();
		PartyServer.User me = Host.loggedIn("me");
		PartyServer.User anna = Host.person("anna", lat + 0.01, 10.02, "dancing");
		TabContainer tabs = Host.launch();
		MapTab map = Host.map(tabs, lat, 10);
		ExpandableListView list = map.findViewById(R.id.ulist);
		// One row, since anna is the only one near.
		Host.waitFor(() -> list.getChildCount() == 1);

		Host.contextMenu(list.getChildAt(0), "Show on map");
		// Show on map centres on anna, with her latitude converted to microdegrees.
		assertEquals((int) ((lat + 0.01) * 1e6), ((MapView) map.findViewById(R.id.cmapview)).getMapCenter().getLatitudeE6());
		Host.contextMenu(list.getChildAt(0), "Chat");
		assertEquals(anna.id, Common.ChatTo);
		assertEquals("Chat", tabs.getTabHost().getCurrentTabTag());
		Host.contextMenu(list.getChildAt(0), "Add as friend");
		Host.waitFor(() -> me.friends.contains(anna.id));
		assertEquals("Friends", tabs.getTabHost().getCurrentTabTag());
		Host.contextMenu(list.getChildAt(0), "Navigate to");
		// The destination is daddr=lat,lng, with both numbers written as Java prints doubles.
		assertEquals("http://maps.google.com/?daddr=" + (lat + 0.01) + ",10.02", shadowOf(map).getNextStartedActivity().getDataString());
	}

	@Test
	public void tappingAPartyShowsItAndViewImagesOpensItsPictures() throws Exception {
		double lat = Host.spot();
		// The server knows the position from an earlier session: GetEvents, sent beside the update, may come first
		Host.loggedIn(Host.person("me", lat, 10, ""));
		PartyServer.User host = Host.person("host", lat, 10.01, "");
		// Two party pictures, so the gallery below is expected to hold two.
		host.partyPics.add(Host.png());
		host.partyPics.add(Host.png());
		long now = System.currentTimeMillis();
		PartyServer.Party party = new PartyServer.Party();
		party.userId = host.id;
		party.name = "Garden party";
		party.description = "Bring a friend";
		party.lat = lat;
		party.lng = 10.01;
		// The party starts now and ends an hour (3600000 ms) later, both converted with
		// Common.convertTsBack.
		party.start = Common.convertTsBack(now);
		party.end = Common.convertTsBack(now + 3600000);
		synchronized (Host.server()) {
			Host.server().parties.add(party);
		}
		MapTab map = Host.map(Host.launch(), lat, 10);
		POverlay parties = Host.overlay(map, POverlay.class);
		Host.waitFor(() -> parties.size() == 1);

		parties.onTap(0);
		Host.idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Garden party", shadowOf(d).getTitle().toString());
		String text = ((TextView) d.findViewById(R.id.dnote)).getText().toString();
		// The note is expected to begin with the description, a blank line, then "Start:" and the
		// start time in the platform's locale format.
		assertTrue(text, text.startsWith("Bring a friend\n\nStart:\n" + new Date(now).toLocaleString()));
		Host.waitFor(() -> Host.showsFetchedImage(d.findViewById(R.id.dppic)));

		Host.click(AlertDialog.BUTTON_NEUTRAL);
		Intent images = shadowOf(map).getNextStartedActivity();
		// The partyId extra is expected to equal the host's user id.
		assertEquals(host.id, images.getIntExtra("partyId", 0));
		// Nothing starts the next activity under Robolectric, so it is built from the recorded
		// intent.
		ViewPartyImages view = Robolectric.buildActivity(ViewPartyImages.class, images).setup().get();
		Gallery gallery = view.findViewById(R.id.gallery);
		// Two URLs give two pictures, and the gallery's count follows images.size().
		Host.waitFor(() -> gallery.getCount() == 2);
		ImageSwitcher switcher = view.findViewById(R.id.switcher);
		// The switcher shows a picture once the gallery selects its first item.
		Host.waitFor(() -> ((ImageView) switcher.getCurrentView()).getDrawable() != null);
	}

	@Test
	public void findNewSendsTheNewNote() throws Exception {
		PartyServer.User me = Host.loggedIn("me");
		MapTab map = Host.map(Host.launch(), Host.spot(), 10);
		// The first update must arrive before the flag is cleared, or it would set the flag again.
		Host.waitFor(() -> me.hasPosition);
		synchronized (Host.server()) {
			me.hasPosition = false; // until the next update
		}

		Host.menu(map, R.id.findnew);
		// The update that the menu sends with the old note arrives while the user types the new one
		Host.waitFor(() -> me.hasPosition);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.note_edit)).setText("Who is up for pizza?");
		Host.click(AlertDialog.BUTTON_POSITIVE);
		// The note is stored only after the dialog's positive button sends it.
		Host.waitFor(() -> "Who is up for pizza?".equals(me.note));
	}

	@Test
	public void createPartyFromTheMapCentreAndFromYourPosition() throws Exception {
		double lat = Host.spot();
		PartyServer.User me = Host.loggedIn("me");
		// Clearing the static location keeps a fix from an earlier test from counting.
		Common.CurrentLocation = null;
		Host.enableLocation();
		MapTab map = Host.startTab(Host.launch(), "Map");
		// Tried before any fix, while the location is still null.
		Host.menu(map, R.id.fromyourpos);
		assertNull("no position before the first fix", shadowOf(map).getNextStartedActivity());
		Host.fix(lat, 10);
		((MapView) map.findViewById(R.id.cmapview)).getController().animateTo(new GeoPoint((int) ((lat + 0.5) * 1e6), 10500000));

		// The map was moved to lat + 0.5, 10.5, so the party is expected there and not at the fix.
		Host.menu(map, R.id.fromcenter);
		CreateParty create = Robolectric.buildActivity(CreateParty.class, shadowOf(map).getNextStartedActivity()).setup().get();
		((EditText) create.findViewById(R.id.epartyname)).setText("Picnic");
		((EditText) create.findViewById(R.id.epartynote)).setText("In the park");
		create.findViewById(R.id.etparty).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(23, 45);
		// The picker's positive button sets the end time, which the field then shows as 23:45.
		Host.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("23:45", ((TextView) create.findViewById(R.id.etparty)).getText().toString());
		create.findViewById(R.id.create).performClick();
		assertTrue(create.isFinishing());
		Host.waitFor(() -> Host.server().parties.stream().anyMatch(p -> p.userId == me.id));
		PartyServer.Party picnic = Host.server().parties.stream().filter(p -> p.userId == me.id).findFirst().get();
		assertEquals("In the park", picnic.description);
		assertEquals(lat + 0.5, picnic.lat, 1e-6);
		assertEquals(10.5, picnic.lng, 1e-6);
		Calendar end = Calendar.getInstance();
		// The end converts back to milliseconds; the hour and minute are read in the default time
		// zone.
		end.setTimeInMillis(Common.convertTs(picnic.end));
		assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, end.get(Calendar.MINUTE));

		Host.menu(map, R.id.fromyourpos);
		create = Robolectric.buildActivity(CreateParty.class, shadowOf(map).getNextStartedActivity()).setup().get();
		((EditText) create.findViewById(R.id.epartyname)).setText("Here");
		create.findViewById(R.id.create).performClick();
		// From your position is expected to use the fix exactly, lat and 10.
		Host.waitFor(() -> Host.server().parties.stream().anyMatch(p -> p.name.equals("Here") && p.lat == lat && p.lng == 10));
	}

	@Test
	public void uploadsTheProfilePictureAndAPartyPicture() throws Exception {
		PartyServer.User me = Host.loggedIn("me");
		MapTab map = Host.map(Host.launch(), Host.spot(), 10);
		// The uploaded bytes are expected to equal this file's contents.
		Files.write(new File(Environment.getExternalStorageDirectory(), "profile.jpg").toPath(), Host.png());

		Host.menu(map, R.id.fromcamera);
		ShadowActivity.IntentForResult camera = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Holding the server stops the upload from finishing before the next assertion.
		Host.busy();
		shadowOf(map).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertNull("the upload waits for the server, the screen doesn't", me.profilePic);
		Host.waitFor(() -> "File uploaded".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(Host.png(), me.profilePic);
		// A picked picture whose content has no file path is not uploaded
		Host.menu(map, R.id.fromfile);
		shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(PHOTO));

		Host.menu(map, R.id.fromcenter);
		CreateParty create = Robolectric.buildActivity(CreateParty.class, shadowOf(map).getNextStartedActivity()).setup().get();
		Files.write(new File(Environment.getExternalStorageDirectory(), "party.png").toPath(), Host.png());
		Host.menu(create, R.id.fromfile);
		ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
		// The picker intent wraps an ACTION_PICK intent in EXTRA_INTENT.
		assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// This first pick has no file path, so no party picture is uploaded.
		shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PHOTO));
		Host.busy();
		// A media URI for party.png is uploaded; with the server held, nothing has arrived when
		// the count is checked.
		shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/party.png")));
		assertEquals(0, me.partyPics.size());
		Host.waitFor(() -> me.partyPics.size() == 1);
	}

	@Test
	public void menuClearsTheCacheChangesUserAndQuits() throws Exception {
		Host.loggedIn("me");
		TabContainer tabs = Host.launch();
		MapTab map = Host.map(tabs, Host.spot(), 10);
		// The name follows the URL-path scheme for cached files that FetchFileTest checks.
		File cached = new File(map.getCacheDir(), "_images_profile_120_1.jpg");
		Files.write(cached.toPath(), Host.png());

		Host.menu(map, R.id.clearcache);
		assertFalse(cached.exists());
		Host.menu(map, R.id.changeuser);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(map.getString(R.string.alert_dialog_text_entry), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		Host.menu(map, R.id.quit);
		assertTrue(map.isFinishing());
		// Closed, the screens leave no receiver or location request behind
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(map);
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(tabs);
		// These are the two broadcast actions for centring the map and switching tabs.
		assertFalse(shadowOf(map.getApplication()).hasReceiverForIntent(new Intent("brasavik.partyfinder.centerMap")));
		assertFalse(shadowOf(map.getApplication()).hasReceiverForIntent(new Intent("brasavik.partyfinder.changeTab")));
		assertTrue(shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}
}
