/*
 * Shows the notice list. onCreate starts an async load of notices behind a simple loading view; on
 * success, the callback builds the adapter and updates new-message counts. The adapter and list
 * fields stay null until that callback runs, so any code reading them must wait for a successful
 * load.
 */
package com.talnetec.ixvaren.ui.my.notification;

import android.os.Bundle;
import android.widget.ListView;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.jobs.event.UpdateNewMessageCountEvent;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.NewMessageCount;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.util.poll.PollHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NotificationActivity extends BaseHeaderActivity {
	private ListView lvNotify;
	private List<BaseModel> noticeList;
	private NotificationAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);

		setHeaderCenterTextRes(R.string.notification);
		lvNotify = (ListView) findViewById(R.id.lv_notification);

		new BizDataAsyncTask<List<BaseModel>>(getSimpleLoadingView()) {
			@Override
			protected List<BaseModel> doExecute() throws ZYException,
					BizFailure {
				return WeiboBiz.retrieveNotices();
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> data) {
				noticeList = data;
				adapter = new NotificationAdapter(noticeList,
						NotificationActivity.this);
				lvNotify.setAdapter(adapter);

				// After the notices are shown, the common group, follow and app message counts are
				// updated. An UpdateNewMessageCountEvent is then posted so that subscribers redraw
				// their counts.
				NewMessageCount countModel = PollHelper.getInstance()
						.getNewMessageCount();
				countModel.updateCommonGroupMsgCount();
				countModel.updateFollowMsgCount();
				countModel.updateAppMessageCount();
				EventBus.getDefault().post(new UpdateNewMessageCountEvent());
			}
		}.execute();
	}

}
