/*
 * Holds terminal settings: whether the disclaimer node is shown and the list of profile config
 * items. The class exposes only getters, so values arrive through deserialization.
 */
package com.talnetec.ixvaren.model.terminal;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.terminal.profile.BaseConfigItem;

import java.util.List;

public class TerminalConfig extends BaseModel {

    private static final long serialVersionUID = 1L;

    //免责声明节点是否可见
    private boolean disclaimerVisibility;


    // 复合资料配置节点
    private List<BaseConfigItem> profileInfoConfigItems;


    public boolean isDisclaimerVisibility() {
        return disclaimerVisibility;
    }


    public List<BaseConfigItem> getProfileInfoConfigItems() {
        return profileInfoConfigItems;
    }

}
