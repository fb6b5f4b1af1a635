/*
 * Shows one serving from the intent. From this screen the user can open the maker's profile,
 * toggle notifications, and subscribe or unsubscribe with the header's right button. onCreate
 * reads the serving before init and setServingData, since both read it. Subscribe and unsubscribe
 * run as a BizDataAsyncTask stored in task, so onDestroy can cancel it. On success they post an
 * update event that this activity also receives, and its handler swaps in the event's serving and
 * calls setServingData. The screen therefore refreshes through that event rather than directly.
 */
package com.talnetec.ixvaren.ui.message.serving;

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
import com.talnetec.ixvaren.api.biz.ServingBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.ServingDao;
import com.talnetec.ixvaren.local.data.ServingMessageDao;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.ServingMessage;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateServingAndServingMessageEvent;
import com.talnetec.ixvaren.ui.message.event.OnCachedMessageDraftEvent;
import com.talnetec.ixvaren.util.CommonOperation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Detail screen for one serving passed in the "serving" extra; the header button subscribes to it
 * or unsubscribes from it.
 */
public class ServingDetailActivity extends BaseHeaderActivity {
	/**
	 * Replaced by equal copies from update events; onClickHeaderRight reads its state to choose
	 * between subscribe and unsubscribe.
	 */
	private Serving serving;

	private TextView tvServingName;

	private TextView mTvServingCreatorClickable;

	private TextView mTvServingSchoole;

	private TextView mTvServingContent;

	private ImageView mIvLogo;

	private LinearLayout mLlOperation;

	/**
	 * Holds only the most recent task; a new header click overwrites it, so onDestroy cancels only
	 * that one.
	 */
	private BizDataAsyncTask<ServingMessage> task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_serving_detail);
		setHeaderCenterTextRes(R.string.serving_detail);
		Intent intent = getIntent();
		// Read before init, because init needs the serving id to set up the switch.
		serving = (Serving) intent.getSerializableExtra("serving");
		init();
		setServingData();
	}

	private final void init() {
		mIvLogo = (ImageView) findViewById(R.id.iv_serving_detail_logo);

		tvServingName = (TextView) findViewById(R.id.tv_serving_detail_name);
		mTvServingCreatorClickable = (TextView) findViewById(R.id.tv_serving_master_clickable);
		mTvServingSchoole = (TextView) findViewById(R.id.tv_serving_schoole);
		mTvServingContent = (TextView) findViewById(R.id.tv_serving_detail_content);

		// Clicks reach onClick below.
		mTvServingCreatorClickable.setOnClickListener(this);

		mLlOperation = (LinearLayout) findViewById(R.id.ll_operation);

		SwitchButton switchButton = (SwitchButton) findViewById(R.id.switch_new_pl_notice);
		// The notification switch is kept per serving id in the local cache.
		switchButton.setChecked(AppLocalCache.getServingIfNotify(serving.getId()));
		// The listener is attached after setChecked, so the initial value read from the cache is
		// not written back.
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppLocalCache.saveServingIfNotify(serving.getId(), isChecked);
				// Posted after the save, so a subscriber that reads the cache sees the new value.
				EventBus.getDefault().post(new OnCachedMessageDraftEvent());
			}
		});
	}

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_serving_master_clickable:
			CommonOperation.showUserInfo(serving.getMakerId(), this);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onClickHeaderRight() {
		if (serving.isSubscribed()) {
			unsubscribe();
		} else {
			subscribe();
		}
	}

	/**
	 * Same sequence as the serving list: remote subscribe first, then model update and local
	 * persistence.
	 */
	private void subscribe() {
		task = new BizDataAsyncTask<ServingMessage>(getSimpleLoadingView()) {

			@Override
			protected ServingMessage doExecute() throws ZYException, BizFailure {
				int userId = App.getCurrentUser().getId();
				int servingId = serving.getId();

				// If the remote call throws, the serving and the local tables stay as they were.
				ServingMessage lastMessage = ServingBiz.subscribe(serving.getId(), userId);

				serving.setSubscribed(true);
				serving.setSubCount(serving.getSubCount() + 1);
				// Without a last message, only the serving row itself is saved locally.
				if (lastMessage != null) {
					serving.setLastMessage(lastMessage);
					serving.setModifyTime(lastMessage.getMakeDate());
					ServingMessageDao.getInstance().insertOrUpdateServingMessage(lastMessage, servingId);
				}

				ServingDao.getInstance().insertOrUpdateServing(serving);

				return lastMessage;
			}

			@Override
			protected void onExecuteSucceeded(ServingMessage dataLoaded) {
				// The redraw happens through this event: the handler below receives the same
				// serving, finds it equal and calls setServingData.
				EventBus.getDefault().post(new InsertOrUpdateServingAndServingMessageEvent(serving, null));
			}
		};

		task.execute();
	}

	private void unsubscribe() {
		task = new BizDataAsyncTask<ServingMessage>(getSimpleLoadingView()) {

			@Override
			protected ServingMessage doExecute() throws ZYException, BizFailure {
				int userId = App.getCurrentUser().getId();
				int servingId = serving.getId();

				ServingBiz.unSubscribe(serving.getId(), userId);

				ServingMessageDao.getInstance().deleteServingMessages(servingId);
				ServingDao.getInstance().deleteServing(servingId);

				// Here the in-memory state changes inside the background work, after the local
				// deletes. For example, 10 subscribers becomes 9.
				serving.setSubscribed(false);
				serving.setSubCount(serving.getSubCount() - 1);

				return null;
			}

			@Override
			protected void onExecuteSucceeded(ServingMessage dataLoaded) {
				// As with subscribe, the event handler is what redraws the header and operation
				// area.
				EventBus.getDefault().post(new InsertOrUpdateServingAndServingMessageEvent(serving, null));
			}
		};

		task.execute();
	}

	/**
	 * A subscribed serving that cannot be unfollowed shows no header button, as in the serving
	 * list.
	 */
	private final void setServingData() {
		if (serving.isSubscribed()) {
			tvHeaderRight.setText(R.string.tuiding);
			tvHeaderRight.setVisibility(serving.canUnfollow() ? View.VISIBLE : View.INVISIBLE);
			// The operation area is visible only while the serving is subscribed.
			mLlOperation.setVisibility(View.VISIBLE);
		} else {
			tvHeaderRight.setText(R.string.dingyue);
			tvHeaderRight.setVisibility(View.VISIBLE);
			mLlOperation.setVisibility(View.INVISIBLE);
		}

		// Fills the text fields by concatenating each label string with the serving's value.
		LoadImageUtil.loadImage(this, serving.getLogo(), R.drawable.default_serving_logo, R.drawable.default_serving_logo, mIvLogo);
		tvServingName.setText(serving.getName());
		mTvServingContent.setText(getString(R.string.serving_content) + serving.getRemark());
		mTvServingSchoole.setText(getString(R.string.schoole) + serving.getOrgName());
		mTvServingCreatorClickable.setText(getString(R.string.creator) + serving.getMakerName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// task is null when no header click has happened, so the check is needed before
		// cancelling.
		if (task != null)
			task.cancel(true);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInsertOrUpdateServingAndServingMessageEvent(InsertOrUpdateServingAndServingMessageEvent event) {
		Serving newServing = event.getServing();
		if (newServing == null)
			return;

		// Compared with Serving.equals, so updates for other servings are ignored.
		if (!serving.equals(newServing)) {
			return;
		}
		serving = newServing;
		setServingData();
	}
}
