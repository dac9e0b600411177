/*
 * Keeps the signed-in user's friend list in static state. getFriends posts a request to the server
 * and, when the reply arrives, replaces FriendList and notifies the caller. Add stores a friend on
 * the server and appends it locally at once, without waiting for the reply. getFriends must have
 * completed first, since Add uses both FriendList and the stored listener.
 */
package brasavik.partyfinder.friends;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

import brasavik.partyfinder.FriendListener;
import brasavik.partyfinder.HttpPoster;
import brasavik.partyfinder.dal.Common;
import brasavik.partyfinder.dal.MatchList;
import brasavik.partyfinder.dal.NetHelper;
import brasavik.partyfinder.dal.PersonClose;
import brasavik.partyfinder.http.ResponseListener;

public class Friends {
	public static MatchList FriendList;
	private static FriendListener listener;

	/**
	 * Uses the listener saved by the last getFriends call; before any such call it is null.
	 */
	private static void triggerUpdate() {
		listener.onFriendListUpdated();
	}

	public static void getFriends(final FriendListener cb) {
		listener = cb;
		try {

			JSONObject s = new JSONObject();


			s.put("loggedInUser", Common.CurrentUserId);
			NetHelper.sendRequest(HttpPoster.createPost(
					"http://server.example/services/ff.asmx/GetFriends", s), 
					new ResponseListener() {
				public void onResponseReceived(HttpResponse r) {							
					try {
						FriendList = new MatchList(r.getEntity());
						cb.onFriendListUpdated();
					} catch (Exception e) {
						Log.e("FriendParseFail", e.toString());
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e) {
			Log.e("FriendGetFail", e.toString());
			e.printStackTrace();
		}
	}

	private static void storeOnServer(int i) {
		JSONObject s = new JSONObject();
		try {
			s.put("loggedInUser", Common.CurrentUserId);
			s.put("id", i);
			NetHelper.sendRequest(HttpPoster.createPost(
					"http://server.example/services/ff.asmx/SetFriend", s), 
					new ResponseListener() {
				// The server's reply is ignored.
				public void onResponseReceived(HttpResponse r) {
				}
			});
		}
		catch (Exception e) {
			Log.e("FriendAddFail", e.toString());
			e.printStackTrace();
		}
	}

	public static void Add(PersonClose pc) {

		storeOnServer(pc.getUserId());
		FriendList.add(pc);
		triggerUpdate();
	}
}
