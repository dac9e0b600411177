/*
 * Hosts the Map, Friends and Chat tabs and owns the friends list view. On creation it restores the
 * user id and note from the "pfPref" preferences into Common and registers a receiver, so that any
 * activity can switch tabs with a "brasavik.partyfinder.changeTab" broadcast. It then builds the
 * tabs, binds the friends adapter and requests the friend list; onFriendListUpdated reparses
 * Friends.FriendList into the adapter. Context-menu actions on friends mirror MapTab's, except
 * that centering is sent to the map tab by broadcast.
 */
package brasavik.partyfinder.gui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.Toast;

import org.json.JSONException;

import brasavik.partyfinder.FriendListener;
import brasavik.partyfinder.MatchListAdapter;
import brasavik.partyfinder.R;
import brasavik.partyfinder.dal.Common;
import brasavik.partyfinder.dal.GuiHelper;
import brasavik.partyfinder.dal.MatchList;
import brasavik.partyfinder.dal.PersonClose;
import brasavik.partyfinder.friends.Friends;

public class TabContainer extends TabActivity implements FriendListener {	

	  private SharedPreferences settings;
	  private MatchListAdapter fa;
	  private BroadcastReceiver tabReceiver;

	@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			  GuiHelper.AddInteractionMenu(menu);		
		  } 
		  
		  
		  /**
		   * Id 2 reparses the adapter right after Friends.Add so the new friend shows at once. Any
		   * other id broadcasts the position and then switches to the Map tab, because the map
		   * lives in a separate activity.
		   */
		  @Override
		  public boolean onContextItemSelected(MenuItem item) {
		  ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		
		  int id=item.getItemId();
		  PersonClose pc = fa.getUser(ExpandableListView.getPackedPositionGroup(info.packedPosition));
		  if(id==1) {				  
			  Common.ChatTo=pc.getUserId();
			  GotoTab("Chat");			  
		  }
		  else if(id==2) {
			  Friends.Add(pc);
			  onFriendListUpdated();
			  GotoTab("Friends");
		  }
		  else if(id==3) {
			  String daddr = pc.getLat()+","+pc.getLng();
			  Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, 
				        Uri.parse("http://maps.google.com/?daddr=" + daddr));
				startActivity(myIntent);
		  }
		  else {
			  CenterUser(pc);
			  GotoTab("Map");
		  }
		  return true;
		}
	  
	  /**
	   * Extra x carries latitude and y carries longitude, matching what MapTab's centerMap
	   * receiver reads.
	   */
	  private void CenterUser(PersonClose pc) 
		{
		    Intent changeTab = new Intent("brasavik.partyfinder.centerMap");
		    changeTab.putExtra("x", pc.getLat());
		    changeTab.putExtra("y", pc.getLng());
		    getApplication().sendBroadcast(changeTab);			  
		}
	  
	 
	@Override
	protected void onResume() {
		super.onResume();
		  
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.tabs);
		 
		 
		 // Runs before createTabs adds the MapTab tab, so Common already holds the stored id when
		 // MapTab checks it for 0. The note defaults to "Just hanging..".
		 settings = getSharedPreferences("pfPref", MODE_PRIVATE);
		 Common.CurrentUserId=settings.getInt("userid", 0);
		 Common.CurrentNote=settings.getString("cnote", "Just hanging..");
	     	
		 // Starts empty so the adapter can parse it before getFriends fills it.
		 Friends.FriendList=new MatchList();
		 
		 getApplication().registerReceiver(tabReceiver = new BroadcastReceiver() {

		        public void onReceive(Context context, Intent intent) {
		            String  s = intent.getExtras().getString("newTab"); 
		            GotoTab(s);
		        }
		    }, new IntentFilter("brasavik.partyfinder.changeTab"));
		 
		 createTabs();
		 
		 fa = new MatchListAdapter(); 
		 fa.setContext(this);
		 
		 try {
			 fa.ParseMessages(Friends.FriendList);
		 } catch (JSONException e) {
			 Log.e("ParseErrorInit", e.toString());
			 e.printStackTrace();
		 }
		 
		 ExpandableListView exflist=(ExpandableListView) findViewById(R.id.flist);
		 registerForContextMenu(exflist);
		 exflist.setAdapter(fa);
		 getFriends();	
		 
		 Toast.makeText(this, "Create partys and change profile image by clicking the menu button.", Toast.LENGTH_LONG).show();
		    
	}
	
	/**
	 * Friends receives this activity, which implements FriendListener.
	 */
	public void getFriends() {
		Friends.getFriends(this);
	}
	
	/**
	 * The tag must match one set in createTabs: Map, Friends or Chat.
	 */
	public void GotoTab(String tag) {
		 TabHost tabHost=getTabHost();
		 tabHost.setCurrentTabByTag(tag);
	}
	
	/**
	 * Inflates othertabs into the tab content view so R.id.flist exists for the Friends tab. Map
	 * and Chat each host an activity instead of a view.
	 */
	private void createTabs() {		  
		  
		  TabHost tabHost=getTabHost();
		   LayoutInflater.from(this).inflate(R.layout.othertabs, tabHost.getTabContentView(), true);

		   // Tab for Map
		   TabHost.TabSpec mapSpec=tabHost.newTabSpec("Map");
		   // setting Tab name and icon
		   mapSpec.setIndicator("Map", getResources().getDrawable(android.R.drawable.ic_dialog_map));
		   Intent mapIntent=new Intent(this, MapTab.class);
		   // Setting the intent (here it is an activity)
		   mapSpec.setContent(mapIntent);
		   tabHost.addTab(mapSpec); 		  
		   
		   // Tab for Friends
		   TabHost.TabSpec listSpec=tabHost.newTabSpec("Friends");
		   // setting Tab name and icon
		   listSpec.setIndicator("Friends", getResources().getDrawable(android.R.drawable.ic_dialog_info));
		   // Setting the content (here it is a view)		   
		   listSpec.setContent(R.id.flist);
		   tabHost.addTab(listSpec); 
		   

		  // Tab for Chat
		   TabHost.TabSpec chatSpec=tabHost.newTabSpec("Chat");
		   // setting Tab name and icon
		   
		   chatSpec.setIndicator("Chat", getResources().getDrawable(android.R.drawable.ic_dialog_email));
		   Intent chatIntent=new Intent(this, ChatTab.class);
		   // Setting the intent (here it is an activity)
		   chatSpec.setContent(chatIntent);
		   tabHost.addTab(chatSpec); 		  
		   
	}


	public void onFriendListUpdated() {		
		try {
			 fa.ParseMessages(Friends.FriendList);
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }					
	}
	
	@Override
	protected void onDestroy(){		
		super.onDestroy();
		// Unregisters from the application context, the same one onCreate registered on.
		getApplication().unregisterReceiver(tabReceiver);
		
	}
}
