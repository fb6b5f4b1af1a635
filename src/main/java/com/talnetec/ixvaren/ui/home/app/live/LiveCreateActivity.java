/*
 * A form that creates a live room or, when a "live_video_info" extra is present, edits that room.
 * The start time is kept in one Calendar: it is set from now or from the stored start, changed by
 * the date and time pickers, and sent in seconds. Picking a cover image goes through
 * SelectImageUtil, and the result comes back as an EventBus event matched by requesterId. Submit
 * checks the title, then uploads the image if needed and creates or updates the room in a
 * background task.
 */
package com.talnetec.ixvaren.ui.home.app.live;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.utils.image.select.SelectImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageSingleEvent;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.LiveBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.LiveRoom;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.model.LiveVideoInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveCreateActivity extends BaseHeaderActivity {
	private LiveVideoInfo info;
	private File iconLocalFile;
	private ImageView ivIcon;
	private TextView tvSubmit;
	private EditText edtLiveStartDate;
	private EditText edtLiveStartTime;
	private EditText edtLiveTitle;
	private EditText edtLiveDesc;

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}

	/**
	 * These formats only fill the text fields; calendar, not the text, is the value that is sent.
	 */
	private SimpleDateFormat sfDate = new SimpleDateFormat("yyyy:MM:dd");
	private SimpleDateFormat sfTime = new SimpleDateFormat("HH:mm:ss");

	private Calendar calendar;
	private File curCameraImage;
	private long requesterId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_create);
		info = (LiveVideoInfo) getIntent().getSerializableExtra(
				"live_video_info");
		setHeaderCenterTextRes(info == null ? R.string.create_live
				: R.string.edit_live);
		init();
	}

	private void init() {
		// The cover area is as tall as the screen width minus twice double_common_margin, e.g.
		// 1080 - 2 * 32 = 1016 px.
		findViewById(R.id.rl_icon_container)
				.setLayoutParams(
						new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, App
								.getScreenWidth()
								- getResources()
										.getDimensionPixelSize(
												R.dimen.double_common_margin)
								* 2));
		ivIcon = (ImageView) this.findViewById(R.id.iv_icon);
		tvSubmit = (TextView) this.findViewById(R.id.tv_create);
		edtLiveTitle = (EditText) findViewById(R.id.edt_live_title);
		edtLiveDesc = (EditText) findViewById(R.id.edt_live_desc);
		edtLiveStartDate = (EditText) findViewById(R.id.edt_live_start_date);
		edtLiveStartTime = (EditText) findViewById(R.id.edt_live_start_time);
		if (info != null) {
			LoadImageUtil.loadImage(this, info.getThumbImageUrl(),
					R.drawable.icon_create_group,
					R.drawable.icon_create_group, ivIcon, false, false);
			edtLiveTitle.setText(info.getTitle());
			edtLiveDesc.setText(info.getIntro());
			tvSubmit.setText(R.string.submit);
		} else {
			// In create mode the first cover comes from the "file" extra, and that file is
			// uploaded unless another image is picked.
			iconLocalFile = (File) getIntent().getSerializableExtra("file");
			LoadImageUtil.loadImage(this, LoadImageUtil.PREFIX_FILE
					+ iconLocalFile.getAbsolutePath(),
					R.drawable.icon_create_group,
					R.drawable.icon_create_group, ivIcon, false, false);
			tvSubmit.setText(R.string.create_live);
		}
		Date curDate = new Date(System.currentTimeMillis());
		calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		// Seconds are zeroed because the pickers set only hours and minutes. Leftover milliseconds
		// are dropped by the divide by 1000 when the time is sent.
		calendar.set(Calendar.SECOND, 0);
		// An edited room starts from its stored start time, so an update keeps it unless changed.
		if (info != null && !StringUtil.isEmpty(info.getStartTime())) {
			// The stored start time is in seconds, hence the multiply by 1000, which matches the
			// divide by 1000 on submit.
			calendar.setTimeInMillis(Long.parseLong(info.getStartTime()) * 1000);
		}
		edtLiveStartDate.setText(sfDate.format(calendar.getTime()));
		edtLiveStartTime.setText(sfTime.format(calendar.getTime()));
		ivIcon.setOnClickListener(this);
		edtLiveStartDate.setOnClickListener(this);
		edtLiveStartTime.setOnClickListener(this);
		tvSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.edt_live_start_date:
			setLiveStartDate();
			break;
		case R.id.edt_live_start_time:
			setLiveStartTime();
			break;
		case R.id.iv_icon:
			SoftInputUtil.hideSoftKeyboard(edtLiveTitle);
			// The id is kept so that only the reply to this request changes the cover.
			requesterId = SelectImageUtil.selectImageSingle(this, true);
			break;
		case R.id.tv_create:
			SoftInputUtil.hideSoftKeyboard(edtLiveTitle);
			if (info == null) {
				createLive();
			}else{
				updateLive();
			}
			break;
		}
	}

	private void setLiveStartDate() {
		// The picker opens on calendar's current date and changes only the year, month and day, so
		// a time already picked is kept.
		DatePickerDialog dp = new DatePickerDialog(LiveCreateActivity.this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						edtLiveStartDate.setText(sfDate.format(calendar
								.getTime()));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		dp.show();
	}

	private void setLiveStartTime() {
		// 24-hour picker; only the hour and minute change, so the chosen date is kept.
		TimePickerDialog tpd = new TimePickerDialog(LiveCreateActivity.this,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);
						edtLiveStartTime.setText(sfTime.format(calendar
								.getTime()));
					}
				}, calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), true);
		tpd.show();
	}

	private boolean checkForm() {
		// The title is checked after trimming, e.g. "  abcd  " becomes "abcd" (4 chars) and is
		// rejected. The description is not checked.
		String title = edtLiveTitle.getText().toString().trim();
		if (StringUtil.isEmpty(title)) {
			App.Logger.t(this, R.string.live_title_none_prompt);
			return false;
		} else if (title.length() < 5) {
			App.Logger.t(this, R.string.live_title_word_less_then_five_prompt);
			return false;
		}
		return true;
	}

	private void createLive() {
		if (checkForm()) {
			BizDataAsyncTask<LiveRoom> task = new BizDataAsyncTask<LiveRoom>(
					getSimpleLoadingView()) {

				@Override
				protected LiveRoom doExecute() throws ZYException, BizFailure {
					// The image is uploaded first, and its URL goes into the create call; an
					// upload failure stops the room from being created.
					String url = LiveBiz.uploadPic(iconLocalFile);
					// The untrimmed title is sent even though the check used the trimmed one.
					LiveRoom room = LiveBiz.createLive(
							edtLiveTitle.getText().toString(), edtLiveDesc.getText().toString(),
							calendar.getTimeInMillis() / 1000, url);
					return room;
				}

				@Override
				protected void onExecuteSucceeded(LiveRoom room) {
					App.Logger.t(LiveCreateActivity.this,
							R.string.create_live_success);
					// The new room is handed to the recording screen, and this form is finished so
					// Back does not return to it.
					Intent intent = new Intent(LiveCreateActivity.this,
							LiveVideoRecordActivity1.class);
					intent.putExtra("live_room", room);
					startActivity(intent);
					finish();
				}
			};
			task.execute();
		}
	}
	private void updateLive(){
		if (checkForm()) {
			BizDataAsyncTask<LiveRoom> task = new BizDataAsyncTask<LiveRoom>(
					getSimpleLoadingView()) {

				@Override
				protected LiveRoom doExecute() throws ZYException, BizFailure {
					// Unless a new image was picked, the existing thumbnail URL is reused.
					String url = iconLocalFile == null ? info.getThumbImageUrl() : LiveBiz.uploadPic(iconLocalFile);
					// The update is sent with the room id from info and the same seconds
					// conversion of calendar as create.
					LiveRoom room = LiveBiz.updateLive(info.getId(),
							edtLiveTitle.getText().toString(), edtLiveDesc.getText().toString(),
							calendar.getTimeInMillis() / 1000, url);
					return room;
				}

				@Override
				protected void onExecuteSucceeded(LiveRoom room) {
					App.Logger.t(LiveCreateActivity.this,
							R.string.create_live_success);
					finish();
				}
			};
			task.execute();
		}
	}

	/**
	 * Runs on the main thread because it updates the ImageView; events for other requesters fail
	 * the requesterId check and are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSelectImageMultipleResultEvent(OnSelectImageSingleEvent event) {
		// The picked image is shown and is the one uploaded.
		if (requesterId == event.getRequesterId()) {
			// The real path is kept for upload and the display path is used for the preview.
			iconLocalFile = new File(event.getImage().getRealPath());
			LoadImageUtil.loadImage(this, event.getImage().getDisplayPath(),
					R.drawable.icon_create_group,
					R.drawable.icon_create_group, ivIcon, false, false);
		}
	}

}
