package brasavik.partyfinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import brasavik.partyfinder.dal.Common;
import brasavik.partyfinder.gui.MapTab;
import brasavik.partyfinder.gui.TabContainer;
import partyserver.PartyServer;

/**
 * The host's part that Robolectric leaves out: the server stand-in, the launcher intent, the tabs'
 * activities, a location fix, and a printout of what a screen shows. Used by Start and the tests.
 */
public class Host {
	/**
	 * One server for the whole run, started on first use; a failure to start becomes unchecked, so
	 * callers need no throws.
	 */
	public static PartyServer server() {
		try {
			return PartyServer.startOnce();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts TabContainer as the launcher intent does. */
	public static TabContainer launch() {
		server();
		// The media store and "photos.example" are both answered by MediaProvider, for the tests'
		// picture pickers.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(MediaProvider.class, "photos.example");
		Context c = RuntimeEnvironment.getApplication();
		Intent launcher = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		ActivityController<TabContainer> controller = Robolectric.buildActivity(TabContainer.class, launcher).create();
		TabHost host = controller.get().getTabHost();
		// The listener is set before setCurrentTab(0), so the first tab's views are shown and
		// hidden before the activity starts.
		host.setOnTabChangedListener(tag -> showCurrentTab(host));
		host.setCurrentTab(0);
		return controller.start().postCreate(null).resume().visible().get();
	}

	@SuppressWarnings("unchecked")
	private static List<TabHost.TabSpec> specs(TabHost host) {
		// The shadow keeps the added specs in its private field "tabSpecs"; this read breaks if
		// that field is renamed.
		return (List<TabHost.TabSpec>) ReflectionHelpers.getField(shadowOf(host), "tabSpecs");
	}

	/** As a device's TabHost does: only the current tab's content view shows. */
	private static void showCurrentTab(TabHost host) {
		for (TabHost.TabSpec spec : specs(host))
			if (shadowOf(spec).getContentViewId() != 0)
				host.findViewById(shadowOf(spec).getContentViewId()).setVisibility(spec.getTag().equals(host.getCurrentTabTag()) ? View.VISIBLE : View.GONE);
	}

	/** Starts the activity of a tab from the tab's own intent, as the real TabHost would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startTab(TabContainer tabs, String tag) throws Exception {
		TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getSpecByTag(tag);
		Intent intent = shadowOf(spec).getContentAsIntent();
		// The activity class comes from the intent's component, so the tab's intent must name its
		// class.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A user who logged in before: the id stays in "pfPref". */
	public static PartyServer.User loggedIn(String name) {
		// The nanoTime suffix keeps names unique among tests that share the one server.
		return loggedIn(server().newUser(name + System.nanoTime(), "pw"));
	}

	/** That user logged in before; a position the server had then is still there. */
	public static PartyServer.User loggedIn(PartyServer.User u) {
		// commit() writes at once, so an activity started next reads the id.
		RuntimeEnvironment.getApplication().getSharedPreferences("pfPref", Context.MODE_PRIVATE).edit().putInt("userid", u.id).commit();
		return u;
	}

	private static int spots;

	/** A latitude of this test's own, far from the people and parties of the other tests. */
	public static double spot() {
		// Each call moves 2 degrees north, -60, -58, -56 and so on, so people placed within a
		// degree of one spot are never near another test's spot.
		return -60 + 2 * spots++;
	}

	/** Somebody else with a position on the server. */
	public static PartyServer.User person(String name, double lat, double lng, String note) {
		PartyServer s = server();
		// The fields change under the server's lock, so a request being answered never sees half a
		// user.
		synchronized (s) {
			PartyServer.User u = s.newUser(name + System.nanoTime(), "pw");
			u.lat = lat;
			u.lng = lng;
			u.note = note;
			u.hasPosition = true;
			// ticks is now, in the server's time format.
			u.ticks = Common.convertTsBack(System.currentTimeMillis());
			return u;
		}
	}

	/** Holds the server for a second on another thread, as a slow network would. */
	public static void busy() throws InterruptedException {
		// The latch lets busy() return only once the other thread holds the lock, so the next
		// request is surely delayed.
		CountDownLatch held = new CountDownLatch(1);
		PartyServer s = server();
		new Thread(() -> {
			synchronized (s) {
				held.countDown();
				SystemClock.sleep(1000);
			}
		}).start();
		held.await();
	}

	/** A small real picture, as a camera or a file would give. */
	public static byte[] png() {
		try {
			return Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Whether the image view shows a picture fetched from the server, not its placeholder. */
	public static boolean showsFetchedImage(ImageView v) {
		// The placeholder is R.drawable.icon; a drawable from any other source counts as fetched.
		return v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() != R.drawable.icon;
	}

	/** Picks an item of the activity's options menu, as the menu key and a tap would. */
	public static void menu(Activity a, int id) {
		// The PopupMenu only supplies an empty Menu for the activity to fill.
		Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
	}

	/** Long-clicks a row and picks an item of the context menu that opens. */
	public static void contextMenu(View row, String item) {
		// The long click opens the context menu as an AlertDialog listing its items.
		row.performLongClick();
		idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemAtPosition(i).toString().equals(item))
				items.performItemClick(items.getChildAt(i), i, i);
		idle();
	}

	/** The Map tab from its tab's intent, with a location provider on and one fix. */
	public static MapTab map(TabContainer tabs, double lat, double lng) throws Exception {
		// The provider must be on before the tab starts, when the map asks for the best provider.
		enableLocation();
		MapTab map = startTab(tabs, "Map");
		fix(lat, lng);
		return map;
	}

	/** The map's overlay of that type, whose markers the map host would draw and tap. */
	public static <T extends Overlay> T overlay(MapTab map, Class<T> type) {
		for (Overlay o : ((MapView) map.findViewById(R.id.cmapview)).getOverlays())
			if (type.isInstance(o))
				return type.cast(o);
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Turns a location provider on, before the map asks for the best one. */
	public static void enableLocation() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Gives one fix from the provider. */
	public static void fix(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	/** Clicks a button of the dialog that is open; its listener runs from the main looper. */
	public static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the answers from the server have made the condition true. */
	public static void waitFor(BooleanSupplier condition) {
		// Gives up after 10 seconds; between tries it sleeps 10 ms, so the server's threads get
		// time to answer.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the server's answer");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** What a screen shows: its tabs, its texts and the dialogs of its own that are open. */
	public static String screen(Activity a) {
		StringBuilder sb = new StringBuilder("== " + a.getClass().getSimpleName() + " ==\n");
		if (a instanceof TabActivity)
			for (TabHost.TabSpec spec : specs(((TabActivity) a).getTabHost()))
				sb.append("  [tab] ").append(shadowOf(spec).getIndicatorLabel()).append('\n');
		texts(a.getWindow().getDecorView(), sb);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			// A dialog's context may wrap the activity; unwrap until it is the activity or there
			// is no wrapper left.
			while (c instanceof ContextWrapper && c != a)
				c = ((ContextWrapper) c).getBaseContext();
			if (!d.isShowing() || c != a)
				continue;
			sb.append("-- dialog");
			if (d instanceof AlertDialog)
				sb.append(": ").append(shadowOf((AlertDialog) d).getTitle()).append(" / ").append(shadowOf((AlertDialog) d).getMessage());
			sb.append(" --\n");
			texts(d.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		// An invisible view is left out with all its children, such as the tabs hidden by
		// showCurrentTab.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			CharSequence hint = ((TextView) v).getHint();
			// An empty field shows its hint in parentheses; an empty field with no hint is left
			// out.
			if (t.length() > 0 || hint != null)
				sb.append("  [").append(v.getClass().getSimpleName()).append("] ").append(t.length() > 0 ? t : "(" + hint + ")").append('\n');
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}
}
