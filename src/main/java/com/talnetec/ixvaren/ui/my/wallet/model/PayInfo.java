/*
 * Order data for a payment, built either empty or from four values, and readable from JSON through
 * Gson, whose SerializedName annotations map snake_case keys onto the fields. It also implements
 * Serializable, so an instance can be passed around whole. All values, money included, are kept as
 * strings, so no parsing or rounding happens here.
 */
package com.talnetec.ixvaren.ui.my.wallet.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 支付时的订单信息实体
 *
 */
public class PayInfo implements Serializable {
    /**
     * Java serialization compares this value on read; changing it makes instances serialized
     * earlier fail to load.
     */
    private static final long serialVersionUID = 1L;
    @SerializedName("consumption_code")
    private String consumptionCode; //消费码
    @SerializedName("consumption_name")
    private String consumptionName; //消费名称
    /**
     * The JSON key consumption_money lands in transactionMoney, so the Java name and the key
     * differ.
     */
    @SerializedName("consumption_money")
    private String transactionMoney; //消费金额
    @SerializedName("way_code")
    private String wayCode; //消费方式码
    @SerializedName("way_name")
    private String wayName; //消费方式名称
    @SerializedName("terminal_code")
    private String terminalCode; // 商户码
    @SerializedName("terminal_name")
    private String terminalName; // 商户名称
    /**
     * Without a SerializedName, Gson reads and writes this field under its own name, recUserCode.
     */
    private String recUserCode; //接收方用户码

    public String getConsumptionCode() {
        return consumptionCode;
    }

    public void setConsumptionCode(String consumptionCode) {
        this.consumptionCode = consumptionCode;
    }

    /**
     * Leaves every field null until setters or Gson fill them.
     */
    public PayInfo(){}

    /**
     * Sets only these four fields; the way and terminal codes and names stay null.
     */
    public PayInfo(String consumptionCode, String consumptionName, String recUserCode, String transactionMoney) {
        this.consumptionCode = consumptionCode;
        this.consumptionName = consumptionName;
        this.recUserCode = recUserCode;
        this.transactionMoney = transactionMoney;
    }

    public String getConsumptionName() {
        return consumptionName;
    }

    public void setConsumptionName(String consumptionName) {
        this.consumptionName = consumptionName;
    }

    public String getTransactionMoney() {
        return transactionMoney;
    }

    public void setTransactionMoney(String transactionMoney) {
        this.transactionMoney = transactionMoney;
    }

    public String getWayName() {
        return wayName;
    }

    public void setWayName(String wayName) {
        this.wayName = wayName;
    }

    public String getWayCode() {
        return wayCode;
    }

    public void setWayCode(String wayCode) {
        this.wayCode = wayCode;
    }

    public String getTerminalCode() {
        return terminalCode;
    }

    public void setTerminalCode(String terminalCode) {
        this.terminalCode = terminalCode;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public void setTerminalName(String terminalName) {
        this.terminalName = terminalName;
    }

    public String getRecUserCode() {
        return recUserCode;
    }

    public void setRecUserCode(String recUserCode) {
        this.recUserCode = recUserCode;
    }

}
