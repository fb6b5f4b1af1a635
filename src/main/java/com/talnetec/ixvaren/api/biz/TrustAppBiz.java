/*
 * Wraps the TrustApp module's account flows: sending a verification code to a phone number,
 * registering a user with that code, and resetting a password through separate send, check and
 * save calls. Each method posts named parameters, with the person's identifier always under
 * identity, and decodes the scalar or Auth reply with Gson.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.talnetec.ixvaren.model.Auth;
import com.talnetec.ixvaren.model.User;

public class TrustAppBiz extends BaseBiz {
    /**
     * 模块名。
     */
    public static final String MODULE_TRUST_APP = "TrustApp";

    /**
     * 调用发送验证码的接口
     *
     * @param user
     * @return 返回的验证码字符串
     * @throws cn.ixvaren.exceptions.BizFailure
     * @throws cn.ixvaren.exceptions.ZYException
     */
    public static String sendMobileVerify(User user) throws BizFailure, ZYException {
        // The phone number, not the user code, is sent as identity; the reply is read as a plain
        // string, the verification code.
        JsonElement json = request(MODULE_TRUST_APP, "sendMobileVerify", "identity", user.getPhoneNumber());
        return new Gson().fromJson(json, String.class);
    }

    /**
     * Same call as the User overload, for when only the raw number is at hand.
     */
    public static String sendMobileVerify(String mobile) throws BizFailure, ZYException {
        JsonElement json = request(MODULE_TRUST_APP, "sendMobileVerify", "identity", mobile);
        return new Gson().fromJson(json, String.class);
    }

    /**
     * 根据返回的js包获取auth对象
     *
     * @param user
     * @param phoneNumVerify
     * @return
     * @throws cn.ixvaren.exceptions.BizFailure
     * @throws cn.ixvaren.exceptions.ZYException
     */
    public static Auth register2(User user, String phoneNumVerify) throws BizFailure, ZYException {
        // Identity here is the user's code, and the password goes as the MD5 value from getMd5Pwd,
        // together with fixed client_id and client_secret values; the reply is mapped to an Auth.
        JsonElement jsonEle = request(MODULE_TRUST_APP, "register_new", "identity", user.getCode(), "password", user.getMd5Pwd(),
                "verify", phoneNumVerify, "user_name", user.getUserName(), "client_id", "YOUR_CLIENT_ID", "client_secret",
                "YOUR_CLIENT_SECRET");
        Gson gson = new GsonBuilder().serializeNulls().create();
        return gson.fromJson(jsonEle, Auth.class);
    }


    /**
     * Sends the same parameters as register2 but to the register method, and discards the reply,
     * so the caller gets no Auth.
     */
    public static void register(User user, String phoneNumVerify) throws BizFailure, ZYException {
        request(MODULE_TRUST_APP, "register", "identity", user.getCode(), "password", user.getMd5Pwd(),
                "verify", phoneNumVerify, "user_name", user.getUserName(), "client_id", "YOUR_CLIENT_ID", "client_secret",
                "YOUR_CLIENT_SECRET");
    }

    /**
     * 发送验证码
     *
     * @param code
     * @return 返回的是验证码。 UI测试用，正式环境不会返回
     * @throws com.google.gson.JsonSyntaxException
     * @throws cn.ixvaren.exceptions.BizFailure
     * @throws cn.ixvaren.exceptions.ZYException
     */
    public static String sendVerifyForPwd(String code) throws JsonSyntaxException, BizFailure, ZYException {
        // Starts a password reset for the given identity; the reply is parsed as a string, the
        // code returned only for UI testing.
        JsonElement jsonEle = request(MODULE_TRUST_APP, "sendVerifyForPwd", "identity", code);
        return new Gson().fromJson(jsonEle, String.class);
    }

    /**
     * （更改密码）验证验证码
     *
     * @param code
     * @param phoneNumPwd
     * @return
     * @throws cn.ixvaren.exceptions.BizFailure
     * @throws cn.ixvaren.exceptions.ZYException
     */
    public static boolean checkVerifyForPwd(String code, String phoneNumPwd) throws BizFailure, ZYException {
        // The reply is decoded to a boxed Boolean and unboxed for the boolean return.
        JsonElement je = request(MODULE_TRUST_APP, "checkVerifyForPwd", "identity", code, "verify", phoneNumPwd);

        return new Gson().fromJson(je, Boolean.class);
    }

    /**
     * 更改密码需要传输的json
     *
     * @param code
     * @param pwd
     * @return
     * @throws cn.ixvaren.exceptions.BizFailure
     * @throws cn.ixvaren.exceptions.ZYException
     */
    public static boolean updatePassword(String code, String pwd) throws BizFailure, ZYException {
        // pwd is sent unchanged as password; no hashing is done here, unlike register, which sends
        // getMd5Pwd.
        JsonElement je = request(MODULE_TRUST_APP, "updatePassword", "identity", code, "password", pwd);
        return new Gson().fromJson(je, Boolean.class);
    }
}
