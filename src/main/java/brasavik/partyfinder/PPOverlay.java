/*
 * Holds the map markers for nearby people and, when one is tapped, shows a dialog with that
 * person's details. Items are added with addOverlay or removed with clearList, but the map only
 * sees changes after showOverlay calls populate, which reads size and createItem back from the
 * same list. onTap builds the dialog from the tapped item's title, snippet and attached person
 * data. It loads a profile picture in the background when one exists, and offers buttons to close,
 * to make that person the chat target, or to add them as a friend.
 */
package brasavik.partyfinder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;

import brasavik.partyfinder.dal.Common;
import brasavik.partyfinder.dal.PersonClose;
import brasavik.partyfinder.filecache.FetchFile;
import brasavik.partyfinder.filecache.FileListener;
import brasavik.partyfinder.friends.Friends;

public class PPOverlay extends ItemizedOverlay<CustomOverlayItem> {
    private ArrayList<CustomOverlayItem> mOverlays = new ArrayList<CustomOverlayItem>();
    private Context mContext;

    private AlertDialog.Builder dialog;

    private int userid;

    /**
     * Leaves mContext unset, but onTap builds its dialog from mContext, so markers that will be
     * tapped need the two-argument constructor.
     */
    public PPOverlay(Drawable defaultMarker) {
            // boundCenterBottom sets the marker's bounds so that its bottom center sits on the map
            // point.
            super(boundCenterBottom(defaultMarker));
    }

    public PPOverlay(Drawable defaultMarker, Context context) {
            super(boundCenterBottom(defaultMarker));
            mContext = context;
            userid = mContext.getSharedPreferences("pfPref", Context.MODE_PRIVATE).getInt("userid", 0);
    }

    public void addOverlay(CustomOverlayItem overlay) {
        mOverlays.add(overlay);
    }
   
    public void clearList() {
        mOverlays.clear();
    }

    public void showOverlay() {
        // Must run after any addOverlay or clearList call, because the map keeps its own copy of
        // the items gathered through size and createItem.
        populate();
    }
   

    @Override
    protected boolean onTap(int index) {
      // The index is a position in mOverlays, matching the order that createItem handed the items
      // to populate.
      final CustomOverlayItem item = mOverlays.get(index);
      final int oui = item.Extra.getUserId();
      final PersonClose pc = item.Extra;
    	    		
      dialog = new AlertDialog.Builder(mContext);
      LayoutInflater factory = LayoutInflater.from(mContext);
      final View textEntryView = factory.inflate(R.layout.person_dialog, null);
      TextView tv = (TextView) textEntryView.findViewById(R.id.dtext);
        
      ListView lv = (ListView) textEntryView.findViewById(R.id.dlist);
        
      // load the profile picture asynchronously if the person has one
      final ImageView profileImage = (ImageView)textEntryView.findViewById(R.id.dppic);
      // When the person has no image, the image view keeps whatever the layout gives it.
      if(pc.hasImage())
    	  FetchFile.GetImage(mContext, "http://partyfinder.example/images/profile/120_" + pc.getUserId() + ".jpg", new FileListener() {
            	@Override				
            	public void onFileReceived(Drawable re) {
            		// The download finishes after the dialog is already built, so the picture
            		// appears in the open dialog once it arrives.
            		profileImage.setImageDrawable(re);
            	} 
    	  });     
        
      // The snippet is parsed as HTML, so any markup in it is shown as formatting rather than as
      // raw tags.
      tv.setText(Html.fromHtml(item.getSnippet()));
        
      // Each match string becomes one checked-style row in the dialog's list.
      lv.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_checked, item.Extra.getMatchesArray()));
        
      dialog.setTitle(item.getTitle());
      dialog.setView(textEntryView);
      dialog.setNegativeButton             
      			(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int whichButton) {
    	  }
      });
      dialog.setNeutralButton             
      			(R.string.startchat, new DialogInterface.OnClickListener() {
    	  		public void onClick(DialogInterface dialog, int whichButton) {		      
    	  			// Only records the person's id in the shared Common.ChatTo field; no chat
    	  			// screen is opened here.
    	  			Common.ChatTo = oui;  
    	  }
    });
      
      dialog.setPositiveButton             
      			(R.string.addasfriend, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
        	  Friends.Add(pc);
          }
      });
      dialog.show();
      
          
      // Returning true marks the tap as handled by this overlay.
      return true;
    }

	@Override
	protected CustomOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

    @Override
    public int size() {
            return mOverlays.size();
    }

}
