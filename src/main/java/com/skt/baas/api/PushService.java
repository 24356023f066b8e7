/*
 * Handles GCM events for the app. A registration ID becomes the device token of the current
 * BaasInstallation, which is created on the server if it has no object ID yet or upserted
 * otherwise, then cached in BaasInstallation.currentInstallation and saved to disk. An incoming
 * message goes to the static notificationInterface when one is set; otherwise the service
 * vibrates, wakes the screen and posts its own notification from the "title" and "alert" extras.
 * Unregistration, deleted messages and errors are only logged.
 */
package com.skt.baas.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.Vibrator;

import com.google.android.gcm.GCMBaseIntentService;
import com.skt.baas.callback.BaasSaveCallback;
import com.skt.baas.callback.BaasUpsertCallback;
import com.skt.baas.exception.BaasException;

public class PushService extends GCMBaseIntentService {
	/**
	 * When non-null, onMessage hands every message to it and skips the built-in vibration, wake
	 * lock and notification; being static, it is shared by all instances.
	 */
	static NotificationInterface notificationInterface;

	public PushService() {
		// The base class registers with GCM for these sender IDs, so BaasRequest.senderId is read
		// when the service is constructed.
		super(new String[] { BaasRequest.senderId });
		BaasLogger.log("[GCMIntentService] start");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		BaasLogger.log("onRegistered-registrationId = " + registrationId);

		final BaasInstallation installation = BaasInstallation
				.getCurrentInstallation();
		// A null object ID means the installation has no server record yet, so a new one is
		// created instead of updated.
		if (installation.getObjectId() == null) {
			final BaasInstallation newInstallation = new BaasInstallation();
			newInstallation.setDeviceToken(registrationId);
			newInstallation.serverSaveInBackground(new BaasSaveCallback() {
				@Override
				public void onSuccess(BaasException e) {
					// Only a save that ended without an error replaces the cached installation and
					// writes it to disk under the key "currentInstallation".
					if (e == null) {
						BaasInstallation.currentInstallation = newInstallation;
						newInstallation.saveToDisk(Baas.applicationContext,
								"currentInstallation");
						newInstallation.maybeUpdateInstallationIdOnDisk();
					}
				}
			});
		} else {
			installation.setDeviceToken(registrationId);

			installation.serverUpsertInBackground(new BaasUpsertCallback() {
				@Override
				public void onSuccess(BaasException e) {
					// This branch caches and saves the installation whatever e holds.
					BaasInstallation.currentInstallation = installation;
					installation.saveToDisk(Baas.applicationContext,
							"currentInstallation");
					installation.maybeUpdateInstallationIdOnDisk();
				}
			});
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		BaasLogger.log("onUnregistered-registrationId = " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		BaasLogger.log("GCMReceiver Message");

		if (notificationInterface == null) {

			try {
				String title = intent.getStringExtra("title");
				// A missing or empty "title" extra falls back to the app's label; if that lookup
				// throws, the catch below logs it and no notification is posted.
				if (title == null || title.equals("")) {
					String packageName = Baas.applicationContext
							.getPackageName();
					PackageManager packageManager = Baas.applicationContext
							.getPackageManager();
					title = packageManager.getApplicationLabel(
							packageManager.getApplicationInfo(packageName, 0))
							.toString();
				}
				String msg = intent.getStringExtra("alert"); 

				Vibrator vibrator = (Vibrator) context
						.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(1000);

				PowerManager powerManager = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);

				PowerManager.WakeLock wakelock = powerManager.newWakeLock(
						(PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE),
						"PushService");
				// The timeout releases the wake lock by itself after 10 s, and ON_AFTER_RELEASE
				// keeps the screen lit a little longer after that.
				wakelock.acquire(10 * 1000);

				setNotification(context, title, msg);

				BaasLogger.log(title + ":" + msg); 
			} catch (Exception e) {
				BaasLogger.log("[onMessage] Exception : " + e.getMessage());
			}
		} else {
			// The extras are passed as read and may be null; the full intent is given for any
			// other fields.
			notificationInterface.onMessage(context, intent.getStringExtra("title"), intent.getStringExtra("alert"), intent);
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		BaasLogger.log("onDeletedMessages");
	}

	@Override
	public void onError(Context context, String errorId) {
		BaasLogger.log("onError: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		BaasLogger.log("onRecoverableError: " + errorId);
		// Returns the base class's answer on whether GCM should retry.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Builds and posts the notification; tapping it opens the app's launch activity, or, for an
	 * app without one, starts an intent aimed at the application context's class.
	 */
	private void setNotification(Context context, String title, String message) {

		NotificationManager notificationManager = null;
		Notification notification = null;

		try {
			notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notification = new Notification(R.drawable.baas_icon, message,
					System.currentTimeMillis());
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (intent == null)
				intent = new Intent(context,
						Baas.applicationContext.getClass());
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, 0);

			notification.setLatestEventInfo(context, title, message,
					pendingIntent);

			// The fixed ID 0 makes each new message replace the previous notification from this
			// service instead of stacking another one.
			notificationManager.notify(0, notification);

		} catch (Exception e) {
			BaasLogger.log("[setNotification] Exception : " + e.getMessage());
		}
	}
}
