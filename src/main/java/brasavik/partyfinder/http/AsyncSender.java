/*
 * Runs one HTTP POST on a thread of its own and hands the response back through a Handler. Every
 * instance shares one DefaultHttpClient over a thread-safe connection manager, so several senders
 * can run at once. run executes the request, buffers the body, stores the response in the
 * CallbackWrapper and posts that wrapper, whose run then calls the listener on the handler's
 * thread. On an IOException nothing is posted, and the listener is not called.
 */
package brasavik.partyfinder.http;

import android.os.Handler;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class AsyncSender extends Thread {
	public static final ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(SchemeRegistryFactory.createDefault());
	private static final DefaultHttpClient httpclient = new DefaultHttpClient(connectionManager, getParams());

	private HttpPost request;
	private Handler handler;
	private CallbackWrapper wrapper;

	/**
	 * The JVM's http.proxyHost and http.proxyPort, when set, become the default route.
	 */
	public static HttpParams getParams() {
		HttpParams params = new BasicHttpParams();
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null)
			ConnRouteParams.setDefaultProxy(params, new HttpHost(proxyHost, Integer.getInteger("http.proxyPort", 80)));
		return params;
	}

	public AsyncSender(HttpPost request, Handler handler, CallbackWrapper wrapper) {
		this.request = request;
		this.handler = handler;
		this.wrapper = wrapper;
	}

	@Override
	public void run() {
		try {
			HttpResponse response = httpclient.execute(request);
			// Read here, so the connection goes back to the pool before the handler's thread reads it
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
			wrapper.setResponse(response);
			// The wrapper must already hold the response when it is posted, since its run reads it
			// on the handler's thread.
			handler.post(wrapper);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
