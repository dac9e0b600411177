/*
 * Wraps one preference entry, read from its "Id" and "Name" keys.
 */
package brasavik.partyfinder.dal;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchPreference extends JSONObject{
	public MatchPreference(JSONObject o){
		// The JSONObject base stays empty; the parsed values live only in the private fields. If a
		// key is missing, the error is logged and the defaults remain: id 0 and name null.
		super();
		try {
			
			id=o.getInt("Id");
			name=o.getString("Name");
			
		} catch (JSONException e) {
			Log.e("ParseMatch", e.toString());	
			e.printStackTrace();
		}		
	}
	public String getName(){
		return name;
	}
	public int getId(){
		return id;
	}
	private String name;
	private int id;
	
	
}
