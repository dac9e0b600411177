package brasavik.partyfinder.http;

import org.apache.http.HttpResponse;

///
/// Wrapper for the ResponseListener
/// Needs to be an runnable to enable the use in an Handler.
/// (see AsyncSender)
///
public class CallbackWrapper implements Runnable {
	private HttpResponse response;
	private ResponseListener callbackActivity;

	public CallbackWrapper(ResponseListener callbackActivity) {
		this.callbackActivity = callbackActivity;
	}

	/**
	 * Runs on the handler's thread; setResponse must come before the post, as AsyncSender does it.
	 */
	@Override
	public void run() {
		callbackActivity.onResponseReceived(response);
	}

	public void setResponse(HttpResponse response) {
		this.response = response;
	}
}
