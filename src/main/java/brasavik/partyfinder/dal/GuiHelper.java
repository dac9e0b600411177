/*
 * Fills a context menu with the four interaction actions for a selected person.
 */
package brasavik.partyfinder.dal;

import android.view.ContextMenu;

public class GuiHelper {
	public static void AddInteractionMenu(ContextMenu menu){
		menu.setHeaderTitle("Interaction");
		// Each item uses its item id (0 to 3) as its group id too, so a handler can tell the
		// choices apart by item id, with "Chat" as 1.
		menu.add(0, 0, 0, "Show on map");
		menu.add(1, 1, 0, "Chat");
		menu.add(2, 2, 0, "Add as friend");
		menu.add(3, 3, 0, "Navigate to");
	}
	
}
