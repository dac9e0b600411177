/*
 * A map overlay item that also carries, in the public Extra field, the PersonClose record it was
 * built for, so code holding the item can reach that person.
 */
package brasavik.partyfinder;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import brasavik.partyfinder.dal.PersonClose;

public class CustomOverlayItem extends OverlayItem {

	public PersonClose Extra;

	public CustomOverlayItem(GeoPoint point, String title, String snippet, PersonClose ex, Context context) {
		super(point, title, snippet);
		Extra = ex;
	}

}
