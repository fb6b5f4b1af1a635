/*
 * Shows a course's lessons one at a time in a swapped fragment, with previous and next arrows,
 * comment and note shortcuts, and a header menu to download the lesson file. onCreate binds the
 * views, reads the course and optional lesson from the intent, filters the course's items to
 * lessons, then calls switchLesson, which sets currentPage, currentLesson, the title, the arrow
 * states and the fragment. Study time is reported every minute through the handler until the
 * activity is destroyed.
 */
package com.talnetec.ixvaren.ui.teaching.learn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.course.AddCommentActivity;
import com.talnetec.ixvaren.ui.teaching.course.NoteListActivity;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TLesson1;
import com.talnetec.ixvaren.ui.teaching.util.LessonFileUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LearnLessonActivity1 extends BaseHeaderActivity {

	private ImageView ivPreviousSection;
	private ImageView ivNextSection;
	private ImageView ivAddComment;
	private ImageView ivAddNote;
	private Fragment currentFragment;

	private TCourse1 tCourse;
	private TLesson1 currentLesson;
	private List<TLesson1> lessonList;

	/**
	 * 当前播放LessonList索引
	 */
	private int currentPage = 0;

	private BizDataAsyncTask<Void> updateStudyTimeTask;

	/**
	 * Written in onDestroy on the main thread and read on the task's background thread.
	 */
	private volatile boolean destroyed = false;

	/**
	 * A message's what holds the lesson id as a number; handling it reports that lesson's study
	 * time, and that report queues the next message.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateStudyTime(msg.what + "");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_learn_lesson);
		setHeaderRightBgRes(R.drawable.icon_show_serving_detail_selector);
		initLearnLessonView();
		initLearnLessonData();
		setupEvents();

	}

	/**
	 * With no lesson in the intent, a joined course resumes at the lesson whose id equals the
	 * last-study id, and any other course starts at the first lesson. The loop never breaks, so
	 * the last match wins, and with no match the first lesson is kept. get(0) needs at least one
	 * item left after filtering.
	 */
	private void initLearnLessonData() {
		Intent intent = getIntent();
		tCourse = (TCourse1) intent
				.getSerializableExtra("tcourse");
		currentLesson = (TLesson1) intent
				.getSerializableExtra("tlesson");
		fillterLessonList();
		if (currentLesson == null) {
			if (tCourse.hasJoined()) {
				currentLesson = lessonList.get(0);
				for (TLesson1 lesson1 : lessonList) {
					if (lesson1.getId().equals(tCourse.getLastStudyId())) {
						currentLesson = lesson1;
					}
				}

			} else {
				currentLesson = lessonList.get(0);
			}
		}
		switchLesson(currentLesson);

	}

	@Override
	protected void onClickHeaderRight() {
		super.onClickHeaderRight();
		showDownloadDialog();
	}

	/**
	 * Menu index 0 is the only entry, download, which opens the current lesson file through the
	 * cloud-disk URL with the lesson key as sk.
	 */
	public void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener listClicklistener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					String browseUrl = AppConfig.CLOUD_DISK_DOWNLOAD_SERVER_ROOT_URL
							+ "?sk=" + currentLesson.getKey();
					LessonFileUtil.openLessonFile(LearnLessonActivity1.this,
							browseUrl, currentLesson);
				}
			}
		};
		List<String> list = new ArrayList<String>();
		list.add(getString(R.string.download));
		String[] items = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			items[i] = list.get(i);
		}
		builder.setItems(items, listClicklistener);
		builder.create().show();
	}

	private void initLearnLessonView() {
		ivPreviousSection = (ImageView) findViewById(R.id.iv_previous_section);
		ivNextSection = (ImageView) findViewById(R.id.iv_next_section);
		ivAddComment = (ImageView) findViewById(R.id.iv_add_comment);
		ivAddNote = (ImageView) findViewById(R.id.iv_add_note);

	}

	private void setupEvents() {
		// 上一个课时
		ivPreviousSection.setOnClickListener(this);
		// 下一个课时
		ivNextSection.setOnClickListener(this);
		// 添加评论
		ivAddComment.setOnClickListener(this);
		// 添加笔记
		ivAddNote.setOnClickListener(this);

	}

	/**
	 * 过滤itemtype==2得课时
	 */
	public void fillterLessonList() {
		// Works on a copy so the course's own list is untouched; keeping only lesson items makes
		// currentPage count lessons alone.
		lessonList = new ArrayList<TLesson1>(tCourse.getLessonList());
		Iterator<TLesson1> iterator = lessonList.iterator();
		while (iterator.hasNext()) {
			TLesson1 lesson = iterator.next();
			if (lesson.getItemType() != TLesson1.ITEM_TYPE_LESSON) {
				iterator.remove();
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_previous_section:
			// With three lessons at page 2, next does nothing and previous loads index 1.
			if (currentPage > 0) {
				switchLesson(lessonList.get(currentPage - 1));
			}
			break;
		case R.id.iv_next_section:
			if (currentPage < lessonList.size() - 1) {
				switchLesson(lessonList.get(currentPage + 1));
			}
			break;
		case R.id.iv_add_comment:
			Intent intent = new Intent(this, AddCommentActivity.class);
			intent.putExtra("tcourse", tCourse);
			intent.putExtra("tlesson_id", currentLesson.getId());
			startActivity(intent);
			break;
		case R.id.iv_add_note:
			Intent i = new Intent(this, NoteListActivity.class);
			i.putExtra("tcourse", tCourse);
			i.putExtra("tlesson", currentLesson);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	private void switchLesson(TLesson1 lesson) {
		setHeaderCenterTextStr(lesson.getTitle());
		// indexOf matches by equals. A lesson not found gives -1, which disables previous, keeps
		// next enabled for any non-empty list and sets currentPage to -1, so next then loads index
		// 0.
		int index = lessonList.indexOf(lesson);
		ivPreviousSection.setEnabled(index > 0);
		ivNextSection.setEnabled(index < lessonList.size() - 1);
		currentPage = index;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Null only before the first switch; looking up the container then lets a fragment already
		// there be removed too.
		if (currentFragment == null) {
			currentFragment = fm.findFragmentById(R.id.fl_learn_lesson_container);
		}
		if (currentFragment != null) {
			ft.remove(currentFragment);
		}
		BaseLearnLessonFragment fragment;
		// Any other browse mode gets the fragment that only offers a download.
		if (lesson.getBrowseMode() == TLesson1.BROWSE_MODE_VIDEO) {
			fragment = new VideoLessonFragment();
		} else if (lesson.getBrowseMode() == TLesson1.BROWSE_MODE_WEB) {
			fragment = new WebLessonFragment();
		} else if (lesson.getBrowseMode() == TLesson1.BROWSE_MODE_IMAGE) {
			fragment = new ImageLessonFragment();
		} else {
			fragment = new UnKnownLessonFragment();
		}
		fragment.setLesson(lesson);
		fragment.setCourse(tCourse);
		currentFragment = fragment;
		currentLesson = lesson;
		ft.add(R.id.fl_learn_lesson_container, fragment);
		ft.commit();
	}

	/**
	 * Uploads study time on a background task, then queues a message carrying the numeric lesson
	 * id for one minute later, and the handler calls this method again with it, forming the loop.
	 * A non-numeric id makes Integer.valueOf throw inside the try, and an upTime failure throws
	 * before that; either way nothing is queued.
	 */
	private void updateStudyTime(final String lesstonId) {
		updateStudyTimeTask = new BizDataAsyncTask<Void>(true) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {

				TeachingBiz1.upTime(lesstonId, tCourse.getId());
				try {
					// 每分钟再次上报学习时间
					handler.sendEmptyMessageDelayed(Integer.valueOf(lesstonId),
							60 * 1000);
					// The post may land after onDestroy has already cleared the queue, so a
					// destroyed activity clears it again to end the loop.
					if (destroyed) {
						handler.removeCallbacksAndMessages(null);
					}
				} catch (Exception e) {

				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {

			}
		};
		updateStudyTimeTask.execute();

	}

	@Override
	protected void onDestroy() {
		// The flag is set before clearing so a task still running clears anything it posts later.
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
		if (updateStudyTimeTask != null) {
			updateStudyTimeTask.cancel(true);
		}
		super.onDestroy();
	}

}
