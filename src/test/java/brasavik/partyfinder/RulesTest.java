package brasavik.partyfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brasavik.partyfinder.dal.AppHelper;
import brasavik.partyfinder.dal.Common;
import brasavik.partyfinder.dal.NetHelper;
import brasavik.partyfinder.dal.PersonClose;
import partyserver.PartyServer;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Builds a person in the JSON shape the server's person() sends, with T set secondsAgo seconds
	 * before now through convertTsBack; longitude stays 10, so only lat sets the distance from the
	 * location at (60, 10).
	 */
	private static PersonClose person(double lat, long secondsAgo) throws Exception {
		return new PersonClose(new JSONObject().put("Id", 5).put("Name", "Al & Co").put("Lat", lat).put("Lng", 10)
				.put("Note", "here").put("hasImage", false).put("Prefs", new JSONArray())
				.put("T", Common.convertTsBack(System.currentTimeMillis() - secondsAgo * 1000)));
	}

	@Test
	public void aPersonRowShowsMetresOrKilometresAndTheTimeSinceTheUpdate() throws Exception {
		// Common.CurrentLocation is static, so this origin stays set for any later test in the
		// same JVM.
		Common.CurrentLocation = new Location("gps");
		Common.CurrentLocation.setLatitude(60);
		Common.CurrentLocation.setLongitude(10);
		MatchListAdapter a = new MatchListAdapter();
		a.setContext(RuntimeEnvironment.getApplication());

		// A latitude step of 0.001 degree is about 111 m; 61 seconds show as "0 hour, 1 minute",
		// and the "&" in the name must come out escaped as "&amp;".
		assertEquals("Al &amp; Co (111.0m)<br><small>\"here\" <i>0 hour, 1 minute ago</i></small>",
				a.getGroupString(person(60.001, 61)));
		// 0.0225 degree is about 2.5 km, which the expected text shows as 3.0km; 93784 s = 86400
		// (1 day) + 7200 (2 hours) + 180 (3 minutes) + 4 s.
		assertEquals("Al &amp; Co (3.0km)<br><small>\"here\" <i>1 day 2 hours, 3 minutes ago</i></small>",
				a.getGroupString(person(60.0225, 93784)));
		// 2 * 86400 + 5 seconds gives "2 days," with a comma, while the single day above has none.
		assertEquals("Al &amp; Co (111.0m)<br><small>\"here\" <i>2 days, 0 hour, 0 minute ago</i></small>",
				a.getGroupString(person(60.001, 2 * 86400 + 5)));
	}

	@Test
	public void ticksConvertToMillisecondsAndBack() {
		assertEquals(621355968000000000L, Common.convertTsBack(0));
		assertEquals(0, Common.convertTs(621355968000000000L));
		// A round trip keeps the trailing 123 milliseconds.
		assertEquals(1765500000123L, Common.convertTs(Common.convertTsBack(1765500000123L)));
	}

	@Test
	public void anAnswerOtherThan200GivesNoResultAndFreesItsConnection() throws Exception {
		// The nanoTime suffix keeps the name unique on the one shared server, so Login's search by
		// name finds this user and not an earlier one.
		PartyServer.User ann = Host.server().newUser("ann" + System.nanoTime(), "pw");
		File picture = File.createTempFile("pic", ".png");
		Files.write(picture.toPath(), Host.png());
		String host = "http://api.eventservice.example/";
		JSONObject body = new JSONObject().put("id", 1);
		Future<Integer> login = Executors.newSingleThreadExecutor().submit(() -> {
			// An unknown method makes the server answer 404, so doPost gives null.
			assertNull(HttpPoster.doPost(NetHelper.baseUrl + "/NoSuchMethod", body));
			// No user has id 0, so the upload gets 404 and postFile gives false; the next upload
			// names a real user and is stored as the profile picture.
			assertFalse(HttpPoster.postFile(host + "ProfilePic.aspx?id=0", picture));
			assertTrue(HttpPoster.postFile(host + "ProfilePic.aspx?id=" + ann.id, picture));
			try {
				// Unlike doPost, postRESTInt throws on the 404 answer; reaching fail() would mean
				// it returned.
				HttpPoster.postRESTInt(NetHelper.baseUrl + "/NoSuchMethod", body);
				fail();
			} catch (Exception expected) {
			}
			return AppHelper.Login(ann.name, "pw");
		});
		// Asserts inside the lambda fail through get() as an ExecutionException, and a hang fails
		// after 10 seconds.
		assertEquals(ann.id, (int) login.get(10, TimeUnit.SECONDS));
	}
}
