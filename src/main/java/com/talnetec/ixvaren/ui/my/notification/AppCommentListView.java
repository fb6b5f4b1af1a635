/*
 * A list view of the user's app comments, loaded through WeiboBiz. Refreshing from the top
 * requests with id 0, and loading more passes the id of the last comment already loaded. The
 * divider is transparent. After a successful refresh with action 1, it updates the app-comment
 * count in PollHelper and posts UpdateNewMessageCountEvent so that other screens can refresh their
 * counters.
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
import com.talnetec.ixvaren.model.MyAppComment;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.util.poll.PollHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AppCommentListView extends BaseListView {

	public AppCommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setDivider(context.getResources().getDrawable(R.drawable.transparent_image));
	}
	
	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> newList, int action) {
		super.onRefreshSucceed(newList, action);
		// Only action 1 touches the message count. Other refresh actions just pass the result to
		// the base class.
		if (action == 1) {
			PollHelper.getInstance().getNewMessageCount().updateAppCommentCount();
			EventBus.getDefault().post(new UpdateNewMessageCountEvent());
		}
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		return WeiboBiz.retrieveMyAppComments(0);
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// The last entry of listData is taken as the oldest, and its comment id becomes the cursor
		// for the next page. This requires listData to be non-empty and to hold MyAppComment
		// items.
		MyAppComment oldest = (MyAppComment) listData.get(listData.size() - 1);
		return WeiboBiz.retrieveMyAppComments(oldest.getAppComment().getId());
	}

}
