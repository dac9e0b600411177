/*
 * Background service that reports the device position and polls for chat messages for the user id
 * stored in the "pfPref" preferences. It stops itself at creation when no user id is stored.
 * Otherwise onStart picks the best enabled location provider, falling back to "network", and
 * requests location updates; it also starts a chat poll that a Handler reschedules every 25
 * seconds. Each location fix is sent through ServiceHelper.UpdateService, which returns a nearby
 * count that shows or cancels one notification. Each poll response arrives in onResponseReceived,
 * which shows or cancels a second notification and vibrates when the count rises. onDestroy
 * removes the location listener and pending polls and cancels the nearby notification.
 */
package brasavik.partyfinder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.json.JSONException;

import brasavik.partyfinder.chat.ChatHelper;
import brasavik.partyfinder.dal.NetHelper;
import brasavik.partyfinder.dal.ServiceHelper;
import brasavik.partyfinder.gui.TabContainer;
import brasavik.partyfinder.http.ResponseListener;

public class MatchService extends Service implements LocationListener, ResponseListener, Runnable {
	private LocationManager lm;
	private NotificationManager mNM;
	private String bestProv;
	/**
	 * Base notification id. Nearby alerts use this id and chat alerts use id + 1, so each can be
	 * shown or cancelled on its own.
	 */
	private static int notificationId = R.layout.main;
	private Vibrator v;
	private int userid;
	/**
	 * Highest chat count that has triggered a vibration. It is only raised, never reset, so
	 * vibration happens only when a count exceeds every earlier one.
	 */
	private int lastNo = 0;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound.
		return null;
	}

	private void startUpdate() {
		Log.i("UPD", "Start:" + bestProv);
    	// Updates at most every 25000 ms and only after at least 50 m of movement. GetChatMessages
    	// then starts the self-rescheduling poll.
    	lm.requestLocationUpdates(bestProv, 25000, 50, this);
    	GetChatMessages();
    }
	
	@Override
	public void onCreate() {
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		
		lm  = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		SharedPreferences nsp = getSharedPreferences("pfPref", Context.MODE_PRIVATE);
		
        userid = nsp.getInt("userid", 0);
        
        // Stopping here still lets onStart run, which is why onStart checks userid again.
        if (userid == 0) this.stopSelf();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A service that stopped itself for lack of a user starts no updates
		if (userid == 0) return;
		Criteria criteria = new Criteria();
    	criteria.setAccuracy(Criteria.NO_REQUIREMENT);
    	// Only providers that are currently enabled are considered; a null or empty answer falls
    	// back to "network".
    	bestProv = lm.getBestProvider(criteria, true);

    	if (bestProv==null || bestProv.length()==0)
    	{
    		bestProv = "network";
    	}
    	startUpdate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Under memory pressure the service stops itself, and onDestroy does the cleanup.
		this.stopSelf();
	}

	@Override
	public void onDestroy() {
		lm.removeUpdates(this);
		mHandler.removeCallbacks(this);
		mNM.cancel(notificationId);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i("UPD","Position changed");
		
    	if (location != null)
		{
    		double y = location.getLongitude();
			// Latitude goes in x and longitude in y, and they are passed to UpdateService in that
			// order.
			double x = location.getLatitude();
			
			int nomatch = ServiceHelper.UpdateService(userid,x,y);
			
			// A positive count shows the nearby notification; zero or less removes it.
			if (nomatch > 0)
			{
				showNotification(android.R.drawable.star_on,"You have " + nomatch + " persons close to you", false);
			}
			else
			{
				mNM.cancel(notificationId);
			}
			
		}
	}

	private void showNotification(int moodId, String text, boolean isChat) {
    	
        Notification notification = new Notification(moodId, null,
								System.currentTimeMillis());
			
		// Tapping either notification opens TabContainer.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						new Intent(this, TabContainer.class), 0);

		notification.setLatestEventInfo(this, "PartyFinder", text, contentIntent);
			
        // isChat picks the chat id (base + 1) or the nearby id (base).
        mNM.notify(notificationId + (isChat?1:0), notification);
	}
	
	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	/**
	 * Created with the service, so posted callbacks run on the thread that created it.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void run() {
		GetChatMessages();
	}

	private void GetChatMessages() {
		try {
			// This service is passed as the ResponseListener that receives the result.
			ChatHelper.GetMessagesService(userid,this);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Rescheduled even when building the request throws, so polling keeps going every 25
		// seconds until onDestroy removes it.
		mHandler.postDelayed(this, 25000);
	}

	@Override
	public void onResponseReceived(HttpResponse response) {
		try {
			// The response body is read as an integer count of new chat messages. Any failure is
			// printed and leaves the notifications unchanged.
			int no = NetHelper.GetAjaxInt(response.getEntity());
			if (no > 0)
			{
				// Example: with lastNo 2, a count of 3 vibrates and sets lastNo to 3; a repeated 3
				// only refreshes the notification.
				if (no > lastNo) {
					v.vibrate(400);
					lastNo = no;
				}
				showNotification(android.R.drawable.sym_action_email, "You have " + no + " new chat messages", true);
			}
			else
			{
				mNM.cancel(notificationId + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
