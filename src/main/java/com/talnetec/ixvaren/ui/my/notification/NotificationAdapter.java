/*
 * Renders a notification list in which each row is either a section header or a notice showing the
 * sender's avatar and title, and turns taps on notices into actions chosen by the notice's
 * relation type. getView binds each row and stores its NoticeItem on the row view under the
 * R.string.sys_notice key, and the shared itemClickListener reads it back from that key.
 * Organization and group requests open an agree/disagree dialog whose choice goes to one of three
 * process methods. Each of these runs a BizDataAsyncTask that shows a loading view and makes the
 * server call. On success it removes the notice from baseModelList, lowers the matching unread
 * count in PollHelper, posts UpdateNewMessageCountEvent and refreshes the list.
 */
package com.talnetec.ixvaren.ui.my.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.GroupBiz;
import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.jobs.event.UpdateNewMessageCountEvent;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.model.NoticeItem;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.poll.PollHelper;
import com.talnetec.ixvaren.util.ui.WebAppActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The list holds BaseModel entries, but getView and the listeners cast every entry to NoticeItem,
 * so only NoticeItem objects may be put in it.
 */
public class NotificationAdapter extends ZYAdapter {

    public NotificationAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
    }

    /**
     * Reuses convertView and its ViewHolder when Android passes one, so findViewById runs once per
     * inflated row rather than on every bind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_notice_list, null);
            holder = new ViewHolder();
            holder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
            holder.llContentModule = (LinearLayout) convertView.findViewById(R.id.ll_content_module);
            holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final NoticeItem notice = (NoticeItem) baseModelList.get(position);
        // Header rows show only the label text, taken from a string resource id, and hide the
        // content block.
        if (notice.isLabel()) {
            holder.tvLabel.setVisibility(View.VISIBLE);
            holder.tvLabel.setText(notice.getLabelNameResId());
            holder.llContentModule.setVisibility(View.GONE);
            // A recycled view may still carry a notice and the item listener from an earlier
            // content row; clearing both keeps a header from reacting to taps with a stale notice.
            convertView.setTag(R.string.sys_notice, null);
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        } else {
            holder.tvLabel.setVisibility(View.GONE);
            holder.llContentModule.setVisibility(View.VISIBLE);
            // The default avatar drawable is passed as both the placeholder and the error image,
            // so a missing or failed sender face still shows it.
            LoadImageUtil.loadImage(context, notice.getSenderFace(), R.drawable.default_avatar, R.drawable.default_avatar, holder.ivAvatar);
            // The listener is replaced on every bind so it captures the notice now at this
            // position, not the one the recycled view showed before.
            holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonOperation.showUserInfo(notice.getSenderId(), context);
                }
            });
            holder.tvTitle.setText(notice.getTitle());

            // View.setTag with a key needs an app resource id as that key, which is why a string
            // resource id is used; itemClickListener depends on this tag.
            convertView.setTag(R.string.sys_notice, notice);
            convertView.setOnClickListener(itemClickListener);

        }

        return convertView;
    }

    /**
     * One listener instance is shared by all content rows and learns which notice was tapped only
     * from the row's keyed tag. Relation types outside the four cases below fall through the
     * switch and do nothing.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final NoticeItem notice = (NoticeItem) v.getTag(R.string.sys_notice);
            // Dispatch by the notice's relation type
            switch (notice.getRelType()) {
                case NoticeItem.REL_TYPE_ORG_APPLY: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Dialog entry 0 maps to AGREE and entry 1 to DISAGREE, so the order of the
                    // array's items must match; any other index does nothing. The constants run
                    // the other way (AGREE is 1), so the index cannot be passed on directly.
                    builder.setItems(R.array.process_group_notice, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    processFreshman(AGREE, notice);
                                    break;
                                case 1:
                                    processFreshman(DISAGREE, notice);
                                    break;
                            }
                        }
                    });
                    builder.create().show();
                    break;
                }
                // Follow notices need no decision and only open the sender's profile, the same as
                // tapping the avatar.
                case NoticeItem.REL_TYPE_FOLLOW: {
                    CommonOperation.showUserInfo(notice.getSenderId(), context);
                    break;
                }
                case NoticeItem.REL_TYPE_GROUP_INVITE: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setItems(R.array.process_group_notice, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    processGroupInvite(AGREE, notice);
                                    break;
                                case 1:
                                    processGroupInvite(DISAGREE, notice);
                                    break;
                            }
                        }
                    });
                    builder.create().show();
                    break;
                }
                case NoticeItem.REL_TYPE_GROUP_APPLY: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setItems(R.array.process_group_notice, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    processGroupApply(AGREE, notice);
                                    break;
                                case 1:
                                    processGroupApply(DISAGREE, notice);
                                    break;
                            }
                        }
                    });
                    builder.create().show();
                    break;
                }
                // The two callbacks are checked independently, so a notice that has both opens the
                // web page and then also fires the native intent.
                case NoticeItem.REL_TYPE_3RD_APP: {
                    if (!StringUtil.isEmpty(notice.getWebCallBack())) {
                        Intent intent = new Intent(context, WebAppActivity.class);
                        intent.putExtra("url", notice.getWebCallBack());
                        intent.putExtra("title", notice.getTitle());
                        intent.putExtra("app_type", notice.getBodyType());
                        context.startActivity(intent);
                    }
                    if (!StringUtil.isEmpty(notice.getAndroidCallBack())) {
                        String url = notice.getAndroidCallBack();
                        if (!StringUtil.isUrl(url) && url.contains("://")) {
                            try {
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when context
                                // is not an activity, and SINGLE_TOP reuses the target if it is
                                // already on top.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                context.startActivity(intent);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                App.Logger.t(context, R.string.not_install_the_app);
                            }
                        }
                    }
                    break;
                }
            }


        }
    };

    /**
     * Sends the decision on an organization join request, identified by the notice's org id and
     * the sender's id.
     */
    private void processFreshman(final int operate, final NoticeItem notice) {
        new BizDataAsyncTask<Void>() {
            @Override
            protected void onPreExecute() {
                // context is cast to BaseActivity here and again in onPostExecute, so this adapter
                // must be created with a BaseActivity context.
                super.onPreExecute();
                ((BaseActivity) context).getSimpleLoadingView().show();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                if (operate == AGREE) {
                    OrganizationBiz.agreeFreshman(notice.getOrgId(), notice.getSenderId());
                } else if (operate == DISAGREE) {
                    OrganizationBiz.disagreeFreshman(notice.getOrgId(), notice.getSenderId());
                }
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void aVoid) {
                // notice is an object, not an int, so List.remove(Object) removes the element
                // matching by equals rather than by position; notifyDataSetChanged then redraws
                // the shortened list.
                baseModelList.remove(notice);
                // Lowers the freshman count kept in the PollHelper singleton, then posts the event
                // so subscribers can redraw unread badges from the new count.
                PollHelper.getInstance().getNewMessageCount().reduceFreshmanCount();
                EventBus.getDefault().post(new UpdateNewMessageCountEvent());
                notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(Boolean succeeded) {
                // onPostExecute receives the succeeded flag, so hiding the loading view here
                // rather than in the success callback removes it whichever way the request ends.
                super.onPostExecute(succeeded);
                ((BaseActivity) context).getSimpleLoadingView().hide();
            }
        }.execute();
    }

    /**
     * Follows the same sequence as processFreshman for a request to join a group.
     * notice.getRelevancy() identifies the group and the sender is the applicant; on success the
     * group apply count is lowered.
     */
    private void processGroupApply(final int operate, final NoticeItem notice) {
        new BizDataAsyncTask<Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((BaseActivity) context).getSimpleLoadingView().show();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                if (operate == AGREE) {
                    GroupBiz.agreeApplication(notice.getRelevancy(), notice.getSenderId());
                } else if (operate == DISAGREE) {
                    // Refusing also passes the notice's org id, which the agree call does not
                    // take.
                    GroupBiz.disagreeApplication(notice.getRelevancy(), notice.getSenderId(), notice.getOrgId());
                }
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void aVoid) {
                baseModelList.remove(notice);
                PollHelper.getInstance().getNewMessageCount().reduceGroupApplyMsgCount();
                EventBus.getDefault().post(new UpdateNewMessageCountEvent());
                notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(Boolean succeeded) {
                super.onPostExecute(succeeded);
                ((BaseActivity) context).getSimpleLoadingView().hide();
            }
        }.execute();
    }

    /**
     * Handles a group invitation. Unlike the other two methods, its server calls are keyed by the
     * notice's own id rather than the sender, and on success it lowers the group invite count.
     */
    private void processGroupInvite(final int operate, final NoticeItem notice) {
        new BizDataAsyncTask<Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((BaseActivity) context).getSimpleLoadingView().show();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                if (operate == AGREE) {
                    // Accepting also passes the relevancy id, while refusing needs only the notice
                    // id.
                    GroupBiz.agreeInvitation(notice.getId(), notice.getRelevancy());
                } else if (operate == DISAGREE) {
                    GroupBiz.disagreeInvitation(notice.getId());
                }
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void aVoid) {
                baseModelList.remove(notice);
                PollHelper.getInstance().getNewMessageCount().reduceGroupInviteMsgCount();
                EventBus.getDefault().post(new UpdateNewMessageCountEvent());
                notifyDataSetChanged();
            }

            @Override
            protected void onPostExecute(Boolean succeeded) {
                super.onPostExecute(succeeded);
                ((BaseActivity) context).getSimpleLoadingView().hide();
            }
        }.execute();
    }

    /**
     * These values are compared with operate in the process methods; they are not the dialog item
     * indices.
     */
    private static final int DISAGREE = 0;
    private static final int AGREE = 1;

    /**
     * Caches the row's child views so a recycled row is rebound without looking them up again.
     */
    private class ViewHolder {
        TextView tvLabel;
        LinearLayout llContentModule;
        ImageView ivAvatar;
        TextView tvTitle;
    }


}
