/*
 * Holds shared static state (current match list, location, user id, note, chat target) that the
 * rest of the app reads and writes. It also converts between coordinate and timestamp formats.
 * CalcDist depends on CurrentLocation having been set first.
 */
package brasavik.partyfinder.dal;

import android.location.Location;
import android.util.Log;

import com.google.android.maps.GeoPoint;

public class Common {
	public static MatchList CurrentList;
	public static Location CurrentLocation;
	public static int CurrentUserId;
	public static String CurrentNote;
	public static int ChatTo;
	public static final String PREFS_NAME ="pfPref";
	
	/**
	 * GeoPoint takes integer microdegrees, so latitude 59.5 becomes 59500000; the int cast
	 * truncates toward zero.
	 */
	public static GeoPoint Convert(Location loc){
	    return new GeoPoint(
	            (int) (loc.getLatitude() * 1E6), 
	            (int) ( loc.getLongitude() * 1E6));
	}
	
	/**
	 * CurrentLocation must be set beforehand or this throws a NullPointerException.
	 * distanceBetween writes the distance in meters to ret[0], so any array of length one or more
	 * would do.
	 */
	public static float CalcDist(PersonClose p){
		float[] ret=new float[10];
		Location.distanceBetween(CurrentLocation.getLatitude(), CurrentLocation.getLongitude(), p.getLat(), p.getLng(), ret);
		return ret[0];
	}
	
	// .NET ticks (100 ns units) at the Unix epoch
	 private final static long EPOCH_TICKS = 621355968000000000L; 
	 /**
	  * Turns server ticks into Unix milliseconds: EPOCH_TICKS + 10000 gives 1.
	  */
	 public static long convertTs(long ts){
		
		return (ts-EPOCH_TICKS)/10000;
		
	}
	 /**
	  * Inverse of convertTs, so convertTsBack(1) is EPOCH_TICKS + 10000.
	  */
	 public static long convertTsBack(long ts){
			Log.i("TS",""+ts);
			 return ts*10000 + EPOCH_TICKS;
		 }
	
	public static GeoPoint getGeoPoint(double x, double y){
		
		return new GeoPoint(
	            (int) (x * 1E6), 
	            (int) ( y * 1E6));
	}
	  
}
