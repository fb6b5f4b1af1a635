/*
 * Shows a teacher's discussion list with an add button that opens a full-screen popup for asking
 * the teacher a question or publishing a talk. Views are looked up in onActivityCreated, after the
 * base class has inflated the layout. The add button is hidden while the popup is open, and the
 * popup's dismiss listener shows it again. The fragment subscribes to EventBus events: a
 * TalkChangeEvent puts the new talk at the top of the list, and AddSpaceEvent or RemoveSpaceEvent
 * show or hide the add button on the main thread.
 */
package com.talnetec.ixvaren.ui.teaching.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.teaching.course.AskTeacherQuastionActivity;
import com.talnetec.ixvaren.ui.teaching.course.PublishTeacherTalkActivity;
import com.talnetec.ixvaren.ui.teaching.event.AddSpaceEvent;
import com.talnetec.ixvaren.ui.teaching.event.RemoveSpaceEvent;
import com.talnetec.ixvaren.ui.teaching.event.TalkChangeEvent;
import com.talnetec.ixvaren.ui.teaching.view.TeacherOfDiscussAdapter;
import com.talnetec.ixvaren.ui.teaching.view.TeacherOfDiscussListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabFragmentDiscuss extends BaseTeacherTabFragment implements
		View.OnClickListener {

	private LinearLayout llTalkAdd;
	private TeacherOfDiscussListView lvTalk;
	private TeacherOfDiscussAdapter talkSpaceAdapter;
	/**
	 * The adapter is built over this same list, so the event handlers change it in place and then
	 * notify the adapter.
	 */
	private List<BaseModel> talks;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews must run first because setupEvents attaches the listener to llTalkAdd, which
		// initViews assigns.
		initViews();
		setupEvents();
	}

	private void initViews() {
		llTalkAdd = (LinearLayout) findViewById(R.id.ll_talk_add);
		if (followStatus == 0) {
			llTalkAdd.setVisibility(View.GONE);
		} else {
			llTalkAdd.setVisibility(View.VISIBLE);
		}

		lvTalk = (TeacherOfDiscussListView) findViewById(R.id.lv_talk);
		lvTalk.setPullRefreshEnable(false);
		// teacher must already be set through setTeacher, because its id is read here.
		lvTalk.setTeacherId(teacher.getId());
		talks = new ArrayList<BaseModel>();
		talkSpaceAdapter = new TeacherOfDiscussAdapter(talks, getActivity());
		lvTalk.setAdapter(talkSpaceAdapter);
	}

	private void setupEvents() {
		llTalkAdd.setOnClickListener(this);
	}

	@Override
	protected int getContentViewID() {
		return R.layout.tab_fragment_discuss;
	}

	@Override
	protected void onUpdateCourseData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_talk_add:
			// The button stays hidden while the popup is open; the popup's dismiss listener shows
			// it again.
			llTalkAdd.setVisibility(View.GONE);
			// The popup is anchored below the tab bar that the host passed in through setRpTabs.
			showDiscussWindow(rpTabs);
			break;
		}
	}

	/**
	 * 点击添加问答空间
	 * 
	 * @param base
	 */
	private void showDiscussWindow(View base) {
		final PopupWindow popupWindow = new PopupWindow(getActivity());
		popupWindow.setOutsideTouchable(true);
		View popView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_comment_add, null);
		final ImageView ivCross = (ImageView) popView.findViewById(R.id.iv_cross);// 加号
		
		Animation rotateAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.comment_add_rotate_nor);
		rotateAnim.setInterpolator(new LinearInterpolator());
		if(null != rotateAnim) {
			ivCross.startAnimation(rotateAnim);
		}
		ivCross.clearAnimation();
		
		ivCross.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animation rotateAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.comment_add_rotate_pre);
				rotateAnim.setInterpolator(new LinearInterpolator());
				if(null != rotateAnim) {
					ivCross.startAnimation(rotateAnim);
				}
				ivCross.clearAnimation();
				// Every way of closing the popup goes through dismiss, so the OnDismissListener
				// always brings the add button back.
				popupWindow.dismiss();
			}
		});
		LinearLayout llAskQuastion = (LinearLayout) popView.findViewById(R.id.ll_ask_quastion);
		llAskQuastion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						AskTeacherQuastionActivity.class);
				// The target activity receives the teacher id under the "tteacher_id" extra.
				intent.putExtra("tteacher_id", teacher.getId());
				startActivity(intent);
				popupWindow.dismiss();
			}
		});
		LinearLayout pubTalk = (LinearLayout) popView.findViewById(R.id.ll_publish_talk);
		pubTalk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),
						PublishTeacherTalkActivity.class);
				i.putExtra("tteacher_id", teacher.getId());
				startActivity(i);
				popupWindow.dismiss();
			}
		});
		// A tap on the popup's root layout, outside the option rows, closes the popup.
		popView.findViewById(R.id.rl_pop_comment_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				llTalkAdd.setVisibility(View.VISIBLE);
			}
		});
		popupWindow.setContentView(popView);
		popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(getActivity().getResources().getDrawable(
				R.drawable.transparent_image));
		popupWindow.setAnimationStyle(R.style.quick_window_style_alpha);
		// Being focusable lets the popup take key input such as back, which closes it.
		popupWindow.setFocusable(true);
		popupWindow.setAnimationStyle(R.style.take_photo_anim);
		// The popup is sized to MATCH_PARENT on both sides, so it covers the screen below the
		// anchor.
		popupWindow.showAsDropDown(base);
	}

	/***
	 * 添加谈谈
	 * @param event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTalkChangeEvent(TalkChangeEvent event) {
		// Inserting at index 0 puts the newest talk first in the list.
		talks.add(0,event.getTalk());
		talkSpaceAdapter.notifyDataSetChanged();
	}

	/***
	 * 添加按钮显示
	 * @param event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAddSpaceEvent(AddSpaceEvent event) {
		// Shows the add button again when another component asks for it.
		llTalkAdd.setVisibility(View.VISIBLE);
	}

	/**
	 * 添加按钮隐藏
	 * @param event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAddSpaceEvent(RemoveSpaceEvent event) {
		// Hides the add button when another component asks for it.
		llTalkAdd.setVisibility(View.GONE);
	}

	@Override
	protected boolean needRegisterEventBus() {
		// Turns on the base class's EventBus registration so the @Subscribe handlers above receive
		// events.
		return true;
	}

}
