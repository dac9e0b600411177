/*
 * Starts the match service when a broadcast arrives, unless the "useservice" preference is off; a
 * preference that was never set counts as on.
 */
package brasavik.partyfinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ServiceStarter extends BroadcastReceiver  {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences("pfPref", Context.MODE_PRIVATE);
		
		if(prefs.getBoolean("useservice", true)) {
			Intent i = new Intent(context, MatchService.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(i);
		}
	}

}
