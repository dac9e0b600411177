/*
 * A map marker for a party that carries the party's data in the public Extra field beside the
 * point, title and snippet; the three-argument constructor leaves Extra null.
 */
package brasavik.partyfinder;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import brasavik.partyfinder.dal.PartyClose;

public class PartyOverlayItem extends OverlayItem {

	public PartyClose Extra;
	
	public PartyOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
	
	public PartyOverlayItem(GeoPoint point, String title, String snippet, PartyClose ex) {
		super(point, title, snippet);
		Extra = ex;
	}

}
