/*
 * Declares a callback interface with one no-argument method, onFriendListUpdated.
 */
package brasavik.partyfinder;

public interface FriendListener {
	public void onFriendListUpdated();
}
