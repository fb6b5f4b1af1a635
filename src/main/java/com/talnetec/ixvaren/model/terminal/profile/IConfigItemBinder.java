/*
 * Lets a profile item open the screen where the user fills it in.
 */
package com.talnetec.ixvaren.model.terminal.profile;

import android.content.Context;

public interface IConfigItemBinder {

    /**
     * 跳转到填写该节点的详细页面
     * @param ctx
     */
    public void gotoBind(Context ctx);

}
