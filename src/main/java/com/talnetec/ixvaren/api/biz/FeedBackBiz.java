/*
 * Sends user feedback text to the server's IdeaApi module through the inherited request helper and
 * returns nothing.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

public class FeedBackBiz extends BaseBiz {

    public static final String MODULE_FEEDBACK = "IdeaApi";

    /**
     * 提交反馈
     * @param text 内容
     * @throws BizFailure
     * @throws ZYException
     */
    public static void addIdea(String text)
        throws BizFailure, ZYException {
        request(MODULE_FEEDBACK, "addIdea", "content", text);
    }

}
