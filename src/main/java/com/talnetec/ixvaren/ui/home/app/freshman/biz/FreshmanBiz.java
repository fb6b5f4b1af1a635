/*
 * Wraps each action of the "CustomerOffline" server module in one static call. Each method sends a
 * single name/value pair through the inherited get or post helpers. It then maps the unwrapped
 * result to a NodeInfo with Gson, to a string, or discards it.
 */
package com.talnetec.ixvaren.ui.home.app.freshman.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.talnetec.ixvaren.ui.home.app.freshman.model.NodeInfo;

public class FreshmanBiz extends BaseFreshmanBiz {

    private static final String MODULE_NAME = "CustomerOffline";

    /**
     * 生成流程节点对应的二维码
     *
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static NodeInfo genQrCode(String token, String nodeId) throws BizFailure, ZYException {
        JsonElement jResult = get(MODULE_NAME, "qrCode", token,
                "nodeId", nodeId);

        // A new Gson is built per call. A null result element, such as a success reply without
        // "result", gives a null NodeInfo.
        return new GsonBuilder().create().fromJson(jResult, NodeInfo.class);
    }

    /**
     * 扫描学生端的流程节点二维码
     *
     * @param token
     * @param qrCode
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static NodeInfo scanQrCode(String token, String qrCode) throws BizFailure, ZYException {
        JsonElement jResult = post(MODULE_NAME, "analysisCode", token,
                "code", qrCode);

        return new GsonBuilder().create().fromJson(jResult, NodeInfo.class);
    }

    /**
     * 发放商品（流程老师）
     *
     * @param token
     * @param code
     * @throws BizFailure
     * @throws ZYException
     */
    public static void confirmGiveOutGoods(String token, String code) throws BizFailure, ZYException {
        // The reply is ignored; success means only that no exception was thrown.
        post(MODULE_NAME, "teacherConfirm", token,
                "code", code);
    }

    /**
     * 领取商品（学生）
     *
     * @param token
     * @throws BizFailure
     * @throws ZYException
     */
    public static void confirmReceiveGoods(String token, String nodeId) throws BizFailure, ZYException {
        get(MODULE_NAME, "studentConfirm", token,
                "nodeId", nodeId);
    }

    /**
     * 学生自助服务节点读取二维码
     *
     * @param token
     * @param qrCode
     * @return
     * @throws BizFailure
     * @throws ZYException
     */
    public static NodeInfo studentSelfHelp(String token, String qrCode) throws BizFailure, ZYException {
        // The activity's self-help screen uses this call, sending the scanned code as the "code"
        // body field.
        JsonElement jResult = post(MODULE_NAME, "studentSelfHelp", token,
                "code", qrCode);

        return new GsonBuilder().create().fromJson(jResult, NodeInfo.class);
    }

    public static String processQrCode(String token, String qrCode) throws BizFailure, ZYException {
        // The result must be a JSON primitive. Any other element, or none, makes this line throw
        // an exception that is not converted into ZYException.
        return post(MODULE_NAME, "processingQrCode", token,
                "code", qrCode).getAsString();
    }
}
