/*
 * Stand-in for PartyFinder's server, which can't be had here: the JSON web service
 * (services/ff.asmx/<Method>, JSON body in, {"d": value} out), the picture upload pages and the
 * image host, on the JDK's own HTTP server with all data in memory. The app reaches it through
 * the JVM's http.proxyHost / http.proxyPort, so it answers by path whatever the host.
 */
package partyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PartyServer {
	/** People and parties further away than this are not close. */
	public static final double RANGE_METRES = 10000;
	/** .NET ticks (100 ns units) at the Unix epoch. */
	private static final long EPOCH_TICKS = 621355968000000000L;
	private static PartyServer running;

	public static class User {
		public int id;
		public String name, password, note = "";
		public double lat, lng;
		public boolean hasPosition;
		public long ticks;
		public Set<Integer> prefs = new LinkedHashSet<Integer>();
		public Set<Integer> friends = new LinkedHashSet<Integer>();
		public byte[] profilePic;
		public List<byte[]> partyPics = new ArrayList<byte[]>();
	}

	public static class Party {
		public int userId;
		public String name, description;
		public double lat, lng;
		public long start, end;
	}

	public static class Chat {
		public int sender, recipient;
		public String message;
		public boolean read;
	}

	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final List<Party> parties = new ArrayList<Party>();
	public final List<Chat> chats = new ArrayList<Chat>();
	public final List<String> preferences;
	private HttpServer http;

	public PartyServer() throws IOException {
		preferences = Files.readAllLines(Paths.get("stubs/server/preferences.txt"), StandardCharsets.UTF_8);
	}

	/** Starts one server per JVM on a free port and points http.proxyHost/Port at it. */
	public static synchronized PartyServer startOnce() throws IOException {
		if (running == null) {
			running = new PartyServer();
			running.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			running.http.createContext("/", running::handle);
			running.http.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + running.http.getAddress().getPort());
		}
		return running;
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath();
		int status = 200;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			synchronized (this) {
				if (path.contains("/services/ff.asmx/")) {
					Object d = call(path.substring(path.lastIndexOf('/') + 1), new JSONObject(new String(body, StandardCharsets.UTF_8)));
					out = new JSONObject().put("d", d).toString().getBytes(StandardCharsets.UTF_8);
				} else if (path.endsWith("Pic.aspx")) {
					out = upload(path, ex.getRequestURI().getQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
					type = "text/plain";
				} else {
					out = image(path);
					// Not image/*: the JDK hands those to an image decoder, Android as a stream
					type = "application/octet-stream";
				}
			}
		} catch (Exception e) {
			status = e instanceof NotFound ? 404 : 500;
			out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static class NotFound extends Exception {
		NotFound(String what) {
			super("not found: " + what);
		}
	}

	private Object call(String method, JSONObject in) throws Exception {
		switch (method) {
		case "NewUser": {
			String name = in.getString("username");
			if (name.isEmpty() || findUser(name) != null)
				return 0;
			return newUser(name, in.getString("password")).id;
		}
		case "Login": {
			User u = findUser(in.getString("username"));
			return u != null && u.password.equals(in.getString("password")) ? u.id : 0;
		}
		case "UpdateLocationV2":
		case "UpdateLocationService": {
			User u = known(in.getInt("id"));
			u.lat = in.getDouble("lat");
			u.lng = in.getDouble("lng");
			u.note = in.getString("note");
			u.hasPosition = true;
			u.ticks = System.currentTimeMillis() * 10000 + EPOCH_TICKS;
			JSONArray close = new JSONArray();
			for (User o : users.values())
				if (o != u && o.hasPosition && distance(u.lat, u.lng, o.lat, o.lng) <= RANGE_METRES)
					close.put(person(o, u));
			return method.equals("UpdateLocationV2") ? close : close.length();
		}
		case "GetEvents": {
			User u = known(in.getInt("id"));
			JSONArray a = new JSONArray();
			long now = System.currentTimeMillis() * 10000 + EPOCH_TICKS;
			for (Party p : parties)
				if (u.hasPosition && p.end > now && distance(u.lat, u.lng, p.lat, p.lng) <= RANGE_METRES)
					a.put(new JSONObject().put("Id", p.userId).put("Name", p.name).put("Description", p.description)
							.put("Lat", p.lat).put("Lng", p.lng).put("hasImage", !user(p.userId).partyPics.isEmpty())
							.put("S", p.start).put("E", p.end));
			return a;
		}
		case "SetEvent": {
			Party p = new Party();
			p.userId = user(in.getInt("id")).id;
			p.name = in.getString("name");
			p.description = in.getString("description");
			p.start = in.getLong("start");
			p.end = in.getLong("end");
			p.lat = in.getDouble("lat");
			p.lng = in.getDouble("lng");
			parties.add(p);
			return true;
		}
		case "GetUserPreferences": {
			User u = known(in.getInt("loggedInUser"));
			JSONArray a = new JSONArray();
			for (int i = 0; i < preferences.size(); i++)
				a.put(new JSONObject().put("Id", i + 1).put("Name", preferences.get(i)).put("C", u.prefs.contains(i + 1)));
			return a;
		}
		case "SetPreference": {
			User u = user(in.getInt("loggedInUser"));
			int pref = in.getInt("preferenceId");
			if (pref < 1 || pref > preferences.size())
				throw new NotFound("preference " + pref);
			if (in.getBoolean("selected"))
				u.prefs.add(pref);
			else
				u.prefs.remove(pref);
			return true;
		}
		case "GetFriends": {
			User u = known(in.getInt("loggedInUser"));
			JSONArray a = new JSONArray();
			for (int f : u.friends)
				a.put(person(user(f), u));
			return a;
		}
		case "SetFriend":
			user(in.getInt("loggedInUser")).friends.add(user(in.getInt("id")).id);
			return true;
		case "SetChat": {
			Chat c = new Chat();
			c.sender = user(in.getInt("sender")).id;
			c.recipient = user(in.getInt("recipient")).id;
			c.message = in.getString("message");
			chats.add(c);
			return true;
		}
		case "GetChat": {
			int to = in.getInt("recipient");
			JSONArray a = new JSONArray();
			for (Chat c : chats)
				if (c.recipient == to && !c.read) {
					a.put(new JSONObject().put("Id", c.sender).put("Name", user(c.sender).name).put("Msg", c.message));
					c.read = true;
				}
			return a;
		}
		case "UnreadChatCount": {
			int to = in.getInt("loggedInUser"), n = 0;
			for (Chat c : chats)
				if (c.recipient == to && !c.read)
					n++;
			return n;
		}
		case "GetPartyPics": {
			User u = known(in.getInt("id"));
			JSONArray a = new JSONArray();
			for (int i = 0; i < u.partyPics.size(); i++)
				a.put("http://cdn.example/images/party/" + u.id + "/" + i + ".jpg");
			return a;
		}
		default:
			throw new NotFound(method);
		}
	}

	public synchronized User newUser(String name, String password) {
		User u = new User();
		u.id = users.size() + 1;
		u.name = name;
		u.password = password;
		users.put(u.id, u);
		return u;
	}

	/** A person as the app reads it, with the matching preferences that both have chosen. */
	private JSONObject person(User o, User viewer) throws Exception {
		JSONArray prefs = new JSONArray();
		for (int p : o.prefs)
			if (viewer.prefs.contains(p))
				prefs.put(new JSONObject().put("Id", p).put("Name", preferences.get(p - 1)));
		return new JSONObject().put("Id", o.id).put("Name", o.name).put("Lat", o.lat).put("Lng", o.lng)
				.put("Note", o.note).put("hasImage", o.profilePic != null).put("T", o.ticks).put("Prefs", prefs);
	}

	private User findUser(String name) {
		for (User u : users.values())
			if (u.name.equals(name))
				return u;
		return null;
	}

	/** The user with that id, or an unknown one with nothing stored. */
	private User known(int id) {
		return users.containsKey(id) ? users.get(id) : new User();
	}

	private User user(int id) throws NotFound {
		User u = users.get(id);
		if (u == null)
			throw new NotFound("user " + id);
		return u;
	}

	private static final Pattern ID = Pattern.compile("(?:^|&)id=(\\d+)");
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");

	/** Takes the multipart part "userfile" as the user's profile or newest party picture. */
	private byte[] upload(String path, String query, String contentType, byte[] body) throws Exception {
		Matcher m = ID.matcher(query == null ? "" : query);
		if (!m.find())
			throw new NotFound("id");
		User u = user(Integer.parseInt(m.group(1)));
		Matcher b = BOUNDARY.matcher(contentType);
		if (!b.find())
			throw new IllegalArgumentException("not multipart");
		String boundary = "--" + b.group(1);
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0 || !part.substring(0, head).contains("name=\"userfile\""))
				continue;
			byte[] file = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (path.endsWith("ProfilePic.aspx"))
				u.profilePic = file;
			else
				u.partyPics.add(file);
			return "OK".getBytes(StandardCharsets.UTF_8);
		}
		throw new IllegalArgumentException("no part userfile");
	}

	private static final Pattern IMAGE = Pattern.compile(".*/images/(profile|party)/(?:120_(\\d+)|(\\d+)/(\\d+))\\.jpg");

	/** A user's profile picture or newest party picture (120_N), or one party picture (N/K). */
	private byte[] image(String path) throws NotFound {
		Matcher m = IMAGE.matcher(path);
		User u = m.matches() ? users.get(Integer.parseInt(m.group(2) != null ? m.group(2) : m.group(3))) : null;
		if (u != null && m.group(1).equals("profile")) {
			if (m.group(2) != null && u.profilePic != null)
				return u.profilePic;
		} else if (u != null) {
			int i = m.group(2) != null ? u.partyPics.size() - 1 : Integer.parseInt(m.group(4));
			if (i >= 0 && i < u.partyPics.size())
				return u.partyPics.get(i);
		}
		throw new NotFound(path);
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
