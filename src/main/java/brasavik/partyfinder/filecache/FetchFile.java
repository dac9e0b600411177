/*
 * Downloads a URL into the app's cache directory on a background thread, then posts a
 * FileCallbackWrapper holding a stream on the cached file to a Handler, so the listener runs on
 * that Handler's thread. GetImage builds the Handler on the calling thread, which therefore needs
 * a Looper. A cached copy is reused unless it is missing or the device is on wifi. A download is
 * written to a temporary part file and renamed over the cached name once it has been read to the
 * end.
 */
package brasavik.partyfinder.filecache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FetchFile extends Thread {
	private URL request;
	private Handler handler;
	private FileCallbackWrapper wrapper;
	private Context ctx;

	public static void GetImage(Context c, String Url, FileListener cb) {
		try {
			new FetchFile(c, new URL(Url), new Handler(), new FileCallbackWrapper(cb)).start();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	public FetchFile(Context c, URL weburl, Handler handler, FileCallbackWrapper wrapper) {
		request = weburl;
		this.handler = handler;
		this.wrapper = wrapper;
		ctx = c;
	}

	@Override
	public void run() {
		try {

			// Path and query become one flat name, e.g. "/img/a.png" gives "_img_a.png", which is
			// kept directly in the cache directory.
			String file = request.getFile();
			file = file.replace('/','_');

			if(!ctx.getCacheDir().exists())
				ctx.getCacheDir().createNewFile();
			File tf = new File(ctx.getCacheDir(),file);

			ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			boolean onwifi = (activeNetwork != null && activeNetwork.getType()==ConnectivityManager.TYPE_WIFI);

			// Use the cached copy unless it is missing or we are on wifi
			InputStream is = null;
			if (!tf.exists() || onwifi) {
				synchronized(request) {
					try {
						InputStream stream = (InputStream) request.getContent();
						// A part file of its own, which replaces the cached copy only when whole
						File part = File.createTempFile(file, ".part", ctx.getCacheDir());
						FileOutputStream fo = new FileOutputStream(part);

						try {
							byte[] buf = new byte[4096];
							while(true) {
								int len = stream.read(buf);
								if(len <= 0)
									break;
								fo.write(buf,0,len);
							}

							fo.flush();
							fo.close();
							part.renameTo(tf);
						} finally {
							fo.close();
							stream.close();
							// After a successful rename the part file is gone and this does
							// nothing; after a failed read it removes the partial data.
							part.delete();
						}
						is = new FileInputStream(tf);
					} catch (Exception e) {
						// A failure leaves is null, and it is still handed to the wrapper below.
						Log.i("FF","Error saving:" + file + ":"+e.toString());
					}										
				}
				
			} else 
				is = new FileInputStream(tf);

			wrapper.setResponse(is);
			handler.post(wrapper);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
