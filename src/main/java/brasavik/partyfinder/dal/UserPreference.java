/*
 * A JSONObject with typed accessors for the "id", "note", "lat" and "lng" keys. The getters throw
 * a JSONException when a key is absent. It can be built empty or parsed from JSON text.
 */
package brasavik.partyfinder.dal;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPreference extends JSONObject{
	public double getLat() throws JSONException{
		return this.getDouble("lat");
	}
	
	public String getNote() throws JSONException{
		return this.getString("note");
	}
	
	public double getLong() throws JSONException{
		return this.getDouble("lng");
	}
	
	public int getUserId() throws JSONException{
		return this.getInt("id");
	}
	
	public UserPreference(String s) throws JSONException{
		super(s);
	}
	
	public UserPreference() throws JSONException{
		super();
	}
	
	public void setUserId(int userid) throws JSONException{
		this.put("id",userid);
	}
	
	public void setNote(String note) throws JSONException{
		this.put("note",note);
	}
	
	public void setPosition(double x, double y) throws JSONException{
		this.put("lat",x);
		this.put("lng",y);
	}
	
}
