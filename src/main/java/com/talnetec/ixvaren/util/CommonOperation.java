/*
 * Collects UI actions shared across screens: opening user profiles and private letters, opening
 * remote documents, updating the current user, and showing a share menu. Documents go through
 * openDocument, which first tries online preview, the in-app player or a web page via
 * checkFileIsSupportCustomOpenMode. If none of those applies, it opens a cached local copy keyed
 * by the URL's MD5, and otherwise asks before downloading. modifyUserInfo keeps at most one update
 * task in flight through a static field.
 */
package com.talnetec.ixvaren.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.ixvaren.android.utils.FileUtil;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.android.utils.http.model.DownloadRequestForm;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.MD5Util;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.model.CommonDownloadCallback;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.AppBaseModel;
import com.talnetec.ixvaren.model.AttachAudio;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.home.OrganizationSelectActivity;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.biz.UserBiz;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.ui.home.app.live.PlayVideoActivity;
import com.talnetec.ixvaren.ui.home.app.live.model.LiveRoomCourseware;
import com.talnetec.ixvaren.ui.message.event.OnCurrentUserModifiedEvent;
import com.talnetec.ixvaren.ui.message.pl.CreateMessageActivity;
import com.talnetec.ixvaren.ui.message.pl.PersonalLetterListActivity;
import com.talnetec.ixvaren.ui.my.UserInfoActivity;
import com.talnetec.ixvaren.ui.web.SCWebUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 常见的操作process
 */
public class CommonOperation {
    /**
     * 显示用户信息
     *
     * @param userId
     * @param context
     */
    public static void showUserInfo(int userId, Context context) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra("key_user_id", userId);
        context.startActivity(intent);
    }

    /**
     * 发送消息
     *
     * @param context
     * @param toUser
     */
    public static void sendPersonalLetter(Context context, User toUser) {
        // The single generated id is used both as the message id and as the group cache id.
        int id = StringUtil.genMinusUniqueId();
        PLMessage group = new PLMessage(id);
        group.setGroupCacheId(id);//no group id if this is a new pl

        // 目标收信人
        ArrayList<User> memberList = new ArrayList<User>();
        // A reduced copy of the recipient holding only id, user name and face is stored, not the
        // passed object.
        User user = new User(toUser.getId(), toUser.getUserName(), toUser.getFace());
        memberList.add(user);
        group.setMemberList(memberList);

        // 接信人所在社区信息
        group.setOrgId(AppConfig.OFFICIAL_ORG_ID);
        group.setOrgName(context.getString(R.string.offical_community));

        // The list built above always has exactly one member, so this method always yields the
        // dual type here.
        if (memberList.size() > 1) {
            group.setType(PLMessage.MESSAGE_TYPE_MULTIPLE);
        } else {
            group.setType(PLMessage.MESSAGE_TYPE_DUAL);
        }

        // The MY_COMPUTER_UID recipient overrides the type last, so this check must stay after the
        // size check.
        if(toUser.getId() == User.MY_COMPUTER_UID) {
            group.setType(PLMessage.MESSAGE_TYPE_END_TO_END);
        }

        Intent intent = new Intent(context, PersonalLetterListActivity.class);
        intent.putExtra("pl_group", group);
        context.startActivity(intent);
    }

    /**
     * 用默认应用打开云盘文件
     *
     * @param context
     * @param loadingView
     * @param cloudFile
     */
    public static void openCloudFile(final Context context, SimpleLoadingView loadingView, final CloudNode cloudFile) {
        new BizDataAsyncTask<Boolean>(loadingView) {
            @Override
            protected Boolean doExecute() throws ZYException, BizFailure {
                // Opening waits for this check to finish without an exception; the returned
                // Boolean is not consulted.
                return UserBiz.checkFile(cloudFile.getDownloadkey());
            }

            @Override
            protected void onExecuteSucceeded(Boolean data) {
                openDocument(context, cloudFile.getUrl(), cloudFile.getName());
            }
        }.execute();
    }

    /**
     * 打开直播课程
     *
     * @param context
     * @param courseware
     */
    public static void openCourseware(Context context, LiveRoomCourseware courseware) {
        openDocument(context, courseware.getUrl(), courseware.getFileNameForLocalCache());
    }

    public static void openAttachFile(Context context, AttachFile attachFile) {
        openDocument(context, attachFile.getFileUrl(), attachFile.getName());
    }

    public static void openAttachAudio(Context context,AttachAudio audio){
        openDocument(context,audio.getUrl(),audio.getName());
    }

    /**
     * 打开可支持的文档文件
     *
     * @param context
     * @param documentUrl  文档的链接
     * @param documentName 需要下载的本地文件名
     */
    public static void openDocument(Context context, final String documentUrl,
                                    final String documentName) {
        openDocument(context, documentUrl, documentName, false);
    }

    /**
     * 打开可支持的文档文件
     *
     * @param context
     * @param documentUrl  文档的链接
     * @param documentName 需要下载的本地文件名
     * @param isPdfTextUrl
     */
    public static void openDocument(final Context context, final String documentUrl,
                                    final String documentName, boolean isPdfTextUrl) {
        // A null URL shows an error toast and stops before any name handling.
        if (documentUrl == null) {
            App.Logger.t(context, R.string.open_document_error);
            return;
        }

        // When a custom viewer takes the file, the cache and download path below is skipped.
        if (checkFileIsSupportCustomOpenMode(context, documentUrl, documentName, isPdfTextUrl)) {
            return;
        }

        // The extension is whatever follows the last dot: "notes.v2.pdf" gives "pdf", and a name
        // without a dot gives an empty extension, so the cache file name ends with a bare dot.
        String ext = "";
        int index = documentName.lastIndexOf(".");
        if (index != -1) {
            ext = documentName.substring(index + 1);
        }

        // 先检查这个文档是否存在缓存
        final File file = new File(StorageUtil.getDocumentCacheDir(), MD5Util.MD5(documentUrl) + "." + ext);

        // A zero-length file counts as absent, so an empty leftover file is downloaded again
        // rather than opened.
        if (file.exists() && file.isFile() && file.length() != 0) {
            FileUtil.openFileByOtherApps(context, file);
        } else {

            // 弹窗询问是否下载
            PromptOkCancel dlgUseBrowser = new PromptOkCancel(context) {

                @Override
                protected void onOk() {
                    try {
                        // Downloads straight into the cache file computed above, so the next call
                        // for this URL finds it and opens it without asking.
                        HttpUtil.downloadAsync(new DownloadRequestForm(documentUrl, file),
                                new CommonDownloadCallback(context, true) {
                                    @Override
                                    protected void handleOnDownloadSuccess(String url, File f) {
                                        // The parent callback runs first, then the downloaded file
                                        // is handed to an external app.
                                        super.handleOnDownloadSuccess(documentUrl, f);
                                        FileUtil.openFileByOtherApps(context, f);
                                    }
                                });
                    } catch (Exception e) {
                        // Exceptions thrown by the downloadAsync call itself are reported with a
                        // download failure toast.
                        App.Logger.t(context, R.string.file_download_failure);
                    }
                }
            };
            // Nothing is downloaded unless the user confirms this dialog, which shows the document
            // name.
            dlgUseBrowser.show(R.string.download, documentName);
        }

    }

    /**
     * 检查文档是否需要通过自定义模式打开
     *
     * @param context
     * @param url
     * @param name
     * @param isPdfTextUrl
     * @return
     */
    private static boolean checkFileIsSupportCustomOpenMode(Context context, String url, String name, boolean isPdfTextUrl) {
        // An empty URL is never handled here, so openDocument continues to its cache check.
        if (StringUtil.isEmpty(url)) {
            return false;
        }
        // office文件使用网络预览
        if (FileUtil.isSupportOpenOnline(name)) {
            // Names accepted for online viewing open in a web page. PDFs use the PDF viewer with
            // the proxy URL prefixed, and other types use the file viewer; each URL is encoded as
            // UTF-8.
            try {
                String onlineViewUrl = null;

                if (name.contains(".pdf")) {
                    onlineViewUrl = AppConfig.OPEN_PDF_ONLINE_URL + URLEncoder.encode(AppConfig.OPEN_PDF_PROXY_SERVER_URL + url, "utf-8");
                } else {
                    // When the server host is an IP address, non-PDF online preview is skipped and
                    // the document follows the normal download path.
                    if (AppConfig.SERVER_HOST_IS_IP) {
                        return false;
                    } else {
                        onlineViewUrl = AppConfig.OPEN_FILE_ONLINE_URL + URLEncoder.encode(url, "utf-8");
                    }
                }

                SCWebUtil.openWeb(context,onlineViewUrl,name);
            } catch (UnsupportedEncodingException e) {
                App.Logger.e("ssss","",e);
            }

            return true;
        }
        // 支持播放的媒体文件使用本地播放
        else if (FileUtil.isSupportPlay(name)) {
            // Playable media opens in PlayVideoActivity with the URL, the name as title, and
            // show_serving_detail set.
            Intent intent = new Intent(context, PlayVideoActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", name);
            intent.putExtra("show_serving_detail", true);
            context.startActivity(intent);
            return true;
        }
        // 图片使用web打开而不是网络image
        else if (FileUtil.isSupportImage(name)) {
            // Images are shown in a web page from the remote URL and are never cached by
            // openDocument.
            SCWebUtil.openWeb(context,url,name);
            return true;
        }

        // False sends the caller on to the cache check and the download prompt.
        return false;
    }

    /**
     * Non-null while an update is running; it stops modifyUserInfo from starting a second one and
     * is cleared in onPostExecute.
     */
    private static BizDataAsyncTask<Void> modifyUserInfoTask;

    /**
     * 修改用户资料
     *
     * @param context
     */
    public static void modifyUserInfo(final Context context,
                                      final User modifiedUser, SimpleLoadingView loadingView,
                                      final OnModifyUserInfoSucceededListener onModifyUserInfoSucceededListener) {
        // A call made while another update is in flight is dropped silently, and its listener is
        // never called.
        if (modifyUserInfoTask != null) {
            return;
        }

        modifyUserInfoTask = new BizDataAsyncTask<Void>(loadingView) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // Uses the UserBiz in api.biz, not the cloud-disk UserBiz imported at the top.
                com.talnetec.ixvaren.api.biz.UserBiz.update(modifiedUser);
                return null;
            }

            @Override
            protected void onPostExecute(Boolean succeeded) {
                super.onPostExecute(succeeded);
                // Cleared after super.onPostExecute whether the update succeeded or failed, so a
                // failed attempt does not block later ones.
                modifyUserInfoTask = null;
            }

            @Override
            protected void onExecuteSucceeded(Void data) {
                // On success the cached current user is replaced first, then
                // OnCurrentUserModifiedEvent is posted, then the optional listener runs.
                App.updateCacheUser(modifiedUser);
                EventBus.getDefault().post(new OnCurrentUserModifiedEvent());
                if (onModifyUserInfoSucceededListener != null) {
                    onModifyUserInfoSucceededListener
                            .onModifySucceeded();
                }
            }
        };
        modifyUserInfoTask.execute();
    }

    /*
	 * 分享到社区、pl消息
	 */
    public static class AppProcessor {
        public static final String KEY_APP_BASE_MODEL = "key_app_base_model";

        /**
         * 显示分享弹出框
         *
         * @param context
         * @param appModel
         */
        public static void showShareDialog(final Context context, final AppBaseModel appModel) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(context);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;
                    // Item indexes follow the order in which labels are added below: 0 is always
                    // the private-letter share, and 1 exists only when
                    // IS_SUPPLY_DEMAND_CONTAIN_SHARE_COMMUNITY is true.
                    switch (which) {
                        // 分享到pl消息单选
                        case 0:
                            intent = new Intent(context, CreateMessageActivity.class);
                            intent.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_SHARE);
                            // Passing the model as an Intent extra requires AppBaseModel to be
                            // Serializable or Parcelable.
                            intent.putExtra(KEY_APP_BASE_MODEL, appModel);
                            context.startActivity(intent);
                            break;
                        case 1:
                            // 分享到社区
                            intent = new Intent(context, OrganizationSelectActivity.class);
                            intent.putExtra("share_action_key", OrganizationSelectActivity.ACTION_SHARE_APP);
                            intent.putExtra(KEY_APP_BASE_MODEL, appModel);
                            context.startActivity(intent);
                            break;
                        default:
                            break;
                    }

                }

            };

            ArrayList<String> shareDirection = new ArrayList<String>();
            shareDirection.add(context.getString(R.string.share_to_pl));

            if (AppConfig.IS_SUPPLY_DEMAND_CONTAIN_SHARE_COMMUNITY) {
                shareDirection.add(context.getString(R.string.share_to_community));
            }

            // Copies the labels into the array form that setItems takes.
            String[] actions = new String[shareDirection.size()];
            for (int i = 0; i < shareDirection.size(); i++) {
                actions[i] = shareDirection.get(i);
            }

            dlg.setItems(actions, listener);
            dlg.create().show();
        }

        // 评论
        public static void comment() {
        }

        // 回复
        public static void replyComment() {
        }

        // 删除评论
        public static void deleteComment() {
        }
    }

    /**
     * 微博：发博、删除、添加/取消收藏、添加/取消赞、评论、回复
     */
    public static class WeiboProcessor {
        public static void deleteWeibo() {
        }

        public static void copyWeibo() {
        }

        public static void favoriteWeibo() {
        }

        public static void unfavoriteWeibo() {
        }

        public static void likeWeibo() {
        }

        public static void unlikeWeibo() {
        }

        public static void comment() {
        }

        public static void replyComment() {
        }

        public static void deleteComment() {
        }
    }

    public static void browseAttachPics() {
    }

    public static void setAttachPicsView() {
    }

    public static void setAttachFilesView() {
    }

    public static void showAppDetail() {
    }

    /**
     * 是否可以创建群聊
     *
     * @return
     */
    public static boolean canCreateMultimpleConversation() {
        // No logged-in user means no group chat; non-students may always create one, while
        // students depend on is_student_can_send_multiple_msg.
        User me = App.getCurrentUser();
        if (me == null)
            return false;
        if (me.isStudent()) {
            return App.getAppContext().getResources().getBoolean(R.bool.is_student_can_send_multiple_msg);
        }
        return true;
    }

    /**
     * Runs after modifyUserInfo has updated the cached user and posted its event.
     */
    public static interface OnModifyUserInfoSucceededListener {
        /**
         * 修改成功
         */
        public void onModifySucceeded();
    }

}
