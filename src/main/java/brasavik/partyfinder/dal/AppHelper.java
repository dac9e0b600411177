/*
 * Static calls from the app to the event web service, each building a JSON request body for one
 * service method. Most hand a POST built by HttpPoster to NetHelper.sendRequest, which returns at
 * once and later gives the response to the caller's ResponseListener. Login and GetNewUser instead
 * block for an integer result. Each method catches any exception, logs it and returns without
 * sending, so callers get no error back.
 */
package brasavik.partyfinder.dal;

import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import brasavik.partyfinder.HttpPoster;
import brasavik.partyfinder.http.ResponseListener;

public class AppHelper {
	/**
	 * Splits a Location into latitude and longitude and hands off to the overload that takes raw
	 * doubles.
	 */
	public static void UpdateAsync(int userid, Location loc, String note, ResponseListener callback){
		UpdateAsync(userid, loc.getLatitude(), loc.getLongitude(), note, callback);
	}
	
	public static void UpdatePartyAsync(int userid,	ResponseListener  callback){
		String url = "http://api.eventservice.example/services/ff.asmx/GetEvents";
		try{
        	JSONObject o=new JSONObject();
        	o.put("id", userid);
        	
        	// The listener is not called at all if building the body or the post throws, because
        	// the catch below only logs.
        	NetHelper.sendRequest(HttpPoster.createPost(url, o), callback);
			
		}
		catch (Exception e) {
			Log.e("RESTParseAsync", e.toString());	
			e.printStackTrace();
		}
	}
	
	public static void GetPartyImagesAsync(int id, ResponseListener  callback){
		String url = "http://api.eventservice.example/services/ff.asmx/GetPartyPics";
		try{
        	JSONObject o=new JSONObject();
        	o.put("id", id);
        	
        	NetHelper.sendRequest(HttpPoster.createPost(url, o), callback);
			
		}
		catch (Exception e) {
			Log.e("RESTParseAsync", e.toString());	
			e.printStackTrace();
		}
	}
	
	/**
	 * Position serializes the coordinates as "lat" = x and "lng" = y, so x must be the latitude.
	 */
	public static void UpdateAsync(int userid, double x, double y, String note, ResponseListener callback){
		String url = "http://api.eventservice.example/services/ff.asmx/UpdateLocationV2";
		try{
        	Position p=new Position(userid, x, y, note);
        	
        	NetHelper.sendRequest(HttpPoster.createPost(url, p), callback);
			
		}
		catch (Exception e) {
			Log.e("RESTParseAsync", e.toString());	
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocks the calling thread until the service answers; the result is 0 if an exception is
	 * thrown while building or sending the request.
	 */
	public static int GetNewUser(String user, String pass){	
		String url = "http://api.eventservice.example/services/ff.asmx/NewUser";
		
		JSONObject p=new JSONObject();
		int ret=0;
		try {
			p.put("username",user);
			p.put("password",pass);
			ret=HttpPoster.postRESTInt(url, p);
		} catch (Exception e) {			
			Log.e("RESTParse", e.toString());	
			e.printStackTrace();
		}		
		
		return ret;
	}
	
	public static void GetUserPreferences(int loggedInUserId, ResponseListener callback){
		JSONObject p=new JSONObject();
		try {
			p.put("loggedInUser",loggedInUserId);
			
			NetHelper.sendRequest(HttpPoster.createPost("http://api.eventservice.example/services/ff.asmx/GetUserPreferences", p), callback);
			
		} catch (Exception e) {			
			Log.e("RESTParse", e.toString());	
			e.printStackTrace();
		}		
	}
	
	/**
	 * Same flow as GetNewUser against the login method: a blocking post whose integer result falls
	 * back to 0 on any exception.
	 */
	public static int Login(String user, String password){	
		String url = "http://api.eventservice.example/services/ff.asmx/Login";
		
		JSONObject p=new JSONObject();
		int ret=0;
		try {
			p.put("username",user);
			p.put("password",password);
			ret=HttpPoster.postRESTInt(url, p);
		} catch (Exception e) {			
			Log.e("RESTParse", e.toString());	
			e.printStackTrace();
		}		
		
		return ret;
	}
	
	
	/**
	 * Fire-and-forget: the caller gets no result, and the inline listener just reads the response
	 * body into a string and drops it.
	 */
	public static void SetPreference(int loggedInUserId, int keyid, boolean selected){
		JSONObject p=new JSONObject();
		
		try {
			p.put("loggedInUser",loggedInUserId);
			p.put("preferenceId",keyid);
			p.put("selected",selected);
			NetHelper.sendRequest(HttpPoster.createPost("http://api.eventservice.example/services/ff.asmx/SetPreference", p), 
					new ResponseListener() {
						@Override
						public void onResponseReceived(HttpResponse response) {
							try {
								// Only parse and IO errors from reading the body are printed; the
								// content itself is not used.
								EntityUtils.toString(response.getEntity());
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
				      });
		} catch (Exception e) {			
			Log.e("RESTParse", e.toString());	
			e.printStackTrace();
		}		
	}
	
	/**
	 * Dates travel as tick counts: convertTsBack turns the epoch milliseconds from getTime into
	 * ticks, and x and y are sent as "lat" and "lng".
	 */
	public static void createParty(int userid, double x, double y, String name, String note, Date sd, Date ed){
		String url = "http://api.eventservice.example/services/ff.asmx/SetEvent";
		JSONObject p=new JSONObject();
		try {
			p.put("id", userid);
			p.put("name",name);
			p.put("description",note);
			Log.i("date", sd.toString());
			// With sd.getTime() = 1000 ms, the value sent is 1000 * 10000 + EPOCH_TICKS.
			p.put("start", Common.convertTsBack( sd.getTime()));
			p.put("end",Common.convertTsBack( ed.getTime()));
			
			p.put("lat", x);
			p.put("lng", y);
			Log.i("data", p.toString());
			NetHelper.sendRequest(HttpPoster.createPost(url, p), 
					new ResponseListener() {
						@Override
						public void onResponseReceived(HttpResponse response) {
							try {
								EntityUtils.toString(response.getEntity());
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
				      });
			
			
		} catch (Exception e) {			
			Log.e("RESTParse", e.toString());	
			e.printStackTrace();
		}		
	}

}
