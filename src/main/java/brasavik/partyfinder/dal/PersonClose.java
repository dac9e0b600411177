/*
 * A nearby person parsed from JSON: PositionBase supplies name, coordinates and id, and this class
 * adds a note, an image flag, a last-update time and a preference list. matchArray holds the
 * preference names at the same indexes as matches. TempView caches a view for the UI and is
 * cleared through MatchList.clearViews.
 */
package brasavik.partyfinder.dal;

import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonClose extends PositionBase{
	private String[] matchArray;
	public List<MatchPreference> getMatches(){
		return matches;	
	}
	
	public String getNote(){
		return note;
	}
	
	public long getTs(){
		return ts;
		
	}
	public boolean hasImage(){
		return hasimage;
	}
	public Date getDate(){
		return date;
	}
	 
	public PersonClose(JSONObject o){
		super(o);
		try {
			note=o.getString("Note");
			hasimage=o.getBoolean("hasImage");
			// "T" is in ticks, so ts ends up in Unix milliseconds and date is built from it.
			ts=Common.convertTs(o.getLong("T"));
			
			date=new Date(ts);
			
			// If parsing throws before this point, matches and matchArray stay null, and so do
			// their getters.
			matches=new ArrayList<MatchPreference>();
			
			JSONArray a = o.getJSONArray("Prefs");
			matchArray=new String[a.length()];
			
			for(int i=0; i<a.length(); i++){
				MatchPreference mp = new MatchPreference(a.getJSONObject(i));
				matches.add(mp); 
				matchArray[i]=mp.getName();
			}
			
		} catch (JSONException e) {
			Log.e("ParseMatch", e.toString());	
			e.printStackTrace();
		}		
	}
	private Date date;
	private boolean hasimage;
	private long ts;
	private String note;
	private List<MatchPreference> matches;
	
	public View TempView;
	
	public String[] getMatchesArray(){
		
		return matchArray;
		
	}
}
