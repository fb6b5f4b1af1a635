/*
 * A process-wide configuration singleton that init creates once from a context. After that,
 * getInstance returns it, and chained setters adjust debug mode and the OkHttp client type.
 * Storage and version configurations must be supplied through their init methods first, or their
 * getters throw IllegalStateException.
 */
package cn.ixvaren.config;

import android.content.Context;

import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.config.storage.StorageConfiguration;
import cn.ixvaren.config.version.VersionConfiguration;

/**
 * 整体配置项，单例
 */
public class Config {

    private boolean isDebugMode;
    private Context context;

    // 单例模式
    private static Config instance;

    private Config(Context context){
        this.context = context;
    }

    public static Config init(Context context){
        // Later calls ignore their context argument and return the instance built by the first
        // call.
        if (instance == null){
            instance = new Config(context);
        }
        return instance;
    }

    public static Config getInstance(){
        if(instance != null){
            return instance;
        }else{
            // Any access before init fails here rather than returning null.
            throw new IllegalStateException("You must init this instace before use it!");
        }
    }

    public Context getContext() {
        return context;
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public Config setDebugMode(boolean debugMode) {
        isDebugMode = debugMode;
        // Returns this so that setters can be chained after init.
        return this;
    }

    /**
     * okhttp的实例类型
     */
    private HttpUtil.ClientType okHttpClentType;

    //默认unsafe的
    public HttpUtil.ClientType getOkHttpClientType(){
        if(okHttpClentType == null){
            return HttpUtil.ClientType.UNSAFE;
        }
        return okHttpClentType;
    }

    /**
     * Passing null brings back the default that the getter returns.
     */
    public Config setOkHttpClientType(HttpUtil.ClientType okHttpClentType) {
        this.okHttpClentType = okHttpClentType;
        return this;
    }

    private StorageConfiguration storageConfiguration;

    public void initStorageConfiguration(StorageConfiguration storageConfiguration){
        // Can be called again to replace the configuration, and passing null makes the getter
        // throw again.
        this.storageConfiguration = storageConfiguration;
    }

    public StorageConfiguration getStorageConfiguration(){
        if(storageConfiguration == null){
            throw new IllegalStateException("You must init the storageConfiguration before use it!");
        }
        return storageConfiguration;
    }

    private VersionConfiguration versionConfiguration;

    public VersionConfiguration getVersionConfiguration() {
        if(versionConfiguration == null){
            throw new IllegalStateException("You must init the versionConfiguration before use it!");
        }

        return versionConfiguration;
    }

    public void initVersionConfiguration(VersionConfiguration versionConfiguration) {
        this.versionConfiguration = versionConfiguration;
    }
}
