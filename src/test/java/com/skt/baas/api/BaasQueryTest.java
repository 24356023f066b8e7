/*
 * Tests BaasQuery against the server that BaasTestCase starts. savePeople stores five people and
 * two cities under data names unique to the test, and query() builds a query on those people.
 * names() runs find and returns the names in result order, so each assertion checks both which
 * rows match and their order. The tests cover sorting, paging, column selection, include, the
 * callback variants, the where operators, geo conditions, and queries refused before sending.
 * Callback results are waited on through Outcome, which idles the main looper until the callback
 * has run.
 */
package com.skt.baas.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.skt.baas.callback.BaasCountCallback;
import com.skt.baas.callback.BaasListCallback;
import com.skt.baas.callback.BaasQueryCallback;
import com.skt.baas.exception.BaasException;
import com.skt.baas.exception.BaasRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaasQueryTest extends BaasTestCase {

	/**
	 * Set by savePeople and used by query() and the in-query assertions, so savePeople must run
	 * first in each test that reads them.
	 */
	private String people;
	private String cities;

	/** Five people (ann 30, bob 25, cid 35, dan 25, eve with no age), each living in a city. */
	private void savePeople() throws Exception {
		people = uniqueName("Person");
		cities = uniqueName("City");
		// Cities are saved before people, so each person's city pointer refers to a saved city.
		// Each person also copies the city's name into cityName, which the key-in-query tests
		// match on.
		BaasObject seoul = new BaasObject(cities);
		seoul.set("name", "Seoul");
		seoul.set("big", true);
		seoul.serverSave();
		BaasObject busan = new BaasObject(cities);
		busan.set("name", "Busan");
		busan.set("big", false);
		busan.serverSave();
		Object[][] rows = { { "ann", 30, seoul, "a,b" }, { "bob", 25, busan, "b" }, { "cid", 35, seoul, "c" }, { "dan", 25, busan, "a,c" },
				{ "eve", null, seoul, "" } };
		for (Object[] row : rows) {
			BaasObject person = new BaasObject(people);
			person.set("name", row[0]);
			// eve gets no age column at all rather than a null value; whereDoesNotExist,
			// whereNotEqual and whereNotContainedIn below include her because of this.
			if (row[1] != null) {
				person.set("age", row[1]);
			}
			person.set("city", row[2]);
			person.set("cityName", ((BaasObject) row[2]).getString("name"));
			// "a,c" splits into [a, c] for whereContainedAll. For eve, the empty string splits
			// into one empty tag, not an empty list.
			person.set("tags", Arrays.asList(((String) row[3]).split(",")));
			person.serverSave();
		}
	}

	/**
	 * The assertions compare ordered lists; where no order is set, they expect save order: ann,
	 * bob, cid, dan, eve.
	 */
	private List<String> names(BaasQuery<BaasObject> query) throws Exception {
		List<String> names = new ArrayList<String>();
		for (BaasObject o : query.find()) {
			names.add(o.getString("name"));
		}
		return names;
	}

	private BaasQuery<BaasObject> query() {
		return BaasQuery.makeQuery(people);
	}

	@Test
	public void getFindFirstCountWithOrderLimitSkipSelectAndInclude() throws Exception {
		savePeople();
		// Descending age ties bob and dan at 25, and ascending name puts bob first. eve, without
		// age, comes last.
		assertEquals(Arrays.asList("cid", "ann", "bob", "dan", "eve"), names(query().orderByDescending("age").addAscendingOrder("name")));
		// Ascending age with descending name puts dan before bob. eve is not among the first
		// three, so a row missing the sort column does not sort first here either.
		assertEquals(Arrays.asList("dan", "bob", "ann"), names(query().orderByAscending("age").addDescendingOrder("name").setLimit(3)));
		// Seoul residents by name are ann, cid, eve; skip 1 and then limit 1 leave cid.
		assertEquals(Arrays.asList("cid"), names(query().orderByAscending("name").setSkip(1).setLimit(1).whereEqual("cityName", "Seoul")));
		// count ignores the limit: all five rows are counted although find would return two.
		assertEquals(5, query().setLimit(2).count());

		// Lowest age, ties broken by ascending name, gives bob. His id is reused by get and
		// getInBackground below.
		BaasObject first = query().orderByAscending("age").addAscendingOrder("name").findFirst();
		assertEquals("bob", first.getString("name"));
		// When nothing matches, findFirst gives null rather than throwing.
		assertNull(query().whereEqual("name", "zed").findFirst());
		BaasObject byId = query().get(first.getObjectId());
		assertEquals(Integer.valueOf(25), byId.getInt("age"));

		BaasQuery<BaasObject> selected = query().whereEqual("name", "ann");
		// Only name is fetched, so the returned object has no age column.
		selected.setSelectColumn(Arrays.asList("name"));
		BaasObject ann = selected.findFirst();
		assertEquals("ann", ann.getString("name"));
		assertFalse(ann.containsColumn("age"));

		BaasQuery<BaasObject> included = query().whereEqual("name", "bob");
		// include makes city come back as the whole city object, read here as JSON, instead of a
		// bare pointer.
		included.include("city");
		assertEquals("Busan", included.findFirst().getJSONObject("city").getString("name"));

		// Age 25 matches bob and dan. Outcome.await returns only after the callback's set has run.
		final Outcome<List<BaasObject>> found = new Outcome<List<BaasObject>>();
		query().whereEqual("age", 25).findInBackground(new BaasListCallback<BaasObject>() {
			public void onSuccess(List<BaasObject> objects, BaasException e) {
				found.set(objects, e);
			}
		});
		assertEquals(2, found.await().value.size());
		final Outcome<Integer> counted = new Outcome<Integer>();
		// Below 30 counts bob and dan; eve, without age, is not counted.
		query().whereLessThen("age", 30).countInBackground(new BaasCountCallback() {
			public void onSuccess(int count, BaasException e) {
				counted.set(count, e);
			}
		});
		assertEquals(Integer.valueOf(2), counted.await().value);
		final Outcome<BaasObject> firstFound = new Outcome<BaasObject>();
		query().orderByDescending("age").findFirstInBackground(new BaasQueryCallback<BaasObject>() {
			public void onSuccess(BaasObject object, BaasException e) {
				firstFound.set(object, e);
			}
		});
		assertEquals("cid", firstFound.await().value.getString("name"));
		final Outcome<BaasObject> got = new Outcome<BaasObject>();
		query().getInBackground(first.getObjectId(), new BaasQueryCallback<BaasObject>() {
			public void onSuccess(BaasObject object, BaasException e) {
				got.set(object, e);
			}
		});
		assertEquals("bob", got.await().value.getString("name"));
	}

	@Test
	public void whereOperatorsSelectTheRightRows() throws Exception {
		savePeople();
		// eve has no age, so she fails the range comparisons.
		assertEquals(Arrays.asList("bob", "dan"), names(query().whereLessThen("age", 30)));
		assertEquals(Arrays.asList("ann", "bob", "dan"), names(query().whereLessThenOrEqual("age", 30)));
		assertEquals(Arrays.asList("cid"), names(query().whereGreaterThen("age", 30)));
		assertEquals(Arrays.asList("ann", "cid"), names(query().whereGreaterThenOrEqual("age", 30)));
		// Both bounds on the same column apply: 26 ≤ age < 40 keeps ann (30) and cid (35).
		assertEquals(Arrays.asList("ann", "cid"), names(query().whereGreateThenOrEqual("age", 26).whereLessThen("age", 40)));
		assertEquals(Arrays.asList("ann", "cid", "eve"), names(query().whereNotEqual("age", 25)));
		assertEquals(Arrays.asList("eve"), names(query().whereDoesNotExist("age")));
		assertEquals(Arrays.asList("ann", "bob", "cid", "dan"), names(query().whereDoesExist("age")));
		assertEquals(Arrays.asList("ann", "cid"), names(query().whereContainedIn("age", Arrays.asList(30, 35))));
		assertEquals(Arrays.asList("bob", "dan", "eve"), names(query().whereNotContainedIn("age", Arrays.asList(30, 35))));
		// Only dan's tags hold both a and c; ann has a,b and cid only c.
		assertEquals(Arrays.asList("dan"), names(query().whereContainedAll("tags", Arrays.asList("a", "c"))));
		assertEquals(Arrays.asList("bob"), names(query().whereStartWith("name", "bo")));
		// endWith "an" matches ann and dan, and startWith "d" narrows that to dan.
		assertEquals(Arrays.asList("dan"), names(query().whereEndWith("name", "an").whereStartWith("name", "d")));
		assertEquals(Arrays.asList("eve"), names(query().whereContainsWith("name", "v")));

		// Only Seoul is big, so each in-query condition splits the people into Seoul residents
		// (ann, cid, eve) and the rest.
		BaasQuery<BaasObject> bigCities = BaasQuery.makeQuery(cities).whereEqual("big", true);
		// Compares each person's cityName with the name column of the cities the subquery finds.
		assertEquals(Arrays.asList("ann", "cid", "eve"), names(query().whereMatchesKeyInQuery("cityName", "name", bigCities)));
		assertEquals(Arrays.asList("bob", "dan"), names(query().whereDoesNotMatchesKeyInQuery("cityName", "name", bigCities)));
		// Matches the city pointer itself against the cities the subquery finds.
		assertEquals(Arrays.asList("ann", "cid", "eve"), names(query().whereMatchesInQuery("city", bigCities)));
		assertEquals(Arrays.asList("bob", "dan"), names(query().whereDoesNotMatchesInQuery("city", bigCities)));

		// or keeps rows that match either subquery: ann by name, cid by age over 30. Both
		// subqueries are on the same data, as or requires.
		List<BaasQuery<BaasObject>> either = new ArrayList<BaasQuery<BaasObject>>();
		either.add(query().whereEqual("name", "ann"));
		either.add(query().whereGreaterThen("age", 30));
		assertEquals(Arrays.asList("ann", "cid"), names(BaasQuery.or(either)));
	}

	@Test
	public void geoQueriesFindNearbyPoints() throws Exception {
		String places = uniqueName("Place");
		double[][] points = { { 37.5665, 126.9780 }, { 37.4563, 126.7052 }, { 35.1796, 129.0756 } };
		String[] names = { "seoul", "incheon", "busan" };
		for (int i = 0; i < points.length; i++) {
			BaasObject place = new BaasObject(places);
			place.set("name", names[i]);
			place.set("at", new BaasGeoPoint(points[i][0], points[i][1]));
			place.serverSave();
		}
		// Worked distances from Gimpo: Incheon about 13.8 km (8.6 mi), Seoul about 16.2 km (10.1
		// mi), Busan roughly 330 km.
		BaasGeoPoint gimpo = new BaasGeoPoint(37.5586, 126.7945);
		// With no order or limit, whereNear returns all three places, nearest first.
		BaasQuery<BaasObject> near = BaasQuery.makeQuery(places).whereNear("at", gimpo);
		List<BaasObject> all = near.find();
		assertEquals("incheon", all.get(0).getString("name"));
		assertEquals("busan", all.get(2).getString("name"));
		BaasGeoPoint seoul = (BaasGeoPoint) all.get(1).get("at");
		assertEquals(16.2, gimpo.distanceInKilometersTo(seoul), 0.1);

		// 30 km keeps Incheon and Seoul. 10 miles keeps only Incheon, since Seoul is just over 10
		// mi away. 0.1 radians is about 637 km on a 6371 km radius, so Busan is included too.
		assertEquals(2, BaasQuery.makeQuery(places).whereNearWithinKilometers("at", gimpo, 30).count());
		assertEquals(1, BaasQuery.makeQuery(places).whereNearWithinMiles("at", gimpo, 10).count());
		assertEquals(3, BaasQuery.makeQuery(places).whereNearWithinRadians("at", gimpo, 0.1).count());
		// The box spans latitude 37–38 and longitude 126–127.5, so Busan at latitude 35.18 falls
		// outside.
		assertEquals(2, BaasQuery.makeQuery(places).whereWhithinGeoBox("at", new BaasGeoPoint(37, 126), new BaasGeoPoint(38, 127.5)).count());
	}

	@Test
	public void badQueriesAreRefusedBeforeSending() throws Exception {
		try {
			// setLimit accepts 1001 (see the last assertion), but find and count refuse it with
			// BaasRuntimeException before sending. That is why the shared "Person" name is enough
			// in this test.
			BaasQuery.makeQuery("Person").setLimit(1001).find();
			throw new AssertionError("limit over 1000 sent");
		} catch (BaasRuntimeException expected) {
		}
		try {
			BaasQuery.makeQuery("Person").setLimit(1001).count();
			throw new AssertionError("limit over 1000 counted");
		} catch (BaasRuntimeException expected) {
		}
		// or refuses subqueries on different data names, and an empty list, with
		// IllegalArgumentException.
		List<BaasQuery<BaasObject>> mixed = new ArrayList<BaasQuery<BaasObject>>();
		mixed.add(BaasQuery.makeQuery("Person"));
		mixed.add(BaasQuery.makeQuery("City"));
		try {
			BaasQuery.or(mixed);
			throw new AssertionError("or of different data");
		} catch (IllegalArgumentException expected) {
		}
		try {
			BaasQuery.or(new ArrayList<BaasQuery<BaasObject>>());
			throw new AssertionError("or of nothing");
		} catch (IllegalArgumentException expected) {
		}
		// where is read directly from the same package. The two range conditions on age merge into
		// one object with two operators; the second does not replace the first.
		JSONObject where = BaasQuery.makeQuery("Person").whereGreaterThen("age", 1).whereLessThen("age", 5).where;
		assertEquals(2, where.getJSONObject("age").length());
		assertTrue(BaasQuery.makeQuery("Person").setLimit(1001).getLimit() > 1000);
	}
}
