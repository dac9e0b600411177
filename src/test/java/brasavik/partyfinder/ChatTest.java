/*
 * Robolectric tests of the Chat tab and of ChatListAdapter. The first test seeds chats on the
 * shared server and opens the tab. It checks that messages are grouped by sender with a count,
 * that sending stays disabled until a recipient is picked from a conversation's context menu, that
 * a sent message reaches the server and shows as "You", and that a later message shows up once
 * four seconds of main-looper time have passed. The second test feeds ParseMessages one entry
 * without "Msg" and one with markup.
 */
package brasavik.partyfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brasavik.partyfinder.dal.Common;
import brasavik.partyfinder.gui.ChatTab;
import partyserver.PartyServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private static void say(PartyServer.User from, PartyServer.User to, String message) {
		PartyServer.Chat c = new PartyServer.Chat();
		c.sender = from.id;
		c.recipient = to.id;
		c.message = message;
		// Host.busy holds this same lock to stall the server, so changes to its lists go through
		// the lock too.
		synchronized (Host.server()) {
			Host.server().chats.add(c);
		}
	}

	/** The conversation's group whose text starts with the name, or -1. */
	private static int group(ExpandableListAdapter a, String name) {
		// Groups are matched on the bold name that begins their text.
		for (int g = 0; g < a.getGroupCount(); g++)
			if (a.getGroup(g).toString().startsWith("<b>" + name))
				return g;
		return -1;
	}

	@Test
	public void chatShowsMessagesByConversationAndSendsToTheChosenPerson() throws Exception {
		PartyServer.User me = Host.loggedIn("me");
		PartyServer.User anna = Host.person("anna", 0, 0, "");
		PartyServer.User bo = Host.person("bo", 0, 0, "");
		say(anna, me, "hi");
		say(anna, me, "are you coming?");
		say(bo, me, "yo");
		// Resets the shared static recipient so that no earlier test leaves one picked; with none
		// picked, the send button is expected to be disabled.
		Common.ChatTo = 0;
		ChatTab chat = Host.startTab(Host.launch(), "Chat");
		ExpandableListView list = chat.findViewById(R.id.exchatlist);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// Bo's group appearing shows that the first load from the server has arrived.
		Host.waitFor(() -> group(a, bo.name) >= 0);
		// Anna sent two messages, so her group reads her bold name followed by (2).
		assertEquals("<b>" + anna.name + "</b> (2)", a.getGroup(group(a, anna.name)));
		assertTrue(a.getChild(group(a, anna.name), 1).toString().startsWith("<b>" + anna.name + "</b>: are you coming?"));
		Button send = chat.findViewById(R.id.chat_send);
		assertFalse(send.isEnabled());

		int b = group(a, bo.name);
		// The flat position minus the first visible position turns bo's group into an index among
		// the list's child views.
		Host.contextMenu(list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(b)) - list.getFirstVisiblePosition()), "Chat with this person");
		assertEquals(bo.id, Common.ChatTo);
		// The button is expected to be enabled only after this menu update, not as soon as the
		// recipient is picked.
		Host.menu(chat, R.id.updatechat);
		assertTrue(send.isEnabled());
		((EditText) chat.findViewById(R.id.chat_edit)).setText("on my way");
		send.performClick();
		Host.waitFor(() -> Host.server().chats.stream().anyMatch(c -> c.sender == me.id && c.recipient == bo.id && c.message.equals("on my way")));
		// Bo's group now counts his "yo" and the reply, and its title is expected to read "User
		// with id:" plus his id.
		assertEquals("<b>User with id:" + bo.id + "</b> (2)", a.getGroup(b));
		assertTrue(a.getChild(b, 1).toString().startsWith("<b>You</b>: on my way"));

		say(anna, me, "see you");
		// Anna's third message is expected only after this much main-looper time has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Host.waitFor(() -> a.getChildrenCount(group(a, anna.name)) == 3);
	}

	@Test
	public void aBadMessageIsSkippedAndTheRestLoad() throws Exception {
		ChatListAdapter a = new ChatListAdapter();
		a.setContext(RuntimeEnvironment.getApplication());
		int before = a.getGroupCount();
		// The entry without "Msg" is skipped, so only Cy adds a group.
		a.ParseMessages(new JSONArray()
				.put(new JSONObject().put("Id", -7).put("Name", "Nomsg"))
				.put(new JSONObject().put("Id", -8).put("Name", "Cy").put("Msg", "<i>ok</i>")));
		assertEquals(before + 1, a.getGroupCount());
		assertEquals("<b>Cy</b> (1)", a.getGroup(before));
		// Markup in a message is escaped and shows as text.
		assertTrue(a.getChild(before, 0).toString().startsWith("<b>Cy</b>: &lt;i&gt;ok&lt;/i&gt;"));
	}
}
