/*
 * Plain holder with no setters and no constructor arguments. The fields are named like the
 * incoming keys (org_id, client_id and so on), hold only strings, and are only read through
 * getters.
 */
package com.talnetec.ixvaren.dsbridge.model;

/**
 * Arguments of the page's config call (JsRuntimeApi.config): the signature the page's server made
 * for this url, which OpenAuthBiz.checkSign verifies.
 */
public class ConfigResult {
    private String org_id;
    private String client_id;
    private String noncestr;
    /**
     * timestamp is kept as text, not as a number.
     */
    private String timestamp;
    private String url;
    private String signature;
    private String type;

    public String getOrg_id() {
        return org_id;
    }

    public String getClient_id() {
        return client_id;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }

    public String getSignature() {
        return signature;
    }

    public String getType() {
        return type;
    }
}
