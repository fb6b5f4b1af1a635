/*
 * Calls the WalletApi module to set the gesture password, read the wallet and its app list, create
 * a payment code, check the login password and pay. getWallet sends the gesture password stored on
 * App's current user, so it depends on a logged-in user.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.Wallet;

import java.util.List;

public class WalletBiz extends BaseBiz {

    public static final String MODE_NAME = "WalletApi";

    /**
     * 设置钱包密码
     *
     * @param oldPassword 旧的钱包密码（设置新的图案密码的时候传理由，重设的时候不用传）
     * @param newPassword 新的图案密码
     * @throws BizFailure
     * @throws ZYException
     */
    public static void setGesturePwd(String oldPassword, String newPassword) throws BizFailure, ZYException {
        // A null old password, as on first setup, becomes an empty string so old_wallet_password
        // is always sent.
        oldPassword = oldPassword == null ? "" : oldPassword;
        request(MODE_NAME, "setWalletPassword", "old_wallet_password", oldPassword, "wallet_password", newPassword);
    }

    public static Wallet getWallet() throws BizFailure, ZYException {
        // The wallet is read with the current user's stored gesture password as wallet_password.
        JsonElement json = request(MODE_NAME, "getWallet", "wallet_password", App.getCurrentUser().getGesturePwd());
        Gson gson = new GsonBuilder().serializeNulls().create();
        return gson.fromJson(json, Wallet.class);
    }

    /**
     * 应用的列表
     */
    public static List<Wallet.WalletApp> getWalletAppList() throws BizFailure, ZYException {
        JsonElement json = request(MODE_NAME, "getWalletAppList");
        Gson gson = new GsonBuilder().create();
        // The TypeToken keeps the generic List<Wallet.WalletApp> type for Gson.
        return gson.fromJson(json, new TypeToken<List<Wallet.WalletApp>>() {
        }.getType());
    }

    /**
     * 获取条形码
     */
    public static String getBarcode() throws BizFailure, ZYException {
        // The reply must be a JSON primitive; getAsString throws for an object or array. The
        // string is the barcode content.
        JsonElement json = request(MODE_NAME, "createPaymentQRCode");
        return json.getAsString();
    }

    public static void checkLoginPassword(String loginPassword) throws BizFailure, ZYException {
        // The reply is ignored; a rejected password surfaces only through the declared exceptions.
        request(MODE_NAME, "checkLoginPassword", "login_password", loginPassword);
    }

    /**
     * Every argument is forwarded as a string under the server's name, with payOrderCode sent as
     * consumption_code.
     */
    public static void pay(String payOrderCode, String payUserCode, String recUserCode, String price, String terminalCode, String wayCode) throws BizFailure, ZYException {
        // payUserCode is the payer's user code and recUserCode the receiver's; price is sent as text.
        request(MODE_NAME, "pay", "consumption_code", payOrderCode, "pay_user_code", payUserCode,
                "rec_user_code", recUserCode, "payment_money", price, "terminal_code", terminalCode, "way_code", wayCode);
    }
}
