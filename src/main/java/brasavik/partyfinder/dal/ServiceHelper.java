/*
 * Sends a blocking location update, with an empty note, for use outside the UI flow.
 */
package brasavik.partyfinder.dal;

import android.util.Log;

import brasavik.partyfinder.HttpPoster;

public class ServiceHelper {
	public static int UpdateService(int userid,	double x, double y ){
		String url = "http://api.eventservice.example/services/ff.asmx/UpdateLocationService";
		int ret=0;
		try{
        	Position p=new Position(userid, x, y, "");
        	
			// The service's integer result is returned, or 0 if building or sending the request
			// throws.
			ret=HttpPoster.postRESTInt(url, p);
		}
		catch (Exception e) {
			Log.e("RESTParse", e.toString());	
			e.printStackTrace();
		}
		return ret;
	}
	
}
