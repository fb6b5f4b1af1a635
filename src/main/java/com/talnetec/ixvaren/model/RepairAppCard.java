/*
 * Holds a repair card from a light-app message, built from the card's "value" object by the JSON
 * constructor or filled by Gson or setters. Its detail rows of label/value pairs become styled
 * HTML text through getTransactinDetailDisplayString.
 */
package com.talnetec.ixvaren.model;

import android.text.Html;
import android.text.Spanned;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 维修卡片， 轻应用卡片的一个类型。
 * value中模型
 */
public class RepairAppCard extends RegularTypeData.RegularTypeDataValue {

    private static final long serialVersionUID = 1L;

    /**
     * font样式使用的两个变量
     */
    private static final String HTML_TAG_LEFT = "<font color='#868686'>";
    private static final String HTML_TAG_RIGHT = "<font color='#333333'>";

    /**
     * 标题
     */
    private String title;

    /**
     * 内容
     */
    private String content;

    /**
     * 时间戳
     */
    private long ctime;

    /**
     * 点击的链接URL
     */
    private String relevancy;


    /**
     * 具体详细内容列表
     */
    @SerializedName("detail")
    private List<PersonalLetterLightAppItem> personalLetterLightAppItemList;

    public RepairAppCard(){

    }

    /**
     * title, ctime, relevancy, content and detail are all required, and so are label and value in
     * each detail entry; a missing key throws JSONException. The list is always created here, and
     * it is empty when detail is an empty array.
     */
    public RepairAppCard(JSONObject repairAppJsonNode) throws JSONException {
        this.title = repairAppJsonNode.getString("title");
        this.ctime = repairAppJsonNode.getLong("ctime");
        this.relevancy = repairAppJsonNode.getString("relevancy");
        this.content = repairAppJsonNode.getString("content");
        JSONArray itemListArray = repairAppJsonNode.getJSONArray("detail");

        this.personalLetterLightAppItemList = new ArrayList<PersonalLetterLightAppItem>();

        for (int i = 0; i < itemListArray.length() ; i ++){
            personalLetterLightAppItemList.add(new PersonalLetterLightAppItem(itemListArray.getJSONObject(i)));
        }
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public String getRelevancy() {
        return relevancy;
    }

    public void setRelevancy(String relevancy) {
        this.relevancy = relevancy;
    }

    public List<PersonalLetterLightAppItem> getPersonalLetterLightAppItemList() {
        return personalLetterLightAppItemList;
    }

    public void setPersonalLetterLightAppItemList(List<PersonalLetterLightAppItem> personalLetterLightAppItemList) {
        this.personalLetterLightAppItemList = personalLetterLightAppItemList;
    }


    /**
     * An empty or null item list yields an empty Spanned; otherwise every item needs a non-null
     * label and value, since both are trimmed.
     */
    public Spanned getTransactinDetailDisplayString(){
        String displayString = "";

        if (personalLetterLightAppItemList != null && personalLetterLightAppItemList.size()> 0 ) {
            //找出最长的label长度
            int maxLength = 0;
            for (PersonalLetterLightAppItem item : personalLetterLightAppItemList) {
                int labelLength = item.getLabel().length();
                if (maxLength < labelLength){
                    maxLength = labelLength;
                }
            }

            // Each row is "<br>", the label tag, the trimmed label, a full-width colon and space,
            // the value tag and the trimmed value; for rows (Fee, 20) and (Parts, 2) the text
            // reads tag Fee： tag 20<br>tag Parts： tag 2 after the cut below.
            for (PersonalLetterLightAppItem item : personalLetterLightAppItemList) {
                displayString += "<br>" + HTML_TAG_LEFT +item.getLabel().trim()+ "： " +
                        HTML_TAG_RIGHT + item.getValue().trim();


            }
        }

        // Drops the first four characters, the leading "<br>", so breaks fall only between rows.
        if (displayString.length() != 0)
            displayString = displayString.substring(4);//去掉前面的br换行标签

        return Html.fromHtml(displayString);
    }



    /**
     * 轻应用-维修展示的卡片明细
     */
    public static class PersonalLetterLightAppItem implements Serializable{

        private static final long serialVersionUID = 1L;

        private String label;
        private String value;

        public PersonalLetterLightAppItem(){

        }

        /**
         * Both label and value are required; a missing key throws JSONException.
         */
        public PersonalLetterLightAppItem(JSONObject itemJsonNode) throws JSONException {
            this.label = itemJsonNode.getString("label");
            this.value = itemJsonNode.getString("value");
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
