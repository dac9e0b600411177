package brasavik.partyfinder.filecache;

import android.graphics.drawable.Drawable;

///
/// Callback interface to enable calling back to the onFileReceived
///
public interface FileListener {
	/**
	 * This is the callback for loaded and converted files.
	 * 
	 * @param file null if not possible to load the file, the drawable otherwise.
	 */
	void onFileReceived(Drawable file);
}
