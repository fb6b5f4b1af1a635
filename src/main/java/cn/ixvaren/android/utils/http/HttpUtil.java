/*
 * Wraps OkHttp to send synchronous GET, form POST, JSON POST and multipart upload requests, and to
 * download a URL into a file either on the calling thread or on OkHttp's dispatcher thread. The
 * GET and POST methods reject an empty or malformed URL, copy the non-empty header and parameter
 * values into the request, and run it on the caller's client or, when that is null, on the shared
 * defaultClient built once at class load. The shared client's TLS setup is chosen by
 * getDefaultOkHttpClientBuilder from the Android API level and the ClientType held in Config.
 * Downloads report their state through IDownloadCallback by updating the DownloadRequestForm and
 * passing that same form to each callback method. Returned Response objects are left open, and the
 * caller is responsible for closing them.
 */
package cn.ixvaren.android.utils.http;

import android.os.Build;

import cn.ixvaren.android.utils.LogUtil;
import cn.ixvaren.android.utils.http.model.DownloadRequestForm;
import cn.ixvaren.android.utils.http.model.FormFile;
import cn.ixvaren.android.utils.http.model.IDownloadCallback;
import cn.ixvaren.config.Config;
import cn.ixvaren.java.utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {
	/**
	 * Log tags passed to LogUtil.e, so URLs, headers and parameters are logged under separate tags
	 * and can be filtered apart.
	 */
	private static final String TAG = "TAG_HTTP_UTIL";
	private static final String TAG_HEADER = "TAG_HTTP_UTIL_HEADER";
	private static final String TAG_PARAM = "TAG_HTTP_UTIL_PARAM";
	private static final String TAG_URL = "TAG_HTTP_UTIL_URL";
	/**
	 * Timeouts in seconds, applied only to defaultClient; a client passed into any method keeps
	 * its own timeouts.
	 */
	public static final int DEFAULT_READ_TIMEOUT = 15;
	public static final int DEFAULT_WRITE_TIMEOUT = 15;
	public static final int DEFAULT_CONNECT_TIMEOUT = 15;

	// 默认的OKHTTP的Client对象
	public static final OkHttpClient defaultClient = getDefaultOkHttpClientBuilder()
			.readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS).writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS)
			.connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS).build();

	/**
	 * 执行GET请求
	 * 
	 * @param url     URL
	 * @param heards  请求头Map
	 * @return Response对象
	 * @throws IOException
	 */
	public static Response get(String url, HashMap<String, Object> heards) throws IOException {
		// Passing a null client makes the full overload fall back to defaultClient.
		return get(null, url, heards);
	}

	/**
	 * 执行GET请求
	 *
	 * @param client OKHTTP的Client对象
	 * @param url     URL
	 * @param headers 请求头Map
	 * @return Response对象
	 * @throws IOException
	 */
	public static Response get(OkHttpClient client, String url, HashMap<String, Object> headers) throws IOException {
		// 判断URL
		if (StringUtil.isEmpty(url)) {
			throw new IllegalArgumentException("Url is empty: url = " + url);
		}
		// The URL is logged before the format check, so a malformed URL still reaches the log
		// before the exception is thrown.
		LogUtil.e(TAG_URL, "url=" + url);
		if (!StringUtil.isUrl(url)) {
			throw new IllegalArgumentException("Url is illegal: url = " + url);
		}

		// 创建头部Request.Builder对象
		Request.Builder headerBuilder = new Request.Builder();
		// -- 添加请求头
		if (headers != null) {
			// Each key must be non-null and not the empty string, otherwise checkParamKey throws
			// and no request is sent; the key check runs before the value check, so a bad key
			// fails even when its value is null.
			for (Map.Entry<String, Object> entry : headers.entrySet()) {
				// 判断Param Key是否符合要求
				checkParamKey(entry.getKey());
				// 不允许空值和空字符串加入头部
				if (entry.getValue() == null || StringUtil.isEmpty(entry.getValue().toString())) {
					// For example, a header map of Token to "" and Lang to "zh" yields only the
					// Lang header.
					continue;
				}
				// Header values are sent as their toString() text.
				headerBuilder.addHeader(entry.getKey(), processParam(entry.getValue()));
				LogUtil.e(TAG_HEADER, entry.getKey() + " : " + entry.getValue());
			}
		}
		Response response = null;
		// 构建Request.Builder对象
		Request request = headerBuilder.url(url).get().build();
		// The Response is returned unread; the caller owns it and must close it or its body to
		// release the connection.
		if (client != null) {
			response = client.newCall(request).execute(); // 发送请求
		} else {
			response = defaultClient.newCall(request).execute(); // 发送请求
		}
		return response;
	}

	/**
	 * 执行POST请求
	 *
	 * @param url    URL
	 * @param heards 请求头Map
	 * @param params 请求参数(Key, Value, Key, Value ...)
	 * @return Response对象
	 * @throws IOException
	 */
	public static Response post(String url, HashMap<String, Object> heards, Object... params) throws IOException {
		// The varargs array is forwarded as is, so the pair rules of the full overload apply.
		return post(null, url, heards, params);
	}

	/**
	 * 执行POST请求
	 * 
	 * @param client OKHTTP的Client对象
	 * @param url     URL
	 * @param headers 请求头Map
	 * @param params  请求参数(Key, Value, Key, Value ...)
	 * @return Response对象
	 * @throws IOException
	 */
	public static Response post(OkHttpClient client, String url, HashMap<String, Object> headers, Object... params)throws IOException {
		// 判断URL
		if (StringUtil.isEmpty(url)) {
			throw new IllegalArgumentException("Url is empty: url = " + url);
		}
		LogUtil.e(TAG_URL, "url=" + url);
		if (!StringUtil.isUrl(url)) {
			throw new IllegalArgumentException("Url is illegal: url = " + url);
		}

		// 判断Param个数是否符合要求: 奇数个时抛出异常
		if ((params.length % 2) != 0) {
			// Params are read as alternating key and value; for example ("page", 1, "size") has
			// length 3 and is rejected here, before any body or request is built.
			throw new IllegalArgumentException("Invalid parameters count: " + params.length);
		}

		// 创建FormBody.Builder对象
		FormBody.Builder formBodyBuilder = new FormBody.Builder();

		// 循环逐个添加参数
		for (int i = 0; i < params.length; i += 2) {
			// 判断Param Key是否符合要求
			checkParamKey(params[i]);
			// 不允许空值和空字符串加入FormBody
			if (params[i + 1] == null || StringUtil.isEmpty(params[i + 1].toString())) {
				// Skipping drops the whole pair: ("a", 1, "b", null, "c", "") produces a body with
				// just a=1. The key is checked first, so a null key still throws even when its
				// value is null.
				continue;
			}
			// Both key and value go through processParam, so non-String objects are sent as their
			// toString() text; FormBody sends them url-encoded.
			formBodyBuilder.add(processParam(params[i]), processParam(params[i + 1]));
			LogUtil.e(TAG_PARAM, params[i] + " : " + params[i + 1]);
		}

		// 构建FormBody对象
		FormBody formBody = formBodyBuilder.build();

		// 创建头部Request.Builder对象
		Request.Builder headerBuilder = new Request.Builder();
		// -- 添加请求头
		if (headers != null) {
			for (Map.Entry<String, Object> entry : headers.entrySet()) {
				// 判断Param Key是否符合要求
				checkParamKey(entry.getKey());
				// 不允许空值和空字符串加入头部
				if (entry.getValue() == null || StringUtil.isEmpty(entry.getValue().toString())) {
					continue;
				}
				headerBuilder.addHeader(entry.getKey(), processParam(entry.getValue()));
				LogUtil.e(TAG_HEADER, entry.getKey() + " : " + entry.getValue());
			}
		}

		Response response = null;
		// 构建Request.Builder对象: 通过POST方式请求
		Request request = headerBuilder.url(url).post(formBody).build();
		// As in get, a null client sends the request on defaultClient.
		if (client != null) {
			response = client.newCall(request).execute();// 发送请求
		} else {
			response = defaultClient.newCall(request).execute();// 发送请求
		}
		return response;
	}

    /**
     * 执行Json的post请求
     * @param client OKHTTP的Client对象
     * @param url URL
     * @param headers 请求头Map
     * @param jsonBody Json字符串
     * @return Response对象
     * @throws IOException
     */
    public static Response bodyPost(OkHttpClient client, String url, HashMap<String, Object> headers, String jsonBody) throws IOException {
        // 判断URL
        if (StringUtil.isEmpty(url)) {
            throw new IllegalArgumentException("Url is empty: url = " + url);
        }
        LogUtil.e(TAG_URL, "url=" + url);
        if (!StringUtil.isUrl(url)) {
            throw new IllegalArgumentException("Url is illegal: url = " + url);
        }
        // 创建RequestBody
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);
        // The JSON string is sent exactly as given, without parsing or validation, under the UTF-8
        // JSON media type, and it is also logged in full.
        LogUtil.e("TAG_HTTP_UTIL_JSON_BODY", "jsonBody = " + jsonBody);
        // 创建头部Request.Builder对象
        Request.Builder headerBuilder = new Request.Builder();
        // -- 添加请求头
        if (headers != null) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                // 判断Param Key是否符合要求
                checkParamKey(entry.getKey());
                // 不允许空值和空字符串加入头部
                if (entry.getValue() == null || StringUtil.isEmpty(entry.getValue().toString())) {
                    continue;
                }
                headerBuilder.addHeader(entry.getKey(), processParam(entry.getValue()));
                LogUtil.e(TAG_HEADER, entry.getKey() + " : " + entry.getValue());
            }
        }
        Response response = null;
        // 构建Request.Builder对象: 通过POST方式请求
        Request request = headerBuilder.url(url).post(body).build();
        if (client != null) {
            response = client.newCall(request).execute();// 发送请求
        } else {
            response = defaultClient.newCall(request).execute();// 发送请求
        }
        return response;
    }

    /**
     * 同步下载文件-文件下载
     * @param form 文件下载请求
     * @throws IOException
     */
    public static void downloadSync(DownloadRequestForm form, IDownloadCallback callback) throws IOException {
        // A null client makes the full overload use defaultClient.
        downloadSync(null, form, callback);
    }

    /**
     * 同步下载文件-文件下载
     * @param client OKHTTP的Client对象
     * @param form 文件下载请求表
     * @throws IOException
     */
    public static void downloadSync(OkHttpClient client, DownloadRequestForm form, IDownloadCallback callback)
            throws IOException {
        // The request is a plain GET on the form's download URL with no extra headers, and the
        // result is written to the form's destination file.
        File file = form.getDestFile();
        // 构建Request.Builder对象: 通过GET方式请求
        final Request request = new Request.Builder().url(form.getDownloadUrl()).build();

        Call call;
        if (client != null) {
            call = client.newCall(request);
        } else {
            call = defaultClient.newCall(request);
        }

        // setOkHttpCall runs before onPreDownload and before execute, so the callback already
        // holds the Call and can cancel it; a cancelled call makes execute or a later read throw
        // IOException, which the catch below handles.
        if (callback != null) {
            callback.setOkHttpCall(call);
            callback.onPreDownload(form);
        }

        Response response;
        try {
            response = call.execute();
            // This IOException is thrown inside the try, so with a callback an error status ends
            // in onDownloadFailure instead of an exception; the response is closed first because
            // its body will not be read.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected response code: " + response.code());
            }
            // OkHttp reports -1 when the server gives no length, so totalSize can be -1 and
            // progress code must not assume a positive total.
            long totalCount = response.body().contentLength();
            form.setTotalSize(totalCount);
            InputStream inputStream = response.body().byteStream();
            // The first onProgress fires before any byte is written, with whatever current size
            // the form already holds.
            if (callback != null) {
                callback.onProgress(form);
            }
            if (inputStream != null) {
                try {
                    if(file.exists()) {
                        file.delete();
                    }
                    // currentCount counts only the bytes written in this attempt, starting at
                    // zero; nothing is resumed from an existing file.
                    long currentCount = 0;
                    FileOutputStream outputStream = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[8192];
                        int length;
                        // read returns -1 at end of stream, which ends the loop. A 20000-byte body
                        // read in full 8192-byte chunks reports 8192, 16384 and 20000; reads can
                        // return fewer bytes, which gives more and smaller steps.
                        while ((length = inputStream.read(buf)) > 0) {
                            outputStream.write(buf, 0, length);
                            currentCount += length;
                            // The form's current size is only updated when a callback is present.
                            if (callback != null) {
                                form.setCurrentDownloadSize(currentCount);
                                callback.onProgress(form);
                            }
                        }
                        outputStream.flush();
                    } finally {
                        // Closing in finally releases the file handle even when a read or write
                        // throws; that exception then reaches the outer catch.
                        outputStream.close();
                    }
                    // Success is judged only by the file existing after the stream closes; the
                    // written byte count is not compared with totalSize.
                    if (!file.exists()) {
                        if (callback != null) {
                            IOException exception = new IOException("Downloaded file missing");
                            form.setDownloadFailureException(exception);
                            callback.onDownloadFailure(form);
                        }
                    }else {
                        if (callback != null) {
                            callback.onDownloadSuccess(form);
                        }
                    }
                } finally {
                    // Closing the body's byte stream also releases the response.
                    inputStream.close();
                }
            } else {
                if (callback != null) {
                    IOException exception = new IOException("Failed to open stream for reading");
                    form.setDownloadFailureException(exception);
                    callback.onDownloadFailure(form);
                }
            }
        } catch (IOException e) {
            // With a callback, every IOException, including the error-status one above, is
            // reported and the method returns normally, possibly leaving a partly written file;
            // without a callback it is rethrown to the caller.
            if (callback != null) {
                form.setDownloadFailureException(e);
                callback.onDownloadFailure(form);
            }else {
                throw e;
            }
        }
    }

    /**
     * 异步下载文件
     * @param form 文件下载请求表
     * @throws Exception
     */
    public static void downloadAsync(DownloadRequestForm form, IDownloadCallback callback) throws Exception {
        // A null client makes the full overload use defaultClient.
        downloadAsync(null, form, callback);
    }

    /**
     * 异步下载文件
     * @param client OKHTTP的Client对象
     * @param form 文件下载请求表
     * @throws Exception
     */
    public static void downloadAsync(OkHttpClient client, DownloadRequestForm form, IDownloadCallback callback)
            throws Exception {
        // file, form and callback are captured by the anonymous Callback below, which runs after
        // this method has returned.
        final File file = form.getDestFile();
        // 构建Request.Builder对象: 通过GET方式请求
        Request request = new Request.Builder().url(form.getDownloadUrl()).build();

        Call call;
        if (client != null) {
            call = client.newCall(request);
        } else {
            call = defaultClient.newCall(request);
        }

        // Same order as downloadSync: the callback receives the Call and onPreDownload fires on
        // the calling thread before the request is enqueued.
        if (callback != null) {
            callback.setOkHttpCall(call);
            callback.onPreDownload(form);
        }

        // This runs on OkHttp's dispatcher thread, so all callback methods fire off the caller's
        // thread. IOExceptions thrown while handling the response are reported to the callback
        // as download failures.
        call.enqueue(new Callback() {
            // Covers connection errors and cancellation that happen before a response arrives;
            // without a callback the failure is not reported anywhere.
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    form.setDownloadFailureException(e);
                    callback.onDownloadFailure(form);
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                // An error status is reported as a failure instead of being written to the
                // destination file.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected response code: " + response.code());
                }
                // From here the body handling mirrors downloadSync step by step, including the
                // possible -1 total and the progress call before the first byte.
                long totalCount = response.body().contentLength();
                form.setTotalSize(totalCount);
                InputStream inputStream = response.body().byteStream();
                if (callback != null) {
                    callback.onProgress(form);
                }
                if (inputStream != null) {
                    try {
                        if(file.exists()) {
                            file.delete();
                        }
                        long currentCount = 0;
                        FileOutputStream outputStream = new FileOutputStream(file);
                        try {
                            byte[] buf = new byte[8192];
                            int length;
                            // Same read loop as downloadSync: each successful read advances
                            // currentCount by the bytes actually read and reports progress.
                            while ((length = inputStream.read(buf)) > 0) {
                                outputStream.write(buf, 0, length);
                                currentCount += length;
                                if (callback != null) {
                                    form.setCurrentDownloadSize(currentCount);
                                    callback.onProgress(form);
                                }
                            }
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                        // As in downloadSync, only the file's existence decides between success
                        // and failure.
                        if (!file.exists()) {
                            if (callback != null) {
                                IOException exception = new IOException("Downloaded file missing");
                                form.setDownloadFailureException(exception);
                                callback.onDownloadFailure(form);
                            }
                        }else {
                            if (callback != null) {
                                callback.onDownloadSuccess(form);
                            }
                        }
                    } finally {
                        inputStream.close();
                    }
                } else {
                    if (callback != null) {
                        IOException exception = new IOException("Failed to open stream for reading");
                        form.setDownloadFailureException(exception);
                        callback.onDownloadFailure(form);
                    }
                }
                } catch (IOException e) {
                    // Without a callback the rethrown exception goes to OkHttp's dispatcher, not
                    // to the code that called downloadAsync, which has already returned.
                    if (callback != null) {
                        form.setDownloadFailureException(e);
                        callback.onDownloadFailure(form);
                    } else {
                        throw e;
                    }
                }
            }
        });
    }


    /**
     * 执行POST请求-文件上传
     * @param url URL
     * @param form 文件表单
     * @param headers 请求头Map
     * @param params 请求参数(Key, Value, Key, Value ...)
     * @return Response对象
     * @throws IOException
     */
    public static Response upload(String url, FormFile form, Map<String, Object> headers, Object... params)
            throws IOException {
        // A null client makes the full overload use defaultClient.
        return upload(null, url, form, headers, params);
    }

	/**
	 * 执行POST请求-文件上传
	 * @param client OKHTTP的Client对象
	 * @param url URL
	 * @param form 文件表单
	 * @param headers 请求头Map
	 * @param params 请求参数(Key, Value, Key, Value ...)
	 * @return Response对象
	 * @throws IOException
	 */
    public static Response upload(OkHttpClient client, String url, FormFile form, Map<String, Object> headers, Object... params)
            throws IOException {
        // 创建文件主体RequestBody
        RequestBody fileBody;
        // The file takes priority: the in-memory fileData is used only when getFile() returns
        // null, and both use the form's content type string parsed by MediaType.parse.
        if (form.getFile() != null) {
            fileBody = RequestBody.create(MediaType.parse(form.getContentType()), form.getFile());
        } else {
            fileBody = RequestBody.create(MediaType.parse(form.getContentType()), form.getFileData());
        }

        // 创建MultipartBody.Builder对象: 用于构建文件参数+普通参数
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        // 设置MultipartBody的类型为Form
        multipartBodyBuilder.setType(MultipartBody.FORM);

        // 循环逐个添加普通参数
        for (int i = 0; i < params.length; i += 2) {
            // Unlike post, null or empty values are not skipped here; processParam turns a null
            // value into an empty-string part.
            checkParamKey(params[i]);
            multipartBodyBuilder.addFormDataPart(processParam(params[i]), processParam(params[i + 1]));
            LogUtil.e(TAG_PARAM, params[i] + " : " + params[i + 1]);
        }

        // 添加头部
        Headers rawHeaders = Headers.of("Content-Disposition",
                "form-data; name=\"" + form.getFormnames() + "\"; filename=\"" + form.getFileName() + "\"");
        // 构建上传的文件数据
        multipartBodyBuilder.addPart(rawHeaders, fileBody);

		// 构建Request.Builder对象: 通过POST方式请求
		Request request = new Request.Builder().url(url).post(multipartBodyBuilder.build()).build();
		// The multipart body built above places the file part after all plain parts, with its
		// Content-Disposition written by hand from the form's field name and file name in quotes.
		Response response = null;
		// As in the other methods, a null client sends the request on defaultClient, and the
		// caller must close the returned Response.
		if (client != null) {
			response = client.newCall(request).execute(); // 发送请求
		} else {
			response = defaultClient.newCall(request).execute(); // 发送请求
		}

		return response;
	}

	/**
	 * 处理网络请求参数
	 * 
	 * @param o
	 * @return
	 */
	public static String processParam(Object o) {
		// Null becomes the empty string, so callers always get a non-null String to put into a
		// header or body.
		if (o == null) {
			return "";
		} else {
			return o.toString();
		}
	}

	/**
	 * 检查网络请求参数Key
	 * 
	 * @param o
	 */
	public static void checkParamKey(Object o) {
		// equals("") is true only for a String, so "" is rejected while " " or any non-String
		// object is accepted and later sent via toString().
		if (o == null || o.equals("")) {
			throw new IllegalArgumentException("Illegal parameter key: " + o);
		}
	}

	/**
	 * 构建新参数(添加新元素)
	 * 
	 * @param origin      原来的参数
	 * @param extra   新加的参数
	 * @return
	 */
	public static Object[] buildFromParams(Object[] origin, Object... extra) {
		// index marks where the extra elements start; with origin of length 2 and extra of length
		// 2 the result has length 4 and extra fills slots 2 and 3.
		int index = origin.length;
		// copyOf returns a new array padded with nulls, which the loop then overwrites; origin
		// itself is left unchanged.
		Object[] result = Arrays.copyOf(origin, origin.length + extra.length);
		for (int i = 0; i < extra.length; i++) {
			result[index + i] = extra[i];
		}
		return result;
	}

    /**
     * 获取OkHttpClient.Builder的实例
     * @return
     */
    public static OkHttpClient.Builder getDefaultOkHttpClientBuilder() {
        OkHttpClient.Builder builder;
        // The check is greater than 21, so API 22 and above read Config, while API 21 and lower
        // always take the compat builder. Because defaultClient is built in a static initializer,
        // Config.getInstance() runs when HttpUtil is first loaded.
        if (Build.VERSION.SDK_INT > 21) {
            ClientType type = Config.getInstance().getOkHttpClientType();
            // A null type and SAFE both lead to a plain OkHttpClient.Builder; only UNSAFE selects
            // the other builder.
            if (type != null && type == ClientType.UNSAFE) {
                builder = getUnsafeOkHttpClientBuilder();
            } else {
                builder = new OkHttpClient.Builder();
            }
        } else {
            LogUtil.e(TAG, "获取了4.4以下的Client");
            builder = getUnder21OKHttpClientBuilder();
        }
        return builder;
    }

    /**
     * 获取UNSAFE类型对应的OkHttpClient.Builder实例
     * @return
     */
    public static OkHttpClient.Builder getUnsafeOkHttpClientBuilder() {
        // Any failure is wrapped in RuntimeException; if it happens while defaultClient is being
        // built, it surfaces as an ExceptionInInitializerError on first use of HttpUtil.
        try {
            // 使用系统默认的信任管理器验证证书链
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the platform's default trust
            // store, so certificate chains are checked against the system CAs.
            trustManagerFactory.init((KeyStore) null);
            // Only the first trust manager returned is used, and it is cast to X509TrustManager.
            final X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            // Install the default trust manager
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[] {trustManager}, new java.security.SecureRandom());
            // Create an ssl socket factory with the default trust manager
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // OkHttp takes the socket factory and the trust manager together, so both come from
            // the same SSLContext setup.
            builder.sslSocketFactory(sslSocketFactory, trustManager);

            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * android 版本不到5.0的OkHttpClient.Builder实例，通过SSLSocketFactoryCompat 增加对Tls1、Tls1.1、Tls1.2的支持
     * @return
     */
    public static OkHttpClient.Builder getUnder21OKHttpClientBuilder() {
        // The builder is created outside the try, but it is only returned when the TLS setup
        // succeeds; otherwise the RuntimeException below is thrown.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            // 使用系统默认的信任管理器验证证书链
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, new TrustManager[] {trustManager}, new SecureRandom());
            // 通过SSLSocketFactoryCompat设置支持Tls1、Tls1.1、Tls1.2
            SSLSocketFactory defaultSSLSocketFactory = new SSLSocketFactoryCompat(trustManager);
            // The socket factory given to OkHttp is the SSLSocketFactoryCompat instance, paired
            // with the same system trust manager.
            builder.sslSocketFactory(defaultSSLSocketFactory, trustManager);
            return builder;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read from Config in getDefaultOkHttpClientBuilder; only UNSAFE changes which builder is
     * returned, and only on API levels above 21.
     */
    public  enum  ClientType {
        SAFE, UNSAFE;
    }
}
