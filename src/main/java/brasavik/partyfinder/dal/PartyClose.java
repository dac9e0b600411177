/*
 * A nearby party: position fields come from PositionBase, then description, name, image flag and
 * start and end times are read from the same JSON object. The times arrive as ticks under "S" and
 * "E" and are stored as Dates via Common.convertTs.
 */
package brasavik.partyfinder.dal;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PartyClose extends PositionBase{
	public boolean hasImage(){
		return hasimage;
	}
	
	public String getNote(){
		return note;
	}
	
	public String getName(){
		return name;
	}
	
	public Date getEndDate(){
		return enddate;
	}
	
	public Date getStartDate(){
		return startdate;
	}
	
	private Date startdate;
	private Date enddate;

	public PartyClose(JSONObject o){
		super(o);
		// Fields are read in order, so a missing key leaves it and every later field at its
		// default; if "hasImage" is absent, both dates stay null.
		try {
			note=o.getString("Description");
			name=o.getString("Name");
			hasimage=o.getBoolean("hasImage");
			enddate=new Date(Common.convertTs(o.getLong("E")));
			startdate=new Date(Common.convertTs(o.getLong("S")));
			
		} catch (JSONException e) {
			Log.e("ParseMatch", e.toString());	
			e.printStackTrace();
		}		
	}
	private boolean hasimage;
	private String note;
	private String name;

}
