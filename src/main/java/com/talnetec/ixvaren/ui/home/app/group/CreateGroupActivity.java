/*
 * Screen for creating a group or a wee course, or editing an existing one, chosen by the extras in
 * the starting intent. The user fills in name, short name and summary and picks a logo. The pick
 * comes back as an EventBus event, which starts an upload; the uploaded attachment becomes the
 * logo. publish checks the fields, then calls the matching OrganizationBiz method in the
 * background. On success it posts an InsertOrUpdateOrgEvent and closes the screen. The activity
 * registers with EventBus so the image-selection result can reach it.
 */
package com.talnetec.ixvaren.ui.home.app.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.ixvaren.android.utils.Compress;
import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.utils.image.select.SelectImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageSingleEvent;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.api.biz.task.FileTransferProgressTask;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateOrgEvent;
import com.talnetec.ixvaren.ui.model.AddedAttachment;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupActivity extends BaseHeaderActivity {

    private EditText edtName;
    private EditText edtShortName;
    private EditText edtSummary;
    private ImageView ivCamera;
    private ImageView ivLogo;
    private RelativeLayout rlLogo;
    private Button btnOk;
    /**
     * Set only after an upload succeeds; while null, an existing org's stored logo URL is used
     * instead.
     */
    private AddedAttachment logo;
    /**
     * Non-null means edit mode; it comes from the "organization" intent extra.
     */
    private Organization org;
    /**
     * Returned by selectImageSingle and later compared with incoming selection events, so results
     * meant for other requesters are ignored.
     */
    private long requesterId;
    private boolean isForWeeCourse;//是否为创建微课而来

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        org = (Organization) getIntent().getSerializableExtra("organization");
        isForWeeCourse = getIntent().getBooleanExtra("create_group_for_wee_course", false);

        if (org != null) {
            // In edit mode the organization's own wee-course flag replaces whatever the intent
            // extra said.
            isForWeeCourse = org.isWeeCourse();
            setHeaderCenterTextRes(R.string.edit_info);
        } else if (isForWeeCourse) {
            setHeaderCenterTextRes(R.string.create_wee_course);
        } else {
            setHeaderCenterTextRes(R.string.create_group);
        }

        init();
    }

    private void init() {
        edtName = (EditText) findViewById(R.id.edt_group_name);
        edtShortName = (EditText) findViewById(R.id.edt_group_short_name);
        edtSummary = (EditText) findViewById(R.id.edt_group_summary);
        ivCamera = (ImageView) findViewById(R.id.iv_camera);
        ivLogo = (ImageView) findViewById(R.id.iv_logo);
        rlLogo = (RelativeLayout) findViewById(R.id.rl_logo);
        btnOk = (Button) findViewById(R.id.btn_ok);

        // The camera icon and the logo share one square whose side is the screen width minus 74dp.
        int size = App.getScreenWidth() - DensityUtil.dip2px(this, 74);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        ivCamera.setLayoutParams(params);
        ivLogo.setLayoutParams(params);

        // The activity itself handles both clicks; onClick tells them apart by view id.
        rlLogo.setOnClickListener(this);
        btnOk.setOnClickListener(this);

        if (org != null) {
            edtName.setText(org.getName());
            edtShortName.setText(org.getShortName());
            edtSummary.setText(org.getRemark());
            LoadImageUtil.loadImage(
                    CreateGroupActivity.this,
                    org.getLogUrl(),
                    R.drawable.default_group_logo,
                    R.drawable.default_group_logo,
                    ivLogo);
        }
    }

    @Override
    protected void onClickHeaderLeft() {
        back();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The keyboard is hidden on every click before dispatching, using edtName only as the
        // window token source.
        SoftInputUtil.hideSoftKeyboard(edtName);
        switch (v.getId()) {
            case R.id.rl_logo:
                setLogo();
                break;
            case R.id.btn_ok:
                publish();
                break;
        }
    }

    private void setLogo() {
        requesterId = SelectImageUtil.selectImageSingle(this, true);
    }

    /**
     * On success the returned attachment becomes the logo, and the preview is decoded from the
     * local file rather than downloaded again.
     */
    private void uploadLogo(final File file) {
        new FileTransferProgressTask<AddedAttachment>(this, R.string.uploading, R.string.upload) {

            @Override
            protected AddedAttachment doExecute() throws ZYException, BizFailure {
                return WeiboBiz.uploadPic(file);
            }

            @Override
            protected void onExecuteSucceeded(AddedAttachment addedAttachment) {
                logo = addedAttachment;
                ivLogo.setImageBitmap(Compress.compressPictureToBitmap(App.getAppContext(), file));
            }

        }.execute();
    }

    /**
     * Fields are checked in order and the first failure stops the check. Only the summary is
     * trimmed, so a name of just spaces passes if StringUtil.isEmpty does not trim.
     */
    private void publish() {
        final String name = edtName.getText().toString();
        if (StringUtil.isEmpty(name)) {
            App.Logger.t(this, R.string.please_input_group_name);
            edtName.requestFocus();
            return;
        }
        final String shortName = edtShortName.getText().toString();
        if (StringUtil.isEmpty(shortName)) {
            App.Logger.t(this, R.string.please_input_group_short_name);
            edtShortName.requestFocus();
            return;
        }
        final String summary = edtSummary.getText().toString().trim();
        if (StringUtil.isEmpty(summary)) {
            App.Logger.t(this, R.string.please_input_group_content);
            edtSummary.requestFocus();
            return;
        }
        // A logo is required only when creating; when editing, the existing one can be kept.
        if (logo == null && org == null) {
            App.Logger.t(this, R.string.please_set_group_logo);
            return;
        }

        new BizDataAsyncTask<Organization>(this.getSimpleLoadingView()) {

            @Override
            protected Organization doExecute() throws ZYException, BizFailure {
                // Four paths: create or modify, each as either an organization or a wee course.
                if (org == null) {
                    if (isForWeeCourse) {
                        return OrganizationBiz.createWeeCourse(name, shortName, summary, getLogoUrl());
                    }
                    return OrganizationBiz.createOrg(name, shortName, summary, getLogoUrl());
                } else {
                    if (isForWeeCourse) {
                        return OrganizationBiz.modifyWeeCourse(org.getId(), name, shortName, summary, getLogoUrl());
                    }
                    return OrganizationBiz.modifyOrg(org.getId(), name, shortName, summary, getLogoUrl());
                }
            }

            @Override
            protected void onExecuteSucceeded(Organization data) {
                // The new record is filled in locally: state 1, one member, the current user as
                // creator, and group type "2" for a wee course. Listeners then receive it as
                // complete.
                if (org == null) {
                    data.setState(1);
                    data.setMemberCount(1);
                    data.setCreatorId(App.getCurrentUser().getId());
                    data.setCreatorName(App.getCurrentUser().getUserName());
                    if (isForWeeCourse) {
                        data.setGroupType("2");
                    }
                    EventBus.getDefault().post(
                            new InsertOrUpdateOrgEvent(data));
                    // finish comes before the toast; the toast still shows because it uses the
                    // activity as context.
                    finish();
                    App.Logger.t(CreateGroupActivity.this, R.string.create_org_success);
                } else {
                    // Edit mode copies the server's values into the original object and posts that
                    // same instance, so logUrl takes the relative URL from the response.
                    org.setName(data.getName());
                    org.setShortName(data.getShortName());
                    org.setLogUrl(data.getLogoRelativeUrl());
                    org.setRemark(data.getRemark());
                    EventBus.getDefault().post(new InsertOrUpdateOrgEvent(org));
                    finish();
                    App.Logger.t(CreateGroupActivity.this, R.string.modify_success);
                }
            }

        }.execute();
    }

    /**
     * A newly uploaded logo wins over the stored one. Its "picurl" is read from the attachment
     * JSON, and a parse error leaves an empty string. The stored-URL branch assumes org is
     * non-null, which publish ensures whenever logo is null.
     */
    private String getLogoUrl() {
        String logoUrl = "";
        if (logo != null) {
            try {
                JSONObject jo = new JSONObject(logo.getJsonString());
                logoUrl = jo.getString("picurl");
            } catch (JSONException e) {
            }
        } else {
            logoUrl = org.getLogoRelativeUrl();
        }

        return logoUrl;
    }

    /**
     * Asks for confirmation only if a logo was uploaded or the name or summary has text; the short
     * name is not checked.
     */
    private void back() {
        if (logo != null
                || !StringUtil.isEmpty(edtName.getText().toString())
                || !StringUtil.isEmpty(edtSummary.getText().toString())) {
            new PromptOkCancel(this) {

                @Override
                protected void onOk() {
                    finish();
                }

            }.show(R.string.prompt, R.string.confirm_abort_edit);
        } else {
            finish();
        }
    }

    @Override
    protected boolean needRegisterEventBus() {
        // Registration is needed for onSelectImageSingleResultEvent to receive results.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageSingleResultEvent(OnSelectImageSingleEvent event) {
        // Image results from other screens carry a different requester id and are skipped.
        if (requesterId == event.getRequesterId()) {
            uploadLogo(new File(event.getImage().getRealPath()));
        }
    }

}
