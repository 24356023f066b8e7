package com.skt.baas.api;

import com.skt.baas.auth.BaasAuthenticationProvider;
import com.skt.baas.callback.BaasLoginCallback;
import com.skt.baas.callback.BaasPasswordResetCallback;
import com.skt.baas.callback.BaasSaveCallback;
import com.skt.baas.callback.BaasUpsertCallback;
import com.skt.baas.callback.BaasVerifyEmailCallback;
import com.skt.baas.exception.BaasException;
import com.skt.baas.exception.BaasRuntimeException;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BAAS에서 저장 가능한 사용자 객체입니다. {@link BaasObject} 객체와 동일한 방식으로 사용할 수 있습니다.
 * <p>
 * {@link BaasObject}에서 지원하지 않는 사용자 검증, 소셜 로그인, 패스워드 관리 등을 위한 메소드를 제공합니다.
 * </p>
 *
 */
public class BaasUser extends BaasObject {

    /**
     * Only the login paths set isCurrentUser to true. synchronizeAuthData does nothing unless it
     * is set.
     */
    private boolean isCurrentUser = false;
    private JSONObject authData; // 연동된 소셜계정의 정보
    /**
     * Each user keeps its own set of linked services.
     */
    private Set<String> linkedServiceNames;
    private String sessionToken;
    private String email;
    private boolean emailVerified;
    private static BaasUser currUser;
    private static Map<String, BaasAuthenticationProvider> authenticationProviders =
            new HashMap<String, BaasAuthenticationProvider>();


    /**
     * 디폴트 생성자입니다. 이것으로 직접 {@link BaasUser} 객체를 생성할 수 있습니다.
     */
    public BaasUser() {
        super("User");

        authData = new JSONObject();
        linkedServiceNames = new HashSet<String>();
    }

    /**
     * 기기에 저장하는 사용자의 캐시를 가져옵니다. 기기에 사용자가 저장되어 있지 않거나,
     * {@link #logOut()}으로 로그아웃한 경우 null을 리턴합니다.
     *
     * @return 사용자가 로그인되어 있다면 현재 사용자
     */
    public static BaasUser getCurrentUser() {
        // Each call reads the disk cache again and replaces currUser whenever the file holds a
        // user. When nothing is found, the in-memory currUser is left as it was.
        Baas.checkApplicationContext();
        // 기기에서 사용자 정보를 가져옴.
        BaasUser user = (BaasUser) getFromDisk(Baas.applicationContext, "currentUser");

        if(user != null) {
            currUser = user;
            return currUser;
        }

        return null;
    }

    /**
     * 로그인 된 사용자의 객체를 현재 사용자로 설정합니다.
     * @param user 로그인된 사용자
     */
    static void setCurrentUser(BaasUser user) {
        currUser = user;
    }

    /**
     * User를 위한 쿼리를 구성합니다.
     *
     * @return 새로운 쿼리
     * @see BaasQuery
     */
    public static BaasQuery<BaasUser> makeQuery(){
        return new BaasQuery<BaasUser>("User",
                Baas.ObjectType.USER);
    }

    /**
     * 현재 사용자의 사용자 아이디를 가져옵니다.
     *
     * @return 사용자 아이디
     */
    public String getUserName() {
        return getString("username");
    }


    /**
     * 사용자의 사용자 아이디를 설정합니다. 아이디를 설정했다면, 서버에 저장을 해야
     * 서버에 실질적으로 반영됩니다.
     *
     * @param userName 사용자 아이디
     */
    public void setUserName(String userName) {
        set("username", userName);
    }

    /**
     * 검증 후 사용자의 password를 설정합니다.
     *
     * @param password 사용자의 password
     */
    public void setPassword(String password) {
        set("password", password);
    }

    /**
     * 사용자의 이메일 아이디를 가져옵니다.
     *
     * @return 이메일 아이디
     */
    public String getUserEmail() {
        return getString("email");
    }

    /**
     * 검증 후 사용자의 이메일 아이디를 설정합니다.
     *
     * @param userEmail 사용자의 이메일 아이디
     */
    public void setUserEmail(String userEmail) {
        set("email", userEmail);
    }

    /**
     * 서버로부터 받아온 사용자의 세션 토큰을 설정합니다.
     *
     * @param sessionToken 요청 및 서버 인증에 사용되는 세션 토큰
     */
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * 서버와 연동되는 현재 사용자의 세션 토큰을 알려줍니다. 세션 토큰이 없다면
     * null을 리턴합니다.
     *
     * @return 세션 토큰
     */
    public String getSessionToken() {
        return sessionToken;
    }

    JSONObject getAuthData() {
        return authData;
    }

    void setAuthData(JSONObject userAuthData) {
        authData = userAuthData;
    }

    /**
     * 사용자가 연동된 소셜 계정의 타입을 알 수 있습니다.
     *
     * @return 연동된 서비스 이름의 수정 불가능한 집합을 리턴합니다.
     */
    public Set<String> getLinkedServiceNames() {
        // This is a read-only view of this user's set, so later changes to that set show
        // through it.
        return Collections.unmodifiableSet(linkedServiceNames);
    }

    void setLinkedServiceNames(Set<String> authType) {
        linkedServiceNames = authType;
    }

    boolean getEmailVerified() {
        return emailVerified;
    }

    void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    static void registerAuthenticationProvider(BaasAuthenticationProvider provider) {
        // Providers are keyed by auth type, so registering a second provider of the same type
        // replaces the first.
        authenticationProviders.put(provider.getAuthType(), provider);
    }

    /**
     * authData 내의 인증 정보를 확인하여
     * 각 인증 서비스의 세션 복원을 체크합니다.
     */
    private void synchronizeAuthData(String authType) {
        if(!isCurrentUser())
            return;

        if(!authenticationProviders.containsKey(authType)) {
            return;
        }

        BaasAuthenticationProvider provider = authenticationProviders.get(authType);

        // A provider that cannot restore its session triggers an unlink on the server, which keeps
        // the server's authData consistent with the device.
        boolean success = provider.restoreAuthentication(authData.optJSONObject(provider.getAuthType()));
        if(!success) { // 서버 authData 동기화
            unlinkWithoutAsync(authType);
        }
    }

    boolean isCurrentUser() {
        return this.isCurrentUser;
    }

    /**
     * email, password 값에 대해서는
     * 설정 전에 검증 로직을 수행합니다.
     */
    @Override
    public void set(String key, Object value) {
        // The casts assume email and password values are Strings. A null value throws
        // NullPointerException before matching.
        if("email".equals(key)) {
            if(!EMAIL_PATTERN.matcher((String)value).matches()) throw new IllegalArgumentException("email 형식이 맞지 않습니다.");
        } else if("password".equals(key)) {
            if(!PASSWORD_PATTERN.matcher((String)value).matches())
                throw new IllegalArgumentException("비밀번호는 최소 4글자 이상 32글자 이하의 알파벳 대소문자, 숫자, 특수문자(!@#$%^&*()_+-)로 입력해주세요.");
        }

        super.set(key, value);
    }

    /**
     * Letters match in either case. matches() applies the pattern to the whole string.
     */
    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("^[a-z0-9._%+-]*@[a-z0-9.-]*\\.[a-z]{2,6}", Pattern.CASE_INSENSITIVE);

    /**
     * The '-' inside the class is escaped, so it is a character and not a range. The allowed
     * length is 4 to 32 characters.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("[a-zA-Z0-9!@#$%^&*()_+\\-=]{4,32}");

    /**
     * 사용자 아이디와 비밀번호로 로그인합니다.
     * 로그인하여 얻은 전체 정보를
     * SDK에서 다루기 위해 {@link BaasUser} 객체를 return합니다.
     *
     * @param username 로그인 아이디
     * @param password 계정 비밀번호
     * @return 로그인이 완료된 {@link BaasUser} 객체
     * @throws BaasException 서버 에러 정보
     */
    public static BaasUser login(String username, String password)
            throws BaasException {
        // These null checks exist only in the synchronous path. loginInBackground with a null
        // username or password goes through the authData branch instead.
        if(username == null)
            throw new IllegalArgumentException("username이 존재하지 않습니다.");
        if(password == null)
            throw new IllegalArgumentException("password가 존재하지 않습니다.");
        return loginSyncOp(username, password);
    }

    /**
     * 백그라운드에서 사용자 아이디와 비밀번호로 로그인합니다.
     *
     * @param username 로그인 아이디
     * @param password 계정 비밀번호
     */
    public static void loginInBackground(String username, String password) {
        loginAsyncOpWithCallback(username, password, null, null);
    }

    /**
     * 백그라운드에서 사용자 아이디와 비밀번호로 로그인합니다.
     * 로그인 요청 후 callback이 호출됩니다.
     *
     * @param username 로그인 아이디
     * @param password 계정 비밀번호
     * @param callback 각 요청에 이어서 수행되는 콜백 함수
     */
    public static void loginInBackground(String username, String password,
                                         BaasLoginCallback callback) {
        loginAsyncOpWithCallback(username, password, callback, null);
    }

    /**
     * 인증 정보(authData)를 이용하여 사용자로 로그인합니다.
     *
     * @param authData 인증 정보
     * @param callback 각 요청에 이어서 수행되는 콜백 함수
     */
    public static void loginInBackground(JSONObject authData, BaasLoginCallback callback) {
        loginAsyncOpWithCallback(null, null, callback, authData);
    }

    /**
     * BAAS에서 로그아웃 합니다.
     */
    public static void logOut() {
        if(currUser != null) {
            // 인증 서비스 Session 해제
            for(String authType : currUser.getLinkedServiceNames()) {
                if(authenticationProviders.containsKey(authType) && currUser.linkedServiceNames.contains(authType))
                    authenticationProviders.get(authType).deauthenticate();
            }
            // The session token is cleared before currUser is dropped, so any other reference to
            // this object also loses its token.
            currUser.sessionToken = null;
        }
        currUser = null;
        BaasRequest.internalSessionToken = null;

        // The cached file is deleted even when no user is logged in, and the result of delete is
        // ignored.
        File file = new File(Baas.getBaasDir(), "currentUser");
        file.delete();
    }

    /**
     * 이메일로 비밀번호 재설정을 요청합니다.
     *
     * @param email 사용자의 이메일 아이디
     * @param callback 각 요청에 이어서 수행되는 콜백 함수
     */
    public static void passwordReset(String email, BaasPasswordResetCallback callback) {
        // Same as passwordResetInBackground, including its email checks.
        passwordResetInBackground(email, callback);
    }

    /**
     * 백그라운드에서 이메일로 비밀번호 재설정을 요청합니다.
     *
     * @param email 사용자의 이메일 아이디
     * @param callback 각 요청에 이어서 수행되는 콜백 함수
     */
    public static void passwordResetInBackground(String email, BaasPasswordResetCallback callback) {
        if (email == null)
            throw new NullPointerException("email이 존재하지 않습니다.");
        if (!EMAIL_PATTERN.matcher(email).matches())
            throw new IllegalArgumentException("email 형식이 맞지 않습니다.");
        passwordResetAsync(email, callback);
    }

    /**
     * 이메일 인증을 요청합니다.
     *
     * @param email 사용자의 이메일 아이디
     * @param callback 각 요청에 이어서 수행되는 콜백 함수
     */
    public static void verifyEmail(String email, BaasVerifyEmailCallback callback) {
        // Unlike verifyEmailInBackground, this skips the null and pattern checks here.
        // setUserEmail still validates the address, so a bad email throws from there instead.
        verifyEmailAsync(email, callback);
    }

    /**
     * 백그라운드에서 이메일 인증을 요청합니다.
     *
     * @param email 사용자의 이메일 아이디
     * @param callback 각 요청에 이어서 수행되는 콜백 함수
     */
    public static void verifyEmailInBackground(String email, BaasVerifyEmailCallback callback) {
        if (email == null)
            throw new NullPointerException("email이 존재하지 않습니다.");
        if (!EMAIL_PATTERN.matcher(email).matches())
            throw new IllegalArgumentException("email 형식이 맞지 않습니다.");
        verifyEmailAsync(email, callback);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BaasObject> BaasUser loginSyncOp (
            String username, String password) throws BaasException {
        BaasServerOperation<T> baasServerOperation = new BaasServerLoginOperation<T>();
        BaasUser user = new BaasUser();

        user.setUserName(username);
        user.setPassword(password);
        // The flag must be set before apply so the operation treats the result as the current
        // user.
        user.isCurrentUser = true;

        baasServerOperation.setOperation((T) user, true);

        baasServerOperation.apply();
        if (baasServerOperation.baasException != null) {
            throw baasServerOperation.baasException;
        }

        // The server-returned object becomes currUser, not the local user built above.
        currUser = (BaasUser) baasServerOperation.baasObject;

        return (BaasUser) baasServerOperation.baasObject;
    }

    @SuppressWarnings("unchecked")
    private static <T extends BaasObject> void loginAsyncOpWithCallback (
            String username, String password, final BaasLoginCallback callback, final JSONObject authData) {
        BaasUser user = new BaasUser();

        // When both credentials are null, this is an authData login. Its request runs in the
        // background, and callback, which may be null, gets the result.
        if(username == null && password == null) {
            if(authData != null) {
                user.set("authData", authData);
                // If a cached user exists, that user's authData is refreshed on the server rather
                // than creating a new user there.
                final BaasUser cachedUser = getCurrentUser();
                final BaasUser loginUser = cachedUser != null ? cachedUser : user;
                final BaasSaveCallback saved = new BaasSaveCallback() {
                    @Override
                    public void onSuccess(BaasException e) {
                        if (e != null) {
                            // Failure is reported through onSuccess, with a null user and the exception.
                            if (callback != null)
                                callback.onSuccess(null, e);
                            return;
                        }
                        // authData is removed from the field map after saving, then kept in the
                        // authData member, so it is serialised through toJSONObjectForBaasObject
                        // instead.
                        loginUser.remove("authData");
                        loginUser.setAuthData(authData);
                        loginUser.saveCurrentUser(loginUser);
                        if (callback != null)
                            callback.onSuccess(loginUser, null);
                    }
                };
                if(cachedUser != null) { // 토큰 갱신 update
                    cachedUser.set("authData", authData);
                    cachedUser.serverUpsertInBackground(new BaasUpsertCallback() {
                        @Override
                        public void onSuccess(BaasException e) {
                            saved.onSuccess(e);
                        }
                    });
                } else {
                    user.serverSaveInBackground(saved);
                }
            } else {
                throw new IllegalArgumentException("username 또는 password가 존재하지 않습니다.");
            }
            return;
        }

        user.setUserName(username);
        user.setPassword(password);

        BaasServerOperation<T> baasServerOperation = new BaasServerLoginOperation<T>();
        user.isCurrentUser = true;

        if(callback == null) {
            baasServerOperation.setOperation((T) user);
        } else {
            baasServerOperation.setOperation((T) user, callback);
        }
        baasServerOperation.apply();
    }

    @SuppressWarnings("unchecked")
    <T extends BaasObject> void linkWithAsync(BaasUser user, String authType, JSONObject serviceAuthData, final BaasSaveCallback callback) {
        // An objectId is only present once the user exists on the server, so linking requires a
        // saved user.
        if(user.getObjectId() == null) // 미로그인한 유저에게 서비스 연동시 예외처리
            throw new BaasRuntimeException("존재하지 않는 유저입니다.");
        BaasServerOperation<T> baasServerOperation = new BaasServerLinkOperation<T>();

        JSONObject jo = new JSONObject();
        BaasJSONUtil.putOnJSONObject(jo, authType, serviceAuthData);
        user.set("authData", jo);

        baasServerOperation.setOperation((T) user, callback);
        baasServerOperation.apply();
    }

    @SuppressWarnings("unchecked")
    <T extends BaasObject> void unlinkWithAsync(String authType, BaasSaveCallback callback) {
        if(getObjectId() == null) // 미로그인한 유저에게 서비스 해제시 예외처리
            throw new BaasRuntimeException("존재하지 않는 유저입니다.");
        BaasServerOperation<T> baasServerOperation = new BaasServerUnlinkOperation<T>();

        JSONObject jo = new JSONObject();
        // A JSON null value for the auth type tells the server to remove that link.
        BaasJSONUtil.putOnJSONObject(jo, authType, JSONObject.NULL);
        set("authData", jo);

        if(callback != null) {
            baasServerOperation.setOperation((T) this, callback);
        } else {
            baasServerOperation.setOperation((T) this);
        }
        baasServerOperation.apply();
        // 연동 해제 후 authData 동기화
        authenticationProviders.get(authType).restoreAuthentication(null);
    }

    <T extends BaasObject> void unlinkWithoutAsync(String authType) {
        unlinkWithAsync(authType, null);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BaasObject> void passwordResetAsync(String email, BaasPasswordResetCallback callback) {
        BaasServerOperation<T> baasServerOperation = new BaasServerPasswordResetOperation<T>();
        BaasUser user = new BaasUser();
        user.setUserEmail(email);

        if(callback != null) {
            baasServerOperation.setOperation((T) user, callback);
        } else {
            baasServerOperation.setOperation((T) user);
        }
        baasServerOperation.apply();
    }

    @SuppressWarnings("unchecked")
    private static <T extends BaasObject> void verifyEmailAsync(String email, BaasVerifyEmailCallback callback) {
        BaasServerOperation<T> baasServerOperation = new BaasServerVerifyEmailOperation<T>();
        BaasUser user = new BaasUser();
        user.setUserEmail(email);

        if(callback != null) {
            baasServerOperation.setOperation((T) user, callback);
        } else {
            baasServerOperation.setOperation((T) user);
        }
        baasServerOperation.apply();
    }


    /**
     * BAAS 서버에 전송하기 위한 {@link JSONObject}를 생성합니다.
     */
    @Override
    JSONObject toJSONObjectForBaasObject() {
        JSONObject jo = super.toJSONObjectForBaasObject();

        try {
            JSONObject dataJSON = jo.getJSONObject("data");

            // Empty authData is omitted so the request does not send an empty object.
            if(authData != null && authData.length() != 0)
                BaasJSONUtil.putOnJSONObject(dataJSON, "authData", authData);
            if(sessionToken != null)
                BaasJSONUtil.putOnJSONObject(dataJSON, "sessionToken", sessionToken);

            BaasJSONUtil.putOnJSONObject(jo, "data", dataJSON);

        } catch (JSONException e) {
            throw new BaasRuntimeException(e.getMessage());
        }
        return jo;
    }

    void saveCurrentUser(BaasUser user) {
        Baas.checkApplicationContext();

        // Switching to a different user logs out first, which ends linked sessions and deletes the
        // cached file before the new user is written; the new user's session then carries on.
        if(currUser != user) {
            logOut();
            BaasRequest.internalSessionToken = user.getSessionToken();
        }

        user.saveToDisk(Baas.applicationContext, "currentUser"); // synchronize

        currUser = user;
    }

}
