/*
 * Builds the "more actions" dialog for a weibo and runs the chosen action: sharing into a private
 * message, toggling favorite, copying text, deleting, or transferring. Favorite and delete run
 * through BizDataAsyncTask, calling FavoriteBiz or WeiboBiz, and on success they update the Weibo
 * object and the WeiboDao cache. Deletion also reports the changed weibo through
 * onWeiboChangedListener so the caller can refresh its list.
 */
package com.talnetec.ixvaren.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.FavoriteBiz;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.home.OrganizationSelectActivity;
import com.talnetec.ixvaren.ui.message.pl.CreateMessageActivity;

import java.util.ArrayList;
import java.util.List;

public class WeiboMoreOperationUtil {

    /**
     * Convenience overload that passes -1 as the position.
     */
    public static void showMoreOperationDialog(final Context context, SimpleLoadingView waitingView, final Weibo weibo, onWeiboChangedListener callback) {
        showMoreOperationDialog(context, waitingView, weibo, callback, -1);
    }
    public static void showMoreOperationDialog(final Context context, final SimpleLoadingView waitingView, final Weibo weibo, final onWeiboChangedListener callback, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.more_actions);

        // The listener maps the tapped index to an action using a fixed order: share, favorite
        // toggle, copy, then delete and transfer, matching the order in which the list below is
        // built.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0://分享到PL
                        Intent intent = new Intent(context, CreateMessageActivity.class);
                        intent.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_SHARE);
                        intent.putExtra("weibo", weibo);
                        context.startActivity(intent);
                        break;
                    case 1://收藏 or 取消收藏
                        changeFavoriteStatus(context, weibo);
                        break;
                    case 2://复制
                        doCopy(context, weibo);
                        break;
                    case 3://删除
                        // Deletion asks for confirmation first; only OK starts the delete request.
                        new PromptOkCancel(context) {
                            @Override
                            protected void onOk() {
                                deleteWeibo(context, weibo, waitingView, callback);
                            }
                        }.show(R.string.prompt, R.string.confirm_delete_this_weibo);
                        break;
                    case 4://转让
                        Intent transferIntent = new Intent(context, OrganizationSelectActivity.class);
                        transferIntent.putExtra("share_action_key", OrganizationSelectActivity.ACTION_TRANSFE_WEIBO);
                        transferIntent.putExtra("weibo", weibo);
                        context.startActivity(transferIntent);
                        break;

                    default:
                        break;
                }
            }
        };
        // Share, favorite and copy are always present. Delete appears only for the author or an
        // admin, and transfer only for admins when AppConfig.IS_WEIBO_CONTAINS_TRANSFER is on. The
        // favorite label reflects the current state.
        List<String> actionList = new ArrayList<>();
        actionList.add(context.getString(R.string.share_to_pl));
        //收藏
        if (weibo.isFavorited()) {
            actionList.add(context.getString(R.string.unfavorite_weibo));
        } else {
            actionList.add(context.getString(R.string.favorite_weibo));
        }

        actionList.add(context.getString(R.string.copy));
        //如果当前登录用户为管理员或者微博发布者，提供“删除”项
        if (weibo.getUid() == App.getCurrentUser().getId() || App.getCurrentUser().isAdmin()) {
            actionList.add(context.getString(R.string.delete));
        }

        //管理员转让微博
        if (AppConfig.IS_WEIBO_CONTAINS_TRANSFER && App.getCurrentUser().isAdmin()) {
            actionList.add(context.getString(R.string.transfer));
        }

        // Copies the list into the array form that AlertDialog.Builder.setItems takes.
        String[] actionItems = new String[actionList.size()];
        for (int i = 0; i < actionList.size(); i++) {
            actionItems[i] = actionList.get(i);
        }

        builder.setItems(actionItems, listener);
        AlertDialog dialog = builder.create();
        // Back press or a tap outside closes the dialog without running any action.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Sends favorite or unfavorite for the weibo's id, depending on its state at the moment of the
     * call.
     */
    private static void changeFavoriteStatus(final Context context, final Weibo weibo) {

        // The previous state is captured before the request, so the request and the toast
        // both follow the user's intent.
        final boolean wasFavorited = weibo.isFavorited();
        // The local state and cache change only after the request succeeds.

        new BizDataAsyncTask<Void>() {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                if (wasFavorited) {//当前正显示为已收藏，所以是要取消收藏
                    FavoriteBiz.unFavorite(weibo.getWeiboId());
                } else {
                    FavoriteBiz.favorite(weibo.getWeiboId());
                }
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void obj) {
                // Success flips the flag and writes the weibo back through WeiboDao, so lists read
                // from the cache show the new state; the message shown matches the action taken.
                weibo.setFavorited(!wasFavorited);
                WeiboDao.getInstance().updateOneWeibo(weibo);
                if (wasFavorited) {//当前正显示为已收藏，所以是要取消收藏
                    App.Logger.t(context, R.string.already_unfavorite_weibo);
                } else {
                    App.Logger.t(context, R.string.already_favorite_weibo);
                }
            }

        }.execute();
    }

    /**
     * Deletes the weibo on the server, with waitingView handed to the task; callback must be
     * non-null because it is invoked on success.
     */
    private static void deleteWeibo(final Context context, final Weibo weibo, SimpleLoadingView waitingView, final onWeiboChangedListener callback) {

        new BizDataAsyncTask<Void>(waitingView) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                WeiboBiz.deleteWeibo(weibo.getWeiboId());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void obj) {
                // The weibo is marked deleted before the callback, so the listener sees the flag
                // set; its cached row is removed afterwards.
                App.Logger.t(context, R.string.delete_success);
                //本地将该weibo标记为已删除
                weibo.setDel(true);
                callback.onWeiboChanged(weibo);
                WeiboDao.getInstance().deleteOneWeibo(weibo.getWeiboId());
            }

        }.execute();
    }

    /**
     * Sends the same delete request and performs the same local marking, callback and cache
     * removal as deleteWeibo.
     */
    private static void transferWeibo(final Context context, final Weibo weibo, SimpleLoadingView waitingView, final onWeiboChangedListener callback) {

        new BizDataAsyncTask<Void>(waitingView) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                WeiboBiz.deleteWeibo(weibo.getWeiboId());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void obj) {
                App.Logger.t(context, R.string.delete_success);
                //本地将该weibo标记为已删除
                weibo.setDel(true);
                callback.onWeiboChanged(weibo);
                WeiboDao.getInstance().deleteOneWeibo(weibo.getWeiboId());
            }

        }.execute();
    }

    /**
     * Puts the weibo's content text on the system clipboard, then shows the copy_success message.
     */
    private static void doCopy(final Context context, final Weibo weibo) {
        ClipboardManager clipboardManager = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(weibo.getContent());// 复制
        App.Logger.t(context, R.string.copy_success);
    }


    /**
     * Callers receive the weibo after a successful delete, with its deleted flag set.
     */
    public static interface onWeiboChangedListener {
        void onWeiboChanged(Weibo weibo);
    }
}
