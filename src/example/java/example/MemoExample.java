/*
 * Runs the memo app end to end: init with a project key, sign up a fresh user, save a Memo with a
 * date and a text file, find it by title, count memos, download the file, then delete the memo.
 * Later steps use what earlier ones stored, so the order matters. Each step prints one line
 * through step.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.skt.baas.api.Baas;
import com.skt.baas.api.BaasFile;
import com.skt.baas.api.BaasObject;
import com.skt.baas.api.BaasQuery;
import com.skt.baas.api.BaasUser;
import com.skt.baas.callback.BaasGetDataCallback;
import com.skt.baas.exception.BaasException;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: an app that keeps memos on the server. Robolectric hosts it as Android
 * hosts an app; the server is the one named by -Dbaas.endpoint (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class MemoExample {

	static final String PROJECT_KEY = "demo-project-key";

	private byte[] downloaded;

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Baas.init(context, 1.0f, PROJECT_KEY);
		step("init", "project " + PROJECT_KEY);

		BaasUser user = new BaasUser();
		// The millisecond clock makes the name, email and title new on each run, so the title
		// query below finds only this run's memo.
		String name = "memo" + System.currentTimeMillis();
		user.setUserName(name);
		user.setPassword("memo1234");
		user.setUserEmail(name + "@example.com");
		user.serverSave();
		step("sign up", name + " is user " + user.getObjectId());

		BaasObject memo = new BaasObject("Memo");
		memo.set("title", "Shopping " + name);
		memo.set("date", new Date());
		memo.set("attachment", new BaasFile("list.txt", "milk, eggs, bread".getBytes("UTF-8")));
		memo.serverSave();
		step("save", "memo objectId " + memo.getObjectId());

		BaasObject found = BaasQuery.makeQuery("Memo").whereEqual("title", "Shopping " + name).findFirst();
		step("query", found.getObjectId() + " \"" + found.getString("title") + "\" dated " + found.getDate("date"));
		// Counts every Memo the project holds, so the number can include memos left by other runs.
		step("count", BaasQuery.makeQuery("Memo").count() + " memo(s)");

		BaasFile file = (BaasFile) found.get("attachment");
		file.getDataInBackground(new BaasGetDataCallback() {
			public void onSuccess(byte[] data, BaasException e) {
				downloaded = data;
			}
		});
		// Polls for up to 10000 ms. The download's callback is posted to the main thread, and
		// under Robolectric it runs only when the main looper is idled, so each pass idles it and
		// then sleeps 10 ms.
		long end = System.currentTimeMillis() + 10000;
		while (downloaded == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The callback ignores its exception, so a failed download leaves downloaded null and is
		// caught only here, after the deadline.
		if (downloaded == null) {
			throw new IllegalStateException("the file did not arrive");
		}
		step("download", file.getName() + ": " + new String(downloaded, "UTF-8"));

		memo.serverDelete();
		step("delete", "memo " + memo.getObjectId() + " deleted, " + BaasQuery.makeQuery("Memo").count() + " memo(s) left");
	}

	private static void step(String name, String result) {
		System.out.println("[example] " + name + ": " + result);
	}
}
