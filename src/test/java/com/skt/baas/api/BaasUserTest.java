/*
 * Tests BaasUser, BaasRole and BaasACL against the test server. Covered are sign-up, login by
 * password or auth data, service linking, restoring the current user from disk, password reset and
 * email checks, access rules, role membership, and input refused on the client. After signUp the
 * new user is current, and BaasRequest.internalSessionToken carries that user's session. So
 * whichever user last signed up or logged in decides what the server lets the next call see. Role
 * membership changes run in the background, so drainBackground must finish before their effect is
 * checked.
 */
package com.skt.baas.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.skt.baas.auth.BaasAuthenticationProvider;
import com.skt.baas.callback.BaasLoginCallback;
import com.skt.baas.callback.BaasPasswordResetCallback;
import com.skt.baas.callback.BaasSaveCallback;
import com.skt.baas.callback.BaasVerifyEmailCallback;
import com.skt.baas.exception.BaasException;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaasUserTest extends BaasTestCase {

	/** Signs up a new user, who becomes the current user. */
	static BaasUser signUp(String name) throws Exception {
		BaasUser user = new BaasUser();
		user.setUserName(name);
		user.setPassword("pass1234");
		user.setUserEmail(name + "@example.com");
		user.serverSave();
		return user;
	}

	@Test
	public void signUpMakesTheCurrentUser() throws Exception {
		String name = uniqueName("sign");
		BaasUser user = signUp(name);
		assertNotNull(user.getObjectId());
		assertNotNull(user.getSessionToken());
		// The new session token also becomes the request-wide token that later calls send.
		assertEquals(user.getSessionToken(), BaasRequest.internalSessionToken);
		// The current user is written to the currentUser file in the Baas directory;
		// currentUserIsRestoredFromDiskUntilLogOut depends on it.
		assertTrue(new File(Baas.getBaasDir(), "currentUser").exists());

		BaasUser fetched = BaasUser.makeQuery().whereEqual("username", name).findFirst();
		assertEquals(user.getObjectId(), fetched.getObjectId());
		assertEquals(name + "@example.com", fetched.getUserEmail());
		// A queried user comes back without its password column.
		assertFalse(fetched.containsColumn("password"));
	}

	@Test
	public void loginByPasswordAndByAuthData() throws Exception {
		String name = uniqueName("login");
		signUp(name);
		// Logs out so that login starts with no current user.
		BaasUser.logOut();

		BaasUser user = BaasUser.login(name, "pass1234");
		assertNotNull(user.getSessionToken());
		assertEquals(name + "@example.com", user.getUserEmail());
		assertEquals(user.getSessionToken(), BaasRequest.internalSessionToken);
		String firstSession = user.getSessionToken();

		// Without a callback, the login is only queued, so drainBackground waits for it. Each
		// login gets a session token different from the one before.
		BaasUser.loginInBackground(name, "pass1234");
		drainBackground();
		assertFalse(firstSession.equals(BaasRequest.internalSessionToken));
		assertEquals(name, BaasUser.getCurrentUser().getUserName());

		final Outcome<BaasUser> loggedIn = new Outcome<BaasUser>();
		BaasUser.loginInBackground(name, "pass1234", new BaasLoginCallback() {
			public void onSuccess(BaasUser u, BaasException e) {
				loggedIn.set(u, e);
			}
		});
		assertEquals(user.getObjectId(), loggedIn.await().value.getObjectId());

		BaasUser.logOut();
		// authData maps a service name to its data. The unique id makes the first login with it
		// create a new account.
		JSONObject authData = new JSONObject().put("demo", new JSONObject().put("id", uniqueName("social")));
		final Outcome<BaasUser> social = new Outcome<BaasUser>();
		BaasUser.loginInBackground(authData, new BaasLoginCallback() {
			public void onSuccess(BaasUser u, BaasException e) {
				social.set(u, e);
			}
		});
		// The callback has not run when loginInBackground returns; it runs only while await idles
		// the main looper.
		assertFalse(social.done);
		String socialId = social.await().value.getObjectId();
		assertNotNull(socialId);
		assertNotNull(BaasRequest.internalSessionToken);
		new BaasUser();
		// The user is linked to exactly the one service named in authData.
		assertEquals(Collections.singleton("demo"), social.value.getLinkedServiceNames());
		BaasUser.logOut();
		final Outcome<BaasUser> again = new Outcome<BaasUser>();
		BaasUser.loginInBackground(authData, new BaasLoginCallback() {
			public void onSuccess(BaasUser u, BaasException e) {
				again.set(u, e);
			}
		});
		// Logging in again with the same authData finds the same account rather than creating
		// another.
		assertEquals(socialId, again.await().value.getObjectId());
	}

	@Test
	public void linkingAndUnlinkingAServiceKeepTheUsersFieldsAndSession() throws Exception {
		BaasUser user = signUp(uniqueName("link"));
		// nick is set only on the local object; the checks after linking and unlinking show that
		// neither step drops it.
		user.set("nick", "kim");
		String session = user.getSessionToken();
		final Outcome<Void> done = new Outcome<Void>();
		BaasSaveCallback callback = new BaasSaveCallback() {
			public void onSuccess(BaasException e) {
				done.set(null, e);
			}
		};
		user.linkWithAsync(user, "sns", new JSONObject().put("id", "s1"), callback);
		assertNull(done.await().exception);
		assertEquals("kim", user.getString("nick"));
		assertEquals(session, user.getSessionToken());
		assertEquals(Collections.singleton("sns"), user.getLinkedServiceNames());

		// A provider with auth type "sns", whose methods do nothing, is registered before that
		// service is unlinked.
		BaasUser.registerAuthenticationProvider(new BaasAuthenticationProvider() {
			public boolean restoreAuthentication(JSONObject authData) {
				return true;
			}
			public void authenticate(BaasAuthenticationCallback callback) {
			}
			public void deauthenticate() {
			}
			public void cancel() {
			}
			public String getAuthType() {
				return "sns";
			}
		});
		// Clears done so that await waits for the unlink callback instead of returning at once
		// with the link result.
		done.done = false;
		user.unlinkWithAsync("sns", callback);
		assertNull(done.await().exception);
		assertEquals("kim", user.getString("nick"));
		// Unlinking leaves the request-wide session token as it was.
		assertEquals(session, BaasRequest.internalSessionToken);
		assertTrue(user.getLinkedServiceNames().isEmpty());
	}

	@Test
	public void currentUserIsRestoredFromDiskUntilLogOut() throws Exception {
		String name = uniqueName("cur");
		BaasUser user = signUp(name);
		// Clearing the in-memory user and token leaves only the disk copy. getCurrentUser must
		// rebuild the user from it and reinstall the token.
		BaasUser.setCurrentUser(null);
		BaasRequest.internalSessionToken = null;

		BaasUser restored = BaasUser.getCurrentUser();
		assertEquals(user.getObjectId(), restored.getObjectId());
		assertEquals(name, restored.getUserName());
		assertEquals(user.getSessionToken(), BaasRequest.internalSessionToken);

		// logOut clears the user, the token and the disk copy, so nothing is restored afterwards.
		BaasUser.logOut();
		assertNull(BaasUser.getCurrentUser());
		assertNull(BaasRequest.internalSessionToken);
	}

	@Test
	public void passwordResetAndEmailCheck() throws Exception {
		String name = uniqueName("mail");
		signUp(name);
		final Outcome<Void> reset = new Outcome<Void>();
		// For a known email, both the reset and the email check finish with no exception.
		BaasUser.passwordReset(name + "@example.com", new BaasPasswordResetCallback() {
			public void onSuccess(BaasException e) {
				reset.set(null, e);
			}
		});
		assertNull(reset.await().exception);
		final Outcome<Void> verified = new Outcome<Void>();
		BaasUser.verifyEmailInBackground(name + "@example.com", new BaasVerifyEmailCallback() {
			public void onSuccess(BaasException e) {
				verified.set(null, e);
			}
		});
		assertNull(verified.await().exception);

		final Outcome<Void> unknown = new Outcome<Void>();
		BaasUser.passwordResetInBackground("nobody@example.com", new BaasPasswordResetCallback() {
			public void onSuccess(BaasException e) {
				unknown.set(null, e);
			}
		});
		// An unknown email fails with code 205 for the password reset. The email check fails with
		// HTTP status "404", read as text through getStatusCode.
		assertEquals(205, unknown.await().exception.getCode());
		final Outcome<Void> unknownCheck = new Outcome<Void>();
		BaasUser.verifyEmail("nobody@example.com", new BaasVerifyEmailCallback() {
			public void onSuccess(BaasException e) {
				unknownCheck.set(null, e);
			}
		});
		assertEquals("404", unknownCheck.await().exception.getStatusCode());
	}

	@Test
	public void aclIsEnforcedForUsersAndRoles() throws Exception {
		BaasUser owner = signUp(uniqueName("owner"));
		String memo = uniqueName("Secret");
		BaasObject secret = new BaasObject(memo);
		secret.set("text", "mine");
		// Only owner may read and write the object, and the role named "readers" plus the data
		// name may read it. Since the data name is unique, so is the role name.
		BaasACL acl = new BaasACL();
		acl.setReadAccess(owner, true);
		acl.setWriteAccess(owner, true);
		acl.setRoleReadAccess("readers" + memo, true);
		secret.setACL(acl);
		secret.serverSave();
		assertEquals("mine", BaasQuery.makeQuery(memo).get(secret.getObjectId()).getString("text"));

		// The role gets the same ACL, so only owner holds write access to it.
		BaasRole readers = new BaasRole("readers" + memo, acl);
		readers.serverSave();

		BaasUser.logOut();
		// signUp makes stranger the current user, so stranger's session is the one sent from here
		// on.
		BaasUser stranger = signUp(uniqueName("stranger"));
		try {
			BaasQuery.makeQuery(memo).get(secret.getObjectId());
			throw new AssertionError("stranger read a private object");
		} catch (BaasException e) {
			assertEquals("403", e.getStatusCode());
		}
		// A query is not refused outright: objects the user cannot read are left out, so the count
		// is 0.
		assertEquals(0, BaasQuery.makeQuery(memo).count());
		try {
			secret.set("text", "stolen");
			secret.serverUpsert();
			throw new AssertionError("stranger wrote a private object");
		} catch (BaasException e) {
			assertEquals("403", e.getStatusCode());
		}
		// Changing another user's object is refused as well.
		owner.set("nick", "x");
		try {
			owner.serverUpsert();
			throw new AssertionError("stranger wrote another user");
		} catch (BaasException e) {
			assertEquals("403", e.getStatusCode());
		}

		BaasUser.logOut();
		// owner logs back in because the role's ACL grants write access only to owner.
		BaasUser.login(owner.getUserName(), "pass1234");
		// The membership change is queued in the background. drainBackground waits for it before
		// stranger logs in again and reads through the role.
		readers.addRelationalWithoutCreate("users", stranger);
		drainBackground();
		BaasUser.login(stranger.getUserName(), "pass1234");
		assertEquals("mine", BaasQuery.makeQuery(memo).get(secret.getObjectId()).getString("text"));
	}

	@Test
	public void rolesHoldUsersAndChildRoles() throws Exception {
		BaasUser member = signUp(uniqueName("member"));
		// Public read with write for member. Later the test checks that public read comes back
		// from the server.
		BaasACL acl = new BaasACL();
		acl.setPublicReadAccess(true);
		acl.setWriteAccess(member, true);
		String roleName = uniqueName("editors");
		BaasRole editors = new BaasRole(roleName, acl);
		editors.serverSave();
		BaasRole juniors = new BaasRole(uniqueName("juniors"));
		juniors.serverSave();

		// Each add is drained before the next, so each change reaches the server before the next
		// one is queued.
		editors.addRelationalWithoutCreate("users", member);
		drainBackground();
		editors.addRelationalWithoutCreate("roles", juniors);
		drainBackground();

		// getUsers and getRoles query the role's relations; each holds the one entry added above.
		List<BaasUser> users = editors.getUsers().find();
		assertEquals(1, users.size());
		assertEquals(member.getUserName(), users.get(0).getUserName());
		List<BaasRole> roles = editors.getRoles().find();
		assertEquals(juniors.getName(), roles.get(0).getName());
		// Querying roles by the unique name returns the saved role, with its ACL intact.
		BaasRole found = BaasRole.makeQuery().whereEqual("name", roleName).findFirst();
		assertEquals(editors.getObjectId(), found.getObjectId());
		assertTrue(found.getACL().getPublicReadAccess());
	}

	@Test
	public void badSignUpsAndLoginsAreRefused() throws Exception {
		String name = uniqueName("taken");
		signUp(name);
		// A second sign-up with a taken name fails with code 202.
		try {
			signUp(name);
			throw new AssertionError("user name taken twice");
		} catch (BaasException e) {
			assertEquals(202, e.getCode());
		}
		try {
			// A wrong password fails with code 101.
			BaasUser.login(name, "wrong-pass");
			throw new AssertionError("wrong password accepted");
		} catch (BaasException e) {
			assertEquals(101, e.getCode());
		}
		// The remaining checks throw IllegalArgumentException on the client, with no request made.
		// They cover an email without @, a password as short as "abc", a role name starting with a
		// digit, and an ACL entry for a user or role never saved. A mixed-case email is accepted.
		BaasUser user = new BaasUser();
		user.setUserEmail("Mixed@Case.com");
		try {
			user.setUserEmail("no-at-sign.com");
			throw new AssertionError("email without @ accepted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			user.setPassword("abc");
			throw new AssertionError("short password accepted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			new BaasRole("1admin");
			throw new AssertionError("role name starting with a digit accepted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			new BaasACL().setReadAccess(user, true);
			throw new AssertionError("ACL for an unsaved user");
		} catch (IllegalArgumentException expected) {
		}
		try {
			new BaasACL().setRoleWriteAccess(new BaasRole("admin"), true);
			throw new AssertionError("ACL for an unsaved role");
		} catch (IllegalArgumentException expected) {
		}
	}
}
