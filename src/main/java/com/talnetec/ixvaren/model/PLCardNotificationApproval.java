/*
 * Models a notice that an approval was acted on, and turns it into plain text, colored text and an
 * icon for message lists. approvalAction drives every output: 0 and 1 each get their own wording,
 * color and icon, and any other value gets the generic approved text, the '#f88932' color and a
 * transparent icon. The wording also depends on whether the current user is the creator, so
 * App.getCurrentUser() must return a user before the display methods are called.
 */
package com.talnetec.ixvaren.model;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PLCardNotificationApproval implements Serializable {
    private static final long serialVersionUID = 1L;
    @Expose
    @SerializedName(value = "id")
    private int approvalId;
    @Expose
    @SerializedName(value = "creator")
    private int applyerId;
    @Expose
    @SerializedName(value = "template_title")
    private String templateName;
    @Expose
    @SerializedName(value = "approval_status")
    private int approvalAction;

    public PLCardNotificationApproval() {

    }

    /**
     * approval_status is read here; when it is absent, approvalAction stays at 0 (the
     * "disagreed" case) unless setApprovalAction is called.
     */
    public PLCardNotificationApproval(JSONObject object) throws JSONException {
        approvalId = object.getInt("id");
        applyerId = object.getInt("creator");
        templateName = object.getString("template_title");
        approvalAction = object.optInt("approval_status", 0);
    }

    /**
     * Plain text for the message group: the action phrase from genDisplayContent followed directly
     * by the template title.
     */
    public String genDisplayOnMsgGroupContent(String pushPrefix) {
        return genDisplayContent(pushPrefix) + templateName;
    }

    /**
     * Colors only the trailing template title, starting the span at content length minus title
     * length. For a 6-character phrase and the title 'Leave', content has 11 characters and the
     * span covers indexes 6 to 11. The three colors are the ones PLCardApproval uses for states 4,
     * 5 and 2.
     */
    public SpannableString genDisplayOnPersonalLetterListContent(Context context, String pushPrefix) {
        int colorInt = -1;
        switch (approvalAction) {
            case 0:
                colorInt = 0xFFFF6060;
                break;
            case 1:
                colorInt = 0xFF29BEFF;
                break;
            default:
                colorInt = 0xFFF88932;
        }
        String content = genDisplayContent(pushPrefix) + templateName;

        SpannableString ss = new SpannableString(content);
        ss.setSpan(new ForegroundColorSpan(colorInt), content.length() - templateName.length(), content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * For the creator, actions 0 and 1 are prefixed with pushPrefix; for any other viewer the
     * phrase is addressed to the viewer and takes no prefix. Any other action value gives the
     * approved text with no prefix on both sides.
     */
    private String genDisplayContent(String pushPrefix) {
        Context context = App.getAppContext();
        if (applyerId == App.getCurrentUser().getId()) {
            switch (approvalAction) {
                case 0:
                    return pushPrefix + context.getString(R.string.disagreed);
                case 1:
                    return pushPrefix + context.getString(R.string.agreed);
                default:
                    return context.getString(R.string.approved);
            }
        } else {
            switch (approvalAction) {
                case 0:
                    return context.getString(R.string.you_has_disagreed);
                case 1:
                    return context.getString(R.string.you_has_agreed);
                default:
                    return context.getString(R.string.approved);
            }
        }
    }

    /**
     * Action 0 uses the tip icon named for state 4 and action 1 the one for state 5; other values
     * get a transparent drawable, so the slot stays empty.
     */
    public int getStateIcon() {
        int icon = -1;

        switch (approvalAction) {
            case 0:
                icon = R.drawable.icon_tip_approval_state_4;
                break;
            case 1:
                icon = R.drawable.icon_tip_approval_state_5;
                break;
            default:
                icon = R.drawable.transparent;
        }

        return icon;
    }

    public int getApprovalId() {
        return approvalId;
    }

    public void setApprovalId(int approvalId) {
        this.approvalId = approvalId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public int getApprovalAction() {
        return approvalAction;
    }

    public void setApprovalAction(int approvalAction) {
        this.approvalAction = approvalAction;
    }

    public int getApplyerId() {
        return applyerId;
    }

    public void setApplyerId(int applyerId) {
        this.applyerId = applyerId;
    }
}
