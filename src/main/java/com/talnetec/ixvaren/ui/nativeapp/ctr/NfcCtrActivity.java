/*
 * Runs an NFC roll call for one course. After checking the device's NFC, it fetches the course's
 * students from the server; each MIFARE Classic card tapped while the activity is in the
 * foreground is then looked up on the server, and the matching student is marked attended. The
 * single OK button moves through states held in studentList, isNfcCtrring and nfcCtrFinished: the
 * first tap loads the list and starts, a tap during the session stops it after confirmation, and a
 * tap after that submits. Student objects are shared by the list, the row buttons' tags and the
 * JSON sent on commit, so edits made in the rows change what is submitted.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.CtrBiz;
import com.talnetec.ixvaren.api.biz.OrgStructBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Course;
import com.talnetec.ixvaren.model.Student;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.widget.CtrLoadingView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class NfcCtrActivity extends BaseActivity {
	// 旋转动画持续时间
	static final int ROTATION_ANIMATION_DURATION = 5000;
	// 是否已开启NFC功能
	private boolean nfcOpened;
	// 当前课程
	private Course course;
	// 是否是NFC签到中
	private boolean isNfcCtrring;
	/**
	 * Set once the session ends, either through stopNfcCtr or when every student has swiped;
	 * onClick only submits when this is true and isNfcCtrring is false.
	 */
	private boolean nfcCtrFinished;
	// 保存“学生”类型数据
	private List<BaseModel> studentList = null;
	// 是否有NFC功能
	private boolean hasNfcModule;
	// 主视图容器
	private View content;
	// 加载界面
	private ImageView ivLoading;
	// 操作指示
	private TextView tvNfcInfo;
	// 已签到数量
	private TextView tvNfcSignCount;
	// ScrollView
	private ScrollView scrollView;
	// 学生容器
	private LinearLayout llStudentsContainer;
	// 未签到提示
	private TextView tvAbsentPrompt;
	// 操作按钮
	private Button btnOk;
	// 学生
	private int unHandleCount;
	/**
	 * Counters refilled by countStudentsStatus before each commit prompt and read only to format
	 * that prompt.
	 */
	private int attenedCount;
	private int unAttenedCount;
	// 显示已到/未到的动画
	private ObjectAnimator apperaingAnimator;
	// 旋转动画
	private Animation mRotateAnimation;
	/**
	 * Created only on Honeycomb and later, like apperaingAnimator, so moveItemToBottom is only
	 * called behind the same version check.
	 */
	private LayoutTransition transition;
	// 一致运动插值器
	private Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();
	// 已刷卡数量
	private int nfcSignCount;
	// NFC适配器
	private NfcAdapter mAdapter;
	/**
	 * Foreground-dispatch settings built once in initNfc and handed to the adapter on every
	 * onResume.
	 */
	private PendingIntent mPendingIntent;
	private IntentFilter[] mFilters;
	private String[][] mTechLists;
	// 数据加载过程的进度框
	private CtrLoadingView loadingView;
	/**
	 * Any delayed message closes the result dialog if it is still showing; the message code is not
	 * checked.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		};
	};
	// 签到结果提示对话框
	private AlertDialog dialog;
	/**
	 * True while one card lookup is in flight; onNewIntent ignores further taps until a sign
	 * callback clears it.
	 */
	private boolean isFecthingCardInfo;

	// 已出席按钮点击响应
	private OnClickListener attentedBtnClickLis = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the Student bound in initStudentView, so changing its status here changes
			// the entry that is later counted and submitted.
			Student student = (Student) v.getTag();
			// From UNHANDLED, the row is marked selected and moved to the bottom. From UNATTENED,
			// only the two buttons' backgrounds are swapped. An already ATTENDED student is left
			// unchanged.
			if (student.getStatus() == Student.UNHANDLED) {
				ViewGroup parent = (ViewGroup) v.getParent();
				parent.setSelected(true);
				student.setStatus(Student.ATTENDED);
				v.setBackgroundResource(R.drawable.btn_student_state_attent_selector);
				if (Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB)
					moveItemToBottom(v);
			} else if (student.getStatus() == Student.UNATTENED) {
				student.setStatus(Student.ATTENDED);
				v.setBackgroundResource(R.drawable.btn_student_state_attent_selector);
				ViewGroup parent = (ViewGroup) v.getParent();
				View btnUnAttended = parent
						.findViewById(R.id.btn_unattented);
				btnUnAttended
						.setBackgroundResource(R.drawable.btn_student_state_absent_selector);
			}
		}
	};

	// 未到按钮点击响应
	private OnClickListener unattentedBtnClickLis = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Student student = (Student) v.getTag();
			// Mirror of the attended listener: first handling moves the row to the bottom, and
			// switching from ATTENDED resets the green style of the other button.
			if (student.getStatus() == Student.UNHANDLED) {
				ViewGroup parent = (ViewGroup) v.getParent();
				parent.setSelected(true);
				student.setStatus(Student.UNATTENED);
				v.setBackgroundResource(R.drawable.btn_student_state_attent_selector);
				if (Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB)
					moveItemToBottom(v);
			} else if (student.getStatus() == Student.ATTENDED) {
				student.setStatus(Student.UNATTENED);
				v.setBackgroundResource(R.drawable.btn_student_state_attent_selector);
				ViewGroup parent = (ViewGroup) v.getParent();
				View btnAttended = parent
						.findViewById(R.id.btn_attented);
				btnAttended
						.setBackgroundResource(R.drawable.ctr_btn_green_selector);
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc_ctr);
		// The layout must be inflated before init, because init looks up every view by id.
		llContentContainer.setBackgroundColor(0xF2FFFFFF);	// 设置背景
		init();
	}

	// 初始化布局文件中的控件
	private void init() {
		// The course is passed in the launching intent; its id and type are used for both server
		// calls.
		course = (Course) getIntent().getSerializableExtra("course");

		content = findViewById(R.id.ll);
		loadingView = (CtrLoadingView) findViewById(R.id.ctr_loading_view_id);

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		tvNfcInfo = (TextView) findViewById(R.id.tv_ctr_info);
		tvNfcSignCount = (TextView) findViewById(R.id.tv_nfc_sign_count);
		llStudentsContainer = (LinearLayout) findViewById(R.id.ll_students_container);
		tvAbsentPrompt = (TextView) findViewById(R.id.tv_prompt_absent_student);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		btnOk = (Button) findViewById(R.id.btn_ok);
		// Stays unclickable unless checkNfc finds an enabled adapter, so the roll call cannot
		// start without NFC.
		btnOk.setClickable(false);
		// 添加改变动画
		if (Build.VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			transition = new LayoutTransition();
			llStudentsContainer.setLayoutTransition(transition);
			apperaingAnimator = ObjectAnimator.ofFloat(null, "translationY",
					new float[] { 0 });
		}
		// After a failed load the loading view offers a reload, which repeats the same server
		// request.
		loadingView.setOnReloadListener(new OnReloadListener() {

			@Override
			public void onReload() {
				getStudentList(); // 从服务器获取课堂学生信息
			}
		});

		// Dispatch settings are built before checkNfc, so they exist whenever onResume finds a
		// non-null adapter.
		initNfc();
		checkNfc(); // 检查设备
	}

	// 检查设备Nfc功能是否可用
	private void checkNfc() {
		// Checks run in order: no adapter means no NFC hardware, and an adapter that is disabled
		// means NFC is off. The OK button is wired only when both checks pass.
		mAdapter = NfcAdapter.getDefaultAdapter(this);
		if (mAdapter == null) {
			tvNfcInfo.setText(R.string.no_nfc);
			return;
		}
		hasNfcModule = true; // 本机有NFC功能
		if (!mAdapter.isEnabled()) {
			tvNfcInfo.setText(R.string.nfc_not_open);
			return;
		}
		nfcOpened = true;
		btnOk.setClickable(true);
		btnOk.setOnClickListener(this);
	}

	// 配置NFC
	private void initNfc() {
		// SINGLE_TOP makes tag intents reach onNewIntent of this running instance instead of
		// starting a new copy of the activity.
		mPendingIntent = PendingIntent
				.getActivity(this, 0, new Intent(this, getClass())
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		try {
			ndef.addDataType("*/*");
		} catch (MalformedMimeTypeException e) {
			e.printStackTrace();
			throw new RuntimeException("fail", e);
		}
		mFilters = new IntentFilter[] { ndef, };

		// Restricts dispatch to tags that expose the MIFARE Classic technology.
		mTechLists = new String[][] { new String[] { MifareClassic.class
				.getName() } };
	}

	// 开始NFC课堂考勤
	private void startNfcCtr() {
		// Spins the indicator two full turns per 5-second cycle around its own centre, at constant
		// speed, repeating until stopNfcCtr or the all-signed path clears it.
		mRotateAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
		mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setRepeatMode(Animation.RESTART);
		ivLoading.startAnimation(mRotateAnimation);
		tvNfcInfo.setVisibility(View.GONE);
		content.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);

		btnOk.setText(R.string.stop_nfc);
		isNfcCtrring = true;
		// The counter shows swipes so far over class size, for example 0/30 at the start.
		tvNfcSignCount.setText(nfcSignCount + "/" + studentList.size());
	}

	// 结束NFC课堂考勤
	private void stopNfcCtr() {
		// 对学生状态进行处理
		int absentCount = 0; // 未到的学生个数
		List<BaseModel> each = new ArrayList<BaseModel>(); // 处理后的学生列表
		// Students still UNHANDLED become absent. Absent students are inserted at the front, which
		// reverses their order, while attended ones keep theirs. For example, A attended, B
		// unhandled and C absent give [C, B, A].
		for (BaseModel model : studentList) {
			Student s = (Student) model;
			// 状态未定的，视为缺勤
			if (s.getStatus() == Student.UNHANDLED)
				s.setStatus(Student.UNATTENED);

			if (s.getStatus() == Student.UNATTENED) {
				each.add(0, s); // 未签到的放在前面
				absentCount++;
			} else
				each.add(s);
		}
		studentList = each;

		isNfcCtrring = false;
		nfcCtrFinished = true;
		content.setVisibility(View.GONE);
		scrollView.setVisibility(View.VISIBLE);
		ivLoading.clearAnimation();
		btnOk.setText(R.string.submit);
		tvAbsentPrompt.setText(getString(R.string.nfc_ctr_absent_prompt,
				absentCount));
		// Rows are built from the reordered list, so absent students are shown first for manual
		// correction.
		initStudentView(); // 填充动态的学生视图
	}


	// NFC适配器配置
	@Override
	protected void onResume() {
		super.onResume();
		if (mAdapter != null) {
			// Foreground dispatch is tied to the resumed state: it is enabled here and disabled in
			// onPause, as NfcAdapter requires.
			mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters,
					mTechLists);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mAdapter != null)
			mAdapter.disableForegroundDispatch(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Taps are ignored unless a session is running, and while a previous lookup is pending the
		// user only gets a toast.
		if (isNfcCtrring) {
			if (isFecthingCardInfo)
				App.Logger.t(this,
						R.string.is_processing_last_request_please_waitting,
						1000);
			else {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();

				// The tag UID is turned into uppercase hex so it can be compared with the card ids
				// stored by sign.
				String cardId = getCardId(intent).toUpperCase(); // 获取该刷卡的校园卡ID
				boolean isSigned = false;
				// A card id is stored on a student only after a successful sign, so a match here
				// means this card was already used in this session and no second lookup is made.
				for (BaseModel model : studentList) {
					Student s = (Student) model;
					if (s.getCardId() != null && s.getCardId().equals(cardId)) {
						isSigned = true; // 该卡已签到过
						break;
					}
				}

				if (isSigned) {
					App.Logger.t(this, R.string.not_in_this_course,
							1000);
				} else {
					sign(cardId);
				}
			}
		}
	}

	// 签到
	private void sign(final String _cardId) {
		// Asks the server which student id the card belongs to. Every outcome hides the loading
		// view and clears isFecthingCardInfo; on a match this happens inside the image callbacks.
		new BizDataAsyncTask<String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				isFecthingCardInfo = true;
				getSimpleLoadingView().show();
			}

			@Override
			protected String doExecute() throws ZYException, BizFailure {
				// 获取卡片信息
				return OrgStructBiz.getCardInfo(_cardId);
			}

			@Override
			protected void onExecuteSucceeded(String studentId) {
				// Matches the returned student id against this course's list. A card whose owner
				// is not in the list falls through to the toast below without changing any count.
				for (BaseModel model : studentList) {
					Student s = (Student) model;
					// 校园卡是否在此课堂中
					if (s.getId().equals(studentId)) {
						s.setStatus(Student.ATTENDED); // 状态设置为已出勤
						s.setCardId(_cardId); // 记录该卡片ID
						// The loop variable is copied into a final local so the Glide listener can
						// use it.
						final Student finalStudent = s;

						// 开启图片异步加载，加载结束后显示签到结果
						Glide.with(NfcCtrActivity.this).load(s.getFace()).listener(new RequestListener<String, GlideDrawable>() {
							@Override
							public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
								getSimpleLoadingView().hide();
								isFecthingCardInfo = false;
								showSignResultDialog(finalStudent, null);
								return false;
							}
							@Override
							public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
								getSimpleLoadingView().hide();
								isFecthingCardInfo = false;
								showSignResultDialog(finalStudent, resource);
								return false;
							}
						}).into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

						// One increment per matched swipe. When it reaches the list size, for
						// example 30 of 30, the session ends at once and the button changes to
						// submit without the stopNfcCtr step.
						nfcSignCount++;
						// 如果所有学生都签完，则提示提交
						if (nfcSignCount == studentList.size()) {
							content.setVisibility(View.GONE);
							tvNfcInfo.setVisibility(View.VISIBLE);
							tvNfcInfo.setText(R.string.nfc_ctr_all_ok_please_submit);
							btnOk.setText(R.string.submit);
							ivLoading.clearAnimation();
							isNfcCtrring = false;
							nfcCtrFinished = true;
						} else {
							tvNfcSignCount.setText(nfcSignCount + "/" + studentList.size());
						}
						// Stops after the first matching student so the not-in-course toast below
						// is skipped.
						return;
					}

				}
				App.Logger.t(NfcCtrActivity.this,
						R.string.not_in_this_course, 1000);

				isFecthingCardInfo = false;
				getSimpleLoadingView().hide();
			};

			@Override
			protected void onOperationTimeout() {
				super.onOperationTimeout();
				getSimpleLoadingView().hide();
				isFecthingCardInfo = false;
				App.Logger.t(NfcCtrActivity.this, R.string.sign_failure,
						1000);
			}

			@Override
			protected void onNetworkNotAvailable() {
				super.onNetworkNotAvailable();
				getSimpleLoadingView().hide();
				isFecthingCardInfo = false;
			}

			protected void onExecuteException(ZYException e) {
				getSimpleLoadingView().hide();
				isFecthingCardInfo = false;
				App.Logger.t(NfcCtrActivity.this, R.string.sign_failure,
						1000);
			}

			protected void onExecuteFailure(BizFailure e) {
				getSimpleLoadingView().hide();
				isFecthingCardInfo = false;
				App.Logger.t(NfcCtrActivity.this, R.string.no_card_data,
						1000);
			}
		}.execute();
	}

	// 显示签到成功提示框
	private void showSignResultDialog(Student student, Drawable face) {
		// Shows the student's name, id and face. Any earlier dialog is dismissed in onNewIntent
		// before the next lookup.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sign_success);
		View v = View.inflate(this, R.layout.sign_result_prompt_view, null);
		ImageView ivAvatar = (ImageView) v.findViewById(R.id.iv_avatar);
		TextView tvName = (TextView) v.findViewById(R.id.tv_name);
		TextView tvCode = (TextView) v.findViewById(R.id.tv_code);
		tvName.setText(student.getName());
		tvCode.setText("(" + student.getId() + ")");
		if (face == null)
			ivAvatar.setImageResource(R.drawable.default_avatar);
		else
			ivAvatar.setImageDrawable(face);

		builder.setView(v);
		dialog = builder.create();
		dialog.show();
		// 在2秒钟后关闭视图
		handler.sendEmptyMessageDelayed(100, 2 * 1000);
	}

	// 从服务器获取该课堂的全部学生信息
	private void getStudentList() {
		// Loads the course's students; on success it stores the list and starts the session, and
		// on any failure the loading view shows its error state with reload.
		new BizDataAsyncTask<List<BaseModel>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingView.showForLoading();
				scrollView.setVisibility(View.GONE);
				tvNfcInfo.setVisibility(View.GONE);
			}

			@Override
			protected List<BaseModel> doExecute() throws ZYException,
					BizFailure {
				return CtrBiz.retrieveRandomCtrStudents(course.getId(),
						course.getType(), 0);
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> _studentList) {
				loadingView.hide();
				scrollView.setVisibility(View.VISIBLE);
				studentList = _studentList;
				startNfcCtr();
			}

			@Override
			protected void onExecuteException(ZYException e) {
				super.onExecuteException(e);
				loadingView.showForError();
			}

			@Override
			protected void onExecuteFailure(BizFailure e) {
				super.onExecuteFailure(e);
				loadingView.showForError();
			}

			@Override
			protected void onNetworkNotAvailable() {
				super.onNetworkNotAvailable();
				loadingView.showForError();
			}

			@Override
			protected void onOperationTimeout() {
				super.onOperationTimeout();
				loadingView.showForError();
			}
		}.execute();
	}

	// 填充动态的学生视图
	private void initStudentView() {
		// One row per student, filled in list order and each matching the container's width.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		for (BaseModel model : studentList) {
			Student s = (Student) model;

			LinearLayout v = (LinearLayout) View.inflate(this,
					R.layout.item_auto_ctr_student, null);

			TextView tvName = (TextView) v.findViewById(R.id.tv_name);
			TextView tvCode = (TextView) v.findViewById(R.id.tv_student_id);
			Button btnAttented = (Button) v.findViewById(R.id.btn_attented);
			Button btnUnAttented = (Button) v.findViewById(R.id.btn_unattented);

			tvName.setText(s.getName());
			tvCode.setText("(" + s.getId() + ")");
			// Both buttons carry the same Student, so the listeners act on the model and not on a
			// copy.
			btnAttented.setTag(s);
			btnAttented.setOnClickListener(attentedBtnClickLis);
			btnUnAttented.setTag(s);
			btnUnAttented.setOnClickListener(unattentedBtnClickLis);

			v.setSelected(true);
			// The status set by swiping or by stopNfcCtr decides which button is highlighted at
			// first.
			if (s.getStatus() == Student.ATTENDED) {
				v.setSelected(true);
				btnAttented
						.setBackgroundResource(R.drawable.btn_student_state_attent_selector);
			} else if (s.getStatus() == Student.UNATTENED) {
				btnUnAttented
						.setBackgroundResource(R.drawable.btn_student_state_attent_selector);
			}

			llStudentsContainer.addView(v, p);

		}
	}

	// 上下位置变换，做出动画效果
	private int[] startLocation = new int[2];
	private int[] endLocation = new int[2];

	// 将指定的学生项移到列表末尾
	@SuppressLint("NewApi")
	private void moveItemToBottom(View v) {
		// The row is the button's parent. Its new position is the current last child.
		LinearLayout parent = (LinearLayout) v.getParent();
		View bottom = llStudentsContainer.getChildAt(llStudentsContainer
				.getChildCount() - 1);
		bottom.getLocationInWindow(endLocation);
		parent.getLocationInWindow(startLocation);
		// The re-added row starts offset by the vertical gap between its old place and the last
		// row, and slides to offset 0. For example, a row at y=300 with the last row at y=900
		// gives -600 to 0, so it appears to move from where it was.
		apperaingAnimator.setFloatValues(startLocation[1] - endLocation[1], 0);
		transition.setAnimator(LayoutTransition.APPEARING,
				apperaingAnimator);
		// Removing and re-adding at the end is what triggers the APPEARING animation set just
		// above.
		llStudentsContainer.removeView(parent);
		llStudentsContainer.addView(parent, llStudentsContainer.getChildCount());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// 如果当前没有连接nfc模块，无法开始点名
			if (!hasNfcModule) {
				App.Logger.t(this, R.string.no_nfc);
				return;
			}
			if (!nfcOpened) {
				App.Logger.t(this, R.string.nfc_not_open);
				return;
			}

			// The button's meaning depends on state: with no list it loads, during a session it
			// asks before stopping, and after the session it submits. Between loading and the
			// start of the session, taps do nothing.
			if (studentList == null) {
				getStudentList();
			} else {
				if (isNfcCtrring) {
					new PromptOkCancel(this) {

						@Override
						protected void onOk() {
							stopNfcCtr();
						}
					}.show(R.string.finish_nfc_prompt);
				} else {
					if (nfcCtrFinished) {
						// 提交点名结果
						commit();
					}
				}
			}
			break;
		case R.id.btn_cancel:
			back();
			break;
		default:
			break;
		}
	}

	// 提交
	private void commit() {
		// 计算点名状态数据
		countStudentsStatus();
		// The prompt receives the total, attended, absent, three fixed zeros and the unhandled
		// count, in that order.
		String msg = getString(R.string.random_ctr_prompt_msg, studentList.size(),
				attenedCount, unAttenedCount, 0, 0, 0, unHandleCount);
		new PromptOkCancel(this) {

			@Override
			protected void onOk() {
				doCommit();
			}
		}.show(msg);
	}

	// 计算课堂学生列表的“未设置”、“已到”、“未到”状态数量
	private void countStudentsStatus() {
		// Counters are reset first so that repeated submit prompts do not add up.
		unHandleCount = 0;
		unAttenedCount = 0;
		attenedCount = 0;

		for (BaseModel model : studentList) {
			Student s = (Student) model;
			switch (s.getStatus()) {
			case Student.UNHANDLED:
				unHandleCount++;
				break;
			case Student.ATTENDED:
				attenedCount++;
				break;
			case Student.UNATTENED:
				unAttenedCount++;
				break;
			}
		}

	}

	// 只获取处理后的学生，其余的丢弃。
	private List<BaseModel> getHandledStudents() {
		// Keeps every student whose status is ATTENDED or UNATTENED, so the JSON carries their
		// statuses as well as their ids.
		List<BaseModel> list = new ArrayList<BaseModel>();
		for (BaseModel s : studentList) {
			if (((Student) s).getStatus() != Student.UNHANDLED) {
				list.add(s);
			}
		}
		return list;
	}

	// 将学生列表转换为json字符串
	private String genUnAttenedStudentIdsString(List<BaseModel> unattendedStuList) {

		// Gson serialises each Student's fields to a JSON array.
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		return gson.toJson(unattendedStuList);

	}

	// 提交自动点名结果请求
	private void doCommit() {
		new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				List<BaseModel> unattendedStuList = getHandledStudents();
				String studentJson = null;
				// An empty selection is sent as the literal empty array.
				if (unattendedStuList.size() == 0)
					studentJson = "[]";
				else
					studentJson = genUnAttenedStudentIdsString(unattendedStuList);
				// Runs inside doExecute on the task's background path; only success closes the
				// screen, with the same exit animation as doBack.
				CtrBiz.commitNfcCtrResult(course.getId(), studentJson);
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				App.Logger.t(NfcCtrActivity.this, R.string.ctr_finish);
				finish(); // 关闭当前Activity
				overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
			}
		}.execute();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	protected void onDestroy() {
		super.onDestroy();
	};

	// 退出前提示
	private void back() {
		// Leaves without asking when NFC is missing or off, or when nothing has been loaded;
		// otherwise it asks first so session data is not lost by accident.
		if (!hasNfcModule) {
			doBack();
			return;
		}
		if (!nfcOpened) {
			doBack();
			return;
		}

		if (!isNfcCtrring && studentList == null) {
			doBack();
			return;
		}
		new PromptOkCancel(this) {

			@Override
			protected void onOk() {
				doBack();
			}
		}.show(R.string.prompt, R.string.cancel_nfc_ctr_prompt);
	}

	private void doBack() {
		finish();
		overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}

	// 从NFC Intent中获取Card数据块 并转化为String类型
	private String getCardId(Intent intent) {
		// EXTRA_ID is the tag's UID bytes; they are hex-encoded below.
		return bytesToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
	}

	// byte[]类型转化为String类型
	private String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		// Null or empty input returns null, which onNewIntent then calls toUpperCase on.
		if (src == null || src.length <= 0) {
			return null;
		}

		char[] buffer = new char[2];
		// Bytes are written from last to first, two lowercase hex digits each. For example, {0x1A,
		// 0x2B} gives "2b1a". The mask after the shift turns a negative byte such as 0xF0 into the
		// high digit f.
		for (int i = src.length - 1; i >= 0; i--) {
			buffer[0] = Character.forDigit((src[i] >>> 4) & 0x0F, 16);
			buffer[1] = Character.forDigit(src[i] & 0x0F, 16);
			stringBuilder.append(buffer);
		}

		return stringBuilder.toString();
	}
}
