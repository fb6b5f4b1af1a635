/*
 * Screen that either creates a new live or edits an existing one, depending on whether the intent
 * carries a "live_video_info" extra. In create mode the cover image comes from a "file" extra. In
 * edit mode the stored thumbnail URL is shown and kept unless the user picks a new image. A single
 * Calendar holds the start time: both pickers write into it, and submitting sends it as whole
 * seconds. Submitting checks the title, then runs a background task that uploads the picture if
 * needed and calls create or update. A picked image arrives through an EventBus event, matched
 * against the id returned when the picker was opened.
 */
package com.talnetec.ixvaren.ui.home.app.live.temp;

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
import com.talnetec.ixvaren.api.biz.TempLiveBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.live.LiveVideoRecordActivity;
import com.talnetec.ixvaren.ui.home.app.model.LiveVideoInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TempLiveCreateActivity extends BaseHeaderActivity {

	private ImageView ivIcon;
	private EditText edtLiveTitle, edtLiveDesc, edtLiveStartDate, edtLiveStartTime;
	private TextView tvSubmit;
	/**
	 * Local cover image to upload. In create mode it is set from the "file" extra; in edit mode it
	 * stays null until a new image is picked, and that null is what keeps the old thumbnail.
	 */
	private File iconLocalFile;
	/**
	 * Id returned by the image picker. Incoming selection events with any other id are ignored.
	 */
	private long requesterId;
	/**
	 * The one holder of the chosen start time. It is built in init, changed by both pickers, and
	 * read by createLive and updateLive.
	 */
	private Calendar calendar;
	/**
	 * Date and time are shown with colons between year, month and day, for example 2024:03:05 and
	 * 14:30:00; these formatters only fill the text fields: the calendar holds the time sent.
	 */
	private SimpleDateFormat sfDate = new SimpleDateFormat("yyyy:MM:dd"),
							 sfTime = new SimpleDateFormat("HH:mm:ss");
	/**
	 * The live being edited, or null when creating. This choice sets the header text, the button
	 * text and which request submit sends.
	 */
	private LiveVideoInfo info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_create_temp);
		info = (LiveVideoInfo) getIntent().getSerializableExtra("live_video_info");
		setHeaderCenterTextRes(info == null ? R.string.create_live : R.string.edit_live);

		init();
	}

	private void init() {
		//图标区域设为正方形，边长为屏幕宽度减去两侧边距
		View iconContainer = findViewById(R.id.rl_icon_container);
		// Only the height is computed: for example, a 1080 px wide screen with a 32 px margin
		// gives 1080 - 2 * 32 = 1016 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				App.getScreenWidth() - getResources().getDimensionPixelSize(R.dimen.double_common_margin) * 2);
		iconContainer.setLayoutParams(params);

		ivIcon = (ImageView) findViewById(R.id.iv_icon);
		tvSubmit = (TextView) findViewById(R.id.tv_create);
		edtLiveTitle = (EditText) findViewById(R.id.edt_live_title);
		edtLiveDesc = (EditText) findViewById(R.id.edt_live_desc);
		edtLiveStartDate = (EditText) findViewById(R.id.edt_live_start_date);
		edtLiveStartTime = (EditText) findViewById(R.id.edt_live_start_time);

		if (info != null) {
			//编辑模式
			LoadImageUtil.loadImage(this, info.getThumbImageUrl(), R.drawable.icon_create_group,
					R.drawable.icon_create_group, ivIcon, false, false);
			edtLiveTitle.setText(info.getTitle());
			edtLiveDesc.setText(info.getIntro());
			tvSubmit.setText(R.string.submit);
		} else {
			//创建模式
			iconLocalFile = (File) getIntent().getSerializableExtra("file");
			// Create mode expects the "file" extra to be present. The prefix makes the loader read
			// the path as a local file.
			LoadImageUtil.loadImage(this, LoadImageUtil.PREFIX_FILE + iconLocalFile.getAbsolutePath(),
					R.drawable.icon_create_group, R.drawable.icon_create_group, ivIcon, false, false);
			tvSubmit.setText(R.string.create_live);
		}

		// The start time defaults to now with seconds cleared, so the time field shows whole
		// minutes, for example 14:30:00; an edited live starts from its stored start time.
		Date date = new Date(System.currentTimeMillis());
		calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.SECOND, 0);
		// The stored start time is a string of seconds, so it is multiplied by 1000: "1700000000"
		// becomes 1700000000000 ms. This replaces the whole time, including seconds, and a
		// non-numeric string makes Long.parseLong throw.
		if (info != null && !StringUtil.isEmpty(info.getStartTime())) {
			calendar.setTimeInMillis(Long.parseLong(info.getStartTime()) * 1000);
		}
		edtLiveStartDate.setText(sfDate.format(calendar.getTime()));
		edtLiveStartTime.setText(sfTime.format(calendar.getTime()));


		// The activity itself handles clicks for all four views, and onClick dispatches them by
		// view id.
		ivIcon.setOnClickListener(this);
		edtLiveStartDate.setOnClickListener(this);
		edtLiveStartTime.setOnClickListener(this);
		tvSubmit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.edt_live_start_date:
				setLiveStartDate();
				break;
			case R.id.edt_live_start_time:
				setLiveStartTime();
				break;
			case R.id.iv_icon:
				// The keyboard is hidden before the picker opens. The returned id is kept so that
				// only this request's result is taken up by the event handler.
				SoftInputUtil.hideSoftKeyboard(edtLiveTitle);
				requesterId = SelectImageUtil.selectImageSingle(this, true);
				break;
			case R.id.tv_create:
				SoftInputUtil.hideSoftKeyboard(edtLiveTitle);
				if (info == null) {
					createLive();
				} else {
					updateLive();
				}
				break;
			default:
				break;
		}
	}

	private void setLiveStartDate() {
		DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				edtLiveStartDate.setText(sfDate.format(calendar.getTime()));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePicker.show();
	}

	private void setLiveStartTime() {
		TimePickerDialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
				// Seconds are not touched here, so they keep the value set in init.
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				edtLiveStartTime.setText(sfTime.format(calendar.getTime()));
			}
		}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

		timePicker.show();
	}

	//校验表单
	private boolean checkForm() {
		// The title is trimmed before the checks, so whitespace alone counts as empty. A title
		// needs at least 5 characters: "Live" (4) fails and "Lives" passes.
		String title = edtLiveTitle.getText().toString().trim();
		if (StringUtil.isEmpty(title)) {
			App.Logger.t(this, R.string.live_title_none_prompt);
			return false;
		}

		if (title.length() < 5) {
			App.Logger.t(this, R.string.live_title_word_less_then_five_prompt);
			return false;
		}

		return true;
	}

	/**
	 * Nothing is sent unless checkForm passes. Upload and create both run in the task's background
	 * step, so an exception from uploadPic means createLive is never called.
	 */
	private void createLive() {
		if (checkForm()) {
			BizDataAsyncTask<LiveVideoInfo> task = new BizDataAsyncTask<LiveVideoInfo>(getSimpleLoadingView()) {
				@Override
				protected LiveVideoInfo doExecute() throws ZYException, BizFailure {
					// The picture is uploaded first because the value it returns is passed to
					// createLive.
					String largePolyvSnapshotId = TempLiveBiz.uploadPic(iconLocalFile);
					return TempLiveBiz.createLive(edtLiveTitle.getText().toString(), edtLiveDesc.getText().toString(),
							calendar.getTimeInMillis() / 1000, largePolyvSnapshotId);
				}

				@Override
				protected void onExecuteSucceeded(LiveVideoInfo data) {
					App.Logger.t(TempLiveCreateActivity.this, R.string.create_live_success);
					// The new live is handed to the recording screen, and finish() removes this
					// form so back does not return to it.
					Intent intent = new Intent(TempLiveCreateActivity.this, LiveVideoRecordActivity.class);
					intent.putExtra("live_video_info", data);
					startActivity(intent);
					finish();
				}
			};
			task.execute();
		}
	}

	private void updateLive() {
		if (checkForm()) {
			BizDataAsyncTask<LiveVideoInfo> task = new BizDataAsyncTask<LiveVideoInfo>(getSimpleLoadingView()) {
				@Override
				protected LiveVideoInfo doExecute() throws ZYException, BizFailure {
					// With no newly picked image, the existing thumbnail URL is sent as it is.
					// Otherwise the new picture is uploaded and its result takes that URL's place.
					String thumbImageUrl = iconLocalFile == null ? info.getThumbImageUrl() : TempLiveBiz.uploadPic(iconLocalFile);
					return TempLiveBiz.updateLive(info.getId(), edtLiveTitle.getText().toString(), edtLiveDesc.getText().toString(),
							calendar.getTimeInMillis() / 1000, thumbImageUrl);
				}

				@Override
				protected void onExecuteSucceeded(LiveVideoInfo data) {
					App.Logger.t(TempLiveCreateActivity.this, R.string.create_live_success);
					// Editing just closes the form instead of opening the recording screen.
					finish();
				}
			};
			task.execute();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSelectImageMultipleResultEvent(OnSelectImageSingleEvent event) {
		if (requesterId == event.getRequesterId()) {
			iconLocalFile = new File(event.getImage().getRealPath());
			LoadImageUtil.loadImage(this, event.getImage().getDisplayPath(),
					R.drawable.icon_create_group, R.drawable.icon_create_group, ivIcon, false, false);
		}
	}

	@Override
	protected boolean needRegisterEventBus() {
		// Returning true asks the base activity for EventBus registration, which the @Subscribe
		// handler above relies on.
		return true;
	}
}
