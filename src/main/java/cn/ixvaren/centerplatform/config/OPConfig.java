/*
 * Process-wide settings holder for the client. init creates one shared instance on its first call
 * and refills its client credentials, server host and auth-invalid callback on every call; it also
 * initializes MMKV storage with the given context. Other code reads the values through
 * getInstance, which throws until init has run. The debug and HTTP safety flags stay false until
 * set through the chainable setters, which return the same instance.
 */
package cn.ixvaren.centerplatform.config;

import android.content.Context;

import com.tencent.mmkv.MMKV;

public class OPConfig {

    private static OPConfig instance;

    private Context context;
    private String clientId;
    private String clientSecret;
    private boolean isDebugMode;
    private boolean isHttpSafe;
    private String opServerHost;

    private OPAuthInvalidCallback opAuthInvalidCallback;

    private OPConfig() {
    }

    /**
     * Calling this again keeps the same object but replaces every field taken from the arguments;
     * the debug and HTTP flags set earlier are kept.
     */
    public static OPConfig init(Context context, String clientId, String clientSecret, String opServerHost, OPAuthInvalidCallback opAuthInvalidCallback) {
        if (instance == null) {
            instance = new OPConfig();
        }
        instance.context = context;
        instance.clientId = clientId;
        instance.clientSecret = clientSecret;
        instance.opServerHost = opServerHost;
        instance.opAuthInvalidCallback = opAuthInvalidCallback;
        MMKV.initialize(context);
        return instance;
    }

    public static OPConfig getInstance() {
        if (instance == null) throw new IllegalStateException("You must init this instance before use it!");
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public boolean isHttpSafe() {
        return isHttpSafe;
    }

    public String getOpServerHost() {
        return opServerHost;
    }

    /**
     * Returns this, so calls can be chained after init.
     */
    public OPConfig httpSafe(boolean isHttpSafe) {
        this.isHttpSafe = isHttpSafe;
        return this;
    }

    public OPConfig openDebug(boolean isDebugMode) {
        this.isDebugMode = isDebugMode;
        return this;
    }

    public OPConfig opServerHost(String opServerHost) {
        this.opServerHost = opServerHost;
        return this;
    }

    public OPAuthInvalidCallback getOpAuthInvalidCallback() {
        return opAuthInvalidCallback;
    }

    public OPConfig setOpAuthInvalidCallback(OPAuthInvalidCallback opAuthInvalidCallback) {
        this.opAuthInvalidCallback = opAuthInvalidCallback;
        return this;
    }

    public interface OPAuthInvalidCallback {
        void onAuthInvalid(String message);
    }
}
