/*
 * Shows the pictures of one party, whose id arrives as the "partyId" intent extra. onCreate
 * attaches the gallery to an adapter over the images list and makes this activity the switcher's
 * view factory. It then asks AppHelper for the party's image URLs. The reply lands in
 * onResponseReceived, which requests each URL from FetchFile, and each non-null drawable that
 * comes back is appended to the list and the adapter is notified. Selecting a gallery item puts
 * that same drawable into the switcher.
 */
package brasavik.partyfinder.gui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

import brasavik.partyfinder.R;
import brasavik.partyfinder.dal.AppHelper;
import brasavik.partyfinder.dal.NetHelper;
import brasavik.partyfinder.filecache.FetchFile;
import brasavik.partyfinder.filecache.FileListener;
import brasavik.partyfinder.http.ResponseListener;

/**
 * The pictures of one party: the gallery lists them and the switcher shows the selected one.
 */
public class ViewPartyImages extends Activity implements ResponseListener, ViewSwitcher.ViewFactory, AdapterView.OnItemSelectedListener {
	private ImageSwitcher switcher;
	/**
	 * Only onFileReceived adds to this list and nothing removes from it, so a gallery position
	 * always indexes the drawable the gallery shows.
	 */
	private List<Drawable> images = new ArrayList<Drawable>();

	private BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return images.size();
		}

		public Object getItem(int position) {
			return images.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = new ImageView(ViewPartyImages.this);
			iv.setImageDrawable(images.get(position));
			return iv;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpartyimages);

		switcher = (ImageSwitcher) findViewById(R.id.switcher);
		switcher.setFactory(this);

		Gallery gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(this);

		// The intent must carry extras with "partyId", or getExtras() gives nothing to read; the
		// answer comes back through onResponseReceived.
		AppHelper.GetPartyImagesAsync(getIntent().getExtras().getInt("partyId"), this);
	}

	public void onResponseReceived(HttpResponse response) {
		try {
			JSONArray urls = NetHelper.GetAjaxArray(response.getEntity());
			for (int i = 0; i < urls.length(); i++) {
				// Each URL is fetched on its own, and pictures are added as their fetches answer.
				FetchFile.GetImage(this, urls.getString(i), new FileListener() {
					public void onFileReceived(Drawable file) {
						// A picture the server does not have arrives as null and is dropped, so
						// the gallery can hold fewer items than there were URLs.
						if (file != null) {
							images.add(file);
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		} catch (Exception e) {
			// A failure while reading the array is only logged; fetches already started still
			// deliver their pictures.
			Log.e("PartyImages", e.toString());
		}
	}

	public View makeView() {
		return new ImageView(this);
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// position comes from the gallery, whose count is images.size(), so it is in range.
		switcher.setImageDrawable(images.get(position));
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
