/*
 * Base for people and parties: reads "Name", "Lat", "Lng" and "Id" from a server object and offers
 * the position as a GeoPoint.
 */
package brasavik.partyfinder.dal;

import android.util.Log;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class PositionBase {
	private String name;
	private double lat;
	private double lng;
	private int userid;
	public String getName(){
		return name;
	}
	public double getLat(){
		return lat;
	}
	public int getUserId(){
		return userid;
	}
	public GeoPoint getGeoPoint(){
		// Converts to integer microdegrees in the same way as Common.getGeoPoint.
		return new GeoPoint((int)(lat*1e6),(int)(lng*1e6));	
	}
	
	public double getLng(){
		return lng;
	}
	
	public PositionBase(JSONObject o){
		// A missing key logs the error and leaves that field and any later ones at their defaults
		// (null, 0.0 or 0).
		try {
			name=o.getString("Name");
			lat=o.getDouble("Lat");
			lng=o.getDouble("Lng");
			userid=o.getInt("Id");
			
		} catch (JSONException e) {
			Log.e("ParseMatch", e.toString());	
			e.printStackTrace();
		}		
	}
}
