/*
 * Expandable list adapter over a MatchList: each PersonClose is a group, and the names of that
 * person's matches are its children. ParseMessages installs the list; mList stays null until then,
 * so it must run before the list asks for counts or views. A group row is inflated once per person
 * and cached in PersonClose.TempView. Its text combines the person's name, the distance from
 * Common.CalcDist, the person's note and the time elapsed since the person's date, and a profile
 * image may be loaded asynchronously into the row. setContext must also be called first, because
 * both inflation and the generic child views use mContext.
 */
package brasavik.partyfinder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;

import brasavik.partyfinder.dal.Common;
import brasavik.partyfinder.dal.MatchList;
import brasavik.partyfinder.dal.PersonClose;
import brasavik.partyfinder.filecache.FetchFile;
import brasavik.partyfinder.filecache.FileListener;

public class MatchListAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private MatchList mList;
	
	public void setContext(Context ctx) {
		mContext = ctx;
	}
	
	public int getUserId(int groupid) {
		return mList.get(groupid).getUserId();
	}
	
	public PersonClose getUser(int groupid) {
		return mList.get(groupid);
	}
	
	/**
	 * Keeps a reference to the given list, not a copy, and calls clearViews on it before notifying
	 * the list view.
	 */
	public void ParseMessages(MatchList ml) throws JSONException {
		mList = ml;
		this.mList.clearViews();
		
		this.notifyDataSetChanged();
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		
		// The child text is the name of the match at that position.
		return mList.get(groupPosition).getMatches().get(childPosition).getName();
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Returns the cached row when there is one. Text on a cached row is never rebuilt here, so
	 * distance and elapsed time stay as they were when the row was first inflated.
	 */
	public View getGroupView(PersonClose pc)
	{
		View v;
		if (pc.TempView != null)
		{
			v = pc.TempView;
		}
		else
		{
			v = LayoutInflater.from(mContext).inflate(R.layout.expandable_list_item_with_image, null);
	
			TextView textView = (TextView) v.findViewById(R.id.exname);
			final ImageView imageView = (ImageView) v.findViewById(R.id.eximage);
		
			textView.setText(Html.fromHtml(getGroupString(pc)));
	    
			if (pc.hasImage())
			{
			    // The fetch is asynchronous. The listener keeps the final imageView, so the
			    // drawable is set on this row whenever it arrives. The address is built from the
			    // person's user id.
			    FetchFile.GetImage(mContext, "http://cdn.example/images/profile/120_" + pc.getUserId() + ".jpg" , 
				   		 new FileListener() {
				   			@Override
				   			public void onFileReceived(Drawable response) {
				   				imageView.setImageDrawable(response);
				   			}
				   		});
			}
		
			pc.TempView = v;
		}
		
		return v;
	}
	
	/**
	 * A new 30-pixel-high TextView with text size 13 and 40 pixels of left padding is created for
	 * each child.
	 */
	public TextView getGenericView() {
		// Layout parameters for the ExpandableListView
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 30);

				TextView textView = new TextView(mContext);
				textView.setTextSize(13);
			    textView.setLayoutParams(lp);
			    // Center the text vertically
			    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			    // Set the text starting position
			    textView.setPadding(40, 0, 0, 0);
			    return textView;
			  }
	
	public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
		
        TextView textView = getGenericView();
        textView.setText(Html.fromHtml(getChild(groupPosition, childPosition).toString()));
        return textView;
	}


	public int getChildrenCount(int groupPosition) {
		return mList.get(groupPosition).getMatches().size();
	}

	public static Date convertTz(Date date , TimeZone tz){
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));	      
		cal.setTime(date);
		cal.setTimeZone(tz);
		return cal.getTime();
	}
	
	/**
	 * Splits the elapsed milliseconds into days, hours and minutes. Example: 93784 s gives 4 s,
	 * 1563 min → 3 min, 26 h → 2 h, 1 day, which formats as "1 day 2 hours, 3 minutes". Seconds
	 * are computed but never shown.
	 */
	private String getTimeDiff(Date start) {
	    Date end = convertTz(new Date(), TimeZone.getDefault());
	    
	    long diff = end.getTime() - start.getTime();

	    diff = diff / 1000; 
	    long[] ret = new long[4];

	    ret[3] = diff >= 60 ? diff % 60 : diff; 
	    ret[2] = (diff = (diff / 60)) >= 60 ? diff % 60 : diff; 
	    ret[1] = (diff = (diff / 60)) >= 24 ? diff % 24 : diff; 
	    ret[0] = (diff = (diff / 24));

	    String s = "";
	    
	    // Days appear only when there is at least one; the plural "s" is added only when a count
	    // is above 1.
	    if (ret[0] > 0) s += ret[0] + " day" + (ret[0] > 1?"s, ":" ");
	    
	    s += String.format("%d hour%s, %d minute%s", ret[1],ret[1] > 1?"s":"", ret[2], ret[2] > 1?"s":"");
	    
	    return s; 
	}
	
	public Object getGroup(int groupPosition) {
		return getGroupString(mList.get(groupPosition));
	}

	/**
	 * Example: 1530 m is over 1000, so it becomes 1.53, rounds to 2 and prints as "2.0km" because
	 * dist is a float. 437.6 stays in metres and prints as "438.0m".
	 */
	public String getGroupString(PersonClose pc) {
		float dist = Common.CalcDist(pc);
		
		String add = "m";
		if (dist > 1000)
		{
			dist = dist / 1000;
			add = "km";
		}
		dist = Math.round(dist);
		
		// Name and note are HTML-escaped; a null name or note is shown as "null".
		return htmlText(pc.getName()) + " (" + dist + add + ")" + "<br><small>\""+ htmlText(pc.getNote()) + "\" <i>" + getTimeDiff(pc.getDate()) + " ago</i></small>";		
	}

	private static String htmlText(String s) {
		return s == null ? "null" : TextUtils.htmlEncode(s);
	}
	
	public int getGroupCount() {
		return mList.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// convertView is ignored; the cached or newly inflated row for that person is returned.
		return getGroupView(mList.get(groupPosition));
	}

	public boolean hasStableIds() {
		return true;
	}
	
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}
}
