/*
 * Snapshot of an OkHttp response: the status code, and the whole body read into a string at
 * construction, so getBody can be called repeatedly.
 */
package cn.ixvaren.centerplatform.utils.http;

import java.io.IOException;

import okhttp3.Response;

class OPHttpResponse {
    private int code;
    private String body;
    private Response okHttpResponse;

    public OPHttpResponse(Response response) throws IOException{
        okHttpResponse = response;

        code = okHttpResponse.code();
        body = okHttpResponse.body().string();
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

}
