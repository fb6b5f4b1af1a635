/*
 * Gson-mapped card whose title and message come as per-user variants, chosen by the current user's
 * id. Form items and extra items are rendered into coloured HTML and returned as Spanned text. The
 * style number picks drawable and colour resources by name, with fixed fallbacks for styles 1 to 5
 * and style 1 for any other value.
 */
package com.talnetec.ixvaren.model;

import android.text.Html;
import android.text.Spanned;

import cn.ixvaren.android.utils.AndroidUtil;

import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;

import java.io.Serializable;
import java.util.List;

public class LightAppCard implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The "%" is replaced with a hex colour written without "#", since the template already
     * supplies the "#". For example, "333333" gives <font color='#333333'>.
     */
    private static final String HTML_TAG_LEFT = "<font color='#%'>";
    private static final String HTML_TAG_RIGHT = "</font>";
    private static final String DEFAULT_FORM_LABEL_COLOR = "333333";
    private static final String DEFAULT_FORM_VALUE_COLOR = "c8c8c8";

    @SerializedName("title")
    private List<DifferentUserDisplayContent> titleList;
    @SerializedName("message")
    private List<DifferentUserDisplayContent> messageList;
    @SerializedName("app_type")
    private String appType;
    private String relevancy; // 相关性
    private long ctime; // 创建时间
    /**
     * Appended to the resource names built in getCardBgRes, getCardTitleBgRes and
     * getShowDetailTextColorRes.
     */
    private int style; // 风格
    @SerializedName("items")
    private List<FormItem> formItemList;
    @SerializedName("extra_items")
    private List<ExtraItem> extraItemList;
    @SerializedName("mobile_url")
    private String targetUrl; // 跳转地址
    @SerializedName("open_type")
    private int openType; // 打开方式

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public int getOpenType() {
        return openType;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public class ExtraItem implements Serializable {
        private static final long serialVersionUID = 1L;
        private String content;
        private String color;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getRelevancy() {
        return relevancy;
    }

    public void setRelevancy(String relevancy) {
        this.relevancy = relevancy;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public List<FormItem> getFromItemList() {
        return formItemList;
    }

    public void setFromItemList(List<FormItem> formItemList) {
        this.formItemList = formItemList;
    }

    public List<ExtraItem> getExtraItemList() {
        return extraItemList;
    }

    public void setExtraItemList(List<ExtraItem> extraItemList) {
        this.extraItemList = extraItemList;
    }

    public List<DifferentUserDisplayContent> getTitleList() {
        return titleList;
    }

    public void setTitleList(List<DifferentUserDisplayContent> titleList) {
        this.titleList = titleList;
    }

    public List<DifferentUserDisplayContent> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<DifferentUserDisplayContent> messageList) {
        this.messageList = messageList;
    }

    /**
     * Returns the first variant whose login id equals the current user's id, otherwise the first
     * variant. For example, with variants (5,"A") and (7,"B"), user 7 gets "B" and user 9 gets
     * "A". App.getCurrentUser must not be null here.
     */
    public String getTitle() {
        if (titleList == null || titleList.size() == 0) return "";

        int currentUserId = App.getCurrentUser().getId();
        for (DifferentUserDisplayContent content : titleList) {
            if (content.getCurrentClientLoginId() == currentUserId) {
                return content.getContent();
            }
        }

        return titleList.get(0).getContent();
    }

    /**
     * Same selection rule as getTitle, applied to the message variants.
     */
    public String getMessage() {
        if (messageList == null || messageList.size() == 0) return "";

        int currentUserId = App.getCurrentUser().getId();
        for (DifferentUserDisplayContent content : messageList) {
            if (content.getCurrentClientLoginId() == currentUserId) {
                return content.getContent();
            }
        }

        return messageList.get(0).getContent();
    }

    /**
     * Each item becomes "<br>" plus the trimmed label followed by "： " in the label colour, then
     * the trimmed value in the value colour. The leading "<br>" is then cut off, so items end up
     * one per line with no blank first line. An empty or null list gives null rather than empty
     * text.
     */
    public Spanned getFormItemString() {
        if (formItemList == null || formItemList.size() == 0) return null;

        String formItemString = "";
        for (FormItem fi : formItemList) {
            formItemString += "<br>"
                    + HTML_TAG_LEFT.replace("%", DEFAULT_FORM_LABEL_COLOR)
                    + fi.getLabel().trim() + "： "
                    + HTML_TAG_RIGHT
                    + HTML_TAG_LEFT.replace("%", DEFAULT_FORM_VALUE_COLOR)
                    + fi.getValue().trim()
                    + HTML_TAG_RIGHT;
        }

        if (formItemString.length() != 0) {
            formItemString = formItemString.substring(4);   // 去除开头的"<br>"
        }

        return Html.fromHtml(formItemString);
    }

    /**
     * Item colours are put straight into the font tag, and each tag is closed after its item;
     * items are separated by a full-width space.
     */
    public Spanned getExtraItemString() {
        // An empty or null list gives null. A full-width space also follows the last item, and
        // each item's colour must be a hex value without "#", as in "ff0000".
        if (extraItemList == null || extraItemList.size() == 0) return null;

        String extraItemString = "";
        for (ExtraItem item : extraItemList) {
            extraItemString += HTML_TAG_LEFT.replace("%", item.getColor())
                    + item.getContent()
                    + HTML_TAG_RIGHT
                    + "　";
        }
        return Html.fromHtml(extraItemString);
    }

    /**
     * First looks the drawable up by its built name, for example "light_app_card_left_bg_3" for a
     * left card with style 3. Only when that lookup returns 0 or less does the switch pick a fixed
     * resource, and any style outside 1 to 5 falls back to style 1.
     */
    public int getCardBgRes(boolean isLeftCard) {
        String resName = isLeftCard ? "light_app_card_left_bg_" + style : "light_app_card_right_bg_" + style;
        int resId = AndroidUtil.getResId(resName, R.drawable.class);
        if (resId > 0) return resId;
        switch (style) {
            case 1:
                return isLeftCard ? R.drawable.light_app_card_left_bg_1
                        : R.drawable.light_app_card_right_bg_1;
            case 2:
                return isLeftCard ? R.drawable.light_app_card_left_bg_2
                        : R.drawable.light_app_card_right_bg_2;
            case 3:
                return isLeftCard ? R.drawable.light_app_card_left_bg_3
                        : R.drawable.light_app_card_right_bg_3;
            case 4:
                return isLeftCard ? R.drawable.light_app_card_left_bg_4
                        : R.drawable.light_app_card_right_bg_4;
            case 5:
                return isLeftCard ? R.drawable.light_app_card_left_bg_5
                        : R.drawable.light_app_card_right_bg_5;
            default:
                return isLeftCard ? R.drawable.light_app_card_left_bg_1
                        : R.drawable.light_app_card_right_bg_1;
        }
    }

    /**
     * Same name-then-switch lookup as getCardBgRes, for the title background, with no left/right
     * split.
     */
    public int getCardTitleBgRes() {
        String resName = "light_app_card_title_bg_" + style;
        int resId = AndroidUtil.getResId(resName, R.drawable.class);
        if (resId > 0) return resId;

        switch (style) {
            case 1:
                return R.drawable.light_app_card_title_bg_1;
            case 2:
                return R.drawable.light_app_card_title_bg_2;
            case 3:
                return R.drawable.light_app_card_title_bg_3;
            case 4:
                return R.drawable.light_app_card_title_bg_4;
            case 5:
                return R.drawable.light_app_card_title_bg_5;
            default:
                return R.drawable.light_app_card_title_bg_1;
        }
    }

    /**
     * Same lookup pattern, but it searches colour resources, using names that start with
     * "light_app_card_title_bg_color_".
     */
    public int getShowDetailTextColorRes() {
        String resName = "light_app_card_title_bg_color_" + style;
        int resId = AndroidUtil.getResId(resName, R.color.class);
        if (resId > 0)
            return resId;
        switch (style) {
            case 1:
                return R.color.light_app_card_title_bg_color_1;
            case 2:
                return R.color.light_app_card_title_bg_color_2;
            case 3:
                return R.color.light_app_card_title_bg_color_3;
            case 4:
                return R.color.light_app_card_title_bg_color_4;
            case 5:
                return R.color.light_app_card_title_bg_color_5;
            default:
                return R.color.light_app_card_title_bg_color_1;
        }
    }

    /**
     * One text variant tied to a login id; getTitle and getMessage match that id against the
     * current user's id.
     */
    public class DifferentUserDisplayContent implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("current_client_login_id")
        private int currentClientLoginId;

        private String content;

        public int getCurrentClientLoginId() {
            return currentClientLoginId;
        }

        public void setCurrentClientLoginId(int currentClientLoginId) {
            this.currentClientLoginId = currentClientLoginId;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

    }

}
