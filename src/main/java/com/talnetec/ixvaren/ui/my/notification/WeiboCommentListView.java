/*
 * Pull-to-refresh list of the user's weibo comments. A refresh loads the newest page by calling
 * WeiboBiz with a comment id of 0, and loading more passes the id of the last comment already
 * loaded. A successful refresh of page 1 resets the unread comment count in PollHelper and posts
 * an UpdateNewMessageCountEvent on EventBus.
 */
package com.talnetec.ixvaren.ui.my.notification;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.jobs.event.UpdateNewMessageCountEvent;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.MyWeiboComment;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.util.poll.PollHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WeiboCommentListView extends BaseListView {

    public WeiboCommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A transparent drawable is used as the divider, so no divider line shows between rows.
        this.setDivider(context.getResources().getDrawable(R.drawable.transparent_image));
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel> newResult, int pageIndex) {
        super.onRefreshSucceed(newResult, pageIndex);
        // 刷新成功删除微博评论的未读记录
        if (pageIndex == 1) {
            // The count is updated before the event is posted, so listeners that receive the event
            // read the new value.
            PollHelper.getInstance().getNewMessageCount().updateWeiboCommentCount();
            EventBus.getDefault().post(new UpdateNewMessageCountEvent());
        }
    }

    @Override
    protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
        return WeiboBiz.retrieveMyWeiboComments(0);
    }

    @Override
    protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        // The last loaded comment's id is the paging cursor; this requires listData to be
        // non-empty and to hold only MyWeiboComment items.
        return WeiboBiz.retrieveMyWeiboComments(((MyWeiboComment) listData.get(listData.size() - 1)).getComment().getCommentId());
    }

}
