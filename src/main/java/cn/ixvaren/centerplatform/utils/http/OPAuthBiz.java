/*
 * Wraps two auth endpoints on top of BaseOPBiz.request. auth exchanges an authorization code,
 * together with the configured client id and secret, for an OPAuthInfo. checkToken sends only the
 * cached bearer token, with no parameters.
 */
package cn.ixvaren.centerplatform.utils.http;

import cn.ixvaren.centerplatform.config.OPConfig;
import cn.ixvaren.centerplatform.exceptions.OPException;
import cn.ixvaren.centerplatform.exceptions.OPLogicException;
import cn.ixvaren.centerplatform.exceptions.OPTokenException;
import cn.ixvaren.centerplatform.model.OPAuthInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

public class OPAuthBiz extends BaseOPBiz {

    public static OPAuthInfo auth(String code) throws OPTokenException, OPLogicException, OPException {

        JsonElement responseJson = request(
                "auth/oauth/access_token",
                null,
                "code",
                code,
                "client_id",
                OPConfig.getInstance().getClientId(),
                "client_secret",
                OPConfig.getInstance().getClientSecret());
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(responseJson, OPAuthInfo.class);
    }

    public static void checkToken() throws OPTokenException, OPLogicException, OPException {

        // The data is discarded, so the call's only outcome is whether request throws. A 401 also
        // fires the auth-invalid callback.
        request(
                "/auth/oauth/check_token",
                null
        );
    }
}
