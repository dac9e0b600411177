/*
 * Plain holder for a user's numeric id and display name.
 */
package brasavik.partyfinder.friends;

import org.json.JSONObject;

public class Friend {
	public int id;
	public String name;

	public Friend() {
	}

	public Friend(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public Friend(JSONObject f) {

	}
}
