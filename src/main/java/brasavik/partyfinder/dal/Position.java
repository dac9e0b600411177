/*
 * A JSON request body carrying a user id, a note and coordinates under "id", "note", "lat" and
 * "lng". It is used by location updates.
 */
package brasavik.partyfinder.dal;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Position extends JSONObject{
	
	public Position(int userid, double x,double y, String note){
		super();
		// If a put fails, the error is logged and the object keeps whatever keys were set before
		// it.
		try {
			setUserId(userid);
			setPosition(x,y);
			setNote(note);
			
		} catch (JSONException e) {
			Log.e("PositionData", e.toString());	
			e.printStackTrace();
		}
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
