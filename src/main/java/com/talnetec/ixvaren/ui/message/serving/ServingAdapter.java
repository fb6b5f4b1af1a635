/*
 * Binds Serving rows and subscribes to or unsubscribes from a serving straight from its row.
 * getView fills a recycled row from the Serving at that position and attaches listeners that
 * capture that object. The row button runs subscribe or unsubscribe, each a background task that
 * calls ServingBiz, changes the Serving in place and updates the ServingDao and ServingMessageDao
 * tables. On success it posts an InsertOrUpdateServingAndServingMessageEvent and redraws. Because
 * the Serving objects are the ones in baseModelList, changes made in place show on the next redraw
 * without replacing list entries.
 */
package com.talnetec.ixvaren.ui.message.serving;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.ServingBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.ServingDao;
import com.talnetec.ixvaren.local.data.ServingMessageDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.ServingMessage;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateServingAndServingMessageEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Adapter for a flat list of serving rows (the search results of the serving list); each row's
 * button subscribes or unsubscribes, and a tap opens messages or details depending on the
 * subscription state.
 */
public class ServingAdapter extends ZYAdapter {

	/**
	 * Caches the row's views in the row's tag so recycled rows skip the lookups.
	 */
	private class Holder {
		ImageView ivServingLogo = null;

		TextView tvServingName = null;

		TextView tvSubCount = null;

		TextView tvOrgName = null;

		Button btnServing = null;
	}

	public ServingAdapter(List<BaseModel> models, Context context) {
		super(models, context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;
		if (view == null) {
			view = View.inflate(context, R.layout.item_serving_1, null);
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

		// Declared final so both click listeners capture this row's serving. They are set again on
		// every bind because rows are recycled.
		final Serving serving = (Serving) baseModelList.get(position);
		// An empty logo shows the default image directly instead of making an image request.
		if (!StringUtil.isEmpty(serving.getLogo())) {
			LoadImageUtil.loadImage(context, serving.getLogo(), R.drawable.default_serving_logo, R.drawable.default_serving_logo, holder.ivServingLogo);
		} else {
			holder.ivServingLogo.setImageResource(R.drawable.default_serving_logo);
		}

		holder.tvServingName.setText(serving.getName());
		holder.tvOrgName.setText(serving.getOrgName());
		// Only the number is wrapped in a coloured font tag. For example, 12 gives "<font
		// color='#a91000'>12</font>" followed by the person_sub text.
		holder.tvSubCount.setText(Html.fromHtml("<font color='#a91000'>" + serving.getSubCount() + "</font>" + context.getString(R.string.person_sub)));

		if (serving.isSubscribed()) {
			holder.btnServing.setBackgroundResource(R.drawable.btn_unsubscribe_selector);
			holder.btnServing.setText(R.string.tuiding);
			// A subscribed serving that cannot be unfollowed keeps the row's layout but hides the
			// button.
			holder.btnServing.setVisibility(serving.canUnfollow() ? View.VISIBLE : View.INVISIBLE);
		} else {
			// Visibility is reset here because a recycled row may still be INVISIBLE from a
			// subscribed serving that cannot be unfollowed.
			holder.btnServing.setVisibility(View.VISIBLE);
			holder.btnServing.setBackgroundResource(R.drawable.btn_subscribe_selector);
			holder.btnServing.setText(R.string.dingyue);
		}

		holder.btnServing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The state is read at click time, so a second tap after a finished subscribe
				// leads to unsubscribe.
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
				Intent intent;
				if (serving.isSubscribed()) {
					intent = new Intent(context, ServingMessageActivity1.class);
				} else {
					intent = new Intent(context, ServingDetailActivity.class);
				}
				intent.putExtra("serving", serving);
				context.startActivity(intent);
			}
		});

		return view;
	}

	private void subscribe(final Serving serving) {
		new BizDataAsyncTask<ServingMessage>(getSimpleLoadingView()) {

			@Override
			protected ServingMessage doExecute() throws ZYException, BizFailure {
				int userId = App.getCurrentUser().getId();
				int servingId = serving.getId();

				// The remote call comes first. If it throws, none of the in-memory or local
				// changes below take place.
				ServingMessage lastMessage = ServingBiz.subscribe(servingId, userId);
				serving.setSubscribed(true);
				// Counted locally rather than re-fetched; for example, 5 subscribers becomes 6.
				serving.setSubCount(serving.getSubCount() + 1);
				// When the server returns no last message, only the serving row is saved locally.
				if (lastMessage != null) {
					serving.setLastMessage(lastMessage);
					serving.setModifyTime(lastMessage.getMakeDate());
					ServingMessageDao.getInstance().insertOrUpdateServingMessage(lastMessage, servingId);
				}
				ServingDao.getInstance().insertOrUpdateServing(serving);

				return lastMessage;
			}

			@Override
			protected void onExecuteSucceeded(ServingMessage data) {
				// The event carries the changed serving and a null message, and the redraw then
				// picks up the new button state.
				EventBus.getDefault().post(new InsertOrUpdateServingAndServingMessageEvent(serving, null));
				notifyDataSetChanged();
			}
		}.execute();
	}

	private void unsubscribe(final Serving serving) {
		new BizDataAsyncTask<ServingMessage>(getSimpleLoadingView()) {

			@Override
			protected ServingMessage doExecute() throws ZYException, BizFailure {
				int userId = App.getCurrentUser().getId();
				int servingId = serving.getId();

				// The remote unsubscribe comes first, then the serving's local messages and the
				// serving row are deleted.
				ServingBiz.unSubscribe(servingId, userId);
				ServingMessageDao.getInstance().deleteServingMessages(servingId);
				ServingDao.getInstance().deleteServing(servingId);

				return null;
			}

			@Override
			protected void onExecuteSucceeded(ServingMessage data) {
				// Unlike subscribe, the in-memory state changes here on success, so a failed
				// request leaves the row showing as subscribed. For example, 6 subscribers becomes
				// 5.
				serving.setSubscribed(false);
				serving.setSubCount(serving.getSubCount() - 1);

				EventBus.getDefault().post(new InsertOrUpdateServingAndServingMessageEvent(serving, null));
				notifyDataSetChanged();
			}
		}.execute();
	}
}
