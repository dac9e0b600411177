/*
 * Chat screen that polls the server for messages: onCreate starts the loop, each reply schedules
 * run in four seconds, and run asks for messages again. New messages go into the expandable list
 * and vibrate the phone. The context menu on a list group picks the chat partner stored in
 * Common.ChatTo, which the send button needs before it is enabled. Sending adds the message to the
 * list locally before posting it.
 */
package brasavik.partyfinder.gui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

import brasavik.partyfinder.ChatListAdapter;
import brasavik.partyfinder.R;
import brasavik.partyfinder.chat.ChatHelper;
import brasavik.partyfinder.dal.Common;
import brasavik.partyfinder.dal.NetHelper;
import brasavik.partyfinder.http.ResponseListener;

public class ChatTab extends Activity implements ResponseListener,View.OnClickListener,Runnable {
	private ChatListAdapter ma;
	private Button bSend;
	private EditText etMessage;
	/**
	 * Set in onCreate and cleared in onDestroy; a reply arriving after that neither updates the
	 * list nor schedules another poll.
	 */
	private boolean isRunning=false;
	private Vibrator v;

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending poll so run does not fire after the activity is gone.
		mHandler.removeCallbacks(this);
		isRunning=false;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		android.view.MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.chatmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item triggers an immediate refresh.
		UpdateMessages();
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Interaction");	    
		menu.add(0, 0, 0, "Chat with this person");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

		// Only the group is used, so a long press on a child row picks the partner of its group.
		int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);

		Common.ChatTo = ma.GetUserId(groupPos);
		return true;
	}

	/**
	 * Created with the activity on the main thread, so the delayed run executes there.
	 */
	private Handler mHandler = new Handler();

	public void UpdateMessages() {
		try
		{
			// Zero means no partner has been chosen yet, so sending stays disabled.
			bSend.setEnabled(Common.ChatTo!=0);
			ChatHelper.GetMessages(Common.CurrentUserId,this);
		} 
		catch (Exception e) {
			Log.e("ChatGet", e.toString());
			e.printStackTrace();
		}
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        
        ma = new ChatListAdapter();
        ma.setContext(this);
        v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        ExpandableListView exlist = findViewById(R.id.exchatlist);

        exlist.setAdapter(ma);
        registerForContextMenu(exlist);

        bSend = findViewById(R.id.chat_send);
        etMessage = findViewById(R.id.chat_edit);

        bSend.setOnClickListener(this);
        
        isRunning=true;
        UpdateMessages();
    }

	@Override
	public void onResponseReceived(HttpResponse r) {
		if(isRunning) {
			// Poll again after a delay
			mHandler.postDelayed(this, 4000);
			try {
				JSONArray a= NetHelper.GetAjaxArray(r.getEntity());
				Log.i("ParseChatNo",a.length() + "=" + a.toString());
				if(a.length()>0) {
					ma.ParseMessages(a);
					// Vibrates for 300 ms only when the reply held at least one message.
					v.vibrate(300);
				}
			} catch (Exception e) {
				Log.w("ParseChat", e.toString());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		try {
			String msg = etMessage.getText().toString();
			// Shows the message locally first; the send request follows after the keyboard is
			// hidden.
			ma.ParseSendMessage(Common.ChatTo,msg);
			etMessage.setText("");
			InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
			ChatHelper.SendMessage(Common.CurrentUserId,Common.ChatTo,msg);
		} 
		catch (Exception e) {
			Log.e("SendChat", e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		UpdateMessages();
	}
}
