/*
 * Map overlay that shows PartyOverlayItem markers and opens a detail dialog when one is tapped.
 * Items are added with addOverlay or removed with clearList, but the map sees the changes only
 * after showOverlay calls populate, which reads them back through size and createItem. The dialog
 * shows the item's snippet, start and end dates and an optional image loaded asynchronously. Its
 * neutral button opens ViewPartyImages with the item's user id as "partyId". Taps need mContext,
 * which only the two-argument constructor sets.
 */
package brasavik.partyfinder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;

import brasavik.partyfinder.dal.PartyClose;
import brasavik.partyfinder.filecache.FetchFile;
import brasavik.partyfinder.filecache.FileListener;
import brasavik.partyfinder.gui.ViewPartyImages;

public class POverlay extends ItemizedOverlay<PartyOverlayItem> {
	 /**
	  * The backing list that createItem and size read from; its positions are the tap indexes.
	  */
	 private ArrayList<PartyOverlayItem> mOverlays = new ArrayList<PartyOverlayItem>();
	 private Context mContext;
	 private AlertDialog.Builder dialog;
	 
	 public POverlay(Drawable defaultMarker) {
		 // The marker's bounds are set so that its bottom centre sits on the map point.
		 super(boundCenterBottom(defaultMarker));
	 }
	 
	 public POverlay(Drawable defaultMarker, Context context) {
		 super(boundCenterBottom(defaultMarker));
		 mContext = context;
	 }
	
	 public void addOverlay(PartyOverlayItem overlay) {
		 mOverlays.add(overlay);
	 }
	
	 public void clearList() {
		 // Does not call populate; call showOverlay afterwards to update the map.
		 mOverlays.clear();
	 }
	 
	 public void showOverlay() {
		 populate();
	 }
	 
	 protected boolean onTap(int index) {
		 // The index matches mOverlays because createItem returns that same entry.
		 final PartyOverlayItem item = mOverlays.get(index);
		 // Made final so the neutral button's listener can pass it to the next activity.
		 final int oui = item.Extra.getUserId();
		 PartyClose pc = item.Extra;
		 
		 dialog = new AlertDialog.Builder(mContext);
 
		 LayoutInflater factory = LayoutInflater.from(mContext);
		 View textEntryView = factory.inflate(R.layout.party_dialog, null);
		 TextView tv = (TextView) textEntryView.findViewById(R.id.dnote);
		 
		 final ImageView profileImage = (ImageView) textEntryView.findViewById(R.id.dppic);
		 
		 if (pc.hasImage())
			 FetchFile.GetImage(mContext, "http://cdn.example/images/party/120_" + pc.getUserId() + ".jpg", 
			   		 new FileListener() {
			   			@Override
			   			public void onFileReceived(Drawable response) {
			   				profileImage.setImageDrawable(response);
			   			}
			   		});
		 
		 // Start and end dates are formatted with Date.toLocaleString, which uses the device
		 // locale.
		 tv.setText(Html.fromHtml(item.getSnippet() + 
		 		"<br><br><small><b>" + 
		 		"Start:" +
		 		"</b><br>" + 
		 		pc.getStartDate().toLocaleString() +
		 		"<br><br><b>" +
		 		"End:" +
		 		"</b><br>" + 
		 		pc.getEndDate().toLocaleString() +
		 		"</b>"));
		 
		 dialog.setTitle(item.getTitle());
		 dialog.setView(textEntryView);
		 
		 // The OK button does nothing beyond closing the dialog.
		 dialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
		 });
		 
		 dialog.setNeutralButton(R.string.alert_dialog_viewimages, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent i = new Intent(mContext,ViewPartyImages.class);
					i.putExtra("partyId", oui);
				    mContext.startActivity(i);
				}
		 });

		 dialog.show();
		 // Returning true marks the tap as handled.
		 return true;
	 }
	
	 @Override
	 protected PartyOverlayItem createItem(int i) {		 
		 return(mOverlays.get(i));
	 }
	 
	 public int size() {
		 return(mOverlays.size());
	 }
}
