/*
 * A Gson-mapped holder for the access token and its expiry, with only getters, so the values are
 * fixed once parsed.
 */
package cn.ixvaren.centerplatform.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The open platform's answer to an auth code: the access token and its expiry time
 * ("yyyy-MM-dd HH:mm:ss", local time). Cached as JSON by OPCacheUtil and handed back to the
 * caller of OPAuthService.auth as the "auth_info" extra.
 */
public class OPAuthInfo implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable across recompiles while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("access_token")
    private String accessToken;

    /**
     * Kept as the raw string. Any expiry check must parse it in the format the class comment
     * gives.
     */
    @SerializedName("expires")
    private String expires;

    public String getAccessToken() {
        return accessToken;
    }

    public String getExpires() {
        return expires;
    }
}
