/*
 * Represents this device as a server-side object of class "Installation", kept as a single cached
 * instance in a static field that is restored from local storage under the key
 * "currentInstallation" or created new on first use. Its installationId comes from a small file in
 * the SDK directory, or from a random UUID when no such file can be read, and that file is kept in
 * step with the id stored in the object. Public set and remove refuse a fixed list of read-only
 * keys, so internal code writes those keys through super.set. Every save and upsert refreshes time
 * zone, app version and device fields before handing off to the parent. Static helpers register or
 * unregister GCM push and add or remove names in the "channels" array, then upsert in the
 * background.
 */
package com.skt.baas.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMRegistrar;
import com.skt.baas.callback.BaasSaveCallback;
import com.skt.baas.callback.BaasUpsertCallback;
import com.skt.baas.exception.BaasException;
import com.skt.baas.exception.BaasRuntimeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;

public class BaasInstallation extends BaasObject {

	/**
	 * Writes deviceType and installationId through super.set, because the overriding set would
	 * reject both as read-only.
	 */
	public BaasInstallation() {
		super("Installation");
		setDefaultValues();
	}

	/**
	 * Null until getCurrentInstallation first runs, and set back to null by
	 * clearCurrentInstallationFromDisk.
	 */
	static BaasInstallation currentInstallation = null;
	/**
	 * In-memory copy of the id file, so the file is read at most once while this value is
	 * non-null.
	 */
	static String installationId = null;
	static final String INSTALLATION_ID_LOCATION = "installationId";

	/**
	 * Keys that set and remove refuse with IllegalArgumentException; the class itself updates them
	 * only through super.set.
	 */
	private static final List<String> readonlyFields = Arrays.asList("deviceType", "installationId", "deviceToken", "timeZone", "appVersion", "appName",
			"baasVersion");

	void setDefaultValues() {
		super.set("deviceType", "android");
		super.set("installationId", getOrCreateCurrentInstallationId());
	}

	/**
	 * Later calls return the cached object without touching disk, and only a call that actually
	 * loads from disk reconciles the id file with the object's id.
	 */
	public static BaasInstallation getCurrentInstallation() {
		boolean deserializedInstallationFromDisk = false;
		if (currentInstallation == null) {
			BaasObject installation = BaasObject.getFromDisk(Baas.applicationContext, "currentInstallation");
			if (installation == null) {
				currentInstallation = new BaasInstallation();
				// currentInstallation already points at this new object here, so the identity
				// check in maybeFlushToDisk passes and the object gets saved.
				maybeFlushToDisk(currentInstallation);
			} else {
				deserializedInstallationFromDisk = true;
				currentInstallation = (BaasInstallation) installation;
				BaasLogger.log("Installation 가져오기 성공");
			}
		}
		if (deserializedInstallationFromDisk) {
			currentInstallation.maybeUpdateInstallationIdOnDisk();
		}
		return currentInstallation;
	}

	public static BaasQuery<BaasInstallation> makeQuery() {
		return BaasQuery.makeQuery(BaasInstallation.class);
	}

	/**
	 * Looks in three places in order: the cached field, then the file, then a new random UUID that
	 * is written out and cached.
	 */
	static String getOrCreateCurrentInstallationId() {
		if (installationId == null) {
			File installationIdFile = new File(Baas.getBaasDir(), INSTALLATION_ID_LOCATION);
			RandomAccessFile f = null;
			try {
				try {
					f = new RandomAccessFile(installationIdFile, "r");
					// The file length is cast to int, and the bytes are decoded with the platform
					// default charset.
					byte[] bytes = new byte[(int) f.length()];
					f.readFully(bytes);
					installationId = new String(bytes);
				} finally {
					if (f != null) {
						f.close();
					}
				}
			} catch (FileNotFoundException e) {
				BaasLogger.log("installationId file을 찾을 수 없습니다.");
			} catch (IOException e) {
				BaasLogger.log("디스크로부터 installationId file을 읽는데 실패하였습니다.");
			}
		}
		if (installationId == null) {
			installationId = UUID.randomUUID().toString();
			setCurrentInstallationId(installationId);
		}
		return installationId;
	}

	/**
	 * The cached value is updated even when the write fails, so the new id still holds for the
	 * rest of this process.
	 */
	static void setCurrentInstallationId(String newInstallationId) {
		File installationIdFile = new File(Baas.getBaasDir(), INSTALLATION_ID_LOCATION);
		RandomAccessFile f = null;
		try {
			try {
				f = new RandomAccessFile(installationIdFile, "rw");
				// Truncating first keeps a shorter id from leaving trailing bytes of a longer old
				// one.
				f.setLength(0);
				f.writeBytes(newInstallationId);
			} finally {
				if (f != null) {
					f.close();
				}
			}
		} catch (IOException e) {
			BaasLogger.log("디스크로 installationId를 쓰는데 실패하였습니다.");
		}

		installationId = newInstallationId;
	}

	public String getInstallationId() {
		return getString("installationId");
	}

	void checkKeyIsMutable(String key) throws IllegalArgumentException {
		if (readonlyFields.contains(key)) {
			throw new IllegalArgumentException(key + "는 Installation 에서 변경할 수 없습니다.");
		}
	}

	/**
	 * Writes localData directly and skips checkKeyIsMutable, which is the only path here for the
	 * read-only deviceToken key.
	 */
	void setDeviceToken(String value) {
		localData.put("deviceToken", value);
	}

	@Override
	public void set(String key, Object value) throws IllegalArgumentException {
		checkKeyIsMutable(key);
		super.set(key, value);
	}

	@Override
	public void remove(String key) {
		checkKeyIsMutable(key);
		super.remove(key);
	}

	/**
	 * This save and the upsert variants below all run the same three refreshes first, so the sent
	 * data carries current time zone, version and device fields.
	 */
	@Override
	public void serverSave() throws BaasException {
		updateTimezone();
		updateVersionInfo();
		updateDeviceInfo();
		super.serverSave();
	}

	@Override
	public void serverSaveInBackground() {
		updateTimezone();
		updateVersionInfo();
		updateDeviceInfo();

		super.serverSaveInBackground();
	}

	@Override
	public void serverSaveInBackground(BaasSaveCallback callback) {
		updateTimezone();
		updateVersionInfo();
		updateDeviceInfo();

		super.serverSaveInBackground(callback);
	}

	@Override
	public void serverUpsert() throws BaasException {
		updateTimezone();
		updateVersionInfo();
		updateDeviceInfo();
		super.serverUpsert();
	}

	@Override
	public void serverUpsertInBackground() {
		updateTimezone();
		updateVersionInfo();
		updateDeviceInfo();

		super.serverUpsertInBackground();
	}

	@Override
	public void serverUpsertInBackground(BaasUpsertCallback callback) {
		updateTimezone();
		updateVersionInfo();
		updateDeviceInfo();

		super.serverUpsertInBackground(callback);
	}

	/**
	 * The object's id wins over the disk id, and an empty or missing object id leaves the file
	 * alone. The disk lookup can itself create and write a fresh UUID when no file exists.
	 */
	void maybeUpdateInstallationIdOnDisk() {
		String installationIdInObject = getInstallationId();
		String installationIdOnDisk = getOrCreateCurrentInstallationId();
		boolean installationIdIsEmpty = (installationIdInObject == null) || (installationIdInObject.length() == 0);

		// If the installation id in BaasInstallation is set and doesn't match the one on disk,
		// the value in BaasInstallation is written to disk.
		if (!installationIdIsEmpty && !installationIdInObject.equals(installationIdOnDisk)) {
			BaasLogger.log("Will update installation id on disk: " + installationIdOnDisk + " because it does not match installation id in BaasInstallation: "
					+ installationIdInObject);
			setCurrentInstallationId(installationIdInObject);
		}
	}

	private void updateTimezone() {
		String zone = TimeZone.getDefault().getID();
		// Only ids containing a slash after the first character, such as "Asia/Seoul", or exactly
		// "GMT" are stored; "GMT+09:00" fails both tests and is skipped. A value equal to the
		// stored one is not written again.
		if (((zone.indexOf('/') > 0) || zone.equals("GMT")) && !zone.equals(get("timeZone"))) {
			super.set("timeZone", zone);
		}
	}

	private void updateVersionInfo() {
		try {
			String packageName = Baas.applicationContext.getPackageName();
			PackageManager pm = Baas.applicationContext.getPackageManager();
			PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
			String appVersion = pkgInfo.versionName;
			String appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();

			// appName is written only when it differs, while a non-null appVersion is written on
			// every refresh.
			if (appName != null && !appName.equals(get("appName"))) {
				super.set("appName", appName);
			}
			if (appVersion != null) {
				super.set("appVersion", appVersion);
			}

		} catch (PackageManager.NameNotFoundException e) {
			BaasLogger.log("패키지 정보를 찾을 수 없습니다.");
		}

		if (!"1.0.0".equals(get("baasVersion"))) {
			super.set("baasVersion", "1.3.7");
		}
	}

	private void updateDeviceInfo() {
		// Restores installationId if that column is missing, for example after the object was
		// loaded without it.
		if (!super.containsColumn("installationId")) {
			super.set("installationId", getOrCreateCurrentInstallationId());
		}

		String deviceType = "android";
		if (!deviceType.equals(get("deviceType"))) {
			super.set("deviceType", deviceType);
		}

	}

	/**
	 * Does nothing unless the argument is the cached current installation.
	 */
	private static void maybeFlushToDisk(BaasInstallation installation) {
		boolean isCurrentInstallation = (installation == currentInstallation);
		if (isCurrentInstallation) {
			installation.saveToDisk(Baas.applicationContext, "currentInstallation");
			installation.maybeUpdateInstallationIdOnDisk();
		}
	}

	/**
	 * Resets both static caches and deletes the stored objects, so the next getCurrentInstallation
	 * call goes back to disk.
	 */
	static void clearCurrentInstallationFromDisk(Context context) {
		currentInstallation = null;
		installationId = null;
		BaasObject.deleteDiskObject(context, "currentInstallation");
		BaasObject.deleteDiskObject(context, "installationId");
	}

	/**
	 * BaaS Push 기능을 사용할 경우, 필요한 API 호출입니다.
	 * 
	 * @param isUseBaasPush
	 *            : true or false
	 * @param googleProjectNumber
	 *            : GCM 서버 작업을 통해 발급받은 프로젝트 번호 정보 <br/>
	 *            (AndroidMainifest.xml의 gcm:senderId 값과 일치해야 합니다.)
	 * 
	 *            - isUseBaasPush(true, "012345678912") : BaaS Push 기능 사용
	 *            - isUseBaasPush(false, "012345678912") : BaaS Push 기능 사용 안 함
	 */
	public static void isUseBaasPush(boolean isUseBaasPush, String googleProjectNumber) {
		// A null or empty sender id is rejected before any state changes.
		if (googleProjectNumber == null || googleProjectNumber.length() < 1) {
			throw new BaasRuntimeException("senderId 는 필 수 입니다.");
		}

		// Stored even when disabling push, so later requests see the latest sender id.
		BaasRequest.senderId = googleProjectNumber;

		// BaaS Push 기능 사용 여부에 따라서 GCMRegistrar 등록
		if (isUseBaasPush) {
			GCMRegistrar.checkDevice(Baas.applicationContext);
			GCMRegistrar.checkManifest(Baas.applicationContext);
			GCMRegistrar.register(Baas.applicationContext, BaasRequest.senderId);
		} else {
			// Unregisters only when GCMRegistrar reports a registration, so disabling twice makes
			// no second call.
			if (GCMRegistrar.isRegistered(Baas.applicationContext)) {
				GCMRegistrar.unregister(Baas.applicationContext);
			}
		}
	}

	/**
	 * BaaS Push 기능을 사용할 경우, 필요한 API 호출입니다.
	 * 
	 * @param isUseBaasPush
	 *            : true or false
	 * @param googleProjectNumber
	 *            : GCM 서버 작업을 통해 발급받은 프로젝트 번호 정보 <br/>
	 *            (AndroidMainifest.xml의 gcm:senderId 값과 일치해야 합니다.)
	 * @param clz
	 *            : Push 를 받은 후 처리할 작업이 구현된 class (NotificationInterface 구현체)
	 * 
	 *            - isUseBaasPush(true, "012345678912", clz) : BaaS Push 기능 사용
	 *            - isUseBaasPush(false, "012345678912", clz) : BaaS Push 기능 사용 안 함
	 */
	public static void isUseBaasPush(boolean isUseBaasPush, String googleProjectNumber, NotificationInterface clz) {
		// Same steps as the two-argument form, then stores the handler that PushService uses after
		// a push arrives.
		if (googleProjectNumber == null || googleProjectNumber.length() < 1) {
			throw new BaasRuntimeException("senderId 는 필 수 입니다.");
		}

		BaasRequest.senderId = googleProjectNumber;

		// BaaS Push 기능 사용 여부에 따라서 GCMRegistrar 등록
		if (isUseBaasPush) {
			GCMRegistrar.checkDevice(Baas.applicationContext);
			GCMRegistrar.checkManifest(Baas.applicationContext);
			GCMRegistrar.register(Baas.applicationContext, BaasRequest.senderId);
		} else {
			if (GCMRegistrar.isRegistered(Baas.applicationContext)) {
				GCMRegistrar.unregister(Baas.applicationContext);
			}
		}

		// Push 수신 후 처리할 구현체 등록
		PushService.notificationInterface = clz;
	}
	
	/**
	 * 채널을 구독한다.
	 * 
	 * @param channelName
	 */
	public static void subscribe(String channelName) {
		BaasInstallation currentInstallation = BaasInstallation.getCurrentInstallation();
		// The change is sent with a background upsert whose result is only logged, so the caller
		// gets no success or failure signal.
		currentInstallation.addToArrayUnique("channels", channelName);
		currentInstallation.serverUpsertInBackground(new BaasUpsertCallback() {
			@Override
			public void onSuccess(BaasException e) {
				if(e != null){
					BaasLogger.log("subscribe exception : " + e.getMessage());
				}else{
					BaasLogger.log("subscribe success! ");
				}
			}
		});
	}
	
	/**
	 * 채널을 구독 취소한다.
	 * 
	 * @param channelName
	 */
	public static void unsubscribe(String channelName) {
		BaasInstallation currentInstallation = BaasInstallation.getCurrentInstallation();
		// As in subscribe, the upsert outcome is only logged.
		currentInstallation.removeToArray("channels", channelName);
		currentInstallation.serverUpsertInBackground(new BaasUpsertCallback() {
			@Override
			public void onSuccess(BaasException e) {
				if(e != null){
					BaasLogger.log("unsubscribe exception : " + e.getMessage());
				}else{
					BaasLogger.log("unsubscribe success! ");
				}
			}
		});
	}
	
	/**
	 * 구독중인 채널 목록을 반환한다.
	 * 
	 * @return Set<String> - 구독중인 채널 목록 (channels 컬럼이 없으면 null)
	 */
	public static Set<String> getChannels() {
		// Stays null when no "channels" column exists, so callers must tell null apart from an
		// empty set.
		Set<String> list = null;
		BaasInstallation currentInstallation = getCurrentInstallation();
		try {
			// A failed refresh is logged and the method carries on with whatever data is already
			// held locally.
			currentInstallation.serverGet();
		} catch (BaasException e) {
			BaasLogger.log(e.getMessage());
		}
		if (currentInstallation.containsColumn("channels")) {
			JSONArray arr = (JSONArray)currentInstallation.get("channels");
			list = new HashSet<String>();
			for(int i=0; i<arr.length(); i++){
				// optString turns each entry into text, and the HashSet merges repeated names, so
				// ["a","a","b"] gives {"a","b"}.
				list.add(arr.optString(i));
			}
		}
		return list;
	}
}
