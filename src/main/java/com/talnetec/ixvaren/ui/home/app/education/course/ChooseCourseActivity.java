/*
 * Lists the elective courses of one outline, which arrives as an intent extra. The list is split
 * into unconfirmed ("choosable") and confirmed courses, shown in two tabs and sortable by credits
 * or by enrolled count. onCreate calls initViews and then loadCouseList, whose task fetches the
 * courses, copies them into allList and calls order(). order() sorts allList with the comparator,
 * rebuilds both sublists and refills curList, the list bound to the adapter. A non-null
 * loadCourseListTask marks a load in progress, and dataHasInited keeps the sort and tab clicks
 * inactive until the first load succeeds.
 */
package com.talnetec.ixvaren.ui.home.app.education.course;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.education.biz.ElectiveBiz;
import com.talnetec.ixvaren.ui.home.app.education.course.view.ChooseCourseAdapter;
import com.talnetec.ixvaren.ui.home.app.education.event.UpdateCourseEvent;
import com.talnetec.ixvaren.ui.home.app.education.model.ElectiveCourse;
import com.talnetec.ixvaren.ui.home.app.education.model.ElectiveCourseOrder;
import com.talnetec.ixvaren.ui.home.app.education.model.ElectiveOutLine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 选课界面
 *
 */
public class ChooseCourseActivity extends BaseHeaderActivity {
	private ElectiveOutLine outLine;
	/**
	 * Non-null from loadCouseList until that task's onPostExecute clears it, so it shows whether a
	 * load is in flight.
	 */
	private BizDataAsyncTask<List<BaseModel>> loadCourseListTask;
	private LoadingView loadingView;
	private TextView tvAllCourse, tvElectivedCourse;
	private ImageView ivOrderCredit, ivOrderElectivedCount;
	private ListView lvChooseCourse;
	/**
	 * Every loaded course, held in the current sort order; both sublists below are rebuilt from
	 * it.
	 */
	private List<BaseModel> allList = new ArrayList<BaseModel>();
	private List<BaseModel> electivedList = new ArrayList<BaseModel>();
	private List<BaseModel> electiveAbleList = new ArrayList<BaseModel>();
	/**
	 * Passed to the adapter's constructor and afterwards only cleared and refilled, never
	 * reassigned, before the adapter is notified.
	 */
	private List<BaseModel> curList = new ArrayList<BaseModel>();
	private ChooseCourseAdapter adapter;
	/**
	 * True selects the choosable (unconfirmed) tab and false the confirmed tab; it is read by
	 * order() and set by switchTab.
	 */
	private boolean isAll = true;
	/**
	 * 排序方式
	 */
	private ElectiveCourseOrder order;

	@Override
	protected int getHeaderViewRes() {
		return R.layout.base_choose_course_header;
	}

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_course);
		setHeaderRightTextRes(R.string.refresh);
		// 从选课活动传过来的选课大纲
		this.outLine = (ElectiveOutLine) getIntent().getSerializableExtra(
				"eletive_one_line");
		initViews();
		loadCouseList();
	}

	private void initViews() {
		tvAllCourse = (TextView) findViewById(R.id.tv_choosable_course);
		tvAllCourse.setSelected(true);
		tvElectivedCourse = (TextView) findViewById(R.id.tv_chose_course);
		ivOrderCredit = (ImageView) findViewById(R.id.iv_order_credit);
		ivOrderElectivedCount = (ImageView) findViewById(R.id.iv_order_electived_count);
		tvAllCourse.setOnClickListener(this);
		tvElectivedCourse.setOnClickListener(this);
		findViewById(R.id.ll_order_credit).setOnClickListener(this);
		findViewById(R.id.ll_order_electived_count).setOnClickListener(this);
		lvChooseCourse = (ListView) findViewById(R.id.lv_choose_course);

		loadingView = (LoadingView) findViewById(R.id.prompt_view);
		loadingView.setOnReloadListener(new OnReloadListener() {

			@Override
			public void onReload() {
				loadCouseList();
			}
		});

	}

	/**
	 * Reached from onCreate, the loading view's reload, the header button and UpdateCourseEvent;
	 * only the header button checks first that no load is running.
	 */
	public void loadCouseList() {
		loadCourseListTask = new BizDataAsyncTask<List<BaseModel>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingView.showForLoading();
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				// Clearing the field here lets the header refresh and the tab clicks work again
				// once the load ends, whether it failed or succeeded.
				loadCourseListTask = null;
				if (!success) {
					loadingView.showForError();
				} else {
					loadingView.hide();
				}
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> data) {
				// Set only on success and never reset, so a later failed reload keeps the earlier
				// data usable.
				dataHasInited = true;
				allList.clear();
				allList.addAll(data);
				order();
			}

			@Override
			protected List<BaseModel> doExecute() throws ZYException,
					BizFailure {
				// The period id is turned into a string by concatenating it with an empty string.
				return ElectiveBiz.getCourseList(outLine.getCourseCategoryCode(),
						"" + outLine.getPeriodId());
			}
		};
		loadCourseListTask.execute();
	}

	@Override
	protected void onClickHeaderRight() {
		if (loadCourseListTask == null) {
			loadCouseList();
		}
	}

	private boolean dataHasInited;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ll_order_credit:
			if (!dataHasInited) {
				return;
			}
			// Credit taps cycle through these states. From no order or an enrolled-count order, a
			// tap gives CREDIT_DESC; further taps flip between descending and ascending, so three
			// taps give DESC, ASC, DESC.
			if (order == null) {
				order = ElectiveCourseOrder.CREDIT_DESC;
			} else if (order == ElectiveCourseOrder.CREDIT_DESC) {
				order = ElectiveCourseOrder.CREDIT_ASC;
			} else if (order == ElectiveCourseOrder.CREDIT_ASC) {
				order = ElectiveCourseOrder.CREDIT_DESC;
			} else {// 当前按选课人数降序或升序
				order = ElectiveCourseOrder.CREDIT_DESC;
			}
			updateCreditImageViewState(order);
			// Passing null returns the other sort icon to its default look, so only one icon shows
			// an active order.
			updateElectivedCountImaegViewState(null);
			order();
			break;
		case R.id.ll_order_electived_count:
			if (!dataHasInited) {
				return;
			}
			if (order == null) {
				order = ElectiveCourseOrder.ELECTIVED_COUNT_DESC;
			} else if (order == ElectiveCourseOrder.ELECTIVED_COUNT_DESC) {
				order = ElectiveCourseOrder.ELECTIVED_COUNT_ASC;
			} else if (order == ElectiveCourseOrder.ELECTIVED_COUNT_ASC) {
				order = ElectiveCourseOrder.ELECTIVED_COUNT_DESC;
			} else {// 当前按学分降序或升序
				order = ElectiveCourseOrder.ELECTIVED_COUNT_DESC;
			}
			updateCreditImageViewState(null);
			updateElectivedCountImaegViewState(order);
			order();
			break;
		case R.id.tv_choosable_course:
			if (!dataHasInited) {
				return;
			}
			// A tab click does nothing if that tab is already selected or a load is running.
			if (tvAllCourse.isSelected()) {
				return;
			}
			if (loadCourseListTask != null) {
				return;
			}
			tvAllCourse.setSelected(true);
			tvElectivedCourse.setSelected(false);
			switchTab(true);
			break;
		case R.id.tv_chose_course:
			if (!dataHasInited) {
				return;
			}
			if (tvElectivedCourse.isSelected()) {
				return;
			}
			if (loadCourseListTask != null) {
				return;
			}
			tvAllCourse.setSelected(false);
			tvElectivedCourse.setSelected(true);
			switchTab(false);
			break;
		}
	}

	/**
	 * Maps the order to the icon state. Null gives enabled and unselected, CREDIT_ASC gives
	 * enabled and selected, and CREDIT_DESC gives disabled and unselected. Any other value leaves
	 * the icon unchanged.
	 */
	private void updateCreditImageViewState(ElectiveCourseOrder order) {
		if (order == null) {// 置默认
			ivOrderCredit.setSelected(false);
			ivOrderCredit.setEnabled(true);
		} else {// 有一个处于选中状态，反之，第二个处于未选中状态
			if (order == ElectiveCourseOrder.CREDIT_ASC) {
				ivOrderCredit.setEnabled(true);
				ivOrderCredit.setSelected(true);
			} else if (order == ElectiveCourseOrder.CREDIT_DESC) {
				ivOrderCredit.setEnabled(false);
				ivOrderCredit.setSelected(false);
			}
		}

	}

	/**
	 * Same mapping as the credit icon, applied to the enrolled-count orders.
	 */
	private void updateElectivedCountImaegViewState(ElectiveCourseOrder order) {
		if (order == null) {
			ivOrderElectivedCount.setSelected(false);
			ivOrderElectivedCount.setEnabled(true);
		} else {
			if (order == ElectiveCourseOrder.ELECTIVED_COUNT_ASC) {
				ivOrderElectivedCount.setEnabled(true);
				ivOrderElectivedCount.setSelected(true);
			} else if (order == ElectiveCourseOrder.ELECTIVED_COUNT_DESC) {
				ivOrderElectivedCount.setEnabled(false);
				ivOrderElectivedCount.setSelected(false);
			}
		}

	}

	/**
	 * Changes which sublist is shown without sorting again. adapter is non-null here because tab
	 * clicks need dataHasInited, which is set just before order() creates it.
	 */
	private void switchTab(boolean isAll) {
		this.isAll = isAll;
		curList.clear();
		if (isAll) {
			curList.addAll(electiveAbleList);
		} else {
			curList.addAll(electivedList);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 已经选中课程和还未选中课程的排序结果
	 */
	private void order() {
		// Collections.sort is stable. While order is null the comparator returns 0 for every pair,
		// so the server order is kept. After a sort, tied courses keep their previous relative
		// order.
		Collections.sort(allList, comparator);
		genElectivedAndElectivAbleListCourseList();
		curList.clear();
		if (isAll) {
			curList.addAll(electiveAbleList);
		} else {
			curList.addAll(electivedList);
		}
		// The adapter is created on the first successful load only. Later loads and re-sorts
		// notify it and scroll the list back to the top.
		if (adapter == null) {
			adapter = new ChooseCourseAdapter(curList, this);
			lvChooseCourse.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
			lvChooseCourse.setSelection(0);
		}
	}

	private void genElectivedAndElectivAbleListCourseList() {
		electivedList.clear();
		electiveAbleList.clear();
		for (BaseModel bm : allList) {
			// The cast assumes every loaded item is an ElectiveCourse.
			ElectiveCourse ec = (ElectiveCourse) bm;
			// Confirmed courses go to the confirmed tab and all others to the choosable tab, each
			// keeping allList's sorted order.
			if (ec.isConfirmed()) {
				electivedList.add(bm);
			} else {
				electiveAbleList.add(bm);
			}
		}
	}

	private Comparator<BaseModel> comparator = new Comparator<BaseModel>() {

		@Override
		public int compare(BaseModel lhs, BaseModel rhs) {
			// The comparator reads the activity's order field at sort time, so order must be set
			// before order() is called.
			if (order == null) {
				return 0;
			}
			ElectiveCourse left = (ElectiveCourse) lhs;
			ElectiveCourse right = (ElectiveCourse) rhs;
			switch (order) {
			case CREDIT_ASC: // 按学分升序
				// Float.compare avoids subtraction overflow. For CREDIT_DESC, the arguments are
				// swapped: with credits 2.0 and 3.5, compare(3.5, 2.0) is positive, so the
				// 3.5-credit course sorts first.
				return Float.compare(left.getCreditsValue(),
						right.getCreditsValue());
			case CREDIT_DESC: // 按学分降序
				return Float.compare(right.getCreditsValue(),
						left.getCreditsValue());
			case ELECTIVED_COUNT_ASC: // 按已选人数升序
				return Float.compare(left.getRegStuCountValue(),
						right.getRegStuCountValue());
			case ELECTIVED_COUNT_DESC: // 按已选人数降序
				return Float.compare(right.getRegStuCountValue(),
						left.getRegStuCountValue());
			default:
				return 0;
			}
		}
	};

	/**
	 * Runs on the main thread and reloads the whole list, then re-sorts it by the current order.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void UpdateCourseEvent(UpdateCourseEvent event) {
		loadCouseList();
	}
}
