/*
 * Hands out OkHttp client builders. With isHttpSafe true the builder keeps OkHttp's defaults.
 * Otherwise a fresh TLS context is built around the platform's default X509 trust manager and set
 * as the builder's SSL socket factory.
 */
package cn.ixvaren.centerplatform.utils.http;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * OkHttp builders for the OP requests, in the manner of cn.ixvaren.android.utils.http.HttpUtil:
 * the safe client is OkHttp's own; the other one installs the system's default trust manager
 * in its own SSL context.
 */
class OkHttpUtil {

    static OkHttpClient.Builder getDefaultOkHttpClientBuilder(boolean isHttpSafe) {
        if (isHttpSafe) {
            return new OkHttpClient.Builder();
        }
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory load the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            // Takes the first trust manager as X509; the same instance goes to the SSL context and
            // to OkHttp, which uses it to check certificate chains.
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            return new OkHttpClient.Builder().sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (Exception e) {
            // Any setup failure is rethrown unchecked, so the caller gets no builder at all.
            throw new RuntimeException(e);
        }
    }
}
