package com.skt.baas.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.skt.baas.exception.BaasException;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import baasstub.StubServer;

/**
 * Starts one stand-in server for the whole run and points the library at it; each test starts
 * with Baas.init and no user, installation or push handler left from another test.
 */
public abstract class BaasTestCase {

	static final String PROJECT_KEY = "test-project-key";
	static StubServer server;
	private static int uniqueNumber;

	@Before
	public void setUpBaas() throws Exception {
		if (server == null) {
			server = new StubServer(0, PROJECT_KEY, 7);
			server.start();
		}
		// The endpoint and the static session, user, installation and push state are reset before
		// init, so nothing from the last test reaches it.
		BaasRequest.endpoint = server.getEndpoint();
		BaasRequest.internalSessionToken = null;
		BaasUser.setCurrentUser(null);
		BaasInstallation.currentInstallation = null;
		BaasInstallation.installationId = null;
		PushService.notificationInterface = null;
		Baas.init(RuntimeEnvironment.getApplication(), 1.0f, PROJECT_KEY);
	}

	/** A data name no other test uses, so each test starts with an empty collection. */
	static String uniqueName(String prefix) {
		// The counter runs across every test class in the run, e.g. Person1 then City2, so names
		// never repeat on the shared server.
		return prefix + (++uniqueNumber);
	}

	/** Idles the main looper, where callbacks arrive, until the condition holds or 10 s pass. */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/**
	 * Waits for the library's queued background calls: its tasks run one at a time on AsyncTask's
	 * serial executor, so an empty task runs after them. A call that queues another while it runs
	 * (the refetch after an upsert) queues it behind the first empty task, so a second one follows.
	 */
	static void drainBackground() throws Exception {
		for (int round = 0; round < 2; round++) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}
			}.execute().get(10, TimeUnit.SECONDS);
			// Idling after each round delivers the callbacks that the finished tasks posted.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** What a callback got: done, its value and its exception. */
	static class Outcome<T> {
		/**
		 * done is volatile because set may run on another thread. value and exception are written
		 * before done, so they are visible once done reads true.
		 */
		volatile boolean done;
		T value;
		BaasException exception;

		void set(T value, BaasException exception) {
			this.value = value;
			this.exception = exception;
			done = true;
		}

		Outcome<T> await() throws Exception {
			BaasTestCase.await(() -> done);
			return this;
		}
	}
}
