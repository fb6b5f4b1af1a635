/*
 * Models an approval card, built either from an org.json object in the constructor or by Gson
 * through the @Expose/@SerializedName mappings, and turns it into display text and views. Form
 * fields become HTML text, with each label inside a colored font tag, or become plain text lines.
 * The state number picks a label, a color and an icon: states 2, 4 and 5 each have their own, and
 * any other value is shown like 2. Whether the card reads as an application or as a request to
 * approve depends on whether creator equals App.getCurrentUser()'s id, so a current user must
 * exist before genCardView or getDisplayTemplateName runs.
 */
package com.talnetec.ixvaren.model;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PLCardApproval implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Built once when the class loads, so App.getAppContext() must already be available then; the
     * color value is read from resources at that moment and never again.
     */
    private static final String HTML_TAG_LEFT = "<font color='" + App.getAppContext().getResources().getColor(R.color.approval_card_text_form_color) + "'>";
    private static final String HTML_TAG_RIGHT = "</font>";
    @Expose
    private int id;
    @Expose
    @SerializedName(value = "creator")
    private int applyerId;
    @Expose
    @SerializedName(value = "template_title")
    private String templateName;
    @Expose
    @SerializedName(value = "state")
    private int approveState;
    @Expose
    @SerializedName(value = "form_data")
    private List<FormField> formFieldList;

    public PLCardApproval() {

    }

    /**
     * Throws JSONException when id, creator, template_title or form_data is missing; state is
     * optional and stays 0 when absent, which the state methods then show like state 2.
     */
    public PLCardApproval(JSONObject approvalObj) throws JSONException {
        this.id = approvalObj.getInt("id");
        this.applyerId = approvalObj.getInt("creator");
        this.templateName = approvalObj.getString("template_title");

        if (approvalObj.has("state")) {
            this.approveState = approvalObj.getInt("state");
        }

        JSONArray formFieldArray = approvalObj.getJSONArray("form_data");
        this.formFieldList = new ArrayList<FormField>();
        for (int i = 0; i < formFieldArray.length(); i++) {
            formFieldList.add(new FormField(formFieldArray.getJSONObject(i)));
        }
    }

    /**
     * Builds one '<br>'-prefixed segment per field, skipping fields whose type is 3 or 4, then
     * cuts the first four characters so the text does not open with a line break: '<br>A<br>B'
     * becomes 'A<br>B'. A null or empty list, or one with only skipped types, gives an empty
     * Spanned.
     */
    public Spanned getDisplayFormContent() {
        //排除类型为3、4的字段
        String formDataStr = "";
        if (formFieldList != null && formFieldList.size() > 0) {
            for (FormField field : formFieldList) {
                if (field.type == 3 || field.type == 4) {
                    continue;
                }
                // Label and value must both be non-null, since each is trimmed before being joined
                // with a full-width colon and a space.
                formDataStr += "<br>" + HTML_TAG_LEFT + field.lable.trim() + "：" + " " + HTML_TAG_RIGHT + field.value.trim();
            }
        }

        if (formDataStr.length() != 0) {
            formDataStr = formDataStr.substring(4);
        }

        return Html.fromHtml(formDataStr);
    }

    /**
     * Unlike the display version, this includes every field whatever its type, one 'label： value'
     * line each; the final trim drops the last newline, and a null or empty list gives an empty
     * string.
     */
    public String getRealFormContent() {
        String formDataStr = "";
        if (formFieldList != null && formFieldList.size() > 0) {
            for (FormField field : formFieldList) {
                formDataStr += field.lable.trim() + "：" + " " + field.value.trim() + "\n";
            }
        }
        return formDataStr.trim();
    }

    /**
     * Maps the state to a string resource; any value other than 4 or 5, including the default 0,
     * falls back to the state-2 text.
     */
    public String getRealStateString() {
        int stateStringWhich = -1;
        switch (approveState) {
            case 2:
                stateStringWhich = R.string.approval_state_2;
                break;
            case 4:
                stateStringWhich = R.string.approval_state_4;
                break;
            case 5:
                stateStringWhich = R.string.approval_state_5;
                break;
            default:
                stateStringWhich = R.string.approval_state_2;
        }

        return App.getAppContext().getString(stateStringWhich);
    }


    /**
     * Same mapping as getRealStateString, with each label wrapped in its own font color: '#f88932'
     * for 2 and the fallback, '#ff6060' for 4, '#29beff' for 5.
     */
    public Spanned getDisplayStateString() {
        String stateStr = null;
        Context context = App.getAppContext();
        switch (approveState) {
            case 2:
                stateStr = "<font color='#f88932'>" + context.getString(R.string.approval_state_2) + "</font>";
                break;
            case 4:
                stateStr = "<font color='#ff6060'>" + context.getString(R.string.approval_state_4) + "</font>";
                break;
            case 5:
                stateStr = "<font color='#29beff'>" + context.getString(R.string.approval_state_5) + "</font>";
                break;
            default:
                stateStr = "<font color='#f88932'>" + context.getString(R.string.approval_state_2) + "</font>";
        }
        return Html.fromHtml(stateStr);
    }

    /**
     * Same fallback rule: any state other than 4 or 5 gets the state-2 icon, so the initial -1 is
     * never returned.
     */
    public int getStateIcon() {
        int icon = -1;
        switch (approveState) {
            case 2:
                icon = R.drawable.icon_approval_state_2;
                break;
            case 4:
                icon = R.drawable.icon_approval_state_4;
                break;
            case 5:
                icon = R.drawable.icon_approval_state_5;
                break;
            default:
                icon = R.drawable.icon_approval_state_2;
        }

        return icon;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getApplyerId() {
        return applyerId;
    }

    public void setApplyerId(int applyerId) {
        this.applyerId = applyerId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public List<FormField> getFormFieldList() {
        return formFieldList;
    }

    public void setFormFieldList(List<FormField> formFieldList) {
        this.formFieldList = formFieldList;
    }

    public int getApproveState() {
        return approveState;
    }

    public void setApproveState(int approveState) {
        this.approveState = approveState;
    }

    /**
     * The creator gets genRightCardView with the 'apply' label; every other viewer gets
     * genLeftCardView with the 'approve' label. Both inflate the same layout and fill the same
     * title and form views.
     */
    public View genCardView(Context context) {
        if (applyerId == App.getCurrentUser().getId()) {
            return genRightCardView(context);
        } else {
            return genLeftCardView(context);
        }
    }

    private View genLeftCardView(Context context) {
        View view = View.inflate(context, R.layout.pl_card_approval, null);
        ((TextView) view.findViewById(R.id.tv_card_name)).setText(R.string.approve);
        ((TextView) view.findViewById(R.id.tv_template_title)).setText(getDisplayTemplateName());
        ((TextView) view.findViewById(R.id.tv_form_data)).setText(getDisplayFormContent());

        return view;
    }

    private View genRightCardView(Context context) {
        View view = View.inflate(context, R.layout.pl_card_approval, null);
        ((TextView) view.findViewById(R.id.tv_card_name)).setText(R.string.apply);
        ((TextView) view.findViewById(R.id.tv_template_title)).setText(getDisplayTemplateName());
        ((TextView) view.findViewById(R.id.tv_form_data)).setText(getDisplayFormContent());

        return view;
    }

    /**
     * Appends the need_approve string to the template title only when the viewer is not the
     * creator, using the same identity test as genCardView.
     */
    public String getDisplayTemplateName() {
        String templateName = null;
        if (applyerId == App.getCurrentUser().getId()) {
            templateName = this.templateName;
        } else {
            templateName = this.templateName + App.getAppContext().getString(R.string.need_approve);
        }
        return templateName;
    }

    public void updateCardStateView() {

    }

    public static class FormField implements Serializable {
        private static final long serialVersionUID = 1L;

        @Expose
        @SerializedName(value = "title")
        private String lable;

        private String value;

        @Expose
        @SerializedName(value = "tid")
        private int type;


        public FormField() {

        }

        public FormField(JSONObject filedObj) throws JSONException {
            this.lable = filedObj.getString("title");
            this.value = filedObj.getString("value");
            this.type = filedObj.getInt("tid");
        }

        public String getLable() {
            return lable;
        }

        public void setLable(String lable) {
            this.lable = lable;
        }
    }
}
