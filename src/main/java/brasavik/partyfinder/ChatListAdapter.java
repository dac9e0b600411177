/*
 * Keeps chat conversations in a static list shared by every instance of this adapter, one entry
 * per other user, and shows them in an expandable list: each conversation is a group and each of
 * its messages is a child. ParseSendMessage records one outgoing message and ParseMessages records
 * a JSON batch of incoming ones; both call notifyDataSetChanged so the list refreshes. Rows are
 * built as escaped HTML strings and rendered into new TextViews with Html.fromHtml. setContext
 * must be called before the list asks for any view, because getGenericView creates its TextView
 * from mContext.
 */
package brasavik.partyfinder;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import brasavik.partyfinder.dal.Common;

public class ChatListAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	/**
	 * The pattern shows the abbreviated weekday and the time only, with no calendar date.
	 */
	private DateFormat df = new SimpleDateFormat("EEE HH:mm:ss");
	
	public void setContext(Context ctx) {
		mContext = ctx;
	}
	
	
	/**
	 * One conversation: the other user's id, the name shown for them, and the messages in the
	 * order they were added.
	 */
	private class Chat {
		public int uid;
		public String name;
		public List<ChatMsg> msgs= new ArrayList<ChatMsg>();
	}
	
	/**
	 * sent is true for messages this user wrote; date is the device time when the message was
	 * added, not a time taken from the server.
	 */
	private class ChatMsg {
		public boolean sent;
		public String msg;
		public Date date;
	}
	
	/**
	 * Static, so every adapter instance sees the same conversations; group positions are indexes
	 * into this list.
	 */
	private static List<Chat> chats = new ArrayList<Chat>();
	
	/**
	 * Linear search by user id. When no conversation matches, an empty one is appended and
	 * returned, so this never returns null and each new id adds one group.
	 */
	private Chat FindChat(int userid) {
		for(int i=0;i<chats.size();i++) {
			Chat c = chats.get(i);
			
			if (c.uid == userid) {
				return c;
			}
		}
		
		Chat nc = new Chat();
		nc.uid = userid;
		
			
		chats.add(nc);
		
		return nc;
	}
	
	public void ParseSendMessage(int touser, String msg) {
		Chat cc = FindChat(touser);
		// Any exception from the lookup falls back to the same placeholder as a missing list, so a
		// send is always recorded. The name is rewritten on every send.
		try {
			if (Common.CurrentList != null)
				cc.name = Common.CurrentList.FindPerson(touser).getName();
			else
				cc.name = "User with id:" + touser;
		} catch(Exception e) {
			cc.name = "User with id:" + touser;
			e.printStackTrace();
		}
		
		ChatMsg cm = new ChatMsg();
		cm.sent = true;
		cm.msg = msg;
		cm.date = new Date();
		
		cc.msgs.add(cm);
		
		this.notifyDataSetChanged();
	}
	
	/**
	 * Each element must be an object with Id, Msg and Name. An element that fails to parse is
	 * logged and skipped, and the rest are still processed. A missing Name fails only after
	 * FindChat has run, so that leaves a new conversation without a name.
	 */
	public void ParseMessages(JSONArray messages) {
		for(int i=0;i<messages.length();i++)
		{
			try {
				JSONObject json = messages.getJSONObject(i);
				int fromid = json.getInt("Id");
				String msg = json.getString("Msg");
	
				Chat cc = FindChat(fromid);
				cc.name = json.getString("Name");
				
				ChatMsg cm = new ChatMsg();
				cm.sent = false;
				cm.msg = msg;
				cm.date = new Date();
				
				cc.msgs.add(cm);

			} catch (Exception e) {
				Log.e("ChatLineParse", e.toString());
			}
		}
		
		// The list is notified once for the whole batch, not once for each message.
		this.notifyDataSetChanged();
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Chat c = chats.get(groupPosition);
		ChatMsg cm = c.msgs.get(childPosition);
		
		// Example: a sent message "a & b" becomes "<b>You</b>: a &amp; b<br><small>Mon
		// 14:03:22</small>". Received messages show the escaped conversation name instead of
		// "You".
		return"<b>" + (cm.sent?"You":htmlText(c.name)) + "</b>: " + htmlText(cm.msg) + "<br><small>" + df.format(cm.date) + "</small>";
	}

	/**
	 * Escapes HTML special characters; a null string becomes the literal text "null" and does not
	 * throw.
	 */
	private static String htmlText(String s) {
		return s == null ? "null" : TextUtils.htmlEncode(s);
	}

	/**
	 * Child ids are the message indexes within their conversation.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * A new TextView is created on every call, 64 pixels high with 60 pixels of left padding.
	 */
	public TextView getGenericView() {
		// Layout parameters for the ExpandableListView
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
		ViewGroup.LayoutParams.FILL_PARENT, 64);

		TextView textView = new TextView(mContext);
		textView.setLayoutParams(lp);
		// Center the text vertically
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		// Set the text starting position
		textView.setPadding(60, 0, 0, 0);
		return textView;
		}
	
	/**
	 * convertView is ignored, so each row gets a fresh view.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		TextView textView = getGenericView();
		textView.setText(Html.fromHtml(getChild(groupPosition, childPosition)
				.toString()));
		return textView;

	}
	
	public int getChildrenCount(int groupPosition) {
		return chats.get(groupPosition).msgs.size();
	}

	public Object getGroup(int groupPosition) {
		Chat c = chats.get(groupPosition);
		
		// Example: "<b>User with id:7</b> (3)" for a conversation holding three messages.
		return "<b>" + htmlText(c.name) + "</b> (" + c.msgs.size() + ")";
	}

	/**
	 * Maps a group position back to the other user's id.
	 */
	public int GetUserId(int group) {
		return chats.get(group).uid;
	}
	
	public int getGroupCount() {
		return chats.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		TextView textView = getGenericView();
		textView.setText(Html.fromHtml(getGroup(groupPosition).toString()));
		return textView;
	}
	
	public boolean hasStableIds() {
		return true;
	}
	
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}
}
