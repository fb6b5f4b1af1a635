/*
 * The no-argument constructor leaves promptMessage null, which is how a logout without a prompt is
 * expressed.
 */
package com.talnetec.ixvaren.event;

/**
 * 退出登录事件;带提示信息时(例如授权失效),接收方先提示再跳到登录界面
 */
public class OnPostLogoutEvent {
    private String promptMessage;

    public OnPostLogoutEvent() {
    }

    public OnPostLogoutEvent(String promptMessage) {
        this.promptMessage = promptMessage;
    }

    public String getPromptMessage() {
        return promptMessage;
    }
}
