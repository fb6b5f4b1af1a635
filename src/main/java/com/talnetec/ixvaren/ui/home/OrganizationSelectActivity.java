/*
 * Lets the user pick organizations and then either share something to them or act on a single one,
 * the mode being the int extra under ACTION_KEY. onCreate reads that action and its extras, init
 * sets the OrganizationSelectListView filters and attaches OrgSelectAdapter over orgList, and the
 * header's right button calls share(). In share modes taps toggle each Organization's selected
 * flag; share() requires a selection, opens a ShareCommentDialog, and its onOK starts a
 * BizDataAsyncTask sending the comma-joined ids. In the more-org mode a tap switches the current
 * organization, and in the transfer mode a confirmed tap moves the weibo.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.AppBaseModel;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.event.TransferWeiboEvent;
import com.talnetec.ixvaren.util.ShareCommentDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class OrganizationSelectActivity extends BaseHeaderActivity {

    /**
     * Values for the ACTION_KEY extra; onCreate throws for any other value, including the default
     * -1 when the extra is missing.
     */
    public static final int ACTION_SHARE_APP = 12;
    public static final int ACTION_SHARE_WEIBO = 13;
    public static final int ACTION_SHARE_CONTENT = 14;
    public static final String ACTION_KEY = "share_action_key";

    // 显示更多单位，切换单位专用
    public static final int ACTION_SHOW_MORE_ORG = 15;
    // 转发圈子
    public static final int ACTION_TRANSFE_WEIBO = 16;

    private OrganizationSelectListView lvOrgSelect;
    private int action;// 分享动作，是分享app还是别的

    // 分享相关成员
    private AppBaseModel appModel;

    /**
     * Read from the filter_current_org extra only in the weibo-share mode; when true, init hides
     * the user's default organization from the list.
     */
    private boolean filterCurrentOrg;// 分享圈子时需要过滤掉当前单位
    /**
     * The same instance is given to the adapter and later scanned by checkSelectedAnyOrg and
     * genSelectedOrgString, which cast each element to Organization.
     */
    private List<BaseModel> orgList;
    private OrgSelectAdapter adapter;

    /**
     * Chosen in share() from the action just before the dialog is shown.
     */
    private int titleRes;// 分享或是转发动作的标题，应该在各action中设置

    /**
     * Holds the latest share request so onDestroy can cancel it; each new share replaces the
     * reference.
     */
    private BizDataAsyncTask<Void> shareTask;

    // 转发圈子到单位相关成员
    private Weibo weibo;

    /**
     * Text from the key_string extra, used as the post body in content-share mode.
     */
    private String sharedContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_organization_select);


        this.setHeaderCenterTextRes(R.string.select_org);
        this.setHeaderRightTextRes(R.string.share);

        Intent i = getIntent();
        // The weibo extra is read for every action; shareWeibo and transferWeibo use it, and init
        // reads its company id in transfer mode.
        weibo = (Weibo) i.getSerializableExtra("weibo");
        action = i.getIntExtra(ACTION_KEY, -1);
        if (action == ACTION_SHARE_APP) {
            appModel = (AppBaseModel) i.getSerializableExtra("key_app_base_model");
        } else if (action == ACTION_SHARE_WEIBO) {
            filterCurrentOrg = i.getBooleanExtra("filter_current_org", false);
        } else if (action == ACTION_SHOW_MORE_ORG) {
            // Switching happens on a single tap, so the share button is hidden (INVISIBLE keeps
            // its space) and the title changes.
            tvHeaderRight.setVisibility(View.INVISIBLE);
            setHeaderCenterTextRes(R.string.more_org);
        } else if (action == ACTION_TRANSFE_WEIBO) {
            // Transfer is confirmed per tap, so this mode has no share button.
            tvHeaderRight.setVisibility(View.GONE);
        } else if (action == ACTION_SHARE_CONTENT) {
            sharedContent = i.getStringExtra("key_string");
        } else {
            throw new RuntimeException("you must set the \"action\" before use this acivity!");
        }

        init();

    }

    private void init() {
        lvOrgSelect = (OrganizationSelectListView) findViewById(R.id.lv_org_select);
        // Filters are stored on the list view, whose doRefreshNew reads them each time it loads
        // organizations.
        if (action == ACTION_SHARE_WEIBO) {
            lvOrgSelect.setFilterOfficialOrg(false);
            if (filterCurrentOrg) {
                lvOrgSelect.setNeedFilterOrgId(App.getCurrentUser().getDefaultOrgId());
            }
        }

        if (action == ACTION_SHOW_MORE_ORG) {
            lvOrgSelect.setFilterOfficialOrg(false);
        }

        if (action == ACTION_TRANSFE_WEIBO) {
            // Transfer lists organizations from the search call, minus the one the weibo already
            // belongs to.
            lvOrgSelect.setNeedFilterOrgId(weibo.getCompanyId());
            lvOrgSelect.setGetAllOrg(true);
        }

        this.orgList = new ArrayList<>();
        adapter = new OrgSelectAdapter(orgList, this);
        lvOrgSelect.setAdapter(adapter);
    }

    @Override
    protected void onClickHeaderRight() {
        share();
    }

    /**
     * 判断用户是否选择了一个以上的单位
     */
    private boolean checkSelectedAnyOrg() {
        // Returns at the first selected organization; an empty list gives false.
        for (BaseModel model : orgList) {
            Organization org = (Organization) model;
            if (org.isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Joins the ids of selected organizations with commas: selected ids 3 and 7 build "3,7," and
     * the trailing comma is cut to give "3,7". With nothing selected the string is empty and
     * substring(0, -1) throws, so it must run only after checkSelectedAnyOrg returned true, as
     * share() ensures.
     */
    private String genSelectedOrgString() {
        String orgStr = "";
        for (BaseModel model : orgList) {
            Organization org = (Organization) model;
            if (org.isSelected()) {
                orgStr += org.getId() + ",";
            }
        }
        orgStr = orgStr.substring(0, orgStr.length() - 1);
        return orgStr;
    }

    protected void share() {
        // Without a selection the prompt string is shown through App.Logger.t and nothing is sent.
        if (!checkSelectedAnyOrg()) {
            App.Logger.t(this, R.string.please_select_org_for_share);
            return;
        }

        if (action == ACTION_SHARE_APP) {
            titleRes = R.string.share_to_app;
        } else if (action == ACTION_SHARE_WEIBO) {
            titleRes = R.string.share_to_weibo;
        } else if (action == ACTION_SHARE_CONTENT) {
            titleRes = R.string.share_to_other;
        }

        // The dialog hands back the user's comment; onOK routes it to the sender matching the
        // current action, and other actions do nothing here.
        ShareCommentDialog dialog = new ShareCommentDialog() {
            @Override
            public void onOK(String comment) {
                if (action == ACTION_SHARE_APP) {
                    shareApp(comment);
                    titleRes = R.string.share_to_app;
                } else if (action == ACTION_SHARE_WEIBO) {
                    shareWeibo(comment);
                    titleRes = R.string.share_to_weibo;
                } else if (action == ACTION_SHARE_CONTENT) {
                    share(comment);
                    titleRes = R.string.share_to_other;
                }
            }
        };
        dialog.show(this, titleRes);
    }

    /**
     * 分享应用到单位
     *
     * @param shareComment 分享说明
     */
    protected void shareApp(final String shareComment) {
        // Built with the screen's loading view; doExecute makes the request, and
        // onExecuteSucceeded then reports success and finishes the screen.
        shareTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // The selected ids are gathered when the task executes, not when the dialog
                // closed.
                OrganizationBiz.share(genSelectedOrgString(), shareComment, appModel);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                App.Logger.t(OrganizationSelectActivity.this, R.string.share_succeed);
                finish();
            }
        };
        shareTask.execute();
    }

    private void shareWeibo(final String shareComment) {
        shareTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                String attachFiles;
                // Each attachment list is sent as JSON of only its @Expose fields, or as "[]" when
                // empty, so each list argument is a JSON array.
                if (weibo.getAttacheFiles().size() > 0) {
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();
                    attachFiles = gson.toJson(weibo.getAttacheFiles());
                } else {
                    attachFiles = "[]";
                }

                String attachPics;
                if (weibo.getAttachPics().size() > 0) {
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();
                    attachPics = gson.toJson(weibo.getAttachPics());
                } else {
                    attachPics = "[]";
                }

                String audio;
                if (weibo.getAudio() != null) {
                    // Audio is a single object serialized with a plain Gson, so all its fields go
                    // out; without audio an empty string is sent rather than "[]".
                    Gson gson = new GsonBuilder().create();
                    audio = gson.toJson(weibo.getAudio());
                } else {
                    audio = "";
                }

                String attachAudios;
                if (weibo.getAttachAudios().size() > 0) {
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();
                    attachAudios = gson.toJson(weibo.getAttachAudios());
                } else {
                    attachAudios = "[]";
                }

                String attachVideos;
                if (weibo.getAttachVideos().size() > 0) {
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();
                    attachVideos = gson.toJson(weibo.getAttachVideos());
                } else {
                    attachVideos = "[]";
                }

                // 云盘附件
                String attachCloudFiles;
                if (weibo.getAttachCloudFiles().size() > 0) {
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithoutExposeAnnotation()
                            .create();
                    attachCloudFiles = gson.toJson(weibo.getAttachCloudFiles());
                } else {
                    attachCloudFiles = "[]";
                }

                String content = weibo.getContent();

                // A non-empty comment is joined to the content with "//", e.g. comment "nice" and
                // content "hello" give "nice//hello"; otherwise the content goes out unchanged.
                String shareStr = !StringUtil.isEmpty(shareComment) ?
                        (shareComment + "//" + content) :
                        content;
                // A weibo with a Sina JSON string is shared with that string as its addon data and
                // only its pictures and files.
                if (weibo.getSinaWeiboJsonStr() == null) {
                    WeiboBiz.shareWeiboToOrgs(genSelectedOrgString(), shareStr, attachPics, attachFiles, audio, attachAudios, attachVideos, attachCloudFiles);
                } else {
                    WeiboBiz.shareWeiboToOrgs(genSelectedOrgString(), shareStr, attachPics, attachFiles, weibo.getSinaWeiboJsonStr());
                }
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                App.Logger.t(OrganizationSelectActivity.this, R.string.share_succeed);
                finish();
            }
        };

        shareTask.execute();
    }

    private void share(final String shareComment) {
        shareTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                String content = sharedContent;

                String shareStr = !StringUtil.isEmpty(shareComment) ?
                        (shareComment + "//" + content) :
                        content;

                // Plain text carries no attachments, so the same empty values shareWeibo uses for
                // missing attachments are passed: "[]" for lists and "" for audio.
                WeiboBiz.shareWeiboToOrgs(genSelectedOrgString(), shareStr, "[]", "[]", "", "[]", "[]", "[]");
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                App.Logger.t(OrganizationSelectActivity.this, R.string.share_succeed);
                finish();
            }
        };

        shareTask.execute();
    }

    /**
     * Held apart from shareTask so onDestroy can cancel either one.
     */
    private BizDataAsyncTask<Void> transferTask;

    /**
     * Moves the weibo to one organization: the server call and then the local WeiboDao update run
     * in doExecute; only after success is the in-memory weibo given the new company id and name,
     * posted in a TransferWeiboEvent, and the screen closed.
     */
    private void transferWeibo(final Organization org) {
        transferTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected void onExecuteSucceeded(Void result) {
                weibo.setCompanyId(org.getId());
                weibo.setOrgName(org.getName());
                EventBus.getDefault().post(new TransferWeiboEvent(weibo));
                App.Logger.t(OrganizationSelectActivity.this, R.string.transfer_success);
                finish();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                WeiboBiz.transferWeibo(weibo.getWeiboId(), org.getId());
                WeiboDao.getInstance().transferWeibo(weibo.getWeiboId(), org.getId());
                return null;
            }
        };
        transferTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Requests cancellation of any share or transfer task started here, passing true to allow
        // interrupting it.
        if (shareTask != null) {
            shareTask.cancel(true);
        }

        if (transferTask != null) {
            transferTask.cancel(true);
        }
    }

    /**
     * Binds rows from ZYAdapter's baseModelList, casting every element to Organization.
     */
    private class OrgSelectAdapter extends ZYAdapter {

        public OrgSelectAdapter(List<BaseModel> baseModelList, Context context) {
            super(baseModelList, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_org_select, null);

                vh = new ViewHolder();
                vh.ivLogo = (ImageView) convertView.findViewById(R.id.iv_org_logo);
                vh.ivMarkSelected = (ImageView) convertView.findViewById(R.id.iv_mark_selected);
                vh.tvName = (TextView) convertView.findViewById(R.id.tv_org_name);

                // Tags are keyed by resource ids so the holder and the bound organization can both
                // live on one view.
                convertView.setTag(R.string.convertview_viewholder_tag, vh);
            } else {
                vh = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
            }

            Organization org = (Organization) baseModelList.get(position);
            // The logo is loaded only when a URL is present, with the default logo as placeholder
            // and error image.
            if (!StringUtil.isEmpty(org.getLogUrl())) {
                LoadImageUtil.loadImage(context, org.getLogUrl(), R.drawable.default_org_logo, R.drawable.default_org_logo, vh.ivLogo);
            }

            vh.tvName.setText(org.getShortName());
            if (org.isSelected()) {
                vh.ivMarkSelected.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row layout the same whether or not it is
                // selected.
                vh.ivMarkSelected.setVisibility(View.INVISIBLE);
            }

            // One listener serves all rows; this tag tells it which organization was tapped, and
            // it is rewritten on every bind because views are recycled.
            convertView.setTag(R.string.convertview_clicklistener_tag, org);
            convertView.setOnClickListener(click);

            return convertView;
        }

        private View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Organization org = (Organization) v.getTag(R.string.convertview_clicklistener_tag);
                if (action == ACTION_SHOW_MORE_ORG) {
                    // Nothing is saved when the tapped organization is already the default; either
                    // way HomeActivity is started and this screen closes.
                    if (org.getId() != App.getCurrentUser().getDefaultOrgId()) {
                        // 设置当前单位
                        App.updateCacheUser(App.getCurrentUser().getOrganizations(),
                                org.getId());
                        AppLocalCache.saveCurrentOrgId(org.getId());
                        AppLocalCache.saveServerOrgIdModified(false);
                    }
                    startActivity(new Intent(OrganizationSelectActivity.this,
                            HomeActivity.class));
                    finish();
                } else if (action == ACTION_TRANSFE_WEIBO) {
                    // The prompt names the target organization; transferWeibo runs only when the
                    // user confirms.
                    String prompt = getString(R.string.confirm_transfer_weibo_prompt, org.getName());
                    new PromptOkCancel(OrganizationSelectActivity.this) {
                        @Override
                        protected void onOk() {
                            transferWeibo(org);
                        }
                    }.show(R.string.prompt, prompt);
                } else {
                    // In the share modes a tap toggles the selection and redraws so the mark
                    // follows it.
                    org.setSelected(!org.isSelected());
                    notifyDataSetChanged();
                }
            }
        };

        private class ViewHolder {
            ImageView ivLogo;
            ImageView ivMarkSelected;
            TextView tvName;
        }
    }

}
