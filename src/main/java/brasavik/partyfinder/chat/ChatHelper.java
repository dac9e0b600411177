/*
 * Talks to the chat web service by posting JSON bodies through NetHelper. SendMessage posts the
 * sender, recipient and text, and it handles every error itself. GetMessages and
 * GetMessagesService post only a user id and pass the reply to the caller's listener. They throw
 * JSON or encoding errors to the caller instead of catching them.
 */
package brasavik.partyfinder.chat;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import brasavik.partyfinder.HttpPoster;
import brasavik.partyfinder.dal.NetHelper;
import brasavik.partyfinder.http.ResponseListener;

public class ChatHelper {

	public static void SendMessage(int fromid, int toid, String msg){
		try {
			final JSONObject s       = new JSONObject();            
			s.put("sender", fromid);
			s.put("recipient", toid);
			s.put("message", msg);
			
			NetHelper.sendRequest(
					HttpPoster.createPost("http://partyfinder.example/services/ff.asmx/SetChat", s), new ResponseListener() {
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
					}
			);
		} catch (Exception e) {				
			// A failure while building or sending the request is only logged, so the caller gets
			// no signal that the message was not sent.
			Log.e("ChatSend", e.toString());				
		}
	}

	public static void GetMessages(int userid, ResponseListener cb) throws UnsupportedEncodingException, JSONException {
			JSONObject s = new JSONObject();
			s.put("recipient", userid);
			
			NetHelper.sendRequest(
					HttpPoster.createPost("http://partyfinder.example/services/ff.asmx/GetChat", s), cb
			);
	}

	public static void GetMessagesService(int userid, ResponseListener cb) throws UnsupportedEncodingException, JSONException {
		JSONObject s = new JSONObject();
		// This endpoint takes the user id under the key loggedInUser instead of the recipient key
		// that GetMessages uses.
		s.put("loggedInUser", userid);
		
		NetHelper.sendRequest(
				HttpPoster.createPost("http://partyfinder.example/services/ff.asmx/UnreadChatCount", s), cb
		);
	}
	
}
