/*
 * A screen for a single Classroom, received as the serializable "classroom" extra, showing its
 * logo, name, description, school and creator. The header's right button joins or leaves the
 * classroom. It does this with the same server-then-local steps as the list adapter, holding the
 * task in a field so onDestroy can cancel it. The screen is registered on EventBus and does not
 * redraw directly after its own task. It redraws when the posted
 * InsertOrUpdateClassroomAndClassroomMessageEvent comes back and the event's classroom equals the
 * one shown. A switch stores a per-classroom notification preference and posts
 * OnCachedMessageDraftEvent.
 */
package com.talnetec.ixvaren.ui.message.classroom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.SwitchButton;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.ClassroomBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.ClassroomDao;
import com.talnetec.ixvaren.local.data.ClassroomMessageDao;
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.model.ClassroomMessage;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateClassroomAndClassroomMessageEvent;
import com.talnetec.ixvaren.ui.message.event.OnCachedMessageDraftEvent;
import com.talnetec.ixvaren.util.CommonOperation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClassroomDetailActivity extends BaseHeaderActivity {
	private Classroom serving;

	private TextView tvServingName;

	private TextView mTvServingCreatorClickable;

	private TextView mTvServingSchoole;

	private TextView mTvServingContent;

	private ImageView mIvLogo;

	private LinearLayout mLlOperation;

	private BizDataAsyncTask<ClassroomMessage> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_serving_detail);
		setHeaderCenterTextRes(R.string.classroom_detail);
		Intent intent = getIntent();
		// The extra is deserialized into a separate object, so changes made elsewhere reach this
		// screen only through the event handler below.
		serving = (Classroom) intent.getSerializableExtra("classroom");
		// init must run first because setServingData writes to the views that init looks up.
		init();
		setServingData();
	}

	private final void init() {
		if (serving.isSubscribed()) {
			setHeaderRightTextRes(R.string.exit_classroom);
		} else {
			setHeaderRightTextRes(R.string.join_classroom);
		}

		mIvLogo = (ImageView) findViewById(R.id.iv_serving_detail_logo);

		tvServingName = (TextView) findViewById(R.id.tv_serving_detail_name);
		mTvServingCreatorClickable = (TextView) findViewById(R.id.tv_serving_master_clickable);
		mTvServingSchoole = (TextView) findViewById(R.id.tv_serving_schoole);
		mTvServingContent = (TextView) findViewById(R.id.tv_serving_detail_content);

		mTvServingCreatorClickable.setOnClickListener(this);

		mLlOperation = (LinearLayout) findViewById(R.id.ll_operation);

		SwitchButton switchButton = (SwitchButton) findViewById(R.id.switch_new_pl_notice);
		// The switch starts from the cached preference for this classroom id and writes each
		// change straight back.
		switchButton.setChecked(AppLocalCache.getClassroomIfNotify(serving.getId()));
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppLocalCache.saveClassroomIfNotify(serving.getId(), isChecked);
				// Posted after the save, so subscribers read the new preference.
				EventBus.getDefault().post(new OnCachedMessageDraftEvent());
			}
		});

	}

	@Override
	protected boolean needRegisterEventBus() {
		// Returning true registers this activity for the Subscribe handler at the bottom.
		return true;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_serving_master_clickable:
			// Opens the profile of the classroom's creator, identified by its maker id.
			CommonOperation.showUserInfo(serving.getMakerId(), this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onClickHeaderRight() {
		// Chooses the action from the current flag, which a finished task has already updated.
		if (serving.isSubscribed()) {
			unsubscribe();
		} else {
			subscribe();
		}
	}

	private void subscribe() {
		task = new BizDataAsyncTask<ClassroomMessage>(getSimpleLoadingView()) {

			@Override
			protected ClassroomMessage doExecute() throws ZYException, BizFailure {
				int userId = App.getCurrentUser().getId();
				int servingId = serving.getId();

				// If this call throws, the classroom keeps its unsubscribed state both in memory
				// and in storage.
				ClassroomMessage lastMessage = ClassroomBiz.subscribe(serving.getId(), userId);

				serving.setSubscribed(true);
				serving.setSubCount(serving.getSubCount() + 1);
				// The unread count is set to 1 whether or not a last message came back.
				serving.setNewMessageCount(1);
				if (lastMessage != null) {
					serving.setLastMessage(lastMessage);
					serving.setModifyTime(lastMessage.getMakeDate());
					ClassroomMessageDao.getInstance().insertOrUpdateServingMessage(lastMessage, servingId);
				}

				ClassroomDao.getInstance().insertOrUpdateServing(serving);

				return lastMessage;
			}

			@Override
			protected void onExecuteSucceeded(
					ClassroomMessage dataLoaded) {
				// The UI is not touched here; the posted event reaches this activity's own
				// subscriber, which redraws the header and panel.
				EventBus.getDefault().post(new InsertOrUpdateClassroomAndClassroomMessageEvent(serving, null));
			}
		};

		task.execute();
	}

	private void unsubscribe() {
		task = new BizDataAsyncTask<ClassroomMessage>(getSimpleLoadingView()) {

			@Override
			protected ClassroomMessage doExecute() throws ZYException, BizFailure {
				int userId = App.getCurrentUser().getId();
				int servingId = serving.getId();

				ClassroomBiz.unSubscribe(serving.getId(), userId);

				// Messages and the classroom row are deleted before the in-memory flag and count
				// change, so a failing delete leaves the object still marked subscribed.
				ClassroomMessageDao.getInstance().deleteServingMessages(servingId);

				ClassroomDao.getInstance().deleteServing(servingId);
				
				serving.setSubscribed(false);
				serving.setSubCount(serving.getSubCount() - 1);

				return null;
			}

			@Override
			protected void onExecuteSucceeded(
					ClassroomMessage dataLoaded) {
				EventBus.getDefault().post(new InsertOrUpdateClassroomAndClassroomMessageEvent(serving, null));
			}
		};

		task.execute();
	}

	private final void setServingData() {
		// Subscribed classrooms show the operation panel; otherwise it is INVISIBLE, which keeps
		// its layout space.
		if (serving.isSubscribed()) {
			tvHeaderRight.setText(R.string.exit_classroom);
			mLlOperation.setVisibility(View.VISIBLE);
		} else {
			tvHeaderRight.setText(R.string.join_classroom);
			mLlOperation.setVisibility(View.INVISIBLE);
		}

		// The default logo is passed for both fallback image arguments.
		LoadImageUtil.loadImage(this, serving.getLogo(), R.drawable.default_serving_logo, R.drawable.default_serving_logo, mIvLogo);
		tvServingName.setText(serving.getName());
		mTvServingContent.setText(getString(R.string.classroom_content) + serving.getRemark());
		mTvServingSchoole.setText(getString(R.string.schoole) + serving.getOrgName());
		mTvServingCreatorClickable.setText(getString(R.string.creator) + serving.getMakerName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The task is null if the user never pressed the header button; true asks for the running
		// task to be interrupted.
		if (task != null)
			task.cancel(true);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInsertOrUpdateAndClassromMessageEvent(InsertOrUpdateClassroomAndClassroomMessageEvent event) {
		Classroom classroom = event.getClassroom();
		// Events without a classroom are ignored.
		if (classroom == null)
			return;

		// Events for other classrooms are ignored; a match is found with equals, not by identity.
		if (!serving.equals(classroom)) {
			return;
		}
		// Adopts the incoming instance so that later joins and leaves start from its fields.
		serving = classroom;
		setServingData();
	}
}
