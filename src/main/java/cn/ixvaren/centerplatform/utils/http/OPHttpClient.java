/*
 * Fluent builder around OkHttp that a caller configures with url, headers, params and options,
 * then fires with request. request checks the URL, starts a fresh OPHttpClientLogger and copies
 * headers into an OkHttp Request.Builder. It then builds either a GET or a POST body, executes the
 * call synchronously on a client that getOkHttpClient builds per call, and wraps the result in
 * OPHttpResponse. Form values and the Authorization header are masked in the log, and the response
 * body is never logged.
 */
package cn.ixvaren.centerplatform.utils.http;

import cn.ixvaren.centerplatform.config.OPConfig;
import cn.ixvaren.centerplatform.utils.OPStringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class OPHttpClient {
    public enum RequestType {
        POST, GET
    }

    public enum PostContentType {
        FORM, JSON
    }

    private OPHttpClientLogger logger;

    public static final String KEY_USER_AGENT = "User-Agent";
    public static final int DEFAULT_READ_TIMEOUT = 15;
    public static final int DEFAULT_WRITE_TIMEOUT = 15;
    public static final int DEFAULT_CONNECT_TIMEOUT = 15;

    /**
     * Both maps start empty; headers() merges into header, while params() replaces params
     * outright.
     */
    private HashMap<String, String> header = new HashMap<>();
    private HashMap<Object, Object> params = new HashMap<>();

    /**
     * Zero, the default, means the matching DEFAULT_* value of 15 seconds is used.
     */
    private int connectTimeout, readTimeout, writeTimeout;
    private PostContentType postContentType = PostContentType.FORM;
    /**
     * Left null unless set; any value other than GET, including null, takes the POST branch.
     */
    private RequestType requestType;
    private String userAgent, url;
    private Request.Builder requestBuilder;


    /**
     * The synchronous execute blocks the calling thread, and a network IOException propagates to
     * the caller. A bad URL or an empty parameter key throws IllegalArgumentException.
     */
    public OPHttpResponse request() throws IOException {
        checkUrl();

        logger = new OPHttpClientLogger();
        logger.appendRequestMessage("URL=" + url);

        // A new builder on each call, because addHeader appends: reusing the old builder on a
        // second request() would send every header twice.
        requestBuilder = new Request.Builder();
        injectHeadersToRequest();

        Request request = null;
        if (requestType == RequestType.GET) {
            logger.appendRequestMessage("REQUEST_TYPE : GET");
            request = requestBuilder
                    .url(url)
                    .get()
                    .build();
        } else {
            logger.appendRequestMessage("REQUEST_TYPE : POST");
            request = buildPostRequest();
        }

        logger.logRequestMessage();

        Response response = getOkHttpClient().newCall(request).execute();
        OPHttpResponse httpResponse = new OPHttpResponse(response);

        logger.appendResponseMessage("RESPONSE_CODE : " + httpResponse.getCode());
        logger.appendResponseMessage("RESPONSE_BODY : ***");
        logger.logResponseMessage();

        return httpResponse;
    }

    protected Request buildPostRequest() {

        logger.appendRequestMessage("POST_CONTENT_TYPE : " + postContentType.toString());

        if (postContentType == PostContentType.FORM) {
            FormBody.Builder formBuilder = new FormBody.Builder();

            logger.appendRequestMessage("POST_PARAMS : ");
            for (Map.Entry<Object, Object> entry : params.entrySet()) {
                checkParamKey(entry.getKey());
                // Null or empty values are dropped rather than sent, so a null authorization code
                // produces no code field at all. An empty key still throws.
                if (entry.getValue() == null || OPStringUtil.isEmpty(entry.getValue().toString())) continue;
                formBuilder.add(entry.getKey().toString(), processParam(entry.getValue()));
                logger.appendRequestMessage(entry.getKey() + " : ***");
            }

            return requestBuilder
                    .url(url)
                    .post(formBuilder.build())
                    .build();
        } else if (postContentType == PostContentType.JSON) {
            Gson gson = new GsonBuilder().create();
            // Gson writes the map as a flat JSON object keyed by each key's string form, for
            // example {"client_type":"h5"}. Unlike the form branch, the whole body is logged,
            // values included.
            String jsonBody = gson.toJson(params);

            logger.appendRequestMessage("BODY_JSON : " + jsonBody);

            RequestBody jsonBodyRequest = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);

            return requestBuilder
                    .url(url)
                    .post(jsonBodyRequest)
                    .build();
        }

        return null;
    }

    public OPHttpClient connectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public OPHttpClient writeTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
        return this;
    }

    public OPHttpClient readTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }


    /**
     * Null is ignored; entries are added to the existing ones and replace any with the same key.
     */
    public OPHttpClient headers(HashMap<String, String> header) {
        if (header != null) {
            getHeader().putAll(header);
        }
        return this;
    }

    public OPHttpClient addHeader(String key, String value) {
        getHeader().put(key, value);
        return this;
    }

    public OPHttpClient clearHeaders() {
        getHeader().clear();
        return this;
    }

    public OPHttpClient removeHeader(String key) {
        getHeader().remove(key);
        return this;
    }

    protected HashMap<String, String> getHeader() {
        if (header == null) {
            header = new HashMap<>();
        }
        return header;
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later edits to that map change what is
     * sent.
     */
    public OPHttpClient params(HashMap<Object, Object> params) {
        this.params = params;
        return this;
    }

    public OPHttpClient requestType(RequestType requestType) {
        this.requestType = requestType;
        return this;
    }

    public OPHttpClient postContentType(PostContentType contentType) {
        this.postContentType = contentType;
        return this;
    }


    public OPHttpClient userAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public OPHttpClient url(String url) {
        this.url = url;
        return this;
    }

    protected OkHttpClient getOkHttpClient() {
        // A new OkHttpClient is built on every call, with the isHttpSafe flag passed to
        // OkHttpUtil. Example: readTimeout left at 0 gives 15 seconds, while readTimeout(30) gives
        // 30.
        return OkHttpUtil
                .getDefaultOkHttpClientBuilder(OPConfig.getInstance().isHttpSafe())
                .readTimeout(readTimeout == 0 ? DEFAULT_READ_TIMEOUT : readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout == 0 ? DEFAULT_WRITE_TIMEOUT : writeTimeout, TimeUnit.SECONDS)
                .connectTimeout(connectTimeout == 0 ? DEFAULT_CONNECT_TIMEOUT : connectTimeout, TimeUnit.SECONDS)
                .build();
    }

    private void checkUrl() {
        if (OPStringUtil.isEmpty(url)) {
            throw new IllegalArgumentException("Url is empty: url = " + url);
        }

        if (!OPStringUtil.isUrl(url)) {
            throw new IllegalArgumentException("Url is illegal: url = " + url);
        }
    }

    private void injectHeadersToRequest() {
        if (header != null || header.size() > 0) {
            logger.appendRequestMessage("HEADER:");
            for (Map.Entry<String, String> entry : header.entrySet()) {
                checkParamKey(entry.getKey());
                // Null or empty values are not sent, but an empty key throws before this check is
                // reached.
                if (entry.getValue() == null || OPStringUtil.isEmpty(entry.getValue().toString())) continue;
                requestBuilder.addHeader(entry.getKey(), processParam(entry.getValue()));
                // keep the access token out of the log
                String logValue = "Authorization".equalsIgnoreCase(entry.getKey()) ? "***" : entry.getValue();
                logger.appendRequestMessage(entry.getKey() + ":" + logValue);
            }
        }
    }

    /**
     * Turns any value into its toString form, with null mapping to an empty string; callers skip
     * null values before reaching here.
     */
    private String processParam(Object parameter) {
        return parameter == null ? "" : parameter.toString();
    }

    /**
     * Rejects null keys and keys whose string form is empty, for both headers and form fields.
     */
    private void checkParamKey(Object key) {
        if (key == null || OPStringUtil.isEmpty(key.toString())) {
            throw new IllegalArgumentException("Illegal parameter key: " + key);
        }
    }
}
