package brasavik.partyfinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import brasavik.partyfinder.gui.ChatTab;
import brasavik.partyfinder.gui.MapTab;
import brasavik.partyfinder.gui.TabContainer;

/**
 * The start: the app under Robolectric against the server stand-in. It asserts nothing and the
 * test command leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		TabContainer tabs = Host.launch();
		Host.enableLocation();
		// Tabs are found by these titles.
		MapTab map = Host.startTab(tabs, "Map");
		ChatTab chat = Host.startTab(tabs, "Chat");
		Host.fix(59.9139, 10.7522);
		System.out.println(Host.screen(tabs));
		System.out.println(Host.screen(map));
		System.out.println(Host.screen(chat));
		System.out.println("-- last toast: " + ShadowToast.getTextOfLatestToast());
	}
}
