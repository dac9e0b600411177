package brasavik.partyfinder.filecache;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

///
/// Wrapper for the FileListener
/// Needs to be an runnable to enable the use in an Handler.
/// (see FetchFile)
///
public class FileCallbackWrapper implements Runnable {
	/**
	 * Set by FetchFile before posting. It is null when the download failed.
	 */
	private InputStream response;
	private FileListener callbackActivity;

	public FileCallbackWrapper(FileListener callbackActivity) {
		this.callbackActivity = callbackActivity;
	}

	@Override
	public void run() {
		// The stream is closed only after the listener returns.
		callbackActivity.onFileReceived(Drawable.createFromStream(response,"src"));
		if (response != null) {
			try {
				response.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void setResponse(InputStream response) {
		this.response = response;
	}
}
