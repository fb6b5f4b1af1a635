/*
 * An adapter that draws each Classroom as a row with a logo, a name, an organization name, a
 * subscriber count and a subscribe or unsubscribe button. A button tap runs subscribe or
 * unsubscribe in a BizDataAsyncTask. The task calls the server through ClassroomBiz, changes the
 * shared Classroom object, and writes the result to the local DAOs. On success it redraws the list
 * and posts an InsertOrUpdateClassroomAndClassroomMessageEvent so that other screens can pick up
 * the change. A row tap opens the message screen for subscribed classrooms and the detail screen
 * for the rest.
 */
package com.talnetec.ixvaren.ui.message.classroom;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.ClassroomBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.ClassroomDao;
import com.talnetec.ixvaren.local.data.ClassroomMessageDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.model.ClassroomMessage;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateClassroomAndClassroomMessageEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ClassroomAdapter extends ZYAdapter {

	/**
	 * Caches the row's child views in the view tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	private class Holder {
		ImageView ivServingLogo = null;

		TextView tvServingName = null;

		TextView tvSubCount = null;

		TextView tvOrgName = null;

		Button btnServing = null;
	}

	/**
	 * This is the same list reference handed to the superclass, so changes the host makes in place
	 * show up after notifyDataSetChanged.
	 */
	private List<BaseModel> baseModels;

	private SimpleLoadingView waitingView;

	public ClassroomAdapter(List<BaseModel> models, Activity context) {
		super(models, context);
		this.baseModels = models;
	}

	@Override
	public View getView(int arg0, View view, ViewGroup arg2) {
		Holder holder = null;
		// A null view means a new row must be inflated; otherwise a recycled row's cached holder
		// is reused.
		if (view == null) {
			view = View.inflate(context, R.layout.item_serving, null);
			holder = new Holder();
			holder.ivServingLogo = (ImageView) view.findViewById(R.id.iv_serving_item_logo);
			holder.tvServingName = (TextView) view.findViewById(R.id.tv_serving_name);
			holder.tvSubCount = (TextView) view.findViewById(R.id.tv_sub_count);
			holder.tvOrgName = (TextView) view.findViewById(R.id.tv_org_name);

			holder.btnServing = (Button) view.findViewById(R.id.btn_serving_item_state);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		// Assumes every item is a Classroom; any other BaseModel subclass would throw
		// ClassCastException here.
		final Classroom serving = (Classroom) baseModels.get(arg0);
		// With an empty logo no image load starts, so the default logo is shown instead.
		if (!StringUtil.isEmpty(serving.getLogo())) {
			LoadImageUtil.loadImage(context, serving.getLogo(), R.drawable.default_serving_logo, R.drawable.default_serving_logo, holder.ivServingLogo);
		} else {
			holder.ivServingLogo.setImageResource(R.drawable.default_serving_logo);
		}
		
		holder.tvServingName.setText(serving.getName());
		holder.tvOrgName.setText(serving.getOrgName());

		// The count is wrapped in an HTML font tag so only the number is red, followed by the
		// localized suffix; for example, subCount 12 gives a red "12" and then the suffix text.
		holder.tvSubCount.setText(Html.fromHtml("<font color='#a91000'>" + serving.getSubCount() + "</font>" + context.getString(R.string.person_sub1)));

		if (serving.isSubscribed()) {
			holder.btnServing.setBackgroundResource(R.drawable.btn_unsubscribe_selector);
			holder.btnServing.setText(R.string.tuiding1);

		} else {
			holder.btnServing.setBackgroundResource(R.drawable.btn_subscribe_selector);
			holder.btnServing.setText(R.string.dingyue1);
		}

		// The listener is set again on every bind so that it captures this position's classroom; a
		// recycled row would otherwise act on the item it showed before.
		holder.btnServing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (serving.isSubscribed()) {
					unsubscribe(serving);
				} else {
					subscribe(serving);
				}
			}
		});
		

		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is read at click time, so once a subscribe succeeds, the same row opens
				// the message screen.
				if (serving.isSubscribed()) {
					Intent intent = new Intent(context, ClassroomMessageActivity1.class);
					intent.putExtra("classroom", serving);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context, ClassroomDetailActivity.class);
					intent.putExtra("classroom", serving);
					context.startActivity(intent);
				}
			}
		});


		return view;
	}

	private void subscribe(final Classroom serving) {
		new BizDataAsyncTask<ClassroomMessage>(getSimpleLoadingView()) {

			@Override
			protected ClassroomMessage doExecute() throws ZYException, BizFailure {
				int userId = App.getCurrentUser().getId();
				int servingId = serving.getId();

				// The server call comes first; if it throws, none of the local fields or tables
				// below are changed.
				ClassroomMessage lastMessage = ClassroomBiz.subscribe(serving.getId(), userId);
				
				serving.setSubscribed(true);
				serving.setSubCount(serving.getSubCount() + 1);
				// The unread count is set to 1 whether or not the server returned a last message.
				serving.setNewMessageCount(1);
				// With a null last message, no message row is stored and the modify time stays as
				// it was.
				if (lastMessage != null) {
					serving.setLastMessage(lastMessage);
					serving.setModifyTime(lastMessage.getMakeDate());
					ClassroomMessageDao.getInstance().insertOrUpdateServingMessage(lastMessage, servingId);
				}
				
				// The classroom is saved after its fields are updated, so the stored row holds the
				// new flag and count.
				ClassroomDao.getInstance().insertOrUpdateServing(serving);

				return lastMessage;
			}

			@Override
			protected void onExecuteSucceeded(
					ClassroomMessage dataLoaded) {
				notifyDataSetChanged();
				// The event carries the same mutated object, so listeners matching it by equality
				// receive the updated state.
				EventBus.getDefault().post(new InsertOrUpdateClassroomAndClassroomMessageEvent(serving, null));
			}
		}.execute();
	}

	private void unsubscribe(final Classroom serving) {
		new BizDataAsyncTask<ClassroomMessage>(getSimpleLoadingView()) {

			@Override
			protected ClassroomMessage doExecute() throws ZYException, BizFailure {
				int userId = App.getCurrentUser().getId();
				int servingId = serving.getId();

				// Unsubscribe order: server call, delete the classroom's cached messages, change
				// the in-memory flag and count (5 becomes 4), then delete the classroom row.
				ClassroomBiz.unSubscribe(serving.getId(), userId);

				ClassroomMessageDao.getInstance().deleteServingMessages(servingId);
				
				serving.setSubscribed(false);
				serving.setSubCount(serving.getSubCount() - 1);
				
				ClassroomDao.getInstance().deleteServing(servingId);

				return null;
			}

			@Override
			protected void onExecuteSucceeded(
					ClassroomMessage dataLoaded) {
				EventBus.getDefault().post(new InsertOrUpdateClassroomAndClassroomMessageEvent(serving, null));
				notifyDataSetChanged();
			}

		}.execute();
	}

	@Override
	public SimpleLoadingView getSimpleLoadingView() {
		// Falls back to the base loading view only when none was injected through
		// setSimpleLoadingView.
		if (waitingView == null)
			waitingView = super.getSimpleLoadingView();
		return waitingView;
	}

	public void setSimpleLoadingView(SimpleLoadingView waitingView) {
		this.waitingView = waitingView;
	}

}
