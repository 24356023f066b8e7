/*
 * Tests the device's installation record: the single current instance and its installationId,
 * saving and upserting with the device fields, channel subscription, push registration, and
 * handling of received pushes. Push intents reach PushService through deliverToPushService, and
 * registration results come through the Android service lifecycle. For that reason the test waits
 * on await conditions rather than returning straight after a call.
 */
package com.skt.baas.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gcm.GCMRegistrar;
import com.skt.baas.exception.BaasRuntimeException;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaasInstallationTest extends BaasTestCase {

	/** Delivers a push intent to PushService as Android would: through its service lifecycle. */
	private static void deliverToPushService(Intent intent) {
		// create runs the service's onCreate before startCommand hands it the intent, with flags 0
		// and start id 1.
		Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
	}

	private static Intent registration(String registrationId) {
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", registrationId);
	}

	@Test
	public void currentInstallationKeepsItsIdAndSavesDeviceFields() throws Exception {
		BaasInstallation installation = BaasInstallation.getCurrentInstallation();
		// getCurrentInstallation hands back the same object each time it is called.
		assertSame(installation, BaasInstallation.getCurrentInstallation());
		String installationId = installation.getInstallationId();
		assertNotNull(installationId);
		installation.serverSave();
		assertNotNull(installation.getObjectId());

		// Clearing both static fields is like starting afresh. The rebuilt installation must come
		// back with the same installationId.
		BaasInstallation.currentInstallation = null;
		BaasInstallation.installationId = null;
		assertEquals(installationId, BaasInstallation.getCurrentInstallation().getInstallationId());

		installation.set("level", 3);
		installation.serverUpsert();
		// The upsert's effects are drained before the record is read back from the server.
		drainBackground();
		BaasObject stored = BaasQuery.makeQuery("Installation").get(installation.getObjectId());
		assertEquals(installationId, stored.getString("installationId"));
		assertEquals("android", stored.getString("deviceType"));
		assertEquals("1.3.7", stored.getString("baasVersion"));
		assertEquals(Integer.valueOf(3), stored.getInt("level"));
		assertTrue(stored.containsColumn("timeZone"));
		// deviceType is set by the library itself, and set refuses it with
		// IllegalArgumentException.
		try {
			installation.set("deviceType", "ios");
			throw new AssertionError("read-only field changed");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void channelsAreSubscribedAndUnsubscribed() throws Exception {
		try {
			BaasInstallation.subscribe("news");
			throw new AssertionError("subscribed before the installation was saved");
		} catch (BaasRuntimeException expected) {
		}
		BaasInstallation installation = BaasInstallation.getCurrentInstallation();
		// Removing channels first makes the expected set hold only what this test subscribes.
		installation.remove("channels");
		installation.serverSave();
		BaasInstallation.subscribe("news");
		// Draining after each subscribe makes it finish before the next one starts, so the set
		// ends as {news, sports}.
		drainBackground();
		BaasInstallation.subscribe("sports");
		drainBackground();
		assertEquals(new HashSet<String>(Arrays.asList("news", "sports")), BaasInstallation.getChannels());
		BaasInstallation.unsubscribe("news");
		drainBackground();
		assertEquals(new HashSet<String>(Arrays.asList("sports")), BaasInstallation.getChannels());
	}

	@Test
	public void registrationSavesTheDeviceToken() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try {
			BaasInstallation.isUseBaasPush(true, "");
			throw new AssertionError("empty sender id accepted");
		} catch (BaasRuntimeException expected) {
		}
		BaasInstallation.isUseBaasPush(true, "1234567");
		// Enabling push starts a REGISTER service intent carrying the sender id. The device counts
		// as registered only after the reply.
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("1234567", request.getStringExtra("sender"));
		assertFalse(GCMRegistrar.isRegistered(app));

		final String token = uniqueName("reg-");
		deliverToPushService(registration(token));
		// The REGISTRATION reply is handled asynchronously, so the test waits until the
		// installation has been saved with an objectId.
		await(() -> BaasInstallation.currentInstallation != null && BaasInstallation.currentInstallation.getObjectId() != null);
		assertTrue(GCMRegistrar.isRegistered(app));
		assertEquals(1, BaasInstallation.makeQuery().whereEqual("deviceToken", token).count());

		final BaasInstallation saved = BaasInstallation.currentInstallation;
		deliverToPushService(registration(token + "b"));
		await(() -> BaasInstallation.makeQuery().whereEqual("deviceToken", token + "b").count() == 1);
		// A new registration id updates the same installation row; it does not create another, so
		// the objectIds match.
		assertEquals(saved.getObjectId(), BaasQuery.makeQuery("Installation").whereEqual("deviceToken", token + "b").findFirst().getObjectId());

		BaasInstallation.isUseBaasPush(false, "1234567");
		assertFalse(GCMRegistrar.isRegistered(app));
	}

	@Test
	public void receivedPushGoesToTheHandlerElseToANotification() throws Exception {
		final Outcome<String> handled = new Outcome<String>();
		BaasInstallation.isUseBaasPush(true, "1234567", new NotificationInterface() {
			public void onMessage(Context context, String title, String alert, Intent extra) {
				handled.set(title + "/" + alert, null);
			}
		});
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Hi").putExtra("alert", "there");
		deliverToPushService(message);
		assertEquals("Hi/there", handled.await().value);

		// With no handler set, a push becomes a notification. The launcher activity is registered
		// so that the notification's content intent can point at it.
		PushService.notificationInterface = null;
		Application app = RuntimeEnvironment.getApplication();
		ComponentName launcher = new ComponentName(app, "example.MainActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		deliverToPushService(message);
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(manager).size() == 1);
		// The alert text becomes the notification's ticker text.
		assertEquals("there", shadowOf(manager).getNotification(0).tickerText.toString());
		assertEquals(launcher, shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent().getComponent());
	}
}
