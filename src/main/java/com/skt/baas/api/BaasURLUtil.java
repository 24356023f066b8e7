/*
 * Builds request URLs for the BAAS HTTP API from the shared endpoint and API version. It picks a
 * path segment from an explicit function path or the data type, then appends an object id and a
 * query string. The shorter overloads pass null for the parts they omit.
 */
package com.skt.baas.api;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * BAAS HTTP API 요청을 위한 URL 생성자 클래스
 *
 */
class BaasURLUtil {

    static String makeUrl(String data, String objectId, String urlForFunc, Object paramString) {
        StringBuilder url = new StringBuilder();

        // default URI Setting
        url.append(BaasRequest.endpoint);
        url.append("/v").append(BaasRequest.apiVersion).append("/baas/");

        // When urlForFunc is given, it replaces the whole type-based path and data is ignored.
        if(urlForFunc != null) {
            url.append(urlForFunc);
        } else {
            // Known type names map to fixed paths. Push and Push_Reserved return at once with a
            // fixed v1 push path, so objectId and paramString are dropped for them.
            if(data != null && data.equals("User"))
                url.append("users");
            else if(data != null && data.equals("Role"))
                url.append("roles");
            else if(data != null && data.equals("batches"))
                url.append("batches");
            else if(data != null && data.equals("Installation"))
                url.append("installations");
            else if(data != null && data.equals("Files"))
                url.append("files");
            else if(data != null && data.equals("Push"))
                return BaasRequest.endpoint+"/v1/push/pushes";
            else if(data != null && data.equals("Push_Reserved"))
                return BaasRequest.endpoint+"/v1/push/pushes/reserved";
            else if(data != null && data.equals("Log"))
                url.append("logs");
            else {
                // Any other name is treated as a custom data class; a null data appends the text
                // "null".
                url.append("data/");
                url.append(data);
            }
        }

        if(objectId != null){
            url.append("/");
            url.append(objectId);
        }

        if(paramString != null) {
            url.append("?");
            // paramString is appended in its string form, with no encoding added here.
            url.append(paramString);
        }

        try {
            // Only the log sees the decoded form; the returned URL keeps its encoding.
            BaasLogger.log("url : "+URLDecoder.decode(url.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            BaasLogger.log(e);
        }

        return url.toString();
    }

    static String makeUrl(String data, String objectId){
        return makeUrl(data, objectId, null, null);
    }

    static String makeUrl(String data){
        return makeUrl(data, null, null, null);
    }



}
