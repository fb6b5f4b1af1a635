/*
 * Lists one level of an organisation tree, mixing child units with people grouped under letter
 * headers. A side strip of letters jumps the list to the matching header. Setup reads the find
 * type, contact mode, parent unit and choose flag from the arguments; in choose mode it shares the
 * activity's selected-member list, which the adapter and the select-all helpers read. Clicks on a
 * unit go to an onClickStructListener. Clicks on a person either toggle the selection through the
 * activity or act on the person according to the contact mode.
 */
package com.talnetec.ixvaren.ui.message.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.IntentUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.Struct;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.fragment.BaseFilterFragment;
import com.talnetec.ixvaren.ui.message.osr.OrgStructListView;
import com.talnetec.ixvaren.ui.message.pl.CreateMessageActivity;
import com.talnetec.ixvaren.ui.model.MemberItem;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.CommonOperation.OnModifyUserInfoSucceededListener;

import java.util.ArrayList;
import java.util.List;

public class NodeFragment extends BaseFilterFragment {
	protected OrgStructListView lv;
	protected onClickStructListener onClickStructListener;
	protected boolean forChooseUser;

	protected String type;
	protected Struct struct;
	protected List<BaseModel> baseModeList;

	protected NodeAdapter adapter;

	protected int contactMode;
	protected List<MemberItem> curSelMemberList;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		onActivityCreated();
	}

	/**
	 * Runs right after the superclass callback. When for_choose_user is absent the flag defaults
	 * to true, so the activity is then cast to CreateMessageActivity.
	 */
	protected void onActivityCreated() {
		Bundle bundle = getArguments();
		type = bundle.getString("find_type");
		contactMode = bundle.getInt("contact_mode", 0);
		struct = (Struct) bundle.getSerializable("struct");
		forChooseUser = bundle.getBoolean("for_choose_user", true);
		if (forChooseUser) {
			curSelMemberList = ((CreateMessageActivity) getActivity())
					.getCurSelectedMemberItemList();
		}
		lv = (OrgStructListView) findViewById(R.id.lv);
		lv.setFragment(this);
		lv.setType(type);
		lv.setOrg(struct == null ? false : struct.isOrg());
		lv.setJid(struct == null ? null : struct.getJid());

		// Starts empty. The adapter's getView reads this field directly, so entries added later
		// appear after notifyDataSetChanged.
		baseModeList = new ArrayList<>();

		adapter = new NodeAdapter(baseModeList, getActivity());
		adapter.setContactMode(contactMode);
		initPyActionBar();
		lv.setAdapter(adapter);
	}

	/** 人员选择相关部分 begin **/
	/**
	 * 全选
	 */
	public void selectAll() {
		// Checks the shared selection's size before each entry, so selecting stops with a notice
		// once the selection reaches 499. Headers and people with id 0 are skipped. Only members
		// not yet selected are passed on, because deselectAll uses the same activity call to
		// remove members.
		for (BaseModel baseModel : baseModeList) {
			if (curSelMemberList.size() >= 499) {
				App.Logger.t(getActivity(), R.string.out_of_500);
				return;
			}
			MemberItem memberItem = (MemberItem) baseModel;
			if (memberItem.isCategory()) {
				continue;
			} else {
				if (memberItem.getEmployee().getId() == 0) {
					continue;
				} else {
					if (curSelMemberList.indexOf(memberItem) == -1) {
						((CreateMessageActivity) getActivity())
								.updateSelectedMember(memberItem);
					}
				}
			}
		}
	}

	/**
	 * 取消全选
	 */
	public void deselectAll() {
		// Passes on only members that are currently in the selection; headers and people with id 0
		// are ignored, as in selectAll.
		for (BaseModel baseModel : baseModeList) {
			MemberItem memberItem = (MemberItem) baseModel;
			if (memberItem.isCategory()) {
				continue;
			} else {
				if (memberItem.getEmployee().getId() == 0) {
					continue;
				} else {
					if (curSelMemberList.indexOf(memberItem) != -1) {
						((CreateMessageActivity) getActivity())
								.updateSelectedMember(memberItem);
					}
				}
			}
		}
	}

	/**
	 * 判断是否全已经全选了
	 */
	public boolean isAllSelected() {

		// Gathers the selectable people (not headers, and id not 0) and checks that the selection
		// holds all of them; a list with none of them gives true.
		List<MemberItem> baseModelList = new ArrayList<>();
		for (BaseModel baseModel : baseModeList) {
			MemberItem memberItem = (MemberItem) baseModel;
			if (memberItem.isCategory()) {
				continue;
			} else {
				if (memberItem.getEmployee().getId() == 0) {
					continue;
				} else {
					baseModelList.add(memberItem);
				}
			}
		}
		if (curSelMemberList.containsAll(baseModelList)) {
			return true;
		} else {
			return false;
		}
	}

	/** 人员选择相关部分 end **/

	/** 各种字母索引相关部分 begin **/
	private LinearLayout llPyActionBar;
	/**
	 * Width wraps the text, while a height of 0 with weight 1 shares the strip's length equally
	 * among the letters.
	 */
	private LinearLayout.LayoutParams pyItemLp;
	private TextView tvPyName;
	/**
	 * Header names in list order; the strip shows them, and updateView maps a touch slot back to
	 * one of them.
	 */
	private List<String> curExistYpList = new ArrayList<String>();
	private float pyActionBarHeight;
	private float pyItemHeight;

	@SuppressLint("ClickableViewAccessibility")
	public void initPyActionBar() {

		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		llPyActionBar = (LinearLayout) findViewById(R.id.ll_py_action_bar);
		tvPyName = (TextView) findViewById(R.id.tv_py_name);

		pyItemLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		pyItemLp.gravity = Gravity.CENTER;
		pyItemLp.weight = 1;

		// Usable height for the strip is the screen height minus the header bar;
		// updatepyItemHeight later splits it by the letter count.
		pyActionBarHeight = getActivity().getWindowManager().getDefaultDisplay()
				.getHeight()
				- getResources().getDimensionPixelSize(R.dimen.header_height);
		llPyActionBar.setVisibility(View.VISIBLE);
		llPyActionBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press shows the letter bubble and a background and jumps at once; moves keep
				// jumping; a release or any other action hides both. Returning true keeps the rest
				// of the gesture on the strip.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					updateView(event.getY());
					tvPyName.setVisibility(View.VISIBLE);
					llPyActionBar
							.setBackgroundResource(R.drawable.py_action_bar_bg);
					break;

				case MotionEvent.ACTION_MOVE:
					updateView(event.getY());
					break;

				case MotionEvent.ACTION_UP:
					tvPyName.setVisibility(View.GONE);
					llPyActionBar
							.setBackgroundResource(R.drawable.transparent_image);
					break;
				default:
					tvPyName.setVisibility(View.GONE);
					llPyActionBar
							.setBackgroundResource(R.drawable.transparent_image);
					break;
				}
				return true;
			}
		});
	}

	public void updatePyActionModule() {
		// The order matters: the letter views and the slot height are both built from the list
		// that is refreshed first.
		updateCurExistPyList();
		updatePyActionBarView();
		updatepyItemHeight();
	}

	private void updateCurExistPyList() {
		curExistYpList.clear();
		for (BaseModel baseModel : baseModeList) {
			MemberItem memberItem = (MemberItem) baseModel;
			if (memberItem.isCategory()) {
				curExistYpList.add(memberItem.getCategoryName());
			}
		}
	}

	private void updatepyItemHeight() {
		// Uses float division, so a 1000 px strip with 25 letters gives 40 px slots. With no
		// letters the height is infinite, every touch maps to slot 0, and the empty list yields no
		// jump.
		pyItemHeight = pyActionBarHeight / curExistYpList.size();
	}

	private void updatePyActionBarView() {

		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		// Old letters are removed first so that repeated refreshes do not stack them.
		llPyActionBar.removeAllViews();
		for (String pyActionItem : curExistYpList) {
			TextView textView = new TextView(getActivity());
			textView.setText(pyActionItem);
			textView.setTextSize(12);
			textView.setTextColor(0xff88919d);
			int padding = 7;
			textView.setPadding(padding, 0, padding, 0);
			textView.setGravity(Gravity.CENTER);
			llPyActionBar.addView(textView, pyItemLp);
		}
	}

	private void updateView(float touchY) {

		// Picks the slot that holds the touch. With 50 px slots, y = 130 gives 2.6, which truncates
		// to 2.
		int index = (int) (touchY / pyItemHeight);
		// A touch above the strip gives a negative y, so the index is clamped to the first slot.
		// An index past the end leaves pyName empty, and the bubble keeps its previous letter.
		if (index < 0) {
			index = 0;
		}
		String pyName = "";
		if (index < curExistYpList.size()) {
			pyName = curExistYpList.get(index);
		}

		if (!pyName.equals("")) {
			tvPyName.setText(pyName);
		}

		// The loop does not stop at a match, so when two headers share a name the later one wins.
		// With no match the list stays where it is.
		int correspondingIndex = -1;

		for (int i = 0; i < baseModeList.size(); i++) {
			MemberItem memberItem = (MemberItem) baseModeList.get(i);
			if (memberItem.isCategory()) {
				if (memberItem.getCategoryName().equals(pyName)) {
					correspondingIndex = i;
				}
			}
		}

		if (correspondingIndex == -1) {
			return;
		}

		lv.setSelection(correspondingIndex);

	}

	public NodeAdapter getAdapter() {
		return adapter;
	}

	public void setOnClickStructListener(
			onClickStructListener onClickStructListener) {
		this.onClickStructListener = onClickStructListener;
	}

	public interface onClickStructListener {
		public void onClickStruct(Struct struct, String type);
	}

	@Override
	protected int getContentViewID() {
		return R.layout.fragment_org_struct;
	}

	public class NodeAdapter extends ZYAdapter {

		private static final int TYPE_STRUCT = 0;
		private static final int TYPE_USER = 1;

		@Override
		public int getViewTypeCount() {
			// Two row layouts match TYPE_STRUCT and TYPE_USER, so the list only recycles a row
			// into a position of the same kind, and the holder tag read below exists on that row.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			BaseModel baseModel = baseModeList.get(position);
			if (baseModel instanceof Struct) {
				return TYPE_STRUCT;
			} else if (baseModel instanceof MemberItem) {
				return TYPE_USER;
			} else {
				return super.getItemViewType(position);
			}
		}

		public NodeAdapter(List<BaseModel> list, Context context) {
			super(list, context);
		}

		private boolean needShowCode;
		private int contactMode;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The type picks both the layout to inflate and the holder tag to read; a recycled row
			// of that type already carries its holder under R.id.vh1 or R.id.vh2.
			int viewType = getItemViewType(position);

			ViewHolder1 vh1 = null;
			ViewHolder2 vh2 = null;
			if (convertView == null) {
				if (viewType == TYPE_STRUCT) {
					convertView = View.inflate(context,
							R.layout.item_node_org_struct, null);
					vh1 = new ViewHolder1();
					vh1.tvName = (TextView) convertView
							.findViewById(R.id.tv_name);
					convertView.setTag(R.id.vh1, vh1);
				} else if (viewType == TYPE_USER) {
					convertView = View.inflate(context,
							R.layout.item_node_user, null);
					vh2 = new ViewHolder2();
					vh2.tvCategoryModule = (TextView) convertView
							.findViewById(R.id.tv_member_category);
					vh2.llMemberModule = (LinearLayout) convertView
							.findViewById(R.id.ll_member_module);
					vh2.ivAvatar = (ImageView) convertView
							.findViewById(R.id.iv_avatar);
					vh2.tvName = (TextView) convertView
							.findViewById(R.id.tv_name);
					vh2.tvCode = (TextView) convertView
							.findViewById(R.id.tv_code);
					vh2.ivSelectedMark = (ImageView) convertView
							.findViewById(R.id.iv_selected_mark);
					vh2.tvMobile = (TextView) convertView
							.findViewById(R.id.tv_mobile);
					vh2.tvOrigin = (TextView) convertView
							.findViewById(R.id.tv_origin);
					convertView.setTag(R.id.vh2, vh2);
				}
			} else {
				if (viewType == TYPE_STRUCT) {
					vh1 = (ViewHolder1) convertView.getTag(R.id.vh1);
				} else if (viewType == TYPE_USER) {
					vh2 = (ViewHolder2) convertView.getTag(R.id.vh2);
				}
			}

			if (viewType == TYPE_STRUCT) {
				Struct struct = (Struct) baseModeList.get(position);
				vh1.tvName.setText(struct.getName());
				convertView.setTag(R.id.cli1, struct);
				convertView.setOnClickListener(structClickListener);
			} else if (viewType == TYPE_USER) {
				MemberItem memberItem = (MemberItem) baseModeList.get(position);
				// Header rows hide the person block. The header named 未 is shown with the label
				// 未登录, and the background is cleared so headers do not use the item selector set
				// on person rows.
				if (memberItem.isCategory()) {
					vh2.tvCategoryModule.setVisibility(View.VISIBLE);
					vh2.llMemberModule.setVisibility(View.GONE);
					if (memberItem.getCategoryName().equals("未")) {
						vh2.tvCategoryModule.setText("未登录");
					} else {
						vh2.tvCategoryModule.setText(memberItem
								.getCategoryName());
					}
					convertView.setBackgroundResource(0);
				} else {
					vh2.tvCode.setText(memberItem.getEmployee().getCode());
					vh2.tvCategoryModule.setVisibility(View.GONE);
					vh2.llMemberModule.setVisibility(View.VISIBLE);
					LoadImageUtil
							.loadImage(context, memberItem.getEmployee()
									.getUserface(),
									R.drawable.default_avatar,
									R.drawable.default_avatar, vh2.ivAvatar);
					vh2.tvName.setText(memberItem.getEmployee().getName());
					// The tick shows only in choose mode, and only when the member is found in the
					// shared selection list.
					if (forChooseUser) {

						if (curSelMemberList.indexOf(memberItem) != -1) {
							vh2.ivSelectedMark.setVisibility(View.VISIBLE);
						} else {
							vh2.ivSelectedMark.setVisibility(View.GONE);
						}

					} else {
						vh2.ivSelectedMark.setVisibility(View.GONE);
					}

					vh2.tvMobile.setVisibility(View.GONE);
					vh2.tvOrigin.setVisibility(View.GONE);
					convertView
							.setBackgroundResource(R.drawable.topic_item_selector);

				}
				// Header rows also get the member listener, which ignores them.
				convertView.setTag(R.id.cli2, memberItem);
				convertView.setOnClickListener(memberClickListener);
			}
			return convertView;
		}

		private OnClickListener structClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Struct struct = (Struct) v.getTag(R.id.cli1);
				if (onClickStructListener != null) {
					onClickStructListener.onClickStruct(struct, type);
				}
			}
		};

		private OnClickListener memberClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				MemberItem memberItem = (MemberItem) v.getTag(R.id.cli2);
				// In choose mode a person is toggled through the activity. Otherwise a person with
				// id 0 gets a notice and the MY_COMPUTER_UID entry opens a personal letter.
				// Contact modes 1 and 2 save the person's code and name onto the current user as
				// instructor or head teacher, and any other mode opens the person's profile.
				if (forChooseUser) {

					if (!memberItem.isCategory()) {
						// People with id 0 cannot be chosen; a notice is shown instead.
						if (memberItem.getEmployee().getId() == 0) {
							App.Logger.t(context, R.string.user_not_inited);
							return;
						}
						((CreateMessageActivity) getActivity())
								.updateSelectedMember(memberItem);
					}
				} else {
					if (!memberItem.isCategory()) {
						if (memberItem.getEmployee().getId() == 0) {
							App.Logger.t(context, R.string.user_not_inited);
							return;
						}

						if (memberItem.getEmployee().getId() == User.MY_COMPUTER_UID) {
							User user = new User();
							Employee employee = memberItem.getEmployee();
							user.setId(employee.getId());
							user.setUserName(employee.getName());
							CommonOperation.sendPersonalLetter(context, user);
							return;
						}
						// The fields are set on the object App.getCurrentUser returns, and that
						// object is then passed to modifyUserInfo. The activity finishes only in
						// the success callback.
						if (contactMode == 1) {
							User user = App.getCurrentUser();
							user.setInstructorCode(memberItem.getEmployee()
									.getCode());
							user.setInstructorName(memberItem.getEmployee()
									.getName());
							CommonOperation.modifyUserInfo(context, user,
									((BaseActivity) getActivity())
											.getSimpleLoadingView(),
									new OnModifyUserInfoSucceededListener() {

										@Override
										public void onModifySucceeded() {
											getActivity().finish();
										}
									});

						} else if (contactMode == 2) {
							// Same flow as mode 1, but it writes the head teacher code and name.
							User user = App.getCurrentUser();
							user.setHeadTeacherCode(memberItem.getEmployee()
									.getCode());
							user.setHeadTeacherName(memberItem.getEmployee()
									.getName());
							CommonOperation.modifyUserInfo(context, user,
									((BaseActivity) getActivity())
											.getSimpleLoadingView(),
									new OnModifyUserInfoSucceededListener() {

										@Override
										public void onModifySucceeded() {
											getActivity().finish();
										}
									});

						} else {
							CommonOperation.showUserInfo(memberItem
									.getEmployee().getId(), getActivity());
						}
					}

				}

			}
		};

		public void setNeedShowCode(boolean needShowCode) {
			this.needShowCode = needShowCode;
		}

		public void setContactMode(int contactMode) {
			this.contactMode = contactMode;
		}

		private OnClickListener clickMobile = new OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtil.ToDial(getActivity(), (String) v.getTag());
			}
		};

		private class ViewHolder1 {
			private TextView tvName;
		}

		private class ViewHolder2 {
			TextView tvCategoryModule;
			LinearLayout llMemberModule;
			ImageView ivAvatar;
			TextView tvCode;
			TextView tvName;
			ImageView ivSelectedMark;
			TextView tvMobile;
			TextView tvOrigin;
		}

	}
}
