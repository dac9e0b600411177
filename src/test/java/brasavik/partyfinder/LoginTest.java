/*
 * Tests the login flow on the Map tab. With no stored user the map opens a "Log in" dialog. An
 * unknown name, or a wrong password, leads to a second dialog titled alert_createnew, whose
 * positive button creates the account. A successful login stores the user id under "userid" in the
 * "pfPref" preferences. Declining both dialogs with no user leaves the id at 0 and finishes the
 * map.
 */
package brasavik.partyfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import brasavik.partyfinder.dal.Common;
import brasavik.partyfinder.gui.MapTab;
import brasavik.partyfinder.gui.TabContainer;
import partyserver.PartyServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void enter(String name, String password) {
		((EditText) dialog().findViewById(R.id.username_edit)).setText(name);
		((EditText) dialog().findViewById(R.id.password_edit)).setText(password);
	}

	private static int storedId() {
		// 0 is the default, so it also means no id was stored.
		return RuntimeEnvironment.getApplication().getSharedPreferences("pfPref", Context.MODE_PRIVATE).getInt("userid", 0);
	}

	@Test
	public void startShowsTheTabsAndTheMapAsksForALogin() throws Exception {
		TabContainer tabs = Host.launch();
		MapTab map = Host.map(tabs, 59.91, 10.75);
		String screen = Host.screen(tabs);
		// The tab labels are expected in the printout in this order: Map, Friends, Chat.
		assertTrue(screen, screen.contains("[tab] Map\n  [tab] Friends\n  [tab] Chat"));
		assertTrue(dialog().isShowing());
		assertTrue(Host.screen(map).contains("-- dialog: Log in"));
	}

	@Test
	public void signUpThenLogInStoresTheUserId() throws Exception {
		PartyServer server = Host.server();
		MapTab map = Host.map(Host.launch(), 59.91, 10.75);
		String name = "ann" + System.nanoTime();
		enter(name, "secret");
		Host.click(AlertDialog.BUTTON_POSITIVE);
		// A name the server does not know brings up the sign-up question instead of a login.
		assertEquals(map.getString(R.string.alert_createnew), shadowOf(dialog()).getTitle().toString());
		Host.click(AlertDialog.BUTTON_POSITIVE);
		// The new account's id is read from the app's static state and looked up on the server.
		int id = Common.CurrentUserId;
		assertEquals(name, server.users.get(id).name);

		// Change user reopens the login dialog, this time for an existing account.
		shadowOf(map).clickMenuItem(R.id.changeuser);
		enter(name, "secret");
		Host.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(id, storedId());
	}

	@Test
	public void aWrongPasswordOffersSignUpAndCancellingWithNoUserClosesTheMap() throws Exception {
		PartyServer.User ann = Host.server().newUser("ann" + System.nanoTime(), "right");
		MapTab map = Host.map(Host.launch(), 59.91, 10.75);
		enter(ann.name, "wrong");
		Host.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(map.getString(R.string.alert_createnew), shadowOf(dialog()).getTitle().toString());
		// Declining sign-up returns to the login dialog; declining that too, with no user stored,
		// closes the map.
		Host.click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(map.getString(R.string.alert_dialog_text_entry), shadowOf(dialog()).getTitle().toString());
		Host.click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, storedId());
		assertTrue(map.isFinishing());
	}
}
