package brasavik.partyfinder.http;

import org.apache.http.HttpResponse;

///
/// Callback interface to enable calling back to the onResponseReceived
///
public interface ResponseListener {
	/**
	 * Called from CallbackWrapper.run, on the thread of the handler the wrapper was posted to.
	 */
	public void onResponseReceived(HttpResponse response);
}
