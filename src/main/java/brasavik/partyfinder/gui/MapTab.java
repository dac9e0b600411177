/*
 * Hosts the map tab. On creation it starts MatchService, fills the map with a my-location overlay
 * and two item overlays, and asks for location updates from the best enabled provider. If Common
 * holds no user id, it opens the login dialog. Each fix, and each manual update, goes through
 * UpdateToServer, which stores the location in Common and sends two asynchronous requests: the
 * match reply rebuilds Common.CurrentList, the list adapter and the people overlay, and the party
 * reply rebuilds the party overlay. A broadcast receiver lets other tabs recenter the map, and
 * GotoTab broadcasts tab switches back to the tab container.
 */
package brasavik.partyfinder.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;

import brasavik.partyfinder.CustomOverlayItem;
import brasavik.partyfinder.HttpPoster;
import brasavik.partyfinder.IDataListener;
import brasavik.partyfinder.MatchListAdapter;
import brasavik.partyfinder.MatchService;
import brasavik.partyfinder.POverlay;
import brasavik.partyfinder.PPOverlay;
import brasavik.partyfinder.PartyOverlayItem;
import brasavik.partyfinder.R;
import brasavik.partyfinder.dal.AppHelper;
import brasavik.partyfinder.dal.Common;
import brasavik.partyfinder.dal.GuiHelper;
import brasavik.partyfinder.dal.MatchList;
import brasavik.partyfinder.dal.NetHelper;
import brasavik.partyfinder.dal.PartyClose;
import brasavik.partyfinder.dal.PersonClose;
import brasavik.partyfinder.friends.Friends;
import brasavik.partyfinder.http.ResponseListener;

/**
 * Registers itself with the LocationManager as LocationListener and passes itself to
 * AppHelper.UpdateAsync as ResponseListener, so the match reply arrives in onResponseReceived.
 */
public class MapTab extends MapActivity implements LocationListener, IDataListener, ResponseListener {
	private LocationManager lm;
	private POverlay mP;
	private PPOverlay mPP;
	private MyLocationOverlay lo;
	private MapView mapView;
	private MapController mc;	
	private String bestProv;	
	private String cnote;
	private MatchListAdapter ma; 
	/**
	 * Kept so onDestroy can unregister the same receiver instance from the application context it
	 * was registered on.
	 */
	private BroadcastReceiver centerReceiver;
	
	/**
	 * These hold the credentials typed into the login dialog, so the create-user dialog (id 1) can
	 * reuse them after a failed login.
	 */
	private String username;
	private String password;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; they
	 * only need to differ from each other.
	 */
	private static final int SELECT_PICTURE = 10;
	private static final int CAPTURE_PICTURE = 11;
	
	/**
	 * Called for the expandable list registered in onCreate; GuiHelper supplies the menu items
	 * whose ids onContextItemSelected dispatches on.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		 GuiHelper.AddInteractionMenu(menu);
	}
	
	/**
	 * Resolves the long-pressed group to a PersonClose and acts by item id: 1 sets the chat target
	 * and switches to Chat, 2 adds the person to Friends and switches there, 3 opens directions to
	 * the person, and any other id animates the map to them.
	 */
	public boolean onContextItemSelected(MenuItem item) {
	  ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

	  int id=item.getItemId();
	  // Only the group part of the packed position is used, so a long-press on a child row acts on
	  // its parent person.
	  PersonClose pc = ma.getUser(ExpandableListView.getPackedPositionGroup(info.packedPosition));
	  if(id==1) {				  
		  Common.ChatTo=pc.getUserId();
		  GotoTab("Chat");
			  
	  }
	  else if(id==2) {
		  Friends.Add(pc);
		  GotoTab("Friends");
	  }
	  else if(id==3) {
		  // Example: lat 59.33 and lng 18.06 give daddr "59.33,18.06".
		  String daddr = pc.getLat()+","+pc.getLng();
		  Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, 
			        Uri.parse("http://maps.google.com/?daddr=" + daddr));
			startActivity(myIntent);
	  }
	  else {
		  CenterUser(pc);			  
	  }
	  return true;
	}


	@Override
	protected void onPause() {		
		super.onPause();
		
	}
	
	@Override
	protected void onDestroy(){
		// Stops location callbacks and the my-location overlay so neither keeps calling into a
		// destroyed activity. Unregistering goes through the application context because onCreate
		// registered there.
		lm.removeUpdates(this);		
		lo.disableMyLocation();
		getApplication().unregisterReceiver(centerReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume(){
		super.onResume();		

	}
	
	/**
	 * Builds the dialogs opened with showDialog: 0 is login, 1 offers to create a new user after a
	 * failed login, and 2 edits the current note. Any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater factory = LayoutInflater.from(this);
		switch(id) {
		case 0:
		    final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
		    dialog = new AlertDialog.Builder(MapTab.this)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(R.string.alert_dialog_text_entry)
		        .setMessage(R.string.login_msg)
		        .setView(textEntryView)
		        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                EditText teUser = (EditText)textEntryView.findViewById(R.id.username_edit);
		                EditText tePassword = (EditText)textEntryView.findViewById(R.id.password_edit);
		                username=teUser.getText().toString();
		                password=tePassword.getText().toString();
		                // A uid of 0 means login failed, which chains to dialog 1 so a user can be
		                // created with the same credentials.
		                int uid = AppHelper.Login(username,password);
		                if(uid==0) {
		                	showDialog(1);
		                }
		                else {
		                	Toast.makeText(getApplicationContext(), "Logged in!", 3000).show();
		                	Common.CurrentUserId=uid;
		                	StoreUserId(uid);
		                }
		                
		                
		            }
		        })
		        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	
		            	// Cancelling login while no user id is known closes the activity.
		            	if(Common.CurrentUserId==0) {
		            		finish();		            		
		            	}
		            	
		            }
		        })
		        .create();
		    break;
		
		case 1:
		    dialog = new AlertDialog.Builder(MapTab.this)
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setTitle(R.string.alert_createnew)
		        .setMessage(R.string.alert_createmsg)		        
		        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                // If creation fails (uid 0), the login dialog opens again. StoreUserId
		                // still runs but ignores ids that are not positive.
		                int uid = AppHelper.GetNewUser(username, password);
		                Common.CurrentUserId=uid;
		                if(uid==0) {
		                	showDialog(0);
		                }
		                StoreUserId(uid);
		            }
		        })
		        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	// Declining to create a user returns to login, so dialogs 0 and 1
		            	// alternate until an id is obtained or login is cancelled.
		            	showDialog(0);
		            }
		        })
		        .create();
		    break;
		case 2:
		    final View textEntryView2 = factory.inflate(R.layout.dialog_name, null);
		    dialog = new AlertDialog.Builder(MapTab.this)
		        .setIcon(R.drawable.icon)
		        .setTitle(R.string.alert_dialog_notetitle)
		        .setView(textEntryView2)
		        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                EditText teNote = (EditText)textEntryView2.findViewById(R.id.note_edit);
		                String newnote=teNote.getText().toString();
		                if(newnote!=cnote) {
		                	Common.CurrentNote=newnote;		                			                	
		                }
		                // Both buttons push an update at once, so the server gets the note without
		                // waiting for the next location fix.
		                manualUpdate();
		            }
		        })
		        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	manualUpdate();
		            }
		        })
		        .create();
		    break;
		default:
			dialog = null;
		}
	    return dialog;
	}	

	
	
	/**
	 * Sends the chosen provider's last known location. This does nothing until startGpsUpdate has
	 * picked a provider, and UpdateToServer ignores a null location.
	 */
	protected void manualUpdate() {
		if(bestProv!=null && bestProv!="") {			
			UpdateToServer(lm.getLastKnownLocation(bestProv));
		}
	}
	
	/**
	 * Only positive ids are stored, under "userid" in the "pfPref" preferences, which is the key
	 * TabContainer reads at startup to restore Common.CurrentUserId.
	 */
	public void StoreUserId(int id) {
		if(id>0) {
			Common.CurrentUserId=id;
        	// Save the userid to preferences
        	SharedPreferences settings = getSharedPreferences("pfPref", MODE_PRIVATE);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putInt("userid", id);
        	editor.commit();
		}
	}
	
	/**
	 * Needs mapView set first. Overlays go into the list in this order: my-location, then the
	 * people overlay with a star marker, then the party overlay; MapView draws them in list order.
	 */
	private void SetupLM() {
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);		
		lo = new MyLocationOverlay(this,mapView);
		mapView.getOverlays().add(lo);		
		lo.enableMyLocation();

		Drawable drawable = getResources().getDrawable(android.R.drawable.star_big_on);
	    mPP=new PPOverlay(drawable, MapTab.this);		
	    mapView.getOverlays().add(mPP);			
		mPP.showOverlay();
		
		Drawable drawable2 = this.getResources().getDrawable(R.drawable.mapoverlay);
	    mP=new POverlay(drawable2, MapTab.this);		
	    mapView.getOverlays().add(mP);			
		mP.showOverlay();
		startGpsUpdate();

	}
	
	/**
	 * True until the first fix after creation, restart or "find new" arrives. onLocationChanged
	 * uses it to center the map once rather than on every fix.
	 */
	private boolean isFirstPosition;	

	/**
	 * Accepts any enabled provider with no accuracy requirement and asks for updates at most every
	 * 15000 ms and 20 m. With no enabled provider it shows a toast and finishes the activity.
	 */
	private void startGpsUpdate() {
		// find the best available location provider
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.NO_REQUIREMENT);		
		bestProv=lm.getBestProvider(criteria, true);
		if(bestProv!=null && bestProv!="") {	
			// request the found provider
			lm.requestLocationUpdates(bestProv, 15000, 20, this);	
		}
		else
		{			
			Toast.makeText(this, "No active location provider found!", 3000).show();
			// finish the activity
			finish();			
		}		
	}

	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-arms centering, so coming back to the activity jumps the map to the next fix.
		isFirstPosition = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		  
		Intent service = new Intent(MapTab.this, MatchService.class);
		startService(service);		
		
        isFirstPosition = true;
        setContentView(R.layout.main);                
          
        // SetupLM reads mapView, so this lookup must come first.
        mapView = (MapView)findViewById(R.id.cmapview); 
        mc = mapView.getController();
       
        SetupLM(); 	        
        
        mc.setZoom(13);
        mapView.setBuiltInZoomControls(true);

        
        // Starts from an empty match list, so the adapter has something to parse before the first
        // server reply.
        Common.CurrentList=new MatchList();
        
        ma = new MatchListAdapter(); 
        ma.setContext(this);
        try {
	        ma.ParseMessages(Common.CurrentList);
	    } catch (JSONException e) {
	    	 Log.e("ParseErrorInit", e.toString());
	        e.printStackTrace();
	    }	
	    
	    ExpandableListView exlist=(ExpandableListView) findViewById(R.id.ulist);
	    exlist.setAdapter(ma);	    
	    registerForContextMenu(exlist);
	    
	    
		 
	    // Other tabs broadcast "brasavik.partyfinder.centerMap" with latitude in extra x and
	    // longitude in extra y, as TabContainer.CenterUser does.
	    getApplication().registerReceiver(centerReceiver = new BroadcastReceiver() {

	        public void onReceive(Context context, Intent intent) {
	            double  lat = intent.getExtras().getDouble("x"); 
	            double  lng = intent.getExtras().getDouble("y"); 
	            CenterUser(lat, lng);
	        }
	    }, new IntentFilter("brasavik.partyfinder.centerMap"));


	    // showDialog does not block, so manualUpdate runs straight after it with whatever user id
	    // Common holds at that moment.
	    if(Common.CurrentUserId==0) {
        	showDialog(0);
	    }
	    manualUpdate();

	    startGpsUpdate();
	}
	
	
	
	@Override
	protected void onStart(){
		super.onStart();
		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.layout.cmenu, menu);

	    return true;
    }	
	
	/**
	 * Deletes each file directly in the app cache directory. A failure on one file is logged and
	 * the loop continues; any other error is logged once.
	 */
	public void removeAll(){
		try{
			File dir = getCacheDir();
			File[] files = dir.listFiles();
			for(int i=0; i<files.length; i++){
				try{
					files[i].delete();
				} catch(Exception e){
					Log.e("CacheDelete", e.toString());
				}
			}
		} catch(Exception e) {
			Log.e("Cache", e.toString());			
		}
	}
	 
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.findnew:
				// The update sent here still carries the old note, because showDialog returns
				// before the user answers; the dialog buttons then send another update.
				showDialog(2);
				isFirstPosition = true;
				manualUpdate();				
				return true;
			case R.id.clearcache:
				removeAll();
				return true;
			case R.id.changeuser:
				showDialog(0);
				return true;
			case R.id.usettings:
				Intent si = new Intent(this,AppSettings.class);					
				startActivity(si);
				return true;
			case R.id.fromcamera:
				// The camera writes to profile.jpg on external storage, the same file
				// onActivityResult uploads for CAPTURE_PICTURE.
				Intent up = new Intent("android.media.action.IMAGE_CAPTURE");
				up.putExtra(MediaStore.EXTRA_OUTPUT,
		                Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
		                        "profile.jpg")));
				startActivityForResult(up, CAPTURE_PICTURE );
				return true;
			case R.id.fromfile:
				
				Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(Intent.createChooser(intent,
                    "Select Picture"), SELECT_PICTURE);
				return true;
			case R.id.fromcenter:
				Intent centerIntent = new Intent(this, CreateParty.class);
				GeoPoint gp=mapView.getMapCenter();
				// The map center is in microdegrees, so dividing by 1E6 gives degrees; for
				// example, 59329000 becomes 59.329.
				centerIntent.putExtra("x", gp.getLatitudeE6()/1E6);
				centerIntent.putExtra("y", gp.getLongitudeE6()/1E6);
				startActivity(centerIntent);
				return true;
			case R.id.fromyourpos:
				// Before the first fix there is no position to create the party at
				if(Common.CurrentLocation==null) {
					Toast.makeText(this, "No position yet", Toast.LENGTH_LONG).show();
					return true;
				}
				Intent yourPosIntent = new Intent(this, CreateParty.class);
				yourPosIntent.putExtra("x", Common.CurrentLocation.getLatitude());
				yourPosIntent.putExtra("y", Common.CurrentLocation.getLongitude());
				startActivity(yourPosIntent);
				return true;
			case R.id.quit:
				lm.removeUpdates(this);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		
	}
	
	/**
	 * Queries the image data column for the URI through a managed cursor and returns the first
	 * row's file path, or null if there is none.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
		.getColumnIndex(MediaStore.Images.Media.DATA);
		// Content that has no file path, such as another app's, gives null
		if(column_index<0 || !cursor.moveToFirst())
			return null;
		return cursor.getString(column_index);
	}
	
	/**
	 * Only RESULT_OK results are handled. A null path from getPath becomes an empty file name,
	 * which fails exists(), so nothing is uploaded.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri u = data.getData();
                Log.i("IntentResult", u.toString());
                String path = getPath(u);
                File f = new File(path==null ? "" : path); 	
                if(f.exists()) {
                	UploadFile(f);
                }
            }
            
           if (requestCode == CAPTURE_PICTURE) {
        	   File f = new File(Environment.getExternalStorageDirectory(),
                       "profile.jpg"); 	
               if(f.exists()) {
               	UploadFile(f);
               }
           }
        }
    }
	
	
	/**
	 * Posts the file on a background thread with the current user id in the query string, then
	 * reports the outcome on the UI thread through runOnUiThread, since toasts need that thread.
	 */
	private void UploadFile(final File f) {
		Toast.makeText(this, "Uploading file...", Toast.LENGTH_LONG).show(); 
		new Thread() {
			public void run() {
				final boolean ok = HttpPoster.postFile("http://partyfinder.example/ProfilePic.aspx?id="+Common.CurrentUserId,f);
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(MapTab.this, (ok)?"File uploaded": "Fileupload failed!", Toast.LENGTH_LONG).show(); 
					}
				});
			}
		}.start();
	}
	
	public void CenterUser(PersonClose pc) 
	{
		mc.animateTo(pc.getGeoPoint());
	}
	
	/**
	 * Takes latitude as x and longitude as y, the order the centerMap receiver passes them in.
	 */
	public void CenterUser(double x, double y) 
	{
		mc.animateTo(Common.getGeoPoint(x,y));
	}
	
	
	/**
	 * TabContainer's changeTab receiver picks this up and switches to the tab with this tag: Map,
	 * Friends or Chat.
	 */
	public void GotoTab(String tab) {		 
	    Intent gotoTab = new Intent("brasavik.partyfinder.changeTab");
	    gotoTab.putExtra("newTab", tab);
	    getApplication().sendBroadcast(gotoTab);
	}

	/**
	 * Centers the map only on the first fix since isFirstPosition was set, but reports every fix
	 * to the server.
	 */
	public void onLocationChanged(Location location) {		
		if(isFirstPosition) {
			mc.animateTo(Common.Convert(location));			
			isFirstPosition=false;
		}
		UpdateToServer(location);	
	}		

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	
	protected boolean isRouteDisplayed() {
        return false;
    }

	/**
	 * Rebuilds the people overlay from Common.CurrentList. An entry that throws is logged and
	 * skipped, so the remaining people still appear.
	 */
	public void onListUpdated() {
		mPP.clearList();
		for (int i=0;i<Common.CurrentList.size();i++) {
			try {
				PersonClose o=Common.CurrentList.get(i);				
				CustomOverlayItem oi=new CustomOverlayItem(o.getGeoPoint(),o.getName(),o.getNote(),o, MapTab.this);
				mPP.addOverlay(oi);				
			} catch (Exception e) {
				Log.e("RLU", e.toString());
			}
		}
		mPP.showOverlay();		
	}
	
	
	/**
	 * Both requests send the current user id. The match reply comes back to this activity's
	 * onResponseReceived, and the party reply to partyListener.
	 */
	public void UpdateToServer(Location loc) {
		if(loc!=null) {
			Common.CurrentLocation=loc;
			AppHelper.UpdateAsync(Common.CurrentUserId, loc, Common.CurrentNote, this);
			AppHelper.UpdatePartyAsync(Common.CurrentUserId,partyListener);
		}		
	}
	
	/**
	 * Replaces the party overlay with one item per element of the reply's JSON array. If reading
	 * or parsing throws, the error is printed and showOverlay is skipped.
	 */
	private ResponseListener partyListener = new ResponseListener() {	
		public void onResponseReceived(HttpResponse response) {				
			try {				
				JSONArray parties=NetHelper.GetAjaxArray(response.getEntity());
				mP.clearList();				
				for (int i=0;i<parties.length();i++) {					
					PartyClose party=new PartyClose(parties.getJSONObject(i));					
					mP.addOverlay(new PartyOverlayItem(party.getGeoPoint(),party.getName(),party.getNote(),party));					
				}
				mP.showOverlay();
					
			} catch (ParseException e) {				
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {				
				e.printStackTrace();
			}
		}
	};

	/**
	 * The new list is assigned before the adapter and overlay refresh, because both read
	 * Common.CurrentList. If the MatchList constructor throws, the previous list stays.
	 */
	public void onResponseReceived(HttpResponse response) {	
		try {
			Common.CurrentList=new MatchList(response.getEntity());
			ma.ParseMessages(Common.CurrentList);
			onListUpdated();
		} catch (Exception e) {
			Log.e("ParseMatches", e.toString());
			e.printStackTrace();
		}  
	}


}
