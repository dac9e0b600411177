/*
 * A list of nearby people, built from a JSON array where each element becomes a PersonClose. It
 * can also be built directly from a service response entity. It offers lookup by user id, a name
 * array for list adapters, and a way to drop the views cached on each person.
 */
package brasavik.partyfinder.dal;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;

public class MatchList extends ArrayList<PersonClose>{

	private static final long serialVersionUID = 1914368015179976237L;
	
	/**
	 * A linear scan that returns the first person whose user id matches, or null if none does.
	 */
	public PersonClose FindPerson(int id){
		for(int i=0; i<size(); i++){
			PersonClose pc = get(i);
			if (pc.getUserId()==id) return pc;
		}
		return null;
	}
	
	public String[] getListItems() throws JSONException{
		String[] ret = new String[this.size()];
		for(int i=0; i<size(); i++){
			ret[i]=this.get(i).getName();
		}
		return ret;
	}
	
	public MatchList(){
		
	}
	
	/**
	 * Reads the entity's "d" array and hands off to the JSONArray constructor. The entity's stream
	 * is consumed by this read.
	 */
	public MatchList(HttpEntity e) throws ParseException, JSONException, IOException{
		this(NetHelper.GetAjaxArray(e));
	}
	
	public MatchList(JSONArray a) throws JSONException{
		for(int i=0; i<a.length(); i++){
			this.add(new PersonClose(a.getJSONObject(i)));			
		}
	}
	
	/**
	 * Drops every cached View reference so the people no longer hold on to views from an old
	 * screen.
	 */
	public void clearViews(){
		for(int i=0; i<this.size(); i++){
			this.get(i).TempView=null;
			
		}
	}
	

}
