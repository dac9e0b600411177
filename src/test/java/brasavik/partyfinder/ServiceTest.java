package brasavik.partyfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import partyserver.PartyServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

	/**
	 * Gives null while no notification with that id has been posted, so waitFor can poll on it.
	 */
	private String text(int id) {
		Notification n = shadowOf(nm).getNotification(id);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Nothing of the service's is left running: no location request, no poll. */
	private void assertReleased(MatchService s) {
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
		// mHandler is read by reflection; hasCallbacks(s) looks for pending posts of the service
		// itself as a Runnable.
		assertFalse(ReflectionHelpers.<Handler>getField(s, "mHandler").hasCallbacks(s));
	}

	/**
	 * Adds an unread chat the user sent to itself, so only that user's unread count grows.
	 */
	private static void unread(PartyServer.User to) {
		PartyServer.Chat c = new PartyServer.Chat();
		c.sender = c.recipient = to.id;
		c.message = "ping";
		// The server changes chats under its own lock on its HTTP thread, so the test adds under
		// the same lock.
		synchronized (Host.server()) {
			Host.server().chats.add(c);
		}
	}

	@Test
	public void matchServiceTellsOfPeopleCloseAndOfUnreadChat() throws Exception {
		double lat = Host.spot();
		PartyServer.User me = Host.loggedIn("me");
		// A longitude step of 0.01 or 0.02 degree is at most about 2.2 km, inside the server's
		// 10000 m range at any latitude.
		Host.person("anna", lat, 10.01, "");
		Host.person("bo", lat, 10.02, "");
		unread(me);
		unread(me);
		Host.enableLocation();
		// startCommand(0, 1) passes flags 0 and start id 1.
		ServiceController<MatchService> service = Robolectric.buildService(MatchService.class).create().startCommand(0, 1);
		Host.waitFor(() -> text(R.layout.main + 1) != null);
		assertEquals("You have 2 new chat messages", text(R.layout.main + 1));
		// The first rise of the unread count, from none to 2, vibrates for 400 ms.
		assertEquals(400, shadowOf(vibrator).getMilliseconds());

		Host.fix(lat, 10);
		// With the fix at longitude 10, both anna and bo lie within range, so the count is 2.
		assertEquals("You have 2 persons close to you", text(R.layout.main));
		assertReleased(service.destroy().get());
	}

	@Test
	public void itVibratesOnlyWhenTheUnreadCountRisesAboveTheHighestSeen() throws Exception {
		PartyServer.User me = Host.loggedIn("me");
		unread(me);
		Robolectric.buildService(MatchService.class).create().startCommand(0, 1);
		Host.waitFor(() -> shadowOf(vibrator).isVibrating());

		// Records when the first chat notification was posted, so a newer one shows that another
		// poll has run.
		long first = shadowOf(nm).getNotification(R.layout.main + 1).when;
		// Advancing the main looper by 25 seconds lets the service's next poll run; by then the
		// 400 ms vibration has ended.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		Host.waitFor(() -> shadowOf(nm).getNotification(R.layout.main + 1).when > first);
		// The count is still 1, not above the highest seen, so no new vibration starts.
		assertFalse(shadowOf(vibrator).isVibrating());

		// A second unread chat raises the count to 2, above the highest seen, so the next poll
		// vibrates again.
		unread(me);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		Host.waitFor(() -> "You have 2 new chat messages".equals(text(R.layout.main + 1)));
		assertTrue(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void withoutAStoredUserTheServiceStopsItself() {
		MatchService s = Robolectric.buildService(MatchService.class).create().startCommand(0, 1).get();
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertReleased(s);
	}

	@Test
	public void atBootTheServiceStartsOnlyWhenTheSettingAllows() {
		// With "useservice" not yet stored, the boot receiver starts the service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		assertEquals(MatchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// commit() writes at once, so the next broadcast already sees false.
		app.getSharedPreferences("pfPref", Context.MODE_PRIVATE).edit().putBoolean("useservice", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		// The first started service was taken off the queue above, so null here means the second
		// boot started none.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
