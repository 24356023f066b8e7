package com.skt.baas.api;

import android.content.Context;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

/**
 * Static entry point; init must run first, since checkApplicationContext throws while
 * applicationContext is null.
 */
public class Baas {
	enum OpType {
		SAVE, UPSERT, DELETE, GET, LOGIN, SIGNUP, LINK, UNLINK, PASSWORDRESET, VERIFYEMAIL, BATCH, UPLOADFILE, DOWNLOADFILE, PUSH, PUSH_RESERVED, PUSH_DELETE
	}

	enum QType {
		GET, FIND, COUNT, GETFIRST;
	}

	enum ObjectType {
		CUSTOM, USER, ROLE, INSTALLATION, FILE, LOG
	}

	// Android Context
	public static Context applicationContext = null;

	public static boolean debugSwitch;
	static boolean serverLog = false;

	/**
	 * Baas 초기화
	 * @param c Android Context
	 * @param apiVersion api 버전
	 * @param projectKey 프로젝트 키
	 */
	public static void init(Context c, float apiVersion, String projectKey) {
		BaasRequest.projectKey = projectKey;
		// Only exactly 1.0 sets the API version string; any other value leaves
		// BaasRequest.apiVersion unchanged.
		if (apiVersion == 1.0)
			BaasRequest.apiVersion = "1";

		applicationContext = c;

		// Runs after applicationContext is set, so server log setup can use the context.
		BaasLogger.initServerLog();
	}

	/**
	 * 디버그 모드를 설정합니다.
	 * @param onOff 디버그 모드 설정시 true , 미 설정시 false
	 */
	public static void debugMode(boolean onOff) {
		debugSwitch = onOff;
	}

	/**
	 * Delimiter only goes between items: ["a","b"] with "," gives "a,b"; an empty collection gives
	 * "".
	 */
	static String join(Collection<String> s, String delimiter) {
		StringBuffer buffer = new StringBuffer();
		Iterator iter = s.iterator();
		if (iter.hasNext())
			buffer.append(iter.next());
		while (iter.hasNext()) {
			buffer.append(delimiter);
			buffer.append(iter.next());
		}
		return buffer.toString();
	}

	static void checkApplicationContext() {
		if (Baas.applicationContext == null) {
			throw new RuntimeException("You must call Baas.init(context, apiVersion, projectKey) before using the Baas library.");
		}
	}

	static File getBaasDir() {
		checkApplicationContext();
		// The "Baas" directory is created if absent.
		return applicationContext.getDir("Baas", Context.MODE_PRIVATE);
	}
}
