/*
 * Checks BaasPush end to end: sends by channel, by Installation query and through the static
 * helpers, then reserved pushes that are listed by time window and deleted, and finally local and
 * server refusals. device creates Installation rows with unique tokens. deliveredTo reads back
 * what the server delivered to one token, in delivery order. Reserved pushes are told apart from
 * others by a unique message text.
 */
package com.skt.baas.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.skt.baas.callback.BaasDeleteReservedPushCallback;
import com.skt.baas.callback.BaasReservedPushCallback;
import com.skt.baas.callback.BaasSendCallback;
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
public class BaasPushTest extends BaasTestCase {

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/** The deliveries the stand-in server made to this device token, as "title/alert/custom". */
	private static List<String> deliveredTo(String deviceToken) {
		List<String> messages = new ArrayList<String>();
		for (JSONObject delivery : server.deliveries()) {
			if (deviceToken.equals(delivery.optString("deviceToken"))) {
				JSONObject data = delivery.optJSONObject("data");
				// optString gives an empty string for a missing title, and a missing custom object
				// prints as null. A query push with only a message therefore reads "/just
				// you/null".
				messages.add(data.optString("title") + "/" + data.optString("alert") + "/" + delivery.optJSONObject("custom"));
			}
		}
		return messages;
	}

	private static String device(String channel) throws Exception {
		String token = uniqueName("device-");
		BaasObject installation = new BaasObject("Installation");
		installation.set("deviceToken", token);
		// Each device subscribes to a single uniquely named channel, so a channel push reaches it
		// alone.
		installation.set("channels", Arrays.asList(channel));
		installation.serverSave();
		return token;
	}

	@Test
	public void pushesReachTheTargetedDevices() throws Exception {
		String channel = uniqueName("news");
		String reader = device(channel);
		String other = device(uniqueName("sports"));

		BaasPush push = new BaasPush();
		push.setChannel(channel);
		push.setTitle("Breaking");
		push.setMessage("hello");
		push.setBadge("1");
		push.setCustomData(new JSONObject().put("id", 7));
		push.send();
		assertEquals(Arrays.asList("Breaking/hello/{\"id\":7}"), deliveredTo(reader));
		// The other device is on a different channel and must receive nothing.
		assertTrue(deliveredTo(other).isEmpty());

		final Outcome<Void> sent = new Outcome<Void>();
		BaasPush byQuery = new BaasPush();
		byQuery.setQuery(BaasInstallation.makeQuery().whereEqual("deviceToken", other));
		byQuery.setMessage("just you");
		byQuery.sendInBackground(new BaasSendCallback() {
			public void onSuccess(BaasException e) {
				sent.set(null, e);
			}
		});
		assertNull(sent.await().exception);
		assertEquals(Arrays.asList("/just you/null"), deliveredTo(other));

		final Outcome<Void> message = new Outcome<Void>();
		BaasPush.sendMessageInBackground("Title", "static", BaasInstallation.makeQuery().whereEqual("deviceToken", reader), new BaasSendCallback() {
			public void onSuccess(BaasException e) {
				message.set(null, e);
			}
		});
		assertNull(message.await().exception);
		final Outcome<Void> data = new Outcome<Void>();
		BaasPush.sendDataInBackground("with data", new JSONObject().put("k", "v"), BaasInstallation.makeQuery().whereEqual("deviceToken", reader),
				new BaasSendCallback() {
					public void onSuccess(BaasException e) {
						data.set(null, e);
					}
				});
		assertNull(data.await().exception);
		// The reader's deliveries are listed in order: the channel push, then the static message
		// push, then the data push with no title.
		assertEquals(Arrays.asList("Breaking/hello/{\"id\":7}", "Title/static/null", "/with data/{\"k\":\"v\"}"), deliveredTo(reader));
	}

	@Test
	public void reservedPushesAreListedAndDeleted() throws Exception {
		String text = uniqueName("later");
		for (int i = 0; i < 4; i++) {
			BaasPush push = new BaasPush();
			push.setChannel("all");
			push.setMessage(text);
			// All four are reserved about one day ahead, within moments of each other.
			push.setPushTime(new Date(System.currentTimeMillis() + DAY));
			push.send();
		}
		Date from = new Date(System.currentTimeMillis() - DAY);
		Date to = new Date(System.currentTimeMillis() + 2 * DAY);
		// The window runs from one day back to two days ahead, so it covers all four. Filtering by
		// text ignores reserved pushes from elsewhere.
		List<BaasPush> reserved = reservedWith(text, BaasPush.getReservedPushList(from, to));
		assertEquals(4, reserved.size());
		assertTrue(reserved.get(0).getPushTime().after(new Date()));
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		try {
			long at = reserved.get(0).getPushTime().getTime();
			// Under a non-UTC default zone, a window of one hour either side (DAY/24 = 3,600,000
			// ms) of the first push time must still hold all four.
			assertEquals(4, reservedWith(text, BaasPush.getReservedPushList(new Date(at - DAY / 24), new Date(at + DAY / 24))).size());
		} finally {
			TimeZone.setDefault(zone);
		}

		// Three delete forms each remove one push: instance, static, and static in the background.
		// Only reserved.get(3) remains.
		reserved.get(0).deleteReservedPush();
		BaasPush.deleteReservedPushByStatic(reserved.get(1).getPushSendId());
		final Outcome<Void> deleted = new Outcome<Void>();
		BaasDeleteReservedPushCallback callback = new BaasDeleteReservedPushCallback() {
			public void onSuccess(BaasException e) {
				deleted.set(null, e);
			}
		};
		BaasPush.deleteReservedPushInBackgroundByStatic(reserved.get(2).getPushSendId(), callback);
		assertNull(deleted.await().exception);

		final Outcome<List<BaasPush>> listed = new Outcome<List<BaasPush>>();
		BaasPush.getReservedPushListInBackground(from, to, new BaasReservedPushCallback() {
			public void onSuccess(List<BaasPush> pushes, BaasException e) {
				listed.set(pushes, e);
			}
		});
		List<BaasPush> left = reservedWith(text, listed.await().value);
		assertEquals(1, left.size());
		assertEquals(reserved.get(3).getPushSendId(), left.get(0).getPushSendId());

		// Resets the reused Outcome before the second background delete reports through it.
		deleted.done = false;
		left.get(0).deleteReservedPushInBackground(callback);
		assertNull(deleted.await().exception);
		assertTrue(reservedWith(text, BaasPush.getReservedPushList(from, to)).isEmpty());
		try {
			// Deleting a push that is already gone fails on the server with 404.
			reserved.get(0).deleteReservedPush();
			throw new AssertionError("deleted a push twice");
		} catch (BaasException e) {
			assertEquals("404", e.getStatusCode());
		}
	}

	private static List<BaasPush> reservedWith(String text, List<BaasPush> pushes) {
		List<BaasPush> found = new ArrayList<BaasPush>();
		for (BaasPush push : pushes) {
			if (text.equals(push.getMessage())) {
				found.add(push);
			}
		}
		return found;
	}

	@Test
	public void badPushesAreRefused() throws Exception {
		BaasPush push = new BaasPush();
		try {
			push.setChannel(null);
			throw new AssertionError("null channel accepted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			push.setChannels(Arrays.asList("a", null));
			throw new AssertionError("null in channels accepted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// Pushes may target only Installation queries, and a query on another class is refused
			// at once.
			push.setQuery((BaasQuery) BaasQuery.makeQuery("Person"));
			throw new AssertionError("query not on Installation accepted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			new BaasPush().deleteReservedPush();
			throw new AssertionError("delete without pushSendId");
		} catch (BaasRuntimeException expected) {
		}
		// A valid channel but no message: the request is sent, and the server rejects it with code
		// 141.
		push.setChannel("all");
		try {
			push.send();
			throw new AssertionError("push without message sent");
		} catch (BaasException e) {
			assertEquals(141, e.getCode());
		}
	}
}
