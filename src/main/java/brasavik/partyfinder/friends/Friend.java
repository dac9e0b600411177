package brasavik.partyfinder.friends;

import org.json.JSONObject;

public class Friend {
	public int id;
	public String name;

	public Friend() {
	}

	public Friend(int i, String s) {
		id = i;
		name = s;
	}

	public Friend(JSONObject f) {

	}
}
