/*
 * Base for profile items the user is asked to complete. Each item carries a tag, a title, a hint
 * and a required flag, while subclasses supply the current value and the screen for filling it in.
 * Callers use check to find unfilled required items and getPromptMsg to build their message.
 */
package com.talnetec.ixvaren.model.terminal.profile;

import android.content.Context;

import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;

public abstract class BaseConfigItem extends BaseModel implements IConfigItemBinder {

    /**
     * 导员
     */
    public static final String TAG_INSTRUCTOR = "instructor";

    /**
     * 班主任
     */
    public static final String TAG_HEADER_TEACHER = "header_teacher";

    /**
     * 手机号
     */
    public static final String TAG_MOBILE = "mobile";

    /**
     * 家乡
     */
    public static final String TAG_HOMETOWN = "hometown";


    private static final long serialVersionUID = 1L;

    /**
     * No setter exists for tag; BaseConfigItemDeserializer reads it to pick the subclass, matching
     * the TAG_ constants.
     */
    protected String tag; // 节点标识
    protected String title; //标题
    protected String hint;//输入框的提示字符
    protected boolean isForcible;//是否是必填项

    /**
     * Optional items always pass; required ones fail when getValue is empty according to
     * StringUtil.isEmpty.
     */
    public boolean check() {
        if (!isForcible)
            return true;

        if (StringUtil.isEmpty(getValue()))
            return false;
        return true;
    }

    public String getPromptMsg(Context ctx) {

        // The title fills the format argument of the prompt string resource.
        return ctx.getString(R.string.personal_profile_perfection_prompt_msg, title);
    }

    public abstract String getValue();

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public boolean isForcible() {
        return isForcible;
    }

    public void setForcible(boolean isForcible) {
        this.isForcible = isForcible;
    }


}
