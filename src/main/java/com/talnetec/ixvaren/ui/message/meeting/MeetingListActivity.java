/*
 * Loads every meeting of one meeting app into a list and keeps that list in step with update
 * events. onCreate reads the app id, wires the ListView to an adapter built on the meetingList
 * field, and starts the load. The activity and the adapter share that one list instance, so every
 * change is made in place and followed by notifyDataSetChanged. The background task replaces the
 * whole contents on success, while the event handler replaces or removes single entries. Tapping a
 * row opens either the message screen or the detail screen for that meeting, depending on whether
 * it is subscribed.
 */
package com.talnetec.ixvaren.ui.message.meeting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.MeetingBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateMeetingAndMeetingMessageEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the meetings of the meeting app given in "app_id". A tap opens a followed meeting's
 * messages, any other meeting's details.
 */
public class MeetingListActivity extends BaseHeaderActivity {

	/**
	 * getStringExtra gives null when the extra is absent, and that null is then passed on as the
	 * last argument of the request.
	 */
	private String appId;

	private ListView lv;

	/**
	 * The adapter is given this very instance and the field is never reassigned, so the adapter
	 * keeps seeing every change.
	 */
	private List<BaseModel> meetingList = new ArrayList<BaseModel>();

	/**
	 * Created once in onCreate; both the load and the event handler call notifyDataSetChanged on
	 * it after changing the list.
	 */
	private MeetingAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meeting_list);
		setHeaderCenterTextRes(R.string.app_meeting);
		appId = getIntent().getStringExtra("app_id");

		lv = (ListView) findViewById(R.id.lv_meeting);
		// The empty view appears while the list has no items, which covers the time before the
		// load finishes and a load that fails.
		lv.setEmptyView(findViewById(R.id.tv_empty_meeting));
		adapter = new MeetingAdapter(meetingList, this);
		lv.setAdapter(adapter);

		getAllMeetings();
	}

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}

	private void getAllMeetings() {
		// No failure override is given, so a failed request leaves the list unchanged and its
		// handling is left to BizDataAsyncTask.
		new BizDataAsyncTask<List<BaseModel>>(getSimpleLoadingView()) {
			@Override
			protected List<BaseModel> doExecute() throws ZYException, BizFailure {
				// As in the serving list, max id 0, an empty name and Integer.MAX_VALUE per page
				// fetch every meeting in one request; type 0 asks for no particular category.
				return MeetingBiz.retrieveServings(App.getCurrentUser().getId(), true, 0, "",
						Integer.MAX_VALUE, 0, appId);
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> data) {
				// Clear and addAll keep the same list object, so the adapter's reference stays
				// valid.
				meetingList.clear();
				meetingList.addAll(data);
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	/**
	 * Keeps a listed meeting in step with changes made elsewhere (join state, follow, deletion).
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInsertOrUpdateMeetingAndMeetingMessageEvent(InsertOrUpdateMeetingAndMeetingMessageEvent event) {
		Meeting meeting = event.getMeeting();
		if (meeting == null)
			return;

		// indexOf relies on Meeting.equals. A meeting not already in the list is ignored rather
		// than added.
		int index = meetingList.indexOf(meeting);
		if (index == -1)
			return;

		if (event.getExtraAction() == ExtraAction.DELETE_MEETING) {
			// Removes by position, using the index found above.
			meetingList.remove(index);
		} else {
			// Stores the event's copy, so a later tap passes the updated meeting to the next
			// screen.
			meetingList.set(index, meeting);
		}
		adapter.notifyDataSetChanged();
	}

	private static class MeetingAdapter extends ZYAdapter {

		/**
		 * Caches the row's views in the row's tag, so a recycled row skips the findViewById
		 * lookups.
		 */
		private class Holder {
			ImageView ivLogo;
			TextView tvName;
			TextView tvTime;
			TextView tvAddress;
			TextView tvState;
		}

		MeetingAdapter(List<BaseModel> models, Context context) {
			super(models, context);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Holder holder;
			if (view == null) {
				view = View.inflate(context, R.layout.item_meeting, null);
				holder = new Holder();
				holder.ivLogo = (ImageView) view.findViewById(R.id.iv_meeting_logo);
				holder.tvName = (TextView) view.findViewById(R.id.tv_meeting_name);
				holder.tvTime = (TextView) view.findViewById(R.id.tv_meeting_begin_time);
				holder.tvAddress = (TextView) view.findViewById(R.id.tv_meeting_address);
				holder.tvState = (TextView) view.findViewById(R.id.tv_meeting_state);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			// Declared final so the click listener captures this row's meeting. The listener is
			// set again on every bind because the row view may be recycled for another position.
			final Meeting meeting = (Meeting) baseModelList.get(position);
			LoadImageUtil.loadImage(context, meeting.getLogo(), R.drawable.default_serving_logo, R.drawable.default_serving_logo, holder.ivLogo);
			holder.tvName.setText(meeting.getName());
			holder.tvTime.setText(context.getString(R.string.meeting_begin_time, DatetimeUtil.toTimeString(meeting.getBeginTime())));
			holder.tvAddress.setText(context.getString(R.string.meeting_address, meeting.getAddress()));
			holder.tvState.setText(meeting.getStateStringRes());

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					// The subscription state is read when the row is tapped, so it reflects any
					// update already stored in the list.
					if (meeting.isSubscribed()) {
						intent = new Intent(context, MeetingMessageActivity1.class);
					} else {
						intent = new Intent(context, MeetingDetailActivity.class);
					}
					intent.putExtra("meeting", meeting);
					context.startActivity(intent);
				}
			});

			return view;
		}
	}
}
