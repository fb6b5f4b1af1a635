/*
 * Shows one meeting and lets the user switch its new-message notifications on or off. onCreate
 * reads the Meeting from the intent, then init looks up the views and sets up the switch, and
 * setMeetingData fills the views; init must run first because setMeetingData writes into the views
 * it finds. The meeting field is shared by every handler: the event handler swaps in a newer equal
 * copy and redraws, or closes the screen when that meeting is deleted. Tapping the creator line
 * opens that user's profile.
 */
package com.talnetec.ixvaren.ui.message.meeting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.SwitchButton;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateMeetingAndMeetingMessageEvent;
import com.talnetec.ixvaren.ui.message.event.OnCachedMessageDraftEvent;
import com.talnetec.ixvaren.util.CommonOperation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Detail screen for one meeting passed in the "meeting" extra: time, address, creator, remark and
 * its state, with the switch for its new-message notifications.
 */
public class MeetingDetailActivity extends BaseHeaderActivity {
	/**
	 * Read from the intent in onCreate and later replaced by equal copies from update events;
	 * nearly every method dereferences it, so the screen relies on the "meeting" extra being
	 * present.
	 */
	private Meeting meeting;

	private ImageView ivLogo;

	private TextView tvName;

	private TextView tvBeginTime;

	private TextView tvEndTime;

	private TextView tvAddress;

	private TextView tvCreatorClickable;

	private TextView tvRemark;

	private TextView tvState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meeting_detail);
		setHeaderCenterTextRes(R.string.meeting_detail);
		// Read before init, because init needs the meeting id to set up the notification switch.
		meeting = (Meeting) getIntent().getSerializableExtra("meeting");
		init();
		setMeetingData();
	}

	private void init() {
		ivLogo = (ImageView) findViewById(R.id.iv_meeting_logo);
		tvName = (TextView) findViewById(R.id.tv_meeting_name);
		tvBeginTime = (TextView) findViewById(R.id.tv_meeting_begin_time);
		tvEndTime = (TextView) findViewById(R.id.tv_meeting_end_time);
		tvAddress = (TextView) findViewById(R.id.tv_meeting_address);
		tvCreatorClickable = (TextView) findViewById(R.id.tv_meeting_creator_clickable);
		tvRemark = (TextView) findViewById(R.id.tv_meeting_remark);
		tvState = (TextView) findViewById(R.id.tv_meeting_state);

		// Clicks reach onClick below, which first lets the base class handle them.
		tvCreatorClickable.setOnClickListener(this);

		SwitchButton switchButton = (SwitchButton) findViewById(R.id.switch_new_pl_notice);
		// The notification switch is kept per meeting id in the local cache.
		switchButton.setChecked(AppLocalCache.getMeetingIfNotify(meeting.getId()));
		// The listener is attached after setChecked, so the initial state read from the cache is
		// not written back and posts no event.
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppLocalCache.saveMeetingIfNotify(meeting.getId(), isChecked);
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
		case R.id.tv_meeting_creator_clickable:
			// Uses the creator id of the current meeting field, so it follows any update received
			// since the screen opened.
			CommonOperation.showUserInfo(meeting.getCreatorId(), this);
			break;
		default:
			break;
		}
	}

	/**
	 * Redraws every view from the current meeting field, so it can be called again after an
	 * update. Begin and end times pass through DatetimeUtil.toTimeString into their format
	 * strings.
	 */
	private void setMeetingData() {
		LoadImageUtil.loadImage(this, meeting.getLogo(), R.drawable.default_serving_logo, R.drawable.default_serving_logo, ivLogo);
		tvName.setText(meeting.getName());
		tvBeginTime.setText(getString(R.string.meeting_begin_time, DatetimeUtil.toTimeString(meeting.getBeginTime())));
		tvEndTime.setText(getString(R.string.meeting_end_time, DatetimeUtil.toTimeString(meeting.getEndTime())));
		tvAddress.setText(getString(R.string.meeting_address, meeting.getAddress()));
		// The creator label is joined by plain concatenation rather than passed as a format
		// argument like the other lines.
		tvCreatorClickable.setText(getString(R.string.creator) + meeting.getCreatorName());
		tvRemark.setText(getString(R.string.meeting_remark, meeting.getRemark()));
		tvState.setText(meeting.getStateStringRes());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInsertOrUpdateMeetingAndMeetingMessageEvent(InsertOrUpdateMeetingAndMeetingMessageEvent event) {
		Meeting newMeeting = event.getMeeting();
		// Matching uses Meeting.equals, so updates for any other meeting are ignored.
		if (newMeeting == null || !meeting.equals(newMeeting))
			return;

		// A deleted meeting closes the screen; any other change redraws it.
		if (event.getExtraAction() == ExtraAction.DELETE_MEETING) {
			finish();
			return;
		}
		// Replacing the field also makes later creator clicks and switch toggles use the updated
		// copy.
		meeting = newMeeting;
		setMeetingData();
	}
}
