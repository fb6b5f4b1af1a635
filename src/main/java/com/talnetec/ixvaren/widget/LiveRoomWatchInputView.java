/*
 * Inflates its layout into itself and sets click handling for the voice toggle, add and send
 * buttons. The record button gets no listener here; the host takes it through getBtnRecord.
 * isVoiceMode decides whether the text field and send button or the record button are visible, and
 * only switchVoiceMode flips it. Send and add presses go to the callback; with no callback set,
 * send does nothing and add only launches the picker.
 */
package com.talnetec.ixvaren.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.android.utils.image.select.SelectImageUtil;
import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.R;

import java.util.ArrayList;

/**
 * The input bar under a live room: text (sent with the send button), voice (the record button,
 * which the host hands to its RecordVoiceView) and pictures (the add button opens the image picker;
 * the host matches the picker's result by getRequesterId()).
 */
public class LiveRoomWatchInputView extends LinearLayout implements View.OnClickListener {

	/** Most pictures picked at once. */
	private static final int MAX_IMAGE_COUNT = 9;

	private ImageView ivVoice;
	private EditText edtContent;
	private Button btnRecord;
	private ImageView ivAdd;
	private Button btnSend;
	private boolean isVoiceMode;
	/**
	 * The id returned when the picker is launched; it stays 0 until the add button is first
	 * pressed.
	 */
	private long requesterId;
	private LiveRoomWatchInputViewCallback callback;

	public interface LiveRoomWatchInputViewCallback {
		void onClickSendBtn(String content);

		void onClickAddBtn();
	}

	public LiveRoomWatchInputView(Context context) {
		super(context);
		init();
	}

	public LiveRoomWatchInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Attaches the inflated views to this layout so the findViewById calls below find them.
		View.inflate(getContext(), R.layout.view_live_room_watch_input, this);
		ivVoice = (ImageView) findViewById(R.id.iv_live_input_voice);
		edtContent = (EditText) findViewById(R.id.edt_live_input_content);
		btnRecord = (Button) findViewById(R.id.btn_live_input_record);
		ivAdd = (ImageView) findViewById(R.id.iv_live_input_add);
		btnSend = (Button) findViewById(R.id.btn_live_input_send);
		ivVoice.setOnClickListener(this);
		ivAdd.setOnClickListener(this);
		btnSend.setOnClickListener(this);
	}

	public void setCallback(LiveRoomWatchInputViewCallback callback) {
		this.callback = callback;
	}

	public Button getBtnRecord() {
		return btnRecord;
	}

	public EditText getEdtContent() {
		return edtContent;
	}

	public long getRequesterId() {
		return requesterId;
	}

	/**
	 * With true, only text can be sent: the voice and picture buttons are hidden.
	 */
	public void setOnlyCanInputText(boolean onlyText) {
		if (onlyText && isVoiceMode) {
			// Leaves voice mode first. Otherwise the text field and send button would stay hidden,
			// and no visible button would bring them back.
			switchVoiceMode();
		}
		ivVoice.setVisibility(onlyText ? GONE : VISIBLE);
		ivAdd.setVisibility(onlyText ? GONE : VISIBLE);
	}

	public void clearTextOnPublishOk() {
		edtContent.setText("");
	}

	private void switchVoiceMode() {
		isVoiceMode = !isVoiceMode;
		edtContent.setVisibility(isVoiceMode ? GONE : VISIBLE);
		btnSend.setVisibility(isVoiceMode ? GONE : VISIBLE);
		btnRecord.setVisibility(isVoiceMode ? VISIBLE : GONE);
		ivVoice.setImageResource(isVoiceMode ? android.R.drawable.ic_menu_edit
				: android.R.drawable.ic_btn_speak_now);
		if (isVoiceMode) {
			// The keyboard is hidden because the text field it served is now gone.
			SoftInputUtil.hideSoftKeyboard(edtContent);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_live_input_voice) {
			switchVoiceMode();
		} else if (id == R.id.iv_live_input_add) {
			// The context must be an Activity, or this cast throws ClassCastException. Up to nine
			// images can be picked, and the returned id is kept so the host can match the result.
			requesterId = SelectImageUtil.selectImageMultiple((Activity) getContext(),
					new ArrayList<IImage>(), MAX_IMAGE_COUNT);
			if (callback != null) {
				// Called after the picker is launched, so getRequesterId already returns the new
				// id.
				callback.onClickAddBtn();
			}
		} else if (id == R.id.btn_live_input_send) {
			// The untrimmed text is sent, so " hi " keeps its spaces; only the blank check trims.
			String content = edtContent.getText().toString();
			// Blank text is not sent.
			if (StringUtil.isEmpty(content.trim())) {
				return;
			}
			if (callback != null) {
				// The field is not cleared here; the host calls clearTextOnPublishOk once
				// publishing succeeds.
				callback.onClickSendBtn(content);
			}
		}
	}
}
