/*
 * Stand-in for the library's back-end server, which can't be had: a small HTTP server on loopback
 * (JDK com.sun.net.httpserver, data kept in memory) that does the real work for every request the
 * library sends: objects, queries, batches, files, users and sessions, roles and ACLs,
 * installations and pushes. Push delivery to devices is the host's part: each delivery is
 * recorded (deliveries()) and printed.
 *
 * Run on its own: java baasstub.StubServer [port] [projectKey] [logExpire]
 */
package baasstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	/** Where a relation column keeps its members' ids; never sent to the library. */
	static final String RELATION_IDS = "__ids";
	static final int DEFAULT_LIMIT = 100;

	/** An error reply: {"error":{"id":"<status>","code":n,"message":"..."}}. */
	static class ApiError extends RuntimeException {
		final int status;
		final int code;

		ApiError(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	/** Who sends a request: the session's user id (or null), and whether it is the master. */
	static class Session {
		final String userId;
		final boolean master;

		Session(String userId, boolean master) {
			this.userId = userId;
			this.master = master;
		}
	}

	private final String projectKey;
	private final int logExpire;
	private final HttpServer http;
	private final Map<String, LinkedHashMap<String, JSONObject>> collections = new HashMap<String, LinkedHashMap<String, JSONObject>>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final LinkedHashMap<String, JSONObject> reservedPushes = new LinkedHashMap<String, JSONObject>();
	private final List<JSONObject> deliveries = new ArrayList<JSONObject>();

	public StubServer(int port, String projectKey, int logExpire) throws IOException {
		this.projectKey = projectKey;
		this.logExpire = logExpire;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", exchange -> handle(exchange));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String key = args.length > 1 ? args[1] : "demo-project-key";
		int logExpire = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		StubServer server = new StubServer(port, key, logExpire);
		server.start();
		System.out.println("stand-in server listening on " + server.getEndpoint() + " (project key " + key + "), Ctrl-C stops it");
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public String getEndpoint() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Each push delivered so far: {deviceToken, data, custom?}. */
	public synchronized List<JSONObject> deliveries() {
		return new ArrayList<JSONObject>(deliveries);
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/files/") && exchange.getRequestMethod().equals("GET")) {
			byte[] data;
			synchronized (this) {
				data = files.get(path.split("/")[2]);
			}
			respond(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data, "application/octet-stream");
			return;
		}
		int status = 200;
		JSONObject reply;
		try {
			byte[] body = readAll(exchange.getRequestBody());
			if (!projectKey.equals(exchange.getRequestHeaders().getFirst("TDCProjectKey"))) {
				throw new ApiError(401, 109, "invalid project key");
			}
			String token = exchange.getRequestHeaders().getFirst("sessionToken");
			Session session;
			synchronized (this) {
				session = new Session(token == null ? null : sessions.get(token), "1".equals(exchange.getRequestHeaders().getFirst("isMaster")));
			}
			Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
			if (path.equals("/v1/baas/files") && exchange.getRequestMethod().equals("POST")) {
				reply = uploadFile(exchange.getRequestHeaders().getFirst("Content-Type"), body);
			} else {
				String text = new String(body, StandardCharsets.UTF_8).trim();
				JSONObject json = text.length() == 0 ? new JSONObject() : parse(text);
				synchronized (this) {
					reply = dispatch(exchange.getRequestMethod(), path, params, json, session);
				}
			}
		} catch (ApiError e) {
			status = e.status;
			reply = errorReply(e);
		} catch (RuntimeException e) {
			status = 400;
			reply = errorReply(new ApiError(400, 100, String.valueOf(e)));
		}
		respond(exchange, status, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
	}

	private static void respond(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static JSONObject errorReply(ApiError e) {
		JSONObject error = new JSONObject();
		put(error, "id", String.valueOf(e.status));
		put(error, "code", e.code);
		put(error, "message", e.getMessage());
		return put(new JSONObject(), "error", error);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> params = new HashMap<String, String>();
		if (rawQuery == null || rawQuery.length() == 0) {
			return params;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	// ---- routing ----

	private JSONObject dispatch(String method, String path, Map<String, String> params, JSONObject body, Session session) {
		if (path.startsWith("/v1/push/pushes")) {
			return push(method, path.substring("/v1/push/pushes".length()), params, body, session);
		}
		if (!path.startsWith("/v1/baas/")) {
			throw new ApiError(404, 105, "unknown path " + path);
		}
		String[] parts = path.substring("/v1/baas/".length()).split("/");
		String head = parts[0];
		if (head.equals("config") && parts.length == 2 && parts[1].equals("log")) {
			return put(new JSONObject(), "logExpire", logExpire);
		} else if (head.equals("login") && method.equals("GET")) {
			return login(params.get("username"), params.get("password"));
		} else if ((head.equals("resetpassword") || head.equals("verifyemail")) && method.equals("POST")) {
			return mailUser(head, body.optString("email"));
		} else if (head.equals("batches") && method.equals("POST")) {
			return batch(body.optJSONArray("requests"), session);
		}
		String dataName;
		int idIndex;
		if (head.equals("data") && parts.length >= 2) {
			dataName = parts[1];
			idIndex = 2;
		} else {
			dataName = head.equals("users") ? "User" : head.equals("roles") ? "Role" : head.equals("installations") ? "Installation"
					: head.equals("logs") ? "Log" : null;
			idIndex = 1;
		}
		if (dataName == null || parts.length > idIndex + 1) {
			throw new ApiError(404, 105, "unknown path " + path);
		}
		String objectId = parts.length > idIndex ? parts[idIndex] : null;
		if (objectId == null && method.equals("POST")) {
			return create(dataName, body, session);
		} else if (objectId == null && method.equals("GET")) {
			return query(dataName, params, session);
		} else if (objectId != null && method.equals("GET")) {
			JSONObject object = readable(dataName, objectId, session);
			return render(dataName, object, params.get("keys"), params.get("include"), session);
		} else if (objectId != null && method.equals("PUT")) {
			return update(dataName, objectId, body, session);
		} else if (objectId != null && method.equals("DELETE")) {
			writable(dataName, objectId, session);
			collection(dataName).remove(objectId);
			return new JSONObject();
		}
		throw new ApiError(404, 105, "unknown path " + method + " " + path);
	}

	synchronized LinkedHashMap<String, JSONObject> collection(String dataName) {
		LinkedHashMap<String, JSONObject> objects = collections.get(dataName);
		if (objects == null) {
			objects = new LinkedHashMap<String, JSONObject>();
			collections.put(dataName, objects);
		}
		return objects;
	}

	// ---- objects ----

	private JSONObject create(String dataName, JSONObject body, Session session) {
		JSONObject reply = new JSONObject();
		if (dataName.equals("User")) {
			JSONObject authData = body.optJSONObject("authData");
			if (!body.has("username") && authData != null) {
				JSONObject holder = findUserByAuthData(authData);
				if (holder != null) {
					put(reply, "objectId", holder.optString("objectId"));
					put(reply, "createdAt", holder.optString("createdAt"));
					return put(reply, "sessionToken", newSession(holder.optString("objectId")));
				}
			} else if (!body.has("username") || !body.has("password")) {
				throw new ApiError(400, 200, "username and password are required");
			}
			checkUserNameFree(body.optString("username", null), null);
		}
		JSONObject object = new JSONObject();
		String objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		put(object, "objectId", objectId);
		put(object, "createdAt", now());
		applyFields(dataName, object, body);
		if (dataName.equals("User") && object.has("email")) {
			put(object, "emailVerified", false);
		}
		collection(dataName).put(objectId, object);
		put(reply, "objectId", objectId);
		put(reply, "createdAt", object.optString("createdAt"));
		if (dataName.equals("User")) {
			put(reply, "sessionToken", newSession(objectId));
		}
		return reply;
	}

	private JSONObject update(String dataName, String objectId, JSONObject body, Session session) {
		JSONObject object = writable(dataName, objectId, session);
		if (dataName.equals("User") && body.has("username")) {
			checkUserNameFree(body.optString("username"), objectId);
		}
		applyFields(dataName, object, body);
		put(object, "updatedAt", now());
		return put(new JSONObject(), "updatedAt", object.optString("updatedAt"));
	}

	/** Sets plain values and applies the "__op" operations of a create or update body. */
	private void applyFields(String dataName, JSONObject object, JSONObject body) {
		Iterator<String> keys = body.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt")) {
				continue;
			}
			Object value = body.opt(key);
			JSONObject op = value instanceof JSONObject && ((JSONObject) value).has("__op") ? (JSONObject) value : null;
			if (dataName.equals("User") && key.equals("authData") && value instanceof JSONObject) {
				mergeAuthData(object, (JSONObject) value);
			} else if (op == null) {
				put(object, key, value);
			} else {
				applyOperation(object, key, op);
			}
		}
	}

	private void applyOperation(JSONObject object, String key, JSONObject op) {
		String name = op.optString("__op");
		JSONArray objects = op.optJSONArray("objects");
		if (name.equals("Increment")) {
			Object current = object.opt(key);
			double sum = (current instanceof Number ? ((Number) current).doubleValue() : 0) + op.optDouble("amount", 0);
			put(object, key, sum == Math.rint(sum) && Math.abs(sum) < Integer.MAX_VALUE ? (Object) (int) sum : (Object) sum);
		} else if (name.equals("Delete")) {
			object.remove(key);
		} else if (name.equals("Add") || name.equals("AddUnique") || name.equals("Remove")) {
			JSONArray current = object.optJSONArray(key);
			JSONArray result = new JSONArray();
			for (int i = 0; current != null && i < current.length(); i++) {
				if (!name.equals("Remove") || !StubQuery.contains(objects, current.opt(i))) {
					result.put(current.opt(i));
				}
			}
			for (int i = 0; !name.equals("Remove") && objects != null && i < objects.length(); i++) {
				if (name.equals("Add") || !StubQuery.contains(result, objects.opt(i))) {
					result.put(objects.opt(i));
				}
			}
			put(object, key, result);
		} else if (name.equals("AddRelation") || name.equals("RemoveRelation")) {
			JSONObject relation = object.optJSONObject(key);
			if (relation == null) {
				relation = put(new JSONObject(), "__type", "Relation");
				put(relation, RELATION_IDS, new JSONArray());
				put(object, key, relation);
			}
			JSONArray ids = relation.optJSONArray(RELATION_IDS);
			JSONArray result = new JSONArray();
			if (name.equals("RemoveRelation") && objects == null) {
				put(relation, RELATION_IDS, result);
				return;
			}
			for (int i = 0; i < ids.length(); i++) {
				if (name.equals("AddRelation") || !StubQuery.contains(objects, ids.optString(i))) {
					result.put(ids.optString(i));
				}
			}
			for (int i = 0; name.equals("AddRelation") && i < objects.length(); i++) {
				JSONObject child = objects.optJSONObject(i);
				put(relation, "dataName", child.optString("dataName"));
				if (!StubQuery.contains(result, child.optString("objectId"))) {
					result.put(child.optString("objectId"));
				}
			}
			put(relation, RELATION_IDS, result);
		} else {
			throw new ApiError(400, 102, "unknown operation " + name);
		}
	}

	private JSONObject query(String dataName, Map<String, String> params, Session session) {
		JSONObject where = params.containsKey("where") ? parse(params.get("where")) : null;
		StubQuery engine = new StubQuery(this, session);
		List<JSONObject> found = engine.find(dataName, where);
		Comparator<JSONObject> comparator = engine.comparator(params.get("order"), where);
		if (comparator != null) {
			Collections.sort(found, comparator);
		}
		int skip = params.containsKey("skip") ? Integer.parseInt(params.get("skip")) : 0;
		int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : DEFAULT_LIMIT;
		JSONArray results = new JSONArray();
		for (int i = Math.max(skip, 0); i < found.size() && results.length() < limit; i++) {
			results.put(render(dataName, found.get(i), params.get("keys"), params.get("include"), session));
		}
		JSONObject reply = put(new JSONObject(), "results", results);
		if ("1".equals(params.get("count"))) {
			put(reply, "count", found.size());
		}
		return reply;
	}

	/** The object as the library reads it: no password, relations without their ids. */
	private JSONObject render(String dataName, JSONObject stored, String keys, String include, Session session) {
		JSONObject object = parse(stored.toString());
		object.remove("password");
		for (String name : names(stored)) {
			JSONObject value = object.optJSONObject(name);
			if (value != null) {
				value.remove(RELATION_IDS);
			}
		}
		if (keys != null) {
			List<String> wanted = new ArrayList<String>(Arrays.asList(keys.split(",")));
			wanted.addAll(Arrays.asList("objectId", "createdAt", "updatedAt"));
			for (String name : names(stored)) {
				if (!wanted.contains(name)) {
					object.remove(name);
				}
			}
		}
		JSONObject pointer = include == null ? null : object.optJSONObject(include);
		if (pointer != null && "Pointer".equals(pointer.optString("__type"))) {
			JSONObject target = collection(pointer.optString("dataName")).get(pointer.optString("objectId"));
			if (target != null && canRead(pointer.optString("dataName"), target, session)) {
				put(object, include, render(pointer.optString("dataName"), target, null, null, session));
			}
		}
		return object;
	}

	private static List<String> names(JSONObject object) {
		List<String> names = new ArrayList<String>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			names.add(keys.next());
		}
		return names;
	}

	private JSONObject batch(JSONArray requests, Session session) {
		if (requests == null) {
			throw new ApiError(400, 100, "requests are required");
		}
		JSONArray results = new JSONArray();
		for (int i = 0; i < requests.length(); i++) {
			JSONObject request = requests.optJSONObject(i);
			JSONObject body = request.optJSONObject("body");
			try {
				JSONObject reply = dispatch(request.optString("method"), request.optString("path"), new HashMap<String, String>(),
						body == null ? new JSONObject() : body, session);
				results.put(put(new JSONObject(), "success", reply));
			} catch (ApiError e) {
				results.put(errorReply(e));
			}
		}
		return put(new JSONObject(), "results", results);
	}

	// ---- access control ----

	private JSONObject existing(String dataName, String objectId) {
		JSONObject object = collection(dataName).get(objectId);
		if (object == null) {
			throw new ApiError(404, 101, "object not found: " + dataName + " " + objectId);
		}
		return object;
	}

	private JSONObject readable(String dataName, String objectId, Session session) {
		JSONObject object = existing(dataName, objectId);
		if (!canRead(dataName, object, session)) {
			throw new ApiError(403, 119, "no read access to " + dataName + " " + objectId);
		}
		return object;
	}

	private JSONObject writable(String dataName, String objectId, Session session) {
		JSONObject object = existing(dataName, objectId);
		JSONObject acl = object.optJSONObject("ACL");
		boolean allowed = session.master || (acl == null ? !dataName.equals("User") || objectId.equals(session.userId)
				: isAllowed(acl, "write", session));
		if (!allowed) {
			throw new ApiError(403, 119, "no write access to " + dataName + " " + objectId);
		}
		return object;
	}

	boolean canRead(String dataName, JSONObject object, Session session) {
		JSONObject acl = object.optJSONObject("ACL");
		return session.master || acl == null || isAllowed(acl, "read", session);
	}

	/** "*", the session's user id, or "role:name" when the user is in that role's users. */
	private boolean isAllowed(JSONObject acl, String access, Session session) {
		Iterator<String> ids = acl.keys();
		while (ids.hasNext()) {
			String id = ids.next();
			JSONObject rights = acl.optJSONObject(id);
			if (rights == null || !rights.optBoolean(access)) {
				continue;
			}
			if (id.equals("*") || id.equals(session.userId)) {
				return true;
			}
			if (id.startsWith("role:") && session.userId != null) {
				for (JSONObject role : collection("Role").values()) {
					JSONObject users = role.optJSONObject("users");
					if (id.equals("role:" + role.optString("name")) && users != null
							&& StubQuery.contains(users.optJSONArray(RELATION_IDS), session.userId)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// ---- users ----

	private String newSession(String userId) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, userId);
		return token;
	}

	private void checkUserNameFree(String userName, String objectId) {
		for (JSONObject user : collection("User").values()) {
			if (userName != null && userName.equals(user.optString("username", null)) && !user.optString("objectId").equals(objectId)) {
				throw new ApiError(400, 202, "username " + userName + " already taken");
			}
		}
	}

	private JSONObject findUserByAuthData(JSONObject authData) {
		for (JSONObject user : collection("User").values()) {
			JSONObject held = user.optJSONObject("authData");
			for (String provider : names(authData)) {
				JSONObject wanted = authData.optJSONObject(provider);
				JSONObject have = held == null ? null : held.optJSONObject(provider);
				if (wanted != null && have != null && (wanted.has("id") ? wanted.optString("id").equals(have.optString("id"))
						: wanted.toString().equals(have.toString()))) {
					return user;
				}
			}
		}
		return null;
	}

	/** authData entries are merged in; an entry set to null is removed. */
	private static void mergeAuthData(JSONObject user, JSONObject authData) {
		JSONObject held = user.optJSONObject("authData");
		if (held == null) {
			held = new JSONObject();
		}
		for (String provider : names(authData)) {
			if (authData.isNull(provider)) {
				held.remove(provider);
			} else {
				put(held, provider, authData.opt(provider));
			}
		}
		put(user, "authData", held);
	}

	private JSONObject login(String userName, String password) {
		for (JSONObject user : collection("User").values()) {
			if (userName != null && userName.equals(user.optString("username", null)) && password != null
					&& password.equals(user.optString("password", null))) {
				JSONObject reply = render("User", user, null, null, new Session(null, true));
				return put(reply, "sessionToken", newSession(user.optString("objectId")));
			}
		}
		throw new ApiError(404, 101, "invalid username or password");
	}

	private JSONObject mailUser(String action, String email) {
		for (JSONObject user : collection("User").values()) {
			if (email.length() > 0 && email.equals(user.optString("email", null))) {
				// No mail is sent: the stub only prints a line and replies with an empty object,
				// whereas the real server mails the user whose email matches.
				System.out.println("stand-in server: " + action + " mail would go out to " + email);
				return new JSONObject();
			}
		}
		throw new ApiError(404, 205, "no user found with email " + email);
	}

	// ---- files ----

	private JSONObject uploadFile(String contentType, byte[] body) {
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			throw new ApiError(400, 100, "multipart boundary missing");
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + contentType.substring(at + "boundary=".length()).split(";")[0].trim();
		for (String part : text.split(Pattern.quote(delimiter))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"uploadfile\"")) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			int nameAt = headers.indexOf("filename=\"");
			String name = nameAt < 0 ? "file" : headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10));
			name = new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			String content = part.substring(headerEnd + 4, part.length() - 2);
			String id = UUID.randomUUID().toString().replace("-", "");
			synchronized (this) {
				files.put(id, content.getBytes(StandardCharsets.ISO_8859_1));
			}
			JSONObject reply = new JSONObject();
			put(reply, "url", getEndpoint() + "/files/" + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8));
			put(reply, "name", name);
			return put(reply, "createdAt", now());
		}
		throw new ApiError(400, 100, "multipart part uploadfile missing");
	}

	// ---- pushes ----

	private JSONObject push(String method, String rest, Map<String, String> params, JSONObject body, Session session) {
		if (method.equals("POST") && rest.length() == 0) {
			if (body.optJSONObject("data") == null) {
				throw new ApiError(400, 141, "push data is required");
			}
			String pushTime = body.optString("push_time", null);
			if (pushTime != null && pushTime.compareTo(now()) > 0) {
				String pushSendId = UUID.randomUUID().toString();
				// A push with a future push_time is only stored under its pushSendId. Nothing in
				// the stub delivers it once that time comes, unlike the real server, which sends
				// it then. It stays listed under /reserved until it is deleted.
				reservedPushes.put(pushSendId, body);
				return put(new JSONObject(), "pushSendId", pushSendId);
			}
			JSONArray channels = body.optJSONArray("channels");
			JSONObject where = channels == null ? body.optJSONObject("where") : put(new JSONObject(), "channels", put(new JSONObject(), "$in", channels));
			List<JSONObject> targets = new StubQuery(this, new Session(null, true)).find("Installation", where);
			int sent = 0;
			for (JSONObject installation : targets) {
				String deviceToken = installation.optString("deviceToken", null);
				if (deviceToken != null) {
					JSONObject delivery = put(new JSONObject(), "deviceToken", deviceToken);
					put(delivery, "data", body.optJSONObject("data"));
					if (body.has("custom")) {
						put(delivery, "custom", body.opt("custom"));
					}
					deliveries.add(delivery);
					System.out.println("stand-in server: push delivered " + delivery);
					sent++;
				}
			}
			return put(new JSONObject(), "sent", sent);
		} else if (method.equals("GET") && rest.equals("/reserved")) {
			String start = params.containsKey("startDate") ? params.get("startDate") : "";
			String end = params.containsKey("endDate") ? params.get("endDate") : "\uffff";
			JSONArray pushes = new JSONArray();
			for (Map.Entry<String, JSONObject> entry : reservedPushes.entrySet()) {
				String pushTime = entry.getValue().optString("push_time");
				if (pushTime.compareTo(start) >= 0 && pushTime.compareTo(end) <= 0) {
					JSONObject reserved = put(new JSONObject(), "pushSendId", entry.getKey());
					pushes.put(put(reserved, "requestData", entry.getValue()));
				}
			}
			return put(new JSONObject(), "pushes", pushes);
		} else if (method.equals("DELETE") && rest.startsWith("/reserved/")) {
			if (reservedPushes.remove(rest.substring("/reserved/".length())) == null) {
				throw new ApiError(404, 101, "no reserved push " + rest.substring("/reserved/".length()));
			}
			return new JSONObject();
		}
		throw new ApiError(404, 105, "unknown path " + method + " /v1/push/pushes" + rest);
	}

	// ---- helpers ----

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	static JSONObject parse(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new ApiError(400, 107, "invalid JSON: " + e.getMessage());
		}
	}

	static JSONObject put(JSONObject object, String key, Object value) {
		try {
			return object.put(key, value);
		} catch (JSONException e) {
			throw new ApiError(400, 100, e.getMessage());
		}
	}
}
