/*
 * Part of the stand-in back-end server (see StubServer): the query engine that matches stored
 * objects against the library's "where" documents and sorts them by its "order" strings.
 */
package baasstub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class StubQuery {

	static final double EARTH_MEAN_RADIUS_KM = 6371.0;
	static final double EARTH_MEAN_RADIUS_MILE = 3958.8;

	private final StubServer server;
	private final StubServer.Session session;

	StubQuery(StubServer server, StubServer.Session session) {
		this.server = server;
		this.session = session;
	}

	/** The readable objects of a collection that match where, in stored order. */
	List<JSONObject> find(String dataName, JSONObject where) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject object : server.collection(dataName).values()) {
			if (server.canRead(dataName, object, session) && matches(object, where)) {
				found.add(object);
			}
		}
		return found;
	}

	boolean matches(JSONObject object, JSONObject where) {
		if (where == null) {
			return true;
		}
		Iterator<String> keys = where.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object condition = where.opt(key);
			boolean match;
			if (key.equals("$or")) {
				match = false;
				JSONArray alternatives = (JSONArray) condition;
				for (int i = 0; i < alternatives.length() && !match; i++) {
					match = matches(object, alternatives.optJSONObject(i));
				}
			} else if (key.equals("$inQuery") || key.equals("$notInQuery")) {
				JSONObject inQuery = (JSONObject) condition;
				JSONObject query = inQuery.optJSONObject("query");
				boolean in = false;
				Object value = object.opt(inQuery.optString("key"));
				for (JSONObject found : find(query.optString("dataName"), query.optJSONObject("where"))) {
					in = in || equalValues(value, found.optString("objectId"));
				}
				match = key.equals("$inQuery") == in;
			} else if (key.equals("$relatedTo")) {
				JSONObject relatedTo = (JSONObject) condition;
				JSONObject parentRef = relatedTo.optJSONObject("object");
				JSONObject parent = server.collection(parentRef.optString("dataName")).get(parentRef.optString("objectId"));
				JSONObject relation = parent == null ? null : parent.optJSONObject(relatedTo.optString("key"));
				match = relation != null && contains(relation.optJSONArray(StubServer.RELATION_IDS), object.optString("objectId"));
			} else {
				match = matchesColumn(object.opt(key), condition);
			}
			if (!match) {
				return false;
			}
		}
		return true;
	}

	private boolean matchesColumn(Object value, Object condition) {
		if (!(condition instanceof JSONObject) || !isOperatorObject((JSONObject) condition)) {
			return equalValues(value, condition);
		}
		JSONObject operators = (JSONObject) condition;
		Iterator<String> ops = operators.keys();
		while (ops.hasNext()) {
			String op = ops.next();
			Object argument = operators.opt(op);
			if (!matchesOperator(value, op, argument, operators)) {
				return false;
			}
		}
		return true;
	}

	private boolean matchesOperator(Object value, String op, Object argument, JSONObject operators) {
		if (op.equals("$lt") || op.equals("$lte") || op.equals("$gt") || op.equals("$gte")) {
			Integer order = compare(value, argument);
			if (order == null) {
				return false;
			}
			return op.equals("$lt") ? order < 0 : op.equals("$lte") ? order <= 0 : op.equals("$gt") ? order > 0 : order >= 0;
		} else if (op.equals("$ne")) {
			return !equalValues(value, argument);
		} else if (op.equals("$in") || op.equals("$nin")) {
			JSONArray list = (JSONArray) argument;
			boolean in = false;
			for (int i = 0; i < list.length(); i++) {
				in = in || equalValues(value, list.opt(i));
			}
			return op.equals("$in") == in;
		} else if (op.equals("$all")) {
			JSONArray list = (JSONArray) argument;
			for (int i = 0; i < list.length(); i++) {
				if (!(value instanceof JSONArray) || !equalValues(value, list.opt(i))) {
					return false;
				}
			}
			return true;
		} else if (op.equals("$exists")) {
			return isPresent(value) == Boolean.TRUE.equals(argument);
		} else if (op.equals("$like")) {
			if (!(value instanceof String)) {
				return false;
			}
			String text = (String) value;
			JSONObject like = (JSONObject) argument;
			return (!like.has("__startWith") || text.startsWith(like.optString("__startWith")))
					&& (!like.has("__endWith") || text.endsWith(like.optString("__endWith")))
					&& (!like.has("__contains") || text.contains(like.optString("__contains")));
		} else if (op.equals("$select") || op.equals("$dontSelect")) {
			JSONObject select = (JSONObject) argument;
			boolean in = false;
			for (JSONObject found : find(select.optString("dataName"), select.optJSONObject("where"))) {
				in = in || equalValues(value, found.opt(select.optString("key")));
			}
			return op.equals("$select") == in;
		} else if (op.equals("$nearSphere")) {
			if (!isGeoPoint(value)) {
				return false;
			}
			double radians = distanceInRadians((JSONObject) value, (JSONObject) argument);
			if (operators.has("$maxDistanceInRadians")) {
				return radians <= operators.optDouble("$maxDistanceInRadians");
			} else if (operators.has("$maxDistanceInKilometers")) {
				return radians * EARTH_MEAN_RADIUS_KM <= operators.optDouble("$maxDistanceInKilometers");
			} else if (operators.has("$maxDistanceInMiles")) {
				return radians * EARTH_MEAN_RADIUS_MILE <= operators.optDouble("$maxDistanceInMiles");
			}
			return true;
		} else if (op.startsWith("$maxDistanceIn")) {
			return true;
		} else if (op.equals("$geoWithin")) {
			JSONArray box = ((JSONObject) argument).optJSONArray("$box");
			if (!isGeoPoint(value) || box == null || box.length() != 2) {
				return false;
			}
			JSONObject point = (JSONObject) value;
			JSONObject southWest = box.optJSONObject(0);
			JSONObject northEast = box.optJSONObject(1);
			double latitude = point.optDouble("latitude");
			double longitude = point.optDouble("longitude");
			return latitude >= southWest.optDouble("latitude") && latitude <= northEast.optDouble("latitude")
					&& longitude >= southWest.optDouble("longitude") && longitude <= northEast.optDouble("longitude");
		}
		throw new StubServer.ApiError(400, 102, "unknown query operator " + op);
	}

	/** Sorts by "a,-b", rows without the column last; without an order, a $nearSphere column sorts nearest first. */
	Comparator<JSONObject> comparator(String order, JSONObject where) {
		Comparator<JSONObject> comparator = null;
		if (order != null && order.length() > 0) {
			for (String part : order.split(",")) {
				final boolean descending = part.startsWith("-");
				final String key = descending ? part.substring(1) : part;
				Comparator<JSONObject> next = new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						boolean hasA = isPresent(a.opt(key));
						boolean hasB = isPresent(b.opt(key));
						if (!hasA || !hasB) {
							return hasA == hasB ? 0 : hasA ? -1 : 1;
						}
						Integer result = StubQuery.compare(a.opt(key), b.opt(key));
						return result == null ? 0 : descending ? -result : result;
					}
				};
				comparator = comparator == null ? next : comparator.thenComparing(next);
			}
			return comparator;
		}
		if (where == null) {
			return null;
		}
		Iterator<String> keys = where.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			JSONObject condition = where.optJSONObject(key);
			if (condition != null && condition.has("$nearSphere")) {
				final JSONObject origin = condition.optJSONObject("$nearSphere");
				return new Comparator<JSONObject>() {
					public int compare(JSONObject a, JSONObject b) {
						return Double.compare(distanceInRadians(a.optJSONObject(key), origin), distanceInRadians(b.optJSONObject(key), origin));
					}
				};
			}
		}
		return null;
	}

	static boolean isPresent(Object value) {
		return value != null && value != JSONObject.NULL;
	}

	private static boolean isOperatorObject(JSONObject condition) {
		Iterator<String> keys = condition.keys();
		while (keys.hasNext()) {
			if (keys.next().startsWith("$")) {
				return true;
			}
		}
		return false;
	}

	private static boolean isGeoPoint(Object value) {
		return value instanceof JSONObject && ((JSONObject) value).has("latitude") && ((JSONObject) value).has("longitude");
	}

	/** Numbers by value, text by text, dates by their ISO text; null when not comparable. */
	static Integer compare(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof String && b instanceof String) {
			return ((String) a).compareTo((String) b);
		}
		if (a instanceof JSONObject && b instanceof JSONObject && ((JSONObject) a).has("iso") && ((JSONObject) b).has("iso")) {
			return ((JSONObject) a).optString("iso").compareTo(((JSONObject) b).optString("iso"));
		}
		return null;
	}

	/** Equality as a query sees it: an array holds the value, a pointer equals its id. */
	static boolean equalValues(Object stored, Object wanted) {
		if (stored instanceof JSONArray && !(wanted instanceof JSONArray)) {
			return contains((JSONArray) stored, wanted);
		}
		if (stored instanceof JSONObject && ((JSONObject) stored).has("objectId")) {
			String id = ((JSONObject) stored).optString("objectId");
			if (wanted instanceof String) {
				return id.equals(wanted);
			}
			if (wanted instanceof JSONObject && ((JSONObject) wanted).has("objectId")) {
				return id.equals(((JSONObject) wanted).optString("objectId"));
			}
		}
		Integer order = compare(stored, wanted);
		if (order != null) {
			return order == 0;
		}
		return isPresent(stored) && isPresent(wanted) && stored.toString().equals(wanted.toString());
	}

	static boolean contains(JSONArray array, Object value) {
		if (array == null) {
			return false;
		}
		for (int i = 0; i < array.length(); i++) {
			if (equalValues(array.opt(i), value)) {
				return true;
			}
		}
		return false;
	}

	static double distanceInRadians(JSONObject from, JSONObject to) {
		if (from == null || to == null) {
			return Double.MAX_VALUE;
		}
		double lat1 = Math.toRadians(from.optDouble("latitude"));
		double lat2 = Math.toRadians(to.optDouble("latitude"));
		double sinLat = Math.sin((lat1 - lat2) / 2);
		double sinLong = Math.sin(Math.toRadians(from.optDouble("longitude") - to.optDouble("longitude")) / 2);
		double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLong * sinLong;
		return 2 * Math.asin(Math.sqrt(Math.min(1.0, a)));
	}
}
