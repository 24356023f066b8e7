/*
 * Exercises BaasObject against a live endpoint: saving each kind of value, get, upsert operations,
 * delete, batches, relations, files, ACLs, client-side refusals and server errors. Each test uses
 * uniqueName class names, so counts and queries see only its own rows. Background variants report
 * through an Outcome, and the test reads its exception and value once await returns. Upserts and
 * relation changes are followed by drainBackground before their local or remote effects are
 * checked.
 */
package com.skt.baas.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.skt.baas.callback.BaasDeleteCallback;
import com.skt.baas.callback.BaasGetCallback;
import com.skt.baas.callback.BaasGetDataCallback;
import com.skt.baas.callback.BaasQueryCallback;
import com.skt.baas.callback.BaasSaveCallback;
import com.skt.baas.callback.BaasUpsertCallback;
import com.skt.baas.exception.BaasException;
import com.skt.baas.exception.BaasRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaasObjectTest extends BaasTestCase {

	@Test
	public void saveSendsEveryKindOfValue() throws Exception {
		String memo = uniqueName("Memo");
		// The owner is saved first so it has an objectId that the memo's pointer can carry.
		BaasObject owner = new BaasObject(uniqueName("Owner"));
		owner.set("name", "kim");
		owner.serverSave();

		BaasObject o = new BaasObject(memo);
		Date when = new Date(1700000000000L);
		o.set("title", "hello");
		o.set("count", 3);
		o.set("when", when);
		o.set("place", new BaasGeoPoint(37.5, 127.0));
		o.set("attachment", new BaasFile("note.txt", "file body".getBytes()));
		o.set("owner", owner);
		o.serverSave();
		assertNotNull(o.getObjectId());
		assertNotNull(o.getCreatedAt());

		BaasObject got = BaasQuery.makeQuery(memo).get(o.getObjectId());
		assertEquals("hello", got.getString("title"));
		assertEquals(Integer.valueOf(3), got.getInt("count"));
		assertEquals(when, got.getDate("when"));
		assertEquals(127.0, ((BaasGeoPoint) got.get("place")).getLongitude(), 0);
		assertEquals("note.txt", ((BaasFile) got.get("attachment")).getName());
		// A pointer column is matched by the target's objectId. The stored pointer JSON also keeps
		// the target's dataName.
		List<BaasObject> owned = BaasQuery.makeQuery(memo).whereEqual("owner", owner.getObjectId()).find();
		assertEquals(1, owned.size());
		assertEquals(owner.getDataName(), owned.get(0).getJSONObject("owner").getString("dataName"));

		final Outcome<Void> saved = new Outcome<Void>();
		BaasObject second = new BaasObject(memo);
		second.set("title", "second");
		second.serverSaveInBackground(new BaasSaveCallback() {
			public void onSuccess(BaasException e) {
				saved.set(null, e);
			}
		});
		assertNull(saved.await().exception);
		assertNotNull(second.getObjectId());
		// Two rows: o and second, both in this test's unique class.
		assertEquals(2, BaasQuery.makeQuery(memo).count());
	}

	@Test
	public void initReadsLogConfigAndLoggerSavesLog() throws Exception {
		// apiVersion and serverLog hold what init set up. debugMode is switched back off so it
		// does not leak into later checks.
		assertEquals("1", BaasRequest.apiVersion);
		assertTrue(Baas.serverLog);
		Baas.debugMode(true);
		assertTrue(Baas.debugSwitch);
		Baas.debugMode(false);

		String code = uniqueName("E");
		// The log row is looked up by a unique code and must carry the message and deviceType
		// android.
		BaasLogger.log(code, "disk full");
		List<BaasObject> logs = BaasQuery.makeQuery("Log").whereEqual("code", code).find();
		assertEquals(1, logs.size());
		assertEquals("disk full", logs.get(0).getString("message"));
		assertEquals("android", logs.get(0).getString("deviceType"));
	}

	@Test
	public void getFillsTheObject() throws Exception {
		String memo = uniqueName("Memo");
		BaasObject o = new BaasObject(memo);
		o.set("title", "kept");
		o.serverSave();

		// An object with only its objectId set is filled by serverGet, createdAt included.
		BaasObject fresh = new BaasObject(memo);
		fresh.setObjectId(o.getObjectId());
		fresh.serverGet();
		assertEquals("kept", fresh.getString("title"));
		assertEquals(o.getCreatedAt(), fresh.getCreatedAt());

		final Outcome<Void> got = new Outcome<Void>();
		final BaasObject other = new BaasObject(memo);
		other.setObjectId(o.getObjectId());
		other.serverGetInBackground(new BaasGetCallback() {
			public void onSuccess(BaasException e) {
				got.set(null, e);
			}
		});
		assertNull(got.await().exception);
		assertEquals("kept", other.getString("title"));
	}

	@Test
	public void upsertAppliesEachOperation() throws Exception {
		BaasObject o = new BaasObject(uniqueName("Game"));
		o.set("score", 10);
		o.set("lives", 3);
		o.set("tags", Arrays.asList("a", "b"));
		o.set("unique", Arrays.asList("a"));
		o.set("trash", Arrays.asList("x", "y"));
		o.set("gone", "soon");
		o.serverSave();

		// Trace: score 10+5=15, lives 3-1=2. tags [a,b] plus a gives [a,b,a], because duplicates
		// are kept. unique [a] plus [a,z] gives [a,z]. trash [x,y] minus x gives [y]. gone is
		// dropped.
		o.increase("score", 5);
		o.decrease("lives");
		o.addToArray("tags", "a");
		o.addToArrayUnique("unique", Arrays.asList("a", "z"));
		o.removeToArray("trash", "x");
		o.remvoeColumn("gone");
		o.serverUpsert();
		assertNotNull(o.getUpdatedAt());
		drainBackground();
		assertEquals(Integer.valueOf(15), o.getInt("score"));
		assertEquals(Integer.valueOf(2), o.getInt("lives"));
		assertEquals("[\"a\",\"b\",\"a\"]", o.getJSONArray("tags").toString());
		assertEquals("[\"a\",\"z\"]", o.getJSONArray("unique").toString());
		assertEquals("[\"y\"]", o.getJSONArray("trash").toString());
		assertFalse(o.containsColumn("gone"));

		final Outcome<Void> upserted = new Outcome<Void>();
		// 15 - 3 = 12 once the background upsert has been applied.
		o.decrease("score", 3);
		o.serverUpsertInBackground(new BaasUpsertCallback() {
			public void onSuccess(BaasException e) {
				upserted.set(null, e);
			}
		});
		assertNull(upserted.await().exception);
		drainBackground();
		assertEquals(Integer.valueOf(12), o.getInt("score"));
	}

	@Test
	public void deleteRemovesTheObject() throws Exception {
		String memo = uniqueName("Memo");
		BaasObject o = new BaasObject(memo);
		o.set("title", "bye");
		o.serverSave();
		o.serverDelete();
		try {
			BaasQuery.makeQuery(memo).get(o.getObjectId());
			throw new AssertionError("deleted object still found");
		} catch (BaasException e) {
			// A get for a deleted id fails on the server with status 404; it does not return an
			// empty object.
			assertEquals("404", e.getStatusCode());
		}

		BaasObject other = new BaasObject(memo);
		other.set("title", "bye too");
		other.serverSave();
		final Outcome<Void> deleted = new Outcome<Void>();
		other.serverDeleteInBackground(new BaasDeleteCallback() {
			public void onSuccess(BaasException e) {
				deleted.set(null, e);
			}
		});
		assertNull(deleted.await().exception);
		// o is already gone, so 0 proves that the background delete removed other.
		assertEquals(0, BaasQuery.makeQuery(memo).count());
	}

	@Test
	public void batchSavesUpsertsAndDeletes() throws Exception {
		String name = uniqueName("Row");
		List<BaasObject> rows = new ArrayList<BaasObject>();
		for (int i = 1; i <= 3; i++) {
			BaasObject row = new BaasObject(name);
			row.set("n", i);
			rows.add(row);
		}
		BaasObject.serverSaveAll(rows);
		for (BaasObject row : rows) {
			assertNotNull(row.getObjectId());
			assertNotNull(row.getCreatedAt());
		}
		for (BaasObject row : rows) {
			// n goes from 1, 2, 3 to 10, 20, 30. None of the old values is above 5, so a count of
			// 3 with n > 5 proves that the batch upsert reached the server.
			row.set("n", row.getInt("n") * 10);
		}
		BaasObject.serverUpsertAll(rows);
		assertEquals(3, BaasQuery.makeQuery(name).whereGreaterThen("n", 5).count());
		BaasObject.serverDeleteAll(rows);
		assertEquals(0, BaasQuery.makeQuery(name).count());

		List<BaasObject> more = Arrays.asList(new BaasObject(name), new BaasObject(name));
		final Outcome<Void> saved = new Outcome<Void>();
		BaasObject.serverSaveAllInBackground(more, new BaasSaveCallback() {
			public void onSuccess(BaasException e) {
				saved.set(null, e);
			}
		});
		assertNull(saved.await().exception);
		assertNotNull(more.get(1).getObjectId());
		assertEquals(2, BaasQuery.makeQuery(name).count());
		final Outcome<Void> deleted = new Outcome<Void>();
		BaasObject.serverDeleteAllInBackground(more, new BaasDeleteCallback() {
			public void onSuccess(BaasException e) {
				deleted.set(null, e);
			}
		});
		assertNull(deleted.await().exception);
		assertEquals(0, BaasQuery.makeQuery(name).count());
	}

	@Test
	public void relationsAreAddedRemovedAndCleared() throws Exception {
		String item = uniqueName("Item");
		BaasObject box = new BaasObject(uniqueName("Box"));
		box.set("label", "box");
		box.serverSave();
		BaasObject first = new BaasObject(item);
		first.set("n", 1);
		first.serverSave();

		// WithoutCreate links the already saved first. WithCreate saves the unsaved second as
		// well, which gives it an objectId.
		box.addRelationalWithoutCreate("items", first);
		drainBackground();
		BaasObject second = new BaasObject(item);
		second.set("n", 2);
		box.addRelationalWithCreate("items", second);
		drainBackground();
		assertNotNull(second.getObjectId());
		assertEquals(2, box.getRelation("items", BaasQuery.makeQuery(item)).count());

		box.removeRelational("items", first);
		drainBackground();
		List<BaasObject> left = box.getRelation("items", BaasQuery.makeQuery(item)).find();
		assertEquals(1, left.size());
		assertEquals(second.getObjectId(), left.get(0).getObjectId());

		final Outcome<Void> cleared = new Outcome<Void>();
		box.removeAllRelationalInBackground("items", new BaasUpsertCallback() {
			public void onSuccess(BaasException e) {
				cleared.set(null, e);
			}
		});
		assertNull(cleared.await().exception);
		drainBackground();
		assertEquals(0, box.getRelation("items", BaasQuery.makeQuery(item)).count());
	}

	@Test
	public void fileUploadsAndDownloads() throws Exception {
		byte[] bytes = "hello file \u00e9".getBytes("UTF-8");
		BaasFile file = new BaasFile("hello.txt", bytes);
		file.serverSave();
		assertNotNull(file.getUrl());
		assertEquals("hello.txt", file.getName());
		String firstUrl = file.getUrl();
		file.serverSave();
		// Each save uploads again and gets a new URL.
		assertFalse(firstUrl.equals(file.getUrl()));

		String memo = uniqueName("Memo");
		BaasObject o = new BaasObject(memo);
		o.set("file", file);
		o.serverSave();
		BaasFile stored = (BaasFile) BaasQuery.makeQuery(memo).get(o.getObjectId()).get("file");
		stored.getData();
		// The bytes include a non-ASCII character, so they must round-trip exactly, not as decoded
		// text.
		assertTrue(Arrays.equals(bytes, stored.getByteData()));

		final Outcome<byte[]> data = new Outcome<byte[]>();
		BaasFile again = (BaasFile) BaasQuery.makeQuery(memo).get(o.getObjectId()).get("file");
		again.getDataInBackground(new BaasGetDataCallback() {
			public void onSuccess(byte[] d, BaasException e) {
				data.set(d, e);
			}
		});
		assertTrue(Arrays.equals(bytes, data.await().value));
	}

	@Test
	public void aclRulesAndObjectAclKept() throws Exception {
		BaasACL acl = new BaasACL();
		acl.setPublicReadAccess(true);
		acl.setWriteAccess("user1", true);
		acl.setRoleReadAccess("admin", true);
		assertTrue(acl.getPublicReadAccess());
		assertFalse(acl.getPublicWriteAccess());
		assertTrue(acl.getWrtieAccess("user1"));
		assertFalse(acl.getReadAccess("user1"));
		assertTrue(acl.getRoleReadAccess("admin"));
		// Role rights are stored under the key prefixed role:.
		assertTrue(acl.getACLToJSONObjet().has("role:admin"));
		acl.setWriteAccess("user1", false);
		// Once user1 has no rights left, its entry disappears. A false right on an unknown id
		// never creates one.
		assertFalse(acl.getACLToJSONObjet().has("user1"));
		acl.setReadAccess("nobody", false);
		assertFalse(acl.getACLToJSONObjet().has("nobody"));
		try {
			acl.getReadAccess((String) null);
			throw new AssertionError("null id accepted");
		} catch (IllegalArgumentException expected) {
		}

		String memo = uniqueName("Memo");
		BaasObject o = new BaasObject(memo);
		o.set("title", "guarded");
		o.setACL(acl);
		o.serverSave();
		BaasACL kept = BaasQuery.makeQuery(memo).get(o.getObjectId()).getACL();
		assertTrue(kept.getPublicReadAccess());
		assertTrue(kept.getRoleReadAccess("admin"));
		assertFalse(kept.getPublicWriteAccess());
	}

	@Test
	public void callsWithoutObjectIdAreRefusedBeforeSending() throws Exception {
		// Each call needs an objectId and is refused locally with BaasRuntimeException before any
		// request is made.
		BaasObject unsaved = new BaasObject(uniqueName("Memo"));
		unsaved.set("title", "x");
		try {
			unsaved.serverUpsert();
			throw new AssertionError("upsert without objectId");
		} catch (BaasRuntimeException expected) {
		}
		try {
			unsaved.serverDelete();
			throw new AssertionError("delete without objectId");
		} catch (BaasRuntimeException expected) {
		}
		try {
			unsaved.serverGet();
			throw new AssertionError("get without objectId");
		} catch (BaasRuntimeException expected) {
		}
		try {
			unsaved.getRelation("items", BaasQuery.makeQuery("Item"));
			throw new AssertionError("relation of unsaved object");
		} catch (BaasRuntimeException expected) {
		}
	}

	@Test
	public void sizeLimitsAreRefusedBeforeSending() throws Exception {
		List<BaasObject> tooMany = new ArrayList<BaasObject>();
		for (int i = 0; i < 51; i++) {
			tooMany.add(new BaasObject("Row"));
		}
		try {
			BaasObject.serverSaveAll(tooMany);
			throw new AssertionError("batch of 51 sent");
		} catch (BaasRuntimeException expected) {
		}
		// The first object has no objectId, so nothing in the batch of 51 was saved.
		assertNull(tooMany.get(0).getObjectId());

		// One byte over maxBaasFileSize is refused as a checked BaasException in the blocking call
		// and reaches the callback in the background call. The URL stays null either way.
		BaasFile big = new BaasFile("big.bin", new byte[BaasFile.maxBaasFileSize + 1]);
		try {
			big.serverSave();
			throw new AssertionError("oversize file saved");
		} catch (BaasException expected) {
		}
		final Outcome<Void> refused = new Outcome<Void>();
		big.serverSaveInBackground(new BaasSaveCallback() {
			public void onSuccess(BaasException e) {
				refused.set(null, e);
			}
		});
		assertNotNull(refused.await().exception);
		assertNull(big.getUrl());
		try {
			big.getData();
			throw new AssertionError("download without url");
		} catch (BaasRuntimeException expected) {
		}
	}

	@Test
	public void serverErrorsReachCallerAndCallback() throws Exception {
		String memo = uniqueName("Memo");
		try {
			BaasQuery.makeQuery(memo).get("missing");
			throw new AssertionError("unknown id found");
		} catch (BaasException e) {
			assertEquals("404", e.getStatusCode());
			// A missing object gives HTTP status 404 together with the body's code 101.
			assertEquals(101, e.getCode());
		}
		final Outcome<BaasObject> got = new Outcome<BaasObject>();
		BaasQuery.makeQuery(memo).getInBackground("missing", new BaasQueryCallback<BaasObject>() {
			public void onSuccess(BaasObject object, BaasException e) {
				got.set(object, e);
			}
		});
		assertEquals("404", got.await().exception.getStatusCode());
		assertNull(got.value);

		// Init again with a key the server rejects: the save fails with 401, and objectId stays
		// unset.
		Baas.init(Baas.applicationContext, 1.0f, "wrong-key");
		BaasObject o = new BaasObject(memo);
		o.set("title", "x");
		try {
			o.serverSave();
			throw new AssertionError("wrong project key accepted");
		} catch (BaasException e) {
			assertEquals("401", e.getStatusCode());
		}
		assertNull(o.getObjectId());
		final Outcome<Void> saved = new Outcome<Void>();
		o.serverSaveInBackground(new BaasSaveCallback() {
			public void onSuccess(BaasException e) {
				saved.set(null, e);
			}
		});
		assertEquals(109, saved.await().exception.getCode());

		// Binding port 0 takes a free port. Closing it leaves nothing listening, so both the
		// blocking save and the background save fail to connect.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		BaasRequest.endpoint = "http://127.0.0.1:" + closed.getLocalPort();
		try {
			o.serverSave();
			throw new AssertionError("save with no server reported success");
		} catch (BaasException expected) {
		}
		final Outcome<Void> unreachable = new Outcome<Void>();
		o.serverSaveInBackground(new BaasSaveCallback() {
			public void onSuccess(BaasException e) {
				unreachable.set(null, e);
			}
		});
		assertNotNull(unreachable.await().exception);
	}

	@Test
	public void datesKeepTheirInstantOutsideUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A default zone other than UTC would shift instants if dates were formatted or parsed in
		// local time.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		try {
			String memo = uniqueName("Memo");
			BaasObject o = new BaasObject(memo);
			Date when = new Date(1577934245000L); // 2020-01-02T03:04:05Z
			o.set("when", when);
			o.set("stamp", new JSONObject().put("__type", "Date").put("iso", "2020-01-02T03:04:05.678Z"));
			o.serverSave();
			BaasObject got = BaasQuery.makeQuery(memo).get(o.getObjectId());
			assertEquals(when, got.getDate("when"));
			// The raw Date JSON keeps its milliseconds: 1577934245000 + 678 = 1577934245678.
			assertEquals(1577934245678L, got.getDate("stamp").getTime());

			List<BaasObject> rows = Arrays.asList(new BaasObject(memo));
			BaasObject.serverSaveAll(rows);
			// A batch save must set createdAt to the same instant the server reports.
			assertEquals(BaasQuery.makeQuery(memo).get(rows.get(0).getObjectId()).getCreatedAt(), rows.get(0).getCreatedAt());
		} finally {
			// The default zone is restored even on failure, because it is global to the JVM.
			TimeZone.setDefault(zone);
		}
	}
}
