/*
 * Starts asynchronous POSTs and unwraps JSON responses whose payload sits under the key "d".
 */
package brasavik.partyfinder.dal;

import android.os.Handler;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brasavik.partyfinder.http.AsyncSender;
import brasavik.partyfinder.http.CallbackWrapper;
import brasavik.partyfinder.http.ResponseListener;

public class NetHelper {
	public static final String baseUrl="http://api.eventservice.example/services/ff.asmx";
	public static void sendRequest(HttpPost request, ResponseListener callback){
    	  // new Handler() binds to the calling thread's Looper, so sendRequest has to be called on
    	  // a thread that has one (such as the UI thread), or the constructor throws.
    	  AsyncSender sender = new AsyncSender(request, new Handler(), new CallbackWrapper(callback));
    	  sender.start();	
    }
	
	public static JSONObject GetAjaxObject(HttpEntity e) throws JSONException, ParseException, IOException{
		// Reading the entity consumes its stream, so each of these helpers can be used only once
		// per response.
		String str=EntityUtils.toString(e);
		return new JSONObject(str).getJSONObject("d");			
	}
	
	public static JSONArray GetAjaxArray(HttpEntity e) throws JSONException, ParseException, IOException{
		String str=EntityUtils.toString(e);
		return new JSONObject(str).getJSONArray("d");			
	}
	
	public static int GetAjaxInt(HttpEntity entity) throws JSONException, ParseException, IOException {
		String str=EntityUtils.toString(entity);
		return new JSONObject(str).getInt("d");	
	}
	
}
