/*
 * Tests the file cache behind FetchFile.GetImage. A cached file sits in the app's cache directory,
 * named after the URL path with slashes turned into underscores: /images/profile/120_5.jpg becomes
 * _images_profile_120_5.jpg. On a mobile network the cached copy is served even after the server's
 * picture changes. On Wi-Fi the picture is fetched again and overwrites the cache. A picture the
 * server lacks arrives as null and leaves no non-empty file.
 */
package brasavik.partyfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import brasavik.partyfinder.filecache.FetchFile;
import partyserver.PartyServer;

@RunWith(RobolectricTestRunner.class)
public class FetchFileTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Drawable> received = new ArrayList<Drawable>();

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The cache rule depends on the active network's type, so each test sets it to connected
		// with the type it needs.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
	}

	private void get(String url) {
		// The count is taken first, so the wait ends on this call's answer; received::add also
		// records a null.
		int n = received.size();
		FetchFile.GetImage(app, url, received::add);
		Host.waitFor(() -> received.size() > n);
	}

	@Test
	public void theCachedFileServesUnlessItIsMissingOrOnWifi() throws Exception {
		PartyServer.User u = Host.person("pic", 0, 0, "");
		u.profilePic = Host.png();
		String url = "http://cdn.example/images/profile/120_" + u.id + ".jpg";
		File cached = new File(app.getCacheDir(), "_images_profile_120_" + u.id + ".jpg");
		network(ConnectivityManager.TYPE_MOBILE);

		// The server is held for a second, so the check below runs before the download can finish.
		Host.busy();
		FetchFile.GetImage(app, url, received::add);
		assertFalse("the download waits for the server, the caller doesn't", cached.exists());
		Host.waitFor(() -> received.size() == 1);
		assertNotNull(received.get(0));
		assertArrayEquals(Host.png(), Files.readAllBytes(cached.toPath()));

		// The server's picture changes, but on mobile the cache still holds the first bytes.
		u.profilePic = Files.readAllBytes(Paths.get("src/main/res/drawable/mapoverlay.png"));
		get(url);
		assertNotNull(received.get(1));
		assertArrayEquals(Host.png(), Files.readAllBytes(cached.toPath()));

		// On Wi-Fi the same URL goes to the server again, and the new bytes replace the cached
		// file.
		network(ConnectivityManager.TYPE_WIFI);
		get(url);
		assertArrayEquals(u.profilePic, Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void aPictureTheServerDoesNotHaveArrivesAsNull() {
		PartyServer.User u = Host.person("nopic", 0, 0, "");
		network(ConnectivityManager.TYPE_MOBILE);
		get("http://cdn.example/images/profile/120_" + u.id + ".jpg");
		assertNull(received.get(0));
		// length() is 0 for a missing file as well, so this holds whether no file or an empty one
		// is left behind.
		assertFalse(new File(app.getCacheDir(), "_images_profile_120_" + u.id + ".jpg").length() > 0);
	}
}
