/*
 * Holds the account string, which is set once in the constructor and only read afterwards.
 */
package com.talnetec.ixvaren.event;

/**
 * 修改密码成功后发出,携带账号,登录界面据此填入账号
 */
public class OnPostModifyPasswordEvent {
    private String account;

    public OnPostModifyPasswordEvent(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }
}
