/*
 * Contract for a pluggable login provider that reports authenticate results through the nested
 * callback as auth data, cancellation or an error.
 */
package com.skt.baas.auth;

import org.json.JSONObject;

public interface BaasAuthenticationProvider {
    public interface BaasAuthenticationCallback {
        public void onSuccess(JSONObject authData);
        public void onCancel();
        public void onError(Throwable error);
    }

    boolean restoreAuthentication(JSONObject authData);
    void authenticate(BaasAuthenticationCallback callback);
    void deauthenticate();
    void cancel();
    String getAuthType();
}
